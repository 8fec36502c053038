/*
 * Changes the country during the partner set-up under Robolectric and checks that the article
 * provider's locale follows, from DE to GB. The test starts in development mode, resets the
 * partner with the shared helpers, opens the country chooser from the current country's row and
 * picks United Kingdom. It then takes the first tile of the last partner group, confirms with the
 * yes button, and waits for the development screen and the new locale. locale() reads the locale
 * from the resources module and yields Locale.ROOT whenever that read throws, so the polls go on
 * waiting instead of failing with an exception.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_CountryChooser;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_PartnerChoose;
import de.brilaro.cewe.applib.core.ui.task.startscreen.debug.AbsUISDevelopment;

import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The order server's data rebuilt for another country, in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocaleChangeJobsTest {
    /**
     * Harness that starts the app, finds views, taps and takes the snapshots.
     */
    @Rule
    public AppHarness app = new AppHarness();

    /**
     * The catalogue is the order server's for the locale; when the user chooses another
     * country in the partner choice after the partner reset, the resource database is rebuilt for
     * the new locale.
     */
    @Test
    public void anotherCountryRebuildsTheCatalogue() throws Exception {
        DeveloperModeJobsTest.startInDevelopmentMode(app);
        // Precondition: the catalogue starts out built for Germany.
        assertEquals("DE", locale().getCountry());
        PartnerChangeJobsTest.resetPartner(app);
        app.runUntil(() -> false, 2);
        // The current country's row is found by its English or its German label, whichever is
        // shown; the tap goes to the row, the label's parent.
        app.tap((View) app.text("Germany", "Deutschland").getParent());
        assertTrue("no country choice; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_CountryChooser.class) && app.text("United Kingdom") != null, 30));
        app.screen("target/locale-change-countries.png");
        View uk = app.text("United Kingdom");
        app.tap(uk);
        // Five seconds for a single tap to reach the partner choice before the second tap is
        // tried.
        if (!app.runUntil(() -> app.shows(UIS_PartnerChoose.class), 5)) {
            app.tap(uk); // a list with a Next button: the second tap on the selected row chooses it
        }
        assertTrue("no partner list after the country; showing " + app.uis(), app.runUntil(() -> PartnerChangeJobsTest.partners(app) != null, 60));
        app.runUntil(() -> false, 2);
        app.screen("target/locale-change-choice.png");
        // The partner list's last child holds the tiles; its first tile is the partner chosen.
        ViewGroup tiles = (ViewGroup) PartnerChangeJobsTest.partners(app).getChildAt(PartnerChangeJobsTest.partners(app).getChildCount() - 1);
        app.tap(tiles.getChildAt(0));
        assertTrue("no confirmation", app.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10));
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The yes button is the clickable TextView in the confirmation dialog whose text equals
        // the yes string; it is clicked directly instead of through the harness.
        View yes = AppHarness.find(confirm.getWindow().getDecorView(), v -> v instanceof TextView && v.hasOnClickListeners()
                && app.activity().getString(R.string.yes).contentEquals(((TextView) v).getText()));
        assertNotNull("no yes button", yes);
        yes.performClick();
        // The development screen gets as long as a full app start, because the choice restarts the
        // set-up.
        assertTrue("no development screen after the choice; showing " + app.uis(), app.runUntil(() -> app.shows(AbsUISDevelopment.class), AppHarness.START_SECONDS));
        // The rebuild is checked through the locale's country reaching GB, which may happen after
        // the screen shows.
        assertTrue("catalogue not rebuilt for the United Kingdom: " + locale(), app.runUntil(() -> "GB".equals(locale().getCountry()), 60));
        app.screen("target/locale-change-done.png");
    }

    private static Locale locale() {
        try {
            return ((AbsApplicationCewe) RuntimeEnvironment.getApplication()).getCEWEModuleManager().getModule(CWMResources.class)
                    .getFactory().getArticleProvider().getLocale();
        } catch (Exception e) {
            return Locale.ROOT;
        }
    }
}
