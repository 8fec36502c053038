/*
 * Marks a list or array field of simple values that is written as repeated child elements, with a
 * required flag and an order value.
 */
package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The field (list or array of simple values) is written as child elements named entry, each holding one
 * value as text.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface TextList {
    String entry();

    boolean required() default false;

    int order() default 0;
}
