/*
 * Null-tolerant string helpers: isEmpty treats null as empty, and isEqual counts two nulls as
 * equal.
 */
package io.smooch.core.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEqual(String lhs, String rhs) {
        return lhs == null ? rhs == null : lhs.equals(rhs);
    }
}
