/*
 * Runs start-time background features end to end, with one Robolectric app per test: the legacy
 * project import, resource clean-up with the scheduled compaction job, crash recording and crash
 * report sending, photo event clustering, and the update check. Each test seeds files,
 * configuration or a system property before or right after app.start, because these features pick
 * up that state while the app starts. It then drives the UI to the start screen and polls with
 * app.runUntil until the background work shows its effect. The private helpers walk the view tree
 * and the file system to find dialog buttons, report files and the projects screen.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.Dialog;
import android.content.Context;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.android.core.app2.service.ServiceAndroidCrashHandler;
import de.brilaro.android.core.app2.service.ServiceAndroidCrashUI;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.scheduler.resources.CompactionSchedulerService;
import de.brilaro.cewe.applib.core.ui.task.UIS_CleanupCeweResources;
import de.brilaro.cewe.applib.core.ui.task.workspace.UIS_Workspace;
import de.brilaro.cewe.applib_book.MaicApplication;
import de.brilaro.cewe.applib_book.maic.model.MaicEvent;
import de.brilaro.cewe.applib_book.maic.model.MaicService;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.collections.TypedMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import std.Result;
import std.services.Services;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.Path;

/** The legacy workspace import, resource clean-up and compaction, and the jobs that run by themselves, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExtrasJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** A photobook of the older desktop layout on the device's storage is imported at start and listed in my projects. */
    @Test
    public void aLegacyWorkspaceIsImportedAtStart() throws Exception {
        // The project goes under the emulated external storage, and an images folder is created so
        // that the folder has a project's layout.
        File project = new File(Environment.getExternalStorageDirectory(), "My CEWE Projects/Holiday");
        new File(project, "images").mkdirs();
        // project.xml carries the title that the projects list is later searched for; the .mcf
        // file names the product.
        Files.write(new File(project, "project.xml").toPath(),
                "<project title=\"Holiday 2015\" projectType=\"1\" lastSaved=\"2015.03.07-14:05:09\"/>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(project, "Holiday.mcf").toPath(),
                "<fotobook productname=\"ALB82\"/>".getBytes(StandardCharsets.UTF_8));
        app.start(true);
        app.launchToTheStartScreen();
        // the project folder was taken in and moved out of the legacy workspace
        assertTrue("legacy project left in place", !project.exists());
        openProjects();
        // The projects list fills in asynchronously, so the title is polled for rather than
        // checked once.
        assertTrue("imported project not listed", app.runUntil(() -> app.text("Holiday 2015") != null, 30));
        app.screen("target/legacy-import.png");
    }

    /**
     * The resource clean-up has run through at start, and the daily compaction job the start
     * schedules compacts the resource store while the app is in the background; the resources stay readable.
     */
    @Test
    @Config(instrumentedPackages = "de.brilaro.cewe.cewefotowelt.StartExtrasJobsTest.compaction")
    public void cleanupAndCompactionLeaveTheResourcesReadable() throws Exception {
        app.start(true);
        app.launchToTheStartScreen();
        // The clean-up runs during start without the test waiting on it, so its flag is polled
        // until it reports a run.
        assertTrue("clean-up not run", app.runUntil(UIS_CleanupCeweResources::hasAlreadyRunDuringAppStart, 60));
        JobScheduler scheduler = (JobScheduler) app.activity().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The compaction job is picked out of the pending jobs by its service class name, because
        // the test does not know the job id.
        JobInfo job = scheduler.getAllPendingJobs().stream()
                .filter(j -> j.getService().getClassName().equals(CompactionSchedulerService.class.getName())).findFirst().orElse(null);
        assertNotNull("no compaction job scheduled", job);
        // The job must repeat, run only while charging, and be persisted across reboots.
        assertTrue(job.isPeriodic() && job.isRequireCharging() && job.isPersisted());

        // The activity is paused and stopped first, so that the job runs as it would with the app
        // in the background.
        app.controller().pause().stop(); // the user leaves the app; the system runs the job
        // Robolectric builds the service directly, and the test calls onStartJob itself in place
        // of the system scheduler, passing null parameters; true means the work goes on after the
        // call returns.
        CompactionSchedulerService service = Robolectric.setupService(CompactionSchedulerService.class);
        assertTrue(service.onStartJob(null));
        // The shadow records jobFinished; once it has been called, a false reschedule flag means
        // the compaction reported success.
        assertTrue("compaction not finished", app.runUntil(() -> shadowOf(service).getIsJobFinished(), 120));
        assertFalse(shadowOf(service).getIsRescheduleNeeded());

        // After compaction, listing the root of the resource data source must succeed and return
        // entries; the Result is put in the failure message.
        WIZDataSource resources = app.activity().getCEWE().getModule(CWMResources.class).getFactory().getResources();
        Result<List<DTO>, DSErr> list = DS.list(resources, Path.getRoot());
        assertTrue("resources unreadable: " + list, list.isOk() && !list.get().isEmpty());
        // The activity is brought back to the foreground so the screenshot shows the resumed start
        // screen.
        app.controller().start().resume();
        app.screen("target/after-compaction.png");
    }

    /**
     * A crash in a background thread is recorded by the crash data collector; the crash UI's
     * check for unsent crashes (as the app's main-thread watchdog runs it) offers the report; sent, it
     * lands with its files as a ticket in the support service's folder and the user gets its tracking number.
     */
    @Test
    @Config(instrumentedPackages = "de.brilaro.cewe.cewefotowelt.StartExtrasJobsTest.crash")
    public void aCrashReportGoesToTheSupportService() throws Exception {
        File support = app.folder("support");
        // The support folder is passed through a system property, set before start so that it is
        // in place when the app's services come up.
        System.setProperty("supportiety.dir", support.getPath());
        app.start(true);
        app.launchToTheStartScreen();
        // The start must have installed the crash handler as the default handler; without it, the
        // thread's exception below would not be recorded.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ServiceAndroidCrashHandler);
        // The thread has no handler of its own, so its exception goes to the default handler; join
        // returns only after that handler has run on the dying thread.
        Thread indexer = new Thread(() -> {
            throw new IllegalStateException("the photo index is broken");
        }, "indexer");
        indexer.start();
        indexer.join();
        // Recorded crashes land in crashes/Active under the files directory, and the folder is
        // polled until an entry appears.
        File active = new File(app.activity().getFilesDir(), "crashes/Active");
        assertTrue("crash not recorded", app.runUntil(() -> active.list() != null && active.list().length > 0, 30));

        // Services.runOnce calls checkForCrashes on the ServiceAndroidCrashUI service, just as the
        // watchdog would.
        Services.runOnce(app.activity(), ServiceAndroidCrashUI.class, ServiceAndroidCrashUI::checkForCrashes);
        String send = app.activity().getString(R.string.libwdy1_btn_send);
        // The dialog is found by its send button's text, read from resources so the lookup matches
        // the app's own string.
        assertTrue("no crash dialog", app.runUntil(() -> dialogButton(send) != null, 60));
        app.screen("target/crash-report.png");
        dialogButton(send).performClick();
        // the ticket's attachments: the collectors' files, the stack trace in the system report
        assertTrue("no report in " + support, app.runUntil(() -> reportContains(support, "the photo index is broken"), 60));
        String ok = app.activity().getString(R.string.button_ok);
        // The OK button marks the dialog that reports the tracking number.
        assertTrue("no tracking number", app.runUntil(() -> dialogButton(ok) != null, 30));
        app.screen("target/crash-report-sent.png");
        dialogButton(ok).performClick();
        // An empty Active folder shows that the crash is no longer pending.
        assertTrue("report still pending", app.runUntil(() -> active.list().length == 0, 30));
    }

    /** With photo events on, the camera roll's photos are grouped into events in the background. */
    @Test
    @Config(instrumentedPackages = "de.brilaro.cewe.cewefotowelt.StartExtrasJobsTest.maic")
    public void photoEventsAreClusteredFromTheCameraRoll() throws Exception {
        // a day out yesterday: three bursts of five photos a minute apart, two hours between the bursts
        long start = java.time.LocalDate.now().minusDays(1).atTime(10, 0).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        // i/5 picks the burst and i%5 picks the photo within it; for example, i = 7 gives burst 1,
        // photo 2: start + 7,200,000 ms + 120,000 ms, which is 12:02 yesterday.
        long[] takenAt = new long[15];
        for (int i = 0; i < takenAt.length; i++) {
            takenAt[i] = start + (i / 5) * 7_200_000L + (i % 5) * 60_000L;
        }
        // The photos go into the camera roll before the app starts.
        DevicePhotos.cameraRoll(takenAt);
        app.start(true);
        // Photo events are switched on between app.start and the launch: the configuration file is
        // loaded or created, the flag is set, and the file is saved back so that the launched app
        // reads it.
        File cfgFile = ((AbsApplicationCewe) RuntimeEnvironment.getApplication()).getConfigurationFile();
        TypedMap cfg = TypedMap.loadOrCreate(cfgFile);
        new CWMConfiguration.CWCConfigPhotoworld(cfg, RuntimeEnvironment.getApplication()).setMAICEventsEnabled(true);
        cfg.save(cfgFile);
        app.launchToTheStartScreen();
        MaicApplication maic = (MaicApplication) RuntimeEnvironment.getApplication();
        assertTrue(MaicService.isMaicEnabled(app.activity()));
        // getEvents runs on its own thread through a FutureTask, which leaves the test thread free
        // to keep app.runUntil polling until the result is there.
        java.util.concurrent.FutureTask<MaicEvent[]> events = new java.util.concurrent.FutureTask<>(() -> maic.getMaicService().getEvents());
        new Thread(events).start();
        assertTrue("no events", app.runUntil(events::isDone, 120));
        assertTrue("no events made", events.get().length > 0);
    }

    /**
     * The start screen's update check asks the version file's host and, as that fails, its
     * backup; neither answers on the harness's network, the failure is logged and let be, and the
     * start screen stays, without an update prompt.
     */
    @Test
    @Config(instrumentedPackages = "de.brilaro.cewe.cewefotowelt.StartExtrasJobsTest.update")
    public void theUpdateCheckFailsQuietly() throws Exception {
        app.start(true);
        app.launchToTheStartScreen();
        // The flag is null before the check and FALSE once it has run; Boolean.FALSE.equals treats
        // both null and TRUE as not done.
        assertTrue("update check not finished", app.runUntil(() -> Boolean.FALSE.equals(updateCheckPending()), 60));
        // ProbeNetwork records the hosts that gave no answer, in the order they were asked, so the
        // list shows the backup was tried after the main host.
        assertEquals(List.of("files.example", "backup.example"), ProbeNetwork.silentHostsAsked());
        // The failure is matched by its error text in Robolectric's captured log.
        assertTrue("failure not logged", ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("DSErr(ChannelError)")));
        assertTrue(app.shows(UIS_MainStart.class));
        Dialog prompt = ShadowDialog.getLatestDialog();
        // Either no dialog at all or no dialog showing counts as no update prompt.
        assertTrue("update prompt shown", prompt == null || !prompt.isShowing());
        app.screen("target/update-check.png");
    }

    /** The start screen's flag whether the update check is still to run (null before it ran). */
    private Object updateCheckPending() {
        try {
            // Any exception from the load becomes an AssertionError, so the lambda passed to
            // runUntil can call this method without a throws clause.
            return app.uis().loadDataTransient("CHECK_FOR_UPDATES").get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The first dialog button with this text. */
    private static View dialogButton(String text) {
        // Only the latest dialog is searched, and a dismissed one counts as absent, so polling
        // waits until a dialog is actually showing.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        // A button here is any TextView with a click listener whose text has the same characters
        // as the given text.
        return AppHarness.find(d.getWindow().getDecorView(), v -> v instanceof TextView && v.hasOnClickListeners() && text.contentEquals(((TextView) v).getText()));
    }

    /** Whether a ticket under the support folder has a system report that holds the text. */
    private static boolean reportContains(File support, String text) {
        // listFiles returns null when the folder is missing; the empty array then skips the loop
        // and the method returns false.
        File[] tickets = support.listFiles();
        for (File ticket : tickets == null ? new File[0] : tickets) {
            // find searches the ticket's files folder recursively, so the report can sit at any
            // depth.
            File report = find(new File(ticket, "files"), "system.txt");
            try {
                // An IOException counts as not found yet, and the polling caller simply tries
                // again.
                if (report != null && new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8).contains(text)) {
                    return true;
                }
            } catch (java.io.IOException e) {
                // still being written
            }
        }
        return false;
    }

    /** The first file under dir whose name ends with the suffix. */
    private static File find(File dir, String suffix) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // The walk is depth first: a directory is searched in full before its later
                // siblings, and the first file whose name ends with the suffix ends the walk.
                File found = f.isDirectory() ? find(f, suffix) : f.getName().endsWith(suffix) ? f : null;
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Opens the navigation drawer without animation, taps the entry titled with R.string.nav_open,
     * and waits for the workspace screen.
     */
    private void openProjects() throws Exception {
        androidx.drawerlayout.widget.DrawerLayout drawer = app.find(v -> v instanceof androidx.drawerlayout.widget.DrawerLayout);
        drawer.openDrawer(android.view.Gravity.START, false);
        String projects = app.activity().getString(R.string.nav_open);
        // In a DrawerLayout, drawers follow the content view, so the last child is taken as the
        // menu pane.
        android.view.View menu = drawer.getChildAt(drawer.getChildCount() - 1);
        java.util.function.Predicate<android.view.View> entry = v -> v instanceof android.widget.TextView && projects.contentEquals(((android.widget.TextView) v).getText());
        // The entry is polled for because the menu may still be laid out after the drawer opens.
        assertTrue("no projects entry", app.runUntil(() -> AppHarness.find(menu, entry) != null, 10));
        app.tap(AppHarness.find(menu, entry));
        assertTrue("no projects screen; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_Workspace.class), 60));
    }
}
