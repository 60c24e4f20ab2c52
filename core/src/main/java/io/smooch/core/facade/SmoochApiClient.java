/*
 * Wraps the chat backend's REST endpoints for one app as asynchronous calls that each report
 * through a ServerCallback. Every public method follows the same path: it builds a path from the
 * app id and often the user's path id, puts a JSON map, a DTO or a multipart body together, and
 * hands it to a SmoochRequest. That request also gets the shared HttpClient, authentication
 * delegate and authentication callback before execute() is called. The response's status code,
 * headers and body come back through a NetworkLayerCallback. The body is decoded into a DTO with
 * client.marshall and wrapped in the matching response type before it reaches the caller's
 * callback.
 */
package io.smooch.core.facade;

import android.graphics.Bitmap;
import android.util.Log;

import io.smooch.core.AuthenticationCallback;
import io.smooch.core.AuthenticationDelegate;
import io.smooch.core.Message;
import io.smooch.core.MessageType;
import io.smooch.core.model.AppUserDTO;
import io.smooch.core.model.ConversationResponseDTO;
import io.smooch.core.model.FileUploadDTO;
import io.smooch.core.model.GetConfigDTO;
import io.smooch.core.model.MessageActionDTO;
import io.smooch.core.model.MessageDTO;
import io.smooch.core.model.PostAppUserDTO;
import io.smooch.core.model.PostMessageDTO;
import io.smooch.core.model.SdkUserDTO;
import io.smooch.core.model.StripeCustomerDTO;
import io.smooch.core.model.UpgradeDTO;
import io.smooch.core.model.response.ConfigResponse;
import io.smooch.core.model.response.ConversationResponse;
import io.smooch.core.model.response.EmptyResponse;
import io.smooch.core.model.response.FileUploadResponse;
import io.smooch.core.model.response.PostMessageResponse;
import io.smooch.core.model.response.SdkUserResponse;
import io.smooch.core.model.response.StripeCustomerResponse;
import io.smooch.core.model.response.UpgradeResponse;
import io.smooch.core.utils.FileUtils;
import io.smooch.core.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Keeps no per-request state. Each call builds and runs a separate request object, so calls do not
 * depend on one another in order.
 */
public class SmoochApiClient {
    private static final String TAG = "SmoochApiClient";

    /**
     * Shared by every request. It sends the requests, and its marshall field turns maps into JSON
     * and response bodies back into DTOs.
     */
    private final HttpClient client;
    /**
     * Passed unchanged to every request builder along with the callback below. How they take part
     * in authentication is up to SmoochRequest.
     */
    private final AuthenticationDelegate authenticationDelegate;
    private final AuthenticationCallback authenticationCallback;
    /**
     * Filled into every URL by String.format. It is set once in the constructor, and no shown
     * method reassigns it.
     */
    private String appId;

    /**
     * Content type of the image part in uploadImage. uploadFile takes its type from the file
     * instead.
     */
    private static final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpeg");

    /**
     * Stores the collaborators as given. No checks are made here, so a null client shows up only
     * when a request is built or a response is decoded.
     */
    public SmoochApiClient(HttpClient client, String appId, AuthenticationDelegate authenticationDelegate, AuthenticationCallback authenticationCallback) {
        this.client = client;
        this.appId = appId;
        this.authenticationDelegate = authenticationDelegate;
        this.authenticationCallback = authenticationCallback;
    }

    /**
     * Reads the app configuration from the SDK path. Unlike the other calls it needs no user, so
     * it can run before any user is known.
     */
    public void getConfig(final ServerCallback<ConfigResponse> callback) {
        SmoochRequest.builder().setMethod(SmoochRequest.Method.GET).setUrl(String.format("/sdk/apps/%s/config", appId)).setRequestCallback(new HttpClient.NetworkLayerCallback() {
            @Override public void onResponse(final int statusCode, final Map<String, String> headers, final String data) {
                // Every handler checks for a null callback, so callers may pass null to fire and
                // forget. Here the body is decoded only when there is someone to receive it.
                if (callback != null) callback.onResponse(new ConfigResponse(statusCode, headers, client.marshall.unmarshall(data, GetConfigDTO.class)));
            }
        }).setHttpClient(client).setAuthenticationDelegate(authenticationDelegate).setAuthenticationCallback(authenticationCallback).build().execute();
    }

