/*
 * Models the service's view of one upload, read from a JSON object. It holds the client key, the
 * bytes received so far, the chunk size and the expected total, plus an optional id, hash, file
 * size and dimensions. Two factories turn a response body into one such object, or into a list
 * taken from a photos array. PhotosUploadEndpoint uses them to parse its replies. File size, width
 * and height can be changed later through setters.
 */
package de.brilaro.cewe.cmp2.photos.upload;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CMPPartialUpload {

    @Nonnull
    private String clientKey;
    private long currentFileSizeInBytes;
    private long chunkSizeInBytes;
    private long expectedFileSizeInBytes;
    @Nullable
    private String id;
    @Nullable
    private String md5Hash;
    private long filesize;
    @ValueOrNegative
    private int width;
    @ValueOrNegative
    private int height;

    /**
     * The key and the three sizes are read with plain get calls and no fallback. The optional
     * fields fall back instead: null for id and md5Hash, and -1 for filesize, width and height.
     */
    public CMPPartialUpload(JSONObject data) {
        this.clientKey = data.getString("clientKey");
        this.currentFileSizeInBytes = data.getLong("currentFileSizeInBytes");
        this.chunkSizeInBytes = data.getLong("chunkSizeInBytes");
        this.expectedFileSizeInBytes = data.getLong("expectedFileSizeInBytes");
        this.id = data.optString("id", null);
        this.md5Hash = data.optString("md5Hash", null);
        this.filesize = data.optLong("filesize", -1);
        this.width = data.optInt("width", -1);
        this.height = data.optInt("height", -1);
    }

    @Nonnull
    public static CMPResponseFactory<List<CMPPartialUpload>> listFactory() {
        return json -> {
            JSONObject response = new JSONObject(json);
            // The body must be an object holding a photos array. Each element becomes one
            // CMPPartialUpload in array order, and an empty array gives an empty list.
            JSONArray photos = response.getJSONArray("photos");

            List<CMPPartialUpload> photoList = new ArrayList<>();
            for(int i = 0; i < photos.length(); i++) {
                photoList.add(new CMPPartialUpload(photos.getJSONObject(i)));
            }
            return photoList;
        };
    }

    @Nonnull
    public static CMPResponseFactory<CMPPartialUpload> factory() {
        // Expects the whole body to be the single upload object, not wrapped in another key.
        return json -> {
            JSONObject response = new JSONObject(json);
            return new CMPPartialUpload(response);
        };
    }

    @Nonnull
    public String getClientKey() {
        return clientKey;
    }

    public long getCurrentFileSizeInBytes() {
        return currentFileSizeInBytes;
    }

    public long getChunkSizeInBytes() {
        return chunkSizeInBytes;
    }

    public long getExpectedFileSizeInBytes() {
        return expectedFileSizeInBytes;
    }

    @Nullable
    public String getId() {
        return id;
    }

    @Nullable
    public String getMd5Hash() {
        return md5Hash;
    }

    public long getFilesize() {
        return filesize;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    @ValueOrNegative
    public int getWidth() {
        return width;
    }

    public void setWidth(@ValueOrNegative int width) {
        this.width = width;
    }

    @ValueOrNegative
    public int getHeight() {
        return height;
    }

    public void setHeight(@ValueOrNegative int height) {
        this.height = height;
    }

    /**
     * A marker for int fields where -1 means the value was absent from the JSON. It declares no
     * retention, so it only documents this rule.
     */
    @interface ValueOrNegative { }
}
