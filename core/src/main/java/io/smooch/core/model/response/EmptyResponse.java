/*
 * Response for calls without a body; its data is always null.
 */
package io.smooch.core.model.response;

import java.util.Map;

public class EmptyResponse extends AbstractResponse<Void> {

    public EmptyResponse(int status, Map<String, String> headers) {
        super(status, headers, null);
    }
}
