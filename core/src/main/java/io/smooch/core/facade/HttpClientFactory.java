/*
 * Builds the default HttpClient, whose MarshallLayer is backed by one Gson instance with default
 * settings.
 */
package io.smooch.core.facade;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public final class HttpClientFactory {

    private HttpClientFactory() {
    }

    public static HttpClient.MarshallLayer createMarshallLayer() {
        // A single Gson serves both directions, so serialising and parsing follow the same field
        // rules.
        final Gson gson = new Gson();
        return new HttpClient.MarshallLayer() {
            @Override
            public String marshall(Object object) {
                return gson.toJson(object);
            }

            /**
             * A null, blank or non-JSON body gives null, as error answers often have one.
             */
            @Override
            public <T> T unmarshall(String data, Class<T> type) {
                if (data == null || data.trim().isEmpty()) {
                    return null;
                }
                try {
                    return gson.fromJson(data, type);
                } catch (JsonParseException | IllegalStateException e) {
                    return null;
                }
            }
        };
    }

    public static HttpClient createHttpClient(String baseUrl) {
        return new HttpClient(baseUrl, createMarshallLayer());
    }
}
