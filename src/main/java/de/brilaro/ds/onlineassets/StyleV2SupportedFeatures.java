package de.brilaro.ds.onlineassets;

import de.brilaro.core.collections.Arrays;
import de.brilaro.core.text.UtilText;

import javax.annotation.Nullable;

/**
 * Contains static string arrays, mapped by an indicator string (which equals the
 * start of a product code). Only those features in the lists are supported
 * by style v2, so one can give this "filter" to the API to exclude all non-supported
 * types.
 * <p>
 * Call {@link StyleV2SupportedFeatures#getStyleV2FeatureFilter(String)}
 * will return the mpsFeatures List plus "pure-book"
 * in case the product code starts with "ALB106".
 */

public class StyleV2SupportedFeatures {

    // Arrays containing the currently available features for style V2.
    private static final String[] StyleV2_mpsFeatures = {
            "text:basic",
            "text:fontWeight",
            "text:alignmentVertical",
            "text:backgroundColor",
            "clipart:basic",
            "clipart:mirror",
            "clipart:color",
            "clipart:color:transparency",
            "mask:basic",
            "frames:basic",
            "border:basic",
            "border:position:inside",
            "border:position:center",
            "background:basic"
    };
    /**
     * The same features as the style v2 list plus "pure-book".
     */
    private static final String[] StyleV2_mpsFeaturesPure = Arrays.concat(StyleV2_mpsFeatures, new String[]{
            "pure-book"
    });

    // Values for the Features indicators
    private static final String Indicator_pecCool = "ALB106", Indicator_mpsCool = "ALB";

    /**
     * Get the specific feature list for given productCode.
     *
     * @param productCode the product code to look up
     * @return Null if no style feature is supported, else return the array of features.
     */
    private static @Nullable
    String[] getStyleV2Features(String productCode) {
        // Throws NullPointerException when productCode is null.
        if (productCode.startsWith(Indicator_pecCool))
            return StyleV2_mpsFeaturesPure;
        else if (productCode.startsWith(Indicator_mpsCool))
            return StyleV2_mpsFeatures;
        return null;
    }

    /**
     * Similar to {@link StyleV2SupportedFeatures#getStyleV2Features(String)} but
     * returns a comma separated string, suitable for ds-online-assets request.
     */
    public static @Nullable
    String getStyleV2FeatureFilter(String productCode) {
        String[] fts = getStyleV2Features(productCode);
        if (fts == null)
            return null;

        // Example: "ALB106X" gives "text:basic,...,background:basic,pure-book".
        return UtilText.join(fts, ',');
    }

}
