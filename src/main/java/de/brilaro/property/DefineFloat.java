/*
 * Runtime-retained annotation on contract methods; Properties returns value as the default and
 * turns min and max into a RangeNumber.
 */
package de.brilaro.property;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A float property with its default value and range.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface DefineFloat {

    float value();

    // The default lower bound is the most negative finite float, not Float.MIN_VALUE, which is the
    // smallest positive one.
    float min() default -Float.MAX_VALUE;

    float max() default Float.MAX_VALUE;

    Relevance relevance() default Relevance.PUBLIC;
}
