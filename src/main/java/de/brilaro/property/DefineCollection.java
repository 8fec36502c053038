/*
 * Runtime-retained annotation that makes a contract method's property start as a new empty
 * ArrayList, even when its return type is not a PropertyList.
 */
package de.brilaro.property;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A collection property; it starts as an empty list.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface DefineCollection {

    Relevance relevance() default Relevance.PUBLIC;
}
