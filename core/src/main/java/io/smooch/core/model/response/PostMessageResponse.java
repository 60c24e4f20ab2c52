/*
 * Typed response for posting a message, carrying status, headers and the parsed PostMessageDTO to
 * AbstractResponse.
 */
package io.smooch.core.model.response;

import io.smooch.core.model.PostMessageDTO;

import java.util.Map;

public class PostMessageResponse extends AbstractResponse<PostMessageDTO> {

    public PostMessageResponse(int status, Map<String, String> headers, PostMessageDTO postMessageDTO) {
        super(status, headers, postMessageDTO);
    }
}
