package de.brilaro.property;

import javax.annotation.Nullable;

/**
 * A custom primitive can define serialization rules which are more complex than a JavaBean property can handle.
 * These nodes will be serialized as primitive but they act like being objects.
 *
 * @param <T> the value type of the custom primitive
 */
@Deprecated
public interface CustomPrimitive<T> {
    /**
     * The type which is used for JSON serialization
     *
     * @return the type
     */
    Class<T> getType();

    /**
     * Parses the given text and returns the represented value.
     *
     * @param text the text which must be parsed
     * @return the representation by the object or a null value
     */
    @Nullable
    T parse(String text);

    /**
     * Inverse of parse: turns the value into the text that parse accepts.
     */
    String write(T o);
}
