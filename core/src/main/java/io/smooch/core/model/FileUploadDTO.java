/*
 * Upload answer; Gson reads the resulting message from the message key.
 */
package io.smooch.core.model;

import com.google.gson.annotations.SerializedName;

public class FileUploadDTO {

    @SerializedName("message")
    private MessageDTO message;

    public MessageDTO getMessage() {
        return message;
    }
}
