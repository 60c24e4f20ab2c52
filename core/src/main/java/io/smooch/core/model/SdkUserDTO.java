/*
 * A user together with its session token, as Gson reads them from the appUser and sessionToken
 * keys.
 */
package io.smooch.core.model;

import com.google.gson.annotations.SerializedName;

public class SdkUserDTO {

    @SerializedName("appUser")
    private AppUserDTO appUser;
    @SerializedName("sessionToken")
    private String sessionToken;

    public AppUserDTO getAppUser() {
        return appUser;
    }

    public String getSessionToken() {
        return sessionToken;
    }
}
