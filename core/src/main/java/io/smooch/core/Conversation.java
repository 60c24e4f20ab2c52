/*
 * Wraps one conversation data object and keeps a parallel list of Message wrappers for its
 * messages. It relays SDK events to up to two delegates, the app delegate first and then the UI
 * delegate. The inner observer is what the SDK calls back. Most of its callbacks forward to a
 * private on... method here that notifies both delegates; the file-upload callback instead updates
 * message status in place. Send, add and remove edit the entity's DTO list and the wrapper list
 * together, and they skip both edits and the SDK call when Smooch.getInstance() returns null.
 * Unread-count notifications are sent inside countChangedGuard so that notification blocks from
 * different callers do not interleave.
 */
package io.smooch.core;

import android.content.Intent;
import android.util.Log;

import io.smooch.core.model.CardSummaryDTO;
import io.smooch.core.model.ConversationDTO;
import io.smooch.core.model.ConversationEventDTO;
import io.smooch.core.model.MessageActionDTO;
import io.smooch.core.model.MessageDTO;
import io.smooch.core.service.SmoochObserver;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Conversation {

    private static final String TAG = "Conversation";

    /**
     * Single observer instance returned by getSmoochObserver; every callback reads this
     * Conversation's current entity, message list and delegates at the time it fires.
     */
    private SmoochObserver observer = new SmoochObserver() {

        @Override
        public void onServiceResumed() {
            SmoochInternal smoochInternal = Smooch.getInstance();

            if (smoochInternal != null) {
                // Replays the SDK instance's queued service calls; nothing happens if no instance
                // exists.
                smoochInternal.runServiceCallQueue();
            }
        }

        @Override
        public void onConversationUpdated(String conversationId) {
            // Updates for other conversation ids are ignored, as are all updates while this entity
            // has no id.
            if (entity.getId() != null && entity.getId().equals(conversationId)) {
                Conversation.this.onConversationUpdated();
            }
        }

        @Override
        public void onMessageSent(MessageDTO message) {
            Message messageObj = null;
            if (message != null) {
                for (Message m : messages) {
                    // Matches by reference, not equals: only the wrapper holding the very DTO
                    // object the SDK reports counts. A sent message with no wrapper in the local
                    // list produces no delegate callback.
                    if (m.getEntity() == message) {
                        messageObj = m;
                        break;
                    }
                }
            }
            if (messageObj != null) {
                Conversation.this.onMessageSent(messageObj);
            }
        }

        @Override
        public void onConversationEventReceived(ConversationEventDTO message) {
            Conversation.this.onConversationEventReceived(message);
        }

        @Override
        public void onPaymentProcessed(MessageActionDTO messageAction, PaymentStatus status) {
            Conversation.this.onPaymentProcessed(new MessageAction(messageAction), status);
        }

        @Override
        public void onInitializationStatusChanged(InitializationStatus status) {
            Conversation.this.onInitializationStatusChanged(status);
        }


        @Override
        public void onLoginComplete(LoginResult result) {
            Conversation.this.onLoginComplete(result);
        }

        @Override
        public void onLogoutComplete(LogoutResult result) {
            Conversation.this.onLogoutComplete(result);
        }

        @Override
        public void onCardSummaryLoaded(CardSummaryDTO cardSummary) {
            Conversation.this.onCardSummaryLoaded(new CardSummary(cardSummary));
        }

        @Override
        public void onFileUploadComplete(SmoochCallback.Response response, MessageDTO message, SmoochCallback fileUploadCompleteCallback) {
            int statusCode = response.getStatus();
            // Any 2xx status counts as success, e.g. 201 passes while 304 or 500 fails.
            boolean isUploadSuccessful = statusCode >= 200 && statusCode < 300;
            // The response data must be the Message wrapper being uploaded; any other type throws
            // ClassCastException here, and null data throws NullPointerException on the next
            // entity access.
            Message messageToUpload = (Message) response.getData();

            // A 2xx response with a null message still takes the failure branch and is marked
            // SendingFailed.
            if (isUploadSuccessful && message != null) {
                messageToUpload.getEntity().update(message);
                messageToUpload.getEntity().setStatus(MessageDTO.Status.Sent);
            } else {
                messageToUpload.getEntity().setStatus(MessageDTO.Status.SendingFailed);
            }

            // The callback runs after the status is set, so it sees Sent or SendingFailed rather
            // than the earlier status.
            if (fileUploadCompleteCallback != null) {
                fileUploadCompleteCallback.run(response);
            }
        }

        @Override
        public void onSmoochConnectionStatusChanged(SmoochConnectionStatus status) {
            Conversation.this.onConnectionStatusChanged(status);
        }
    };

    /**
     * Must stay parallel to entity.getMessages(); sendMessage, addMessage and removeMessage always
     * change both lists together. Access to this list is not synchronized.
     */
    private List<Message> messages = new LinkedList<>();
    /**
     * Used only to serialize unread-count and message-list notifications to the delegates, not to
     * guard the lists themselves.
     */
    private final Object countChangedGuard = new Object();

    /**
     * Replaced wholesale by updateEntity; wrappers built from an older entity stay in messages
     * until a reconcile runs.
     */
    private ConversationDTO entity;
    private Delegate delegate;
    /**
     * Notified after delegate in every event fan-out in this class.
     */
    private Delegate smoochUIDelegate;
    private MessageModifierDelegate messageModifierDelegate;
    private ViewDelegate viewDelegate;
    /**
     * Set by smoochShown and cleared by smoochHidden, before either delegate is called.
     */
    private boolean isShown;


    Conversation(ConversationDTO entity) {
        // The assert only runs with assertions enabled; otherwise a null entity fails with
        // NullPointerException on getMessages.
        assert entity != null;
        this.entity = entity;
        for (MessageDTO messageDTO : entity.getMessages()) {
            messages.add(new Message(messageDTO));
        }
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setSmoochUIDelegate(Delegate smoochUIDelegate) {
        this.smoochUIDelegate = smoochUIDelegate;
    }

    public void setMessageModifierDelegate(MessageModifierDelegate messageModifierDelegate) {
        this.messageModifierDelegate = messageModifierDelegate;
    }

    public void setViewDelegate(ViewDelegate viewDelegate) {
        this.viewDelegate = viewDelegate;
    }

    public Delegate getDelegate() {
        return delegate;
    }

    public String getId() {
        return entity.getId();
    }

    public MessageModifierDelegate getMessageModifierDelegate() {
        return messageModifierDelegate;
    }

    public ViewDelegate getViewDelegate() {
        return viewDelegate;
    }

    public List<Message> getMessages() {
        // Each element is message.copy() and the result is unmodifiable, so adding to or removing
        // from the returned list throws instead of touching the internal list.
        List<Message> messagesCopy = new LinkedList<>();
        for (Message message : messages) {
            messagesCopy.add(message.copy());
        }
        return Collections.unmodifiableList(messagesCopy);
    }

    public int getUnreadCount() {
        return entity.getUnreadCount();
    }

    public Date getAppMakerLastRead() {
        // Null or non-positive values mean no read time. Otherwise the value is treated as
        // seconds, e.g. 1.5 becomes 1500 ms; the cast to long drops any sub-millisecond fraction.
        if (entity.getAppMakerLastRead() != null && entity.getAppMakerLastRead() > 0) {
            return new Date((long)(entity.getAppMakerLastRead() * 1000d));
        } else {
            return null;
        }
    }

    public Map<String, Object> getMetadata() {
        return entity.getMetadata();
    }

    public void markAllAsRead() {
        SmoochInternal smoochSDK = Smooch.getInstance();
        // Delegates are read once up front, so a delegate swapped mid-call is not notified by this
        // call.
        Delegate delegate = getDelegate();
        Delegate smoochUIDelegate = getSmoochUIDelegate();

        // Locks the DTO list object itself, the same monitor addNewMessages holds while reading
        // it.
        synchronized (entity.getMessages()) {
            for (MessageDTO messageEntity : entity.getMessages()) {
                MessageDTO.Status status = messageEntity.getStatus();
                // Only StatusUnread and StatusNotificationShown become StatusRead; messages with
                // any other status are left as they are.
                if (status == MessageDTO.Status.StatusUnread || status == MessageDTO.Status.StatusNotificationShown) {
                    messageEntity.setStatus(MessageDTO.Status.StatusRead);
                }
            }
        }
        // The count is zeroed before sync and updateReadState so the SDK sees the new state.
        // Delegates are still told the count (0) even when no SDK instance exists.
        entity.setUnreadCount(0);

        if (smoochSDK != null) {
            smoochSDK.sync();
            smoochSDK.updateReadState();
        }

        synchronized (countChangedGuard) {
            int unreadCount = getUnreadCount();
            if (delegate != null) {
                delegate.onUnreadCountChanged(this, unreadCount);
            }
            if (smoochUIDelegate != null) {
                smoochUIDelegate.onUnreadCountChanged(this, unreadCount);
            }
        }
    }

    public void markAsRead(Message message) {
        // contains uses Message.equals, so an equal wrapper suffices. Messages that are not found
        // or already read cause no sync and no notification.
        if (messages.contains(message) && !message.isRead()) {
            SmoochInternal smoochSDK = Smooch.getInstance();
            Delegate delegate = getDelegate();
            Delegate smoochUIDelegate = getSmoochUIDelegate();

            message.getEntity().setStatus(MessageDTO.Status.StatusRead);
            if (smoochSDK != null) {
                smoochSDK.sync();
            }
            // Decrements the stored count by exactly one, e.g. 3 becomes 2; the count is not
            // recomputed from message statuses.
            entity.setUnreadCount(getUnreadCount() - 1);

            synchronized (countChangedGuard) {
                int unreadCount = getUnreadCount();
                if (delegate != null) {
                    delegate.onUnreadCountChanged(this, unreadCount);
                }
                if (smoochUIDelegate != null) {
                    smoochUIDelegate.onUnreadCountChanged(this, unreadCount);
                }
            }
        }
    }

    public void sendMessage(Message message) {
        SmoochInternal smoochSDK = Smooch.getInstance();

        // Only Unsent messages are accepted; anything else is logged and dropped.
        if (message.getUploadStatus() == MessageUploadStatus.Unsent) {
            if (messageModifierDelegate != null) {
                // The delegate's return value replaces the message, so the returned instance is
                // the one stored and sent. A null return throws on getEntity below.
                message = messageModifierDelegate.beforeSend(message);
            }
            // Without an SDK instance the message is neither stored nor sent, and nothing is
            // logged.
            if (smoochSDK != null) {
                entity.getMessages().add(message.getEntity());
                messages.add(message);
                smoochSDK.sendMessage(message.getEntity());
            }
        } else {
            Log.w(TAG, "Ignoring a message with upload status different from MessageUploadStatus.Unsent");
        }
    }

    public Message retryMessage(Message message) {
        // Only Failed messages are retried. The message is removed from both lists, reset to
        // Unsent and sent again, which appends it at the end of the list.
        if (message.getUploadStatus() == MessageUploadStatus.Failed) {
            removeMessage(message);
            message.getEntity().setStatus(MessageDTO.Status.Unsent);
            sendMessage(message);
            // Returns the argument, which differs from the stored instance if the modifier
            // delegate replaced it during sendMessage.
            return message;
        } else {
            Log.w(TAG, "Tried to retry a message that did not fail.");
            return null;
        }
    }

    public void addMessage(Message message) {
        SmoochInternal smoochSDK = Smooch.getInstance();

        // Same rules as sendMessage, but beforeSend is not applied and the SDK is only asked to
        // sync, not to send.
        if (message.getUploadStatus() == MessageUploadStatus.Unsent) {
            if (smoochSDK != null) {
                entity.getMessages().add(message.getEntity());
                messages.add(message);
                smoochSDK.sync();
            }
        } else {
            Log.w(TAG, "Ignoring a message with upload status different from MessageUploadStatus.Unsent");
        }
    }

    public void removeMessage(Message message) {
        SmoochInternal smoochSDK = Smooch.getInstance();
        MessageUploadStatus uploadStatus = message.getUploadStatus();

        // Unsent and Failed messages can be removed; sent ones are kept and logged. Removal from
        // both lists uses equals.
        if (uploadStatus == MessageUploadStatus.Unsent || uploadStatus == MessageUploadStatus.Failed) {
            if (smoochSDK != null) {
                entity.getMessages().remove(message.getEntity());
                messages.remove(message);
                smoochSDK.sync();
            }
        } else {
            Log.w(TAG, "Tried to remove a message which is already sent");
        }
    }

    public void uploadImage(Message message, SmoochCallback callback) {
        SmoochInternal smoochSDK = Smooch.getInstance();

        // beforeSend may replace the message; the replacement is what gets uploaded. The message
        // is not added to either list here.
        if (messageModifierDelegate != null) {
            message = messageModifierDelegate.beforeSend(message);
        }
        message.getEntity().setStatus(MessageDTO.Status.Unsent);

        if (smoochSDK != null) {
            smoochSDK.uploadImage(message, callback);
        }
    }

    public void uploadFile(Message message, SmoochCallback callback) {
        SmoochInternal smoochSDK = Smooch.getInstance();

        if (messageModifierDelegate != null) {
            message = messageModifierDelegate.beforeSend(message);
        }
        message.getEntity().setStatus(MessageDTO.Status.Unsent);

        if (smoochSDK != null) {
            smoochSDK.uploadFile(message, callback);
        }
    }

    /**
     * No-op when no SDK instance exists; the same holds for stopTyping, processPayment,
     * loadCardSummary and postback.
     */
    public void startTyping() {
        SmoochInternal smoochSDK = Smooch.getInstance();

        if (smoochSDK != null) {
           smoochSDK.startTyping();
        }
    }

    public void stopTyping() {
        SmoochInternal smoochSDK = Smooch.getInstance();

        if (smoochSDK != null) {
            smoochSDK.stopTyping();
        }
    }

    public void processPayment(CreditCard card, MessageAction action) {
        SmoochInternal smoochSDK = Smooch.getInstance();

        if (smoochSDK != null) {
            smoochSDK.processPayment(card, action.getEntity());
        }
    }

    public void triggerAction(MessageAction action) {
        onTriggerAction(action);
    }

    public void loadCardSummary() {
        SmoochInternal smoochSDK = Smooch.getInstance();

        if (smoochSDK != null) {
            smoochSDK.loadCardSummary();
        }
    }

    public void postback(final MessageAction messageAction, SmoochCallback callback) {
        SmoochInternal smoochSDK = Smooch.getInstance();

        if (smoochSDK != null) {
            smoochSDK.postback(messageAction.getEntity(), callback);
        }
    }

    public void smoochShown() {
        onSmoochShown();
    }

    public void smoochHidden() {
        onSmoochHidden();
    }

    public boolean isSmoochShown() {
        return isShown;
    }

    /* Package methods */

    SmoochObserver getSmoochObserver() {
        // Always returns the same observer created with this object.
        return observer;
    }

    /* Internal event methods */

    private void onConversationUpdated() {
        // Wrap the incoming entities and compare them with the local messages
        List<Message> incomingMessages = new LinkedList<>();
        LinkedList<Message> alreadySentMessages = new LinkedList<>();
        for (MessageDTO messageEntity : entity.getMessages()) {
            incomingMessages.add(new Message(messageEntity));
        }

        // List equality compares element by element in order, so any difference in size, order or
        // content starts as a reset.
        boolean shouldResetMessages = !incomingMessages.equals(messages);

        // Collect the local messages that already have an id
        for (Message message : messages) {
            if (message.getId() != null) {
                // Only messages with a non-null id count as already sent; local unsent messages
                // never prevent a reset.
                alreadySentMessages.add(message);
            }
        }

        // Keep the local list if any already sent message is still among the incoming ones
        for (Message incomingMessage : incomingMessages) {
            // One overlap is enough to keep the local list and append. Example: local [A(id), B(no
            // id)] and incoming [A, C] differ, but A overlaps, so only C is added. Incoming [X, Y]
            // with no overlap replaces the list.
            if (alreadySentMessages.contains(incomingMessage)) {
                shouldResetMessages = false;
                break;
            }
        }

        if (shouldResetMessages) {
            resetMessages();
        } else {
            addNewMessages();
        }
    }

    private void onMessageSent(Message message) {
        Delegate delegate = getDelegate();
        Delegate smoochUIDelegate = getSmoochUIDelegate();

        if (delegate != null) {
            // The status passed is read from the wrapper when the callback runs.
            delegate.onMessageSent(message, message.getUploadStatus());
        }
        if (smoochUIDelegate != null) {
            smoochUIDelegate.onMessageSent(message, message.getUploadStatus());
        }
    }

    private void onConversationEventReceived(ConversationEventDTO entity) {
        ConversationEvent conversationEvent = new ConversationEvent(entity);
        Delegate delegate = getDelegate();
        Delegate smoochUIDelegate = getSmoochUIDelegate();

        if (delegate != null) {
            delegate.onConversationEventReceived(conversationEvent);
        }

        if (smoochUIDelegate != null) {
            smoochUIDelegate.onConversationEventReceived(conversationEvent);
        }
    }

    private void onInitializationStatusChanged(InitializationStatus status) {
        Delegate delegate = getDelegate();
        Delegate smoochUIDelegate = getSmoochUIDelegate();

        if (delegate != null) {
            delegate.onInitializationStatusChanged(status);
        }

        if (smoochUIDelegate != null) {
            smoochUIDelegate.onInitializationStatusChanged(status);
        }
    }

    private void onLoginComplete(LoginResult result) {
        Delegate delegate = getDelegate();
        Delegate smoochUIDelegate = getSmoochUIDelegate();

        if (delegate != null) {
            delegate.onLoginComplete(result);
        }

        if (smoochUIDelegate != null) {
            smoochUIDelegate.onLoginComplete(result);
        }
    }

    private void onLogoutComplete(LogoutResult result) {
        Delegate delegate = getDelegate();
        Delegate smoochUIDelegate = getSmoochUIDelegate();

        if (delegate != null) {
            delegate.onLogoutComplete(result);
        }

        if (smoochUIDelegate != null) {
            smoochUIDelegate.onLogoutComplete(result);
        }
    }

    private void onPaymentProcessed(MessageAction messageAction, PaymentStatus status) {
        Delegate delegate = getDelegate();
        Delegate smoochUIDelegate = getSmoochUIDelegate();

        if (delegate != null) {
            delegate.onPaymentProcessed(messageAction, status);
        }

        if (smoochUIDelegate != null) {
            smoochUIDelegate.onPaymentProcessed(messageAction, status);
        }
    }

    private void onTriggerAction(MessageAction action) {
        Delegate delegate = getDelegate();
        Delegate smoochUIDelegate = getSmoochUIDelegate();

        // The app delegate is asked first, even when no UI delegate is set. The UI delegate acts
        // only if the app delegate is absent or returns true. The UI delegate's own return value
        // is discarded.
        if ((delegate == null || delegate.shouldTriggerAction(action)) && smoochUIDelegate != null) {
            smoochUIDelegate.shouldTriggerAction(action);
        }
    }

    private void onCardSummaryLoaded(CardSummary cardSummary) {
        Delegate delegate = getDelegate();
        Delegate smoochUIDelegate = getSmoochUIDelegate();

        if (delegate != null) {
            delegate.onCardSummaryLoaded(cardSummary);
        }

        if (smoochUIDelegate != null) {
            smoochUIDelegate.onCardSummaryLoaded(cardSummary);
        }
    }

    private void onConnectionStatusChanged(SmoochConnectionStatus status) {
        Delegate delegate = getDelegate();
        Delegate smoochUIDelegate = getSmoochUIDelegate();

        if (delegate != null) {
            delegate.onSmoochConnectionStatusChanged(status);
        }

        if (smoochUIDelegate != null) {
            smoochUIDelegate.onSmoochConnectionStatusChanged(status);
        }
    }

    void updateEntity(ConversationDTO entity) {
        assert entity != null;
        // The new entity's messages are reconciled against wrappers built from the previous
        // entity.
        this.entity = entity;

        onConversationUpdated();
    }

    private void onSmoochShown() {
        isShown = true;
        Delegate delegate = getDelegate();
        Delegate smoochUIDelegate = getSmoochUIDelegate();

        if (delegate != null) {
            delegate.onSmoochShown();
        }
        if (smoochUIDelegate != null) {
            smoochUIDelegate.onSmoochShown();
        }
    }

    private void onSmoochHidden() {
        isShown = false;
        Delegate delegate = getDelegate();
        Delegate smoochUIDelegate =  getSmoochUIDelegate();

        if (delegate != null) {
            delegate.onSmoochHidden();
        }
        if (smoochUIDelegate != null) {
            smoochUIDelegate.onSmoochHidden();
        }
    }

    private Delegate getSmoochUIDelegate() {
        return smoochUIDelegate;
    }

    private void addNewMessages() {
        LinkedList<Message> receivedMessages = new LinkedList<>();

        synchronized (entity.getMessages()) {
            for (MessageDTO messageEntity : entity.getMessages()) {
                // Each wrapper holds a new MessageDTO built from the entity's DTO, so later
                // changes made through these wrappers go to that new object.
                Message message = new Message(new MessageDTO(messageEntity));
                // Messages already present by equals are skipped, so repeated updates with the
                // same messages add nothing.
                if (messages.contains(message)) {
                    continue;
                }
                // addFirst reverses the encounter order, but the sort below imposes Message's
                // natural order, so the reversal does not affect the result.
                receivedMessages.addFirst(message);
            }
        }

        // When nothing is new, no delegate is called, not even for the unread count.
        if (receivedMessages.isEmpty()) {
            return;
        }

        Delegate delegate = getDelegate();
        Delegate smoochUIDelegate = getSmoochUIDelegate();

        Collections.sort(receivedMessages);
        // New messages are appended after the existing ones, not merged into their order.
        messages.addAll(receivedMessages);

        synchronized (countChangedGuard) {
            int unreadCount = getUnreadCount();
            if (delegate != null) {
                // Each delegate gets the received batch before the unread count.
                delegate.onMessagesReceived(this, receivedMessages);
                delegate.onUnreadCountChanged(this, unreadCount);
            }
            if (smoochUIDelegate != null) {
                smoochUIDelegate.onMessagesReceived(this, receivedMessages);
                smoochUIDelegate.onUnreadCountChanged(this, unreadCount);
            }
        }
    }

    private void resetMessages() {
        // The old wrappers are dropped, including any local unsent messages that the entity does
        // not hold.
        messages.clear();

        for (MessageDTO messageEntity : entity.getMessages()) {
            Message message = new Message(new MessageDTO(messageEntity));
            messages.add(message);
        }

        Delegate delegate = getDelegate();
        Delegate smoochUIDelegate = getSmoochUIDelegate();

        synchronized (countChangedGuard) {
            int unreadCount = getUnreadCount();
            if (delegate != null) {
                // Delegates receive the internal live list, not a copy, so changes they make
                // affect this Conversation's state.
                delegate.onMessagesReset(this, messages);
                delegate.onUnreadCountChanged(this, unreadCount);
            }
            if (smoochUIDelegate != null) {
                smoochUIDelegate.onMessagesReset(this, messages);
                smoochUIDelegate.onUnreadCountChanged(this, unreadCount);
            }
        }
    }

    /* Interfaces */

    public interface Delegate {
        void onMessagesReceived(Conversation conversation, List<Message> messages);

        /**
         * totalCount is the entity's unread count read inside countChangedGuard when the
         * notification is sent.
         */
        void onUnreadCountChanged(Conversation conversation, int totalCount);

        void onMessagesReset(Conversation conversation, List<Message> messages);

        void onMessageSent(Message message, MessageUploadStatus status);

        void onConversationEventReceived(ConversationEvent event);

        void onInitializationStatusChanged(InitializationStatus initializationStatus);

        void onLoginComplete(LoginResult result);

        void onLogoutComplete(LogoutResult result);

        void onPaymentProcessed(MessageAction messageAction, PaymentStatus status);

        /**
         * Returning false stops the UI delegate from being asked to trigger the action.
         */
        boolean shouldTriggerAction(MessageAction action);

        void onCardSummaryLoaded(CardSummary cardSummary);

        void onSmoochConnectionStatusChanged(SmoochConnectionStatus status);

        void onSmoochShown();

        void onSmoochHidden();
    }

    public interface ViewDelegate {
        void onStartActivityCalled(Intent intent);

        /**
         * Called when requestPermissions of the Android SDK is called internally by Smooch
         */
        void onRequestPermissionsCalled(String[] permissions);
    }

    public interface MessageModifierDelegate {
        /**
         * Called by sendMessage, uploadImage and uploadFile; the returned message replaces the one
         * passed in.
         */
        Message beforeSend(Message message);

        Message beforeDisplay(Message message);

        Message beforeNotification(Message message);
    }
}
