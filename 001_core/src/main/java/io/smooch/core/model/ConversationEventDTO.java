package io.smooch.core.model;

import com.google.gson.annotations.SerializedName;

public class ConversationEventDTO {

    @SerializedName("conversationId")
    private String conversationId;
    @SerializedName("type")
    private String type;

    public String getConversationId() {
        return conversationId;
    }

    public String getType() {
        return type;
    }
}
