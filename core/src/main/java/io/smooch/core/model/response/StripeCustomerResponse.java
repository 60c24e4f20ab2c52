/*
 * Response whose data is a StripeCustomerDTO carrying only a card summary.
 */
package io.smooch.core.model.response;

import io.smooch.core.model.StripeCustomerDTO;

import java.util.Map;

public class StripeCustomerResponse extends AbstractResponse<StripeCustomerDTO> {

    public StripeCustomerResponse(int status, Map<String, String> headers, StripeCustomerDTO data) {
        super(status, headers, data);
    }
}
