/*
 * Static registry from unit names to providers, shared by the whole process; builders register
 * into it and callers open sessions through createSession. A ConcurrentHashMap lets registration
 * and lookup run from any thread without further locking.
 */
package de.brilaro.jkvc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registered session providers by unit name.
 */
public final class SessionManager {

    private static final Map<String, SessionProvider> sProviders = new ConcurrentHashMap<>();

    private SessionManager() {
    }

    /**
     * Registering a unit again replaces its provider without closing the old one.
     */
    public static void registerSessionProvider(SessionProvider provider, String unit) {
        sProviders.put(unit, provider);
    }

    public static boolean hasSessionProvider(String unit) {
        return sProviders.containsKey(unit);
    }

    /**
     * The provider of the unit.
     *
     * @throws KVCException if no provider is registered for it
     */
    public static SessionProvider getSessionProvider(String unit) throws KVCException {
        SessionProvider p = sProviders.get(unit);
        if (p == null) {
            throw new KVCException("no session provider registered for " + unit);
        }
        return p;
    }

    public static Session createSession(String unit) throws KVCException {
        return getSessionProvider(unit).createSession();
    }

    /**
     * Flushes every provider; the first failure is thrown after all were tried.
     */
    public static void flushAll() throws KVCException {
        // Errors are collected so one failing provider does not keep the others from being
        // flushed; every error but the first is dropped.
        List<KVCException> errors = new ArrayList<>();
        for (SessionProvider p : sProviders.values()) {
            try {
                p.flush();
            } catch (KVCException e) {
                errors.add(e);
            }
        }
        if (!errors.isEmpty()) {
            throw errors.get(0);
        }
    }
}
