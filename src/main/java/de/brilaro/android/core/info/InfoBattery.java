/*
 * Reads one battery snapshot from the sticky ACTION_BATTERY_CHANGED broadcast and turns it into
 * typed fields plus an ordered list of label/value rows used by toString. gatherInformation stores
 * the listener and registers the receiver. The receiver parses the intent, maps the platform's
 * integer codes to this class's string constants, and checks whether two Settings activities
 * exist. It then unregisters itself and calls the listener. The getters hold their defaults until
 * that callback has fired, so callers should read them only after onDone.
 */
package de.brilaro.android.core.info;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Battery informations<br>
 */
public class InfoBattery extends Info {

    // Battery Status
    public static final String STATUS_CHARGING = "charging";
    public static final String STATUS_DISCHARGING = "discharging";
    public static final String STATUS_FULL = "full";
    public static final String STATUS_NOT_CHARGING = "notcharging";
    public static final String STATUS_UNKOWN = "unkown";

    // Battery Plugged
    public static final String PLUGGED_AC = "ac";
    public static final String PLUGGED_AC_USB = "ac_usb";
    public static final String PLUGGED_UNKOWN = "unkown";
    public static final String PLUGGED_USB = "usb";

    // Battery Health
    public static final String HEALTH_DEAD = "dead";
    public static final String HEALTH_GOOD = "good";
    public static final String HEALTH_OVERHEAT = "overheat";
    public static final String HEALTH_OVERVOLTAGE = "overvoltage";
    public static final String HEALTH_UNKOWN = "unkown";
    public static final String HEALTH_UNKOWNFAILURE = "unkownfailure";

    /**
     * Ordered rows of {label, value} built by the receiver and joined by toString; rebuilt from
     * scratch on each battery broadcast.
     */
    private ArrayList<String[]> mData = new ArrayList<String[]>();
    private Context mContext;
    private int mLoadLevel;
    private String mStatus;
    private String mTechnology;
    private int mVoltage;
    private float mTemperature;
    private String mPlugged;
    private String mHealth;

    // Private variables
    private StatusListener mListener;

    /**
     * Fully qualified Settings activity names; the receiver adds a row for each one that resolves
     * on the device, with a null value.
     */
    private static final String BH = "com.android.settings.battery_history.BatteryHistory";
    private static final String PUS = "com.android.settings.fuelgauge.PowerUsageSummary";

