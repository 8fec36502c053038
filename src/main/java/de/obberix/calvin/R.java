package de.obberix.calvin;

/**
 * Stub class which represents the generated {@code R.java} resource class.
 */
public final class R {
    private R() {
        // empty
    }

    public static final class string {
        public static final int app_name = 0x7f12006f;
        private string() {
            // empty
        }
    }
}
