package de.brilaro.property;

import javax.annotation.Nullable;

/**
 * Marker trait, if this is initially declared or has been assigned a value whose types are preserved. This is commonly
 * utilised for struct types with base types (e.g. annotations) to ensure a type safe deserialization.
 */
public interface PropertyWithType<T> extends PropertyRead<T> {

    /**
     * Returns the declared class, either explicitly or implicitly set by the set method,
     * e.g. <code>property.set(array.getClass())</code>
     * is <code>int[]</code>.
     */
    Class<?> getDeclaredClass();

    /**
     * May be null.
     */
    @Nullable
    Class<?> getWrappedClass();
}
