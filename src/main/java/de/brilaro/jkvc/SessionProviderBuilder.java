/*
 * Single step that turns collected configuration into a registered provider.
 */
package de.brilaro.jkvc;

/**
 * Configures a store and registers its provider under a unit name with the {@link SessionManager}.
 */
public interface SessionProviderBuilder {

    SessionProvider register(String unit) throws KVCException;
}
