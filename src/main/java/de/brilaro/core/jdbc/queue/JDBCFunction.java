/*
 * Work applied to a JDBC object; apply may throw any exception.
 */
package de.brilaro.core.jdbc.queue;

/**
 * Work on a JDBC object, run by a {@link JDBCExecutor}.
 */
public interface JDBCFunction<I, O> {

    O apply(I input) throws Exception;
}
