/*
 * Exposes the bytes of one encoded sample as a buffer.
 */
package de.brilaro.wdg.android.video;

import java.nio.ByteBuffer;

/**
 * An encoded sample of a stream.
 */
public interface EncodedSample {
    ByteBuffer getBuffer();
}