    /**
     * Lists the user's messages. The empty args map is sent as query arguments, so the request
     * carries no extra parameters.
     */
    public void getConversation(final AppUserDTO appUser, final ServerCallback<ConversationResponse> callback) {
        Map<String, Object> args = new HashMap<>();
        // When appUser is null, userExists logs an error and this method returns before any
        // request is built. The callback is then never invoked, so callers waiting on it get no
        // failure signal.
        if (!userExists(appUser, "getConversation")) {
            return;
        }
        // userIdForPath supplies the path segment for the user. The same segment is used by most
        // per-user endpoints below.
        SmoochRequest.builder().setMethod(SmoochRequest.Method.GET).setUrl(String.format("/apps/%s/appusers/%s/messages", appId, appUser.userIdForPath())).setArgs(args).setRequestCallback(new HttpClient.NetworkLayerCallback() {
            @Override
            public void onResponse(final int statusCode, final Map<String, String> headers, final String data) {
                if (callback != null) {
                    ConversationResponse response = new ConversationResponse(statusCode, headers, client.marshall.unmarshall(data, ConversationResponseDTO.class));
                    callback.onResponse(response);
                }
            }
        }).setHttpClient(client).setAuthenticationDelegate(authenticationDelegate).setAuthenticationCallback(authenticationCallback).build().execute();
    }

    /**
     * Fetches one user's record and decodes it as an SdkUserDTO, the same type that login and
     * createUser return.
     */
    public void getAppUser(final AppUserDTO appUser, final ServerCallback<SdkUserResponse> callback) {
        SmoochRequest.builder().setMethod(SmoochRequest.Method.GET).setUrl(String.format("/apps/%s/appusers/%s", appId, appUser.userIdForPath())).setRequestCallback(new HttpClient.NetworkLayerCallback() {
            @Override
            public void onResponse(int statusCode, Map<String, String> headers, String data) {
                if (callback != null) callback.onResponse(new SdkUserResponse(statusCode, headers, client.marshall.unmarshall(data, SdkUserDTO.class)));
            }
        }).setHttpClient(client).setAuthenticationDelegate(authenticationDelegate).setAuthenticationCallback(authenticationCallback).build().execute();
    }

    /**
     * Posts credentials to the app-level login endpoint. The body is userId and client info, plus
     * appUserId and sessionToken when an existing session can be resumed.
     */
    public void login(AppUserDTO appUser, String sessionToken, Map<String, Object> clientInfo, final ServerCallback<SdkUserResponse> callback) {
        Map<String, Object> args = new HashMap<>();
        // Both values must be present for either to be sent. For example, with a session token but
        // no appUserId, only userId and client reach the body.
        if (sessionToken != null && appUser.getAppUserId() != null) {
            args.put("appUserId", appUser.getAppUserId());
            args.put("sessionToken", sessionToken);
        }
        // Put even when getUserId() returns null, because HashMap accepts null values. Whether
        // that key then appears in the JSON depends on client.marshall.
        args.put("userId", appUser.getUserId());
        args.put("client", clientInfo);
        // Login goes to /apps/{appId}/login and not under an appusers path, since the caller may
        // not have a server-side user id yet.
        SmoochRequest.builder().setMethod(SmoochRequest.Method.POST).setUrl(String.format("/apps/%s/login", appId)).setBody(args).setRequestCallback(new HttpClient.NetworkLayerCallback() {
            @Override
            public void onResponse(int statusCode, Map<String, String> headers, String data) {
                if (callback != null) callback.onResponse(new SdkUserResponse(statusCode, headers, client.marshall.unmarshall(data, SdkUserDTO.class)));
            }
        }).setHttpClient(client).setAuthenticationDelegate(authenticationDelegate).setAuthenticationCallback(authenticationCallback).build().execute();
    }

