/*
 * A runtime-retained method annotation marking buffered bus calls. Its attributes set how long a
 * caller waits for the result.
 */
package de.brilaro.core.mbus.meta;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * A bus method whose calls are kept until a service instance is registered; the caller waits for the result
 * at most {@link #timeout()} (0: without limit).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BufferedInvocation {

    /**
     * A value of 0 means the caller waits without a limit.
     */
    long timeout() default 0;

    /**
     * Unit of the timeout value, defaulting to milliseconds.
     */
    TimeUnit timeunit() default TimeUnit.MILLISECONDS;
}
