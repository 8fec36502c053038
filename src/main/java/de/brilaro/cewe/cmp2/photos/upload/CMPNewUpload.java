/*
 * Describes a new upload and turns it into the JSON body that PhotosUploadEndpoint.post sends,
 * which may add project and order fields.
 */
package de.brilaro.cewe.cmp2.photos.upload;

import de.brilaro.core.json.JSONObject;

import javax.annotation.Nonnull;

public class CMPNewUpload {

    @Nonnull
    private String clientKey;
    private long expectedFileSizeInBytes;
    private long chunkSizeInBytes;
    @Nonnull
    private String filename;

    public CMPNewUpload(@Nonnull String clientKey, long expectedFileSizeInBytes, long chunkSizeInBytes,
                        @Nonnull String filename) {
        this.clientKey = clientKey;
        this.expectedFileSizeInBytes = expectedFileSizeInBytes;
        this.chunkSizeInBytes = chunkSizeInBytes;
        this.filename = filename;
    }

    public JSONObject toJSON(){
        JSONObject data = new JSONObject();
        data.put("clientKey", this.clientKey);
        data.put("expectedFileSizeInBytes", this.expectedFileSizeInBytes);
        data.put("chunkSizeInBytes", this.chunkSizeInBytes);
        data.put("filename", this.filename);
        // isAutoUpload is always false; the constructor offers no way to set it.
        data.put("isAutoUpload", false);

        return data;
    }
}
