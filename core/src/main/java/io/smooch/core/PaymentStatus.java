/*
 * Payment outcome SmoochInternal reports to every observer's onPaymentProcessed.
 */
package io.smooch.core;

public enum PaymentStatus {
    Success, Error
}
