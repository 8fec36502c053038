/*
 * Reads a CREF once from the app-private file CREF.cw, parses it with CREF.fromString, caches it
 * in the instance and then deletes the file. Failures while opening, reading or parsing are logged
 * and yield the cached value, null on a first attempt. A static helper removes the file without
 * reading it.
 */
package de.brilaro.cewe.applib.core.modules.cref;

import android.content.Context;
import android.util.Log;

import de.brilaro.cewe.xtci.CREF;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class CREF_StubInstallerTelekom implements CREFProvider {
    private Context mContext;
    private CREF mCREF;
    private static String CREF_File = "CREF.cw";
    public CREF_StubInstallerTelekom(Context context) {
        mContext = context;
    }

    @Override
    public CREF getCREF() {
        // A cached CREF is returned without touching the file, which matters because a successful
        // read deletes it.
        if (mCREF != null)
            return mCREF;
        FileInputStream fis;
        try {
            fis = mContext.openFileInput(CREF_File);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without separators, so a multi-line file becomes one string.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            // If opening, reading or parsing throws, control jumps to the catch and skips the
            // delete, so the file stays for a later call.
            mCREF = CREF.fromString(sb.toString());
            // we dont need the file with the CREF anymore, so delete this file
            mContext.deleteFile(CREF_File);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Failed to read Stub-Installer CREF");
        }
        return mCREF;
    }

    /**
     * Any exception from deleteFile is logged and not rethrown.
     */
    public static void deleteCREFFileIfExists(Context context) {
        try {
            context.deleteFile(CREF_File);
        } catch (Exception e) {
            Log.e(CREF_StubInstallerTelekom.class.getSimpleName(), "Could not delete Stub-Installer CREF");
        }
    }
}
