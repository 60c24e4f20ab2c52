/*
 * Summary of a saved card as Gson reads it: the last four digits and the brand, both kept as
 * strings.
 */
package io.smooch.core.model;

import com.google.gson.annotations.SerializedName;

public class CardSummaryDTO {

    @SerializedName("last4")
    private String last4;
    @SerializedName("brand")
    private String brand;

    public String getLast4() {
        return last4;
    }

    public String getBrand() {
        return brand;
    }
}
