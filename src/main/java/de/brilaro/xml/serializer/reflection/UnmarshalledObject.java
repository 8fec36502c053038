/*
 * Callback for objects that must act once unmarshalling has filled all their fields.
 */
package de.brilaro.xml.serializer.reflection;

/**
 * Told by the {@link XMLUnmarshaller} when all its fields have been read.
 */
public interface UnmarshalledObject {
    void unmarshalComplete();
}
