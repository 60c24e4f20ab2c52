/*
 * Runs the SDK end to end under Robolectric against the in-process ApiServer stub. Each test gets
 * a fresh server and Settings pointed at it, initialises Smooch, and drives a Conversation while a
 * Recorder delegate collects the callbacks. Results arrive asynchronously, so each step that needs
 * the server polls with TestSupport.await until a recorded count or field changes. The tests cover
 * sending and retrying, read state, restoring a saved user, uploads, typing, postbacks, payments,
 * login and logout, failed initialisation, early queued calls, action triggering, push tokens and
 * notifications. A few tests build a Conversation or ConversationDTO directly to check merge rules
 * without any server.
 */
package io.smooch.core;

import static io.smooch.core.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import android.graphics.Bitmap;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import io.smooch.core.model.ConversationDTO;
import io.smooch.core.model.MessageDTO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import stubs.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    /**
     * A new stub for every test, stopped in tearDown so that no server state carries over between
     * tests.
     */
    private ApiServer server;
    /**
     * Replaced on every start, so its lists and fields only cover the current initialisation.
     */
    private Recorder recorder;
    /**
     * Built before any init, so a test can change it, for example the app id or the delegate,
     * before calling start.
     */
    private Settings settings;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        settings = new Settings(TestSupport.APP_ID);
        settings.setServiceBaseUrl(server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Conversation start() {
        // Each call re-initialises Smooch with the current settings and a fresh Recorder. It waits
        // only until some initialisation status arrives, not necessarily Success.
        recorder = new Recorder();
        // The null callback means the initialisation status is observed only through the delegate.
        Smooch.init(RuntimeEnvironment.getApplication(), settings, null);
        Smooch.getConversation().setDelegate(recorder);
        await(() -> recorder.init != null);
        return Smooch.getConversation();
    }

    private Message send(Conversation conversation, String text) {
        Message message = new Message(text);
        // The count is taken before sending, so the wait ends on this message's onMessageSent,
        // whether the send succeeded or failed.
        int sent = recorder.sent.size();
        conversation.sendMessage(message);
        await(() -> recorder.sent.size() > sent);
        return message;
    }

    @SafeVarargs
    private final Message receive(String appUserId, String text, Map<String, Object>... actions) {
        // Posts the business message on the server first, then simulates a push with
        // fcmMessageReceived so that the SDK fetches, and returns the newest delivered message.
        server.postBusinessMessage(appUserId, text, actions);
        // The count is taken before the fetch is triggered, so the wait cannot pass on an earlier
        // message.
        int received = recorder.received.size();
        Smooch.getInstance().fcmMessageReceived();
        await(() -> recorder.received.size() > received);
        return recorder.received.get(recorder.received.size() - 1);
    }

    @Test
    public void sendMessageIsStoredOnTheServerAndRetriedAfterAFailure() throws Exception {
        Conversation conversation = start();
        Message message = send(conversation, "hello");
        assertEquals(MessageUploadStatus.Sent, message.getUploadStatus());
        // The stored conversation is looked up through the author id that the sent message now
        // carries.
        ApiServer.Conv stored = server.user(message.getEntity().getAuthorId()).conversation;
        assertEquals(message.getId(), stored.messages.get(0).get("_id"));
        assertEquals("hello", stored.messages.get(0).get("text"));

        // The port is kept so the restarted server answers at the same base URL the SDK was
        // initialised with.
        int port = server.getPort();
        server.stop();
        // With the server down, the send fails but onMessageSent still fires, which is what send
        // waits on.
        Message failed = send(conversation, "again");
        assertEquals(MessageUploadStatus.Failed, failed.getUploadStatus());
        server.start(port);
        int sent = recorder.sent.size();
        // retryMessage hands back the same message it resends.
        assertEquals(failed, conversation.retryMessage(failed));
        await(() -> recorder.sent.size() > sent);
        assertEquals(MessageUploadStatus.Sent, failed.getUploadStatus());
        // Only two messages are stored, because the failed attempt never reached the server.
        assertEquals(2, stored.messages.size());
    }

    @Test
    public void businessMessageReachesTheAppWhenFetchedAndMarkAllAsReadClearsTheServersCount() {
        Conversation conversation = start();
        String appUserId = send(conversation, "hi").getEntity().getAuthorId();
        // Gives the fetched conversation a business read time, which is checked below through
        // getAppMakerLastRead.
        server.markReadByBusiness(appUserId);
        Message reply = receive(appUserId, "welcome");
        assertEquals("welcome", reply.getText());
        assertFalse(reply.isRead());
        // The single unread reply shows both in the getter and in the count passed to the
        // delegate.
        assertEquals(1, conversation.getUnreadCount());
        assertEquals(Integer.valueOf(1), recorder.unread);
        assertNotNull(conversation.getAppMakerLastRead());

        conversation.markAllAsRead();
        // The delegate's count drops at once, while the server's userLastRead is only set later,
        // hence the await that follows.
        assertEquals(Integer.valueOf(0), recorder.unread);
        await(() -> server.user(appUserId).conversation.userLastRead > 0);
        receive(appUserId, "again");
        // A message arriving after the read counts from zero, so the unread count is 1 again, not
        // 2.
        assertEquals(1, conversation.getUnreadCount());
    }

    @Test
    public void savedUserIsRestoredWithUnsentMessagesAndFetched() {
        Conversation conversation = start();
        String appUserId = send(conversation, "hi").getEntity().getAuthorId();
        // One message is added but never sent, and another is added and then removed, to see which
        // of them survive a restart.
        Message unsent = new Message("later");
        conversation.addMessage(unsent);
        Message removed = new Message("gone");
        conversation.addMessage(removed);
        conversation.removeMessage(removed);
        // Posted without triggering a fetch, so it can only arrive through the fetch made while
        // restoring.
        server.postBusinessMessage(appUserId, "while away");

        // Calling start again re-initialises with the same settings, so the saved user is loaded
        // rather than a new one made.
        conversation = start();
        // The Recorder is new, so the message fetched on restore is its first received entry.
        assertEquals("while away", recorder.received.get(0).getText());
        List<Message> messages = conversation.getMessages();
        assertTrue(messages.contains(unsent));
        assertFalse(messages.contains(removed));
        // A send after the restart still carries the original app user id.
        assertEquals(appUserId, send(conversation, "back").getEntity().getAuthorId());
    }

    @Test
    public void uploadsReachTheServerAndMarkTheMessagesSent() throws Exception {
        Conversation conversation = start();
        List<SmoochCallback.Response> responses = new ArrayList<>();
        // A 4x4 bitmap is enough for an image upload, and the temporary .txt file covers the
        // general file path; both report into the same list.
        conversation.uploadImage(new Message(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)), responses::add);
        File file = File.createTempFile("doc", ".txt");
        Files.write(file.toPath(), "file body".getBytes());
        conversation.uploadFile(new Message(file), responses::add);
        await(() -> responses.size() == 2);

        for (SmoochCallback.Response response : responses) {
            // Both uploads answer 201, and each response's data is the Message it uploaded.
            assertEquals(201, response.getStatus());
            Message message = (Message) response.getData();
            assertEquals(MessageUploadStatus.Sent, message.getUploadStatus());
            assertNotNull(message.getEntity().getMediaUrl());
        }
        String appUserId = ((Message) responses.get(0).getData()).getEntity().getAuthorId();
        ApiServer.Conv stored = server.user(appUserId).conversation;
        // Matched by content, because the key the server stores the file under is not known here.
        assertTrue(stored.files.values().stream().anyMatch(bytes -> Arrays.equals(bytes, "file body".getBytes())));
        assertEquals(2, stored.messages.size());
    }

    @Test
    public void typingAndPostbackReachTheServer() {
        Conversation conversation = start();
        String appUserId = send(conversation, "hi").getEntity().getAuthorId();
        conversation.startTyping();
        conversation.stopTyping();
        // The business reply carries one postback action, whose id is checked against the server's
        // record below.
        Message question = receive(appUserId, "Sure?", Map.of("type", "postback", "text", "Yes", "payload", "YES"));
        MessageAction yes = question.getActions().get(0);
        AtomicReference<SmoochCallback.Response> response = new AtomicReference<>();
        conversation.postback(yes, response::set);
        await(() -> response.get() != null);

        assertEquals(200, response.get().getStatus());
        // Typing calls report nothing back, so the test waits until both activities land; their
        // order is not asserted, hence the comparison of sets.
        await(() -> server.user(appUserId).conversation.activities.size() == 2);
        ApiServer.Conv stored = server.user(appUserId).conversation;
        assertEquals(Set.of("typing:start", "typing:stop"), new HashSet<>(stored.activities));
        assertEquals(List.of(yes.getEntity().getId()), stored.postbacks);
    }

    @Test
    public void paymentIsDeclinedUntilAllowedThenChargesTheKeptCard() {
        Conversation conversation = start();
        String appUserId = send(conversation, "hi").getEntity().getAuthorId();
        Message offer = receive(appUserId, "Buy?", Map.of("type", "buy", "text", "Buy", "amount", 1000, "currency", "usd"));
        MessageAction buy = offer.getActions().get(0);

        // The first attempt, with a card, comes while the server still refuses payments, and it is
        // reported as Error.
        conversation.processPayment(new CreditCard("4242 4242 4242 4242", 2099, 12, "123"), buy);
        await(() -> recorder.payment != null);
        assertEquals(PaymentStatus.Error, recorder.payment);

        server.allowPayments(true);
        // Cleared so that the next await waits for the second result instead of seeing the first
        // one.
        recorder.payment = null;
        // A null card here means charging the card the server kept from the first attempt, which
        // gives exactly one charge.
        conversation.processPayment(null, buy);
        await(() -> recorder.payment != null);
        assertEquals(PaymentStatus.Success, recorder.payment);
        assertEquals(1, server.user(appUserId).charges.size());

        conversation.loadCardSummary();
        await(() -> recorder.card != null);
        // The summary reflects the card given in the first attempt.
        assertEquals("4242", recorder.card.getLast4());
        assertEquals("visa", recorder.card.getBrand());
    }

    @Test
    public void loginTakesOverTheConversationAndLogoutStartsANewUser() {
        Conversation conversation = start();
        String appUserId = send(conversation, "hi").getEntity().getAuthorId();
        // The token is signed with the shared test secret, so the stub accepts it.
        Smooch.login("alice", ApiServer.jwt(TestSupport.SECRET, "alice"), null);
        await(() -> recorder.login != null);
        assertEquals(LoginResult.Success, recorder.login);
        // The anonymous app user becomes the logged-in user's, so the server names the same app
        // user id and the local messages stay.
        assertEquals(appUserId, server.user("alice").appUserId);
        assertEquals(1, conversation.getMessages().size());

        Smooch.logout(null);
        await(() -> recorder.logout != null);
        assertEquals(LogoutResult.Success, recorder.logout);
        // Logout removes this device's clients on the server and clears the local messages, and
        // the next send creates a different app user.
        assertTrue(server.user("alice").clients.isEmpty());
        assertTrue(conversation.getMessages().isEmpty());
        assertFalse(appUserId.equals(send(conversation, "anon").getEntity().getAuthorId()));
    }

    @Test
    public void aFailedLoginLeavesTheLoggedInUserWorking() {
        Conversation conversation = start();
        Smooch.login("carol", ApiServer.jwt(TestSupport.SECRET, "carol"), null);
        await(() -> recorder.login != null);
        // Cleared so that the second login's result is the one awaited.
        recorder.login = null;
        // A token the stub cannot parse fails this login, yet the earlier login stays active and a
        // send still succeeds.
        Smooch.login("dave", "not-a-jwt", null);
        await(() -> recorder.login != null);
        assertEquals(LoginResult.Error, recorder.login);

        assertEquals(MessageUploadStatus.Sent, send(conversation, "still carol").getUploadStatus());
    }

    @Test
    public void loginWithABadJwtIsAnsweredThroughTheSettingsDelegate() {
        // The authentication delegate receives the 401 from the rejected token and supplies a
        // valid one through its callback, after which the login reports Success.
        settings.setAuthenticationDelegate((error, callback) -> {
            assertEquals(401, error.getStatus());
            callback.updateToken(ApiServer.jwt(TestSupport.SECRET, "bob"));
        });
        start();
        Smooch.login("bob", "expired", null);
        await(() -> recorder.login != null);
        assertEquals(LoginResult.Success, recorder.login);
    }

    @Test
    public void wrongAppIdFailsInitialization() {
        // An app id the stub does not know; the failure comes back as the init callback's data.
        settings = new Settings("other-app");
        settings.setServiceBaseUrl(server.getBaseUrl());
        AtomicReference<SmoochCallback.Response> response = new AtomicReference<>();
        Smooch.init(RuntimeEnvironment.getApplication(), settings, response::set);
        await(() -> response.get() != null);
        assertEquals(InitializationStatus.Failed, response.get().getData());
    }

    @Test
    public void callMadeBeforeReadyWaitsInTheQueue() {
        recorder = new Recorder();
        Smooch.init(RuntimeEnvironment.getApplication(), settings, null);
        Smooch.getConversation().setDelegate(recorder);
        Message early = new Message("early");
        // Sent before initialisation finishes, so the message has no id yet. It is held until the
        // SDK is ready and then reaches the server first.
        Smooch.getConversation().sendMessage(early);
        assertNull(early.getId());
        await(() -> !recorder.sent.isEmpty());
        assertEquals(InitializationStatus.Success, recorder.init);
        assertEquals("early", server.user(early.getEntity().getAuthorId()).conversation.messages.get(0).get("text"));
    }

    @Test
    public void onlyUnsentMessagesAreSentAndOnlyFailedOnesRetried() {
        Conversation conversation = start();
        Message sent = send(conversation, "hi");
        int size = conversation.getMessages().size();
        // Sending a message that has already been sent adds nothing to the list, and retrying a
        // message that never failed returns null.
        conversation.sendMessage(sent);
        assertEquals(size, conversation.getMessages().size());
        assertNull(conversation.retryMessage(new Message("never failed")));
    }

    @Test
    public void conversationAppendsWhenASentMessageIsKnownAndResetsOtherwise() {
        recorder = new Recorder();
        // A Conversation is built straight from a DTO, with no server involved.
        ConversationDTO entity = conversationOf(message("a"));
        Conversation conversation = new Conversation(entity);
        conversation.setDelegate(recorder);

        // The update contains the known message "a", so only the new message "c" is delivered as
        // received and nothing is reset.
        conversation.updateEntity(conversationOf(message("a"), message("c")));
        assertEquals(1, recorder.received.size());
        assertEquals("c", recorder.received.get(0).getId());
        assertEquals(0, recorder.resets);

        // None of the known ids is present, so the list is replaced and the delegate gets a reset.
        conversation.updateEntity(conversationOf(message("d")));
        assertEquals(1, recorder.resets);
        assertEquals("d", conversation.getMessages().get(0).getId());
    }

    @Test
    public void conversationUpdateMergesReplacesOrTakesANullList() {
        MessageDTO known = message("a");
        ConversationDTO local = conversationOf(known);
        MessageDTO knownAgain = message("a");
        knownAgain.setText("edited");
        ConversationDTO fetched = conversationOf(knownAgain, message("b"));
        fetched.setUnreadCount(3);
        // The known message "a" is merged in place, so the original object takes the edited text;
        // "b" is appended and the unread count is taken.
        local.update(fetched);
        assertEquals(2, local.getMessages().size());
        assertEquals("edited", known.getText());
        assertEquals(3, local.getUnreadCount());

        ConversationDTO unrelated = conversationOf(message("x"));
        unrelated.setUnreadCount(5);
        // An update sharing no message with the local list replaces the list outright.
        local.update(unrelated);
        assertEquals(List.of(message("x")), local.getMessages());
        assertEquals(5, local.getUnreadCount());

        ConversationDTO noList = new ConversationDTO();
        noList.setId("other");
        // An update with no message list leaves the local list empty and still takes the new id.
        local.update(noList);
        assertTrue(local.getMessages().isEmpty());
        assertEquals("other", local.getId());
    }

    @Test
    public void triggerActionAsksTheUiDelegateOnlyWhenTheAppAgrees() {
        Conversation conversation = new Conversation(new ConversationDTO());
        Recorder app = new Recorder();
        Recorder ui = new Recorder();
        conversation.setDelegate(app);
        conversation.setSmoochUIDelegate(ui);
        // A null entity is enough, because neither Recorder reads the action.
        MessageAction action = new MessageAction(null);

        // The app delegate is asked every time, and the UI delegate is only asked once the app
        // delegate returns true.
        conversation.triggerAction(action);
        assertEquals(1, app.triggered);
        assertEquals(0, ui.triggered);
        app.allowTrigger = true;
        conversation.triggerAction(action);
        assertEquals(1, ui.triggered);

        // Showing and hiding flip isSmoochShown and notify the UI delegate once each.
        conversation.smoochShown();
        assertTrue(conversation.isSmoochShown());
        conversation.smoochHidden();
        assertFalse(conversation.isSmoochShown());
        assertEquals(1, ui.shown);
        assertEquals(1, ui.hidden);
    }

    @Test
    public void newTokenIsRegisteredForThisClientUnlessAutoRegistrationIsOff() {
        Conversation conversation = start();
        String appUserId = send(conversation, "hi").getEntity().getAuthorId();
        FcmService service = Robolectric.buildService(FcmService.class).create().get();
        // The new token is registered for the current user's client; the await polls the server
        // until it appears.
        service.onNewToken("token-1");
        await(() -> server.user(appUserId).clients.containsValue("token-1"));

        settings.setFirebaseCloudMessagingAutoRegistrationEnabled(false);
        service.onNewToken("token-2");
        // The extra send gives pending requests time to finish before the test checks that the
        // second token is absent.
        send(conversation, "later");
        assertFalse(server.user(appUserId).clients.containsValue("token-2"));
    }

    @Test
    public void pushedBusinessMessageReachesTheDelegateAndOneNotification() {
        Conversation conversation = start();
        String appUserId = send(conversation, "hi").getEntity().getAuthorId();
        conversation.setMessageModifierDelegate(new Conversation.MessageModifierDelegate() {
            @Override public Message beforeSend(Message message) { return message; }
            @Override public Message beforeDisplay(Message message) { return message; }
            @Override public Message beforeNotification(Message message) {
                // The text is changed only for notifications; the delegate's copy below still
                // reads "ping".
                message.getEntity().setText(message.getText() + "!");
                return message;
            }
        });
        // The message the stub stores, serialised with Gson, serves as the push payload.
        String pushed = new Gson().toJson(server.postBusinessMessage(appUserId, "ping"));
        String conversationId = server.user(appUserId).conversation.id;
        FcmService service = Robolectric.buildService(FcmService.class).create().get();
        service.onMessageReceived(new RemoteMessage(Map.of("smoochNotification", "true", "conversationId", conversationId, "message", pushed)));
        // A second push without the notification flag or conversation id; only one notification is
        // expected, so this push adds none.
        service.onMessageReceived(new RemoteMessage(Map.of("message", pushed)));
        await(() -> !recorder.received.isEmpty());

        assertEquals("ping", recorder.received.get(0).getText());
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("ping!", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Business", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    private static MessageDTO message(String id) {
        // Built through Gson because id and received have no setters here. The role appMaker makes
        // the message a business one, and the id makes equality go by id.
        return new Gson().fromJson("{\"_id\":\"" + id + "\",\"role\":\"appMaker\",\"received\":1}", MessageDTO.class);
    }

    private static ConversationDTO conversationOf(MessageDTO... messages) {
        ConversationDTO conversation = new ConversationDTO();
        conversation.setId("conv");
        // Wrapped in an ArrayList so that update can add to or replace the list.
        conversation.setMessages(new ArrayList<>(Arrays.asList(messages)));
        return conversation;
    }

    /**
     * Records every delegate callback in fields the tests poll, and allowTrigger decides what
     * shouldTriggerAction answers. A test can use one instance as the app delegate and another as
     * the UI delegate. Nullable fields stay null until their first callback, which is what the
     * awaits check for.
     */
    static class Recorder implements Conversation.Delegate {
        final List<Message> received = new ArrayList<>();
        final List<Message> sent = new ArrayList<>();
        int resets;
        int triggered;
        int shown;
        int hidden;
        boolean allowTrigger;
        Integer unread;
        InitializationStatus init;
        LoginResult login;
        LogoutResult logout;
        PaymentStatus payment;
        CardSummary card;

        @Override public void onMessagesReceived(Conversation conversation, List<Message> messages) { received.addAll(messages); }
        @Override public void onUnreadCountChanged(Conversation conversation, int totalCount) { unread = totalCount; }
        @Override public void onMessagesReset(Conversation conversation, List<Message> messages) { resets++; }
        @Override public void onMessageSent(Message message, MessageUploadStatus status) { sent.add(message); }
        @Override public void onConversationEventReceived(ConversationEvent event) { }
        @Override public void onInitializationStatusChanged(InitializationStatus status) { init = status; }
        @Override public void onLoginComplete(LoginResult result) { login = result; }
        @Override public void onLogoutComplete(LogoutResult result) { logout = result; }
        @Override public void onPaymentProcessed(MessageAction messageAction, PaymentStatus status) { payment = status; }
        @Override public boolean shouldTriggerAction(MessageAction action) { triggered++; return allowTrigger; }
        @Override public void onCardSummaryLoaded(CardSummary cardSummary) { card = cardSummary; }
        @Override public void onSmoochConnectionStatusChanged(SmoochConnectionStatus status) { }
        @Override public void onSmoochShown() { shown++; }
        @Override public void onSmoochHidden() { hidden++; }
    }
}
