/*
 * Downloads a shared Dropbox link into a folder and exposes the saved file as one entry of the
 * file system data source. The link is rewritten to request the file directly, and the file name
 * comes from the link's last path segment. The response body is streamed to disk, and the entry is
 * then looked up through the file system source by an id built from the saved file.
 */
package de.brilaro.android.core.app2.intent.ds;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.VFSUnix;

/**
 * Imports a file shared as a Dropbox link: downloads it (as the direct download of the link) into a folder and
 * returns it as an entry of the file system data source.
 */
final class DropboxIntentImporter {
    private DropboxIntentImporter() {
    }

    static boolean isDropboxUri(String uri) {
        if (uri == null) {
            return false;
        }
        // Compared in lower case so the scheme and host match however the link was typed; only
        // http and https links count.
        String u = uri.toLowerCase(Locale.ROOT);
        return (u.startsWith("http://") || u.startsWith("https://"))
                && (u.contains("://www.dropbox.com/") || u.contains("://dropbox.com/") || u.contains("dropboxusercontent.com/"));
    }

    /**
     * @return the link with dl=1, which makes Dropbox send the file itself instead of a preview page
     */
    static String directDownloadUrl(Uri uri) {
        // Copies every query parameter except dl and then appends dl=1. A query of dl=0&x=1
        // becomes x=1&dl=1, so a dl value never appears twice.
        Uri.Builder b = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            if (!"dl".equals(name)) {
                for (String v : uri.getQueryParameters(name)) {
                    b.appendQueryParameter(name, v);
                }
            }
        }
        b.appendQueryParameter("dl", "1");
        return b.build().toString();
    }

    static Result<List<DTO>, DSErr> importDropboxData(VFSUnix dsUnix, Uri uri, File dir) {
        String name = uri.getLastPathSegment();
        if (name != null) {
            // Keeping only the final name component means a decoded segment holding separators
            // cannot place the file outside dir.
            name = new File(name).getName();
        }
        if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            // Empty, dot and dot-dot names fall back to a name derived from the hash of the whole
            // link, so the same link always gets the same name.
            name = "dropbox_" + Integer.toHexString(uri.toString().hashCode());
        }
        dir.mkdirs();
        File target = new File(dir, name);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(directDownloadUrl(uri)).openConnection();
            c.setInstanceFollowRedirects(true);
            c.setConnectTimeout(20_000);
            c.setReadTimeout(60_000);
            try {
                int code = c.getResponseCode();
                // Any status outside 200 to 299 is an error, and the target file has not been
                // opened yet at this point.
                if (code / 100 != 2) {
                    return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "download of " + uri + " failed: HTTP " + code));
                }
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                    byte[] buf = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            // Removes a partly written file, so a failed download does not show up as content.
            target.delete();
            return Result.err(DS.mapDSErr(e, "download of " + uri + " failed"));
        }
        Id id = VFSUnix.createFromFile(dsUnix.getId(), target);
        Result<DTO, DSErr> dto = DS.get(dsUnix, id);
        if (dto.hasErr()) {
            return Result.err(dto.getErr());
        }
        List<DTO> list = new ArrayList<>();
        list.add(dto.get());
        return Result.ok(list);
    }
}
