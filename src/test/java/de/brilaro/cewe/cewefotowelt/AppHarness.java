/*
 * A JUnit rule that boots the app under Robolectric. before creates the temporary folder and
 * schedules a thread dump for hangs. start launches the order, design-content and photo-cloud
 * servers, sets JVM-wide properties, fakes wifi and writes the app's configuration file. launch
 * then builds the launcher activity, which reads that file, so start must come before launch.
 * runUntil, find, text, tap and screen then drive and record the screen, and after stops the
 * servers, deletes the folder and cancels the watchdog.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.UIViewGroup;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.standin.DesignContentStandIn;
import de.brilaro.cewe.xtci.standin.OrderServerStandIn;
import de.brilaro.cewe.xtci.standin.PhotoCloudStandIn;
import de.brilaro.core.collections.TypedMap;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The app as its user meets it, for the Robolectric tests of its jobs: the order-server and the
 * design-content stand-ins on loopback ports, the app's settings pointed at them, the manifest's
 * launcher activity; then the screen's views found by their texts, tapped like a finger, and written
 * to a PNG with their texts on stdout.
 */
public class AppHarness extends ExternalResource {
    /** Seconds the modules may take from the launch to the first screen. */
    public static final int START_SECONDS = 240;
    /** A partner of the stand-in's data (stubs/xtci-server/data). */
    public static final int PARTNER = 4711;

    /** Seconds after which a test that still runs prints its threads (where a step hangs). */
    public static final int HANG_SECONDS = 420;

    /**
     * Created and deleted by before and after, not registered as a rule of its own.
     */
    private final TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A daemon timer, so a still-pending dump never keeps the JVM alive.
     */
    private final Timer watchdog = new Timer("test watchdog", true);
    /**
     * The servers stay null until start, and after checks each one for null.
     */
    private OrderServerStandIn server;
    private DesignContentStandIn designServer;
    private PhotoCloudStandIn cloud;
    private ActivityCeweFotowelt activity;
    private ActivityController<ActivityCeweFotowelt> controller;

    /**
     * Starts the order server, the design-content server and the photo cloud and writes the app's settings (files/cewe.cfg,
     * read by the configuration module when the activity starts the modules); with setUpDone, as after a
     * first run's set-up.
     */
    public void start(File work, boolean setUpDone) throws Exception {
        server = OrderServerStandIn.start(0, new File("stubs/xtci-server/data"), work);
        // The printed URLs show in the log which addresses the app was given.
        System.out.println("order server stand-in: XTCI_SERVER_URL=" + server.getUrl() + " XTCI_SERVER_DTD=" + server.getDtdUrl());
        designServer = DesignContentStandIn.start(0, new File("stubs/dlc-server/data"));
        System.out.println("design-content stand-in: PW_DLP_SERVER=" + designServer.getApiUrl());
        // The cloud's folder sits beside the work folder, e.g. work ".../xtci" gives
        // ".../xtci-cloud".
        cloud = PhotoCloudStandIn.start(0, new File("stubs/cmp-server/data"), new File(work.getParentFile(), work.getName() + "-cloud"));
        System.out.println("photo-cloud stand-in: PW_CMP_API_URL_OVERRIDE=" + cloud.getUrl());
        // the test server of the network check (XTCIServerData.createTest)
        System.setProperty("xtci.test.url", server.getUrl().toString());
        System.setProperty("xtci.test.dtd", server.getDtdUrl().toString());
        // the hosts of the app's connectivity probes answer from this machine
        ProbeNetwork.install();
        // no probe of the file-exchange host when the SVG classes load
        System.setProperty("systemStatus", "live");
        // the device's key store (the cart keeps the login in one)
        DeviceKeyStore.install();
        AbsApplicationCewe app = (AbsApplicationCewe) RuntimeEnvironment.getApplication();
        // a device on wifi: on mobile data the first start asks before it deploys the resource database
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        File cfgFile = app.getConfigurationFile();
        // An existing configuration is kept, and only the keys put below are overwritten.
        TypedMap cfg = TypedMap.loadOrCreate(cfgFile);
        // xtci and CWCSetup are built on cfg, and only cfg is saved afterwards, so their settings
        // must be made before save.
        CWCXTCIService xtci = new CWCXTCIService(cfg);
        cfg.put(CWCXTCIService.XTCI_SERVER_URL, server.getUrl().toString());
        cfg.put(CWCXTCIService.XTCI_SERVER_DTD, server.getDtdUrl().toString());
        cfg.put(CWMConfiguration.CWCConfigPhotoworld.PW_DLP_SERVER, designServer.getApiUrl().toString());
        cfg.put(CWMConfiguration.CWCConfigPhotoworld.PW_CMP_API_URL_OVERRIDE, cloud.getUrl().toString());
        // Without setUpDone the key account, country and set-up flag are left unset.
        if (setUpDone) {
            xtci.setKeyaccount(PARTNER);
            xtci.setCountry("DE");
            new CWMSetup.CWCSetup(cfg).setSetupComplete(true);
        }
        cfg.save(cfgFile);
    }

