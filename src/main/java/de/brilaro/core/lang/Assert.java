/*
 * Static checks that throw AssertionFailedError when a condition does not hold; the class cannot
 * be instantiated.
 */
package de.brilaro.core.lang;

/**
 * Runtime assertions which throw {@link AssertionFailedError}.
 */
public final class Assert {

    private Assert() {
    }

    /**
     * Extends Error rather than Exception, so a catch (Exception e) block does not intercept a
     * failed check.
     */
    public static class AssertionFailedError extends Error {
        private static final long serialVersionUID = 1L;

        public AssertionFailedError() {
        }

        public AssertionFailedError(String message) {
            super(message);
        }
    }

    public static void fail() {
        throw new AssertionFailedError();
    }

    public static void fail(String message) {
        throw new AssertionFailedError(message);
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            fail();
        }
    }

    public static void assertTrue(String message, boolean condition) {
        if (!condition) {
            fail(message);
        }
    }

    public static void assertNotNull(String message, Object o) {
        if (o == null) {
            fail(message);
        }
    }

    public static void assertEquals(String message, Object expected, Object actual) {
        // The failure message shows both values: assertEquals("size", 2, 3) fails with "size
        // expected:<2> but was:<3>".
        if (!Objects.equals(expected, actual)) {
            fail(message + " expected:<" + expected + "> but was:<" + actual + ">");
        }
    }
}
