/*
 * Returns the lowercase hex digest of a byte array under a named algorithm; an unknown algorithm
 * name comes back as an unchecked exception. SHA-256 gives 64 characters, which Stat and User cut
 * to the first 16.
 */
package ru.org.dalbemex.crypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

public class Hash {
    /**
     * Lowercase hex digest of data, e.g. get(bytes, "SHA-256").
     */
    public static String get(byte[] data, String algorithm) {
        try {
            return Hex.encodeHexString(MessageDigest.getInstance(algorithm).digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
