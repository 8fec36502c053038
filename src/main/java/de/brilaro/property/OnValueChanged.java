package de.brilaro.property;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that this method is a lifecycle callback of a Runtime when
 * the value of the given properties has changed.
 */
@Deprecated
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface OnValueChanged {
    /**
     * The names of the properties which are watched.
     */
    String[] value();
}
