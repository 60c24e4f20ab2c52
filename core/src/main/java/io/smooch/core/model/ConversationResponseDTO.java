/*
 * Wrapper that Gson fills from JSON whose conversation key holds the ConversationDTO.
 */
package io.smooch.core.model;

import com.google.gson.annotations.SerializedName;

public class ConversationResponseDTO {

    @SerializedName("conversation")
    private ConversationDTO conversation;

    public ConversationDTO getConversation() {
        return conversation;
    }
}
