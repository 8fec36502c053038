package de.brilaro.property;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A discriminator defines the polymorphic dispatch to a sub type.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Discriminator {
    /**
     * The property, which is checked to select the sub type.
     */
    String field();

    /**
     * The value to check this sub type against.
     */
    String value();
}
