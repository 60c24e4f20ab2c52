/*
 * Checks EnumLookup over MessageType: a known key finds its constant, while an unknown key or a
 * null key returns null instead of throwing.
 */
package io.smooch.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.smooch.core.utils.EnumLookup;

import org.junit.Test;

public class MessageTypeLookupTest {

    private final EnumLookup<MessageType> lookup = new EnumLookup<>(MessageType.values());

    @Test
    public void findsTypesByTheirKey() {
        assertEquals(MessageType.Location, lookup.findByValue("location"));
        assertNull(lookup.findByValue("carousel"));
        assertNull(lookup.findByValue(null));
    }
}
