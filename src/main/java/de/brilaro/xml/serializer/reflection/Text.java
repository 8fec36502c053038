/*
 * Marks a field as its class's element text, with a flag for required content and an optional
 * pattern for dates.
 */
package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The field is the text content of the class's element (at most one per class).
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Text {
    boolean required() default false;

    String datePattern() default "";
}
