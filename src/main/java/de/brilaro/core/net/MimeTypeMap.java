/*
 * Resolves MIME types for file names and URLs in two steps. getFileExtensionFromUrl cuts a URL
 * down to the extension of its last path segment. The shared instance's getMimeTypeFromExtension
 * then looks that extension up, ignoring case, in a fixed table that is filled once when the class
 * loads and only read after that.
 */
package de.brilaro.core.net;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps file extensions to MIME types (like android.webkit.MimeTypeMap, for the types this app sends).
 */
public final class MimeTypeMap {

    /**
     * Created eagerly when the class loads, so getSingleton never returns null.
     */
    private static final MimeTypeMap sSingleton = new MimeTypeMap();
    private final Map<String, String> mTypes = new HashMap<>();

    private MimeTypeMap() {
        String[][] types = {
                {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
                {"bmp", "image/bmp"}, {"webp", "image/webp"}, {"heic", "image/heic"}, {"svg", "image/svg+xml"},
                {"tif", "image/tiff"}, {"tiff", "image/tiff"}, {"pdf", "application/pdf"}, {"zip", "application/zip"},
                {"xml", "text/xml"}, {"txt", "text/plain"}, {"json", "application/json"}, {"html", "text/html"},
                {"mp4", "video/mp4"}, {"mov", "video/quicktime"}, {"3gp", "video/3gpp"}, {"mp3", "audio/mpeg"}};
        for (String[] t : types) {
            // Keys are stored in lower case because the lookup lowercases its argument before
            // matching.
            mTypes.put(t[0], t[1]);
        }
    }

    public static MimeTypeMap getSingleton() {
        return sSingleton;
    }

    /**
     * The extension of the last path segment of a URL or file name (without query or fragment), or "".
     */
    public static String getFileExtensionFromUrl(String url) {
        if (url == null) {
            return "";
        }
        String s = url;
        // The fragment is cut first, since a '?' may appear inside a fragment but a raw '#' never
        // appears in a query.
        int cut = s.indexOf('#');
        if (cut >= 0) {
            s = s.substring(0, cut);
        }
        cut = s.indexOf('?');
        if (cut >= 0) {
            s = s.substring(0, cut);
        }
        s = s.substring(s.lastIndexOf('/') + 1);
        int dot = s.lastIndexOf('.');
        // Examples: "x/photo.JPG?w=1" gives "JPG", "archive.tar.gz" gives "gz", and a trailing dot
        // gives "".
        return dot < 0 ? "" : s.substring(dot + 1);
    }

    /**
     * The MIME type of the extension (any case), or null.
     */
    public String getMimeTypeFromExtension(String extension) {
        return extension == null ? null : mTypes.get(extension.toLowerCase(Locale.ROOT));
    }
}
