/*
 * Set through Settings; SmoochInternal hands it once to its SmoochApiClient at construction.
 */
package io.smooch.core;

/**
 * Asked for a new JWT when the server refuses the current one; the answer goes to the callback.
 */
public interface AuthenticationDelegate {
    void onInvalidAuth(AuthenticationError error, AuthenticationCallback callback);
}
