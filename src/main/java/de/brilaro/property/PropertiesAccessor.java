package de.brilaro.property;

import javax.annotation.Nullable;

import std.Function;

/**
 * Gives name-based access to the properties of an object.
 */
public interface PropertiesAccessor {
    /**
     * Invokes the function for each property; the meaning of the Boolean result is defined by
     * implementations.
     */
    public void forEach(Function<Boolean, Property> property);
    /**
     * Returns the real backing property.
     *
     * @param name the name of the property
     * @return the property or null
     */
    @Nullable
    public Property<?> getProperty(String name);
}