    /**
     * Logs the user out for this client. The body carries only the client info, and the reply is
     * reduced to status and headers.
     */
    public void logout(AppUserDTO appUser, Map<String, Object> clientInfo, final ServerCallback<EmptyResponse> callback) {
        Map<String, Object> args = new HashMap<>();
        args.put("client", clientInfo);
        // The path uses the user's path id, so appUser must be non-null here; this method has no
        // userExists guard.
        SmoochRequest.builder().setMethod(SmoochRequest.Method.POST).setUrl(String.format("/apps/%s/appusers/%s/logout", appId, appUser.userIdForPath())).setBody(args).setRequestCallback(new HttpClient.NetworkLayerCallback() {
            @Override
            public void onResponse(int statusCode, Map<String, String> headers, String data) {
                if (callback != null) callback.onResponse(new EmptyResponse(statusCode, headers));
            }
        }).setHttpClient(client).setAuthenticationDelegate(authenticationDelegate).setAuthenticationCallback(authenticationCallback).build().execute();
    }

    /**
     * Creates a user from a PostAppUserDTO that is serialized as the whole body. The server's
     * reply is decoded like a fetched user.
     */
    public void createUser(final PostAppUserDTO appUser, final ServerCallback<SdkUserResponse> callback) {
        SmoochRequest.builder().setMethod(SmoochRequest.Method.POST).setUrl(String.format("/apps/%s/appusers", appId)).setBody(appUser).setRequestCallback(new HttpClient.NetworkLayerCallback() {
            @Override
            public void onResponse(int statusCode, Map<String, String> headers, String data) {
                if (callback != null) callback.onResponse(new SdkUserResponse(statusCode, headers, client.marshall.unmarshall(data, SdkUserDTO.class)));
            }
        }).setHttpClient(client).setAuthenticationDelegate(authenticationDelegate).setAuthenticationCallback(authenticationCallback).build().execute();
    }

    /**
     * Starts a conversation, sending only the intent string in the body. The result is decoded as
     * ConversationResponseDTO, the same type that getConversation returns.
     */
    public void createConversation(final String intent, AppUserDTO appUser, final ServerCallback<ConversationResponse> callback){
        Map<String, Object> args = new HashMap<>();
        args.put("intent", intent);
        SmoochRequest.builder().setMethod(SmoochRequest.Method.POST).setUrl(String.format("/apps/%s/appusers/%s/conversation", appId, appUser.userIdForPath())).setBody(args).setRequestCallback(new HttpClient.NetworkLayerCallback() {
            @Override
            public void onResponse(int statusCode, Map<String, String> headers, String data) {
                if (callback != null) callback.onResponse(new ConversationResponse(statusCode, headers, client.marshall.unmarshall(data, ConversationResponseDTO.class)));
            }
        }).setHttpClient(client).setAuthenticationDelegate(authenticationDelegate).setAuthenticationCallback(authenticationCallback).build().execute();
    }

    /**
     * Sends one user-authored message. It builds a nested body {message, sender}, where message
     * holds only the fields that apply to this message's type.
     */
    public void postMessage(
        AppUserDTO appUser,
        MessageDTO message,
        Map<String, Object> clientInfo,
        final ServerCallback<PostMessageResponse> callback
    ) {
        Map<String, Object> messagePayload = new HashMap<>();
        // Compares the message's type string with the Location type's value. Coordinates are
        // included only for location messages.
        boolean isLocation = MessageType.Location.getValue().equals(message.getType());

        messagePayload.put("authorId", message.getAuthorId());
        messagePayload.put("text", message.getText());
        // authorId and text are always put, even when null. The role is fixed to appUser because
        // this client only ever posts as the user.
        messagePayload.put("role", "appUser");

        // Optional fields are left out when null, so the server does not receive keys it would
        // have to ignore.
        if (message.getType() != null) messagePayload.put("type", message.getType());
        // A non-location message that carries coordinates does not send them. For example, a text
        // message with coordinates set sends only authorId, text, role and type.
        if (isLocation && message.getCoordinates() != null) messagePayload.put("coordinates", message.getCoordinates());
        if (message.getPayload() != null) messagePayload.put("payload", message.getPayload());
        if (message.getMetadata() != null) messagePayload.put("metadata", message.getMetadata());

        // The top-level body pairs the message with a sender block built the same way as in
        // postback, the uploads and sendConversationActivity.
        Map<String, Object> args = new HashMap<>();
        args.put("message", messagePayload);
        args.put("sender", buildAppUserSourcePayload(clientInfo));

        SmoochRequest.builder()
            .setMethod(SmoochRequest.Method.POST)
            .setUrl(String.format("/apps/%s/appusers/%s/messages", appId, appUser.userIdForPath()))
            .setBody(args)
            .setRequestCallback(new HttpClient.NetworkLayerCallback() {
                @Override
                public void onResponse(int statusCode, Map<String, String> headers, String data) {
                    if (callback != null) callback.onResponse(new PostMessageResponse(statusCode, headers, client.marshall.unmarshall(data, PostMessageDTO.class)));
                }
            })
            .setHttpClient(client)
            .setAuthenticationDelegate(authenticationDelegate)
            .setAuthenticationCallback(authenticationCallback)
            .build()
            .execute();
    }

