package ru.org.dalbemex.auth.modules;

import com.iplanet.am.util.SystemProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Linked accounts: login target ("/realm" or "/realm&service=chain") to account type, from the
 * setting ru.org.dalbemex.auth.modules.Idm2Idm.org2type ("target=type,target=type").
 */
public class Idm2Idm {
    public static final Map<String, String> org2type = new HashMap<String, String>();

    static {
        for (String pair : SystemProperties.get(Idm2Idm.class.getName().concat(".org2type"), "").split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) org2type.put(kv[0].trim(), kv[1].trim());
        }
    }
}
