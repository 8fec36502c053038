package de.brilaro.android.core.info;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Point;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import de.brilaro.android.core.api.API;
import de.brilaro.core.io.UtilHash;

/**
 * Application Informations<br>
 */
public class InfoApplication extends Info {
    private static final String TAG = InfoApplication.class.getSimpleName();
    private static final boolean DEBUG = false;

    private String mSignature;

    private PackageInfo mInfo;
    private Context mContext;

    private String mAndroidID;

    private boolean mIsUserAMonkey;

    private boolean mRunningInTestHarness;

    private String mDisplaySize;

    /**
     * Constructor
     *
     * @param ctx application context
     */
    public InfoApplication(Context ctx) {
        // The constructor only stores the context; every field stays at its default (null, false)
        // until gatherInformation has run.
        super(10);
        this.mContext = ctx;
    }

    /**
     * Returns PackageInfo
     */
    private PackageInfo getPackageInfo(Context ctx, String name) {
        // This replaces the context stored by the constructor with the one passed in.
        this.mContext = ctx;
        try {
            PackageManager pM = ctx.getPackageManager();
            return pM.getPackageInfo(name, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            Log.e(getClass().getName(), "no context/packageinfo", e);
        }
        // On failure an empty PackageInfo is returned rather than null, so getPackageInfo() never
        // yields null once gathering has run.
        return new PackageInfo();

    }

    /**
     * Returns all signatures of the application, one per line
     */
    private String getSignatures(Context ctx) {
        // Any failure, including a null signatures array, is swallowed, so the result is an empty
        // string rather than null; the hash of that empty string then matches none of the known
        // owners.
        String ret = "";
        try {
            PackageManager pM = ctx.getPackageManager();
            Context ctx2 = ctx.getApplicationContext();
            PackageInfo pI = null;
            String packageName = ctx2.getPackageName();
            pI = pM.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            for (Signature s : pI.signatures) {
                // The newline follows every signature, including the last one, so the MD5 covers
                // the trailing newline too.
                ret += s.toCharsString() + "\n";
            }
        } catch (Exception e) {
        }
        return ret;
    }

    @Override
    protected void gatherInformation(StatusListener mCallback) {
        // The package name comes from the application context, so it names the running app even if
        // mContext is an activity.
        mInfo = getPackageInfo(mContext, mContext.getApplicationContext().getPackageName());
        mSignature = getSignatures(mContext);
        mAndroidID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        // On SDK levels below the guard the flag is never written and keeps its default of false,
        // so false can mean either "not in a harness" or "not queryable".
        if (API.SDK_CURRENT >= 11)
            mRunningInTestHarness = ActivityManager.isRunningInTestHarness();
        // Same rule as above: below the guarded level mIsUserAMonkey stays false.
        if (API.SDK_CURRENT >= 8)
            mIsUserAMonkey = ActivityManager.isUserAMonkey();

        // Get WindowManager
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Get DefaultDisplay
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        int width, height;

        // Below level 13 the deprecated width and height getters are used; from 13 on, getSize
        // fills the Point. Either way the string takes the form "480x800".
        if (API.SDK_CURRENT < 13) {
            width = display.getWidth();
            height = display.getHeight();
        } else {
            display.getSize(size);
            width = size.x;
            height = size.y;
        }

        mDisplaySize = width + "x" + height;
        // The callback fires only after every field is set, so readers may rely on all getters
        // once onDone arrives.
        mCallback.onDone();
    }

    /**
     * Returns true if the app is running in a test harness; meaning the test is either
     * running on the Monkey or with a TestCase in a Android-Test-Project
     * <br>
     * This method is only accessible if the app uses at least API 11 (Android 3.0, Honeycomb)
     * <br>
     *
     * @return true/false
     */
    public boolean isRunningInTestHarness() {
        return mRunningInTestHarness;
    }

    /**
     * Returns true if the app is running on a Monkey
     */
    public boolean isIsUserAMonkey() {
        return mIsUserAMonkey;
    }

    /**
     * Returns PackageInfo
     *
     * @return {@link PackageInfo}
     */
    public PackageInfo getPackageInfo() {
        return mInfo;
    }

    /**
     * Returns Signatures
     *
     * @return signature
     */
    public String getSignature() {
        return mSignature;
    }

    /**
     * Returns hashcode of signature
     *
     * @return Hashcode using {@link UtilHash#getMD5(String)}
     */
    public String getSignatureHash() {
        // If gathering has not run yet, the signatures are computed lazily here, and the result is
        // also stored for getSignature().
        if (mSignature == null) {
            mSignature = getSignatures(mContext);
        }
        return UtilHash.getMD5(mSignature);
    }

    /**
     * Use the hashcode of signature to check who signed the APK
     *
     * @return public (user) / developer / unknown
     */
    public String getSignatureOwner() {
        String check = getSignatureHash();

        // These are compared against the exact MD5 text of the newline-joined signature string;
        // any change to how getSignatures joins its output changes the hash and makes every result
        // "unknown".
        if (check.equals("d1bcbfa5b5b54d2b78265db2e5fc5ead")) {
            return "public";
        } else if (check.equals("2cd754683455b11e033e6ab1de20a01d")) {
            return "developer";
        } else if (check.equals("cf59d6a6c7ed699b0fd733d26eeed184")) {
            return "developer";
        } else {
            return "unknown";
        }
    }

    /**
     * Returns the Android ID
     */
    public String getAndroidID() {
        return mAndroidID;
    }

    /**
     * Returns the display size in pixel
     *
     * @return e.g. 320x480
     */
    public String getDisplaySize() {
        return mDisplaySize;
    }

    @Override
    public Object getSuccesValue(Item item) {
        return null;
    }
}
