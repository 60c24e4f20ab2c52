/*
 * Response whose data is an SdkUserDTO, a user plus a session token.
 */
package io.smooch.core.model.response;

import io.smooch.core.model.SdkUserDTO;

import java.util.Map;

public class SdkUserResponse extends AbstractResponse<SdkUserDTO> {

    public SdkUserResponse(int status, Map<String, String> headers, SdkUserDTO data) {
        super(status, headers, data);
    }
}
