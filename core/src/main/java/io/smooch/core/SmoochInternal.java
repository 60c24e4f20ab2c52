/*
 * Holds the app user, session token, JWT, client id and conversation entity, and persists them all
 * together through sync after each change. Construction restores saved state; init then loads the
 * config and either creates an anonymous user or refreshes the saved user's conversation. Public
 * calls go through whenReady, so while ready is false they queue, and only runServiceCallQueue
 * drains them. Each server answer updates state, syncs, and then fans out to observers, with the
 * Conversation's own observer first.
 */
package io.smooch.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import io.smooch.core.facade.HttpClient;
import io.smooch.core.facade.HttpClientFactory;
import io.smooch.core.facade.ServerCallback;
import io.smooch.core.facade.SmoochApiClient;
import io.smooch.core.model.AppUserDTO;
import io.smooch.core.model.ConversationDTO;
import io.smooch.core.model.ConversationResponseDTO;
import io.smooch.core.model.FileUploadDTO;
import io.smooch.core.model.GetConfigDTO;
import io.smooch.core.model.MessageActionDTO;
import io.smooch.core.model.MessageDTO;
import io.smooch.core.model.PostAppUserDTO;
import io.smooch.core.model.PostMessageDTO;
import io.smooch.core.model.SdkUserDTO;
import io.smooch.core.model.response.AbstractResponse;
import io.smooch.core.model.response.ConfigResponse;
import io.smooch.core.model.response.ConversationResponse;
import io.smooch.core.model.response.EmptyResponse;
import io.smooch.core.model.response.FileUploadResponse;
import io.smooch.core.model.response.PostMessageResponse;
import io.smooch.core.model.response.SdkUserResponse;
import io.smooch.core.model.response.StripeCustomerResponse;
import io.smooch.core.service.SmoochObserver;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.payment.CardTokenizer;

/**
 * The SDK's engine: keeps the app user and the conversation, runs every call through the
 * SmoochApiClient and tells the observers what came of it. Calls made before the SDK is ready
 * wait in the service call queue. Answers arrive on the main thread.
 */
public class SmoochInternal {

    /**
     * Name of the private preferences file that sync writes and restore reads.
     */
    private static final String PREFERENCES = "io.smooch.core";

    private final HttpClient httpClient;
    private final SmoochApiClient apiClient;
    private final SharedPreferences preferences;
    /**
     * Copy-on-write, so observers can be added while a fan-out loop iterates without disturbing
     * it.
     */
    private final List<SmoochObserver> observers = new CopyOnWriteArrayList<>();
    /**
     * Plain FIFO of calls made while not ready; whenReady fills it and runServiceCallQueue drains
     * it.
     */
    private final Queue<Runnable> serviceCallQueue = new LinkedList<>();
    /**
     * Built once from the restored entity; replaceConversation keeps it aligned whenever the
     * entity is swapped.
     */
    private final Conversation conversation;
    /**
     * Never null after restore, which creates an empty ConversationDTO when nothing was saved.
     */
    private ConversationDTO conversationEntity;
    private AppUserDTO appUser;
    /**
     * Returned with the user at creation or login, passed to apiClient.login, and cleared on
     * logout.
     */
    private String sessionToken;
    /**
     * Kept here as well as on httpClient so it can be persisted and put back when a login fails.
     */
    private String jwt;
    /**
     * Per-install id sent in every clientInfo map and with the push token.
     */
    private String clientId;
    /**
     * Taken from every getConfig answer; an answer without data leaves it null and the FCM project
     * id unavailable.
     */
    private GetConfigDTO config;
    /**
     * Gates whenReady; it becomes true only in initialized on success or after a successful user
     * re-creation in logout.
     */
    private boolean ready;

    SmoochInternal(Application application, Settings settings) {
        httpClient = HttpClientFactory.createHttpClient(settings.getServiceBaseUrl());
        // When the app's delegate supplies a new JWT, it is set on the HTTP client and saved right
        // away.
        apiClient = new SmoochApiClient(httpClient, settings.getAppId(), settings.getAuthenticationDelegate(), new AuthenticationCallback() {
            @Override
            public void updateToken(String jwt) {
                setJwt(jwt);
                sync();
            }
        });
        preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Must precede the Conversation below, which is built from the restored entity.
        restore();
        conversation = new Conversation(conversationEntity);
        // Added first, so the Conversation hears every event before observers registered later.
        observers.add(conversation.getSmoochObserver());
    }

