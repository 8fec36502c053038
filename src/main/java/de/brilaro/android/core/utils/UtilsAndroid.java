/*
 * Static Android helpers: copying a raw resource to a file, optionally gunzipping it, and
 * formatting resource strings. They also check the active network type, walk a Context down to its
 * Activity and hide the soft keyboard. One more launches an intent for a result through a
 * temporary fragment, blocking the calling thread until the result arrives.
 */
package de.brilaro.android.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.fragment.ActivityLaunchFailedException;
import de.brilaro.android.core.fragment.ActivityLaunchFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import std.annotations.NotInMain;

/**
 * A collection of helper functions for frequently used tasks
 */
public class UtilsAndroid {

    public static void copyResourceToFile(Resources res, int resource, File file) throws IOException {
        copyResourceToFile(res, resource, file, false);
    }

    public static void copyResourceToFile(Resources res, int resource, File file, boolean isGzip) throws IOException {
        // With isGzip set, the raw resource is decompressed while it is copied. An existing file
        // is overwritten.
        InputStream in = res.openRawResource(resource);
        if (isGzip) {
            in = new GZIPInputStream(in);
        }

        FileOutputStream out = new FileOutputStream(file);

        try {
            byte[] b = new byte[4096];
            int read;
            // Copies in 4 KB chunks until read reports no more bytes.
            while ((read = in.read(b)) > 0) {
                out.write(b, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    public static String getRString(View view, int resId, Object... args) {
        return getRString(view.getResources(), resId, args);
    }

    public static String getRString(Context view, int resId, Object... args) {
        return getRString(view.getResources(), resId, args);
    }

    public static String getRString(Resources r, int resId, Object... args) {
        // Without arguments the string is returned as is, so a literal % in it is not treated as a
        // format specifier.
        if (args != null && args.length != 0)
            return String.format(r.getString(resId), args);
        else {
            return r.getString(resId);
        }
    }

    /**
     * Check if the the device is currently connected through any mobile network interface
     */
    public static boolean isConnectedMobile(Context context) {
        // Check if the connected interface is (mobile) internet
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, and the method answers false.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Check if the the device is currently connected through any wifi network interface
     */
    public static boolean isConnectedWifi(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Unwraps ContextWrapper layers through their base contexts until an Activity is found.
     * Returns null when none is found, as for the application context.
     */
    public static Activity getActivityContext(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return getActivityContext(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    public static Activity contextToActivity(Context ctx) {
        Activity a = getActivityContext(ctx);
        if (a == null) {
            // Callers that need an Activity get an exception here instead of a null.
            throw new ClassCastException("No Activity!");
        }
        return a;
    }

    /**
     * Closes the Softkeyboard with the given Window Token. Returns whether the request was
     * handled.
     */
    public static boolean closeKeyboard(Context context, IBinder window) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context
                .INPUT_METHOD_SERVICE);
        return manager.hideSoftInputFromWindow(window, 0);

    }


    /**
     * Launches the intent through a temporary fragment and blocks until its result arrives.
     */
    @Deprecated
    @NotInMain
    public static Intent waitForActivity(Context ctx, Intent i, int requestCode) throws InterruptedException, ActivityLaunchFailedException {
        // The context must resolve to an AppCompatActivity; any other Activity fails this cast.
        final AppCompatActivity activity = (AppCompatActivity) contextToActivity(ctx);
        final ActivityLaunchFragment fragment = new ActivityLaunchFragment();

        // commitNow attaches the fragment right away within the runnable passed to main.run. The
        // random tag keeps concurrent calls from colliding.
        main.run(() -> activity.getSupportFragmentManager().beginTransaction().add(fragment, UUID.randomUUID().toString()).commitNow());

        try {
            return fragment.waitForActivityResult(i, requestCode);
        } finally {
            // Runs even when waiting is interrupted or the launch fails, so the temporary fragment
            // is always removed again.
            main.run(() -> activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow());
        }

    }


}
