package de.brilaro.picasa;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;

import java.io.IOException;
import java.io.InputStream;

import std.ExceptionalFunction;
import std.Result;

/**
 * Representation of a Picasa Web File
 */
public class File extends Node {

    /**
     * Reassigned on every getMetaData call and read nowhere in this class, so it holds only the
     * most recently built instance.
     */
    private MetaData mMetaData;

    private final String mThumbnailUrl;
    private final String mContentUrl;

    private final JSONArray mThumbnailArray;

    private final JSONObject mJsonRepresentation;

    /**
     * The last entry of media$content and of media$thumbnail supplies the URL. A missing array
     * yields an empty string rather than null. A missing media$group causes a
     * NullPointerException, because optJSONObject returns null and the chained call is made on it.
     */
    public File(final Session session, final JSONObject jsonObject, String id) {
        super(session, jsonObject, id);
        JSONArray contentArray = jsonObject.optJSONObject("media$group").optJSONArray("media$content");

        if (contentArray != null) {
            // An empty but present array gives index -1 here, and getJSONObject throws.
            JSONObject inner_entry = contentArray.getJSONObject(contentArray.length() - 1);
            mContentUrl = inner_entry.getString("url");
        } else {
            mContentUrl = "";
        }
        JSONArray array = jsonObject.optJSONObject("media$group").optJSONArray("media$thumbnail");
        if (array != null) {
            JSONObject inner_entry = array.getJSONObject(array.length() - 1);
            mThumbnailUrl = inner_entry.getString("url");
        } else {
            mThumbnailUrl = "";
        }

        this.mJsonRepresentation = jsonObject;
        // May be null when the entry has no media$thumbnail array.
        this.mThumbnailArray = array;
    }

    public JSONArray getmThumbnailArray() {
        return mThumbnailArray;
    }

    /**
     * This only delegates to download, so a non-image file ignores size and is fetched from the
     * content URL alone.
     */
    public <T> Result<T, PicasaErr> transferThumbnail(ViewBoxSize size, ExceptionalFunction<T, InputStream, IOException> exceptionalFunction) {
        return download(size, exceptionalFunction);
    }

    /**
     * Both branches pass FULL to the same download path, so images and non-images end up with the
     * same requests.
     */
    public <T> Result<T, PicasaErr> transfer(ExceptionalFunction<T, InputStream, IOException> exceptionalFunction) {
        return getMetaData().match(metaData -> {
            if (metaData.isImage()) {
                return transferThumbnail(ViewBoxSize.FULL, exceptionalFunction);
            }
            return download(ViewBoxSize.FULL, exceptionalFunction);
        });
    }

    /**
     * Builds the file's metadata from its JSON representation.
     *
     * @return A Result holding the MetaData
     */
    public Result<MetaData, PicasaErr> getMetaData() {

        // A new MetaData is parsed from the JSON on each call, including the regex and EXIF work.
        // Callers such as transfer and download pay that cost every time.
        this.mMetaData = new MetaData(getSession(), this.mJsonRepresentation);

        return Result.ok(mMetaData);
    }

    void setMetaData(MetaData metaData) {
        this.mMetaData = metaData;
    }

    @Override
    public String toString() {
        return "File{} " + super.toString();
    }

    public String getmThumbnailUrl() {
        return mThumbnailUrl;
    }

    public String getmContentUrl() {
        return mContentUrl;
    }

    /**
     * Downloads the File.
     * In case of an image file, this download image can be of manually specified size.
     *
     * @param viewBoxSize The viewBoxSize
     * @param process     The process block
     * @param <T>         The result of the processing block
     * @return The result of the processing block wrapped in a Result
     */
    public <T> Result<T, PicasaErr> download(ViewBoxSize viewBoxSize, ExceptionalFunction<T, InputStream, IOException> process) {
        // The metadata only decides whether a sized URL is tried first. Non-images skip straight
        // to the content URL.
        Result<MetaData, PicasaErr> res = this.getMetaData();
        if (res.isOk() && res.get().isImage()) {
            return download(this.getSession(), mContentUrl, viewBoxSize, process);
        } else {
            // A null scaled URI means only the original URL is requested.
            return download(getSession(), null, mContentUrl, process);
        }
    }

    /**
     * Static call for downloading the file at the given URI
     *
     * @param session     The session
     * @param picasa_uri  The Picasa URI
     * @param viewBoxSize The viewBoxSize
     * @param process     The process block
     * @param <T>         The result of the processing block
     * @return The result of the processing block wrapped in a Result
     */
    public static <T> Result<T, PicasaErr> download(Session session, String picasa_uri, ViewBoxSize viewBoxSize, ExceptionalFunction<T, InputStream, IOException> process) {
        // The size segment goes in before the last path segment. For example, ".../abc/photo.jpg"
        // with W640 becomes ".../abc/s640/photo.jpg". FULL inserts "d".
        int idx = picasa_uri.lastIndexOf('/');
        // With no slash, or a slash only at index 0, no sized URL can be built and the original is
        // used alone. A null uri throws here.
        if (idx > 0) {
            String sz = viewBoxSize.getSize().toLowerCase();
            return download(session, picasa_uri.substring(0, idx) + "/" + sz + picasa_uri.substring(idx), picasa_uri, process);
        } else {
            return download(session, null, picasa_uri, process);
        }
    }

