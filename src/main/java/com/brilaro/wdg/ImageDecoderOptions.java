/*
 * Mutable decode settings handed to a decoder: scale, auto rotation, quality preference, an out
 * slot for the source's ImageInfo and a transfer buffer created on demand. All setters except
 * setOutImageInfo return this, so calls can be chained.
 */
package com.brilaro.wdg;

import javax.annotation.Nullable;

/**
 * Options of decoding an image: the scale of the result, automatic rotation by the EXIF orientation, quality over
 * speed, and an out-parameter for the {@link ImageInfo} of the source.
 */
public class ImageDecoderOptions {
    /**
     * Size of the temporary buffer used by the native decoders to read from java streams.
     */
    private static final int TMP_STORAGE_SIZE = 16 * 1024;

    /**
     * The defaults are no scaling, auto rotation on and speed preferred over quality.
     */
    private Scale mScale = Scale.none();
    private boolean mAutoRotate = true;
    private boolean mPreferQualityOverSpeed;
    @Nullable
    private ImageInfo mOutImageInfo;
    private byte[] mTmpStorage;

    public ImageDecoderOptions() {
    }

    /**
     * Options which decode the image as it is: no scaling, auto rotation on.
     */
    public static ImageDecoderOptions simple() {
        return new ImageDecoderOptions();
    }

    public Scale getScale() {
        return mScale;
    }

    public ImageDecoderOptions setScale(Scale scale) {
        // null falls back to Scale.none(), so getScale never returns null.
        mScale = scale == null ? Scale.none() : scale;
        return this;
    }

    public boolean isAutoRotate() {
        return mAutoRotate;
    }

    public ImageDecoderOptions setAutoRotate(boolean autoRotate) {
        mAutoRotate = autoRotate;
        return this;
    }

    public boolean isPreferQualityOverSpeed() {
        return mPreferQualityOverSpeed;
    }

    public ImageDecoderOptions setPreferQualityOverSpeed(boolean preferQualityOverSpeed) {
        mPreferQualityOverSpeed = preferQualityOverSpeed;
        return this;
    }

    /**
     * The info of the source image, set by the decoder; null before decoding.
     */
    @Nullable
    public ImageInfo getOutImageInfo() {
        return mOutImageInfo;
    }

    public void setOutImageInfo(@Nullable ImageInfo outImageInfo) {
        mOutImageInfo = outImageInfo;
    }

    /**
     * A buffer for transfers between java streams and the native decoders, created on first use.
     */
    public byte[] getTmpStorage() {
        // The buffer is created on the first call and kept, so every later decode with these same
        // options reuses the one 16 KiB array.
        if (mTmpStorage == null) {
            mTmpStorage = new byte[TMP_STORAGE_SIZE];
        }
        return mTmpStorage;
    }
}
