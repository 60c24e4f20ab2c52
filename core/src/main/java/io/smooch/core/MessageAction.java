/*
 * Thin wrapper around a MessageActionDTO; Message.getActions builds a new one per action on each
 * call.
 */
package io.smooch.core;

import io.smooch.core.model.MessageActionDTO;

public class MessageAction {

    private final MessageActionDTO entity;

    public MessageAction(MessageActionDTO entity) {
        this.entity = entity;
    }

    public MessageActionDTO getEntity() {
        return entity;
    }
}