    /**
     * Loads the config, then creates an app user when none was saved, or fetches the saved
     * user's conversation, and reports the InitializationStatus.
     */
    void init(final SmoochCallback callback) {
        apiClient.getConfig(new ServerCallback<ConfigResponse>() {
            @Override
            public void onResponse(final ConfigResponse response) {
                config = response.getData();
                // Reports the config response's own status, and init goes no further in this case.
                if (!response.isSuccessful() || config == null) {
                    initialized(response.getStatus(), callback);
                } else if (appUser == null) {
                    createUser(new SmoochCallback() {
                        @Override
                        public void run(SmoochCallback.Response created) {
                            initialized(created.getStatus(), callback);
                        }
                    });
                } else {
                    // Saved user: merge the server's conversation, then report the config call's
                    // status, which the conversation fetch does not change.
                    loadConversation(false, new Runnable() {
                        @Override
                        public void run() {
                            initialized(response.getStatus(), callback);
                        }
                    });
                }
            }
        });
    }

    private void initialized(int httpStatus, SmoochCallback callback) {
        // Any successful HTTP status means Success; e.g. a failed config call's status gives
        // Failed and leaves public calls queuing.
        final InitializationStatus status = AbstractResponse.isSuccessful(httpStatus) ? InitializationStatus.Success : InitializationStatus.Failed;
        // Set before observers hear of it, so calls they make from the notification run at once on
        // success.
        ready = status == InitializationStatus.Success;
        for (SmoochObserver observer : observers) {
            observer.onInitializationStatusChanged(status);
        }
        if (callback != null) {
            callback.run(new SmoochCallback.Response(httpStatus, status));
        }
        // Resumed only on success and after the callback; queued calls still wait for
        // runServiceCallQueue.
        if (ready) {
            for (SmoochObserver observer : observers) {
                observer.onServiceResumed();
            }
        }
    }

    /**
     * Creates an anonymous app user and its conversation; then gets the last HTTP status.
     */
    private void createUser(final SmoochCallback then) {
        apiClient.createUser(new PostAppUserDTO(clientInfo()), new ServerCallback<SdkUserResponse>() {
            @Override
            public void onResponse(SdkUserResponse response) {
                SdkUserDTO data = response.getData();
                // Failure stops here and appUser stays as it was.
                if (!response.isSuccessful() || data == null) {
                    then.run(new SmoochCallback.Response(response.getStatus(), null));
                    return;
                }
                // Saved before the conversation is created, so a later init finds this user even
                // if that step fails.
                appUser = data.getAppUser();
                sessionToken = data.getSessionToken();
                sync();
                apiClient.createConversation(null, appUser, new ServerCallback<ConversationResponse>() {
                    @Override
                    public void onResponse(ConversationResponse conversationResponse) {
                        ConversationResponseDTO created = conversationResponse.getData();
                        // If creation fails, the user stays saved, but the status passed on is the
                        // failure, so init reports Failed.
                        if (conversationResponse.isSuccessful() && created != null && created.getConversation() != null) {
                            // Only the id: messages sent before the SDK was ready stay in the conversation.
                            conversationEntity.setId(created.getConversation().getId());
                            sync();
                        }
                        // Runs in both cases with the conversation call's status.
                        then.run(new SmoochCallback.Response(conversationResponse.getStatus(), null));
                    }
                });
            }
        });
    }

    /**
     * Fetches the conversation and merges it into the one held, or replaces it (after login).
     */
    private void loadConversation(final boolean replace, final Runnable then) {
        apiClient.getConversation(appUser, new ServerCallback<ConversationResponse>() {
            @Override
            public void onResponse(ConversationResponse response) {
                ConversationResponseDTO data = response.getData();
                // Null on any failure; for a merge that means nothing changes, and for a replace
                // it means an empty conversation.
                ConversationDTO fetched = response.isSuccessful() && data != null ? data.getConversation() : null;
                if (replace) {
                    // Login path: even a failed fetch replaces the old conversation, here with an
                    // empty one.
                    replaceConversation(fetched != null ? fetched : new ConversationDTO());
                } else if (fetched != null) {
                    // Merge path mutates the held entity in place rather than swapping it.
                    conversationEntity.update(fetched);
                    sync();
                    // Observers are told only when a merge happened.
                    for (SmoochObserver observer : observers) {
                        observer.onConversationUpdated(conversationEntity.getId());
                    }
                }
                // The follow-up runs whether or not the fetch succeeded.
                if (then != null) {
                    then.run();
                }
            }
        });
    }

