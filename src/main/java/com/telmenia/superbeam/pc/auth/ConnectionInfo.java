/*
 * Packs connection details into a small binary record and renders it as a URL-safe Base64 query on
 * a fixed URL or as a grouped sharing key, and parses both forms back. toBytes and fromBytes
 * define the record: a first byte with the version in its low seven bits, then either a big-endian
 * IPv4 int or a length-prefixed SSID and password, chosen by whether ip is 0. toUrl and
 * toGroupedKey encode, while fromUrl and fromSharingKey decode through the same fromBytes, so any
 * layout change must be made on both sides.
 */
package com.telmenia.superbeam.pc.auth;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.commons.codec.binary.Base64;

import com.telmenia.superbeam.pc.util.KeyCodec;

public final class ConnectionInfo {

    public int version;
    public int ip;
    public String ssid;
    public String password;

    /**
     * Always yields version 1 with no SSID or password, so an ip of 0 encodes as an SSID record
     * with empty fields.
     */
    public ConnectionInfo(int ip) {
        this(1, ip, null, null);
    }

    private ConnectionInfo(int version, int ip, String ssid, String password) {
        this.version = version;
        this.ip = ip;
        this.ssid = ssid;
        this.password = password;
    }

    /**
     * With ip 0x0A000001 the result is the five bytes 01 0A 00 00 01; with ip 0 and no SSID it is
     * 81 00 00.
     */
    private byte[] toBytes() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();

        boolean isSsid = this.ip == 0;

        // The high bit of the first byte marks an SSID payload instead of an IP
        byte b = (byte) version;
        if (isSsid)
            b |= (1 << 7);

        data.write(b);
        if (isSsid) {
			if (ssid != null && ssid.length() > 0) {
				// Common prefixes become single characters to shorten the payload; fromBytes
				// expands them again.
				String shortSsid = ssid.replace("DIRECT-OF-", "^")
						.replace("DIRECT-", "~")
						.replace("SuperBeam", "`")
						.replace("Android", "$");
				byte[] ssidBytes = shortSsid.getBytes("US-ASCII");
				// Each length prefix is one byte, so SSID and password lengths must fit in 0 to
				// 255.
				data.write(ssidBytes.length);
				data.write(ssidBytes);

				if (password != null && password.length() > 0) {
					byte[] passwordBytes = password.getBytes("US-ASCII");
					data.write(passwordBytes.length);
					data.write(passwordBytes);
				} else
					data.write(0);
			} else {
				// Two zero lengths give the empty-SSID record the same shape that fromBytes reads.
				data.write(0);
				data.write(0);
			}
		} else
                data.write(ByteBuffer.allocate(4).putInt(ip).array());

        return data.toByteArray();
    }

    public final String toUrl() {
        try {
            // Any failure while building the bytes yields null instead of an exception.
            String str = Base64.encodeBase64URLSafeString(toBytes());
            return "http://qr-link.example/q?" + str;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private String toSharingKey() {
        try {
            byte[] bytes = toBytes();

            // Prepend a character that indicates the length
            String str = KeyCodec.encode(bytes);
            // The leading character records the encoded length, so fromSharingKey can ignore
            // anything appended after it.
            return KeyCodec.lengthChar(str.length()) + str;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static ConnectionInfo fromBytes(byte[] bytes) throws IOException {
        ByteArrayInputStream data = new ByteArrayInputStream(bytes);
        int b = data.read();
        // Mirrors toBytes: bit 7 selects SSID mode and the low seven bits are the version, so 0x81
        // means SSID mode, version 1.
        boolean isSsid = (b & (1 << 7)) > 0;
        int version = b & 0x7f;
        int ip = 0;
        String ssid = null;
        String password = null;
        if (isSsid) {
            int ssidLength = data.read();
			// A zero SSID length skips the password byte, matching the two zeros written for an
			// empty SSID.
			if (ssidLength > 0) {
				byte[] ssidBytes = new byte[ssidLength];
				data.read(ssidBytes);
				ssid = new String(ssidBytes, "US-ASCII");
				ssid = ssid.replace("^", "DIRECT-OF-")
						.replace("~", "DIRECT-")
						.replace("`", "SuperBeam")
						.replace("$", "Android");

				int passwordLength = data.read();
				if (passwordLength > 0) {
					byte[] passwordBytes = new byte[passwordLength];
					data.read(passwordBytes);
					password = new String(passwordBytes, "US-ASCII");
				}
			}
        } else {
            byte[] ipBytes = new byte[4];
            data.read(ipBytes);
            ip = ByteBuffer.wrap(ipBytes).getInt();
        }

        return new ConnectionInfo(version, ip, ssid, password);
    }

    public static ConnectionInfo fromUrl(String url) throws IOException {
        int urlLength = url.length();
        url = url.substring(url.indexOf('?') + 1, url.length()); // Strip the URL
        ConnectionInfo result = null;
        // Without a '?' nothing was stripped and the text is rejected
        if (urlLength != url.length()) {
            byte[] bytes = Base64.decodeBase64(url);
            result = fromBytes(bytes);
        } else
            throw new IllegalArgumentException("SuperBeam message starts with a cool URL and has a big question mark");

        return result;
    }

    public static ConnectionInfo fromSharingKey(String sharingKey) throws IOException {
        // Spaces inserted by toGroupedKey are removed and the key is lower-cased before decoding.
        sharingKey = sharingKey.replace(" ", "");
        sharingKey = sharingKey.toLowerCase();

        // An empty key throws from charAt; a key without its length character plus that many
        // characters returns null.
        int length = KeyCodec.lengthOf(sharingKey.charAt(0));

        ConnectionInfo result = null;
        if (sharingKey.length() > length) {
            // Only characters 1 to length are decoded, so the '0' padding added by toGroupedKey is
            // ignored.
            result = fromBytes(KeyCodec.decode(sharingKey.substring(1, length + 1)));
        }

        return result;
    }

    @Override
    public final String toString() {
        return "VERSION: " + version + "; IP: " + ip + "; SSID: " + ssid;
    }

    public final String toGroupedKey() {

        String key = toSharingKey();
        // Pads with '0' to a multiple of four, then puts a space after every fourth character and
        // trims the last one; a 10-character key abcdefghij becomes abcd efgh ij00.
        if (key.length() % 4 != 0) {
            int charsToPad = 4 - key.length() % 4;
            for (int i = 0; i < charsToPad; i++)
                key += "0";
        }

        String groups = "";
        int groupSize = 4;
        for (int i = 0; i < key.length(); i++) {
            groups += key.charAt(i);
            if ((i + 1) % groupSize == 0)
                groups += " ";
        }
        groups = groups.trim();
        return groups;
    }
}
