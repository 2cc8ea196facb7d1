/*
 * Applies a repeating-key XOR to the start of a byte array, using the SHA-1 digest of a
 * whitespace-stripped key string as the key. Stripping spaces, tabs, carriage returns and newlines
 * means keys that differ only in those characters give the same digest.
 */
package com.calrovio.epub.reader.util;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class XorKeyCodec {
    // remove whitespace characters from string
    public static String stripWhitespace(String str) {
        String ret = "";

        for (int i = 0; i < str.length(); i++) {
            if(str.charAt(i) != ' ' && str.charAt(i) != '\t' && str.charAt(i) != '\r' && str.charAt(i) != '\n') {
                ret += str.charAt(i);
            }
        }

        return ret;
    }

    // xor the first 1040 bytes with the SHA-1 of the key
    public static  byte[] xorWithKey(byte[] str, String keystr) {
        String key = XorKeyCodec.stripWhitespace(keystr);

        byte[] sha = null;

        try {
            sha = Checksums.sha1OfString(key);
        } catch (NoSuchAlgorithmException nsae) {
        } catch (UnsupportedEncodingException encodingException) {
        }

        byte[] decoded = str.clone();

        int len = 1040;

        if (str.length < len) {
            len = str.length;
        }

        for (int i = 0, c = 0; i < len; i++) {
            decoded[i] = (byte)(str[i] ^ sha[c]);
            if (++c >= 20) {
                c = 0;
            }
        }

        return decoded;
    }
}
