/*
 * A conversation event read by Gson; only its type string is kept.
 */
package io.smooch.core.model;

import com.google.gson.annotations.SerializedName;

public class ConversationEventDTO {

    @SerializedName("type")
    private String type;

    public String getType() {
        return type;
    }
}
