/*
 * Response typed to a ConversationResponseDTO, the wrapper that carries a ConversationDTO.
 */
package io.smooch.core.model.response;

import io.smooch.core.model.ConversationResponseDTO;

import java.util.Map;

public class ConversationResponse extends AbstractResponse<ConversationResponseDTO> {

    public ConversationResponse(int status, Map<String, String> headers, ConversationResponseDTO data) {
        super(status, headers, data);
    }
}
