/*
 * Wraps one OkHttpClient and a base URL into three verbs, get, put and post. Each builds an OkHttp
 * request and passes it to send, which adds a bearer header when a token is set and enqueues the
 * call. The outcome is flattened into a status code, a header map and the body text. answer then
 * posts those three values to the main looper, so callers never touch OkHttp types or its threads.
 * The MarshallLayer turns request objects into JSON, and callers read answers back with its
 * unmarshall.
 */
package io.smooch.core.facade;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends API requests with OkHttp to paths on one base URL. Requests run off the main thread and
 * every answer, a failed connection included, is handed to the callback on the main looper.
 */
public class HttpClient {

    /**
     * Content type for every non-multipart body; its charset makes OkHttp encode the JSON string
     * as UTF-8.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Chooses how toRequestBody treats the body object: marshalled to JSON, or passed through as a
     * finished RequestBody.
     */
    public enum ContentType {
        JSON, MULTIPART_FORM_DATA
    }

    /**
     * Gets status 0, an empty header map and null data when the connection itself failed;
     * otherwise it gets the server's status, headers and body text.
     */
    public interface NetworkLayerCallback {
        void onResponse(int statusCode, Map<String, String> headers, String data);
    }

    /**
     * The converter is kept on the client as a public field, so code holding the client can parse
     * an answer's data with the same rules used for request bodies.
     */
    public interface MarshallLayer {
        String marshall(Object object);

        <T> T unmarshall(String data, Class<T> type);
    }

    public final MarshallLayer marshall;
    /**
     * One client serves every call, so all calls share OkHttp's connection pool and dispatcher
     * threads.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient();
    /**
     * Bound to the main looper whichever thread constructs the HttpClient.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final HttpUrl baseUrl;
    /**
     * volatile so that a token set on one thread is seen by send running on another.
     */
    private volatile String jwt;

    public HttpClient(String baseUrl, MarshallLayer marshall) {
        // HttpUrl.get throws IllegalArgumentException for a malformed URL, so a bad base URL fails
        // here rather than on the first request.
        this.baseUrl = HttpUrl.get(baseUrl);
        this.marshall = marshall;
    }

    /**
     * Sent as a bearer token with every request from now on.
     */
    public void setJwt(String jwt) {
        this.jwt = jwt;
    }

    public void get(String url, Map<String, Object> args, NetworkLayerCallback callback) {
        HttpUrl.Builder urlBuilder = resolve(url).newBuilder();
        if (args != null) {
            for (Map.Entry<String, Object> arg : args.entrySet()) {
                // Each value goes through String.valueOf, so numbers and booleans become their
                // text form, and OkHttp percent-encodes the key and value; parameters follow the
                // map's iteration order.
                urlBuilder.addQueryParameter(arg.getKey(), String.valueOf(arg.getValue()));
            }
        }
        send(new Request.Builder().url(urlBuilder.build()).get(), callback);
    }

    public void put(String url, Object body, NetworkLayerCallback callback, ContentType contentType) {
        send(new Request.Builder().url(resolve(url)).put(toRequestBody(body, contentType)), callback);
    }

    public void post(String url, Object body, NetworkLayerCallback callback, ContentType contentType) {
        send(new Request.Builder().url(resolve(url)).post(toRequestBody(body, contentType)), callback);
    }

    private HttpUrl resolve(String path) {
        // Replaces the base URL's path instead of appending to it, keeping scheme, host and port,
        // and OkHttp requires the path to start with a slash. For example, a base path /sdk and
        // the path /v2/apps/x give the path /v2/apps/x.
        return baseUrl.newBuilder().encodedPath(path).build();
    }

    /**
     * A multipart body is already an OkHttp body and goes as it is; anything else is JSON.
     */
    private RequestBody toRequestBody(Object body, ContentType contentType) {
        if (contentType == ContentType.MULTIPART_FORM_DATA) {
            // The caller must pass an OkHttp RequestBody for multipart; any other object fails
            // this cast with ClassCastException.
            return (RequestBody) body;
        }
        // A null body still goes out as a JSON request, with an empty payload.
        return RequestBody.create(JSON, body == null ? "" : marshall.marshall(body));
    }

    private void send(Request.Builder request, final NetworkLayerCallback callback) {
        // The field is read once, so the null check and the header use the same token even if
        // setJwt runs meanwhile.
        String token = jwt;
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        // enqueue returns at once; OkHttp runs the call on its own threads and later invokes
        // exactly one of the two methods below.
        okHttpClient.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Status 0 marks a call that got no HTTP answer at all, and a fresh map keeps the
                // headers argument non-null.
                answer(callback, 0, new HashMap<String, String>(), null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Map<String, String> headers = new HashMap<>();
                // The map holds one value per header name.
                for (String name : response.headers().names()) {
                    headers.put(name, response.header(name));
                }
                // The body is read here on OkHttp's thread, because string() blocks until the
                // whole body has arrived.
                String data = response.body() != null ? response.body().string() : null;
                // Closing releases the connection for reuse; the status code stays readable
                // afterwards.
                response.close();
                answer(callback, response.code(), headers, data);
            }
        });
    }

    private void answer(final NetworkLayerCallback callback, final int status, final Map<String, String> headers, final String data) {
        // Posted runnables run on the main thread in the order they were posted, and every
        // NetworkLayerCallback is invoked from there.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(status, headers, data);
            }
        });
    }
}