    /**
     * Replaces the user record with a PUT of the whole AppUserDTO. The path takes the separate
     * userId argument and not appUser.userIdForPath().
     */
    public void updateAppUser(AppUserDTO appUser, String userId, final ServerCallback<EmptyResponse> callback) {
        if (!userExists(appUser, "updateAppUser")) {
            return;
        }
        // The body is the DTO itself rather than a map. Which of its fields are written depends on
        // client.marshall.
        SmoochRequest.builder().setMethod(SmoochRequest.Method.PUT).setUrl(String.format("/apps/%s/appusers/%s", appId, userId)).setBody(appUser).setRequestCallback(new HttpClient.NetworkLayerCallback() {
            @Override
            public void onResponse(int statusCode, Map<String, String> headers, String data) {
                if (callback != null) callback.onResponse(new EmptyResponse(statusCode, headers));
            }
        }).setHttpClient(client).setAuthenticationDelegate(authenticationDelegate).setAuthenticationCallback(authenticationCallback).build().execute();
    }

    /**
     * Registers a push notification token for one client of the user. The token goes in the body
     * and the client id in the path.
     */
    public void updatePushToken(AppUserDTO appUser, String clientId, String firebaseCloudMessagingToken, final ServerCallback<EmptyResponse> callback) {
        Map<String, Object> args = new HashMap<>();
        args.put("pushNotificationToken", firebaseCloudMessagingToken);
        // The args map is already filled before this check, but a null user still means that no
        // request is sent and the callback is never invoked.
        if (!userExists(appUser, "updatePushToken")) {
            return;
        }
        SmoochRequest.builder().setMethod(SmoochRequest.Method.PUT).setUrl(String.format("/apps/%s/appusers/%s/clients/%s", appId, appUser.userIdForPath(), clientId)).setBody(args).setRequestCallback(new HttpClient.NetworkLayerCallback() {
            @Override
            public void onResponse(int statusCode, Map<String, String> headers, String data) {
                if (callback != null) callback.onResponse(new EmptyResponse(statusCode, headers));
            }
        }).setHttpClient(client).setAuthenticationDelegate(authenticationDelegate).setAuthenticationCallback(authenticationCallback).build().execute();
    }

    /**
     * Asks the server to charge the user for the action with the given id through the payment
     * transaction endpoint. It optionally sends a fresh card token with the request.
     */
    public void stripeCharge(AppUserDTO appUser, MessageActionDTO action, String stripeToken, final ServerCallback<EmptyResponse> callback) {
        Map<String, Object> args = new HashMap<>();
        args.put("actionId", action.getId());
        // Leaving out an empty or null token sends actionId alone. The server can then use a
        // stored customer, such as one saved by storeStripeToken.
        if (!StringUtils.isEmpty(stripeToken)) {
            args.put("token", stripeToken);
        }
        if (!userExists(appUser, "stripeCharge")) {
            return;
        }
        SmoochRequest.builder().setMethod(SmoochRequest.Method.POST).setUrl(String.format("/apps/%s/appusers/%s/stripe/transaction", appId, appUser.userIdForPath())).setBody(args).setRequestCallback(new HttpClient.NetworkLayerCallback() {
            @Override
            public void onResponse(int statusCode, Map<String, String> headers, String data) {
                if (callback != null) callback.onResponse(new EmptyResponse(statusCode, headers));
            }
        }).setHttpClient(client).setAuthenticationDelegate(authenticationDelegate).setAuthenticationCallback(authenticationCallback).build().execute();
    }

