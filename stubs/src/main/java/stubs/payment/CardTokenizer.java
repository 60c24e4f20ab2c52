/*
 * Stand-in for the payment service's card tokenizer, which cannot be had here. It checks the card
 * and turns it into a token that names the card's brand and last four digits, which the API
 * server stand-in reads back: tok_<brand>_<last4>_<random>.
 */
package stubs.payment;

import java.time.YearMonth;
import java.util.UUID;

/**
 * Strips spaces and dashes from the number and requires 12 to 19 digits. Checks the month range
 * before building the expiry, so YearMonth.of never receives a month outside 1 to 12. A card
 * expiring in the current month still passes.
 */
public final class CardTokenizer {

    private CardTokenizer() {
    }

    /**
     * @throws IllegalArgumentException for a number that fails the Luhn check, an expired card or
     *                                  a security code that is not 3 or 4 digits
     */
    public static String createToken(String number, int expMonth, int expYear, String securityCode) {
        String digits = number == null ? "" : number.replaceAll("[ -]", "");
        if (!digits.matches("\\d{12,19}") || !passesLuhn(digits)) {
            throw new IllegalArgumentException("invalid card number");
        }
        if (expMonth < 1 || expMonth > 12 || YearMonth.of(expYear, expMonth).isBefore(YearMonth.now())) {
            throw new IllegalArgumentException("card expired");
        }
        if (securityCode == null || !securityCode.matches("\\d{3,4}")) {
            throw new IllegalArgumentException("invalid security code");
        }
        return "tok_" + brand(digits) + "_" + digits.substring(digits.length() - 4) + "_"
                + UUID.randomUUID().toString().replace("-", "");
    }

    private static String brand(String digits) {
        if (digits.startsWith("4")) return "visa";
        if (digits.matches("5[1-5].*")) return "mastercard";
        if (digits.matches("3[47].*")) return "amex";
        return "unknown";
    }

    private static boolean passesLuhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) digit -= 9;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
