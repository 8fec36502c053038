/*
 * Static helpers for decoding a drawable resource to a Bitmap, generating view ids, and opening
 * the app's store page. On SDK versions below 17 the decoder resolves the resource to its file and
 * decodes it through the Skia-based ImageDecoder; on newer versions BitmapFactory is used. The
 * store link is chosen from the build's app store setting.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.annotation.DrawableRes;

import com.brilaro.wdg.skia.ImageBitmap;
import com.brilaro.wdg.skia.ImageDecoder;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.utils.WDYViewCompat;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.wdg.android.AndroidBitmap;

import java.io.FileInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A common set of utility functions for compatibility purposes.
 */

@SuppressWarnings("deprecation")
public class Compat {

    /**
     * Private, so the class is used only through its static methods.
     */
    private Compat() {
    }

    /**
     * On the path below SDK 17, any failure is rethrown as RuntimeException. On newer versions the
     * result is whatever BitmapFactory returns, which may be null.
     */
    public static Bitmap decodeBitmapResource(Context context, @DrawableRes int res) {
        if (API.getSdkVersion() < 17) {
            TypedValue value = new TypedValue();
            // resolveRefs is true, so references are followed and value.string holds the packaged
            // file path that openNonAssetFd needs together with assetCookie.
            context.getResources().getValue(res, value, true);

            String pathString = value.string.toString();
            Logger logger = LoggerFactory.getLogger(Compat.class);
            logger.info("decodeBitmap "+pathString);

            try {
                AssetFileDescriptor afd = context.getResources().getAssets().openNonAssetFd(value.assetCookie, pathString);
                try {
                    FileInputStream inputStream = afd.createInputStream();
                    try {
                        ImageBitmap inBmp = ImageDecoder.decodeStream(inputStream);
                        try {
                            // The platform bitmap is produced before the finally blocks run, which
                            // destroy the decoded image and then close the stream and the
                            // descriptor, in the reverse order of opening.
                            return AndroidBitmap.createAndroidBitmap(inBmp).getPlatformBitmap();

                        } finally {
                            inBmp.destroy();
                        }
                    } finally {
                        inputStream.close();
                    }
                } finally {
                    afd.close();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            return BitmapFactory.decodeResource(context.getResources(), res);
        }
    }


    public static int generateViewId() {
        return WDYViewCompat.generateViewId();
    }

    public static void openAppStore(AbsActivityCewe<?> activity) {
        try {
            String appstore = activity.getWDYApplication().getBuildAppstore();
            // A null, empty or one-character setting opens nothing.
            if (appstore != null && appstore.length() > 1) {
                String pkgname = activity.getWDYApplication().getBuildPackageName();
                Intent intent;
                // The two known store keys map to their store URI schemes followed by the package
                // name. Any other value is parsed as a complete URI.
                if (appstore.equals("google")) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                            + pkgname));
                } else if (appstore.equals("samsung")) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/"
                            + pkgname));
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appstore));
                }
                activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            // no installed app can handle the store link
            Toast.makeText(activity, R.string.sc_completed_order_no_appstore, Toast.LENGTH_LONG).show();
        } catch (Throwable e) {
            // Every other failure is logged and swallowed, so callers never see an exception from
            // this method.
            LoggerFactory.getLogger(Compat.class).error("fail", e);
        }
    }
}
