/*
 * Releases held resources on destroy and reports whether that has happened.
 */
package com.brilaro.wdg;

/**
 * Something holding resources which are released by {@link #destroy()}.
 */
public interface IDestroyable {
    void destroy();

    boolean isDestroyed();
}
