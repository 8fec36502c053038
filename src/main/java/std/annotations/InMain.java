package std.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a method or type that must be called on the main (UI) thread.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface InMain {
}
