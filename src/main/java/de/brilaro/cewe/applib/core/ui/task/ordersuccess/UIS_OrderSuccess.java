/*
 * Confirmation screen shown after a purchase. The constructor builds the view, reports campaign
 * completion and posts deferred setup to the controller. On a forward visit, that setup starts the
 * base class's h264 tracking and order information jobs with the cart's content ids, and ends the
 * XTCI session on a forked thread. On every visit it sets the action bar title and runs a
 * background check on whether to offer the cloud upload screen, enabling the button bar's action
 * button when the check finishes. nextView then picks the other-apps advertisement, the cloud
 * advertisement or the start screen.
 */
package de.brilaro.cewe.applib.core.ui.task.ordersuccess;

import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.campaigns.CampaignManager;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.UnconfirmedOrdersToken;
import de.brilaro.cewe.applib.core.utils.Compat;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.cmp2.tradingPartners.CMPTradingPartner;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.SessionEndMode;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.log.Log;
import de.brilaro.shoppingcart.Order;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

public class UIS_OrderSuccess<UICtrl extends UIController<?>> extends AbsUIS_OrderSuccess {

    /**
     * When false, isAdvertisingCmp always returns false, so nextView never goes to the cloud
     * advertisement.
     */
    public static boolean ACTIVATE_CMP_ADVERTISEMENT = true;
    protected ViewOrderSuccess mViewOrderSuccess;
    /**
     * Set only by the background check. Until that check completes it stays false, so a next tap
     * before then goes to the start screen when the photoworld resource flag is off.
     */
    private boolean mIsAdvertisingCMP = false;


