/*
 * App-setup state that fetches the partner keyaccounts of one keyaccount group from the XTCI
 * server and lets the user pick a partner from a list or enter a partner code. The constructor
 * sets up the action bar, whose code icon opens the code dialog, and builds the XTCI client and
 * service configuration. It then calls initAsync, which either shows ViewPartnerChooseByList or
 * moves on to the country chooser when no partners come back. A list pick is confirmed through a
 * no/yes dialog tracked in mDlgAcceptPartner, while a code goes through handleCode,
 * proceedWithCode and onComplete. Both paths notify the optional listener and then switch to
 * UIS_SetupComplete, and network failures show a dialog whose retry reruns the failed step.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.actions.RetailerAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.views.future.ComponentFutureManager;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.XTCI;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.internal.XTCIImpl;
import de.brilaro.cewe.xtci.model.GenericKeyaccountsResponse;
import de.brilaro.cewe.xtci.model.Keyaccount;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.log.Log;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.slf4j.LoggerFactory;

/**
 * Ui state dealing with accounts by code
 */
public class UIS_PartnerChoose extends AbsUISAppSetup
{
    /**
     * Group number passed to every getKeyaccounts call here, both for the full partner list and
     * for code lookups.
     */
    private static final int MULTICUSTOMER_GENERIC_GROUP = 5;
    private       KeyaccountGroupProvider.Entry mKeyaccountGroupEntry;
    /**
     * Optional: both selection paths check it for null before calling it.
     */
    private       OnPartnerSelectedListener     mOnPartnerSelectedListener;
    /**
     * Passed unchanged to UIS_CountryChooser together with mDeactivatedCountries.
     */
    private final String                        mKeyaccountGroup;
    private final Set<Locale>                   mDeactivatedCountries;
    private       XTCI                          mXTCI;
    private       CWCXTCIService                mXTCIConfiguration;
    /**
     * Taken from the group entry at construction; the code path hands it to UIS_SetupComplete.
     */
    private       Locale                        mLocale;

    /**
     * Low-priority two-thread pool handed to ViewPartnerChooseByList for its background work.
     */
    private ListeningExecutorService mExec;
    /**
     * Non-null while the accept dialog is open; the list selection callback uses it to decide
     * between opening and closing that dialog.
     */
    private Dialog                   mDlgAcceptPartner;

    private ViewPartnerChooseByList mViewPartnerChooseByList;

