/*
 * Checks that a ConnectionInfo written as a grouped sharing key or as a link reads back to the
 * same IPv4 address. Keys read the same in any case and with or without spaces. A cut key gives
 * null, and a link without '?' is refused with IllegalArgumentException.
 */
package com.telmenia.superbeam.pc.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

import net.ip.util.IpAddresses;

public class ConnectionInfoTest {

    private static final int IP = IpAddresses.toInt("192.168.0.1");

    @Test
    public void groupedKeyReadsBackAsTypedInAnyCaseAndSpacing() throws IOException {
        String key = new ConnectionInfo(IP).toGroupedKey();
        assertEquals(IP, ConnectionInfo.fromSharingKey(key).ip);
        assertEquals(IP, ConnectionInfo.fromSharingKey(key.toUpperCase().replace(" ", "")).ip);
    }

    @Test
    public void keyShorterThanItsLengthCharacterPromisesGivesNull() throws IOException {
        String key = new ConnectionInfo(IP).toGroupedKey().replace(" ", "");
        // Five characters fall short of what the key's length digit promises, so parsing returns
        // null rather than throwing.
        assertNull(ConnectionInfo.fromSharingKey(key.substring(0, 5)));
    }

    @Test
    public void urlReadsBackAndNeedsAQuestionMark() throws IOException {
        String url = new ConnectionInfo(IP).toUrl();
        assertEquals(IP, ConnectionInfo.fromUrl(url).ip);
        try {
            ConnectionInfo.fromUrl(url.replace('?', '/'));
            fail("a link without '?' was read");
        } catch (IllegalArgumentException expected) {
        }
    }
}
