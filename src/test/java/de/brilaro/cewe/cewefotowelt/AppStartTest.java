package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_CountryChooser;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_PartnerChoose;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.standin.OrderServerStandIn;
import de.brilaro.core.collections.TypedMap;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start of the app (README): the order-server stand-in on a loopback port, the app's settings
 * pointed at it, then the manifest's launcher activity under Robolectric until its first screen
 * shows; the screen goes to target/app-start.png and its texts to stdout.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    private static final int START_SECONDS = 240;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private OrderServerStandIn server;
    private ActivityCeweFotowelt activity;

    @Before
    public void startOrderServer() throws Exception {
        server = OrderServerStandIn.start(0, new File("stubs/xtci-server/data"), tmp.newFolder("xtci-work"));
        System.out.println("order server stand-in: XTCI_SERVER_URL=" + server.getUrl() + " XTCI_SERVER_DTD=" + server.getDtdUrl());
        // the test server of the network check (XTCIServerData.createTest)
        System.setProperty("xtci.test.url", server.getUrl().toString());
        System.setProperty("xtci.test.dtd", server.getDtdUrl().toString());
        // no probe of the file-exchange host when the SVG classes load
        System.setProperty("systemStatus", "live");
        // The app's settings (files/cewe.cfg) are read by the configuration module, which starts
        // with the module manager when the activity asks for it: so they are in place before.
        AbsApplicationCewe app = (AbsApplicationCewe) RuntimeEnvironment.getApplication();
        // a device on wifi: on mobile data the first start asks before it deploys the resource database
        android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED);
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        assertNull("modules started before the activity", app.getCEWEModuleManager());
        File cfgFile = app.getConfigurationFile();
        TypedMap cfg = TypedMap.loadOrCreate(cfgFile);
        cfg.put(CWCXTCIService.XTCI_SERVER_URL, server.getUrl().toString());
        cfg.put(CWCXTCIService.XTCI_SERVER_DTD, server.getDtdUrl().toString());
        cfg.save(cfgFile);
    }

    @After
    public void stopOrderServer() {
        server.stop();
    }

    /** First run: modules, wait screen, then the partner choice with the order server's partners. */
    @Test
    public void startsToTheFirstScreen() throws Exception {
        start();
        boolean reached = runUntil(() -> (shows(UIS_PartnerChoose.class) && text("Drugstore Example") != null)
                || shows(UIS_CountryChooser.class) || shows(UIS_MainStart.class), START_SECONDS);
        screen("target/app-start.png");
        assertTrue("first screen not reached; showing " + uis(), reached);
    }

    /**
     * Set-up as a user does it (country, partner, confirm), then the start screen and the side menu.
     * It runs in a Robolectric sandbox of its own (a class loader of its own, as a process of its own
     * on a device): the app's static set-up, e.g. the serializer registrations, runs once per process.
     */
    @Test
    @Config(instrumentedPackages = "de.brilaro.cewe.cewefotowelt.AppStartTest.sandbox2")
    public void setUpLeadsToTheStartScreenAndItsSideMenu() throws Exception {
        start();
        assertTrue("no partner list; showing " + uis(),
                runUntil(() -> shows(UIS_PartnerChoose.class) && text("Drugstore Example") != null, START_SECONDS));
        // the country row above the partners opens the country choice
        TextView countryRow = find(v -> v instanceof TextView && v.getParent() instanceof View && ((View) v.getParent()).hasOnClickListeners());
        assertNotNull("no country row", countryRow);
        tap((View) countryRow.getParent());
        assertTrue("no country choice; showing " + uis(), runUntil(() -> shows(UIS_CountryChooser.class) && text("Deutschland", "Germany") != null, 30));
        screen("target/app-start-country.png");
        View germany = text("Deutschland", "Germany");
        tap(germany);
        if (!runUntil(() -> shows(UIS_PartnerChoose.class), 5)) {
            tap(germany); // a list with a Next button: the second tap on the selected row chooses it
        }
        assertTrue("no partner list after the country; showing " + uis(),
                runUntil(() -> shows(UIS_PartnerChoose.class) && text("Drugstore Example") != null, 60));
        tap(text("Drugstore Example"));
        assertTrue("no confirmation", runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10));
        Dialog confirm = ShadowDialog.getLatestDialog();
        View yes = find(confirm.getWindow().getDecorView(), v -> v instanceof TextView && v.hasOnClickListeners()
                && activity.getString(R.string.yes).contentEquals(((TextView) v).getText()));
        assertNotNull("no yes button", yes);
        yes.performClick();
        assertTrue("no start screen after the set-up; showing " + uis(), runUntil(() -> shows(UIS_MainStart.class), START_SECONDS));
        runUntil(() -> false, 3);
        screen("target/app-start-main.png");

        // side menu: open it and choose the price list
        DrawerLayout drawer = find(v -> v instanceof DrawerLayout);
        assertNotNull("no side menu", drawer);
        drawer.openDrawer(Gravity.START);
        String prices = activity.getString(R.string.nav_prices);
        assertTrue("no price list entry", runUntil(() -> text(prices) != null && text(prices).isShown(), 10));
        screen("target/app-start-menu.png");
        tap(text(prices));
        assertTrue("no price list; showing " + uis(), runUntil(() -> uis() != null && uis().getClass().getName().contains("PriceList")
                && !(uis() instanceof UIS_MainStart), 60));
        runUntil(() -> false, 3);
        screen("target/app-start-prices.png");
    }

    // ---- running the app

    private void start() {
        activity = Robolectric.buildActivity(ActivityCeweFotowelt.class).setup().get();
    }

    /** Lets the main looper run (and background threads work) until done, for at most the seconds. */
    private boolean runUntil(BooleanSupplier done, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    private AbsUserInterfaceState<?> uis() {
        UIController controller = UIController.getInstance(activity);
        return controller == null ? null : controller.getCurrentUIS();
    }

    private boolean shows(Class<?> uisClass) {
        return uisClass.isInstance(uis());
    }

    // ---- views

    private View root() {
        return activity.getWindow().getDecorView();
    }

    private <V extends View> V find(Predicate<View> p) {
        return find(root(), p);
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> V find(View v, Predicate<View> p) {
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

    /** The shown text view with one of the texts. */
    private TextView text(String... texts) {
        return find(v -> {
            if (!(v instanceof TextView)) {
                return false;
            }
            for (String t : texts) {
                if (t.contentEquals(((TextView) v).getText())) {
                    return true;
                }
            }
            return false;
        });
    }

    private static void texts(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** A finger tap on the middle of the view. */
    private void tap(View v) throws InterruptedException {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        float x = xy[0] + v.getWidth() / 2f;
        float y = xy[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        root().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        root().dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
        runUntil(() -> false, 1);
    }

    /** Writes the screen to the PNG file and prints its texts (and those of a shown dialog). */
    private void screen(String png) throws Exception {
        View root = root();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            texts(dialog.getWindow().getDecorView(), texts);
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
