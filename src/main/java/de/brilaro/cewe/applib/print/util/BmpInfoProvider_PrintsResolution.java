/*
 * Decides, for each bitmap id, whether to attach a warning icon because the decoded image is too
 * small for the prints that use it. getInfo decodes the rotated image size and looks at the prints
 * that use this resource with a positive quantity. From their construction manuals it takes the
 * highest density threshold and the greatest print height, and combines the two into one minimum
 * pixel count. An image whose width or height falls below that count gets an info item whose click
 * shows the low-resolution message; in all other cases no info is returned.
 */
package de.brilaro.cewe.applib.print.util;

import android.content.Context;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.views.IBitmapInfoProvider;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.util.UtilPrint;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.print.ConstructionManualPrint;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.log.Log;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Task;
import std.datasource.DTO;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.Id;

/**
 * Shows a warning icon if the resolution of an image is too low for the prints using it.
 */
@Deprecated
public class BmpInfoProvider_PrintsResolution implements IBitmapInfoProvider {
    /**
     * Context used to reach the UI controller and to show the warning dialog.
     */
    Context mContext;
    /**
     * Prints of the project; only those whose resource equals the requested id are evaluated.
     */
    List<Print> mPrints;

    public BmpInfoProvider_PrintsResolution(Context context, List<Print> prints) {
        mContext = context;
        mPrints = prints;
    }

    @Override
    public Task<Optional<IBitmapInfo>> getInfo(@NotNull BitmapLookAndFeel.AdvancedBitmapResult result,
            @NotNull Id id) {
        // If the size cannot be decoded, no check is made and the empty info at the end is
        // returned.
        Result<Dimension, DecErr> size = UtilBitmap
                .getRotatedDimension(SkiaGraphics.getInstance(), SM.getDSP(), id, VFS.getCache(), false);

        if (size.isOk()) {
            UIController ui = UIController.getInstance(mContext);
            CWMResources res = ui.getCEWE().getModule(CWMResources.class);
            CWResourcesFactory factory = res.getFactory();

            // test the decoded bitmap size against the yellow_above density requirements,
            // using the largest print of this resource and the largest resolution threshold
            if (mPrints.size() == 0) {
                return Task.create(Result.ok(Optional.<IBitmapInfo>none()));
            }

            // Each manual's yellow-above density is scaled by 10 * 10 * 2.54, so a value y becomes
            // y * 254. The maximum over all matching prints is kept.
            float max_threshold_dpi = 0;
            DTPixelRotatedDimension.Dimension largestDim = null;
            // Prints of other resources and prints with a quantity of zero or less do not count.
            for (Print print : mPrints) {
                if (!id.equals(print.resource().get())) {
                    continue;
                }

                try {
                    int qty = print.quantity().get();
                    if (qty > 0) {
                        ConstructionManualPrint constructionManual = UtilPrint
                                .getConstructionManual(factory, print);
                        max_threshold_dpi = Math.max(
                                constructionManual.getDensity().getYellowAbove() * 10.0f * 10.0f * 2.54f,
                                max_threshold_dpi);

                        // determine the largest dimension of all prints
                        if (largestDim == null ||
                                largestDim.getHeight() < constructionManual.getHeight()
                                        .getAs(Scalar.UnitLength.TenthsOfAMillimeter).intValue()) {
                            // The print with the greatest height in tenths of a millimetre wins,
                            // and its width is taken along with it. A later print of equal height
                            // does not replace it.
                            largestDim = new DTPixelRotatedDimension.Dimension(
                                    constructionManual.getWidth()
                                            .getAs(Scalar.UnitLength.TenthsOfAMillimeter)
                                            .intValue(),
                                    constructionManual.getHeight()
                                            .getAs(Scalar.UnitLength.TenthsOfAMillimeter)
                                            .intValue());
                        }
                    }
                } catch (EntityNotFoundException e) {
                    // One print whose construction manual cannot be found fails the whole task
                    // instead of being skipped.
                    Log.e(getClass(), e);
                    return Task.create(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed)));
                }
            }

            // if a largest prints dimension was found in the loop, calculate the minimum dpi
            if (largestDim != null) {
                // The height in tenths of a millimetre is divided by 100 in integer arithmetic
                // before the float division. For example, 1520 becomes 15 and then about 5.91, so
                // the fractional centimetre is dropped.
                float largestDimMM = largestDim.getHeight() / 100 / 2.54f;
                // The product is truncated to an int; for example, 5.91 * 3000 = 17716.5 becomes
                // 17716.
                float minRequiredDPI = (int) ((largestDimMM * max_threshold_dpi));

                // Both sides of the decoded image are compared with the same value, so the warning
                // appears when either side is smaller.
                if (size.get().getHeight() < minRequiredDPI || size.get().getWidth() < minRequiredDPI) {
                    return Task.create(Result.ok(Optional.<IBitmapInfo>some(new IBitmapInfo() {
                        @Override
                        public int getIcoResId() {
                            return R.drawable.ic_action_warning_light;
                        }

                        @Override
                        public Task<Optional<DTO>> onClickInfo() {
                            // A click only shows the message and resolves with no DTO.
                            Dlg.showMessage(mContext, mContext.getString(R.string.pb_text_image_low_dpi));
                            return Task.create(Result.ok(Optional.<DTO>none()));
                        }
                    })));
                }
            }
        }
        return Task.create(Result.ok(Optional.<IBitmapInfo>none()));
    }
}
