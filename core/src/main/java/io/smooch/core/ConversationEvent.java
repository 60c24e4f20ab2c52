/*
 * Read-only wrapper exposing the type string of a ConversationEventDTO; every call reads the
 * wrapped entity.
 */
package io.smooch.core;

import io.smooch.core.model.ConversationEventDTO;

public class ConversationEvent {

    private final ConversationEventDTO entity;

    public ConversationEvent(ConversationEventDTO entity) {
        this.entity = entity;
    }

    public String getType() {
        return entity.getType();
    }
}
