/*
 * Result of init: Success only for a successful final HTTP status.
 */
package io.smooch.core;

public enum InitializationStatus {
    Success, Failed
}