    private void replaceConversation(ConversationDTO entity) {
        // Swaps both the field and the Conversation's entity, then persists, so later merges, id
        // updates and saves act on the new one.
        conversationEntity = entity;
        conversation.updateEntity(entity);
        sync();
    }

    /**
     * Drains queued calls in FIFO order; within this class only logout calls it, and initialized
     * does not.
     */
    public void runServiceCallQueue() {
        // ready is rechecked before each poll, so the drain stops as soon as it turns false.
        while (ready && !serviceCallQueue.isEmpty()) {
            serviceCallQueue.poll().run();
        }
    }

    private void whenReady(Runnable call) {
        // Queued calls read appUser and other state when they run, not when they were made, so
        // after a logout they act for the new user.
        if (ready) {
            call.run();
        } else {
            serviceCallQueue.add(call);
        }
    }

    /**
     * Saves the app user and the conversation, unsent messages included, for the next init.
     */
    public void sync() {
        // One apply writes all five keys; apply updates the in-memory preferences at once and
        // writes to disk in the background.
        preferences.edit()
                .putString("appUser", httpClient.marshall.marshall(appUser))
                .putString("conversation", httpClient.marshall.marshall(conversationEntity))
                .putString("sessionToken", sessionToken)
                .putString("jwt", jwt)
                .putString("clientId", clientId)
                .apply();
    }

    private void restore() {
        // The appUser read here decides init's branch, and null means a user is created.
        appUser = httpClient.marshall.unmarshall(preferences.getString("appUser", null), AppUserDTO.class);
        conversationEntity = httpClient.marshall.unmarshall(preferences.getString("conversation", null), ConversationDTO.class);
        if (conversationEntity == null) {
            conversationEntity = new ConversationDTO();
        }
        sessionToken = preferences.getString("sessionToken", null);
        // Goes through setJwt so the restored token also reaches the HTTP client.
        setJwt(preferences.getString("jwt", null));
        // A new random id is generated whenever none is saved, and it persists only once something
        // calls sync.
        clientId = preferences.getString("clientId", UUID.randomUUID().toString());
    }

    private void setJwt(String jwt) {
        this.jwt = jwt;
        // Keeps the persisted copy and the HTTP client's token identical.
        httpClient.setJwt(jwt);
    }

    /**
     * Queued while not ready; the given message is mutated in place with the server's answer.
     */
    public void sendMessage(final MessageDTO message) {
        whenReady(new Runnable() {
            @Override
            public void run() {
                // The author is set at run time, after any queueing, so it is the current app
                // user.
                message.setAuthorId(appUser.getAppUserId());
                apiClient.postMessage(appUser, message, clientInfo(), new ServerCallback<PostMessageResponse>() {
                    @Override
                    public void onResponse(PostMessageResponse response) {
                        PostMessageDTO data = response.getData();
                        if (response.isSuccessful() && data != null && data.getMessage() != null) {
                            // Status is set after the merge, so it is Sent whatever the merge
                            // copied.
                            message.update(data.getMessage());
                            message.setStatus(MessageDTO.Status.Sent);
                            // Adopts the returned conversation id only when none is held yet.
                            if (conversationEntity.getId() == null && data.getConversation() != null) {
                                conversationEntity.setId(data.getConversation().getId());
                            }
                        } else {
                            message.setStatus(MessageDTO.Status.SendingFailed);
                        }
                        // Saved and reported in both outcomes; observers read the message's status
                        // to tell them apart.
                        sync();
                        for (SmoochObserver observer : observers) {
                            observer.onMessageSent(message);
                        }
                    }
                });
            }
        });
    }

    public void updateReadState() {
        whenReady(new Runnable() {
            @Override
            public void run() {
                // No callback, so the result is not reported.
                apiClient.updateReadState(appUser, null);
            }
        });
    }

    public void uploadImage(final Message message, final SmoochCallback callback) {
        whenReady(new Runnable() {
            @Override
            public void run() {
                // Both uploads share fileUploaded for reporting.
                apiClient.uploadImage(appUser, message, clientInfo(), fileUploaded(message, callback));
            }
        });
    }

    public void uploadFile(final Message message, final SmoochCallback callback) {
        whenReady(new Runnable() {
            @Override
            public void run() {
                apiClient.uploadFile(appUser, message, clientInfo(), fileUploaded(message, callback));
            }
        });
    }

