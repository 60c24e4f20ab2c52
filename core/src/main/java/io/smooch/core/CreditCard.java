/*
 * Immutable card details entered for a payment. SmoochInternal.processPayment passes them to
 * CardTokenizer.createToken as number, month, year, code, which puts month before year, unlike
 * this constructor. The resulting token reaches the server through storeStripeToken, and a null
 * card means the kept card is charged instead.
 */
package io.smooch.core;

public class CreditCard {

    private final String cardNumber;
    private final int expYear;
    private final int expMonth;
    private final String securityCode;

    public CreditCard(String cardNumber, int expYear, int expMonth, String securityCode) {
        this.cardNumber = cardNumber;
        this.expYear = expYear;
        this.expMonth = expMonth;
        this.securityCode = securityCode;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public int getExpYear() {
        return expYear;
    }

    public int getExpMonth() {
        return expMonth;
    }

    public String getSecurityCode() {
        return securityCode;
    }
}
