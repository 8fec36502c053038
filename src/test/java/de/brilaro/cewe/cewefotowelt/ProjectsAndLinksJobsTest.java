/*
 * Exercises the projects screen, web and app links, and images shared into the app, each from a
 * fresh start through AppHarness. One test creates a poster project off the main thread, then
 * renames and deletes it through its tile menu and dialogs. Another sends a page link, a project
 * link to a closed port and a second page link, reading the start screen's current content by
 * reflection. A third serves two JPEGs through the Gallery provider and checks they are copied.
 * openProjects and menuOfTile are static so other test classes reuse them; dialog and dialogButton
 * find the latest shown dialog and a clickable button in it by text.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;


import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.cewe.applib.core.ui.task.workspace.UIS_Workspace;
import de.brilaro.cewe.cewefotowelt.ui.task.project_download.UIS_WaitForDownload;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewFull_Products;
import de.brilaro.cewe.poster.CWProjectPoster;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;


/**
 * My projects, a page link (the editor links are in EditorLinksJobsTest) and shared images: the app started with its set-up
 * done, then the screens the user reaches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectsAndLinksJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** The side menu's projects entry lists a project; it is renamed, then deleted, leaving the empty workspace. */
    @Test
    public void myProjectsRenameAndDelete() throws Exception {
        startToMainScreen();
        // a project as an earlier session left it
        CWWorkspace ws = AbsApplicationCewe.getWorkspace(app.activity());
        // The FutureTask carries the new project's id back to the test. Its isDone is polled
        // through runUntil so the main looper keeps running while the workspace works.
        java.util.concurrent.FutureTask<String> create = new java.util.concurrent.FutureTask<>(
                () -> ws.create(CWProjectPoster.class, "Summer", DTProjectStatus.ProjectStatus.Normal).get().getId());
        new Thread(create).start(); // off the main thread, as the app creates its projects
        assertTrue("project not created", app.runUntil(create::isDone, 60));
        // get() after isDone returns at once, and rethrows a failed creation as an
        // ExecutionException.
        String id = create.get();
        openProjects(app);
        assertTrue("project not listed", app.runUntil(() -> app.text("Summer") != null, 30));
        app.screen("target/projects-one.png");

        // rename: the tile's menu, rename, a new name
        menuOfTile(app, "Summer", R.string.pm_action_rename);
        Dialog rename = dialog();
        // The first EditText in the rename dialog's view tree is taken as the name field.
        EditText name = AppHarness.find(rename.getWindow().getDecorView(), v -> v instanceof EditText);
        name.setText("Winter");
        dialogButton(rename, R.string.dlg_rename_project_btn).performClick();
        assertTrue("not renamed", app.runUntil(() -> app.text("Winter") != null, 30));
        app.screen("target/projects-renamed.png");

        // delete: the tile's menu, delete, confirm
        menuOfTile(app, "Winter", R.string.editor_contextmenu_delete);
        dialogButton(dialog(), R.string.editor_contextmenu_delete).performClick();
        String empty = app.activity().getString(R.string.sc_openproject_isempty);
        // Both conditions must hold, because the empty message alone could show before the
        // workspace has dropped the id.
        assertTrue("not deleted", app.runUntil(() -> app.text(empty) != null && !ws.has(id).get(), 30));
        app.screen("target/projects-deleted.png");
    }

    /**
     * A web link to a start-screen page starts the app on the start screen showing that page; after a
     * project link whose download fails (the error, OK, the start screen) the next page link opens its page.
     */
    @Test
    @Config(instrumentedPackages = "de.brilaro.cewe.cewefotowelt.ProjectsAndLinksJobsTest.link")
    public void pageLinkOpensTheStartScreen() throws Exception {
        // Only the set-up is done here, not launchToTheStartScreen, so the link intent itself
        // brings up the first screen.
        app.start(true);
        app.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.photos.example/app/postcard")));
        assertTrue("no start screen", app.runUntil(() -> UIS_MainStart.getInstance() != null, AppHarness.START_SECONDS));
        // mCurrentContent is private, so reflection reads which view the start screen shows;
        // renaming that field makes getDeclaredField throw.
        java.lang.reflect.Field content = UIS_MainStart.class.getDeclaredField("mCurrentContent");
        content.setAccessible(true);
        java.util.function.Supplier<Object> current = () -> {
            try {
                return content.get(UIS_MainStart.getInstance());
            } catch (IllegalAccessException e) {
                // The checked exception is wrapped so the Supplier can be used inside the wait
                // conditions.
                throw new AssertionError(e);
            }
        };
        boolean page = app.runUntil(() -> current.get() instanceof ViewFull_Products, 30);
        assertTrue("no product pages: " + current.get(), page);
        String postcards = app.activity().getString(R.string.nav_postcard);
        java.util.function.Supplier<String> shown = () -> {
            // The first ViewPager with an adapter under the current content; the title of its
            // current item names the page shown, or null while no pager is laid out.
            ViewPager pager = AppHarness.find((View) current.get(), v -> v instanceof ViewPager && ((ViewPager) v).getAdapter() != null);
            return pager == null ? null : String.valueOf(pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        };
        // the pager on the page, and its tab shown in the row of page titles
        java.util.function.Predicate<String> tabShown = title -> {
            TextView tab = AppHarness.find((View) current.get(), v -> v instanceof TextView && title.contentEquals(((TextView) v).getText()));
            View row = tab == null ? null : (View) tab.getParent().getParent();
            // A tab counts as shown only if it is laid out (width above 0) and lies inside the
            // visible part of its scrolling row. With the row scrolled to 200 and 400 wide, tabs
            // between 200 and 600 qualify. The tab's grandparent is taken as that row.
            return tab != null && tab.getWidth() > 0 && tab.getLeft() >= row.getScrollX() && tab.getRight() <= row.getScrollX() + row.getWidth();
        };
        boolean onPage = app.runUntil(() -> postcards.equals(shown.get()) && tabShown.test(postcards), 30);
        app.screen("target/link-postcard.png");
        assertTrue("on the page " + shown.get() + ", its tab shown: " + tabShown.test(postcards), onPage);

        // a project link to a port where no server listens: the download fails, OK leads to the start screen
        int dead;
        // Binding port 0 on loopback yields a free port. Closing the socket at once leaves a port
        // where nothing listens, so the project download fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            dead = socket.getLocalPort();
        }
        String scheme = app.activity().getString(R.string.app_uri_scheme);
        // The project URL is encoded so its colon and slashes stay inside the project_android
        // query parameter.
        app.controller().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://editor?project_android="
                + Uri.encode("http://127.0.0.1:" + dead + "/projects/poster.cwx"))));
        assertTrue("no download; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_WaitForDownload.class), 30));
        Dialog failed = dialog();
        app.screen("target/link-project-failed.png");
        dialogButton(failed, android.R.string.ok).performClick();
        assertTrue("no start screen; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_MainStart.class), 30));

        // the next page link opens its page, not the failed download again
        app.controller().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.photos.example/app/calendar")));
        String calendars = app.activity().getString(R.string.nav_calendar);
        // The first condition keeps the test from passing while the failed download is being shown
        // again for the new intent.
        onPage = app.runUntil(() -> !app.shows(UIS_WaitForDownload.class) && current.get() instanceof ViewFull_Products
                && calendars.equals(shown.get()) && tabShown.test(calendars), 30);
        app.screen("target/link-calendar-after-failed-project.png");
        assertTrue("showing " + app.uis() + ", on the page " + shown.get(), onPage);
    }

    /** Photos shared from a gallery app are copied into the app's folder and the app says so. */
    @Test
    @Config(instrumentedPackages = "de.brilaro.cewe.cewefotowelt.ProjectsAndLinksJobsTest.share")
    public void sharedImagesAreTaken() throws Exception {
        ArrayList<Uri> shared = new ArrayList<>();
        for (String name : new String[]{"beach.jpg", "dunes.jpg"}) {
            // Two blue 64×48 JPEGs go into the public pictures folder, where Gallery.openFile
            // reads them from.
            File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
            photo.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLUE);
            try (FileOutputStream out = new FileOutputStream(photo)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            shared.add(Uri.parse("content://" + Gallery.AUTHORITY + "/" + name));
        }
        // The provider is registered after the files exist and before the app starts, so the
        // shared content URIs resolve when the app reads them.
        Robolectric.setupContentProvider(Gallery.class, Gallery.AUTHORITY);
        app.start(true);
        app.launch(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared));
        String taken = app.activity().getString(R.string.external_photos_message);
        // Waits up to START_SECONDS because the app does its whole start before handling the
        // share; the message is matched by its text in the latest dialog.
        assertTrue("no message about the shared photos; showing " + app.uis(), app.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && AppHarness.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof TextView
                && taken.contentEquals(((TextView) v).getText())) != null, AppHarness.START_SECONDS));
        app.screen("target/shared-photos.png");
        File folder = new File(Environment.getExternalStorageDirectory(), AppLibSpecificsFactory.getAppSpecifics().getProjectsFolder() + "/share/fotos");
        // length() is 0 for a missing file, so this one check covers both that each copy exists
        // and that it has content.
        assertTrue(new File(folder, "beach.jpg").length() > 0 && new File(folder, "dunes.jpg").length() > 0);
    }

    /** The provider of a gallery app that shares the photos of the device's picture folder. */
    public static class Gallery extends ContentProvider {
        /**
         * The same authority goes into the shared URIs and into the provider's registration; they
         * must match for the URIs to resolve.
         */
        static final String AUTHORITY = "de.brilaro.test.gallery";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A single DISPLAY_NAME column, taken from the URI's last segment, so a URI ending in
            // beach.jpg reports the name beach.jpg.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DISPLAY_NAME});
            c.addRow(new Object[]{uri.getLastPathSegment()});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The last path segment maps the URI back to the picture file; a missing file makes
            // ParcelFileDescriptor.open throw FileNotFoundException.
            File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), uri.getLastPathSegment());
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * The provider is read-only: insert, delete and update change nothing and report nothing
         * changed.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void startToMainScreen() throws Exception {
        app.start(true);
        app.launchToTheStartScreen();
    }

    /** The side menu's my projects. */
    static void openProjects(AppHarness app) throws Exception {
        DrawerLayout drawer = app.find(v -> v instanceof DrawerLayout);
        drawer.openDrawer(Gravity.START, false);
        String projects = app.activity().getString(R.string.nav_open);
        // Only the drawer's last child, the side menu, is searched, because the start screen has a
        // projects tab with the same label.
        View menu = drawer.getChildAt(drawer.getChildCount() - 1); // the side menu (the start screen has a projects tab of the same name)
        java.util.function.Predicate<View> entry = v -> v instanceof TextView && projects.contentEquals(((TextView) v).getText());
        assertTrue("no projects entry", app.runUntil(() -> AppHarness.find(menu, entry) != null, 10));
        app.tap(AppHarness.find(menu, entry));
        assertTrue("no projects screen; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_Workspace.class), 60));
    }

    /** Taps the action button of the project's tile and chooses the menu entry. */
    static void menuOfTile(AppHarness app, String title, int entry) throws Exception {
        TextView tile = app.text(title);
        // The tile's grandparent holds the action button, found by its English content
        // description, which ties this lookup to an English locale.
        View button = AppHarness.find((View) tile.getParent().getParent(), v -> "Project actions".contentEquals(String.valueOf(v.getContentDescription())));
        app.tap(button);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull("no menu", popup);
        String text = app.activity().getString(entry);
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (text.contentEquals(item.getTitle())) {
                ((com.android.internal.view.menu.MenuItemImpl) item).invoke();
                // A one-second pause lets the chosen action bring up its dialog or screen before
                // the caller looks for it.
                app.runUntil(() -> false, 1);
                return;
            }
        }
        throw new AssertionError("no menu entry " + text);
    }

    private Dialog dialog() throws Exception {
        // Also requires isShowing, since the latest dialog may be an earlier one that was already
        // dismissed.
        assertTrue("no dialog", app.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10));
        return ShadowDialog.getLatestDialog();
    }

    private View dialogButton(Dialog d, int text) {
        String t = app.activity().getString(text);
        // Requiring click listeners skips plain labels with the same text. The delete
        // confirmation's title text is the same string as its button, for example.
        View b = AppHarness.find(d.getWindow().getDecorView(), v -> v instanceof TextView && v.hasOnClickListeners() && t.contentEquals(((TextView) v).getText()));
        assertNotNull("no button " + t, b);
        return b;
    }
}
