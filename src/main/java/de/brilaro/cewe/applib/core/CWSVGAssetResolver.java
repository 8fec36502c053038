/*
 * An SVG asset resolver that looks fonts up first in the graphics library's font manager. It falls
 * back to the androidsvg asset lookup when that family is unknown or any step throws.
 */
package de.brilaro.cewe.applib.core;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.caverock.androidsvg.SimpleAssetResolver;
import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.FontStyle;

import de.brilaro.wdg.android.AndroidGraphics;

import org.slf4j.LoggerFactory;

public class CWSVGAssetResolver extends SimpleAssetResolver {

    public CWSVGAssetResolver(AssetManager assetManager) {
        super(assetManager);
    }

    @Override
    public Typeface resolveFont(String fontFamily, int fontWeight, String fontStyle) {
        // prefer fonts known to the graphics font manager
        try {
            FontFamily family = AndroidGraphics.getInstance().getFontManager().getFontFamily(fontFamily);
            if (family == null) {
                return super.resolveFont(fontFamily, fontWeight, fontStyle);
            }
            // The requested numeric weight is kept unless the style string overrides it below.
            FontStyle.Weight w = FontStyle.Weight.getByValue(fontWeight);
            FontStyle.Slant slant = FontStyle.Slant.UPRIGHT_SLANT;
            // "italic" keeps the requested weight with an italic slant, "bold" forces bold weight
            // with an upright slant, and any other style keeps the requested weight upright. For
            // example, weight 400 with "bold" yields bold upright.
            if ("italic".equalsIgnoreCase(fontStyle)) {
                slant = FontStyle.Slant.ITALIC_SLANT;
            } else if ("bold".equalsIgnoreCase(fontStyle)) {
                w = FontStyle.Weight.BOLD_WEIGHT;
            }


            // The family must return a WrappedTypeface holding an Android Typeface. If it does
            // not, the cast throws, the error is logged, and the fallback after the catch runs.
            return (Typeface) ((FontFamily.WrappedTypeface) family.getTypeface(w, slant)).getPlatformTypeface();
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).error("failed to load font: {}", e.toString());
        }
        return super.resolveFont(fontFamily, fontWeight, fontStyle);
    }
}
