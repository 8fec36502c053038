/*
 * Takes a one-time snapshot of the device memory state and the per-app heap limits from
 * ActivityManager when gatherInformation runs, then signals the listener. The getters return those
 * cached values, which stay null or zero until that call has happened.
 */
package de.brilaro.android.core.info;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import de.brilaro.android.core.api.API;

@Deprecated
public class InfoApplicationMemory extends Info {

    private Context mContext;
    private ActivityManager.MemoryInfo mMemoryInfo;
    private int mMemoryClass;
    private int mMemoryLargeClass;

    public InfoApplicationMemory(Context ctx) {
        super(10);
        this.mContext = ctx;
    }

    @Override
    protected void gatherInformation(StatusListener mCallback) {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        mMemoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mMemoryInfo);
        mMemoryClass = am.getMemoryClass();
        // The large heap class is only queried on Honeycomb (API 11) and later; on older devices
        // mMemoryLargeClass keeps its default of 0.
        if (API.SDK_CURRENT >= Build.VERSION_CODES.HONEYCOMB) {
            mMemoryLargeClass = am.getLargeMemoryClass();
        }
        mCallback.onDone();
    }

    public ActivityManager.MemoryInfo getMemoryInfo() {
        return mMemoryInfo;
    }

    public int getMemoryClass() {
        return mMemoryClass;
    }

    public int getMemoryLargeClass() {
        return mMemoryLargeClass;
    }

    @Override
    public Object getSuccesValue(Item item) {
        return false;
    }

}