    /**
     * Builds the shared completion for uploadImage and uploadFile.
     */
    private ServerCallback<FileUploadResponse> fileUploaded(final Message message, final SmoochCallback callback) {
        return new ServerCallback<FileUploadResponse>() {
            @Override
            public void onResponse(FileUploadResponse response) {
                // The data is the caller's local Message, not the server copy, whatever the
                // outcome.
                final SmoochCallback.Response result = new SmoochCallback.Response(response.getStatus(), message);
                FileUploadDTO data = response.getData();
                // Null when the response carries no data.
                final MessageDTO uploaded = data != null ? data.getMessage() : null;
                for (SmoochObserver observer : observers) {
                    // The callback is handed to observers and is not run here.
                    observer.onFileUploadComplete(result, uploaded, callback);
                }
            }
        };
    }

    public void startTyping() {
        sendConversationActivity("typing:start");
    }

    public void stopTyping() {
        sendConversationActivity("typing:stop");
    }

    private void sendConversationActivity(final String type) {
        whenReady(new Runnable() {
            @Override
            public void run() {
                // No callback, so failures go unreported.
                apiClient.sendConversationActivity(appUser, type, clientInfo(), null);
            }
        });
    }

    /**
     * Charges the buy action: with a card, that card becomes the user's kept card first; without
     * one, the kept card is charged.
     */
    public void processPayment(final CreditCard card, final MessageActionDTO action) {
        whenReady(new Runnable() {
            @Override
            public void run() {
                // No card: charge the card already kept for the user.
                if (card == null) {
                    charge(action);
                    return;
                }
                String token;
                try {
                    token = CardTokenizer.createToken(card.getCardNumber(), card.getExpMonth(), card.getExpYear(), card.getSecurityCode());
                } catch (IllegalArgumentException e) {
                    // A card the tokenizer rejects is reported as Error with no server call.
                    paymentProcessed(action, PaymentStatus.Error);
                    return;
                }
                // The token is stored before charging because charge passes no card and uses the
                // kept one.
                apiClient.storeStripeToken(appUser, token, new ServerCallback<EmptyResponse>() {
                    @Override
                    public void onResponse(EmptyResponse response) {
                        if (response.isSuccessful()) {
                            charge(action);
                        } else {
                            paymentProcessed(action, PaymentStatus.Error);
                        }
                    }
                });
            }
        });
    }

    /**
     * Charges the user's kept card for the action.
     */
    private void charge(final MessageActionDTO action) {
        apiClient.stripeCharge(appUser, action, null, new ServerCallback<EmptyResponse>() {
            @Override
            public void onResponse(EmptyResponse response) {
                paymentProcessed(action, response.isSuccessful() ? PaymentStatus.Success : PaymentStatus.Error);
            }
        });
    }

    /**
     * Every path of processPayment reaches this exactly once, with Success only when the charge
     * itself succeeded.
     */
    private void paymentProcessed(final MessageActionDTO action, final PaymentStatus status) {
        for (SmoochObserver observer : observers) {
            observer.onPaymentProcessed(action, status);
        }
    }

    public void loadCardSummary() {
        whenReady(new Runnable() {
            @Override
            public void run() {
                apiClient.getStripeCustomer(appUser, new ServerCallback<StripeCustomerResponse>() {
                    @Override
                    public void onResponse(StripeCustomerResponse response) {
                        // Observers hear nothing when the call fails or the answer has no card.
                        if (response.isSuccessful() && response.getData() != null && response.getData().getCard() != null) {
                            for (SmoochObserver observer : observers) {
                                observer.onCardSummaryLoaded(response.getData().getCard());
                            }
                        }
                    }
                });
            }
        });
    }

    public void postback(final MessageActionDTO action, final SmoochCallback callback) {
        whenReady(new Runnable() {
            @Override
            public void run() {
                apiClient.postback(appUser, action, clientInfo(), new ServerCallback<EmptyResponse>() {
                    @Override
                    public void onResponse(EmptyResponse response) {
                        // Optional callback that gets only the status.
                        if (callback != null) {
                            callback.run(new SmoochCallback.Response(response.getStatus(), null));
                        }
                    }
                });
            }
        });
    }

    /**
     * A push said that the conversation has news: fetch it again.
     */
    public void fcmMessageReceived() {
        whenReady(new Runnable() {
            @Override
            public void run() {
                // Merge only, so observers get onConversationUpdated and nothing else, and there
                // is no callback.
                loadConversation(false, null);
            }
        });
    }

