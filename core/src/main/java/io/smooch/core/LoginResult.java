/*
 * Login outcome sent to observers and as the callback's response data.
 */
package io.smooch.core;

public enum LoginResult {
    Success, Error
}
