/*
 * Screen shown after an order that offers to upload the ordered projects to the cloud service. The
 * constructor keeps the purchase data so that the back button and the action bar up action can
 * rebuild the order success screen with the same arguments. It shows the advertisement view and
 * wires its buttons: "no" returns to the start screen, and the "yes" caption and listener are
 * built on a background task and applied on the main thread. Pressing yes runs, behind a waiting
 * dialog, getUploadSession and then startUploadAndSwitchToWorkspace, which pushes every project
 * with its order data and then moves forward to the workspace screen.
 */
package de.brilaro.cewe.applib.core.ui.task.ordersuccess;

import android.os.Environment;
import android.view.View;

import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.service.projects.UtilServiceProjects;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.workspace.UIS_Workspace;
import de.brilaro.cewe.applib.core.ui.views.ViewActionbarCMP;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.log.Log;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import std.Result;
import std.annotations.NotInMain;
import std.concurrent.Exec;
import std.concurrent.Task;

public class UIS_Advertisement_CMP<UICtrl extends UIController<?>, Act extends AbsActivityCewe<? extends AbsApplicationCewe>>
        extends AbsUIS<UICtrl, Act> {

    /**
     * The only child view; measuring and layout are handed straight to it.
     */
    private ViewAdvertisementCMP mViewAdvertisementCMP;

    /**
     * Kept only so goBackToOrderSuccess can pass it back unchanged.
     */
    private XTCIFulfillmentProcessor.PurchaseResult mPurchaseResult;

    /**
     * Maps each order record to the ids of the projects it covers; used both for the upload and
     * for going back.
     */
    private Map<DTOrderInformation.CWOrderInfomation, Set<String>> mOrderInformationToProjectIdsMap;

    /**
     * Session string from the purchase. getUploadSession uses it for the XTCI fallback, and it is
     * passed back to the order success screen.
     */
    private String mSession;

    /**
     * Only passed back to the order success screen; that screen hands in its contentsToBeDeleted
     * list here.
     */
    private List<String> mOrderIdStrings;

    public UIS_Advertisement_CMP(UICtrl controller, String tag, XTCIFulfillmentProcessor.PurchaseResult purchaseResult,
            Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap, final String session, List<String> orderIdStrings)
            throws SwitchingException {
        super(controller, tag);
        setBackgroundColor(controller.getDefaultColorBackground(), false);

        mPurchaseResult = purchaseResult;
        mOrderInformationToProjectIdsMap = orderInformationToProjectIdsMap;
        mSession = session;
        mOrderIdStrings = orderIdStrings;

        CWMAnalytics analyticsModule = controller.getCEWE().getModule(CWMAnalytics.class);
        analyticsModule.getAnalytics().setActiveScreen(getClass().getSimpleName(), controller.getActivity());


        mViewAdvertisementCMP = new ViewAdvertisementCMP(controller);

        mViewAdvertisementCMP.setTitleText(getRString(R.string.cmp_advertisement_title));
        mViewAdvertisementCMP.setDescription(getRString(R.string.cmp_advertisement_description));

        // The yes button gets its real caption and listener only once the background task
        // finishes.
        updateYesButton(mOrderInformationToProjectIdsMap, session);

        // "No" leaves this flow backward to the start screen without uploading anything.
        mViewAdvertisementCMP.setButtonNoListener(v -> ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Backward, getController()));

        addView(mViewAdvertisementCMP);

        initActionbar();
    }

    /**
     * Starts the task that builds the yes button data and posts a "..." label to the controller.
     * The task's caption and listener are applied in its main-thread callback, and only when it
     * succeeds.
     */
    private void updateYesButton(final Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap, final String session) {
        createYesButtonData(orderInformationToProjectIdsMap, session).
                whenDone(Exec.inMain(), res -> {
                    // On an error result no listener is set by this call, and the caption is not
                    // replaced.
                    if (res.isOk()) {
                        mViewAdvertisementCMP.setButtonYesListener(res.get().listener);
                        mViewAdvertisementCMP.setButtonYesText(res.get().captionId);
                    }
                    return Result.none();
                });
        ((UIController) mController).post(() -> {
            mViewAdvertisementCMP.setButtonYesText("...");
        });
    }

    /**
     * The background task only builds a ButtonData with a fixed caption. The session lookup and
     * upload run later, when the button is clicked, inside WaitingDialog.forRunnable.
     */
    private Task<ButtonData> createYesButtonData(final Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap, final String session) {
        CWMAnalytics analyticsModule = getController().getCEWE().getModule(CWMAnalytics.class);
        analyticsModule.getAnalytics();
        return Task.create(Exec.inBackground(), () -> {
            ButtonData data = new ButtonData(R.string.cmp_advertisement_button_upload, (v) -> {
                // Any exception from the session lookup or the upload is logged, and
                // startUploadAndSwitchToWorkspace is not reached, so no switch to the workspace
                // happens.
                WaitingDialog.forRunnable(getContext(), true, null, () -> {
                    try {
                        CMPSession session1 = getUploadSession(session);
                        startUploadAndSwitchToWorkspace(orderInformationToProjectIdsMap, session1);
                    } catch (Exception e) {
                        Log.e(getClass(), e);
                    }
                });
            });
            return Result.ok(data);
        });
    }

    /**
     * Resolves an upload session in up to three steps. If the cloud source is online, its current
     * API session is returned. Otherwise, if the user is connected through the XTCI session, a
     * refresh token is fetched and authenticated, and the API session is returned when that works.
     * Failing both, a login flow that accepts an upload-only session is shown. await() blocks the
     * calling thread, which is why this must not run on the main thread.
     */
    @NotInMain
    protected CMPSession getUploadSession(final String session)
            throws Exception {
        try {
            ISourceManager manager = SourceManager.get();

            SourceCWCloud source = (SourceCWCloud) manager.guessSourceByDataSourceId("cwcloud").get();
            // Blocks until the online check completes.
            if (source.isOnline(getController(), true).await().get()) {
                return source.getDataSource().getApi().getSession();
            } else if (SourceCWCloud.isUserConnectedViaXTCISession(getController(), session)) {
                JSONObject json = SourceCWCloud.getCMPRefreshTokenViaXTCISession(
                        getContext(), session);
                SourceCWCloud resultRes = (SourceCWCloud) SM.get()
                        .getSourceBySourceId("SourceCWCloud").get();

                Result cmpRefreshTokenViaXTCISessionRes = resultRes
                        .authenticate(getController(), json);

                if (cmpRefreshTokenViaXTCISessionRes.isOk()) {
                    return source.getDataSource().getApi().getSession();
                }
            }

            // Reached when the source is offline and either there is no XTCI connection or
            // authenticating with its refresh token failed.
            SourceCWCloud.AuthOptions.Builder builder =
                    new SourceCWCloud.AuthOptions.Builder();
            builder.setAcceptUploadOnlySession(true);
            Result<CMPSession, ?> sessionRes = SourceCWCloud.authenticate(getContext(),
                    source.getDataSource(), SourceCWCloud.DlgType.LOGIN, null, null,
                    null,
                    SourceCWCloud.getFullscreenViewCmpLoginCreator(mContext, builder),
                    builder);
            return sessionRes.get();
        } catch (Throwable t) {
            // Callers only ever see an Exception: an IOException, for example, is rethrown as it
            // is, while an Error such as OutOfMemoryError is wrapped in a new Exception.
            if (Exception.class.isAssignableFrom(t.getClass())) {
                throw (Exception) t;
            } else {
                throw new Exception(t);
            }
        }
    }

    /**
     * The workspace switch is requested only after startUpload has returned, so the screen change
     * follows the push calls.
     */
    protected void startUploadAndSwitchToWorkspace(final Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap, final CMPSession session1) {
        startUpload(orderInformationToProjectIdsMap, session1);

        UIStates.setGoingForward(getController(), UIController.class,
                ServiceProjects.class,
                UIS_Workspace::new);
    }

    protected void startUpload(
            Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap,
            CMPSession session1) {
        // An interrupt while connecting or pushing stops the remaining pushes.
        try {
            // make sure the XTCI connection is there before pushing
            SourceCWCloud.connectToXTCI_ff(getController());

            for (DTOrderInformation.CWOrderInfomation orderInformation : orderInformationToProjectIdsMap.keySet()) {

                for (String projectId : orderInformationToProjectIdsMap.get(orderInformation)) {

                    // The MCF export flag, the resource factory and the public Downloads directory
                    // are passed to every push.
                    boolean exportToPhotoworld = ((UIController) getController()).getCEWE()
                            .getModule(CWMConfiguration.class)
                            .getPhotoworldConfiguration()
                            .isPPM2MCFExportEnabled();

                    CWResourcesFactory factory = ((UIController) mController).getCEWE()
                                    .getModule(CWMResources.class).getFactory();
                    File externalStoragePublicDirectory =
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_DOWNLOADS);

                    // Each push gets order data built from this order record and project id, plus
                    // the session resolved at click time.
                    UtilServiceProjects
                            .push(projectId, getContext(),
                                    AbsApplicationCewe.getAnalytics(getContext()),
                                    factory, externalStoragePublicDirectory,
                                    exportToPhotoworld,
                                    UtilServiceProjects.getOpsOrderData(orderInformation, projectId),
                                    session1
                            );
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Carries the caption resource id and click listener from the background task to the main
     * thread.
     */
    private class ButtonData {

        int captionId;
        View.OnClickListener listener;

        ButtonData(int caption, View.OnClickListener listener) {
            captionId = caption;
            this.listener = listener;
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        mViewAdvertisementCMP.layout(left, top, right, bottom);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mViewAdvertisementCMP.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected boolean releasePriorStateChange(Runnable newStateRunnable) {
        return false;
    }

    @Override
    public boolean dispatchBackButtonClick() {
        goBackToOrderSuccess();
        return true;
    }

    /**
     * Clears and applies the action bar first, then sets an up action that goes back to the order
     * success screen and a logo-only custom view. The second apply commits these settings.
     */
    private void initActionbar() {
        UIController.CWActionbarConfigurator actionBarConfigurator = getActionbarConfigurator();
        actionBarConfigurator
                .clear()
                .apply();
        actionBarConfigurator
                .setHierarchyUpAction(item -> goBackToOrderSuccess());
        Log.w(getClass(), "Setting ActionBarCustomView from UIS_Advertisement_CMP! (No title)");
        actionBarConfigurator.setCustomView(ViewActionbarCMP.createOnlyLeftLogo(mController));
        actionBarConfigurator
                .apply();
    }

    /**
     * Rebuilds the order success screen in the backward direction from the stored constructor
     * arguments.
     */
    public void goBackToOrderSuccess() {
        ProjectSpecifics
                .switchToUISOrderSuccess(UIStates.UIDirection.Backward, getController(), "going back to UIS_OrderSuccess",
                        mPurchaseResult, mOrderInformationToProjectIdsMap, mSession,
                        mOrderIdStrings);
    }
}
