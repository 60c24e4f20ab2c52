/*
 * Response whose data is an UpgradeDTO, a user with a new token.
 */
package io.smooch.core.model.response;

import io.smooch.core.model.UpgradeDTO;

import java.util.Map;

public class UpgradeResponse extends AbstractResponse<UpgradeDTO> {

    public UpgradeResponse(int status, Map<String, String> headers, UpgradeDTO data) {
        super(status, headers, data);
    }
}