    /**
     * Saves a payment token for the user as a customer record. The token is put even when it is
     * null or empty, unlike in stripeCharge.
     */
    public void storeStripeToken(AppUserDTO appUser, String stripeToken, final ServerCallback<EmptyResponse> callback) {
        Map<String, Object> args = new HashMap<>();
        args.put("token", stripeToken);
        SmoochRequest.builder().setMethod(SmoochRequest.Method.POST).setUrl(String.format("/apps/%s/appusers/%s/stripe/customer", appId, appUser.userIdForPath())).setBody(args).setRequestCallback(new HttpClient.NetworkLayerCallback() {
            @Override
            public void onResponse(int statusCode, Map<String, String> headers, String data) {
                if (callback != null) callback.onResponse(new EmptyResponse(statusCode, headers));
            }
        }).setHttpClient(client).setAuthenticationDelegate(authenticationDelegate).setAuthenticationCallback(authenticationCallback).build().execute();
    }

    /**
     * Reads the customer record stored by storeStripeToken. This uses GET on the same path that
     * storeStripeToken writes with POST.
     */
    public void getStripeCustomer(AppUserDTO appUser, final ServerCallback<StripeCustomerResponse> callback) {
        Map<String, Object> args = new HashMap<>();
        SmoochRequest.builder().setMethod(SmoochRequest.Method.GET).setUrl(String.format("/apps/%s/appusers/%s/stripe/customer", appId, appUser.userIdForPath())).setArgs(args).setRequestCallback(new HttpClient.NetworkLayerCallback() {
            @Override
            public void onResponse(int statusCode, Map<String, String> headers, String data) {
                // The body is decoded before the null-callback check, so decoding happens even
                // when no one receives the result.
                StripeCustomerResponse response = new StripeCustomerResponse(statusCode, headers, client.marshall.unmarshall(data, StripeCustomerDTO.class));
                if (callback != null) callback.onResponse(response);
            }
        }).setHttpClient(client).setAuthenticationDelegate(authenticationDelegate).setAuthenticationCallback(authenticationCallback).build().execute();
    }

    /**
     * Marks the user's conversation as read. There is no payload; the path alone identifies the
     * action.
     */
    public void updateReadState(AppUserDTO appUser, final ServerCallback<EmptyResponse> callback) {
        // An empty map still goes through setBody, so the POST carries an empty JSON object rather
        // than no body.
        Map<String, Object> args = new HashMap<>();
        SmoochRequest.builder().setMethod(SmoochRequest.Method.POST).setUrl(String.format("/apps/%s/appusers/%s/conversation/read", appId, appUser.userIdForPath())).setBody(args).setRequestCallback(new HttpClient.NetworkLayerCallback() {
            @Override
            public void onResponse(int statusCode, Map<String, String> headers, String data) {
                if (callback != null) callback.onResponse(new EmptyResponse(statusCode, headers));
            }
        }).setHttpClient(client).setAuthenticationDelegate(authenticationDelegate).setAuthenticationCallback(authenticationCallback).build().execute();
    }

    /**
     * Reports that the user tapped a postback action. Only the action's id is sent, wrapped as
     * {postback: {actionId}} alongside the sender block.
     */
    public void postback(AppUserDTO appUser, MessageActionDTO action, Map<String, Object> clientInfo, final ServerCallback<EmptyResponse> callback) {
        Map<String, Object> postback = new HashMap<>();
        postback.put("actionId", action.getId());
        Map<String, Object> args = new HashMap<>();
        args.put("postback", postback);
        // The sender block ties the event to this client's info, the same way as messages and
        // activity events.
        args.put("sender", buildAppUserSourcePayload(clientInfo));
        SmoochRequest.builder().setMethod(SmoochRequest.Method.POST).setUrl(String.format("/apps/%s/appusers/%s/postback", appId, appUser.userIdForPath())).setBody(args).setRequestCallback(new HttpClient.NetworkLayerCallback() {
            @Override
            public void onResponse(int statusCode, Map<String, String> headers, String data) {
                if (callback != null) callback.onResponse(new EmptyResponse(statusCode, headers));
            }
        }).setHttpClient(client).setAuthenticationDelegate(authenticationDelegate).setAuthenticationCallback(authenticationCallback).build().execute();
    }

