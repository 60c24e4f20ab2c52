/*
 * Request body for creating a user; Gson writes the client map under the key client.
 */
package io.smooch.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class PostAppUserDTO {

    @SerializedName("client")
    private final Map<String, Object> client;

    public PostAppUserDTO(Map<String, Object> client) {
        this.client = client;
    }
}
