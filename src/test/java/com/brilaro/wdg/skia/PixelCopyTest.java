/*
 * Checks pixel copying between native-backed buffers. A helper reads one 32-bit pixel straight
 * from a bitmap's locked data. The blit test checks that a 2x2 source lands only at the given
 * offset of a 4x4 target. The memcpy test checks byte-range copying between direct buffers.
 */
package com.brilaro.wdg.skia;

import static org.junit.Assert.assertEquals;

import com.brilaro.wdg.MemoryManager;
import com.brilaro.wdg.UtilBitmap;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * UtilBitmap and MemoryManager copy pixels between native buffers.
 */
public class PixelCopyTest {

    private static int rgbaAt(ImageBitmap bmp, int x, int y) {
        ByteBuffer b = bmp.lockData();
        try {
            // Assumes 4 bytes per pixel and rows packed without padding; for example, (2,3) in a
            // 4-wide bitmap is byte (3*4+2)*4 = 56.
            return b.getInt((y * bmp.getWidth() + x) * 4);
        } finally {
            // Unlocks in finally, so the data is released even if the read throws.
            bmp.unlockData();
        }
    }

    @Test
    public void blitCopiesTheSourceAtTheOffsetOnly() {
        ImageBitmap src = ImageBitmap.createBitmap(2, 2);
        ImageBitmap dst = ImageBitmap.createBitmap(4, 4);
        src.eraseColor(0xFFFF0000);
        // Reads the source's own pixel instead of using a constant, so the assertions do not
        // depend on byte order.
        int red = rgbaAt(src, 0, 0);

        UtilBitmap.blit(src, dst, 1, 2);

        // A 2x2 copy at (1,2) covers x 1..2 and y 2..3. (1,2) and (2,3) are its opposite corners,
        // while (0,2), (3,3) and (1,1) lie just outside and must stay 0.
        assertEquals(red, rgbaAt(dst, 1, 2));
        assertEquals(red, rgbaAt(dst, 2, 3));
        assertEquals(0, rgbaAt(dst, 0, 2));
        assertEquals(0, rgbaAt(dst, 3, 3));
        assertEquals(0, rgbaAt(dst, 1, 1));
    }

    @Test
    public void memcpyCopiesTheRangeBetweenOffsets() {
        ByteBuffer a = ByteBuffer.allocateDirect(8);
        ByteBuffer b = ByteBuffer.allocateDirect(8);
        for (int i = 0; i < 8; i++) {
            a.put(i, (byte) (i + 1));
        }
        // Copies 3 bytes from a[2..4], values 3, 4 and 5, into b[4..6]; b[3] and b[7] must stay 0.
        MemoryManager.memcpy(a, 2, b, 4, 3);
        assertEquals(0, b.get(3));
        assertEquals(3, b.get(4));
        assertEquals(5, b.get(6));
        assertEquals(0, b.get(7));
    }
}
