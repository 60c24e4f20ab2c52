/*
 * Customer answer from which Gson keeps only the card summary.
 */
package io.smooch.core.model;

import com.google.gson.annotations.SerializedName;

public class StripeCustomerDTO {

    @SerializedName("card")
    private CardSummaryDTO card;

    public CardSummaryDTO getCard() {
        return card;
    }
}
