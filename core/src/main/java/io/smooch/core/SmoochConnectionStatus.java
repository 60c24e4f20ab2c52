/*
 * Two-state connection status: Connected or Disconnected, with no other value.
 */
package io.smooch.core;

public enum SmoochConnectionStatus {
    Connected, Disconnected
}
