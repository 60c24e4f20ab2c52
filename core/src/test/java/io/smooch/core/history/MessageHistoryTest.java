/*
 * Checks MessageHistory.merge in two cases. When the incoming history shares an id with the held
 * one, known messages are updated in place and new ones appended. When no id is shared, the held
 * list is replaced. Messages are built from JSON through Gson, so the _id key maps as in stored
 * data.
 */
package io.smooch.core.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MessageHistoryTest {

	private static Message message(String id, String text) {
		return new Gson().fromJson("{\"_id\":\"" + id + "\",\"text\":\"" + text + "\"}", Message.class);
	}

	private static MessageHistory history(Message... messages) {
		MessageHistory history = new MessageHistory();
		history.setMessages(new ArrayList<>(Arrays.asList(messages)));
		return history;
	}

	@Test
	public void knownMessageIsUpdatedInPlaceAndNewOneAppended() {
		Message known = message("a", "old");
		MessageHistory history = history(known);
		history.merge(history(message("a", "new"), message("b", "next")));

		List<Message> messages = history.getMessages();
		assertEquals(2, messages.size());
		assertSame(known, messages.get(0));
		assertEquals("new", known.getText());
		assertEquals("b", messages.get(1).getId());
	}

	@Test
	public void noSharedMessageReplacesTheList() {
		MessageHistory history = history(message("a", "old"));
		history.merge(history(message("c", "other")));

		// The expected list holds a separately built message, so this passes only if
		// Message.equals compares by content.
		assertEquals(Arrays.asList(message("c", "other")), history.getMessages());
	}
}
