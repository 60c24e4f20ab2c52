/*
 * Immutable status code and accompanying data for a refused authentication, given to
 * AuthenticationDelegate.onInvalidAuth together with the callback.
 */
package io.smooch.core;

public class AuthenticationError {

    private final int status;
    private final String data;

    public AuthenticationError(int status, String data) {
        this.status = status;
        this.data = data;
    }

    public int getStatus() {
        return status;
    }

    public String getData() {
        return data;
    }
}
