/*
 * Wraps an Android MediaPlayer for a single raw sound resource given at construction. The
 * constructor picks a sounds directory under the app's external cache directory, or under external
 * storage when that is unavailable, and creates it if it is missing. create() first builds the
 * player straight from the resource id; if that throws Resources.NotFoundException, it copies the
 * resource into that directory as a file and builds the player from the file instead. Every
 * playback method acts only while a player exists and calls stop() when the player reports an
 * IllegalStateException. release() drops the player, so later calls do nothing until create() is
 * called again.
 */
package de.brilaro.android.core.media;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;

import de.brilaro.core.io.UtilFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WDYMediaPlayer {

    private static final String postFix = ".mp3";
    private static final String preFix = "wdysound";
    private String somePathOnSdCard = null;
    private MediaPlayer mMediaPlayer;
    private Context context;
    private int resId;

    public WDYMediaPlayer(Context context, int resId) {
        this.context = context;
        this.resId = resId;
        // A new instance starts with this field null, so the path is always resolved here.
        if (somePathOnSdCard == null) {
            File externalCacheDir = context.getExternalCacheDir();
            if (externalCacheDir != null) {
                somePathOnSdCard = externalCacheDir.getAbsolutePath() + File.separator + "PerfectlyClear" + File.separator + "sounds" + File.separator;
            }
            // getExternalCacheDir returns null when shared storage is not available, so the public
            // external storage root is used as the fallback base.
            if (somePathOnSdCard == null) {
                somePathOnSdCard = Environment.getExternalStorageDirectory() + File.separator + "PerfectlyClear" + File.separator + "sounds" + File.separator;
            }
        }
        File pathOnSdCard = new File(somePathOnSdCard);
        // The directory is prepared up front; copyResToSDCard checks again before it writes.
        if (!pathOnSdCard.exists()) {
            UtilFile.mkDirs(pathOnSdCard);
        }
    }

    public void seekTo(int msec) {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.seekTo(msec);
            } catch (IllegalStateException e) {
                stop();
            }
        }
    }

    public void start() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.start();
            } catch (IllegalStateException e) {
                stop();
            }
        }
    }

    public int getDuration() {
        // Returns 0 both when no player exists and when the query fails, so callers cannot tell
        // these cases apart.
        int duration = 0;
        if (mMediaPlayer != null) {
            try {
                duration = mMediaPlayer.getDuration();
            } catch (IllegalStateException e) {
                stop();
            }
        }
        return duration;
    }

    public int getCurrentPosition() {
        int position = 0;
        if (mMediaPlayer != null) {
            try {
                position = mMediaPlayer.getCurrentPosition();
            } catch (IllegalStateException e) {
                stop();
            }
        }
        return position;
    }

    public boolean isPlaying() {
        if (mMediaPlayer == null) {
            return false;
        }
        try {
            return mMediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            stop();
            return false;
        }
    }

    /**
     * Any IllegalStateException is swallowed here, which is why the other methods can call stop()
     * from inside their catch blocks without a further exception escaping.
     */
    public void stop() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
            } catch (IllegalStateException ignored) {
            }
        }
    }

    public void release() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.release();
            } catch (IllegalStateException e) {
                stop();
            }
            // Clearing the field turns every other method into a no-op, and isPlaying returns
            // false, until create() runs again.
            mMediaPlayer = null;
        }
    }

    private String getFileNameById(int resId) {
        // For example, a base of ".../sounds/" and resId 42 give ".../sounds/wdysound42.mp3".
        return somePathOnSdCard + preFix + resId + postFix;
    }

    public boolean create() {
        try {
            // MediaPlayer.create returns null when creation fails, so the return value below
            // covers both the direct path and the file fallback.
            mMediaPlayer = MediaPlayer.create(context, resId);
        } catch (Resources.NotFoundException e) {
            try {
                File f = new File(getFileNameById(resId));
                // The copy runs only when no cached file exists, so a file from an earlier run is
                // reused.
                if (!f.exists()) {
                    copyResToSDCard(context, resId);
                }
                // Checked again because the copy may not have produced a file.
                if (f.exists()) {
                    mMediaPlayer = create(context, f);
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return (mMediaPlayer != null);
    }

    private MediaPlayer create(Context context, File f) {
        MediaPlayer mp = null;
        try {
            // Any exception is ignored here, and null is returned, which create() reports as
            // false.
            mp = MediaPlayer.create(context, Uri.fromFile(f));
        } catch (Exception ignored) {

        }

        return mp;
    }

    private void copyResToSDCard(Context context, int resId) throws IOException {
        File pathOnSdCard = new File(somePathOnSdCard);
        if (!pathOnSdCard.exists()) {
            UtilFile.mkDirs(pathOnSdCard);
        }

        // opens the raw resource as InputStream
        InputStream is = context.getResources().openRawResource(resId);
        FileOutputStream fs = new FileOutputStream(getFileNameById(resId));
        byte[] buffer = new byte[1024];
        int count;

        try {
            // read returns -1 at the end of the stream, which ends the loop. For example, a
            // 2500-byte resource is written in chunks of 1024, 1024 and 452 bytes.
            while ((count = is.read(buffer)) > 0) {
                fs.write(buffer, 0, count);
            }
        } finally {
            is.close();
            fs.close();
        }
    }

}
