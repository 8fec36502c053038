/*
 * Keeps two kinds of shared memory: named plain-object maps for any caller, and one MemSession per
 * registered unit that every createSession call hands out. Because that session is shared, nothing
 * is pooled; flush has nothing to write, and closing the provider empties the session through
 * removeAll.
 */
package de.brilaro.jkvc.mem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.jkvc.SessionProvider;
import de.brilaro.jkvc.SessionProviderBuilder;

/**
 * Registers a store kept in memory; all sessions of a unit share its data.
 */
public class MemSessionProviderBuilder implements SessionProviderBuilder {

    private static final Map<String, Map<String, Object>> sMaps = new ConcurrentHashMap<>();

    /**
     * A process-wide map of plain objects for the name (created on first use).
     */
    public static Map<String, Object> getMap(String name) {
        Map<String, Object> m = sMaps.get(name);
        if (m == null) {
            // Double-checked creation: the get without a lock serves existing maps, and the
            // recheck under the lock makes sure two threads asking for a new name end up with the
            // same map.
            synchronized (sMaps) {
                m = sMaps.get(name);
                if (m == null) {
                    m = new ConcurrentHashMap<>();
                    sMaps.put(name, m);
                }
            }
        }
        return m;
    }

    @Override
    public SessionProvider register(String unit) throws KVCException {
        // Each register call starts a new, empty session, so registering a unit again leaves the
        // earlier session's data unreachable through that unit.
        final MemSession session = new MemSession();
        SessionProvider provider = new SessionProvider() {
            @Override
            public Session createSession() {
                return session;
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
                session.removeAll();
            }
        };
        SessionManager.registerSessionProvider(provider, unit);
        return provider;
    }
}
