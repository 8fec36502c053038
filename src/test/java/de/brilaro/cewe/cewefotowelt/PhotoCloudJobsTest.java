package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.ds.acd.DataSourceACD;
import de.brilaro.ds.picasa.DataSourcePicasa;
import de.brilaro.picasa.PicasaErr;
import de.brilaro.picasa.PicasaErrorType;
import de.brilaro.picasa.PicasaToken;
import de.brilaro.picasa.Service;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.xtci.CWMXTCIService;

import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.ViewTile_PhotoFormat;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import std.Result;
import std.datasource.DS;
import std.datasource.DataSource;
import std.datasource.cts.Capabilities;

/**
 * The photo cloud as an online photo source, from the app's start, against the photo-cloud stand-in:
 * sign-in with its refusal of a wrong password, events, photos picked into photo prints; the order
 * server's other photo services beside it, whose sign-ins end on this machine in the app's message.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoCloudJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    /**
     * The photo prints' picker offers the order server's photo services (Dropbox, Picasa and
     * Google Photos beside the cloud; Amazon's source is hidden by the code), Dropbox's and Picasa's
     * sign-ins end in the app's message, then it signs in to the photo cloud (a wrong password
     * refused first), shows its events and picks two photos of one; then the
     * order server's login with a key account the cloud lists as a partner is linked to the cloud.
     */
    @Test
    public void cloudPhotosArePickedIntoPrints() throws Exception {
        toThePrintsSelection();
        String cloud = app.activity().getString(R.string.vfs_cwcloud);
        app.screen("target/cloud-1-selection.png");
        ListView sources = app.find(v -> v.getId() == R.id.onlineSources);
        sources.setSelection(sources.getCount() - 1); // the list scrolled to its end
        assertTrue("no other photo services", app.runUntil(() -> app.text(connectTo(R.string.vfs_dropbox)) != null
                && app.text(connectTo(R.string.vfs_picasa)) != null && app.text(connectTo(R.string.vfs_google_photos)) != null, 10));
        assertNull("Amazon's source shown", app.text(connectTo(R.string.vfs_amazon)));
        app.screen("target/cloud-1-services.png");
        signInOnAHostNotReached(R.string.vfs_dropbox, "https://www.dropbox.com/", "target/cloud-1-dropbox.png");
        signInOnAHostNotReached(R.string.vfs_picasa, "https://accounts.google.com/", "target/cloud-1-picasa.png");
        app.tap((View) app.find(v -> v instanceof TextView && ((TextView) v).getText().toString().contains(cloud)).getParent());
        // a wrong password first: the cloud refuses it and the form comes again
        signIn("anna@mail.example", "winter2026");
        String wrong = app.activity().getString(R.string.form_login_user_password_invalid);
        assertTrue("no refusal", app.runUntil(() -> shownText(wrong) != null, 30));
        app.screen("target/cloud-2-wrong-password.png");
        shownText(app.activity().getString(android.R.string.ok)).performClick();
        signIn("anna@mail.example", "summer2026");
        assertTrue("no cloud events", app.runUntil(() -> app.text("Seaside") != null && app.text("Garden") != null, 30));
        app.screen("target/cloud-3-events.png");
        app.tap((View) app.text("Seaside").getParent());
        assertTrue("no photos of the event", app.runUntil(() -> photos().size() == 2, 30));
        app.runUntil(() -> false, 3);
        app.screen("target/cloud-4-photos.png");
        for (View photo : photos()) {
            app.tap(photo);
        }
        assertTrue("photos not picked", app.runUntil(() -> app.text("Photos selected: 2") != null, 10));
        app.screen("target/cloud-5-picked.png");
        // stops here: the print settings screen after the selection is still empty (see the report)

        // signed in to the cloud, then to the order server with a key account the cloud lists as a partner: the two are linked
        UIController controller = UIController.getInstance(app.activity());
        FutureTask<Boolean> link = new FutureTask<>(() -> {
            controller.getCEWE().getModule(CWMXTCIService.class).getXTCI().login("anna@example.org", "anna-secret");
            try {
                return SourceCWCloud.connectToXTCI(controller);
            } catch (Throwable t) {
                throw new Exception(t);
            }
        });
        new Thread(link).start(); // off the main thread, as the app links them
        assertTrue("link not done", app.runUntil(link::isDone, 60));
        assertTrue("not linked", link.get());
    }

    /** The data sources of Picasa and Amazon's drive give each abstraction their capabilities guarantee. */
    @Test
    @Config(application = android.app.Application.class)
    public void photoServicesGiveTheAbstractionsTheyGuarantee() {
        for (DataSource ds : new DataSource[]{new DataSourcePicasa(), new DataSourceACD()}) {
            for (Capabilities.Cap<Class<?>> cap : DS.getCapabilities(ds).get().getDataSourceAbstractions()) {
                if (cap.getAvailability() == Capabilities.AvailabilityCategory.Guaranteed) {
                    assertTrue(ds.getId() + " " + cap.get(), ds.execute(DataSource.IsolationLevel.Default, tx -> tx.getAbstraction(cap.get())).isOk());
                }
            }
        }
    }

    /** A declined sign-in whose redirect has a percent sign not followed by two hex digits in its query is refused. */
    @Test
    @Config(application = android.app.Application.class)
    public void aDeclinedSignInWithALonePercentSignIsRefused() {
        Result<PicasaToken, PicasaErr> token = Service.create(null).oauthFinish("https://oauth.standin.invalid/done?not_approved=true&note=100%");
        assertEquals(PicasaErrorType.Unauthorized, token.getErr().getType());
    }

    private String connectTo(int service) {
        return app.activity().getString(R.string.fp_online_source_connect_to, app.activity().getString(service));
    }

    /**
     * A tap on the service in the picker starts its sign-in: the sign-in dialog's browser opens the
     * service's page on its host (fixed in the code) with the key and the redirect the order server
     * gave. This machine doesn't reach that host; the browser's part (Robolectric's WebView loads
     * nothing) is its report of the failed host lookup. The app says the service is not reachable,
     * and back from its message the picker shows its sources again.
     */
    private void signInOnAHostNotReached(int service, String host, String png) throws Exception {
        ListView sources = app.find(v -> v.getId() == R.id.onlineSources);
        sources.setSelection(sources.getCount() - 1);
        app.runUntil(() -> app.text(connectTo(service)) != null, 10);
        app.tap((View) app.text(connectTo(service)).getParent());
        assertTrue("no sign-in page", app.runUntil(() -> signInPage() != null && Shadows.shadowOf(signInPage()).getLastLoadedUrl() != null, 30));
        WebView page = signInPage();
        String url = Shadows.shadowOf(page).getLastLoadedUrl();
        System.out.println("sign-in page " + url);
        assertTrue(url, url.startsWith(host) && url.contains("client_id=standin-") && url.contains("oauth.standin.invalid"));
        Shadows.shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
        String unreachable = app.activity().getString(R.string.error_nointernet_problem_is_service,
                app.activity().getString(R.string.error_nointernet_undetermined_service));
        assertTrue("no message", app.runUntil(() -> shownText(unreachable) != null, 30));
        app.screen(png);
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue("no sources after the message", app.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing()
                && app.text(connectTo(R.string.vfs_cwcloud)) != null, 10));
    }

    /** The WebView of the shown sign-in dialog (shown or not: the dialog shows it once a page is loaded). */
    private static WebView signInPage() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                WebView w = OrderPaymentJobsTest.webView(d.getWindow().getDecorView());
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    private List<View> photos() {
        List<View> found = new ArrayList<>();
        collect(app.root(), ViewImage2.class::isInstance, found);
        return found;
    }

    private static void collect(View v, Predicate<View> p, List<View> out) {
        if (!v.isShown()) {
            return;
        }
        if (p.test(v)) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), p, out);
            }
        }
    }

    /** The shown text view with the text, in the app's window or a shown dialog. */
    private TextView shownText(String text) {
        Predicate<View> p = v -> v instanceof TextView && text.contentEquals(((TextView) v).getText());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View v = d.isShowing() ? AppHarness.find(d.getWindow().getDecorView(), p) : null;
            if (v != null) {
                return (TextView) v;
            }
        }
        return app.find(p);
    }

    /** Fills the photo cloud's login form and taps its login button. */
    private void signIn(String login, String password) throws Exception {
        boolean form = app.runUntil(() -> dialogView(R.id.email) != null, 30);
        app.screen("target/cloud-2-login.png");
        assertTrue("no login form", form);
        app.runUntil(() -> false, 1);
        app.screen("target/cloud-2-login.png");
        ((TextInputWithHint) dialogView(R.id.email)).setText(login);
        ((TextInputWithHint) dialogView(R.id.password)).setText(password);
        dialogView(R.id.login_button).performClick();
        app.runUntil(() -> false, 3);
    }

    /** The shown view of the id in the app's window or a shown dialog. */
    private View dialogView(int id) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View v = d.isShowing() ? AppHarness.find(d.getWindow().getDecorView(), w -> w.getId() == id) : null;
            if (v != null) {
                return v;
            }
        }
        return app.find(w -> w.getId() == id);
    }

    private void toThePrintsSelection() throws Exception {
        DevicePhotos.cameraRoll(1); // a device that lets the app read its photos
        app.start(true);
        app.launchToTheStartScreen();
        String photos = app.activity().getString(R.string.startscreen_tile_fotos);
        View tile = app.find(v -> v instanceof AbsViewSelStateTile && AppHarness.find(v, t -> t instanceof android.widget.TextView
                && photos.equalsIgnoreCase(((android.widget.TextView) t).getText().toString())) != null);
        assertNotNull("no photos tile", tile);
        View content = ((AbsViewSelStateTile<?>) tile).getContent();
        content.requestRectangleOnScreen(new android.graphics.Rect(0, 0, content.getWidth(), content.getHeight()), true);
        app.runUntil(() -> false, 1);
        app.tap(content);
        assertTrue("no photo formats", app.runUntil(() -> app.find(ViewTile_PhotoFormat.class::isInstance) != null, 30));
        app.runUntil(() -> false, 2);
        app.tap(((AbsViewSelStateTile<?>) app.find(ViewTile_PhotoFormat.class::isInstance)).getContent());
        assertTrue("no photo selection; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_Photoselection.class), 60));
        app.runUntil(() -> false, 5);
    }
}
