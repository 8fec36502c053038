/*
 * Runs the express checkout screen as a UI state. The constructor connects an ExpressCheckout
 * model to its ViewExpressCheckoutParent through three listeners and then sets that view as the
 * content. The model reports background work, model changes, failures and login needs back to this
 * state. The state reacts by showing or hiding the waiting view, pushing the model into the view,
 * or opening dialogs. A buy-now click may pass through a mobile-data warning and then reaches
 * orderNow, which records analytics and switches forward to fulfillment. Each appearance updates
 * the model, and release destroys it.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import de.brilaro.cewe.resources.ArticleCategory;
import android.view.MenuItem;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.OrderAction;
import de.brilaro.cewe.applib.core.analytics.campaigns.CampaignManager;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.UtilUpload;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.DialogLogin;
import de.brilaro.cewe.applib.core.ui.task.startscreen.UtilStartscreenNew;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.UtilArticles;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.log.Log;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.Order;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Result;

/**
 * UI-State of the checkout page.
 */
public class UIS_CheckoutExpress<UICtrl extends UIController<?>, Act extends AbsActivityCewe<? extends AbsApplicationCewe>>
        extends AbsUISCheckoutExpress<UICtrl, Act>
{
    /**
     * Root view that holds the waiting view and the checkout view. Every listener below uses it,
     * and activityOnPause still checks it for null.
     */
    private ViewExpressCheckoutParent mViewExpressCheckoutParent;
    /**
     * Model behind the screen. It is updated on appear, on view request, after login and on retry,
     * and it is destroyed in release.
     */
    private ExpressCheckout mExpressCheckout;

    /**
     * The reenter flag is passed to the view. reenterExpressCheckout builds a new instance of this
     * state with the flag set to true.
     */
    public UIS_CheckoutExpress(UICtrl controller, boolean reenter) throws SwitchingException
    {
        super(controller);

        controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics().setActiveScreen(getClass().getSimpleName(), controller.getActivity());
        // Calculation-related XTCI caches are cleared on entry, so calculations for this checkout
        // do not reuse values cached earlier.
        controller.getCEWE().getModule(CWMXTCIService.class).getXTCI().clearCalculationRelevantCaches();

        UtilStartscreenNew.clearSavedStartScreenSelectionState(getContext());

        // The action bar is set before the views exist. The view can ask for the same reset later
        // through onActionBarNeedsReset.
        restoreActionBar();

        // The model has to exist first because the parent view takes it in its constructor.
        mExpressCheckout = new ExpressCheckout(controller, getCEWE());
        mViewExpressCheckoutParent = new ViewExpressCheckoutParent(controller, mExpressCheckout, reenter);

        mViewExpressCheckoutParent.getViewExpressCheckout().setOnBuyNowClickListener(new ViewExpressCheckout.BuyListener()
        {
            @Override
            public void onBuyNow(final CartOrderpartsCalculations calculatedCart)
            {
                // The upload size is computed first only on a mobile connection, as a future with
                // a progress message. On any other connection the order goes ahead at once.
                if (UtilsAndroid.isConnectedMobile(mContext))
                {
                    ((UIController) mController).getFutureManager().prepare(mExpressCheckout.getMegaBytesToUpload(calculatedCart.getOriginalCart()))
                            .setMessageObject(getRString(R.string.checkout_calculate_upload))
                            .attach().addCallback(new PostFutureCallback<UtilUpload.FileSizeUploadInfo>()
                    {
                        @Override
                        protected void onCompleted(UtilUpload.FileSizeUploadInfo info)
                        {
                            // A null info, or a size of 10 or less, goes straight to ordering. A
                            // size above 10, for example 12.5, needs confirmation in a dialog that
                            // cannot be cancelled by tapping outside it.
                            if (info != null && info.totalSize > 10.0f)
                            {
                                String message = getRString(R.string.error_only_mobile);

                                Dlg.buildMessage(getContext())
                                        .setTitle(R.string.message_title_hint)
                                        .setMessage(message).addButton(R.string.dialog_result_btn, new OnClickListener()
                                {
                                    @Override
                                    public void onClick(Dialog dialog)
                                    {
                                        dialog.dismiss();
                                        orderNow(calculatedCart);
                                    }
                                }).addButtonCancel(new OnClickListener()
                                {
                                    @Override
                                    public void onClick(Dialog dialog)
                                    {
                                        // Declining the warning re-enables the buy button, so the
                                        // user can try again.
                                        mViewExpressCheckoutParent.enableBtnBuy();
                                        dialog.dismiss();
                                    }
                                }).setCancelable(false).create().show();
                            }
                            else
                            {
                                orderNow(calculatedCart);
                            }
                        }
                    });
                }
                else
                {
                    orderNow(calculatedCart);
                }
            }
        });

        mViewExpressCheckoutParent.getViewExpressCheckout().setListener(new ViewExpressCheckout.ViewExpressCheckoutListener()
        {
            @Override
            public void onActionBarNeedsReset()
            {
                restoreActionBar();
            }

            @Override
            public void onUpdate()
            {
                mExpressCheckout.update();
            }

            @Override
            public void onCancelLogin()
            {
                dispatchBackButtonClick();
            }

            @Override
            public void reenterExpressCheckout()
            {

                setGoingForward(new AbsUserInterfaceState.OnSwitchState()
                {
                    @Override
                    public AbsUserInterfaceState switchState() throws SwitchingException
                    {
                        return new UIS_CheckoutExpress<>(getController(), true);
                    }
                });
            }
        });

        mExpressCheckout.setExpressCheckoutListener(new ExpressCheckoutListener()
        {

            // Remembers a failure from the current background task. While it is set,
            // onStopBackgroundTask leaves the waiting view alone, because onFailed has already
            // hidden it and opened an error dialog.
            private Throwable mLastFailure;

            @Override
            public void onCriticalFail(Throwable throwable)
            {
                Log.e(getClass(), throwable);
                // A critical failure returns to the previous state without showing a dialog.
                goBackToPriorUIState();
            }

            @Override
            public void onStartBackgroundTask()
            {
                mLastFailure = null;
                mViewExpressCheckoutParent.showWait();
            }

            @Override
            public void onCheckoutChanged(ModelExpressCheckout modelExpressCheckout)
            {
                mViewExpressCheckoutParent.getViewExpressCheckout().setModel(modelExpressCheckout);
            }

            @Override
            public void onStopBackgroundTask()
            {
                if (mLastFailure != null)
                {
                    return;
                }
                // Even when no failure occurred, the waiting view is hidden only if the checkout
                // view allows it.
                if (mViewExpressCheckoutParent.getViewExpressCheckout().canHideWait())
                {
                    mViewExpressCheckoutParent.hideWait();
                }
            }

            @Override public void onFailed(Throwable throwable)
            {
                mLastFailure = throwable;
                mViewExpressCheckoutParent.hideWait();
                LoggerFactory.getLogger(getClass()).error("failed in expresscheckout", throwable);
                // The error dialog's first action retries by running update() again. Its second
                // action goes back to the previous state. The last argument is passed as null.
                DefaultFutureManager.showExceptionDialog(mContext, throwable, new Runnable()
                {
                    @Override public void run()
                    {
                        mExpressCheckout.update();
                    }
                }, new Runnable()
                {
                    @Override public void run()
                    {
                        goBackToPriorUIState();
                    }
                }, null);
            }

            @Override
            public void onNeedLogin(final Runnable onFinish)
            {
                // Every login outcome first runs onFinish if it is given. A login or a
                // registration then updates the checkout, while a cancel or a logout leaves
                // through the back-button path.
                DialogLogin.show((UIController) mController, new DialogLogin.ListenerLogin()
                {

                    @Override
                    public void onCancel()
                    {
                        dispatchBackButtonClick();
                    }

                    @Override
                    public void onLoggedIn()
                    {
                        if (onFinish != null)
                        {
                            onFinish.run();
                        }
                        // LOGIN_SUCCESSFUL is logged only for a plain login, not after a
                        // registration.
                        getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventOrder(OrderAction.LOGIN_SUCCESSFUL);
                        mExpressCheckout.update();
                    }

                    @Override
                    public void onLoggedOut()
                    {
                        if (onFinish != null)
                        {
                            onFinish.run();
                        }
                        dispatchBackButtonClick();
                    }

                    @Override
                    public void onRegisteredAndLoggedIn()
                    {
                        if (onFinish != null)
                        {
                            onFinish.run();
                        }
                        mExpressCheckout.update();
                    }
                });

                // LOGIN_STARTED is logged right after the dialog opens, before any outcome is
                // known.
                getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventOrder(OrderAction.LOGIN_STARTED);
            }
        });

        setContentView(mViewExpressCheckoutParent);

        // STARTED is logged only after the content view has been set.
        getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventOrder(OrderAction.STARTED);
    }

    /**
     * Clears the action bar and applies that empty state, then adds an up action titled with the
     * checkout string that calls goBackUpAction.
     */
    private void restoreActionBar()
    {
        Log.w(getClass(), "Setting ActionBarCustomViewTitle from UIS_CheckoutExpress! (Title: " + getRString(R.string.nav_checkout) + ")");

        getActionbarConfigurator().clear().apply();

        getActionbarConfigurator().setHierarchyUpAction(R.string.nav_checkout, new StandardActionbarConfigurator.OnMenuItemClicked()
        {
            @Override
            public void onMenuItemClicked(MenuItem menuItem)
            {
                goBackUpAction();
            }
        });
    }

    /**
     * Loads the project for each order in the original cart from the workspace. Loads that are not
     * ok are skipped, so the project list can be shorter than the order list. The loaded projects
     * feed both the analytics order event and the campaign category tracking. After that the
     * waiting view is shown and the state switches forward to fulfillment with the calculated
     * cart.
     */
    private void orderNow(CartOrderpartsCalculations calcs)
    {
        List<CWProject> projects = new ArrayList<CWProject>();

        for (Order o : calcs.getOriginalCart().getOrders())
        {
            String id = o.getContentId();
            ((UIController) mController)
                    .getWorkspace().load(id)
                    .ifOk(loaded -> {
                        projects.add(loaded);
                        // The lambda returns Result.none() because ifOk expects a Result, and the
                        // returned value is not used here.
                        return Result.none();
                    });
        }

        ((UIController) mController).getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                .eventOrderProject(((UIController) mController).getCEWE().getModule(CWMResources.class).getFactory(), projects);

        ArrayList<ArticleCategory> categories = new ArrayList<>(UtilArticles.getArticleCategoriesFromCWProjects(getContext(), projects));

        CampaignManager.getInstance(getContext()).track().orderprocess_done(categories);

        // Nothing in this method hides the waiting view again before the state switch.
        mViewExpressCheckoutParent.showWait();
        ProjectSpecifics.switchToUISFulfillment(UIStates.UIDirection.Forward, getController(), "Coming from CheckoutExpress", calcs);
    }

    @Override
    protected void onAppear()
    {
        super.onAppear();
        // Every appearance triggers an update, which drives the background-task callbacks set up
        // in the constructor.
        mExpressCheckout.update();
    }

    @Override
    protected void release()
    {
        // The model is destroyed before the base class releases the state.
        mExpressCheckout.destroy();
        super.release();
    }

    @Override
    protected boolean releasePriorStateChange(Runnable onFinish)
    {
        // Always returns false and never runs onFinish.
        return false;
    }

    @Override
    public void activityOnPause()
    {
        super.activityOnPause();
        if (mViewExpressCheckoutParent != null)
        {
            mViewExpressCheckoutParent.onPause();
        }
    }

    @Override
    public String getName()
    {
        return "ExpressCheckout";
    }
}
