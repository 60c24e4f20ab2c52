/*
 * Read-only view over a CardSummaryDTO; getLast4 and getBrand read straight from the wrapped
 * entity, which is held by reference.
 */
package io.smooch.core;

import io.smooch.core.model.CardSummaryDTO;

public class CardSummary {

    private final CardSummaryDTO entity;

    public CardSummary(CardSummaryDTO entity) {
        this.entity = entity;
    }

    public String getLast4() {
        return entity.getLast4();
    }

    public String getBrand() {
        return entity.getBrand();
    }
}
