package de.brilaro.cewe.applib.print.util;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.StringRes;

import de.brilaro.android.views.IBitmapInfoProvider;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.Runnables;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.ViewEditPrint;
import de.brilaro.cewe.applib.print.view.ViewInfoButton;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintAspectRatio;
import de.brilaro.cewe.prints.model.PrintLowResolutionIssue;
import de.brilaro.cewe.prints.util.UtilPrint;
import de.brilaro.cewe.prints.util.UtilPrintProduction;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.math.Vec2f;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Err;
import std.annotations.InMain;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * More Helper functions for Print-Apps
 */
public class UtilPrintInfo {

    /**
     * Calculate using slow io, partly decode the size of a print and returns the possibly crop and rotated size
     *
     * @param dsPool         the data source pool
     * @param print          the print to decode
     * @param productDetails the product details
     * @return the print size
     * @throws IOException
     */
    public static Vec2f getDecodedPrintSize(DataSourcePool dsPool, Print print, PrintType productDetails)
            throws IOException {
        // possibly storage IO (e.g. online loading)
        Vec2f max_decoded = UtilPrintProduction
                .getPrintResourceSize(AndroidGraphics.getInstance(), dsPool, print);
        // The size is scaled against the largest decoded resource size, so the result depends on
        // reading the image.
        return UtilPrint.getPrintSize(print, productDetails.getSize(), max_decoded);
    }

    /**
     * Simple method which returns a decimal locale dependent string with the decimalSeperator of a number rounded to
     * the nearest multiple of step
     *
     * @param context
     * @param mmNumber
     * @param step     decimal step
     * @return the String representation of mmNumber
     */
    private static String formatNearest(Context context, float mmNumber, float step) {
        // The small offset pushes values sitting just under a rounding boundary upward, for
        // example 14.9999 with step 0.1 becomes 15.0.
        float value = Math.round(mmNumber / step + 0.00001f) * step;

        // US formatting gives a fixed "." to swap for the app's decimal mark; the US format can
        // also insert "," grouping for large values.
        return DecimalFormat.getNumberInstance(Locale.US).format(value)
                .replaceAll("\\.", context.getString(R.string.c_price_decimalmark));
    }

    /**
     * check if the context belongs to a length measuring in imperial units
     *
     * @param context
     * @param productDetails
     * @return
     */
    public static boolean useImperialSystem(Context context, PrintType productDetails) {
        // Imperial is chosen from the resource locale's country or from a product name that
        // contains an inch or foot mark.
        String country =
                AbsApplicationCewe.getCeweResourcesInMain(context).getLocale().getCountry();
        boolean isImperial =
                Arrays.anyEquals(country, "US", "LR", "MM", "GB", "IN", "HK", "CA", "AU");

        if (productDetails.getName().contains("'") || productDetails.getName().contains("″")) {
            isImperial = true;
        }

        return isImperial;
    }

    /**
     * returns a decimal locale dependent string with the decimalSeperator of the given length in inch
     *
     * @param context
     * @param mmNumber
     * @param step     decimal step
     * @return the string representation of mmNumber as inch
     */
    public static String formatInInch(Context context, float mmNumber, float step) {
        // Despite the parameter name, the input is in tenths of a millimetre: 254 units are one
        // inch, for example 1016 gives 4.
        return formatNearest(context, mmNumber / 254.0f, step);
    }

    public static String formatInCm(Context context, float mmNumber, float step) {
        // 100 units of a tenth millimetre make one centimetre, for example 1300 gives 13.
        return formatNearest(context, mmNumber / 100.0f, step);
    }

    /**
     * Calculates whether this size matches the queried aspect ratio by the given threshold
     *
     * @param size
     * @param aspectRatio
     * @param threshold
     * @return true if size.x / size.y approx. aspectRatio w.r.t. threshold
     */
    private static boolean matchesAspectRatio(Vec2f size, float aspectRatio, float threshold) {
        // A height of zero gives an infinite or NaN ratio, and the check then fails.
        float size_aspectRatio = size.getX() / size.getY();

        // Both ratios are flipped to 1 or more so portrait and landscape compare equally, for
        // example 2:3 and 3:2 both become 1.5.
        float comparable_query_aspectRatio = aspectRatio < 1.f ? 1 / aspectRatio : aspectRatio;
        float comparable_size_aspectRatio =
                size_aspectRatio < 1.f ? 1 / size_aspectRatio : size_aspectRatio;

        return Math.abs(comparable_query_aspectRatio - comparable_size_aspectRatio) < threshold;
    }

    /**
     * Checks if this format is a square format (i.e. its aspect ratio differs from 1:1 by less than 0.05)
     *
     * @param productDetails the product details which contains the print format
     * @return true if square format
     */
    public static boolean isQuadFormat(PrintType productDetails) {
        return matchesAspectRatio(productDetails.getSize(), 1.f, .05f);
    }

    /**
     * Builds a size text with small and large side
     *
     * @param context
     * @param productDetails
     * @param size
     * @param formatImperial
     * @param stepImperial
     * @param formatMetric
     * @param stepMetric
     * @return
     */
    private static String formatSize(Context context, PrintType productDetails, Vec2f size,
                                     @StringRes int formatImperial, float stepImperial, @StringRes int formatMetric,
                                     float stepMetric) {
        // The smaller side always comes first in the text, whatever the orientation.
        float smallSide = Math.min(size.getX(), size.getY()), largeSide = Math.max(size.getX(), size.getY());

        if (UtilPrintInfo.useImperialSystem(context, productDetails)) {
            return context.getString(formatImperial,
                    UtilPrintInfo.formatInInch(context, smallSide, stepImperial),
                    UtilPrintInfo.formatInInch(context, largeSide, stepImperial));
        } else {
            return context.getString(formatMetric,
                    UtilPrintInfo.formatInCm(context, smallSide, stepMetric),
                    UtilPrintInfo.formatInCm(context, largeSide, stepMetric));
        }
    }