    /**
     * Uploads a Bitmap as a JPEG file message. The metadata and sender go as JSON form parts, and
     * the compressed bytes go in the "source" part.
     */
    public void uploadImage(AppUserDTO appUser, Message imageMessage, Map<String, Object> clientInfo, final ServerCallback<FileUploadResponse> callback) {
        // Gathering necessary data
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Compresses at quality 75 into memory, so the whole encoded image is held as one byte
        // array before the request is built.
        imageMessage.getImage().compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
        byte[] imageBytes = outputStream.toByteArray();
        // The message part carries only metadata. When there is none, it is still sent as an empty
        // JSON object.
        Map<String, Object> message = new HashMap<>();
        if (imageMessage.getMetadata() != null) {
            message.put("metadata", imageMessage.getMetadata());
        }

        // Crafting multipart request body
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("sender", null, RequestBody.create(MediaType.parse("application/json"), client.marshall.marshall(buildAppUserSourcePayload(clientInfo))))
            .addFormDataPart("message", null, RequestBody.create(MediaType.parse("application/json"), client.marshall.marshall(message)))
            .addFormDataPart("source", "smooch-image.jpg", RequestBody.create(MEDIA_TYPE_JPG, imageBytes));
        // The three form parts are named sender, message and source. They must match the names
        // that the files endpoint reads, and the content type below is set to multipart so the
        // body is not sent as JSON.
        MultipartBody body = multipartBodyBuilder.build();

        // Build and execute the request
        SmoochRequest.builder()
            .setMethod(SmoochRequest.Method.POST)
            .setUrl(String.format("/apps/%s/appusers/%s/files", appId, appUser.userIdForPath()))
            .setContentType(HttpClient.ContentType.MULTIPART_FORM_DATA)
            .setBody(body)
            .setRequestCallback(new HttpClient.NetworkLayerCallback() {
                @Override
                public void onResponse(int statusCode, Map<String, String> headers, String data) {
                    if (callback != null) callback.onResponse(new FileUploadResponse(statusCode, headers, client.marshall.unmarshall(data, FileUploadDTO.class)));
                }
            })
            .setHttpClient(client)
            .setAuthenticationDelegate(authenticationDelegate)
            .setAuthenticationCallback(authenticationCallback)
            .build()
            .execute();
    }

    /**
     * Uploads a file from disk as a file message. It uses the same three-part form as uploadImage,
     * but the file is streamed as is rather than re-encoded.
     */
    public void uploadFile(AppUserDTO appUser, Message fileMessage, Map<String, Object> clientInfo, final ServerCallback<FileUploadResponse> callback) {
        // Gathering necessary data
        Map<String, Object> message = new HashMap<>();
        if (fileMessage.getMetadata() != null) {
            message.put("metadata", fileMessage.getMetadata());
        }
        // The file's name is sent as the part filename, and its MIME type comes from
        // FileUtils.getMimeType. OkHttp reads the contents only when the body is written.
        File file = fileMessage.getFile();

        // Crafting multipart request body
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("sender", null, RequestBody.create(MediaType.parse("application/json"), client.marshall.marshall(buildAppUserSourcePayload(clientInfo))))
            .addFormDataPart("message", null, RequestBody.create(MediaType.parse("application/json"), client.marshall.marshall(message)))
            .addFormDataPart("source", file.getName(), RequestBody.create(MediaType.parse(FileUtils.getMimeType(file)), file));
        MultipartBody body = multipartBodyBuilder.build();

        // Build and execute the request
        SmoochRequest.builder()
            .setMethod(SmoochRequest.Method.POST)
            .setUrl(String.format("/apps/%s/appusers/%s/files", appId, appUser.userIdForPath()))
            .setContentType(HttpClient.ContentType.MULTIPART_FORM_DATA)
            .setBody(body)
            .setRequestCallback(new HttpClient.NetworkLayerCallback() {
                @Override
                public void onResponse(int statusCode, Map<String, String> headers, String data) {
                    if (callback != null) callback.onResponse(new FileUploadResponse(statusCode, headers, client.marshall.unmarshall(data, FileUploadDTO.class)));
                }
            })
            .setHttpClient(client)
            .setAuthenticationDelegate(authenticationDelegate)
            .setAuthenticationCallback(authenticationCallback)
            .build()
            .execute();
    }

