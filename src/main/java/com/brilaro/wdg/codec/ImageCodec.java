/*
 * A pluggable image format that decodes a stream either to a bitmap of the given graphics or to
 * its image info alone, returning null for other formats. It also encodes a bitmap to a stream in
 * a mode.
 */
package com.brilaro.wdg.codec;

import com.brilaro.wdg.EncodingException;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ImageInfo;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An image format codec, tried by the decoders when their own decoding fails.
 */
public interface ImageCodec {
    /**
     * Decodes the image into a bitmap of the graphics; null if the data is not of this codec's format.
     */
    IBitmap decode(IGraphics graphics, InputStream inputStream);

    /**
     * The info of the image; null if the data is not of this codec's format.
     */
    ImageInfo decode(InputStream inputStream);

    void encode(IBitmap bitmap, OutputStream outputStream, int mode) throws EncodingException;
}
