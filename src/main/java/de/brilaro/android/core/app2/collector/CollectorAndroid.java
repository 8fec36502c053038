package de.brilaro.android.core.app2.collector;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import java.io.PrintStream;
import java.util.Locale;

import std.services.services.ServiceCrashDataCollector;

/**
 * Crash data: the device, the Android version, the app's version, memory, storage and display.
 */
public class CollectorAndroid implements ServiceCrashDataCollector.DataCollector {
    private final Context mContext;

    public CollectorAndroid(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public void collect(ServiceCrashDataCollector.CollectorContext ctx) {
        ctx.write("android.txt", out -> {
            PrintStream ps = new PrintStream(out, true);
            ps.println("-- device");
            ps.println("manufacturer=" + Build.MANUFACTURER);
            ps.println("brand=" + Build.BRAND);
            ps.println("model=" + Build.MODEL);
            ps.println("device=" + Build.DEVICE);
            ps.println("product=" + Build.PRODUCT);
            ps.println("abis=" + String.join(",", Build.SUPPORTED_ABIS));
            ps.println("-- os");
            ps.println("release=" + Build.VERSION.RELEASE);
            ps.println("sdk=" + Build.VERSION.SDK_INT);
            ps.println("fingerprint=" + Build.FINGERPRINT);
            ps.println("locale=" + Locale.getDefault());
            ps.println("-- app");
            ps.println("package=" + mContext.getPackageName());
            try {
                PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                ps.println("versionName=" + pi.versionName);
                ps.println("versionCode=" + pi.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                ps.println("version=unknown");
            }
            ps.println("-- memory");
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                ps.println("avail=" + mi.availMem);
                ps.println("total=" + mi.totalMem);
                ps.println("low=" + mi.lowMemory);
                ps.println("memoryClass=" + am.getMemoryClass());
            }
            ps.println("-- storage");
            storage(ps, "data", Environment.getDataDirectory().getAbsolutePath());
            storage(ps, "external", Environment.getExternalStorageDirectory().getAbsolutePath());
            ps.println("-- display");
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            ps.println("size=" + dm.widthPixels + "x" + dm.heightPixels);
            ps.println("density=" + dm.density);
            ps.flush();
        });
    }

    private static void storage(PrintStream ps, String name, String path) {
        try {
            StatFs fs = new StatFs(path);
            ps.println(name + ".free=" + fs.getAvailableBytes());
            ps.println(name + ".total=" + fs.getTotalBytes());
        } catch (RuntimeException e) {
            ps.println(name + "=unavailable");
        }
    }
}
