/*
 * Switches the app to another partner through the development screen and checks that the resource
 * catalogue follows. The test starts in development mode with the harness's partner. resetPartner
 * drives the management console's setup reset and relaunches the activity the app asked for, and
 * the partner code dialog then picks a partner by its code. The configuration file names the
 * chosen keyaccount, and keyaccount() is polled until the resource module's article provider
 * reports the same one.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_PartnerChoose;
import de.brilaro.cewe.applib.core.ui.task.appsetup.ViewPartnerChooseByList;
import de.brilaro.cewe.applib.core.ui.task.startscreen.debug.AbsUISDevelopment;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.core.collections.TypedMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The order server's data rebuilt for another partner, in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PartnerChangeJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    /**
     * The catalogue is the order server's for the partner; when the partner changes (the
     * management console's reset, then the partner choice), the app restarts and the resource
     * database is rebuilt for the new partner.
     */
    @Test
    public void anotherPartnerRebuildsTheCatalogue() throws Exception {
        DeveloperModeJobsTest.startInDevelopmentMode(app);
        // keyaccount() returns -1 until the resource module and its provider answer, so this
        // passes only once the catalogue is loaded for the harness's partner.
        assertEquals(AppHarness.PARTNER, keyaccount());

        resetPartner(app);
        app.runUntil(() -> false, 2);
        app.screen("target/partner-change-choice.png");
        // the camera shop is no listed partner: its code chooses it
        app.tap(app.text(app.activity().getString(R.string.partnercode_enter_code_description)));
        assertTrue("no code entry", app.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10));
        Dialog entry = ShadowDialog.getLatestDialog();
        // The code field is the first EditText found in the dialog's window.
        EditText code = AppHarness.find(entry.getWindow().getDecorView(), v -> v instanceof EditText);
        code.setText("CAMERA");
        app.screen("target/partner-change-code.png");
        // The okay button is matched by its text and by having a click listener, looked up in the
        // dialog's own window rather than the activity's.
        AppHarness.find(entry.getWindow().getDecorView(), v -> v instanceof TextView && v.hasOnClickListeners()
                && app.activity().getString(R.string.button_okay).contentEquals(((TextView) v).getText())).performClick();
        assertTrue("no development screen after the choice; showing " + app.uis(), app.runUntil(() -> app.shows(AbsUISDevelopment.class), AppHarness.START_SECONDS));
        // The chosen partner is read from the app's configuration file, not from the screen.
        int chosen = new CWCXTCIService(TypedMap.loadOrCreate(((AbsApplicationCewe) RuntimeEnvironment.getApplication()).getConfigurationFile())).getKeyaccount();
        assertEquals("not the camera shop", 4712, chosen);
        // The rebuild follows the choice, so the catalogue is polled for up to 60 seconds until
        // keyaccount() reports the chosen partner.
        assertTrue("catalogue not rebuilt for " + chosen, app.runUntil(() -> keyaccount() == chosen, 60));
        app.screen("target/partner-change-done.png");
    }

    /**
     * The management console's partner reset: the app restarts its modules and its activity (the
     * new one is launched as the system does), up to the partner choice.
     */
    static void resetPartner(AppHarness app) throws Exception {
        app.tap(app.text("Show Service Dialog"));
        // The console's rows are found by their label text; the same label is used to reach the
        // row below.
        assertTrue("no management console", app.runUntil(() -> DeveloperModeJobsTest.inDialog("Shortcut to 'SETUP_COMPLETE_FLAG=false'") != null, 10));
        View row = (View) DeveloperModeJobsTest.inDialog("Shortcut to 'SETUP_COMPLETE_FLAG=false'").getParent();
        // The Execute button is looked up only within the label's parent row, so the button of
        // that row is clicked and not another row's.
        AppHarness.find(row, v -> v instanceof TextView && "Execute".contentEquals(((TextView) v).getText())).performClick();
        // the app restarts its modules and its activity
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("activity not restarted", restart);
        ShadowDialog.getLatestDialog().dismiss(); // the console goes with the old activity's window
        // The old activity is taken through pause, stop and destroy before the new one is
        // launched, as the system would finish it.
        app.controller().pause().stop().destroy();
        app.launch(restart);
        // partners() stays null until the partner list is shown and holds a first element.
        assertTrue("no partner list; showing " + app.uis(), app.runUntil(() -> partners(app) != null, AppHarness.START_SECONDS));
    }

    /**
     * Any exception on the way, such as a module or factory not ready yet, yields -1, so callers
     * can keep polling instead of failing.
     */
    static int keyaccount() {
        try {
            return ((AbsApplicationCewe) RuntimeEnvironment.getApplication()).getCEWEModuleManager().getModule(CWMResources.class)
                    .getFactory().getArticleProvider().getKeyaccount();
        } catch (Exception e) {
            return -1;
        }
    }

    /** The partner list once the order server's partners are in it. */
    static ViewPartnerChooseByList partners(AppHarness app) {
        // Null both while another screen is shown and while the list is still empty, so runUntil
        // can poll it.
        ViewPartnerChooseByList list = app.shows(UIS_PartnerChoose.class) ? app.find(v -> v instanceof ViewPartnerChooseByList) : null;
        return list != null && list.getFirstElement() != null ? list : null;
    }
}
