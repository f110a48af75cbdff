package ru.org.dalbemex.oauth.selfcare.data;

/**
 * One scope and the text the consent page shows for it.
 */
public class Scope {
    final String description;

    public Scope(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
