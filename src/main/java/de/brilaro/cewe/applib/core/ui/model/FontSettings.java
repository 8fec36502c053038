/*
 * Bundles the font attributes for a text view as public mutable fields: name, ARGB color, two
 * color flags, a library typeface, size and alignment mode. The seven-argument constructor
 * delegates to the six-argument one and then sets the final-color flag, so objects built with six
 * arguments keep that flag false. StandardRegular builds a default style through the FontManager,
 * and getAndroidTypeface unwraps the library typeface into the platform Typeface.
 */
package de.brilaro.cewe.applib.core.ui.model;

import android.graphics.Typeface;

import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.FontManager;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;

import de.brilaro.html.BlockElement;

/**
 * FontSettings bietet eine Vereinheitlichung der Schrift für einen TextView. Hinterlegt werden
 * die nötigen Attribute wie Name, Grösse, Ausrichtung,
 * Farbe, ob die Farbe dunkel ist, ob die Farbe fest ist, sowie Typeface.
 */
public class FontSettings {
    public String name;

    public int color;
    public boolean isColorDark;
    public boolean isColorFinal;
    public ITypeface typeface;
    public float size;
    public BlockElement.InlineElementLayouter.Mode modeAlignment;

    public FontSettings(String name,
                        int color, ITypeface typeface,
                        float size, boolean isColorDark,
                        boolean isColorFinal,
                        BlockElement.InlineElementLayouter.Mode alignment) {
        this(name, color, typeface, size, isColorDark, alignment);

        this.isColorFinal = isColorFinal;
    }

    public FontSettings(String name,
                        int color,	ITypeface typeface, float size,
                        boolean isColorDark,
                        BlockElement.InlineElementLayouter.Mode modeAlignment) {
        this.name = name;
        this.color = color;
        this.typeface = typeface;
        this.size = size;
        this.isColorDark = isColorDark;
        this.modeAlignment = modeAlignment;
    }

    /**
     * Looks up the Arial family at normal weight and upright slant, and pairs it with opaque black
     * (0xff000000), size 22, the dark-color flag set and top-left alignment; the final-color flag
     * stays false.
     */
    public static FontSettings StandardRegular( FontManager fontManager ) {
        return new FontSettings("Standard", 0xff000000,
                fontManager
                        .getFontFamily("Arial")
                        .getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT), 22,
                true, BlockElement.InlineElementLayouter.Mode.TOP_LEFT);
    }

    /**
     * Requires typeface to be a FontFamily.WrappedTypeface; any other implementation fails the
     * cast with a ClassCastException before the platform typeface is read.
     */
    public Typeface getAndroidTypeface() {
        return (Typeface) ((FontFamily.WrappedTypeface)typeface).getPlatformTypeface();
    }

}