    /**
     * Appends the query flag with "&" if a query already exists and "?" otherwise. For example,
     * "a?x=1" becomes "a?x=1&deprecation-extension=true".
     */
    public static String addDeprecationExtensionToUri(String uri) {
        if (uri.contains("?")) {
            uri += "&";
        } else {
            uri += "?";
        }
        uri += "deprecation-extension=true";
        return uri;
    }

    /**
     * Static call for downloading the file at the given URI
     * First tries the sized URL, if that fails falls back to the original URI
     *
     * @param session       The session
     * @param scaledURI     Uri to the scaled image, may be null
     * @param originalURI   Uri of the original content
     * @param process       The process block
     * @param <Res>         Return type of the completion block
     * @return The result of the processing block wrapped in a Result
     */
    public static <Res> Result<Res, PicasaErr> download(final Session session, String scaledURI, final String originalURI, final ExceptionalFunction<Res, InputStream, IOException> process) {

        if (scaledURI != null) {
            scaledURI = addDeprecationExtensionToUri(scaledURI);
            Result<Res,PicasaErr> sized_result = makeRequest(session.http().setURL(scaledURI).setMethod("GET").prepare(), process);
            // Any failure of the sized request, HTTP or IO, falls through to a second request for
            // the original.
            if (sized_result.isOk()) { //return here if sized download was successful
                return sized_result;
            }
        }

        // The scaled variable is reused to hold the original URL plus the flag. The caller's
        // scaled URI is not used after this point.
        scaledURI = addDeprecationExtensionToUri(originalURI);
        return makeRequest(session.http().setURL(scaledURI).setMethod("GET").prepare(), process);
    }

    protected static <Res> Result<Res, PicasaErr> makeRequest(HTTPRequest request, final ExceptionalFunction<Res, InputStream, IOException> process) {
        Result<HTTPResponse<Res>, HTTPErr> result = HTTPRequestBuilder.asInputStream(request, (response, content) -> {
            // Throwing inside the callback makes a non-200 response surface through the error
            // path, so process never sees an error body.
            if (response.getCode() != 200) {
                throw new IOException("HTTP Error " + response.getCode());
            }
            return process.apply(content);
        });

        if (result.isOk()) {
            HTTPResponse response = result.get();
            // Checked again because the callback only runs for a successful transfer. A result can
            // still carry a non-200 code.
            if (response.getCode() == 200) {
                return Result.ok((Res) response.getResponseContent().get());
            } else {
                return Result.err(new PicasaErr(PicasaErrorType.Http));
            }
        }

        return Service.handleIOErr(result.getErr());
    }

    /**
     * The different size ids for viewBox urls, preceded by w
     */
    public enum ViewBoxSize {
        W32("s32", 32, 32),
        W48("s48", 48, 48),
        W64("s64", 64, 64),
        W72("s72", 72, 72),
        W94("s94", 94, 94),
        W104("s104", 104, 104),
        W110("s110", 110, 110),
        W128("s128", 128, 128),
        W144("s144", 144, 144),
        W150("s150", 150, 150),
        W160("s160", 160, 160),
        W200("s200", 200, 200),
        W220("s220", 220, 220),
        W288("s288", 288, 288),
        W320("s320", 320, 320),
        W400("s400", 400, 400),
        W512("s512", 512, 512),
        W576("s576", 576, 576),
        W640("s640", 640, 640),
        W720("s720", 720, 720),
        W800("s800", 800, 800),
        W912("s912", 912, 912),
        W1024("s1024", 1024, 1024),
        W1152("s1152", 1152, 1152),
        W1280("s1280", 1280, 1280),
        W1440("s1440", 1440, 1440),
        W1600("s1600", 1600, 1600),

        /**
         * The same as leaving the parameter out
         */
        FULL("d", Integer.MAX_VALUE, Integer.MAX_VALUE);

        private final int mHeight;
        private final int mWidth;
        private final String mId;

        ViewBoxSize(String id, int width, int height) {
            this.mHeight = height;
            this.mId = id;
            this.mWidth = width;
        }

        public String getSize() {
            return mId;
        }

        public int getMaxQuadraticSize() {
            return Math.min(mWidth, mHeight);
        }

        /**
         * Matches the exact id such as "s640", not the enum name. Throws on an unknown id or null.
         */
        public static ViewBoxSize fromString(String id) {
            for (ViewBoxSize v : values()) {
                if (v.getSize().equals(id)) {
                    return v;
                }
            }

            throw new IllegalArgumentException();
        }

        /**
         * tries to find a quadratic size when given a max dimension
         *
         * @param maxDimension Max dimension for image download
         * @return the matching ViewBoxSize, or null if there is none
         */
        public static ViewBoxSize fromMaxDim(int maxDimension) {
            // Only exact edge lengths match. For example, 600 returns null rather than the nearest
            // size.
            for (ViewBoxSize v : values()) {
                if (Math.max(v.mHeight, v.mWidth) == maxDimension) {
                    return v;
                }
            }

            return null;
        }
    }
}
