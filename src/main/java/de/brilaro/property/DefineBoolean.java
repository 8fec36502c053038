/*
 * Runtime-retained annotation on contract methods; Properties returns value as the default and
 * turns range into the property's Range.
 */
package de.brilaro.property;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A boolean property with its default value and allowed values.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface DefineBoolean {

    // JUST_TRUE and JUST_FALSE each allow a single value; TRUE_AND_FALSE accepts any Boolean but
    // not null.
    enum RangeBoolean {
        TRUE_AND_FALSE,
        JUST_TRUE,
        JUST_FALSE
    }

    boolean value();

    RangeBoolean range() default RangeBoolean.TRUE_AND_FALSE;

    Relevance relevance() default Relevance.PUBLIC;
}
