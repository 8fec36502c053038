/*
 * Boots the app through AppHarness with set-up already done and waits for the start screen. It
 * then reads the private list of the analytics module's AnalyticsDelegateList by reflection and
 * checks that all five delegates started, in their order. Next it waits up to 30 seconds for the
 * startscreen.visited.event file. Finally it checks the persisted "ActionProperties" map for the
 * start-screen checkpoint and writes a screenshot.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.analytics.AnalyticsAdjust;
import de.brilaro.cewe.applib.core.analytics.AnalyticsDelegateList;
import de.brilaro.cewe.applib.core.analytics.AnalyticsFireBase;
import de.brilaro.cewe.applib.core.analytics.AnalyticsLogger;
import de.brilaro.cewe.applib.core.analytics.AnalyticsOmniture;
import de.brilaro.cewe.applib.core.analytics.AnalyticsXTCI;
import de.brilaro.cewe.applib.core.analytics.UtilAnalytics;
import de.brilaro.cewe.applib.core.analytics.actions.AppCheckpointAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The analytics delegates, in a JVM of their own. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalyticsJobsTest {
    /**
     * Creates the temporary folder and the hang watchdog before the test, and stops the servers
     * afterwards.
     */
    @Rule
    public AppHarness app = new AppHarness();

    /**
     * At start the analytics module starts its delegates (the log, Adjust, Omniture, Firebase
     * and the order server's; none is dropped for a failed start), and the start screen's visit is
     * handed to them once and remembered as reported.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void theAnalyticsDelegatesStartAndGetTheStartScreenVisit() throws Exception {
        app.start(true);
        app.launchToTheStartScreen();
        CWMAnalytics analytics = ((AbsApplicationCewe) RuntimeEnvironment.getApplication()).getCEWEModuleManager().getModule(CWMAnalytics.class);
        // The delegates are kept in a private field, so reflection is the only way to see which
        // ones are present.
        java.lang.reflect.Field field = AnalyticsDelegateList.class.getDeclaredField("list");
        field.setAccessible(true);
        List<Class<?>> started = new ArrayList<>();
        for (Object delegate : (List<Object>) field.get(analytics.getAnalytics())) {
            started.add(delegate.getClass());
        }
        // Comparing the whole list in order fails on a missing, extra or reordered delegate.
        assertEquals(List.of(AnalyticsLogger.class, AnalyticsAdjust.class, AnalyticsOmniture.class, AnalyticsFireBase.class, AnalyticsXTCI.class), started);

        // The file appears in the activity's files folder; runUntil keeps the looper and
        // background threads going while polling for it.
        assertTrue("start screen visit not handed on", app.runUntil(() -> new File(app.activity().getFilesDir(), "startscreen.visited.event").exists(), 30));
        UIController controller = UIController.getInstance(app.activity());
        Map<String, Boolean> reported = (Map<String, Boolean>) controller.loadDataPersistent("ActionProperties",
                (Class) UtilAnalytics.class).get();
        // The checkpoint's name is the key; a missing entry yields null and fails just as a
        // different value would.
        assertEquals(Boolean.FALSE, reported.get(AppCheckpointAction.VISITED_STARTSCREEN_PAGE.name()));
        // Written to target so a run leaves an image of the screen for inspection.
        app.screen("target/analytics.png");
    }
}
