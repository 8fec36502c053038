/*
 * Read side of one filter setting: a type, a name, an enabled flag and the value read as any
 * primitive type or as a string.
 */
package de.brilaro.cewe.wdyppm.v20141215;

/**
 * A read-only typed value of an image filter's settings.
 */
public interface FilterProperty {
    FilterPropertyType getType();

    String getName();

    boolean isEnabled();

    int getAsInt();

    long getAsLong();

    float getAsFloat();

    double getAsDouble();

    boolean getAsBoolean();

    String getAsString();
}
