/*
 * Mutable bean for a stored color background. Its hex string is turned into an opaque ARGB int.
 * That int is then classed as dark or light to pick a contrasting text color.
 */
package de.brilaro.cewe.resources;

import std.datasource.abstractions.dao.Id;

/**
 * A multicolor background of the resource database: its id, sort order, color value ("#rrggbb")
 * and the texture file it stands for.
 */
public class CWColor {
    private int id;
    private int order;
    /**
     * Raw text as stored; it has a setter but no getter and is read only by getColor.
     */
    private String value;
    private Id vdo;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Id getVdo() {
        return vdo;
    }

    public void setVdo(Id vdo) {
        this.vdo = vdo;
    }

    /**
     * The opaque ARGB color of the value ("#rrggbb" or "rrggbb"); black if there is none.
     */
    public int getColor() {
        if (value == null || value.trim().isEmpty()) {
            return 0xFF000000;
        }
        String hex = value.trim().startsWith("#") ? value.trim().substring(1) : value.trim();
        // Alpha is forced to FF and only the low 24 bits are kept, so "#336699" gives 0xFF336699;
        // an eight-digit value keeps only its last six digits, and non-hex text throws
        // NumberFormatException.
        return 0xFF000000 | ((int) Long.parseLong(hex, 16) & 0xFFFFFF);
    }

    /**
     * True if the color's perceived brightness is below one half.
     */
    public boolean isColorDark() {
        int c = getColor();
        int r = (c >> 16) & 0xFF;
        int g = (c >> 8) & 0xFF;
        int b = c & 0xFF;
        // Uses the common luma weights: pure red (255, 0, 0) scores 0.299 and counts as dark,
        // while yellow (255, 255, 0) scores 0.886 and counts as light.
        return (0.299 * r + 0.587 * g + 0.114 * b) / 255.0 < 0.5;
    }

    /**
     * A color that stands out on this one (for text drawn on it): white on dark colors, black on
     * light ones.
     */
    public int getColorShiftet() {
        // Builds on getColor, so it throws on the same invalid values.
        return isColorDark() ? 0xFFFFFFFF : 0xFF000000;
    }
}
