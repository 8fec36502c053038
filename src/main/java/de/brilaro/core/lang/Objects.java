/*
 * Static helpers for null-safe equality, walking a throwable's cause chain, stack-trace text,
 * hashing Hashables and destroying Destroyables. The cause-chain searches all share one step
 * function, which ends the walk at null or at a throwable that is its own cause. Destroy failures
 * are either rethrown or logged, chosen by the caller.
 */
package de.brilaro.core.lang;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for objects and throwables.
 */
public final class Objects {

    private static final Logger log = LoggerFactory.getLogger(Objects.class);

    private Objects() {
    }

    public static boolean equals(Object a, Object b) {
        // Identity comes first, so two nulls count as equal. Otherwise a's own equals decides, and
        // a null a with a non-null b gives false.
        return a == b || (a != null && a.equals(b));
    }

    public static boolean nonNull(Object obj) {
        return obj != null;
    }

    public static <T> T requireNonNull(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }

    public static <T> T requireNonNull(T obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
        return obj;
    }

    /**
     * True if the throwable or one of its causes is an instance of the given class.
     */
    public static boolean traceContains(Throwable t, Class<? extends Throwable> clazz) {
        return getInTrace(t, clazz) != null;
    }

    /**
     * True if the throwable or one of its causes is of the class with the given name (or a subclass of it).
     */
    public static boolean traceContains(Throwable t, String className) {
        // The walk covers each cause and every superclass of it, compared by fully qualified name.
        // A subclass therefore matches its parent's name.
        for (Throwable c = t; c != null; c = next(c)) {
            for (Class<?> k = c.getClass(); k != null; k = k.getSuperclass()) {
                if (k.getName().equals(className)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True if the message of the throwable or of one of its causes contains the text.
     */
    public static boolean traceContainsMessage(Throwable t, String text) {
        for (Throwable c = t; c != null; c = next(c)) {
            // Causes with a null message are skipped and do not end the search.
            String msg = c.getMessage();
            if (msg != null && msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first throwable in the cause chain which is an instance of the class, or null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Throwable> T getInTrace(Throwable t, Class<T> clazz) {
        // The first match wins, so the outermost matching throwable is returned, not the root
        // cause.
        for (Throwable c = t; c != null; c = next(c)) {
            if (clazz.isInstance(c)) {
                return (T) c;
            }
        }
        return null;
    }

    private static Throwable next(Throwable t) {
        // A throwable reporting itself as its own cause ends the chain here, so the walk does not
        // repeat it.
        Throwable cause = t.getCause();
        return cause == t ? null : cause;
    }

    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * The stack of the calling thread.
     */
    public static String getStackTrace() {
        // A fresh Throwable records the calling thread's stack at this point. Its first printed
        // line carries the message "stack trace".
        return getStackTrace(new Throwable("stack trace"));
    }

    public static HashCalculator getHashCalculator() {
        return new HashCalculator();
    }

    public static String getHash(Hashable hashable) {
        // The Hashable's contribution is tag 8 followed by its own values. The result is the
        // 40-character hex SHA-1.
        return getHashCalculator().update(hashable).getHash();
    }

    /**
     * Destroys the object; with quiet, a failure is logged instead of thrown.
     */
    public static void destroy(Destroyable destroyable, boolean quiet) {
        // A null destroyable is a no-op.
        if (destroyable == null) {
            return;
        }
        try {
            destroyable.destroy();
        } catch (Exception e) {
            if (!quiet) {
                // When not quiet, runtime exceptions are rethrown as they are and checked ones are
                // wrapped in a RuntimeException.
                throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
            }
            // When quiet, the failure is only logged at warn level and the method returns
            // normally.
            log.warn("destroy failed", e);
        }
    }
}
