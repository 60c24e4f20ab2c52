/*
 * Static helper given a pushed message's entity. It wraps the entity in a Message, lets the
 * current conversation's MessageModifierDelegate rewrite or drop it, and then posts a notification
 * titled with the entity's name and showing the message text. A null entity or a dropped message
 * produces no notification.
 */
package io.smooch.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import io.smooch.core.model.MessageDTO;

/**
 * Shows a pushed message as an Android notification with its author and text.
 */
final class Notifier {

    /**
     * Channel id used on Android O and later, where notifications must belong to a channel.
     */
    private static final String CHANNEL_ID = "messages";

    private Notifier() {
    }

    static void notify(Context context, String conversationId, MessageDTO messageEntity) {
        if (messageEntity == null) {
            return;
        }
        Message message = new Message(messageEntity);
        Conversation conversation = Smooch.getConversation();
        if (conversation != null && conversation.getMessageModifierDelegate() != null) {
            message = conversation.getMessageModifierDelegate().beforeNotification(message);
            // A delegate returning null suppresses the notification.
            if (message == null) {
                return;
            }
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with this id changes nothing, so repeating it
            // on every call is fine.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(message.getEntity().getName())
                .setContentText(message.getText())
                .setAutoCancel(true);
        // Tag conversationId with id 0, so a newer message of the same conversation replaces its
        // earlier notification instead of adding another.
        manager.notify(conversationId, 0, builder.build());
    }
}
