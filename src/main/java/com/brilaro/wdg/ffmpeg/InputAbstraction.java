package com.brilaro.wdg.ffmpeg;

import java.nio.ByteBuffer;

/**
 * A source of media data for the decoder.
 */
public interface InputAbstraction {
    /**
     * Reads into the buffer's remaining space.
     *
     * @return the bytes read, or -1 at the end
     */
    int read(ByteBuffer bb);
}
