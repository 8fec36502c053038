package com.brilaro.wdg;

/**
 * An object whose destroy() can be switched off temporarily, e.g. while a filter stack passes it around.
 */
public interface DestroyableInterceptor {
    /**
     * @param destroyable false turns destroy() into a no-op until set to true again
     */
    void setDestroyable(boolean destroyable);
}