    /**
     * Exchanges a client id for an upgraded user through an app-level endpoint. No user is needed
     * in the path, and the reply is decoded as UpgradeDTO.
     */
    public void upgradeAppUser(String clientId, final ServerCallback<UpgradeResponse> callback) {
        Map<String, Object> args = new HashMap<>();
        args.put("clientId", clientId);

        SmoochRequest.builder()
            .setMethod(SmoochRequest.Method.POST)
            .setUrl(String.format("/apps/%s/appusers/upgrade", appId))
            .setBody(args)
            .setRequestCallback(new HttpClient.NetworkLayerCallback() {
                @Override
                public void onResponse(int statusCode, Map<String, String> headers, String data) {
                    if (callback != null) callback.onResponse(new UpgradeResponse(statusCode, headers, client.marshall.unmarshall(data, UpgradeDTO.class)));
                }
            })
            .setHttpClient(client)
            .setAuthenticationDelegate(authenticationDelegate)
            .setAuthenticationCallback(authenticationCallback)
            .build()
            .execute();
    }

    /**
     * Redeems an auth code along with this client's info at an app-level endpoint. The result is
     * decoded as UpgradeDTO, the same as in upgradeAppUser.
     */
    public void consumeAuthCode(String authCode, Map<String, Object> clientInfo, final ServerCallback<UpgradeResponse> callback) {
        Map<String, Object> args = new HashMap<>();
        args.put("authCode", authCode);
        args.put("client", clientInfo);

        SmoochRequest.builder()
            .setMethod(SmoochRequest.Method.POST)
            .setUrl(String.format("/apps/%s/appusers/authcode", appId))
            .setBody(args)
            .setRequestCallback(new HttpClient.NetworkLayerCallback() {
                @Override
                public void onResponse(int statusCode, Map<String, String> headers, String data) {
                    if (callback != null) callback.onResponse(new UpgradeResponse(statusCode, headers, client.marshall.unmarshall(data, UpgradeDTO.class)));
                }
            })
            .setHttpClient(client)
            .setAuthenticationDelegate(authenticationDelegate)
            .setAuthenticationCallback(authenticationCallback)
            .build()
            .execute();
    }

    /**
     * Sends a conversation activity event of the given type, wrapped as {activity: {type}} with
     * the sender block. The type string is passed through unchecked.
     */
    public void sendConversationActivity(AppUserDTO appUser, String type, Map<String, Object> clientInfo, final ServerCallback<EmptyResponse> callback) {
        Map<String, Object> activity = new HashMap<>();
        activity.put("type", type);

        Map<String, Object> args = new HashMap<>();
        args.put("activity", activity);
        args.put("sender", buildAppUserSourcePayload(clientInfo));

        SmoochRequest.builder().setMethod(SmoochRequest.Method.POST).setUrl(String.format("/apps/%s/appusers/%s/conversation/activity", appId, appUser.userIdForPath())).setBody(args).setRequestCallback(new HttpClient.NetworkLayerCallback() {
            @Override
            public void onResponse(int statusCode, Map<String, String> headers, String data) {
                if (callback != null) callback.onResponse(new EmptyResponse(statusCode, headers));
            }
        }).setHttpClient(client).setAuthenticationDelegate(authenticationDelegate).setAuthenticationCallback(authenticationCallback).build().execute();
    }

    /**
     * Guard used by getConversation, updateAppUser, updatePushToken and stripeCharge. apiCall is
     * used only to name the caller in the log line.
     */
    private boolean userExists(final AppUserDTO appUser, final String apiCall) {
        if (appUser == null) {
            Log.e(TAG, "Attempted to call " + apiCall + " with null user. Ignoring!");
        }
        // Returns false for null so that the caller can return early. No exception is thrown and
        // no callback is made.
        return appUser != null;
    }

    /**
     * Builds a fresh {type: appUser, client: clientInfo} map on each call. This prevents one
     * request's body from being shared with another, and it is embedded in messages, postbacks,
     * uploads and activity events.
     */
    private Map<String, Object> buildAppUserSourcePayload (Map<String, Object> clientInfo) {
        Map<String, Object> sourcePayload = new HashMap<>();
        sourcePayload.put("type", "appUser");
        sourcePayload.put("client", clientInfo);

        return sourcePayload;
    }
}
