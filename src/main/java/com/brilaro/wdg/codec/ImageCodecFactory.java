/*
 * Process-wide codec registry: the list starts with CodecWDYR, grows by registration and is never
 * emptied.
 */
package com.brilaro.wdg.codec;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The known image codecs: the own WDYR format and any registered ones.
 */
public final class ImageCodecFactory {
    /**
     * Copy-on-write, so an iterator from getCodecs keeps its snapshot while codecs are registered
     * concurrently.
     */
    private static final List<ImageCodec> sCodecs = new CopyOnWriteArrayList<>();

    static {
        sCodecs.add(new CodecWDYR());
    }

    private ImageCodecFactory() {
    }

    public static Iterator<ImageCodec> getCodecs() {
        return sCodecs.iterator();
    }

    public static void registerCodec(ImageCodec codec) {
        sCodecs.add(codec);
    }
}
