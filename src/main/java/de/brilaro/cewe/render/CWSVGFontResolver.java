/*
 * Supplies fonts to an SVG renderer from the app's own font manager and falls back to the
 * renderer's default lookup otherwise. The graphics instance is found by reflection when the
 * resolver is created, and if it cannot be found, construction fails with a RuntimeException.
 */
package de.brilaro.cewe.render;

import android.graphics.Typeface;

import com.caverock.androidsvg.SVGExternalFileResolver;
import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.IGraphics;

import org.slf4j.LoggerFactory;

public class CWSVGFontResolver extends SVGExternalFileResolver {

    IGraphics androidGraphics;

    public CWSVGFontResolver() {
        try {
            Class<?> androidGraphics = Class.forName("de.brilaro.wdg.android.AndroidGraphics");
            // getInstance is looked up by name and its result cast to IGraphics; any reflection
            // failure surfaces here as a RuntimeException.
            this.androidGraphics = (IGraphics) androidGraphics.getDeclaredMethod("getInstance").invoke(androidGraphics);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public android.graphics.Typeface resolveFont(final String fontFamily, final int fontWeight, final String fontStyle) {
        try {
            FontFamily aFontFamily = androidGraphics.getFontManager().getFontFamily(fontFamily);
            if (aFontFamily == null) {
                // Families the font manager does not know are left to the superclass.
                return super.resolveFont(fontFamily, fontWeight, fontStyle);
            }

            FontStyle.Weight weight = FontStyle.Weight.getByValue(fontWeight);
            FontStyle.Slant slant = FontStyle.Slant.UPRIGHT_SLANT;

            if ("italic".equalsIgnoreCase(fontStyle)) {
                slant = FontStyle.Slant.ITALIC_SLANT;
            } else if ("bold".equalsIgnoreCase(fontStyle)) {
                weight = FontStyle.Weight.BOLD_WEIGHT;
            }
            FontFamily.WrappedTypeface resolvedFont = (FontFamily.WrappedTypeface) aFontFamily.getTypeface(weight, slant);
            return (android.graphics.Typeface) resolvedFont.getPlatformTypeface();
        } catch (Exception e) {
            // Any failure, including a failed cast of the typeface, is logged and the superclass
            // lookup is used instead.
            LoggerFactory.getLogger(getClass()).error("failed to load font: {}", e.toString());
            return super.resolveFont(fontFamily, fontWeight, fontStyle);
        }
    }
}
