package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * represents the Inner Text of a Element without the Tag. So, it represents only the
 * inner Text of a Element
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface InnerElementText {
    boolean required() default false;

    String name() default "";

    /**
     * Defaults to true, unlike the other flags.
     */
    boolean ignoreEmpty() default true;

    /**
     * Defaults to Integer.MAX_VALUE, so this field sorts after every field with a normal order.
     */
    int order() default Integer.MAX_VALUE;
}
