/*
 * Builds a camera roll for Robolectric tests. Each photo is a real JPEG file in the public
 * DCIM/Camera folder plus a row in an in-memory media store provider. cameraRoll(int) spaces the
 * taking times one day apart and hands them to cameraRoll(long...). That method grants the storage
 * permissions and registers MediaProvider under the authority "media". It then draws, compresses
 * and inserts one photo per time through the content resolver. MediaProvider keeps a single SQLite
 * table, and every operation acts on it whatever the URI, except that query honours a numeric id
 * at the end of the path.
 */
package de.brilaro.cewe.cewefotowelt;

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

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The device's photos for the job tests: a camera roll and the media store that knows it. */
public final class DevicePhotos {
    private DevicePhotos() {
    }

    /** A camera roll: JPEG photos in DCIM/Camera, one a day, known to the device's media store. */
    public static void cameraRoll(int photos) throws Exception {
        long now = System.currentTimeMillis();
        long[] takenAt = new long[photos];
        for (int i = 0; i < photos; i++) {
            // Oldest first, with the newest photo one day before now. For photos = 3: i=0 gives
            // now−3 days, i=1 now−2 days and i=2 now−1 day. The long constant makes the product
            // long, so a large count does not overflow int.
            takenAt[i] = now - (photos - i) * 86_400_000L;
        }
        cameraRoll(takenAt);
    }

    /** A camera roll of photos taken at these times (milliseconds). */
    public static void cameraRoll(long... takenAt) throws Exception {
        int photos = takenAt.length;
        Application ctx = RuntimeEnvironment.getApplication();
        // Granted on the application's shadow so the app's permission checks pass.
        // READ_MEDIA_IMAGES covers the newer API levels, where the external storage permissions no
        // longer apply to images.
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES);
        // MediaStore content URIs use the authority "media", so the resolver's inserts below and
        // the app's queries reach this provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        for (int i = 0; i < photos; i++) {
            Bitmap bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            // The hue steps by 70 degrees per photo so neighbouring photos differ in colour; the
            // third photo, for example, gets hue 140.
            c.drawColor(Color.HSVToColor(new float[]{i * 70f, 0.6f, 0.9f}));
            // The name depends only on the index, so a second call overwrites the files of the
            // same indices. The taking time lives only in the row's datetaken.
            File f = new File(dir, "IMG_2026010" + (i + 1) + "_120000.jpg");
            try (FileOutputStream out = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
            }
            ContentValues v = new ContentValues();
            v.put("_data", f.getAbsolutePath());
            v.put("_display_name", f.getName());
            // Every photo in one folder gets the same bucket_id: the decimal string of the hash of
            // the lower-cased folder path.
            v.put("bucket_id", String.valueOf(dir.getAbsolutePath().toLowerCase().hashCode()));
            v.put("bucket_display_name", dir.getName());
            v.put("media_type", 1);
            v.put("mime_type", "image/jpeg");
            v.put("width", 640);
            v.put("height", 480);
            v.put("orientation", 0);
            v.put("_size", f.length());
            v.put("datetaken", takenAt[i]);
            // datetaken is in milliseconds and date_modified in seconds. For example,
            // 1_700_000_000_000 ms is stored as 1_700_000_000 s.
            v.put("date_modified", takenAt[i] / 1000);
            // The provider ignores this URI apart from handing it back with the new row id
            // appended.
            ctx.getContentResolver().insert(android.provider.MediaStore.Files.getContentUri("external"), v);
        }
    }

    /**
     * The device's media store (content://media/.../file) as the app queries it: one files table
     * in SQLite; selections like the platform's (the app appends its own GROUP BY to them).
     */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path makes an in-memory database. It lives as long as this provider instance,
            // and nothing is written to disk.
            db = SQLiteDatabase.create(null);
            // The columns match the keys cameraRoll puts. Nothing here sets latitude or longitude,
            // so they stay NULL.
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                    + " bucket_id TEXT, bucket_display_name TEXT, media_type INTEGER, mime_type TEXT, width INTEGER,"
                    + " height INTEGER, orientation INTEGER, _size INTEGER, datetaken INTEGER, date_modified INTEGER,"
                    + " latitude REAL, longitude REAL)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // the platform's provider puts the selection in brackets: WHERE (selection)
            String where = selection == null ? null : "(" + selection + ")";
            // A path like external/file/12 has three segments and yields "12". The plain
            // external/file has two and yields no id.
            String id = uri.getPathSegments().size() > 2 ? uri.getLastPathSegment() : null;
            // Only an all-digit last segment counts as an id. With selection "bucket_id=?" and id
            // 12, the WHERE clause becomes "_id=12 AND (bucket_id=?)".
            if (id != null && id.matches("\\d+")) {
                where = "_id=" + id + (where == null ? "" : " AND " + where);
            }
            // No GROUP BY or HAVING is passed separately, so any grouping the app asks for arrives
            // inside the selection text.
            return db.query("files", projection, where, args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // SQLiteDatabase.insert returns −1 on failure, so a failed insert yields a URI ending
            // in /-1 rather than null.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("files", null, values)));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Like update, this ignores the URI and applies the selection to the whole table; a
            // null selection affects every row.
            return db.delete("files", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("files", values, selection, args);
        }
    }
}
