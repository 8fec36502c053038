package de.brilaro.property;

/**
 * Provides access to all properties
 */
@Deprecated
public interface PropertiesContainer {

    /**
     * Getter for a subcontract, that is composed into a Properties implementation.
     */
    public <T> T getProperties(Class<T> subContract);

    /**
     * Counterpart of getProperties: stores the given subcontract into the composed Properties
     * implementation.
     */
    public <T> void setProperties(T subContract);

}
