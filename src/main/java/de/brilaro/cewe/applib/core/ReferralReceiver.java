/*
 * Receives the Play Store install referrer broadcast, URL-decodes the referrer extra, parses it as
 * a CREF and saves it in private shared preferences under the "cref" tag. CREFStore wraps one
 * preferences file named by its tag and keeps a single string entry in it. Reading parses that
 * entry back and yields null when it is absent or unparseable.
 */
package de.brilaro.cewe.applib.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import de.brilaro.cewe.xtci.CREF;

import java.net.URLDecoder;

import org.slf4j.LoggerFactory;

public class ReferralReceiver extends BroadcastReceiver {
    public static final String PLAYSTORE_TAG = "cref";

    /**
     * Handles the install referrer broadcast of the play store and stores the contained CREF.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Intents with any other action, and referrer broadcasts without a referrer extra, are
            // ignored without logging.
            if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
                String referrer = intent.getStringExtra("referrer");
                if (referrer != null) {
                    // The extra arrives URL-encoded, for example "%3D" for "=", so it is decoded
                    // as UTF-8 before parsing. Decode and parse errors end up in the catch below.
                    referrer = URLDecoder.decode(referrer, "UTF-8");
                    CREF cref = CREF.fromString(referrer);
                    LoggerFactory.getLogger(getClass()).debug("got broadcast {}", cref);
                    CREFStore store = new CREFStore(context, PLAYSTORE_TAG);
                    store.setCREF(cref);
                    return;
                }
            }
        } catch (Throwable e) {
            LoggerFactory.getLogger(getClass()).error("failed to receive install broadcast", e);
        }
    }

    /**
     * The tag names the preferences file, so stores with different tags keep separate CREFs.
     */
    public static class CREFStore {
        private Context context;
        private String tag;

        public CREFStore(Context context, String tag) {
            this.context = context;
            this.tag = tag;
        }

        public void setCREF(CREF cref) {
            SharedPreferences prefs = context.getSharedPreferences(tag, Context.MODE_PRIVATE);
            // The stored value is the CREF's string form, which getCREF parses back with
            // CREF.fromString. commit writes synchronously.
            prefs.edit().putString("cref", cref.toString()).commit();
        }

        public CREF getCREF() {
            SharedPreferences prefs = context.getSharedPreferences(tag, Context.MODE_PRIVATE);
            String str = prefs.getString("cref", null);
            if (str == null) {
                return null;
            }
            // A stored string that no longer parses is logged and treated as no entry, so hasCREF
            // reports false for it.
            try {
                return CREF.fromString(str);
            } catch (Exception e) {
                LoggerFactory.getLogger(ReferralReceiver.class).error("failed to parse cref", e);
            }
            return null;
        }

        public boolean hasCREF() {
            return getCREF() != null;
        }

        public void clearCREF() {
            SharedPreferences prefs = context.getSharedPreferences(tag, Context.MODE_PRIVATE);
            // Removes only the cref key; other entries in the tag's preferences file stay.
            prefs.edit().remove("cref").commit();
        }
    }

}
