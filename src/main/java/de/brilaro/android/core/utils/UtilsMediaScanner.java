/*
 * Keeps the media store in step with files. add hands the absolute paths to MediaScannerConnection
 * for scanning. remove looks up external image entries by absolute path and deletes them through
 * the content resolver. scanAllImages broadcasts a media-mounted intent, only on SDK levels below
 * 19.
 */
package de.brilaro.android.core.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import de.brilaro.android.core.api.API;

import java.io.File;

public class UtilsMediaScanner {

    public static void add(Context context, File... files) {
        if (files == null) {
            return;
        }

        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getAbsolutePath();
        }
        // Fire-and-forget: no MIME types, so the scanner infers them from file extensions, and no
        // completion callback. The application context avoids tying the scan to the caller's
        // lifetime.
        MediaScannerConnection.scanFile(context.getApplicationContext(), paths, null, null);

    }

    public static boolean remove(Context context, File... files) {
        boolean success = true;
        // Every file is attempted even after a failure. The result is false if any removal failed,
        // and true for an empty array.
        for (File file : files) {
            if (!remove(context, file)) {
                success = false;
            }
        }
        return success;
    }

    /**
     * Matches only external image entries whose stored path equals the file's absolute path.
     * Returns false when no row matches or nothing is deleted.
     */
    public static boolean remove(Context context, File file) {
        boolean success = false;
        String[] projection = {MediaStore.Images.Media._ID};

        // Match on the file path
        String selection = MediaStore.Images.Media.DATA + "=?";
        String[] selectionArgs = {file.getAbsolutePath()};
        // Query for the ID of the media matching the file path

        ContentResolver contentResolver = context.getContentResolver();
        Cursor c = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);

        if (c != null && c.getCount() != 0) {
            // Only the first matching row is deleted.
            c.moveToFirst();

            // We found the ID. Deleting the item via the content provider will also remove the file
            long id = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
            c.close();
            Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

            success = context.getContentResolver().delete(deleteUri, null, null) > 0;
        } else if (c != null) {
            c.close();
        }
        return success;
    }


    public static void scanAllImages(Context context) {
        // Does nothing from SDK 19 on; any exception raised by the broadcast is swallowed.
        if (API.SDK_CURRENT < 19) {
            try {
                context.sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
                        + Environment.getExternalStorageDirectory())));
            }

            catch (Exception e) {

            }
        }
    }
}
