/*
 * Drives one round trip of a photobook through the cloud in a Robolectric-run app. It records the
 * editor's page layout, signs in on the online tab, uploads the project, deletes it on the device,
 * downloads it again and compares the two layouts. Navigation is borrowed from PhotobookJobsTest
 * and ProjectsAndLinksJobsTest. online() retries the tab switch because the upload finishes in the
 * background. localProjects() reads the workspace index directly, so deletion and download are
 * checked without relying on the screen. A screenshot goes into target after each stage.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS_Editor;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.ds.DSQuery;

/**
 * The project sync (with my projects' cloud entries): from the app's start a photobook is made, my projects' online tab
 * signs in to the photo cloud, the project is pushed (its wiz packs as the cloud project's files),
 * deleted on the device and pulled back from the online tab with the same pages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectSyncJobsTest {
    private static final String TITLE = "Summer 2026";

    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void projectIsPushedDeletedAndPulledBack() throws Exception {
        PhotobookJobsTest.toTheEditor(app);
        // The layout is taken while the editor still holds the local project, so the final
        // comparison has a baseline that never passed through the cloud.
        List<String> pages = pages((ProjectDocument) ((AbsUIS_Editor<?, ?, ?>) app.uis()).getProject().getModel().get());
        app.activity().onBackPressed();
        // With a condition that is never true, runUntil acts as a pause of the given seconds so
        // the editor can close; its false result is ignored on purpose.
        app.runUntil(() -> false, 5);
        ProjectsAndLinksJobsTest.openProjects(app);
        assertTrue("project not listed", app.runUntil(() -> app.text(TITLE) != null, 30));
        app.screen("target/sync-1-projects.png");

        // the online tab: the cloud's login form, signed in
        app.tap(app.text("Online projects"));
        assertTrue("no login form", app.runUntil(() -> app.find(v -> v.getId() == R.id.login_button) != null, 30));
        app.screen("target/sync-2-online-login.png");
        ((TextInputWithHint) app.find(v -> v.getId() == R.id.email)).setText("anna@mail.example");
        ((TextInputWithHint) app.find(v -> v.getId() == R.id.password)).setText("summer2026");
        app.tap(app.find(v -> v.getId() == R.id.login_button));
        // The online tab's empty-list message stands for the signed-in state: the login form is
        // gone and nothing has been pushed yet.
        String none = app.activity().getString(R.string.sc_onlineproject_isempty);
        assertTrue("not signed in", app.runUntil(() -> app.text(none) != null, 30));
        app.screen("target/sync-3-signed-in.png");

        // push: the local tile's upload entry; the online tab lists the project
        app.tap(app.text("Local projects"));
        assertTrue("project not listed", app.runUntil(() -> app.text(TITLE) != null, 30));
        ProjectsAndLinksJobsTest.menuOfTile(app, TITLE, R.string.online_projects_upload);
        assertTrue("project not online", online());
        app.screen("target/sync-4-online.png");

        // deleted on the device
        app.tap(app.text("Local projects"));
        assertTrue("project not listed", app.runUntil(() -> app.text(TITLE) != null, 30));
        // the back press that left the editor finishes the activity, and a finishing activity shows no dialogs:
        // the tile's delete entry opens no confirmation, whose button deletes the project so
        String localId = localProjects().get(0);
        ((de.brilaro.cewe.cewefotowelt.ui.UIController) de.brilaro.cewe.applib.core.ui.UIController.getInstance(app.activity())).getServiceProjects().delete(localId, false);
        assertTrue("not deleted", app.runUntil(() -> localProjects().isEmpty(), 30));
        // A short pause lets the emptied list settle before the screenshot.
        app.runUntil(() -> false, 3);
        app.screen("target/sync-5-deleted.png");

        // pulled back from the online tab
        assertTrue("project not online", online());
        ProjectsAndLinksJobsTest.menuOfTile(app, TITLE, R.string.online_projects_download);
        // The download gets the longest limit in the test, 60 seconds, and must yield exactly one
        // local project, not a duplicate.
        assertTrue("not pulled", app.runUntil(() -> localProjects().size() == 1, 60));
        app.tap(app.text("Local projects"));
        assertTrue("project not listed", app.runUntil(() -> app.text(TITLE) != null, 30));
        app.runUntil(() -> false, 3);
        app.screen("target/sync-6-pulled.png");
        CWWorkspace ws = AbsApplicationCewe.getWorkspace(app.activity());
        // The pulled project is loaded fresh from the workspace by its new index id, so the
        // comparison checks what was stored on the device.
        ProjectDocument pulled = (ProjectDocument) ws.load(localProjects().get(0)).get().getModel().get();
        assertEquals("not the same pages", pages, pages(pulled));
    }

    /** Switches to the online tab until it lists the project (the push works in the background). */
    private boolean online() throws Exception {
        // Up to six tries of about ten seconds each; switching back to the local tab between tries
        // makes each try tap the online tab anew.
        for (int i = 0; i < 6; i++) {
            app.tap(app.text("Online projects"));
            if (app.runUntil(() -> app.text(TITLE) != null, 10)) {
                return true;
            }
            app.tap(app.text("Local projects"));
        }
        return false;
    }

    /** The pages of a photobook: each group's id with its areas' ids. */
    private static List<String> pages(ProjectDocument doc) {
        List<String> pages = new ArrayList<>();
        for (Group g : doc.getGroups()) {
            // Each entry is the group id followed by its area ids, space-separated; a group 3 with
            // areas 7 and 9 gives "3 7 9". The list keeps the document's group order, so reordered
            // pages fail the comparison too.
            StringBuilder page = new StringBuilder(String.valueOf(g.getId()));
            g.eachArea(a -> {
                page.append(' ').append(a.getId());
                return true;
            });
            pages.add(page.toString());
        }
        return pages;
    }

    /** The ids of the device's projects (the workspace's index), as my projects lists them. */
    private List<String> localProjects() {
        DataSource index = AbsApplicationCewe.getWorkspace(app.activity()).getIndex().get();
        List<String> ids = new ArrayList<>();
        // All projections of index entries whose status is Normal, unsorted. The id's first
        // segment is the project id that the workspace's load and the projects service's delete
        // take.
        for (DTO dto : DS.list(index, DSQuery.Query.create(DSQuery.ProjectionBuilder.all(), DSQuery.FilterBuilder.declare().where(DTProjectStatus.class).is(DTProjectStatus.ProjectStatus.Normal).finish(), DSQuery.SortingBuilder.none())).get()) {
            ids.add(dto.get(DTId.class).get().getSegment(0));
        }
        return ids;
    }
}
