package de.brilaro.cewe.wdyppm.v20141215;

/**
 * Property that can also be written; only the boolean and float setters are part of the contract.
 */
public interface SettableFilterProperty extends FilterProperty {
    /**
     * Sets a boolean value to this property
     * 
     * @param value
     */
    void setAsBoolean(boolean value);

    /**
     * Sets a float value to this property
     * 
     * @param value
     */
    void setAsFloat(float value);

}
