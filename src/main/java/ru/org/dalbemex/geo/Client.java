/*
 * Looks up an address in a MaxMind city database that is opened once, when the class loads. get
 * answers with a map of the country's ISO code, the city name, latitude and longitude. A blank
 * address, an unopened database or any lookup failure gives null.
 */
package ru.org.dalbemex.geo;

import com.iplanet.am.util.SystemProperties;
import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.model.CityResponse;

import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Location of an address from the MaxMind city database named by the setting
 * ru.org.dalbemex.geo.Client.database; null when it is unset or knows nothing of the address.
 */
public class Client {
    static final Logger logger = LoggerFactory.getLogger(Client.class);
    /**
     * A later change of the setting has no effect while this class stays loaded.
     */
    static DatabaseReader reader = open(SystemProperties.get(Client.class.getName().concat(".database")));

    /**
     * A blank path, or an open that fails and is logged, yields null, which makes every get return
     * null.
     */
    static DatabaseReader open(String file) {
        if (StringUtils.isBlank(file)) return null;
        try {
            return new DatabaseReader.Builder(new File(file)).build();
        } catch (Exception e) {
            logger.error("open {}", file, e);
            return null;
        }
    }

    public static Object get(String ip) {
        if (reader == null || StringUtils.isBlank(ip)) return null;
        try {
            // InetAddress.getByName resolves a host name first if one is passed instead of an
            // address; addresses missing from the database and resolution errors both end in the
            // catch below.
            CityResponse city = reader.city(InetAddress.getByName(ip));
            Map<String, Object> res = new HashMap<String, Object>();
            res.put("country", city.getCountry().getIsoCode());
            res.put("city", city.getCity().getName());
            res.put("latitude", city.getLocation().getLatitude());
            res.put("longitude", city.getLocation().getLongitude());
            return res;
        } catch (Exception e) {
            // Misses are logged only at debug level and answered with null.
            logger.debug("{}: {}", ip, e.toString());
            return null;
        }
    }
}
