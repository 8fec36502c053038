/*
 * Runtime-retained annotation on contract methods; Properties boxes value as the default and turns
 * min and max into a RangeInt.
 */
package de.brilaro.property;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An integer property with its default value and range.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface DefineInteger {

    int value();

    // By default min and max span the whole int range.
    int min() default Integer.MIN_VALUE;

    int max() default Integer.MAX_VALUE;

    Relevance relevance() default Relevance.PUBLIC;
}
