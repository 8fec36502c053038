/*
 * Prepares a print project for ordering and moves the UI on to the next order step.
 * processOrderAndGoToNextState uses canProcessOrder to let the user decline when prints would have
 * to be fetched over a mobile connection. It then creates a local order and passes it to
 * goToNextState. That method fills a fresh cart, chooses the payment, transfer or code screen from
 * the service's capabilities, and waits for the UI controller to show one of them. On failure the
 * temporary cart is left again, and on interruption the order is removed as well.
 */
package de.brilaro.cewe.applib.print.ui.task.transfer;

import android.content.Context;

import com.brilaro.wdg.IGraphics;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.ProgressWithTextCallback;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.locfinder.UtilStoreLocation;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.model.OrderAtHomeVariant;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.DfmOrderManager;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.UIS_DfmChoosePayment;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.UIS_DfmChooseTransfer;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.UIS_DfmNonStickyCode;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.CWProjectOMSPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.util.UtilPrintProduction;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.ConditionalValue;
import de.brilaro.dsError.UtilDSError;

import java.util.UUID;

import std.Optional;
import std.annotations.NotInMain;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdMirroredLocalFileSystem;

public class ImageDownloader {

    /**
     * True only when the pool has a data source for the print's resource id and that source's
     * mirrored local file system yields a local file for it. A missing source or any error result
     * counts as not local.
     */
    private static boolean isLocal(DataSourcePool pool, Print print) {
        Id id = print.resource().get();
        Optional<DataSource> dataSource = pool.getDataSource(id);
        if (!dataSource.isPresent()) {
            return false;
        }

        DataSource ds = dataSource.get();

        return ds
            .execute(DataSource.IsolationLevel.None, (DataSourceTransaction tx) -> tx
                .getAbstraction(DSIdMirroredLocalFileSystem.class).ifOk(lds -> lds.getLocalFile(id)))
            .isOk();
    }

    /**
     * Asks UtilPrintProduction whether a JPEG production file for this print, requested with the
     * parameter 90, is already cached.
     */
    private static boolean isInProductionCache(Print print) {
        return UtilPrintProduction.hasPrintProductionFileInCache(print, IGraphics.IImageFormat.JPEG, 90);
    }

    /**
     * A download is needed as soon as one print is neither in the production cache nor local. The
     * cache check runs first, and && skips the data source lookup when it finds a file. The
     * project's pools are merged into one pool backed by the VFS cache.
     */
    private static boolean needsDownload(CWProjectAbstractPrints project) {

        DataSourcePool pool = DataSourcePool.merge(project.getDSPool());
        pool.setCache(VFS.getCache());
        return Collections.any(project.getPrints(), print -> !isInProductionCache(print) && !isLocal(pool, print));
    }

