/*
 * Turns a wdg typeface into an android.graphics.Typeface. A wrapped typeface hands out its own
 * platform object. Anything else is rebuilt from its family name and style, with weights of 600
 * and up counting as bold.
 */
package de.brilaro.wdg.android;

import android.graphics.Typeface;

import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;

/**
 * Access to the android.graphics.Typeface behind the typefaces of {@link AndroidGraphics#getFontManager()}.
 */
public final class AndroidTypeface {

    private AndroidTypeface() {
    }

    /**
     * The platform typeface of the given typeface; for a typeface without one (or null) the default typeface in
     * the typeface's style.
     */
    public static Typeface getDelegate(ITypeface typeface) {
        // A wrapped typeface whose platform object is not a Typeface falls through to the rebuild
        // below rather than failing.
        if (typeface instanceof FontFamily.WrappedTypeface) {
            Object platform = ((FontFamily.WrappedTypeface) typeface).getPlatformTypeface();
            if (platform instanceof Typeface) {
                return (Typeface) platform;
            }
        }
        if (typeface == null) {
            return Typeface.DEFAULT;
        }
        FontStyle style = typeface.getFontStyle();
        // Example: weight 700 gives BOLD and 400 gives plain; a null style or null weight counts
        // as not bold.
        boolean bold = style != null && style.getWeight() != null && style.getWeight().getValue() >= 600;
        boolean italic = style != null && style.isItalic();
        int s = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
        return Typeface.create(typeface.getFamilyName(), s);
    }
}
