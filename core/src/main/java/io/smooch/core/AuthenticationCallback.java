/*
 * Hands a replacement JWT back; SmoochInternal's implementation sets it on the HTTP client and
 * persists it.
 */
package io.smooch.core;

import android.support.annotation.NonNull;

public interface AuthenticationCallback {
    void updateToken(@NonNull String jwt);
}
