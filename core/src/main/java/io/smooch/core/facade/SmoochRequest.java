/*
 * Wraps one HTTP call made through HttpClient so that authentication failures can be recovered
 * before the caller sees the result. A Builder checks the required parts and creates the request,
 * and execute sends it with the request itself as the network callback. When onResponse gets a 401
 * and an authentication delegate is set, the delegate is asked for a new token. Supplying one
 * forwards it to the optional authentication callback and sends the same request again. Any other
 * response, or a 401 after the retry limit, goes to the request callback.
 */
package io.smooch.core.facade;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

import io.smooch.core.AuthenticationCallback;
import io.smooch.core.AuthenticationDelegate;
import io.smooch.core.AuthenticationError;

import java.util.Map;

/**
 * The retry counter lives on the instance, so the limit counts across every re-execution of the
 * same object.
 */
class SmoochRequest implements HttpClient.NetworkLayerCallback {

    private static final String TAG = SmoochRequest.class.getName();
    /**
     * Compared with retryAttempts before each retry. With 5, the call is sent at most six times
     * (the original plus five retries), and a sixth 401 reaches the request callback.
     */
    private static final int MAX_RETRY_ATTEMPTS = 5;

    enum Method {
        GET, POST, PUT
    }

    private Method method;
    private AuthenticationDelegate authenticationDelegate;
    private AuthenticationCallback authenticationCallback;
    private HttpClient.NetworkLayerCallback requestCallback;
    private HttpClient httpClient;
    private String url;
    private Object body;
    private Map<String, Object> args;
    private HttpClient.ContentType contentType;

    /**
     * Counts token refresh retries and is raised only inside the delegate's token callback, just
     * before the request is sent again.
     */
    private int retryAttempts = 0;

    private SmoochRequest(Method method,
                          String url,
                          Map<String, Object> args,
                          Object body,
                          HttpClient.ContentType contentType,
                          HttpClient httpClient,
                          HttpClient.NetworkLayerCallback requestCallback,
                          AuthenticationDelegate authenticationDelegate,
                          AuthenticationCallback authenticationCallback) {
        this.method = method;
        this.url = url;
        this.args = args;
        this.body = body;
        this.contentType = contentType;
        this.httpClient = httpClient;
        this.requestCallback = requestCallback;
        this.authenticationDelegate = authenticationDelegate;
        this.authenticationCallback = authenticationCallback;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Picks the HttpClient call by method. GET sends the query args and ignores body and content
     * type, while PUT and POST send the body with the content type and ignore args. This object is
     * passed as the callback, so every reply comes back through onResponse.
     */
    void execute() {
        switch (method) {
            case GET:
                httpClient.get(url, args, this);
                break;
            case PUT:
                httpClient.put(url, body, this, contentType);
                break;
            case POST:
                httpClient.post(url, body, this, contentType);
                break;
        }
    }

    @Override
    public void onResponse(int status, Map<String, String> headers, String data) {
        // Example: retryAttempts 0 and status 401 with a delegate set lead to a refresh. Without a
        // delegate, or once retryAttempts reaches 5, the 401 falls through to the request callback
        // like any other status.
        if (status == 401 && authenticationDelegate != null && retryAttempts < MAX_RETRY_ATTEMPTS) {
            // The request callback is not called on this branch; what happens next depends on the
            // delegate calling updateToken on the callback given here.
            authenticationDelegate.onInvalidAuth(new AuthenticationError(status, data), new AuthenticationCallback() {
                @Override
                public void updateToken(@NonNull String jwt) {
                    // The new token is handed to the stored authentication callback first, so it
                    // is in place before the request is sent again.
                    if (authenticationCallback != null) {
                        authenticationCallback.updateToken(jwt);
                    }
                    retryAttempts++;
                    SmoochRequest.this.execute();
                }
            });
        } else if (requestCallback != null) {
            requestCallback.onResponse(status, headers, data);
        }
    }

    @VisibleForTesting
    Method getMethod() {
        return method;
    }

    @VisibleForTesting
    AuthenticationDelegate getAuthenticationDelegate() {
        return authenticationDelegate;
    }

    @VisibleForTesting
    AuthenticationCallback getAuthenticationCallback() {
        return authenticationCallback;
    }

    @VisibleForTesting
    HttpClient.NetworkLayerCallback getRequestCallback() {
        return requestCallback;
    }

    @VisibleForTesting
    HttpClient getHttpClient() {
        return httpClient;
    }

    @VisibleForTesting
    String getUrl() {
        return url;
    }

    @VisibleForTesting
    Object getBody() {
        return body;
    }

    @VisibleForTesting
    Map<String, Object> getArgs() {
        return args;
    }

    @VisibleForTesting
    HttpClient.ContentType getContentType() {
        return contentType;
    }

    static class Builder {
        private Method method;
        private AuthenticationDelegate authenticationDelegate;
        private AuthenticationCallback authenticationCallback;
        private HttpClient.NetworkLayerCallback requestCallback;
        private HttpClient httpClient;
        private String url;
        private Object body;
        private Map<String, Object> args;
        /**
         * JSON unless setContentType changes it; only PUT and POST use it.
         */
        private HttpClient.ContentType contentType = HttpClient.ContentType.JSON;

        private Builder() {}

        /**
         * Returns null, after logging which part is missing, when the method, url, HTTP client or
         * request callback is unset. The checks run in that order, so only the first missing part
         * is logged. Args, body and both authentication parts may stay null.
         */
        public SmoochRequest build() {
            if (method == null) {
                Log.e(TAG, "Could not build SmoochRequest without a method");
                return null;
            } else if (url == null) {
                Log.e(TAG, "Could not build SmoochRequest without a url");
                return null;
            } else if (httpClient == null) {
                Log.e(TAG, "Could not build SmoochRequest without an httpClient");
                return null;
            } else if (requestCallback == null) {
                Log.e(TAG, "Could not build SmoochRequest without a requestCallback");
                return null;
            }
            return new SmoochRequest(method, url, args, body, contentType, httpClient, requestCallback, authenticationDelegate, authenticationCallback);
        }

        public Builder setMethod(Method method) {
            this.method = method;
            return this;
        }

        Builder setAuthenticationDelegate(AuthenticationDelegate authenticationDelegate) {
            this.authenticationDelegate = authenticationDelegate;
            return this;
        }

        Builder setAuthenticationCallback(AuthenticationCallback authenticationCallback) {
            this.authenticationCallback = authenticationCallback;
            return this;
        }

        Builder setRequestCallback(HttpClient.NetworkLayerCallback networkLayerCallback) {
            this.requestCallback = networkLayerCallback;
            return this;
        }

        Builder setHttpClient(HttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        Builder setBody(Object body) {
            this.body = body;
            return this;
        }

        Builder setArgs(Map<String, Object> args) {
            this.args = args;
            return this;
        }

        Builder setContentType(HttpClient.ContentType contentType) {
            this.contentType = contentType;
            return this;
        }
    }
}
