/*
 * JAXB root element holding the device-code response fields, all public and nullable.
 */
package ru.org.dalbemex.oauth.v2.data;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DeviceCode {
    public String  device_code,user_code,verification_url;
    public Long expires_in;
    public Integer interval;
}
