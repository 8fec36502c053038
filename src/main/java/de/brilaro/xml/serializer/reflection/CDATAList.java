package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A list whose entries are written as CDATA.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CDATAList {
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
