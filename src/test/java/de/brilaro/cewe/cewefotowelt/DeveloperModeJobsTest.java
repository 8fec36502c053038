/*
 * Starts the app with development mode written into its configuration file, then drives the
 * development screen's service dialog. startInDevelopmentMode writes the file between start and
 * launch, so the flag is already in the file when the activity launches. inDialog looks only at
 * the latest dialog that is showing, so each step that opens a dialog makes later lookups search
 * that one. The restore part writes a zip beside the project folder, reopens the console and waits
 * until the zip's file is in the project folder and a folder of the move name is gone.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.task.startscreen.debug.AbsUISDevelopment;
import de.brilaro.core.collections.TypedMap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * With developer mode on, the app starts to its development screen; its service dialog is the
 * management console, whose configuration action shows the settings and whose restore action unpacks
 * the projects' backup zip.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeveloperModeJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void developerModeStartsToTheDevelopmentScreenAndItsConsole() throws Exception {
        startInDevelopmentMode(app);
        app.screen("target/app-development.png");

        app.tap(app.text("Show Service Dialog"));
        assertTrue("no management console", app.runUntil(() -> inDialog("View and change the global configuration") != null, 10));
        // the configuration action's row: its description and its Execute button
        View row = (View) inDialog("View and change the global configuration").getParent();
        View execute = AppHarness.find(row, v -> v instanceof TextView && "Execute".contentEquals(((TextView) v).getText()));
        execute.performClick();
        assertTrue("no configuration editor", app.runUntil(() -> inDialog("development mode") != null, 10));
        app.screen("target/app-development-config.png");

        // a backup zip that names a folder after a file inside it is restored by the console
        File projects = app.activity().getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().getProjectFolder();
        // The zip is written under this name in the parent of the project folder.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(projects.getParentFile(), "my_cewe_projects.zip")))) {
            // The file entry is written before the entry for its own folder, so the restore meets
            // the folder after a file inside it.
            zip.putNextEntry(new ZipEntry("notes/read.txt"));
            zip.write('x');
            zip.putNextEntry(new ZipEntry("notes/"));
        }
        // The configuration dialog is dismissed so that the console can be opened again from the
        // development screen and become the latest dialog.
        ShadowDialog.getLatestDialog().dismiss();
        app.tap(app.text("Show Service Dialog"));
        assertTrue("no restore action", app.runUntil(() -> inDialog("Restore the current") != null, 10));
        AppHarness.find((View) inDialog("Restore the current").getParent(), v -> v instanceof TextView && "Execute".contentEquals(((TextView) v).getText())).performClick();
        assertTrue("no question", app.runUntil(() -> inDialog("Yes") != null, 10));
        inDialog("Yes").performClick();
        File moved = new File(projects.getParentFile(), "mycwprjs2delete");
        // Restore counts as done only when the file is in the project folder and mycwprjs2delete
        // in the parent folder no longer exists.
        assertTrue("not restored", app.runUntil(() -> new File(projects, "notes/read.txt").isFile() && !moved.exists(), 20));
    }

    static void startInDevelopmentMode(AppHarness app) throws Exception {
        app.start(true);
        File cfgFile = ((AbsApplicationCewe) RuntimeEnvironment.getApplication()).getConfigurationFile();
        // Loads the configuration file or creates it, sets the development mode key to the string
        // true and saves it back, all before launch.
        TypedMap cfg = TypedMap.loadOrCreate(cfgFile);
        cfg.put(CWMConfiguration.CWCConfigPhotoworld.PW_DEVELOPMENT_MODE, "true");
        cfg.save(cfgFile);
        app.launch();
        // The wait's result is kept so that the pause that follows and the caller's screenshot
        // still happen before the assertion can fail.
        boolean shown = app.runUntil(() -> app.shows(AbsUISDevelopment.class), AppHarness.START_SECONDS);
        app.runUntil(() -> false, 2);
        assertTrue("no development screen; showing " + app.uis(), shown);
    }

    /** A text view of the latest shown dialog that starts with the text. */
    static TextView inDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null while there is no dialog or the latest one is hidden, so callers can poll
        // it; the text is matched by prefix.
        return d == null || !d.isShowing() ? null : AppHarness.find(d.getWindow().getDecorView(),
                v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(text));
    }
}
