/*
 * Message kinds with the lowercase wire value that Message.newEntity stores as the entity's type
 * through getValue.
 */
package io.smooch.core;

import io.smooch.core.utils.KeyedEnum;

public enum MessageType implements KeyedEnum {
    Text("text"),
    Image("image"),
    File("file"),
    Location("location");

    private final String value;

    MessageType(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
