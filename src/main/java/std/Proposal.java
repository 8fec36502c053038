package std;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an API that is a proposal and may still change.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface Proposal {
}
