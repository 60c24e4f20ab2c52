/*
 * Exercises SmoochApiClient end to end against the in-memory ApiServer. Each test starts a server
 * and creates an anonymous user over HTTP. It then checks both the parsed response and the
 * server's live User record (held) that the request changed. The call helper turns each
 * asynchronous callback into a return value by waiting on the main looper until the callback has
 * stored its response. The last two tests drive SmoochRequest directly through a counting
 * HttpClient, to check how a 401 is retried through an AuthenticationDelegate.
 */
package io.smooch.core.facade;

import static io.smooch.core.TestSupport.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;

import io.smooch.core.AuthenticationCallback;
import io.smooch.core.AuthenticationDelegate;
import io.smooch.core.Message;
import io.smooch.core.model.*;
import io.smooch.core.model.response.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.atomic.*;
import java.util.function.Consumer;

import stubs.api.ApiServer;
import stubs.payment.CardTokenizer;

@RunWith(RobolectricTestRunner.class)
public class SmoochApiClientTest {

    private static final String CLIENT_ID = "client-1";
    /**
     * Signed with the server's own secret, so bearerUserId accepts it as user alice.
     */
    private static final String GOOD_JWT = ApiServer.jwt(SECRET, "alice");
    /**
     * Signed with another secret, so the server's signature check yields no user, and any route of
     * a user that has a userId answers 401.
     */
    private static final String WRONG_JWT = ApiServer.jwt("wrong-secret", "alice");

    private final Map<String, Object> clientInfo = Map.of("id", CLIENT_ID, "platform", "android");
    /**
     * Counts GETs sent through the client from aliceWithWrongJwt; JUnit 4 makes a new instance per
     * test, so each test starts at zero.
     */
    private final AtomicInteger sends = new AtomicInteger();
    private ApiServer server;
    private HttpClient http;
    private SmoochApiClient api;
    private SdkUserResponse created;
    private AppUserDTO user;
    private String id;
    private ApiServer.User held;

