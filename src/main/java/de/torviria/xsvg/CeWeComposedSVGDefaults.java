/*
 * Static helper giving composed SVGs a default deep copy that forwards to the composed document's
 * own.
 */
package de.torviria.xsvg;

public final class CeWeComposedSVGDefaults {
    /**
     * Forwards to the implementation's own deepCopy, so a CeWeComposedSVG copy is returned even
     * where only a CeWeSVGDocument is asked for.
     */
    public static CeWeSVGDocument defaultDeepCopy(CeWeComposedSVG svg) {
        return svg.deepCopy();
    }
}
