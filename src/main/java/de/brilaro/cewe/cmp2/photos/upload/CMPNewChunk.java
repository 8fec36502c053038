/*
 * Holds the MIME type and the byte length of one chunk. PhotosUploadEndpoint.put sends the type as
 * a form field and uses the length for the streamed part.
 */
package de.brilaro.cewe.cmp2.photos.upload;

import javax.annotation.Nonnull;

public class CMPNewChunk {

    @Nonnull
    private String mimeType;
    private long chunkSize;

    public CMPNewChunk(@Nonnull String mimeType, long chunkSizeInBytes) {
        this.mimeType = mimeType;
        this.chunkSize = chunkSizeInBytes;
    }

    @Nonnull
    public String getMimeType() {
        return mimeType;
    }

    public long getChunkSize() {
        return chunkSize;
    }
}
