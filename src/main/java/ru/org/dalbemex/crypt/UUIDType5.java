/*
 * Builds a name-based UUID by hashing, with SHA-1, the namespace's 16 bytes followed by the name's
 * UTF-8 bytes, then setting the version and variant bits. The same namespace and name always give
 * the same UUID.
 */
package ru.org.dalbemex.crypt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * RFC 4122 version 5 (SHA-1) name based UUID.
 */
public class UUIDType5 {
    public static final UUID NAMESPACE_OID = UUID.fromString("6ba7b812-9dad-11d1-80b4-00c04fd430c8");

    public static UUID nameUUIDFromNamespaceAndString(UUID namespace, String name) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(ByteBuffer.allocate(16).putLong(namespace.getMostSignificantBits()).putLong(namespace.getLeastSignificantBits()).array());
            ByteBuffer hash = ByteBuffer.wrap(sha1.digest(name.getBytes(StandardCharsets.UTF_8)));
            // The digest has 20 bytes, and only the first 16 are read. Clearing bits 12–15 and
            // setting 0x5 there puts 5 as the first digit of the third group, as in
            // xxxxxxxx-xxxx-5xxx-….
            long msb = (hash.getLong() & ~0xf000L) | 0x5000L;             // version 5
            // Forces the top two bits to binary 10, so the fourth group starts with 8, 9, a or b.
            long lsb = (hash.getLong() & ~(0xc0L << 56)) | (0x80L << 56); // IETF variant
            return new UUID(msb, lsb);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
