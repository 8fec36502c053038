// Stand-in for the native (Go, gomobile-bound) std library behind de.brilaro.cewe.vfs: static entry points.
package de.brilaro.cewe.std;

public final class Std {
    private static final Context BACKGROUND = new Context("background");

    private Std() {
    }

    /** The context that is never cancelled. */
    public static Context background() {
        return BACKGROUND;
    }
}
