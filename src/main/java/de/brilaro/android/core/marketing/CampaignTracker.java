package de.brilaro.android.core.marketing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.brilaro.android.core.io.Storage;

import java.net.URLDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CampaignTracker {
    public static enum CT_SRC {
        BROADCAST, ACTIVITY_START
    }

    static private final String CT_CAMPAIGN = "ct_campaign";
    static private final String CT_SRC = "ct_src";
    static private final String CT_VALUE_HANDELED = "ct_value_handeled";

    /**
     * Einige Custom Referrer Forenate nur den Query String, manche aber den
     * kompletten URL
     *
     */
    public interface ProcessReferrer {
        String process(Uri url) throws Exception;

        String process(String rawReferrer) throws Exception;
    }

    /**
     * Es werden Daten aus der Intent gescrapped, d.h. ganz oder teilweise in
     * entsprechende Prefs gespeichert. Der ProcessReferrer kann den Referrer
     * ww. aufbereiten.
     *
     * @param context Context
     * @param intent  intent
     * @param srcType srcType
     * @param rp      ProcessReferrer
     */
    public static void processIntent(Context context, Intent intent,
                                     CT_SRC srcType, ProcessReferrer rp) {
        Logger log = LoggerFactory.getLogger(CampaignTracker.class);
        log.debug("ReferrerReceiver.onReceive(Context, Intent)", intent);

        String referrerStr = null;

        if (intent == null) {
            return;
        }

        try {
            // A null action throws here and is caught by the outer handler, so nothing is stored
            // for such an intent.
            if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
                referrerStr = intent.getStringExtra("referrer");

                if (referrerStr != null) {
                    String rawRef = referrerStr;
                    // The referrer arrives URL-encoded; it is decoded once before the processor
                    // sees it.
                    referrerStr = URLDecoder.decode(referrerStr, "UTF-8");
                    String decodedRef = referrerStr;
                    LoggerFactory.getLogger(CampaignTracker.class).debug("ReferrerReceiver.onReceive(Context, Intent)\n"
                            + "Raw referrer: " + rawRef + "\nReferrer: " + referrerStr);

                    // Wenn der ReferrerProcess gesetzt ist, muss der String
                    // (ww.) aufbereitet werden.
                    try {
                        if (rp != null) {
                            referrerStr = rp.process(referrerStr);
                        }

                        // Der ReferrerProcesser liefert null, wenn er der
                        // String direkt gespeichert werden kann (ohne weitere
                        // Aufbereitung)
                        if (referrerStr == null) {
                            // store the decoded referrer unprocessed
                            referrerStr = decodedRef;
                            Storage.setStringValue(context, srcType.name(), CT_SRC);
                            Storage.setStringValue(context, referrerStr, CT_CAMPAIGN);
                            // Storing a new campaign marks it as not handled, so isValueHandled
                            // turns false until setValueIsHandeled is called.
                            Storage.setBooleanValue(context, false, CT_VALUE_HANDELED);

                        } else {
                            Storage.setStringValue(context, srcType.name(), CT_SRC);
                            Storage.setStringValue(context, referrerStr, CT_CAMPAIGN);
                            Storage.setBooleanValue(context, false, CT_VALUE_HANDELED);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else {
                // For any other action only the intent data URI is looked at, and without a
                // processor nothing is stored.
                Uri data = intent.getData();
                referrerStr = null;

                if (data != null) {
                    try {
                        if (rp != null) {
                            referrerStr = rp.process(data);
                        }

                        // Nur ein vom ReferrerProcesser gelieferter Wert wird
                        // gespeichert
                        if (referrerStr != null) {
                            Storage.setStringValue(context, srcType.name(), CT_SRC);
                            Storage.setStringValue(context, referrerStr, CT_CAMPAIGN);
                            Storage.setBooleanValue(context, false, CT_VALUE_HANDELED);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            log.warn("failed", e);
        }
    }

    /**
     * Liefert die gespeicherte Kampagne oder null.
     *
     * @return String
     */
    public static String getCampaign(Context context) {
        return Storage.getStringValue(context, CT_CAMPAIGN, null);
    }

    public static String getCampaignTrackerSource(Context context) {
        return Storage.getStringValue(context, CT_SRC, null);
    }

    public static boolean isValueHandled(Context context) {
        // With no stored flag the value counts as handled, so a fresh install reports nothing
        // pending.
        return Storage.getBooleanValue(context, CT_VALUE_HANDELED, true);
    }

    public static void setValueIsHandeled(Context context) {
        Storage.setBooleanValue(context, true, CT_VALUE_HANDELED);

    }

    /**
     * Removes all Tracking Informations
     *
     * @param context Context
     */
    public static void clear(Context context) {
        // The handled flag is left in place, so after clearing, isValueHandled returns whatever
        // was last stored.
        Storage.remove(context, CT_SRC);
        Storage.remove(context, CT_CAMPAIGN);
    }
}
