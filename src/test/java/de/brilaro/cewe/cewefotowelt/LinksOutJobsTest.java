package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** A12: links out of the app: the phone cases page opens the partner's cases shop in the browser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinksOutJobsTest {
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
        boolean button = app.runUntil(() -> app.text(open) != null && app.text(open).isEnabled(), 30);
        app.screen("target/app-cases.png");
        assertTrue("no open-in-browser button", button);
        app.tap(app.text(open));
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no browser started", browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // the shop's address comes from the order server
        assertTrue(browser.getDataString(), browser.getDataString().startsWith("https://www.photoservice.example/"));
    }
}
