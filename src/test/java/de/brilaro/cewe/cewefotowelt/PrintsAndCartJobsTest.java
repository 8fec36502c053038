package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.ViewTile_PhotoFormat;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Photo prints for home delivery (A9): from the start screen's photos tile to the photo selection
 * with the photos of the device's camera roll (the shopping cart, A17, is not reached yet).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintsAndCartJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppHarness app;

    @After
    public void stopOrderServer() {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void photoPrintsStartWithTheCameraRollsPhotos() throws Exception {
        cameraRoll(3);
        app = new AppHarness(tmp.newFolder("xtci"), true);
        app.launch();
        assertTrue("no start screen; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_MainStart.class), AppHarness.START_SECONDS));
        app.runUntil(() -> false, 3);
        String photos = app.activity().getString(R.string.startscreen_tile_fotos);
        View tile = app.find(v -> v instanceof AbsViewSelStateTile && AppHarness.find(v, t -> t instanceof android.widget.TextView
                && photos.equalsIgnoreCase(((android.widget.TextView) t).getText().toString())) != null);
        app.screen("target/prints-1-start.png");
        assertNotNull("no photos tile", tile);
        View content = ((AbsViewSelStateTile<?>) tile).getContent();
        // scrolled into view as a user does
        content.requestRectangleOnScreen(new android.graphics.Rect(0, 0, content.getWidth(), content.getHeight()), true);
        app.runUntil(() -> false, 1);
        app.tap(content);
        assertTrue("no photo formats", app.runUntil(() -> app.find(ViewTile_PhotoFormat.class::isInstance) != null, 30));
        app.runUntil(() -> false, 2);
        app.screen("target/prints-2-formats.png");
        app.tap(((AbsViewSelStateTile<?>) app.find(ViewTile_PhotoFormat.class::isInstance)).getContent());
        assertTrue("no photo selection; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_Photoselection.class), 60));
        app.runUntil(() -> false, 5);
        app.screen("target/prints-3-selection.png");
        String cameraRoll = app.activity().getString(de.brilaro.android.sourcemanager.R.string.filepicker_adaptersources_cameraroll);
        app.tap((View) app.text(cameraRoll).getParent());
        assertTrue("no photos in the camera roll", app.runUntil(() -> app.find(ViewImage2.class::isInstance) != null, 30));
        app.runUntil(() -> false, 3);
        app.screen("target/prints-4-cameraroll.png");
        // stops here: a tap on a photo does not select it yet (see the report), so no settings, print list or cart
    }

    /** A camera roll: JPEG photos in DCIM/Camera, known to the device's media store. */
    private static void cameraRoll(int photos) throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        long now = System.currentTimeMillis();
        for (int i = 0; i < photos; i++) {
            Bitmap bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            new Canvas(bmp).drawColor(Color.HSVToColor(new float[]{i * 70f, 0.6f, 0.9f}));
            File f = new File(dir, "IMG_2026010" + (i + 1) + "_120000.jpg");
            try (FileOutputStream out = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
            }
            ContentValues v = new ContentValues();
            v.put("_data", f.getAbsolutePath());
            v.put("_display_name", f.getName());
            v.put("bucket_id", String.valueOf(dir.getAbsolutePath().toLowerCase().hashCode()));
            v.put("bucket_display_name", dir.getName());
            v.put("media_type", 1);
            v.put("mime_type", "image/jpeg");
            v.put("width", 640);
            v.put("height", 480);
            v.put("orientation", 0);
            v.put("_size", f.length());
            v.put("datetaken", now - (photos - i) * 86_400_000L);
            v.put("date_modified", (now - (photos - i) * 86_400_000L) / 1000);
            ctx.getContentResolver().insert(android.provider.MediaStore.Files.getContentUri("external"), v);
        }
    }

    /**
     * The device's media store (content://media/external/file) as the app queries it: one files
     * table; the selection is bracketed as the platform's provider does (the app appends a GROUP BY).
     */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                    + " bucket_id TEXT, bucket_display_name TEXT, media_type INTEGER, mime_type TEXT, width INTEGER,"
                    + " height INTEGER, orientation INTEGER, _size INTEGER, datetaken INTEGER, date_modified INTEGER,"
                    + " latitude REAL, longitude REAL)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String id = uri.getLastPathSegment();
            String where = selection == null ? "1" : "(" + selection + ")";
            if (id != null && id.matches("\\d+")) {
                where = "_id=" + id + " AND " + where;
            }
            return db.query("files", projection, where, args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("files", null, values)));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("files", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("files", values, selection, args);
        }
    }
}
