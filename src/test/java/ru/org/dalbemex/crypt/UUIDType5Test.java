package ru.org.dalbemex.crypt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UUIDType5Test {
    @Test
    public void givesTheRfc4122NameBasedSha1Uuid() {
        // uuid.uuid5(uuid.NAMESPACE_OID, "app@clients@alice") in Python
        assertEquals("bb5f3f7e-f54b-59d0-aa5f-302e6607d890",
                UUIDType5.nameUUIDFromNamespaceAndString(UUIDType5.NAMESPACE_OID, "app@clients@alice").toString());
    }
}
