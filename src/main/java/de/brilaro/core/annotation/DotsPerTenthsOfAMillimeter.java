package de.brilaro.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a value given in the unit "DotsPerTenthsOfAMillimeter".
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface DotsPerTenthsOfAMillimeter {
}
