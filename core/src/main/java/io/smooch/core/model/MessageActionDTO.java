/*
 * One action attached to a message, filled by Gson from JSON. Only id, type and text have getters
 * here.
 */
package io.smooch.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MessageActionDTO implements Serializable {

    @SerializedName("_id")
    private String id;
    @SerializedName("type")
    private String type;
    @SerializedName("text")
    private String text;
    @SerializedName("payload")
    private String payload;
    /**
     * A primitive long, so an action whose JSON has no amount reads as 0.
     */
    @SerializedName("amount")
    private long amount;
    @SerializedName("currency")
    private String currency;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
