/*
 * A mutable header name and value pair; the no-argument constructor lets JSON mapping build it
 * when a stored Session is read back.
 */
package ru.org.dalbemex.auth.modules.adaptive.persistence;

/**
 * One request header.
 */
public class Entry {
    public String key;
    public String value;

    public Entry() { }

    public Entry(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
