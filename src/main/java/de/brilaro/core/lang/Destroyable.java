/*
 * An interface for objects whose held resources are released by one call.
 */
package de.brilaro.core.lang;

/**
 * An object holding resources which are released by {@link #destroy()}.
 */
public interface Destroyable {

    void destroy() throws Exception;

    boolean isDestroyed();
}