    /**
     * Get an approximation image size text for the editor title
     *
     * @param context
     * @param dsPool         the data source pool
     * @param print          the print to decode
     * @param productDetails the product details which contains the original image size
     * @return the possible cropped anc rotated size for the display
     */
    public static String getApproxDecodedPrintSizeText(Context context, DataSourcePool dsPool,
                                                       Print print, PrintType productDetails) {
        Vec2f size;

        try {
            size = getDecodedPrintSize(dsPool, print, productDetails);
        } catch (IOException e) {
            LoggerFactory.getLogger(ViewEditPrint.class).error("could not load image size for editor format.", e);
            // An empty text stands for an unknown size rather than an error.
            return "";
        }

        return UtilPrintInfo
                .formatSize(context, productDetails, size, R.string.ph_inch_dimensions, 0.1f,
                        R.string.ph_cm_dimensions, 0.1f);
    }

    /**
     * Simple method which returns a decimal locale dependent string with the decimalSeperator of the
     * small side of the print size in CM or Inch
     *
     * @param context
     * @return
     */
    public static String getSmallSideSizeText(Context context, PrintType productDetails) {
        float smallSide =
                Math.min(productDetails.getSize().getX(), productDetails.getSize().getY());

        if (UtilPrintInfo.useImperialSystem(context, productDetails)) {
            return UtilPrintInfo.formatInInch(context, smallSide, .1f);
        } else {
            // Centimetres are rounded to whole units, while inches keep one decimal place.
            return UtilPrintInfo.formatInCm(context, smallSide, 1.f);
        }
    }

    /**
     * Get the name of the product or a localized size description
     *
     * @param context
     * @param productDetails the product details
     * @return the name of the product or a size decription of the productFormat
     */
    public static String getProductName(Context context, PrintType productDetails) {
        // Instant prints always show both sides, with inches in half steps; other imperial
        // products show only the small side with an inch mark.
        if (productDetails.isInstantPrint()) {
            return UtilPrintInfo
                    .formatSize(context, productDetails, productDetails.getSize(), R.string.product_dimensions, .5f,
                            R.string.product_dimensions, 1.f);
        } else if (UtilPrintInfo.useImperialSystem(context, productDetails)) {
            return UtilPrintInfo.getSmallSideSizeText(context, productDetails) + '″';
        } else {
            return productDetails.getName();
        }
    }

    /**
     * Get a text according to aspect ratio or null if none is set
     *
     * @param context
     * @param print
     * @return
     */
    public static String getAspectRatioText(Context context, Print print) {
        // Aspect ratios other than ORIGINAL and CLASSIC give null.
        switch (print.aspectRatio().get()) {
            case ORIGINAL:
                return context.getString(R.string.uis_editprint_aspect_ratio_original);
            case CLASSIC:
                return context.getString(R.string.uis_editprint_aspect_ratio_classic);
            default:
                return null;
        }
    }

    /**
     * Use this method to create the DataSource Error actions for an ViewInfiButton
     *
     * @param parent
     * @param e
     * @param prints
     * @param callback run after the error button finished, may be null
     */
    @InMain
    public static void addPrintErrorButtonToParent(FrameLayout parent, Throwable e, Print print,
                                                   List<Print> prints, @Nullable ConcurrentMap<Id, Err> erroneousIds,
                                                   @Nullable Runnable callback) {
        // Without a caller's map the errors go into a fresh map that lives only as long as this
        // button.
        ConcurrentMap<Id, Err> realErroneousIds;

        if (erroneousIds == null) {
            realErroneousIds = new ConcurrentHashMap<>();
        } else {
            realErroneousIds = erroneousIds;
        }

        List<IBitmapInfoProvider> infoProviders = UtilBmpInfoProvider
                .getPrintBmpInfoProviders(parent.getContext(), prints, realErroneousIds);
        Id id = print.resource().get();
        ViewInfoButton.addErrorButtonToParent(parent, infoProviders, e, id, (Id afterId) -> {
            // The print is pointed at the new resource only when the fix produced a different,
            // non-null id.
            if (afterId != null && !afterId.equals(id)) {
                print.resource().set(afterId);
            }

            Runnables.runIfNotNull(callback);
        });
    }

    /**
     * Tests whether the resolution of the print's resource suffices for the required density of the print.
     *
     * @param context
     * @param dsPool  of the current project
     * @param print   to test
     * @return true if the density of the print is determined as okay
     */
    public static boolean isPrintDensityOkay(Context context, DataSourcePool dsPool, Print print)
            throws IOException {
        final CWMResources res =
                UIController.getInstance(context).getCEWE().getModule(CWMResources.class);
        CWResourcesFactory resFactory = res.getFactory();

        return UtilPrintProduction
                .isPrintResourceDensityOkay(AndroidGraphics.getInstance(), resFactory, dsPool, print);
    }

    public static boolean isPrintResolutionIssue(Issue issue) {
        if (issue instanceof PrintLowResolutionIssue) {
            return true;
        }

        return false;

    }
}
