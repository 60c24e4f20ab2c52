/*
 * Identifies a user to the API. Gson fills appUserId from the JSON _id field and fills userId, and
 * givenName is the only field that can be set afterwards.
 */
package io.smooch.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AppUserDTO implements Serializable {

    @SerializedName("_id")
    private String appUserId;
    @SerializedName("userId")
    private String userId;
    @SerializedName("givenName")
    private String givenName;

    /**
     * Gson uses this no-argument constructor when it reads the object from JSON.
     */
    public AppUserDTO() {
    }

    /**
     * Either id may be null. For example, new AppUserDTO(null, "u1") gives userIdForPath "u1".
     */
    public AppUserDTO(String appUserId, String userId) {
        this.appUserId = appUserId;
        this.userId = userId;
    }

    /**
     * The id that API paths name the user by: the app user id once known, else the userId.
     */
    public String userIdForPath() {
        return appUserId != null ? appUserId : userId;
    }

    public String getAppUserId() {
        return appUserId;
    }

    public String getUserId() {
        return userId;
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }
}
