/*
 * A history-package subclass of MessageDTO that adds no fields; merge simply delegates to the
 * inherited update.
 */
package io.smooch.core.history;

import io.smooch.core.model.MessageDTO;

/**
 * A message of a MessageHistory: the core's MessageDTO under this part's older name.
 */
public class Message extends MessageDTO {

	/**
	 * Takes what the other message holds, as MessageDTO.update does.
	 */
	public void merge(Message otherMessage) {
		update(otherMessage);
	}
}
