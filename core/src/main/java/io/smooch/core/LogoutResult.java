/*
 * Logout outcome; Success also requires creating the new anonymous user.
 */
package io.smooch.core;

public enum LogoutResult {
    Success, Error
}
