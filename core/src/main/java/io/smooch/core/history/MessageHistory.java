/*
 * Holds one conversation's message history as read from JSON by Gson, and folds newer fetched
 * histories into it. merge chooses between replacing the message list and merging message by
 * message; getMessages creates an empty list when none exists, so it never returns null.
 */
package io.smooch.core.history;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Message history of a conversation.
 *
 */
public class MessageHistory implements Serializable {

	@SerializedName("_id")
	private String conversationId;

	@SerializedName("messages")
	private List<Message> messages;

	@SerializedName("unreadCount")
	private int unreadCount;

	@SerializedName("hasPrevious")
	private boolean hasPrevious;

	/**
	 * Takes over the other history's messages if none of them is known yet,
	 * otherwise updates the known messages and appends the new ones.
	 */
	public void merge(MessageHistory otherMessagesHistory) {
		conversationId = otherMessagesHistory.conversationId;
		// When either side has no messages, the other history's list replaces ours, wrapped for
		// synchronized access, or null if it had none.
		if (messages == null || messages.isEmpty() || otherMessagesHistory.messages == null || otherMessagesHistory.messages.isEmpty()) {
			messages = otherMessagesHistory.messages != null ? Collections.synchronizedList(otherMessagesHistory.messages) : null;
			return;
		}
		// The overlap test uses Message equality, so a single shared message switches to
		// per-message merging.
		boolean completelyNew = true;
		for (Message otherMessage : otherMessagesHistory.messages) {
			if (messages.contains(otherMessage)) {
				completelyNew = false;
				break;
			}
		}
		if (completelyNew) {
			messages = Collections.synchronizedList(otherMessagesHistory.messages);
		} else {
			synchronized (otherMessagesHistory.getMessages()) {
				for (Message otherMessage : otherMessagesHistory.getMessages()) {
					// Known messages are merged in place and unknown ones are appended, e.g. other
					// [B, C] into [A, B] gives [A, B, C].
					int index = messages.indexOf(otherMessage);
					if (index >= 0) {
						Message existingMessage = messages.get(index);
						existingMessage.merge(otherMessage);
					} else {
						messages.add(otherMessage);
					}
				}
			}
		}
	}

	public String getConversationId() {
		return conversationId;
	}

	public List<Message> getMessages() {
		if (messages == null) {
			messages = Collections.synchronizedList(new ArrayList<Message>());
		}
		return messages;
	}

	public void setMessages(List<Message> messages) {
		this.messages = messages == null ? null : Collections.synchronizedList(messages);
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setHasPrevious(boolean hasPrevious) {
		this.hasPrevious = hasPrevious;
	}

}
