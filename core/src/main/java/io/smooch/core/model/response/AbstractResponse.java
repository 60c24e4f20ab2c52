/*
 * Immutable base for the typed responses; each subclass fixes T to the DTO that its call returns.
 */
package io.smooch.core.model.response;

import java.util.Map;

/**
 * One answer of the API server: its status, headers and parsed body (null when the body was not
 * the expected JSON).
 */
public abstract class AbstractResponse<T> {

    private final int status;
    private final Map<String, String> headers;
    private final T data;

    public AbstractResponse(int status, Map<String, String> headers, T data) {
        this.status = status;
        this.headers = headers;
        this.data = data;
    }

    public int getStatus() {
        return status;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccessful() {
        return isSuccessful(status);
    }

    public static boolean isSuccessful(int status) {
        // Only 2xx counts as success: 200 and 204 pass, while 304 and 0 do not, and 0 is the
        // status HttpClient reports for a failed connection.
        return status >= 200 && status < 300;
    }
}
