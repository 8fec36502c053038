/*
 * Runtime-retained annotation on contract methods; Properties passes value to Enum.valueOf on the
 * declared enum type, so it must match a constant's name exactly.
 */
package de.brilaro.property;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An enum property with the name of its default constant.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface DefineEnum {

    String value();

    Relevance relevance() default Relevance.PUBLIC;
}
