/*
 * Runtime field annotation read by ASElement, whose order value sorts the field among its class's
 * annotated fields.
 */
package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * provides an xml element
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Element {
    String name() default "";

    boolean required() default false;

    int order() default 0;
}
