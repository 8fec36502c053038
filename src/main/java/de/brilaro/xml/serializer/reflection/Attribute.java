/*
 * Runtime-retained field annotation that ASAttribute copies into an AAttributeInformation,
 * including name, required flag, datePattern, chars and boolNumber.
 */
package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * provides an xml attribute
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Attribute {
    String name() default "";

    boolean required() default false;

    String datePattern() default "";

    int chars() default -1;

    boolean boolNumber() default false;
}
