/*
 * Lists the video codecs the encoder can use, each with the MIME type string that MediaFormat and
 * MediaCodec take for it.
 */
package de.brilaro.wdg.android.video;

/**
 * The video codecs of the platform encoder, by mime type.
 */
public enum Codec {
    H264("video/avc"),
    MPEG4("video/mp4v-es"),
    H263("video/3gpp");

    private final String mMimeType;

    Codec(String mimeType) {
        mMimeType = mimeType;
    }

    public String getMimeType() {
        return mMimeType;
    }
}
