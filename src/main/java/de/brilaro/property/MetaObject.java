package de.brilaro.property;

import javax.annotation.Nullable;

/**
 * A {@link MetaObject} should support at least a string indexed put and get capability.
 */
public interface MetaObject {
    /**
     * Returns null when no value is stored under the key.
     */
    @Nullable
    Object get(Object key);

    /**
     * Returns the value previously stored under the key, or null.
     */
    @Nullable
    Object put(Object key, @Nullable Object o);
}
