/*
 * Checks under Robolectric that start-screen tiles start ACTION_VIEW intents to the expected web
 * pages. One test taps the phone cases tile and its open-in-browser button and reads the intent
 * recorded by the application's shadow. The other moves the start screen's ViewPager to the page
 * titled as the more tab; linkOfTile then taps each tile's link once that tile is enabled and
 * returns the intent it started. Web pages are compared in full, the app store link only by
 * prefix.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;
import android.widget.TextView;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

/** Links out of the app: the phone cases page opens the partner's cases shop in the browser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinksOutJobsTest {
    /**
     * Harness that starts the app, finds views and taps them for both tests.
     */
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void phoneCasesOpenTheCasesShopInTheBrowser() throws Exception {
        app.start(true);
        app.launchToTheStartScreen();
        String cases = app.activity().getString(R.string.startscreen_tile_mobilecases);
        assertTrue("no cases tile", app.runUntil(() -> app.text(cases) != null, 20));
        app.tap(app.text(cases));
        String open = app.activity().getString(R.string.st_tile_more_open_browser);
        // Kept and asserted after the snapshot, so the picture shows the page even when the button
        // never becomes enabled.
        boolean button = app.runUntil(() -> app.text(open) != null && app.text(open).isEnabled(), 30);
        app.screen("target/app-cases.png");
        assertTrue("no open-in-browser button", button);
        app.tap(app.text(open));
        // getNextStartedActivity takes the intent recorded by the tap; it is read right after the
        // tap, with no wait.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no browser started", browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // the shop's address comes from the order server
        assertEquals("https://www.photoservice.example/cases/android?nosplitpage=true", browser.getDataString());
    }

    /**
     * The start screen's more tab: the gifts tile opens the order server's gifts page in the browser,
     * the software tile its software page, the other-apps tile the app store.
     */
    @Test
    @Config(instrumentedPackages = "de.brilaro.cewe.cewefotowelt.LinksOutJobsTest.more")
    public void theMoreTabOpensGiftsSoftwareAndOtherApps() throws Exception {
        app.start(true);
        app.launchToTheStartScreen();
        String more = app.activity().getString(R.string.tab_more);
        assertTrue("no more tab", app.runUntil(() -> app.text(more) != null, 20));
        // the user swipes the start screen's pages to the more tab
        ViewPager pager = app.find(v -> v instanceof ViewPager && ((ViewPager) v).getAdapter() != null && ((ViewPager) v).getAdapter().getCount() > 1);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // getPageTitle returns a CharSequence, hence contentEquals. The loop does not break,
            // so if several titles match, the last one wins; false jumps to the page without a
            // smooth scroll.
            if (more.contentEquals(pager.getAdapter().getPageTitle(i))) {
                pager.setCurrentItem(i, false);
            }
        }
        assertTrue("no tiles", app.runUntil(() -> app.find(v -> v.getId() == R.id.view_tile_more_title) != null, 30));
        app.screen("target/app-more.png");

        assertEquals("https://www.photoservice.example/gifts", linkOfTile(R.string.startscreen_more_title).getDataString());
        assertEquals("https://www.photoservice.example/software?clos=win", linkOfTile(R.string.startscreen_more_page_hps_title).getDataString());
        Intent store = linkOfTile(R.string.startscreen_more_page_more_apps_title);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().startsWith("https://play.google.com/store/apps/"));
    }

    /** Taps the link of the more tab's tile with this title once its action is loaded; the activity it starts. */
    private Intent linkOfTile(int tileTitle) throws Exception {
        String t = app.activity().getString(tileTitle);
        // Matches only the more tab's title views whose text equals the wanted title; the cast
        // assumes that id always belongs to a TextView.
        java.util.function.Predicate<View> title = v -> v.getId() == R.id.view_tile_more_title && t.contentEquals(((TextView) v).getText());
        assertTrue("no tile " + t, app.runUntil(() -> app.find(title) != null, 20));
        // The title's parent is the tile. It stays disabled until its action is loaded, so the
        // test waits for isEnabled before tapping the link inside it.
        View tile = (View) app.find(title).getParent();
        assertTrue("tile " + t + " without action", app.runUntil(() -> tile.isEnabled(), 30));
        app.tap(AppHarness.find(tile, v -> v.getId() == R.id.view_tile_more_link));
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it polls; each poll takes one
        // recorded start, so the first non-null one is the one returned.
        assertTrue("nothing started by " + t, app.runUntil(() -> (started[0] = shadow.getNextStartedActivity()) != null, 20));
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        return started[0];
    }
}
