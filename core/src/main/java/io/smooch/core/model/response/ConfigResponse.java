/*
 * Response whose data is a GetConfigDTO; it adds nothing beyond fixing the type.
 */
package io.smooch.core.model.response;

import io.smooch.core.model.GetConfigDTO;

import java.util.Map;

public class ConfigResponse extends AbstractResponse<GetConfigDTO> {

    public ConfigResponse(int status, Map<String, String> headers, GetConfigDTO data) {
        super(status, headers, data);
    }
}
