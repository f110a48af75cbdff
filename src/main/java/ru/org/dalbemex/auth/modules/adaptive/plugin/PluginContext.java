package ru.org.dalbemex.auth.modules.adaptive.plugin;

import ru.org.dalbemex.auth.modules.adaptive.persistence.Session;

/**
 * The values a stored sign-in holds for each plugin.
 */
public class PluginContext {
    final Session session;

    public PluginContext(Session session) {
        this.session = session;
    }

    public Object getValue(Class<?> plugin) {
        return session.extra == null ? null : session.extra.get(plugin.getName());
    }
}