    public UIS_PartnerChoose(UIController controller,
                             KeyaccountGroupProvider.Entry entry,
                             String keyaccountGroup,
                             Set<Locale> deactivatedCountries, OnPartnerSelectedListener callback) throws SwitchingException
    {
        super(controller);

        mOnPartnerSelectedListener = callback;

        // Runs when the options menu is created: the icon inside the menu item's action view opens
        // the full-screen code entry dialog.
        getActionbarConfigurator().setActionbarMenu(R.menu.appsetup_partnerchoose_icon).setListenerOnCreateOptionsMenu((Menu m) ->
        {
            LinearLayout llCodeEnter = (LinearLayout) m.findItem(R.id.action_choose_code).getActionView();
            ImageView iv = (ImageView) llCodeEnter.findViewById(R.id.action_enter_code);
            iv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    createPartnerCodeDialog(controller);
                }
            });
        });
        getActionbarConfigurator().setTitle(R.string.choose_partner_title);
        Log.w(getClass(), "Setting ActionBarCustomViewTitle from UIS_PartnerChoose! (no title)");
        getActionbarConfigurator().apply();

        this.mKeyaccountGroupEntry = entry;
        mLocale = entry.getLocale();
        mKeyaccountGroup = keyaccountGroup;
        mDeactivatedCountries = deactivatedCountries;

        mXTCI = new XTCIImpl();

        TypedMap cfg = TypedMap.copy(getCEWEConfiguration());
        // CORE_DEBUG falls back to false when the configuration has no such entry.
        boolean debugEnabled = cfg.getEntry("CORE_DEBUG").getBoolean(false);
        if (debugEnabled)
        {
            // With debug on, both outgoing requests and incoming responses go through the XTCI
            // debug logger.
            mXTCI.setRequestCallback(new XTCIImpl.DEBUG_Log());
            mXTCI.setResponseCallback(new XTCIImpl.DEBUG_Log());
        }

        mXTCIConfiguration = new CWCXTCIService(cfg);
        // Requests made through this service configuration use the keyaccount id of the group
        // entry.
        mXTCIConfiguration.setKeyaccount(mKeyaccountGroupEntry.getKeyaccountId());

        mExec = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(2, new NamedThreadFactory("partnerlogos", Thread.MIN_PRIORITY, true)));

        // Called last because the background request reads mXTCI and mXTCIConfiguration, and the
        // list view built on success needs mExec.
        initAsync();
    }

    private void createPartnerCodeDialog(final UIController controller)
    {
        // The entered string goes to handleCode; the view uses the tablet layout flag from
        // UIProperties.
        ViewEnterPartnerCode view = new ViewEnterPartnerCode(controller.getContext(), UIProperties.IsScreenTablet(), false, s -> UIS_PartnerChoose.this.handleCode(s));
        view.setBackgroundColor(controller.getDefaultColorBackground());

        UtilDialog.createFullscreen(controller, view, getContext().getResources().getString(R.string.dialog_enter_code_hint))
        .setBackButtonListener(dialog -> {
            // TODO Back button response needed?
        })
        .create().show();
    }

    /**
     * Prepares the full partner list request from getPartners and attaches the error handling and
     * result handling. Each retry calls this method again, which starts a fresh request instead of
     * reusing the failed future.
     */
    private void initAsync()
    {
        FutureManager.FutureEnvironmentBuilder futures = new ComponentFutureManager(getController()).prepare(getPartners());
        // this leads to a backtrace of the original sources creating
        // this future expression. This traceback is passed to our
        // onFailure callback.
        futures.backtrace();

        // exception handling for this future expression
        futures.setThrowableInterceptor((source, t) ->
        {
            // Returning true marks the failure as handled here; a network error shows the
            // no-internet dialog, and its retry button reruns the whole load.
            if (XTCIException.isNetworkException(t))
            {
                showDialogInternetProblem(getController(), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // rerun this
                        initAsync();
                    }
                });
                return true;
            }
            else if (XTCIException.isException(t, 1005))
            {
                // Server error 1005 gets the generic exception dialog with a retry runnable; any
                // other error returns false and is left to the future manager's default handling.
                DefaultFutureManager.showExceptionDialog(mContext,
                        t,
                        new Runnable()
                        {
                            // runnable for executing the task
                            @Override
                            public void run()
                            {
                                initAsync();
                            }
                        },
                        null,
                        null);
                return true;
            }

            // our exception handling was not responsible for this
            return false;
        });

        // register callback when completed
        futures.attach().addCallback(new PostFutureCallback<GenericKeyaccountsResponse>()
        {
            @Override
            public void onCompleted(GenericKeyaccountsResponse result)
            {
                // The list view is built only for a non-empty keyaccount list; null content, a
                // null list or an empty list all lead straight to the country chooser.
                if (result.getContent() != null && result.getContent().getKeyaccounts() != null && !result.getContent().getKeyaccounts().isEmpty())
                {
                    // Some partners can be loaded
                    mViewPartnerChooseByList = new ViewPartnerChooseByList(getController(), getContext(), result.getContent().getKeyaccounts(), mExec, mKeyaccountGroupEntry,
                            isAccountLimitEnabled(),
                            view -> goToCountryChooser(),
                            view -> createPartnerCodeDialog(getController()));

                    // Get Notification when the user selects a Partner
                    mViewPartnerChooseByList.setSelectedCallback(keyaccount ->
                    {
                        // Toggle: the first selection opens the confirm dialog, and a selection
                        // while it is open dismisses it and clears the field, so the next
                        // selection asks again.
                        if (mDlgAcceptPartner == null)
                        {
                            // Ask user if he wants to print with this partner
                            String accept = mContext.getString(R.string.dialog_partner_message, keyaccount.getShortName());
                            // No deselects the list entry and clears mDlgAcceptPartner. Yes
                            // notifies the listener, then switches to UIS_SetupComplete with the
                            // chosen id, the entry's locale and type MANUAL. The MANUAL retailer
                            // analytics event is sent inside the supplier that builds that state.
                            mDlgAcceptPartner = DialogBuilderFactory.showNoYesDialog(mContext,
                                    TextRes.from(R.string.dialog_partner_title),
                                    TextRes.from(accept),
                                    dialog -> {
                                        // Deselect if pressed "No"
                                        mViewPartnerChooseByList.deselect();
                                        dialog.dismiss();
                                        mDlgAcceptPartner = null;
                                    },
                                    dialog -> {
                                        // Go on with the selected partner
                                        if(mOnPartnerSelectedListener != null)
                                            mOnPartnerSelectedListener.onPartnerSelected(getController());
                                        setGoingForward(() -> {
                                            ((UIController) mController).getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventRetailer(RetailerAction.MANUAL);
                                            return new UIS_SetupComplete(getController(), mKeyaccountGroupEntry.getLocale(), keyaccount.getId(), AbsAnalyticsCewe.PartnerSelectionType.MANUAL);
                                        });
                                        dialog.dismiss();
                                    });
                        }
                        else
                        {
                            // A dialog is already open -> close it
                            mDlgAcceptPartner.dismiss();
                            mDlgAcceptPartner = null;
                        }
                        return null;
                    });

                    // The list becomes the content only after its selection callback is set.
                    setContentView(mViewPartnerChooseByList);
                }
                else
                {
                    // No partners available
                    goToCountryChooser();
                }
            }
        });
    }

    /**
     * Returns the account-limit flag that goToCountryChooser saved, but only when the saved group
     * entry equals this state's entry; otherwise, or if loading is interrupted or fails, it stays
     * true. For example, returning from the country chooser with the same entry restores the saved
     * flag, while a different entry gives true.
     */
    private boolean isAccountLimitEnabled()
    {
        boolean accoutLimitEnable = true;
        try
        {
            // Safety check if entry is exactly for the current context
            if (Objects.equals(mController.loadDataTransient("keyaccountGroupEntry", UIS_PartnerChoose.class).get(), mKeyaccountGroupEntry))
            {
                accoutLimitEnable = (Boolean) mController.loadDataTransient("keyaccountLimitEnabled", UIS_PartnerChoose.class).get();
            }
        }
        catch(InterruptedException | ExecutionException e)
        {
            // ignore
        }
        return accoutLimitEnable;
    }


    /**
     * Same server request as getPartners, but with the entered code as filter, so only keyaccounts
     * matching that code come back.
     */
    private ListenableFuture<GenericKeyaccountsResponse> getPartnersForCode(final String code)
    {
        // ServerCall in a future
        final ListenableFuture<GenericKeyaccountsResponse> futureLoadPartners = GCD.submit("getMulticustomerPartners", new Callable<GenericKeyaccountsResponse>()
        {
            @Override
            public GenericKeyaccountsResponse call() throws Exception
            {
                // ServerCall
                GenericKeyaccountsResponse genericKeyaccountsResponse = mXTCI.getKeyaccounts(mXTCIConfiguration.getXTCIServerData(),
                        mXTCIConfiguration.getXTCIClientData(),
                        mKeyaccountGroupEntry.getKeyaccountId(),
                        MULTICUSTOMER_GENERIC_GROUP,
                        code,
                        null);
                return genericKeyaccountsResponse;
            }
        });

        return futureLoadPartners;
    }

    /**
     * The code argument is null here, which requests the whole partner list of the group.
     */
    private ListenableFuture<GenericKeyaccountsResponse> getPartners()
    {
        // ServerCall in a future
        final ListenableFuture<GenericKeyaccountsResponse> futureLoadPartners = GCD.submit("getMulticustomerPartners", new Callable<GenericKeyaccountsResponse>()
        {
            @Override
            public GenericKeyaccountsResponse call() throws Exception
            {
                // ServerCall
                GenericKeyaccountsResponse genericKeyaccountsResponse = mXTCI.getKeyaccounts(mXTCIConfiguration.getXTCIServerData(),
                        mXTCIConfiguration.getXTCIClientData(),
                        mKeyaccountGroupEntry.getKeyaccountId(),
                        MULTICUSTOMER_GENERIC_GROUP,
                        null,
                        null);
                return genericKeyaccountsResponse;
            }
        });

        return futureLoadPartners;
    }

    private void showDialogInvalidCode()
    {
        DialogBuilderFactory.showMessageDialog(getContext(), TextRes.from(R.string.message_title_hint), TextRes.from(R.string.dialog_enter_code_invalid));
    }

    /**
     * Static so any caller with a controller can use it. The dialog can't be cancelled, and
     * open-settings leaves it showing so the user can come back and press retry, which dismisses
     * the dialog before running rerun.
     */
    static void showDialogInternetProblem(UIController controller, final Runnable rerun)
    {
        final DialogBuilderMessage builder = DialogBuilderFactory.getInstance().newDialogBuilderMessage(controller.getContext());
        builder.setCancelable(false);
        builder.setTitle(TextRes.from(R.string.error_nointernet_title)).setMessage(TextRes.from(R.string.nointernet_partnerselection));
        builder.addButton(TextRes.from(R.string.button_opensettings), dialog -> controller.openNetworkSettings());
        builder.addButton(TextRes.from(R.string.retry_button), dialog -> {
            dialog.dismiss();
            rerun.run();
        });
        builder.create().show();
    }

    private void handleCode(final String code)
    {
        // The CODE analytics event follows right after the lookup is started, not after its
        // result, so it is also sent for blank or invalid codes.
        proceedWithCode(code);
        ((UIController) mController).getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventRetailer(RetailerAction.CODE);
    }

    private void proceedWithCode(final String code)
    {
        // Blank or whitespace-only input is rejected locally, with no server call.
        if (code.trim().length() == 0)
        {
            // Code was empty
            showDialogInvalidCode();
            return;
        }

        // Request the partners for the entered code
        FutureManager.FutureEnvironmentBuilder futures = new ComponentFutureManager(getController(), null)
                .prepare(getPartnersForCode(code)).setMessageObject(R.string.code_checkingcode);

        // A set ThrowableInterceptor which will intercept the failure
        futures.setThrowableInterceptor((source, t) -> {
            if (XTCIException.isNetworkException(t))
            {
                // Network Error -> repeat with network dialog
                showDialogInternetProblem(getController(), () -> UIS_PartnerChoose.this.proceedWithCode(code));
            }
            else
            {
                // Failure -> invalid code
                showDialogInvalidCode();
            }
            return true;
        });
        futures.attach().addCallback(new PostFutureCallback<GenericKeyaccountsResponse>()
        {
            @Override
            public void onCompleted(GenericKeyaccountsResponse result)
            {
                // All is WIN -> you will get the result
                if (result.getContent() != null && result.getContent().getKeyaccounts() != null && result.getContent().getKeyaccounts().size() != 0)
                {
                    // Only the first returned keyaccount is used; if a code matches three
                    // partners, the first one's id completes the setup.
                    Keyaccount k = result.getContent().getKeyaccounts().get(0);
                    LoggerFactory.getLogger(getClass()).debug("you have to use the keyaccount: {}", k.getId());
                    onComplete(k.getId());
                }
                else
                {
                    // No partners for this code
                    showDialogInvalidCode();
                }
            }
        });
    }

    /**
     * Called when retailer ID is known. Notifies the listener and completes the setup with this retailer.
     *
     * @param keyaccountId id of the selected retailer
     */
    private void onComplete(final int keyaccountId)
    {
        if (mOnPartnerSelectedListener != null)
        {
            mOnPartnerSelectedListener.onPartnerSelected(getController());
        }
        // The code path uses mLocale and selection type CODE.
        setGoingForward(() -> new UIS_SetupComplete(getController(), mLocale, keyaccountId, AbsAnalyticsCewe.PartnerSelectionType.CODE));
    }

    private void goToCountryChooser()
    {
        // The limit flag is saved only when the list view exists, that is when partners were
        // loaded, so isAccountLimitEnabled can restore it on a later visit with the same entry.
        if(mViewPartnerChooseByList != null)
        {
            //Save Transient data in order to use it in UIS_PartnerChoose.isAccountLimitEnabled()
            mController.saveDataTransient("keyaccountGroupEntry", UIS_PartnerChoose.class, mKeyaccountGroupEntry);
            mController.saveDataTransient("keyaccountLimitEnabled", UIS_PartnerChoose.class, Boolean.valueOf(mViewPartnerChooseByList.getAccoutLimitEnabled()));
        }

        setGoingForward(() -> new UIS_CountryChooser(getController(), mKeyaccountGroupEntry, mKeyaccountGroup, mDeactivatedCountries));
    }

    @Override
    public String getName()
    {
        return "PartnerChooseByCode";
    }

    /**
     * Called once, just before switching to UIS_SetupComplete, on both the list path and the code
     * path.
     */
    public interface OnPartnerSelectedListener
    {
        void onPartnerSelected(UIController controller);
    }
}
