/*
 * Collects a user's live sessions by asking the persistence store for every session id under uuid
 * and resolving each one into a Session.
 */
package ru.org.dalbemex.rest;

import com.iplanet.dpro.session.Session;
import com.iplanet.dpro.session.SessionException;
import com.iplanet.dpro.session.SessionID;

import java.util.HashSet;
import java.util.Set;

import org.forgerock.guice.core.InjectorHolder;
import org.forgerock.openam.session.service.access.persistence.SessionPersistenceStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The live OpenAM sessions of a user.
 */
public class SessionList {
    static final Logger logger = LoggerFactory.getLogger(SessionList.class);

    public static Set<Session> getSessions(String uuid) {
        Set<Session> res = new HashSet<Session>();
        try {
            // An id that cannot be resolved is skipped with a debug message; a failure of the
            // whole lookup logs a warning and returns whatever was gathered, so the result is
            // never null.
            for (String sid : InjectorHolder.getInstance(SessionPersistenceStore.class).getAllSessionsByUUID(uuid).keySet()) {
                try {
                    res.add(Session.getSession(new SessionID(sid)));
                } catch (SessionException e) {
                    logger.debug("{}: {}", uuid, e.toString());
                }
            }
        } catch (SessionException e) {
            logger.warn("{}: {}", uuid, e.toString());
        }
        return res;
    }
}
