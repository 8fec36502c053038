/*
 * Wraps SLF4J loggers behind short names: d, w, e and t log at debug, warn, error and trace. An
 * instance keeps one logger for a class and is made through getLogger; the static overloads look
 * up the logger for the given class on every call and delegate straight to it. The varargs warn
 * overload first joins its arguments into a single message.
 */
package de.brilaro.core.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** API Wrapper lib. */
public class Log {
    /**
     * Set once in the constructor; every instance method logs through it.
     */
    private final org.slf4j.Logger mLogger;
    
    /**
     * Private, so instances come only from getLogger.
     */
    private Log(final Class<?> log) {
        mLogger = LoggerFactory.getLogger(log);
    }

    public void d(final String msg) {
        mLogger.debug(msg);
    }

    public void w(final String msg) {
        mLogger.warn(msg);
    }

    public void e(final String msg) {
        mLogger.error(msg);
    }

    public void t(final String msg) {
        mLogger.trace(msg);
    }

    public void t(final String msg, final Throwable tr) {
        mLogger.trace(msg, tr);
    }

    /**
     * Builds a new wrapper on each call; nothing is cached here.
     */
    public static Log getLogger(final Class<?> loggingClass) {
        return new Log(loggingClass);
    }

    public static void d(final Class<?> loggingClass, final String msg) {
        final org.slf4j.Logger logger = LoggerFactory.getLogger(loggingClass);
        logger.debug(msg);
    }

    public static void d(final Class<?> loggingClass, final String msg, final Throwable e) {
        final org.slf4j.Logger logger = LoggerFactory.getLogger(loggingClass);
        logger.debug(msg, e);
    }

    public static void w(final Class<?> loggingClass, final String msg) {
        final org.slf4j.Logger logger = LoggerFactory.getLogger(loggingClass);
        logger.warn(msg);
    }

    public static void w(final Class<?> loggingClass, final String msg, final Throwable e) {
        final org.slf4j.Logger logger = LoggerFactory.getLogger(loggingClass);
        logger.warn(msg, e);
    }

    /**
     * Arguments are joined with no separator, so w(C.class, "a", 1) logs "a1".
     */
    public static void w(final Class<?> loggingClass, final Object... msg) {
        final org.slf4j.Logger logger = LoggerFactory.getLogger(loggingClass);
        logger.warn(toString(msg));
    }

    public static void e(final Class<?> loggingClass, final String msg) {
        final org.slf4j.Logger logger = LoggerFactory.getLogger(loggingClass);
        logger.error(msg);
    }

    public static void e(final Class<?> loggingClass, final String msg, final Throwable e) {
        final org.slf4j.Logger logger = LoggerFactory.getLogger(loggingClass);
        logger.error(msg, e);
    }

    /**
     * Same output as the (class, msg, throwable) overload; only the argument order differs.
     */
    public static void e(final Class<?> loggingClass, final Throwable e, final String msg) {
        final org.slf4j.Logger logger = LoggerFactory.getLogger(loggingClass);
        logger.error(msg, e);
    }

    public static void e(final Class<?> loggingClass, final Throwable e) {
        final org.slf4j.Logger logger = LoggerFactory.getLogger(loggingClass);
        // Passes an empty message, so the throwable and its stack trace carry all the content.
        logger.error("", e);
    }

    public static void t(final Class<?> loggingClass, final String msg) {
        final org.slf4j.Logger logger = LoggerFactory.getLogger(loggingClass);
        logger.trace(msg);
    }

    /** Concatenates the string forms of all non-null elements. */
    private static String toString(final Object[] myStrings) {
        // Reached when the varargs array itself is passed as null.
        if (myStrings == null) {
            return "";
        }
        final int length = myStrings.length;
        if (length == 0) {
            return "";
        }
        // A single element is returned as its own toString, without building a StringBuilder.
        if (length == 1) {
            if (myStrings[0] == null) {
                return "";
            }
            return myStrings[0].toString();
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Null elements are skipped rather than written as "null", so ("x", null, "y") yields
            // "xy".
            if (myStrings[i] != null) {
                sb.append(myStrings[i].toString());
            }
        }
        return sb.toString();
    }
}
