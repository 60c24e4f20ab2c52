/*
 * Answer to posting a message: Gson fills in the stored message and the conversation it belongs
 * to.
 */
package io.smooch.core.model;

import com.google.gson.annotations.SerializedName;

public class PostMessageDTO {

    @SerializedName("message")
    private MessageDTO message;
    @SerializedName("conversation")
    private ConversationDTO conversation;

    public MessageDTO getMessage() {
        return message;
    }

    public ConversationDTO getConversation() {
        return conversation;
    }
}
