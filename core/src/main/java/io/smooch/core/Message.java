/*
 * Wraps a MessageDTO together with a local Bitmap or File that is not part of the entity. The
 * text, image and file constructors build unsent appUser entities stamped with the current time;
 * copy duplicates the entity but shares the attachments. Upload status, sorting and equality all
 * read the entity.
 */
package io.smooch.core;

import android.graphics.Bitmap;

import io.smooch.core.model.MessageActionDTO;
import io.smooch.core.model.MessageDTO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One message of the conversation. Equal and ordered as its entity: by id, and by time received.
 */
public class Message implements Comparable<Message> {

    /**
     * getEntity hands out this same object, so changes made through it show in every getter.
     */
    private final MessageDTO entity;
    /**
     * Local attachments, not stored in the entity, so a Message built from an entity alone has
     * neither.
     */
    private Bitmap image;
    private File file;

    public Message(MessageDTO entity) {
        this.entity = entity;
    }

    /**
     * A new text message from the user, not sent yet.
     */
    public Message(String text) {
        this(newEntity(MessageType.Text));
        entity.setText(text);
    }

    /**
     * A new image message, sent through Conversation.uploadImage.
     */
    public Message(Bitmap image) {
        this(newEntity(MessageType.Image));
        this.image = image;
    }

    /**
     * A new file message, sent through Conversation.uploadFile.
     */
    public Message(File file) {
        this(newEntity(MessageType.File));
        this.file = file;
    }

    private static MessageDTO newEntity(MessageType type) {
        MessageDTO entity = new MessageDTO();
        entity.setType(type.getValue());
        entity.setRole("appUser");
        entity.setStatus(MessageDTO.Status.Unsent);
        // Seconds with a fraction, e.g. 1500 ms after the epoch gives 1.5; compareTo sorts on this
        // scale.
        entity.setReceived(System.currentTimeMillis() / 1000d);
        return entity;
    }

    public Message copy() {
        // The entity goes through MessageDTO's copy constructor, while the Bitmap and File
        // references are shared, not duplicated.
        Message copy = new Message(new MessageDTO(entity));
        copy.image = image;
        copy.file = file;
        return copy;
    }

    public MessageDTO getEntity() {
        return entity;
    }

    public MessageUploadStatus getUploadStatus() {
        // Only Unsent and SendingFailed map specially; every other status, including the unread
        // states of received messages, reads as Sent.
        switch (entity.getStatus()) {
            case Unsent:
                return MessageUploadStatus.Unsent;
            case SendingFailed:
                return MessageUploadStatus.Failed;
            default:
                return MessageUploadStatus.Sent;
        }
    }

    /**
     * Only business messages are ever unread.
     */
    public boolean isRead() {
        MessageDTO.Status status = entity.getStatus();
        return status != MessageDTO.Status.StatusUnread && status != MessageDTO.Status.StatusNotificationShown;
    }

    public String getId() {
        return entity.getId();
    }

    public String getText() {
        return entity.getText();
    }

    public Bitmap getImage() {
        return image;
    }

    public File getFile() {
        return file;
    }

    public Map<String, Object> getMetadata() {
        return entity.getMetadata();
    }

    public List<MessageAction> getActions() {
        // A new list on each call, empty when the entity has no actions.
        List<MessageAction> actions = new ArrayList<>();
        if (entity.getActions() != null) {
            for (MessageActionDTO action : entity.getActions()) {
                actions.add(new MessageAction(action));
            }
        }
        return actions;
    }

    @Override
    public int compareTo(Message other) {
        Double received = entity.getReceived();
        Double otherReceived = other.entity.getReceived();
        // A missing received time counts as Double.MAX_VALUE, so such a message sorts after all
        // timed ones, and two missing times compare equal.
        return Double.compare(received != null ? received : Double.MAX_VALUE,
                otherReceived != null ? otherReceived : Double.MAX_VALUE);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode both delegate to the entity, so the two stay consistent.
        return o instanceof Message && entity.equals(((Message) o).entity);
    }

    @Override
    public int hashCode() {
        return entity.hashCode();
    }
}
