package de.torviria.xsvg;

public final class CeWeComposedSVG$_CC {
    /**
     * Forwards to the implementation's own deepCopy, so a CeWeComposedSVG copy is returned even
     * where only a CeWeSVGDocument is asked for.
     */
    public static CeWeSVGDocument $default$deepCopy(CeWeComposedSVG ceWeComposedSVG) {
        return ceWeComposedSVG.deepCopy();
    }
}
