/*
 * Derived by Message.getUploadStatus; every other entity status maps to Sent.
 */
package io.smooch.core;

public enum MessageUploadStatus {
    Unsent, Failed, Sent
}