    public UIS_OrderSuccess(UICtrl controller, String tag, final XTCIFulfillmentProcessor.PurchaseResult purchaseResult,
            final Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap,
            final String session, List<String> contentsToBeDeleted, boolean isGoingBackward)
            throws SwitchingException {
        super(controller, tag);

        CWMAnalytics analyticsModule = controller.getCEWE().getModule(CWMAnalytics.class);
        analyticsModule.getAnalytics().setActiveScreen(getClass().getSimpleName(), controller.getActivity());

        mViewOrderSuccess = new ViewOrderSuccess(getContext());


        addView(mViewOrderSuccess);

        // Runs on every construction, including backward visits.
        CampaignManager.getInstance(mContext).track().completed(purchaseResult);

        // Deferred through the controller; everything that reads the cart and sets the title runs
        // later, on the posted runnable.
        controller.post(new Runnable() {
            @Override
            public void run() {
                List<String> contentIds = new ArrayList<>();
                CWMCart cart = getCEWE().getModule(CWMCart.class);
                // Collects the content id of every order in the cart; the list is used only on
                // forward visits.
                final List<Order> orders = cart.getCartmanager().getCart().getOrders();
                for (Order order : orders) {
                    contentIds.add(order.getContentId());
                }
                // Backward visits skip both jobs, so coming back from an advertisement screen does
                // not write the order records again.
                if (!isGoingBackward) {
                    // check h264 usage
                    trackH264Usage(contentIds);
                    writeOrderInformationToProjects(orderInformationToProjectIdsMap);
                }

                String title = mContext.getResources().getString(R.string.sc_completed_order_confirmation);
                // A late payment switches the title from order confirmation to order intake.
                if (purchaseResult.isLatePayment())
                    title = mContext.getResources().getString(R.string.sc_completed_order_intake);

                initActionbar(title);
                mViewOrderSuccess.setModel(contentsToBeDeleted);

                // Reads the key account id off the main thread and checks whether it belongs to a
                // cloud trading partner.
                Task.create(Exec.inBackground(), () -> {
                    int keyaccountId = getCEWE().getModule(CWMXTCIService.class).getXTCI()
                            .getClientData().getKeyaccountId();
                    boolean advertising = isAdvertisingCmp(keyaccountId, getController());
                    return Result.ok(advertising);
                }).whenDone(Exec.inMain(), res -> {
                    // The action button is enabled whatever the outcome; only a successful true
                    // result turns the cloud advertisement on.
                    if (res.isOk() && res.get()) {
                        mIsAdvertisingCMP = true;
                    }
                    mViewOrderSuccess.getRaisedButtonBar().setActionButtonEnabled(true);
                    return Result.noValue();
                });


                // Forward visits only: the XTCI session is disconnected normally when
                // getMyAccountLink returns non-null, and a failure is only logged at debug level.
                if (!isGoingBackward) {
                    Forked.fork(() -> {
                        if (getMyAccountLink(getCEWE().getModule(CWMXTCIService.class).getXTCI()) != null) {
                            try {
                                getCEWE().getModule(CWMXTCIService.class).getXTCI()
                                        .disconnect(null, SessionEndMode.NORMAL, null);
                            } catch (XTCIServiceException | XTCIException e) {
                                Log.d(getClass(), "Could not end session properly!");
                            }
                        }
                    });
                }
            }
        });

        // The handler passes on the constructor's own arguments, so the next screen can rebuild
        // this one with the same data.
        mViewOrderSuccess.getRaisedButtonBar().setNextButtonClickListener(view -> nextView(purchaseResult, orderInformationToProjectIdsMap, session, contentsToBeDeleted));

        // For every build store value except "BILLINGADDRESS_OR_DIRECT", the price view becomes a
        // centred rate-it link. The link clears the unconfirmed-orders token and opens the app
        // store.
        if (!AbsApplicationCewe.getInstance(mContext).getBuildAppstore().equals("BILLINGADDRESS_OR_DIRECT")) {
            AppCompatTextView priceView = mViewOrderSuccess.getRaisedButtonBar().getPriceView();
            priceView.setGravity(Gravity.CENTER);
            priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.text_size_small));
            priceView.setTextColor(getContext().getResources().getColor(R.color.href));
            priceView.setText(R.string.sc_completed_order_rateIt_button);
            mViewOrderSuccess.getRaisedButtonBar().setPriceViewClickListener(view -> {
                UnconfirmedOrdersToken.removeUnconfirmed();
                Compat.openAppStore((AbsActivityCewe) UIController.getInstance(getContext()).getActivity());
            });

        }
    }

    /**
     * Convenience constructor for a forward visit, with isGoingBackward set to false.
     */
    public UIS_OrderSuccess(UICtrl controller, String tag, final XTCIFulfillmentProcessor.PurchaseResult purchaseResult,
            final Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap,
            final String session, List<String> contentsToBeDeleted)
            throws SwitchingException {
        this(controller, tag, purchaseResult, orderInformationToProjectIdsMap, session, contentsToBeDeleted, false);
    }

    /**
     * Clears and applies the action bar, then sets the title and asks the layout to respect the
     * bar before applying again.
     */
    private void initActionbar(String title) {
        UIController.CWActionbarConfigurator actionBarConfigurator = getActionbarConfigurator();
        actionBarConfigurator
                .clear()
                .apply();

        Log.w(getClass(), "Setting ActionBarCustomView from UIS_OrderSuccess! Title: " + title);
        actionBarConfigurator.setTitle(title);
        actionBarConfigurator.setRespectInLayout(true);

        actionBarConfigurator
                .apply();
    }

    /**
     * Returns true only when the feature switch is on, the customization is not isCustDm, and the
     * trading partner list is non-null and contains a partner whose id equals the given id. For
     * example, key account 42 with partners [7, 42] gives true, while a null list gives false. The
     * partner list comes from the controller argument, but the customization check uses
     * getController().
     */
    public boolean isAdvertisingCmp(final int id, UIController controller) {
        if (ACTIVATE_CMP_ADVERTISEMENT) {
            if (getController().getCEWE().getModule(CWMCustomization.class).isCustDm()) {
                return false;
            } else {
                List<CMPTradingPartner> tradingPartners = SourceCWCloud.getTradingPartnersList(controller);
                if (tradingPartners != null) {
                    return Collections.any(tradingPartners, cmpTradingPartner -> cmpTradingPartner.getId() == id);
                }
            }
        }
        return false;
    }

    @Override
    protected boolean releasePriorStateChange(Runnable newStateRunnable) {
        return false;
    }

    @Override
    public boolean dispatchBackButtonClick() {
        // Consumes the back press without navigating.
        return true;
    }

    /**
     * Clears the unconfirmed-orders token first. The photoworld resource flag takes precedence:
     * when it is true, the other-apps advertisement opens whatever mIsAdvertisingCMP holds.
     */
    private void nextView(XTCIFulfillmentProcessor.PurchaseResult purchaseResult,
            Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap,
            String session, List<String> contentsToBeDeleted) {
        UnconfirmedOrdersToken.removeUnconfirmed();
        if (getContext().getResources().getBoolean(R.bool.uis_ordersuccess_show_photoworld_advertisement)) {
            setGoingForward(() -> new UIS_OtherAppsAdvertisement(getController(), "going to advertisement", purchaseResult,
                    orderInformationToProjectIdsMap, session, contentsToBeDeleted)
            );
        } else {
            if (!mIsAdvertisingCMP) {
                ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Backward, getController());
            } else {
                // contentsToBeDeleted becomes the cloud advertisement screen's orderIdStrings,
                // which it hands back when returning here.
                setGoingForward(() -> new UIS_Advertisement_CMP(getController(), "going to cmp advertisement", purchaseResult,
                        orderInformationToProjectIdsMap, session, contentsToBeDeleted));
            }
        }
    }

}
