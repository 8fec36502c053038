/*
 * Marks a class for the reflection XML serializer and stays readable at runtime; marshall uses the
 * name for the element and falls back to the simple class name when it is empty.
 */
package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as (un)marshallable; name is the element name it is written as by
 * {@link XMLMarshaller#marshall(Object)}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Root {
    String name() default "";
}
