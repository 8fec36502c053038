/*
 * Runtime field annotation read by ASCDATA, which copies only its required flag.
 */
package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * provides a CDATA tag
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CDATA {
    boolean required() default false;
}
