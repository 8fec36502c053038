/*
 * Pairs of hooks around each access: the write hooks get the old and the proposed value, and the
 * read hooks get the value being read.
 */
package de.brilaro.property;

/**
 * Told before and after each read and write of a property.
 */
public interface PropertyAccessListener<T> {

    void onBeforeWrite(Property<? extends T> property, T oldValue, T newValue);

    void onAfterWrite(Property<? extends T> property, T oldValue, T newValue);

    void onBeforeRead(Property<? extends T> property, T value);

    void onAfterRead(Property<? extends T> property, T value);
}
