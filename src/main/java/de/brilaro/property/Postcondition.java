package de.brilaro.property;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares predicates which are checked automatically.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Postcondition {
    /**
     * The predicate classes to check. The provided classes must implement the {@link Predicate} interface.
     */
    Class[] value();
}
