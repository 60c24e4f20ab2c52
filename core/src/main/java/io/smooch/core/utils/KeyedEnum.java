/*
 * One-method contract: getValue returns the key string of a constant.
 */
package io.smooch.core.utils;

/**
 * An enum whose constants are known by a string key, as EnumLookup finds them.
 */
public interface KeyedEnum {
    String getValue();
}
