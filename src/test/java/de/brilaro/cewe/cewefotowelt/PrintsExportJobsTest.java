/*
 * Builds a prints project with the cart flow, then works on a background thread. There it loads
 * each project in the project folder's wiz directory and exports every prints project to one cwx
 * archive. Each archive is imported again, and for each print the code records its resource path
 * and whether that path exists in the imported project's data. Meanwhile the test thread keeps the
 * app running through runUntil until the FutureTask is done, then expects three prints, each
 * ending in " true".
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import std.concurrent.Progress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.Result;

/**
 * The export of a prints project from the projects (in a JVM of its own: making the prints
 * decodes the camera roll's photos).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintsExportJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** An exported prints project, imported again, has its prints on the photos sent along in it. */
    @Test
    public void anExportedPrintsProjectPointsAtThePhotosInIt() throws Exception {
        PrintsAndCartJobsTest.toTheCart(app);
        CWWorkspace ws = AbsApplicationCewe.getWorkspace(app.activity());
        // The wizard's projects sit in the wiz directory below the configured project folder; each
        // entry name is taken as a project id.
        File wiz = new File(app.activity().getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().getProjectFolder(), "wiz");
        File cwx = new File(app.folder("export"), "prints.cwx");
        FutureTask<List<String>> export = new FutureTask<>(() -> {
            List<String> ids = new ArrayList<>();  // per print: its photo, and whether the project holds it
            for (String id : wiz.list()) {
                Result<? extends CWProject<?>, DSErr> loaded = ws.load(id);
                // The type is read before destroy, so each loaded project is released whether or
                // not it gets exported.
                boolean prints = loaded.isOk() && loaded.get() instanceof CWProjectAbstractPrints;
                if (loaded.isOk()) {
                    loaded.get().destroy();
                }
                if (prints) {
                    // The progress listener ignores all progress; only an ok result of the export
                    // is checked.
                    assertTrue(ws.exportProject(id, cwx, new Progress.AbsProgress<Float>() {
                        @Override
                        protected void onProgressPublished(Float p) {
                        }
                    }, null).isOk());
                    // The first id from importArchive is the imported copy, which is then loaded.
                    // destroy in finally releases it even when an assertion fails.
                    CWProjectAbstractPrints copy = (CWProjectAbstractPrints) ws.load(ws.importArchive(cwx).get(0)).get();
                    try {
                        for (Print p : copy.getPrints()) {
                            // Each entry reads "resource exists", so a print whose photo was not
                            // carried into the archive ends in " false".
                            ids.add(p.resource().get() + " " + DS.exists(copy.getData(), p.resource().get().toPath()).get());
                        }
                    } finally {
                        copy.destroy();
                    }
                }
            }
            return ids;
        });
        new Thread(export).start();
        // Allows up to 120 for the export, the import and the checks.
        assertTrue("not exported", app.runUntil(export::isDone, 120));
        // get rethrows any failure from the task, its assertion errors included, wrapped in an
        // ExecutionException.
        List<String> ids = export.get();
        // Three prints, one for each camera-roll photo picked in toTheCart.
        assertEquals("not 3 prints: " + ids, 3, ids.size());
        for (String print : ids) {
            assertTrue("a print not on a photo in the project: " + ids, print.endsWith(" true"));
        }
    }
}