    void setFirebaseCloudMessagingToken(final String token) {
        whenReady(new Runnable() {
            @Override
            public void run() {
                // Waits for ready because the request needs appUser; clientId goes along with the
                // token.
                apiClient.updatePushToken(appUser, clientId, token, null);
            }
        });
    }

    String getFirebaseCloudMessagingProjectId() {
        // Null until a config with data has loaded.
        return config != null ? config.getFcmProjectId() : null;
    }

    Conversation getConversation() {
        return conversation;
    }

    /**
     * Logs in as userId with the app's JWT; an anonymous user's conversation goes along.
     */
    void login(final String userId, final String jwt, final SmoochCallback callback) {
        whenReady(new Runnable() {
            @Override
            public void run() {
                // Kept so a failed login can put the old token back.
                final String previousJwt = SmoochInternal.this.jwt;
                // Set before the request so the login itself is made with the new JWT.
                setJwt(jwt);
                // E.g. an anonymous user with appUserId a1 and no userId gives (a1, userId); a
                // user already logged in gives (null, userId), so nothing carries over.
                AppUserDTO loginUser = new AppUserDTO(appUser.getUserId() == null ? appUser.getAppUserId() : null, userId);
                apiClient.login(loginUser, sessionToken, clientInfo(), new ServerCallback<SdkUserResponse>() {
                    @Override
                    public void onResponse(final SdkUserResponse response) {
                        SdkUserDTO data = response.getData();
                        if (!response.isSuccessful() || data == null) {
                            // On failure the previous JWT is restored, and the user and session
                            // stay unchanged.
                            setJwt(previousJwt);
                            loginComplete(LoginResult.Error, response.getStatus(), callback);
                            return;
                        }
                        appUser = data.getAppUser();
                        sessionToken = data.getSessionToken();
                        // Saved before the conversation fetch; that fetch replaces the
                        // conversation even if it fails, and Success is reported regardless.
                        sync();
                        loadConversation(true, new Runnable() {
                            @Override
                            public void run() {
                                loginComplete(LoginResult.Success, response.getStatus(), callback);
                            }
                        });
                    }
                });
            }
        });
    }

    private void loginComplete(final LoginResult result, int httpStatus, SmoochCallback callback) {
        for (SmoochObserver observer : observers) {
            // Observers first, then the callback, whose data is the LoginResult.
            observer.onLoginComplete(result);
        }
        if (callback != null) {
            callback.run(new SmoochCallback.Response(httpStatus, result));
        }
    }

    /**
     * Leaves the user; the SDK goes on with a new anonymous user.
     */
    void logout(final SmoochCallback callback) {
        whenReady(new Runnable() {
            @Override
            public void run() {
                apiClient.logout(appUser, clientInfo(), new ServerCallback<EmptyResponse>() {
                    @Override
                    public void onResponse(EmptyResponse response) {
                        // A failed logout changes nothing and keeps the current user.
                        if (!response.isSuccessful()) {
                            logoutComplete(LogoutResult.Error, response.getStatus(), callback);
                            return;
                        }
                        // Cleared first so calls made while the new user is created queue instead
                        // of running with a null appUser.
                        ready = false;
                        appUser = null;
                        sessionToken = null;
                        setJwt(null);
                        // An empty conversation is installed and saved before the new user exists.
                        replaceConversation(new ConversationDTO());
                        createUser(new SmoochCallback() {
                            @Override
                            public void run(SmoochCallback.Response created) {
                                // If creation fails, ready stays false and public calls keep
                                // queueing until init succeeds.
                                ready = AbstractResponse.isSuccessful(created.getStatus());
                                logoutComplete(ready ? LogoutResult.Success : LogoutResult.Error, created.getStatus(), callback);
                                // Runs after the callback, so queued calls act for the new user
                                // when creation succeeded.
                                runServiceCallQueue();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Same order as loginComplete: observers, then the callback with the LogoutResult.
     */
    private void logoutComplete(final LogoutResult result, int httpStatus, SmoochCallback callback) {
        for (SmoochObserver observer : observers) {
            observer.onLogoutComplete(result);
        }
        if (callback != null) {
            callback.run(new SmoochCallback.Response(httpStatus, result));
        }
    }

    private Map<String, Object> clientInfo() {
        // A new map on each call, so callers may modify it without affecting others.
        Map<String, Object> client = new HashMap<>();
        client.put("id", clientId);
        client.put("platform", "android");
        return client;
    }
}
