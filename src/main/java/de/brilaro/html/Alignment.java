/*
 * Holds a block's alignment as one Mode constant, left by default, read from and written back to
 * the align attribute's text.
 */
package de.brilaro.html;

import de.brilaro.html.BlockElement.InlineElementLayouter.Mode;

import java.util.Locale;

/**
 * The "align" attribute of a block: its horizontal (and vertical) alignment, e.g. "left", "center", "justify" or
 * "bottom_right".
 */
public class Alignment {
    private Mode mMode = Mode.LEFT;

    /**
     * Reads the attribute value; an empty or unknown value leaves the alignment unchanged.
     */
    public void parse(String value) {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        // Normalises the value to a constant name; for example, a value of bottom-right is looked
        // up as BOTTOM_RIGHT.
        String v = value.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        for (Mode m : Mode.values()) {
            if (m.name().equals(v)) {
                mMode = m;
                return;
            }
        }
    }

    public Mode getMode() {
        return mMode;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    /**
     * The attribute value.
     */
    @Override
    public String toString() {
        // Written back with underscores, so bottom-right is read in and comes out as bottom_right.
        return mMode.name().toLowerCase(Locale.ROOT);
    }
}
