/*
 * Reads Firebase dynamic links from an incoming intent and applies what they carry.
 * parseDynamicLink registers asynchronous listeners and hands the link Uri to a callback. The two
 * public entry points either apply known query parameters (keyaccount, country, CREF, campaign) to
 * the CampaignManager, or parse the whole link as a CREF. Each CREF goes through
 * changeKeyaccountIfNeeded, which checks it on a forked thread. If the CREF is valid and names a
 * keyaccount other than the configured one, the user is asked on the main thread whether to switch
 * the trading partner.
 */
package de.brilaro.cewe.applib.core.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ReferralReceiver;
import de.brilaro.cewe.applib.core.analytics.campaigns.CampaignManager;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UtilPartnerSelection;
import de.brilaro.cewe.xtci.CREF;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.concurrent.Forked;

import java.io.IOException;

import org.slf4j.LoggerFactory;

import std.Procedure;

public class UtilDynamicLinks {
    /**
     * Tag under which the CREFStore keeps CREFs received from dynamic links.
     */
    public static final String FIREBASE_TAG = "CREF_FIREBASE";

    private static void parseDynamicLink(Context context, Intent intent, Procedure<Uri> callback) {
        try {
            // The lookup is asynchronous: this returns at once, and the callback runs later from
            // the success listener.
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(intent)
                    .addOnSuccessListener(pendingDynamicLinkData -> {
                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = null;
                        // Null data means the intent carried no dynamic link, so the callback is
                        // skipped. The link inside non-null data can still be null, and the
                        // callers' catch blocks handle that.
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                            LoggerFactory.getLogger(UtilDynamicLinks.class).info("dynlink:success " + deepLink);
                            callback.apply(deepLink);
                        } else {
                            LoggerFactory.getLogger(UtilDynamicLinks.class).info("dynlink:success NO DEEPLINK");
                        }
                    }).addOnFailureListener(e -> LoggerFactory.getLogger(UtilDynamicLinks.class).error("dynlink:error", e))
                    .addOnCompleteListener(task -> LoggerFactory.getLogger(UtilDynamicLinks.class).info("dynlink:completed"))
                    .addOnCanceledListener(() -> LoggerFactory.getLogger(UtilDynamicLinks.class).info("dynlink:canceled"));
        } catch (Throwable thr) {
            // Only failures while setting up the lookup land here and are reported once under this
            // key. Failures of the lookup itself go to the failure listener and are only logged.
            AbsApplicationCewe.crashOnce(context, "PARSE_DYNAMIC_LINK_FAILURE", thr);
        }
    }

    /**
     * Handles the dynamic link: shows it in development mode and applies its known parameters
     *
     * @param activity activity
     * @param intent   intent that may carry the dynamic link
     */
    public static void showDeeplinkOnDevelopmentMode(AbsActivityCewe activity, Intent intent) {
        parseDynamicLink(activity, intent, deepLink -> {
            // The query parameters below are applied whatever this call shows.
            UtilDialog.showMessageOnDevelopmentMode(activity, "Received firebase dynamic deeplink: \n" + deepLink);

            CampaignManager campaignManager = CampaignManager.getInstance(activity);
            // We go through the query parameters and apply the known ones
            try {
                // Keeps the query from the '?' on and splits it at '&'. For "...?ka=12&country=DE"
                // the pieces are "?ka=12" and "country=DE", which is why "?ka=" is also checked. A
                // link without '?' makes indexOf return -1 and substring throw, which the catch
                // below logs.
                String params = deepLink.toString().substring(deepLink.toString().indexOf('?'));
                String[] paramsSplit = params.split("&");
                for (String param : paramsSplit) {
                    // "ka" must be the exact parameter name. The others use contains(), which
                    // matches substrings, so one parameter can trigger several branches; for
                    // example, a name holding "country" and "campaign" triggers both.
                    if (param.startsWith("ka=") || param.startsWith("?ka="))
                        campaignManager.setUserProperty(CampaignManager.UserProperty.KA, param.substring(param.indexOf('=') + 1));
                    // Each value is the text after the first '=' of its piece, for example "DE"
                    // for "country=DE".
                    if (param.contains("country"))
                        campaignManager.setUserProperty(CampaignManager.UserProperty.COUNTRY, param.substring(param.indexOf('=') + 1));
                    if (param.contains("cref")) {
                        campaignManager.setUserProperty(CampaignManager.UserProperty.CREF, param.substring(param.indexOf('=') + 1));

                        // Unlike the user property above, the CREF is parsed from the whole piece,
                        // including its name.
                        CREF cref = CREF.fromString(param);
                        ReferralReceiver.CREFStore crefStore = new ReferralReceiver.CREFStore(activity, FIREBASE_TAG);
                        // The keyaccount check runs asynchronously, so the store check below does
                        // not wait for it.
                        changeKeyaccountIfNeeded(activity, cref, crefStore);

                        // An already stored CREF is kept; only the first one received is stored
                        // here.
                        if (crefStore.getCREF() == null) {
                            crefStore.setCREF(cref);
                        }
                    }
                    if (param.contains("campaign")) {
                        String campaign = param.substring(param.indexOf('=') + 1);
                        LoggerFactory.getLogger(UtilDynamicLinks.class).info("Received dynamic-link from campaign: \"" + campaign + "\"");
                        // Starts the campaign named by the value; "campaign=spring" starts
                        // "spring".
                        CampaignManager.getInstance(activity).startCampaign(campaign);
                    }
                }
            } catch (Exception e) {
                LoggerFactory.getLogger(UtilDynamicLinks.class).info("Tried to decode deeplink and failed", e);
            }
        });
    }

    public static void handleCREFIfPresent(AbsActivityCewe activity, Intent intent) {

        parseDynamicLink(activity, intent, deepLink -> {
            // check if CREF is present in one of the parameters
            try {
                // Here the whole link text goes to the CREF parser. Only IllegalArgumentException
                // and NullPointerException are caught below; other exceptions leave the callback.
                CREF cref = CREF.fromString(deepLink.toString());
                LoggerFactory.getLogger(UtilDynamicLinks.class).info("Got CREF via dynamic link!: " + cref);

                ReferralReceiver.CREFStore crefStore = new ReferralReceiver.CREFStore(activity, FIREBASE_TAG);

                changeKeyaccountIfNeeded(activity, cref, crefStore);

                // A CREF stored earlier stays, and the partner dialog is the only path here that
                // replaces it.
                if (crefStore.getCREF() == null) {
                    crefStore.setCREF(cref);
                }
            } catch (IllegalArgumentException | NullPointerException e) {
                LoggerFactory.getLogger(UtilDynamicLinks.class).error("Could not parse CREF");
                LoggerFactory.getLogger(UtilDynamicLinks.class).error(e.getMessage());
            }
        });


    }

    @SuppressLint("CheckResult")
    private static void changeKeyaccountIfNeeded(final AbsActivityCewe activity, CREF cref, ReferralReceiver.CREFStore crefStore) {
        // Waits for the XTCI service and the configuration, then moves the check to a forked
        // thread; UI work from there is posted back to the main thread.
        AbsApplicationCewe.onXtciService(activity, xtciService -> AbsApplicationCewe.onConfiguration(activity, typedMap -> {
            Forked.fork(new Runnable() {
                @Override
                public void run() {
                    LoggerFactory.getLogger(UtilDynamicLinks.class).info("Checking if given cref is valid...");
                    boolean isValid = activity.getCEWE().getModule(CWMCustomization.class).checkCREF(activity.getCEWE(), cref);
                    if (!isValid) {
                        // An invalid CREF only shows a message, and no switch is offered for it.
                        main.runLater(() -> Dlg.showMessage(activity, R.string.fb_invalid_cref));
                    }
                    final CWCXTCIService service = new CWCXTCIService(typedMap);

                    // The switch is offered only for a valid CREF when a keyaccount is already
                    // configured and differs from it; with none configured, nothing is asked.
                    if (isValid && service.getKeyaccount() != null && !service.getKeyaccount().equals(cref.getKeyaccount())) {
                        LoggerFactory.getLogger(UtilDynamicLinks.class).info("Already have set a keyaccount, but got a new one via dynamic link!: " + cref);
                        showChangeTradingPartnerDialog(activity, cref, crefStore);
                    }
                }
            });
        }));
    }


    private static void showChangeTradingPartnerDialog(AbsActivityCewe activity, CREF cref, ReferralReceiver.CREFStore crefStore) {
        // Built and shown on the main thread, since this is called from the forked worker.
        main.runNow(() -> {
            DialogMessage dialogMessage = Dlg.buildMessage(activity)
                    .setMessage(R.string.partner_change_via_deeplink_msg)
                    .addButtonYes(dialog -> {
                        try {
                            // The partner is reset before the new CREF is stored. An IOException
                            // becomes a RuntimeException thrown from the click handler, so dismiss
                            // and setCREF are skipped.
                            UtilPartnerSelection.resetPartner(UIController.getInstance(activity));
                        } catch (IOException e) {
                            throw new RuntimeException("Failed to open HP-Selection", e);
                        }
                        dialog.dismiss();
                        // Overwrites any stored CREF, unlike the store-only-if-empty rule in the
                        // callers.
                        crefStore.setCREF(cref);

                    })
                    .addButtonNo(Dialog::dismiss)
                    .create();
            dialogMessage.show();
        });
    }

    private static void checkKeyAccount(final AbsActivityCewe activity, String keyaccountStr, String country) {
        // Both values are required; a missing one ends the check silently.
        if (keyaccountStr == null || country == null) {
            return;
        }

        // A non-numeric keyaccount throws NumberFormatException here, before any callback is
        // registered.
        int keyaccountInt = Integer.parseInt(keyaccountStr);

        AbsApplicationCewe.onXtciService(activity, xtciService -> AbsApplicationCewe.onConfiguration(activity, typedMap -> {
            TypedMap configuration = activity.getCEWE().getModule(CWMConfiguration.class).getConfiguration();
            final CWCXTCIService service = new CWCXTCIService(configuration);
            // With no keyaccount configured, the new one and its country are set directly without
            // asking. A different keyaccount needs the user's consent through the dialog, and an
            // equal one changes nothing.
            if (service.getKeyaccount() == null) {
                service.setKeyaccount(keyaccountInt);
                service.setCountry(country);
            } else if (service.getKeyaccount() != keyaccountInt) {
                showChangeTradingPartnerDialog2(activity, keyaccountInt, country, service);
            }

        }));
    }

    /**
     * Same flow as showChangeTradingPartnerDialog, but on consent it writes the keyaccount and
     * country to the service configuration instead of storing a CREF.
     */
    private static void showChangeTradingPartnerDialog2(AbsActivityCewe activity, int keyaccountInt, String country, CWCXTCIService service) {
        main.runNow(() -> {
            DialogMessage dialogMessage = Dlg.buildMessage(activity)
                    .setMessage(R.string.partner_change_via_deeplink_msg)
                    .addButtonYes(dialog -> {
                        try {
                            UtilPartnerSelection.resetPartner(UIController.getInstance(activity));
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        dialog.dismiss();
                        service.setKeyaccount(keyaccountInt);
                        service.setCountry(country);

                    })
                    .addButtonNo(Dialog::dismiss)
                    .create();
            dialogMessage.show();
        });
    }
}
