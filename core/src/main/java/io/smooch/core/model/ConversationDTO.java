/*
 * Holds one conversation as parsed from JSON through Gson field names, and merges fresher copies
 * of it into itself. Whenever this class creates or replaces the message list, it wraps it with
 * Collections.synchronizedList, and several methods create an empty list lazily instead of leaving
 * it null. Message identity relies on MessageDTO equality through contains and indexOf, which
 * drives both the merge in update and the search for new messages.
 */
package io.smooch.core.model;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ConversationDTO implements Serializable {

    @SerializedName("_id")
    private String id;

    @SerializedName("messages")
    private List<MessageDTO> messages;

    @SerializedName("unreadCount")
    private int unreadCount;

    @SerializedName("hasPrevious")
    private boolean hasPrevious;

    @SerializedName("appMakerLastRead")
    private Double appMakerLastRead;

    @SerializedName("metadata")
    private Map<String, Object> metadata;

    public void update(ConversationDTO rhs) {
        id = rhs.id;

        // Parse new messages (make sure they are unique)
        if (messages == null || messages.isEmpty() || rhs.messages == null || rhs.messages.isEmpty()) {
            messages = rhs.messages != null ? Collections.synchronizedList(rhs.messages) : null;
        } else {
            // If no incoming message equals one already held, the incoming list replaces the
            // current list outright; a single shared message switches to merging instead.
            boolean shouldReplaceMessages = true;
            for (MessageDTO message: rhs.messages) {
                if (messages.contains(message)) {
                    shouldReplaceMessages = false;
                    break;
                }
            }
            if (shouldReplaceMessages) {
                messages = Collections.synchronizedList(rhs.messages);
            } else {
                // Merging keeps the existing list: a known message is updated in place through its
                // own update, and an unknown one is appended at the end. For example, held [A,B]
                // and incoming [B,C] give [A,B,C] with B refreshed. The incoming list's lock is
                // held while iterating it.
                synchronized (rhs.getMessages()) {
                    for (MessageDTO message : rhs.getMessages()) {
                        int messageIndex = messages.indexOf(message);
                        if (messageIndex >= 0) {
                            messages.get(messageIndex).update(message);
                        } else {
                            messages.add(message);
                        }
                    }
                }
            }
        }
        appMakerLastRead = rhs.appMakerLastRead;
        unreadCount = rhs.unreadCount;
        metadata = rhs.metadata;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Never returns null: a missing list is replaced by an empty synchronized list that is stored,
     * so later additions to the returned list are kept.
     */
    public List<MessageDTO> getMessages() {
        if (messages == null) {
            messages = Collections.synchronizedList(new ArrayList<>());
        }
        return messages;
    }

    public List<MessageDTO> getUnsentMessages() {
        final List<MessageDTO> unsentMessages = Collections.synchronizedList(new ArrayList<>());
        if (messages == null) {
            return unsentMessages;
        }
        for (final MessageDTO messageDTO : messages) {
            if (messageDTO.getStatus() == MessageDTO.Status.Unsent) {
                unsentMessages.add(messageDTO);
            }
        }
        return unsentMessages;
    }

    public void addMessages(List<MessageDTO> messages) {
        if (this.messages == null) {
            this.messages = Collections.synchronizedList(new ArrayList<>());
        }
        this.messages.addAll(messages);
    }

    /**
     * Returns the first message whose id equals uid, or null when none matches or no list exists.
     */
    public MessageDTO hasMessageWithId(@NonNull final String uid) {
        if (messages == null) {
            return null;
        }

        for (final MessageDTO message : messages) {
            if (uid.equals(message.getId())) {
                return message;
            }
        }
        return null;
    }

    /**
     * Returns the elements of updatedList that equal no held message, in their order. When no list
     * is held, it returns updatedList itself rather than a copy.
     */
    public List<MessageDTO> getNewMessages(final List<MessageDTO> updatedList) {
        List<MessageDTO> newMessages = new ArrayList<>();
        if (messages == null) {
            return updatedList;
        }

        for (MessageDTO message : updatedList) {
            if (!messages.contains(message)) {
                newMessages.add(message);
            }
        }

        return newMessages;
    }

    /**
     * A null argument is ignored, leaving the current list. Otherwise the given list is wrapped,
     * not copied, so changes made through the original list show through.
     */
    public void setMessages(List<MessageDTO> messages) {
        if (messages != null) {
            this.messages = Collections.synchronizedList(messages);
        }
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public boolean getHasPrevious() {
        return hasPrevious;
    }

    public void setHasPrevious(boolean hasPrevious) {
        this.hasPrevious = hasPrevious;
    }

    public Double getAppMakerLastRead() {
        return appMakerLastRead;
    }

    public void setAppMakerLastRead(Double appMakerLastRead) {
        this.appMakerLastRead = appMakerLastRead;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }
}
