package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A list which contains Object of similar Type
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ElementList {
    /**
     * Required, since there is no default; it names each list entry.
     */
    String entry();

    boolean required() default false;

    /**
     * Lower values sort earlier among the class's fields.
     */
    int order() default 0;
}
