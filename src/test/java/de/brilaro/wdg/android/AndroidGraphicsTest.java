/*
 * Draws through the ICanvas and IPaint wrappers onto a 10 by 10 ARGB bitmap and reads pixels back
 * to check fill colour, rectangle bounds and canvas translation. Robolectric's native graphics
 * mode makes drawing change real pixels, and untouched pixels compare equal to Color.TRANSPARENT.
 */
package de.brilaro.wdg.android;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IPaint;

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
        // Both tests draw onto a fresh bitmap, so no pixels carry over from one test to the other.
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        AndroidGraphics g = AndroidGraphics.getInstance();
        ICanvas canvas = new AndroidCanvas(bitmap);
        IPaint paint = g.createPaint();
        paint.setColor(Color.RED);
        paint.setStyle(IPaint.Style.FILL);

        canvas.drawRect(2, 2, 8, 8, paint);

        assertEquals(Color.RED, bitmap.getPixel(5, 5));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(0, 0));
        // The rectangle spans 2 to 8 with its right and bottom edges excluded, so (5,5) is red
        // while (8,8) stays empty.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(8, 8));
    }

    @Test
    public void canvasMatrixMovesTheRect() {
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        ICanvas canvas = new AndroidCanvas(bitmap);
        IPaint paint = AndroidGraphics.getInstance().createPaint();
        paint.setColor(Color.BLUE);
        // After the shift by (5,5), the rectangle 0 to 2 covers pixels 5 and 6, so (6,6) is blue
        // and the unshifted spot (1,1) stays empty.
        canvas.translate(5, 5);

        canvas.drawRect(0, 0, 2, 2, paint);

        assertEquals(Color.BLUE, bitmap.getPixel(6, 6));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(1, 1));
    }
}
