/*
 * Checks AndroidCanvas drawing into real bitmaps under Robolectric's native graphics mode, and
 * checks that Pipe ends a transcoding run when its decoder throws. Pixels are read back from 10 by
 * 10 ARGB bitmaps that start fully transparent.
 */
package de.brilaro.wdg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IPaint;

import de.brilaro.wdg.android.video.Decoder;
import de.brilaro.wdg.android.video.Pipe;
import de.brilaro.wdg.android.video.SampleSource;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AndroidGraphicsTest {

    @Test
    public void filledRectGetsThePaintColour() {
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        AndroidGraphics g = AndroidGraphics.getInstance();
        ICanvas canvas = new AndroidCanvas(bitmap);
        IPaint paint = g.createPaint();
        paint.setColor(Color.RED);
        paint.setStyle(IPaint.Style.FILL);

        // The rectangle spans 2 up to but not including 8, so pixel (5, 5) is inside while (8, 8)
        // stays transparent.
        canvas.drawRect(2, 2, 8, 8, paint);

        assertEquals(Color.RED, bitmap.getPixel(5, 5));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(0, 0));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(8, 8));
    }

    @Test
    public void canvasMatrixMovesTheRect() {
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        ICanvas canvas = new AndroidCanvas(bitmap);
        IPaint paint = AndroidGraphics.getInstance().createPaint();
        paint.setColor(Color.BLUE);
        // With the translation, the rectangle from 0 to 2 covers pixels 5 and 6 on each axis, so
        // (6, 6) turns blue and (1, 1) is untouched.
        canvas.translate(5, 5);

        canvas.drawRect(0, 0, 2, 2, paint);

        assertEquals(Color.BLUE, bitmap.getPixel(6, 6));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(1, 1));
    }

    /** A decoder that fails while decoding (a corrupt video): the encoder fed by the pipe is not left waiting for a sample. */
    @Test
    public void aFailingDecoderEndsThePipedEncoder() throws Exception {
        List<SampleSource.SampleErr> got = new ArrayList<>();
        // The decoder throws at once; the encoder asks its source for one sample and records that
        // sample's error.
        Thread transcode = new Thread(() -> Pipe.pipe(null, (source, consumer) -> {
            throw new IllegalStateException("codec error");
        }, (source, consumer) -> got.add(source.getNextSample().getErr()), sample -> Decoder.FrameConsumerResult.Continue));
        // As a daemon, a thread left hanging does not keep the JVM from exiting; join waits at
        // most 10 seconds.
        transcode.setDaemon(true);
        transcode.start();
        transcode.join(10000);

        assertTrue("the encoder still waits for a sample", !transcode.isAlive());
        // The one sample the encoder got is the end-of-stream marker.
        assertEquals(SampleSource.SampleErr.EndOfStream, got.get(0));
    }
}