    /** As start(work, setUpDone), with the order server's work folder in the test's temporary folder. */
    public void start(boolean setUpDone) throws Exception {
        start(folder("xtci"), setUpDone);
    }

    /** Launches the app and waits for its start screen (the set-up done). */
    public void launchToTheStartScreen() throws InterruptedException {
        launch();
        assertTrue("no start screen; showing " + uis(), runUntil(() -> shows(UIS_MainStart.class), START_SECONDS));
        // done is never true, so this only runs the looper three more seconds to let the start
        // screen settle.
        runUntil(() -> false, 3);
    }

    /** A new folder in the test's temporary folder. */
    public File folder(String name) throws IOException {
        return tmp.newFolder(name);
    }

    @Override
    protected void before() throws Throwable {
        tmp.create();
        // Fires once after HANG_SECONDS and only prints every thread's stack; it does not stop the
        // test.
        watchdog.schedule(new TimerTask() {
            @Override
            public void run() {
                System.out.println("test still running after " + HANG_SECONDS + " s; its threads:");
                for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                    System.out.println("thread " + e.getKey().getName() + " " + e.getKey().getState());
                    for (StackTraceElement f : e.getValue()) {
                        System.out.println("\tat " + f);
                    }
                }
            }
        }, HANG_SECONDS * 1000L);
    }

    @Override
    protected void after() {
        if (server != null) {
            server.stop();
        }
        if (designServer != null) {
            designServer.stop();
        }
        if (cloud != null) {
            cloud.stop();
        }
        tmp.delete();
        // Cancelled so the dump cannot fire after this test has finished.
        watchdog.cancel();
    }

    public ActivityCeweFotowelt launch() {
        return launch(null);
    }

    /** Starts the launcher activity with the intent (a link, shared images), as the system does. */
    public ActivityCeweFotowelt launch(Intent intent) {
        // a spinner tells its listener of a selection in its next layout, as on a device, not at once
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Robolectric's setup drives the activity through create, start, resume and visible before
        // it returns.
        controller = Robolectric.buildActivity(ActivityCeweFotowelt.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** The running activity's lifecycle, as the system drives it (pause, resume, new intents). */
    public ActivityController<ActivityCeweFotowelt> controller() {
        return controller;
    }

    /** The photo-cloud stand-in the app's settings point at. */
    public PhotoCloudStandIn cloud() {
        return cloud;
    }

    public ActivityCeweFotowelt activity() {
        return activity;
    }

    /** Lets the main looper run (and background threads work) until done, for at most the seconds. */
    public boolean runUntil(BooleanSupplier done, int seconds) throws InterruptedException {
        // Each round advances the main looper 50 ms of its clock, checks done, then sleeps 20 ms
        // of real time so background threads can work.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return true;
            }
            // a task of the app cancelled while its callback runs on the main thread (a view destroying its
            // tasks when it leaves the window) interrupts that thread; a device's looper takes no notice
            Thread.interrupted();
            Thread.sleep(20);
        }
        // Checked once more after the deadline, so a condition met during the last sleep still
        // counts.
        return done.getAsBoolean();
    }

    /** The screen (user interface state) the app shows. */
    public AbsUserInterfaceState<?> uis() {
        UIController controller = UIController.getInstance(activity);
        // With no controller the result is null, and shows then returns false because
        // isInstance(null) is false.
        return controller == null ? null : controller.getCurrentUIS();
    }

    public boolean shows(Class<?> uisClass) {
        return uisClass.isInstance(uis());
    }

    public View root() {
        return activity.getWindow().getDecorView();
    }

    public <V extends View> V find(Predicate<View> p) {
        return find(root(), p);
    }

    /** The first shown view under v that matches. */
    @SuppressWarnings("unchecked")
    public static <V extends View> V find(View v, Predicate<View> p) {
        // Depth-first and parent before children; children of a hidden group are searched but can
        // never match, since isShown also checks their ancestors.
        if (v.isShown() && p.test(v)) {
            return (V) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = find(((ViewGroup) v).getChildAt(i), p);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown text view that starts with one of the texts. */
    public TextView text(String... texts) {
        // Matches by prefix against any of the texts and returns the first match in traversal
        // order, or null.
        return find(v -> {
            if (!(v instanceof TextView)) {
                return false;
            }
            for (String t : texts) {
                if (((TextView) v).getText().toString().startsWith(t)) {
                    return true;
                }
            }
            return false;
        });
    }

    private static void texts(View v, List<String> out) {
        // A hidden view's whole subtree is skipped.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Newlines become spaces so each text prints as one output line.
            out.add(((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /**
     * A finger tap on the middle of the view, scrolled into the screen first, once the screen has
     * come in (the app takes no input while it switches screens).
     */
    public void tap(View v) throws InterruptedException {
        // No UIViewGroup means no screen switch to wait for; otherwise the wait lasts up to 10
        // seconds.
        UIViewGroup<?> screens = find(w -> w instanceof UIViewGroup);
        runUntil(() -> screens == null || !screens.isSwitching(), 10);
        int[] xy = new int[2];
        // Up to ten tries to scroll the view until its top is in the window and its middle lies
        // above the root's bottom, idling 100 ms after each request.
        for (int i = 0; i < 10; i++) {
            v.getLocationInWindow(xy);
            if (xy[1] >= 0 && xy[1] + v.getHeight() / 2 < root().getHeight()) {
                break;
            }
            v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The middle of the view, e.g. a 200 by 50 view at 0,100 is tapped at 100,125.
        float x = xy[0] + v.getWidth() / 2f;
        float y = xy[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up go to the decor view 60 ms apart in event time, with the looper idled
        // between them, then one second runs for the tap's effects.
        root().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        root().dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
        runUntil(() -> false, 1);
    }

    /**
     * Recursively empties every group's list of children that are still animating out.
     */
    private static void clearDisappearing(View v) {
        if (v instanceof ViewGroup) {
            ((ViewGroup) v).clearDisappearingChildren();
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                clearDisappearing(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /** Writes the screen (with a shown dialog over it) to the PNG file and prints its texts (and the dialog's). */
    public void screen(String png) throws Exception {
        View root = root();
        // Bitmap.createBitmap rejects a zero width or height, so a view that has not been laid out
        // still gives a 1 by 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // a view removed with an animation leaves its parent's disappearing views when a frame draws it to
        // its end; the window draws no frames here (Robolectric runs the animations without drawing), so
        // the screen switch's old screen would be drawn over the new one
        clearDisappearing(root);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // The dialog is drawn and its texts are listed only while it is showing, after a
        // "[dialog]" marker line.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            View decor = dialog.getWindow().getDecorView();
            texts(decor, texts);
            // the dialog's window in the middle of the screen, the screen dimmed behind it
            canvas.drawColor(0x99000000);
            // Centres the dialog, e.g. a 1080 wide bitmap and an 800 wide dialog shift it 140 to
            // the right.
            canvas.translate((bitmap.getWidth() - decor.getWidth()) / 2f, (bitmap.getHeight() - decor.getHeight()) / 2f);
            decor.draw(canvas);
        }
        new File(png).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + (uis() == null ? null : uis().getClass().getSimpleName()) + " -> " + png);
        for (String t : texts) {
            System.out.println("  | " + t);
        }
    }
}