    @Before
    public void setUp() {
        server = startServer();
        http = HttpClientFactory.createHttpClient(server.getBaseUrl());
        api = new SmoochApiClient(http, APP_ID, null, null);
        // The created user has no userId, so the server asks for no JWT on its routes.
        created = call(cb -> api.createUser(new PostAppUserDTO(clientInfo), cb));
        user = created.getData().getAppUser();
        id = user.getAppUserId();
        // The server's own object, not a copy, so later asserts see every change a request makes.
        held = server.user(id);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void configIsServedForItsAppOnly() {
        ConfigResponse ok = call(api::getConfig);
        assertEquals(FCM_PROJECT_ID, ok.getData().getFcmProjectId());
        // A client for another app id hits checkApp on the server, which throws 404; the status
        // still comes back in the response object.
        assertEquals(404, call(new SmoochApiClient(http, "other-app", null, null)::getConfig).getStatus());
    }

    @Test
    public void userIsCreatedReadUpdatedAndGetsPushToken() {
        assertEquals(201, created.getStatus());
        assertEquals(held.sessionToken, created.getData().getSessionToken());
        assertTrue(held.clients.containsKey(CLIENT_ID));

        AppUserDTO changes = new AppUserDTO(id, null);
        changes.setGivenName("Ada");
        assertEquals(200, empty(cb -> api.updateAppUser(changes, id, cb)));
        // The server copies every body key except _id and userId into fields, so this checks that
        // the DTO sends the given name under the key givenName.
        assertEquals("Ada", held.fields.get("givenName"));

        SdkUserResponse got = call(cb -> api.getAppUser(user, cb));
        assertEquals("Ada", got.getData().getAppUser().getGivenName());

        assertEquals(200, empty(cb -> api.updatePushToken(user, CLIENT_ID, "fcm-token", cb)));
        assertEquals("fcm-token", held.clients.get(CLIENT_ID));
    }

    @Test
    public void conversationCarriesMessagesReadStateActivityAndPostbacks() {
        ConversationResponse conv = call(cb -> api.createConversation(null, user, cb));
        String convId = conv.getData().getConversation().getId();
        assertEquals(held.conversation.id, convId);

        MessageDTO msg = new MessageDTO();
        msg.setText("Hello");
        PostMessageResponse posted = call(cb -> api.postMessage(user, msg, clientInfo, cb));
        assertEquals(201, posted.getStatus());
        assertEquals(convId, posted.getData().getConversation().getId());
        Map<String, Object> kept = held.conversation.messages.get(0);
        assertEquals(posted.getData().getMessage().getId(), kept.get("_id"));
        assertEquals("appUser", kept.get("role"));
        assertEquals("Hello", kept.get("text"));

        Map<String, Object> biz = server.postBusinessMessage(id, "Pick", Map.of("type", "postback", "text", "Yes"));
        server.markReadByBusiness(id);
        ConversationDTO fetched = conversation();
        // Two messages: the user's Hello, then the business message Pick.
        assertEquals(2, fetched.getMessages().size());
        MessageDTO bizMsg = fetched.getMessages().get(1);
        assertEquals(biz.get("_id"), bizMsg.getId());
        // userLastRead starts at 0.0, and the business message's received time is the current time
        // in seconds, so exactly one message counts as unread.
        assertEquals(1, fetched.getUnreadCount());
        assertEquals(held.conversation.appMakerLastRead, fetched.getAppMakerLastRead());

        assertEquals(200, empty(cb -> api.updateReadState(user, cb)));
        // The read call sets userLastRead from now(), which is strictly greater than every earlier
        // timestamp, so the business message no longer counts.
        assertEquals(0, conversation().getUnreadCount());

        assertEquals(200, empty(cb -> api.sendConversationActivity(user, "typing:start", clientInfo, cb)));
        assertEquals(400, empty(cb -> api.sendConversationActivity(user, "dancing", clientInfo, cb)));
        // The server accepts only typing:start and typing:stop, so the rejected activity is never
        // recorded.
        assertEquals(List.of("typing:start"), held.conversation.activities);

        MessageActionDTO action = bizMsg.getActions().get(0);
        assertEquals(200, empty(cb -> api.postback(user, action, clientInfo, cb)));
        // An action whose id is in no message makes findAction return null, so the reply is 404
        // and postbacks stay unchanged.
        assertEquals(404, empty(cb -> api.postback(user, action("nope"), clientInfo, cb)));
        assertEquals(List.of(action.getId()), held.conversation.postbacks);
    }

    @Test
    public void uploadsKeepTheirBytes() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        FileUploadResponse image = call(cb -> api.uploadImage(user, new Message(bitmap), clientInfo, cb));
        assertEquals("image", image.getData().getMessage().getType());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The upload is expected to be exactly this bitmap's JPEG at quality 75; any change of
        // format or quality in uploadImage breaks the byte comparison.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, jpeg);
        assertTrue(jpeg.size() > 0);
        assertArrayEquals(jpeg.toByteArray(), storedBytes(image));

        // NUL, 0xFF, CRLF and a leading "--" check that binary data and boundary-like bytes
        // survive the multipart body unchanged.
        byte[] bytes = {'h', 'i', 0, 1, (byte) 0xFF, '\r', '\n', '-', '-'};
        File file = File.createTempFile("notes", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        FileUploadResponse upload = call(cb -> api.uploadFile(user, new Message(file), clientInfo, cb));
        MessageDTO sent = upload.getData().getMessage();
        assertEquals("file", sent.getType());
        assertEquals("text/plain", sent.getMediaType());
        // The server builds mediaUrl from the base URL, /files/, the file id and the part's
        // filename.
        assertTrue(sent.getMediaUrl().endsWith("/" + file.getName()));
        assertArrayEquals(bytes, storedBytes(upload));
    }

    @Test
    public void stripeCardIsStoredAndChargedOnceAllowed() {
        String token = CardTokenizer.createToken("4242424242424242", 12, 2099, "123");
        assertEquals(200, empty(cb -> api.storeStripeToken(user, token, cb)));
        assertEquals("4242", held.card.get("last4"));
        StripeCustomerResponse customer = call(cb -> api.getStripeCustomer(user, cb));
        assertEquals("4242", customer.getData().getCard().getLast4());
        assertEquals("visa", customer.getData().getCard().getBrand());

        server.postBusinessMessage(id, "Offer", Map.of("type", "buy", "text", "Buy", "amount", 1000, "currency", "usd"));
        MessageActionDTO buy = conversation().getMessages().get(0).getActions().get(0);
        // A null token makes the server fall back to the stored card; with payments not yet
        // allowed it answers 402 before recording a charge.
        assertEquals(402, empty(cb -> api.stripeCharge(user, buy, null, cb)));
        assertTrue(held.charges.isEmpty());

        server.allowPayments(true);
        assertEquals(200, empty(cb -> api.stripeCharge(user, buy, null, cb)));
        Map<String, Object> charge = held.charges.get(0);
        assertEquals(buy.getId(), charge.get("actionId"));
        assertEquals(1000, charge.get("amount"));
        assertEquals(404, empty(cb -> api.stripeCharge(user, action("nope"), null, cb)));
        // The 404 for the unknown action left the single charge alone.
        assertEquals(1, held.charges.size());
    }

    @Test
    public void sessionsUpgradeConsumeCodesLogInAndOut() {
        UpgradeResponse upgraded = call(cb -> api.upgradeAppUser(CLIENT_ID, cb));
        assertEquals(200, upgraded.getStatus());
        // Upgrading by client id replaces the session token on the server, so the old and new
        // tokens differ.
        assertNotEquals(created.getData().getSessionToken(), upgraded.getData().getSessionToken());
        assertEquals(held.sessionToken, upgraded.getData().getSessionToken());
        // The type witness is needed because T cannot be inferred when the result is dereferenced
        // at once.
        assertEquals(404, this.<UpgradeResponse>call(cb -> api.upgradeAppUser("nope", cb)).getStatus());

        String code = server.issueAuthCode(id);
        Map<String, Object> other = Map.of("id", "client-2", "platform", "android");
        UpgradeResponse consumed = call(cb -> api.consumeAuthCode(code, other, cb));
        assertEquals(200, consumed.getStatus());
        assertEquals(id, consumed.getData().getAppUser().getAppUserId());
        assertEquals(held.sessionToken, consumed.getData().getSessionToken());
        assertTrue(held.clients.containsKey("client-2"));
        // The server removes an auth code when it is used, so a second use answers 404.
        assertEquals(404, this.<UpgradeResponse>call(cb -> api.consumeAuthCode(code, other, cb)).getStatus());

        // Gives the anonymous user a conversation before login, so the test can check that login
        // keeps it.
        server.postBusinessMessage(id, "Hi");
        ApiServer.Conv conv = held.conversation;
        http.setJwt(GOOD_JWT);
        String token = consumed.getData().getSessionToken();
        // The body names the anonymous user and its current session token, and that user has no
        // userId yet, so the server adopts it as alice instead of creating a new user.
        SdkUserResponse login = call(cb -> api.login(new AppUserDTO(id, "alice"), token, clientInfo, cb));
        assertEquals(200, login.getStatus());
        AppUserDTO alice = login.getData().getAppUser();
        assertEquals("alice", alice.getUserId());
        assertSame(held, server.user("alice"));
        assertSame(conv, held.conversation);

        assertEquals(200, empty(cb -> api.logout(alice, clientInfo, cb)));
        // Logout removes only the posting client (client-1); client-2 came from the consumed auth
        // code.
        assertEquals(Set.of("client-2"), server.user("alice").clients.keySet());
    }

    @Test
    public void unauthorizedRequestIsResentWithTheDelegatesToken() {
        HttpClient client = aliceWithWrongJwt();
        List<Integer> errors = new ArrayList<>();
        List<String> tokens = new ArrayList<>();
        // Records each error status and hands back the token the server accepts.
        AuthenticationDelegate delegate = (error, cb) -> {
            errors.add(error.getStatus());
            cb.updateToken(GOOD_JWT);
        };
        // The auth callback must put the new token on the client; otherwise the resend would carry
        // the wrong JWT again.
        assertEquals(200, send(client, delegate, jwt -> {
            tokens.add(jwt);
            client.setJwt(jwt);
        }));
        assertEquals(List.of(401), errors);
        assertEquals(List.of(GOOD_JWT), tokens);
        // Two sends: the first, which got 401, and one resend.
        assertEquals(2, sends.get());
    }

    @Test
    public void unauthorizedReachesCallbackWithoutDelegateOrAfterFiveResends() {
        HttpClient client = aliceWithWrongJwt();
        // With no delegate, the 401 goes straight to the request callback after a single send.
        assertEquals(401, send(client, null, null));
        assertEquals(1, sends.get());

        sends.set(0);
        AtomicInteger asked = new AtomicInteger();
        assertEquals(401, send(client, (error, cb) -> {
            asked.incrementAndGet();
            cb.updateToken(WRONG_JWT);
        }, client::setJwt));
        assertEquals(5, asked.get());
        // The delegate keeps returning a bad token, so it is asked 5 times and 6 GETs go out (the
        // first plus 5 resends) before the 401 reaches the callback.
        assertEquals(6, sends.get());
    }

    private HttpClient aliceWithWrongJwt() {
        http.setJwt(GOOD_JWT);
        // Logging in as alice gives the user a userId, so the server then demands a matching JWT
        // on /appusers/alice.
        SdkUserResponse login = call(cb -> api.login(new AppUserDTO(null, "alice"), null, clientInfo, cb));
        assertEquals(200, login.getStatus());
        // Reuses the main client's marshaller and counts each GET before sending it.
        HttpClient client = new HttpClient(server.getBaseUrl(), http.marshall) {
            @Override
            public void get(String url, Map<String, Object> args, NetworkLayerCallback callback) {
                sends.incrementAndGet();
                super.get(url, args, callback);
            }
        };
        client.setJwt(WRONG_JWT);
        return client;
    }

    private int send(HttpClient client, AuthenticationDelegate delegate, AuthenticationCallback auth) {
        AtomicInteger status = new AtomicInteger();
        SmoochRequest.builder().setMethod(SmoochRequest.Method.GET).setUrl("/apps/" + APP_ID + "/appusers/alice")
                .setHttpClient(client).setRequestCallback((code, headers, data) -> status.set(code))
                .setAuthenticationDelegate(delegate).setAuthenticationCallback(auth).build().execute();
        // 0 means no answer yet, so this relies on every real status code being nonzero.
        await(() -> status.get() != 0);
        return status.get();
    }

    private ConversationDTO conversation() {
        return this.<ConversationResponse>call(cb -> api.getConversation(user, cb)).getData().getConversation();
    }

    private byte[] storedBytes(FileUploadResponse response) {
        return held.conversation.files.get(response.getData().getMessage().getMediaUrl().split("/")[4]);
    }

    private MessageActionDTO action(String actionId) {
        // Builds an action that holds only an _id, through the client's own unmarshaller, for ids
        // the server has never issued.
        return http.marshall.unmarshall("{\"_id\":\"" + actionId + "\"}", MessageActionDTO.class);
    }

    private int empty(Consumer<ServerCallback<EmptyResponse>> request) {
        return call(request).getStatus();
    }

    private <T> T call(Consumer<ServerCallback<T>> request) {
        AtomicReference<T> ref = new AtomicReference<>();
        request.accept(ref::set);
        // Relies on every request reaching its callback with a non-null response; otherwise await
        // fails after 10 s.
        await(() -> ref.get() != null);
        return ref.get();
    }
}
