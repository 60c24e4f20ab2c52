/*
 * Configuration answer; Gson reads only fcmProjectId and ignores any other JSON keys.
 */
package io.smooch.core.model;

import com.google.gson.annotations.SerializedName;

public class GetConfigDTO {

    @SerializedName("fcmProjectId")
    private String fcmProjectId;

    public String getFcmProjectId() {
        return fcmProjectId;
    }
}