    private static void goToNextState(Context context, CWProjectAbstractPrints project, DfmOrder order)
        throws InterruptedException {
        UIController uiController = UIController.getInstance(context);
        XTCIService xtciService = AbsApplicationCewe.getXtciService(context);
        CWMCart cwmCart = AbsApplicationCewe.getInstance(context).getCEWEModuleManager()
            .getModule(CWMCart.class);

        boolean reachedNextState;
        try {
            // Each call works in a new cart named by a random UUID, which is cleared and holds
            // only this project with on-site delivery. Passing null to switchToCart later leaves
            // this cart again.
            cwmCart.switchToCart(UUID.randomUUID().toString());
            cwmCart.clear();
            cwmCart.addProject(project.getId());
            cwmCart.getProperties().setDeliveryType(DeliveryType.ON_SITE);

            StoreLocation storeLocation = UtilStoreLocation.getStoreLocation(project);

            // The point-of-sales id is set to null explicitly when the project has no store
            // location.
            if (storeLocation != null) {
                cwmCart.getProperties().setPointOfSalesLocationId((long) storeLocation.getLocId().getValue());
            } else {
                cwmCart.getProperties().setPointOfSalesLocationId(null);
            }

            boolean supportedCategory = UtilDSError.handleErrorsOrInterrupt(context, () -> OrderAtHomeVariant
                .hasSupportedCategory(xtciService, OrderAtHomeVariant.Category.PayPerInternet));

            // If the service supports PayPerInternet, the user goes on to choose payment.
            // Otherwise payment at the store is fixed first, and the transfer check runs against
            // that committed cart.
            if (supportedCategory) {
                cwmCart.commit();

                // State changes are posted to the main thread with main.ran while this background
                // thread goes on and waits below.
                main.ran(() -> {
                    uiController.setGoingForward(() -> new UIS_DfmChoosePayment(uiController, project, order));
                });
            } else {
                cwmCart.getProperties().setPaymentMethod(PaymentMethod.PAYMENT_AT_STORE);
                cwmCart.commit();
                boolean transferPossible = UIS_DfmChooseTransfer
                    .isInternetTransferPossible(cwmCart, xtciService);

                if (transferPossible) {
                    main.ran(() -> {
                        uiController.setGoingForward(() -> new UIS_DfmChooseTransfer(uiController, project,
                            order));
                    });
                } else {
                    // When no internet transfer is possible, the order is finished for on-site
                    // input under a waiting dialog. The cart is committed at once with KIOSK as
                    // input source, and the order is marked as not transferred online before the
                    // code state is shown.
                    WaitingDialog.forRunnable(context, false, null, () -> {
                        UtilStoreLocation.saveLastStoreLocation(context,
                            UtilStoreLocation.getStoreLocation(project));
                        AbsActivityCewe.setWorkingProject(context, project);
                        cwmCart.getProperties().setInputSource(InputSource.KIOSK);
                        cwmCart.commitNow();
                        DfmOrderManager.updateOrder(context, order,
                            () -> order.setTransferOnline(false));
                        UIStates.setGoing(UIStates.UIDirection.Forward, uiController,
                            () -> new UIS_DfmNonStickyCode(uiController, order));
                    });
                }
            }

            // Blocks for up to 10000 ms until the controller shows any of the three possible next
            // states; false means none of them appeared in time.
            reachedNextState = uiController.waitForUIS(10000L, UIS_DfmChooseTransfer.class,
                UIS_DfmChoosePayment.class, UIS_DfmNonStickyCode.class);
        } catch (Throwable e) {
            cwmCart.switchToCart(null);
            throw e;
        }

        // leave the temporary cart if none of the next states was reached in time
        if (!reachedNextState) {
            cwmCart.switchToCart(null);
        }
    }

    /**
     * The user is asked only when a download is needed over a mobile connection; in every other
     * case ordering may proceed. The dialog is shown on the main thread while this thread blocks
     * in userDecided.get() until one of the two buttons sets a value. setCancelable(false) leaves
     * those buttons as the way to decide.
     */
    private static boolean canProcessOrder(Context context, CWProjectAbstractPrints project)
        throws InterruptedException {
        if (needsDownload(project) && UtilsAndroid.isConnectedMobile(context)) {
            ConditionalValue<Boolean> userDecided = new ConditionalValue<>();

            main.runNow(() -> Dlg.buildMessage(context).setTitle(R.string.message_title_hint)
                .setMessage(R.string.error_only_mobile)
                .addButton(R.string.dialog_result_btn, dlg -> {
                    dlg.dismiss();
                    userDecided.set(Boolean.TRUE);
                }).addButtonCancel(dlg -> {
                    dlg.dismiss();
                    userDecided.set(Boolean.FALSE);
                }).setCancelable(false).create().show());

            return userDecided.get();
        }

        return true;
    }

    /**
     * Must run off the main thread, since it blocks on the dialog and on the UI wait. A declined
     * download surfaces as an InterruptedException, and a project that is not a CWProjectOMSPrints
     * fails the cast. While the order is created, the callback shows the position out of the print
     * count, for example 3 of 12. The text is reset with null afterwards.
     */
    @NotInMain
    public static void processOrderAndGoToNextState(Context context, CWProjectAbstractPrints project,
        ProgressWithTextCallback callback) throws InterruptedException {

        if (!canProcessOrder(context, project)) {
            throw new InterruptedException("user denied download");
        }

        DfmOrder order = UtilDSError.handleErrorsOrInterrupt(context, () -> DfmOrderManager
            .createLocalOrder(context, (CWProjectOMSPrints) project,
                pos -> callback.setText(context.getString(R.string.dfm_project_progress_message,
                    Integer.toString(pos), Integer.toString(project.getPrints().size())))));

        callback.setText(null);

        try {
            goToNextState(context, project, order);
        } catch (InterruptedException ex) {
            // The created order is removed when moving on is interrupted; the interruption itself
            // is rethrown.
            DfmOrderManager.removeOrder(context, order);
            throw ex;
        }
    }
}