    /**
     * Handles a single delivery per registration, since it unregisters itself at the end of
     * onReceive.
     */
    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctx, Intent i) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(i.getAction())) {
                // Cleared first so a repeated gather does not append a second set of rows after
                // the first.
                mData.clear();
                int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Normalizes to a percentage with integer division, e.g. level 3 of scale 5 gives
                // 300 / 5 = 60, and level 45 of scale 100 gives 45; any fraction is truncated.
                mLoadLevel = (level * 100) / scale;
                String infoLoadLevel = String.valueOf(mLoadLevel) + "%";
                mData.add(new String[] { "batt-level", infoLoadLevel });

                // A missing extra falls back to the UNKNOWN code, which maps to "unkown" just like
                // any unrecognized value in the default branch.
                int health = i.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
                String temp;
                switch (health) {
                    case BatteryManager.BATTERY_HEALTH_DEAD:
                        temp = HEALTH_DEAD;
                        break;
                    case BatteryManager.BATTERY_HEALTH_GOOD:
                        temp = HEALTH_GOOD;
                        break;
                    case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                        temp = HEALTH_OVERHEAT;
                        break;
                    case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                        temp = HEALTH_OVERVOLTAGE;
                        break;
                    case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                        temp = HEALTH_UNKOWN;
                        break;
                    case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                        temp = HEALTH_UNKOWNFAILURE;
                        break;
                    default:
                        temp = HEALTH_UNKOWN;
                }
                mHealth = temp;

                mData.add(new String[] { "health", temp });
                int status = i.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                switch (status) {
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        temp = STATUS_CHARGING;
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                        temp = STATUS_DISCHARGING;
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        temp = STATUS_FULL;
                        break;
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        temp = STATUS_NOT_CHARGING;
                        break;
                    case BatteryManager.BATTERY_STATUS_UNKNOWN:
                        temp = STATUS_UNKOWN;
                        break;
                    default:
                        temp = "unkown";
                }
                mStatus = temp;
                mData.add(new String[] { "battstatus", temp });
                // Technology can be null if the extra is absent; the row and the field then hold
                // null.
                String res = i.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                mData.add(new String[] { "tech", res });
                mTechnology = res;
                int volt = i.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                String infoVolt = String.valueOf(volt) + "mV";
                mVoltage = volt;
                mData.add(new String[] { "bat_voltage", infoVolt });
                // temperature is reported in tenths of a degree Celsius
                int tmp = i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                int tmpUp = 0;
                // Splits tenths into whole and fractional parts of the absolute value so the sign
                // is prefixed only once, e.g. 253 gives 25 and 3 for "25.3", while -57 gives
                // "-5.7".
                tmpUp = Math.abs(tmp) / 10;
                int tmpDn = Math.abs(tmp) - tmpUp * 10;
                String tmpCelsiusStr = (tmp < 0 ? "-" : "") + Integer.toString(tmpUp) + "." + tmpDn;
                // Converts tenths of Celsius to hundredths of Fahrenheit (F = C * 1.8 + 32, scaled
                // by 100), e.g. 253 * 18 + 3200 = 7754, split into 77 and 54 for "77.54".
                tmp = tmp * 18 + 3200;
                tmpUp = Math.abs(tmp) / 100;
                tmpDn = Math.abs(tmp) - tmpUp * 100;
                String tmpFahrenheitStr = (tmp < 0 ? "-" : "") + Integer.toString(tmpUp) + "." + tmpDn;
                String infoTmp = tmpCelsiusStr + (char) 0x00B0 + "C" + " / " + tmpFahrenheitStr + (char) 0x00B0 + "F";
                // The numeric temperature is parsed back from the Celsius string, so it carries
                // one decimal place.
                mTemperature = Float.parseFloat(tmpCelsiusStr);
                mData.add(new String[] { "bat_tmp", infoTmp });

                // "plugged" is the same key as BatteryManager.EXTRA_PLUGGED; its value is a
                // bitmask in which AC is 1 and USB is 2.
                int plugged = i.getIntExtra("plugged", 0);
                switch (plugged) {
                    case 0:
                        res = PLUGGED_UNKOWN;
                        break;
                    case BatteryManager.BATTERY_PLUGGED_AC:
                        res = PLUGGED_AC;
                        break;
                    case BatteryManager.BATTERY_PLUGGED_USB:
                        res = PLUGGED_USB;
                        break;
                    // Both the AC and USB bits set (1 | 2) give 3.
                    case 3:
                        res = PLUGGED_AC_USB;
                        break;
                    default:
                        res = PLUGGED_UNKOWN;
                }
                mData.add(new String[] { "batplugged", res });
                mPlugged = res;

                // Probes for the Settings battery screens so the row list records which of them
                // can be opened on this device.
                PackageManager pm = mContext.getPackageManager();
                Intent powerUsageIntent = getSettingsIntent(pm, PUS);
                if (powerUsageIntent != null) {
                    mData.add(new String[] { PUS, null });
                }
                Intent batteryHistoryIntent = getSettingsIntent(pm, BH);
                if (batteryHistoryIntent != null) {
                    mData.add(new String[] { BH, null });
                }
            }
            // Unregisters even when the action did not match, so each registration yields exactly
            // one onReceive and one onDone.
            mContext.unregisterReceiver(this);

            mListener.onDone();
        }
    };

    /**
     * Builds an explicit ACTION_MAIN intent for the given Settings class and returns it only if
     * PackageManager resolves at least one activity for it; otherwise returns null, which the
     * receiver treats as not available.
     */
    private Intent getSettingsIntent(PackageManager pm, String clsName) {
        Intent settingsIntent = new Intent(Intent.ACTION_MAIN);
        settingsIntent.setClassName("com.android.settings", clsName);
        List<ResolveInfo> resolvedList = pm.queryIntentActivities(settingsIntent, 0);
        if (resolvedList.size() > 0) {
            return settingsIntent;
        }
        return null;
    }

    /**
     * Constructor
     *
     * @param ctx
     *            application context
     */
    public InfoBattery(Context ctx) {
        super(4);
        this.mContext = ctx;
    }

    @Override
    protected void gatherInformation(StatusListener mCallback) {
        // The listener must be stored before registering, because the sticky broadcast can arrive
        // right after registration and onReceive calls mListener.onDone().
        mListener = mCallback;
        mContext.registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public String toString() {
        // Joins rows as "label: value" separated by newlines with no trailing newline; returns an
        // empty string before the first broadcast, and a row with a null value prints as "null".
        String ret = "";
        int count = 0;
        for (String[] s : mData) {
            if (count++ > 0) {
                ret += "\n";
            }
            ret += s[0] + ": " + s[1];
        }
        return ret;
    }

    /**
     * Returns the battery health
     *
     * @return dead, good, overheat, overvoltage, unkown, unkownfailure
     */
    public String getHealth() {
        return mHealth;
    }

    public int getLoadLevel() {
        return mLoadLevel;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getTechnology() {
        return mTechnology;
    }

    public int getVoltage() {
        return mVoltage;
    }

    public float getTemperature() {
        return mTemperature;
    }

    public String getPlugged() {
        return mPlugged;
    }

    @Override
    public Object getSuccesValue(Item item) {
        return false;
    }
}
