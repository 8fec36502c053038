/*
 * Maps an XML attribute string to the constant of an IXMLEnum enum whose xmlString equals it,
 * finding the constants by calling the enum's static values() method through reflection. One
 * overload throws UnknownEnumException when nothing matches, the other returns a default the
 * caller supplies. Reflection failures are rethrown as unchecked RuntimeException.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class XMLEnum {
    public static<T extends IXMLEnum> T fromXml(String s, Class<T> clazz) throws UnknownEnumException {
        try {
            Method m = clazz.getDeclaredMethod("values");
            // values() is static, so the invoke target is ignored; equals is called on each
            // constant's string, so a null s simply matches nothing.
            Object objValues = m.invoke(clazz);
            T[] tValues = (T[]) objValues;
            for(T t : tValues){
                if(t.xmlString().equals(s)){
                    return t;
                }
            }
            // The message joins the class name and the unmatched value, e.g. the enum's full name
            // followed by ".blink".
            throw new UnknownEnumException(String.format("%s.%s", clazz.getName(), s));
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    public static<T extends IXMLEnum> T fromXml(String s, Class<T> clazz, T defaultValue) throws UnknownEnumException {
        try {
            Method m = clazz.getDeclaredMethod("values");
            Object objValues = m.invoke(clazz);
            T[] tValues = (T[]) objValues;
            for(T t : tValues){
                if(t.xmlString().equals(s)){
                    return t;
                }
            }
            // Unlike the overload above, a missing match, including a null s, yields defaultValue
            // instead of an exception.
            return defaultValue;
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    interface IXMLEnum {
        String xmlString();
    }
}
