package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.InvalidBooleanException;

/**
 * In style.xml boolean values are handled as string.
 * Allowed are any of {@link #sTrueValues} and {@link #sFalseValues}.
 * If the attribute is missed, the default value for the corresponding field will be used.
 */
public class XMLBoolean {
    /**
     * Values for xml true
     */
    private static String[] sTrueValues = new String[] {"true","yes","1"};
    /**
     * Values for xml false
     */
    private static String[] sFalseValues = new String[] {"false","no","0"};

    /**
     * Converts a string value into a boolean.
     * @param value The string that represents a boolean value
     * @return The boolean value of the string.
     */
    public static boolean parseBoolean(String value) throws InvalidBooleanException{
        for(String s : sTrueValues){
            if(s.equals(value)){
                return true;
            }
        }
        for(String s: sFalseValues){
            if(s.equals(value)){
                return false;
            }
        }
        throw new InvalidBooleanException(value);
    }

    /**
     * Converts a string value into a boolean.
     * @param value The string that represents a boolean value
     * @return The boolean value of the string. If value is null or empty, defaultValue will be returned.
     */
    public static boolean parseBoolean(String value, boolean defaultValue) throws InvalidBooleanException{
        // Only null or empty gives the default; whitespace is parsed and therefore throws.
        if(value == null || value.isEmpty()){
            return defaultValue;
        } else{
            return parseBoolean(value);
        }
    }
}
