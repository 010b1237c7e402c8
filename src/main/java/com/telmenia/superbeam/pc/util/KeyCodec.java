package com.telmenia.superbeam.pc.util;

import java.util.Locale;

import org.apache.commons.codec.binary.Base32;

/**
 * The sharing key's alphabet: lower-case Base32 without padding, its length told by one base-36
 * digit.
 */
public final class KeyCodec {

    private static final Base32 BASE32 = new Base32();

    private KeyCodec() {
    }

    public static String encode(byte[] bytes) {
        return BASE32.encodeAsString(bytes).replace("=", "").toLowerCase(Locale.ENGLISH);
    }

    public static byte[] decode(String key) {
        return BASE32.decode(key.toUpperCase(Locale.ENGLISH));
    }

    public static char lengthChar(int length) {
        return Character.forDigit(length, 36);
    }

    public static int lengthOf(char c) {
        return Character.digit(c, 36);
    }
}
