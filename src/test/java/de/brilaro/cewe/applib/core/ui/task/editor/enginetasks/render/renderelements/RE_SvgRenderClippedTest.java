/*
 * Checks that RE_Svg.renderClipped skips a pinned bitmap that is already destroyed and draws a
 * live one. It sets the mPinnedBmp field directly and renders into the same 10 by 10 ARGB target.
 * After each call it samples the pixel at 5,5: transparent after the destroyed bitmap, red after
 * the live one. Svg10x10 supplies the fixed element geometry the renderer sizes against.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import de.brilaro.cewe.render.model.RSVG;
import de.brilaro.cewe.render.model.RType;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidCanvas;
import de.brilaro.wdg.android.AndroidGraphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * Native graphics mode makes drawing really change the target bitmap's pixels, which both getPixel
 * checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RE_SvgRenderClippedTest {

    /**
     * renderClipped skips a pinned bitmap that a prepare on another thread has destroyed (no
     * draw, no "already destroyed" exception) and draws a live one.
     */
    @Test
    public void destroyedPinnedBitmapIsSkippedAndLiveOneDrawn() throws Exception {
        AndroidGraphics g = AndroidGraphics.getInstance();
        RE_Svg svg = new RE_Svg(g, null, new Svg10x10(), ImageController.create(g, DataSourcePool.create()), null, null);
        // A new ARGB_8888 bitmap starts fully transparent, so the first assertion passes only if
        // nothing at all was drawn.
        Bitmap target = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        AndroidCanvas canvas = new AndroidCanvas(target);

        AndroidBitmap destroyed = g.createBitmap(10, 10);
        destroyed.destroy();
        // The field is set directly, without a prepare call, to reproduce a bitmap destroyed on
        // another thread while still pinned.
        svg.mPinnedBmp = destroyed;
        svg.renderClipped(canvas, 1f, 255);
        assertEquals(Color.TRANSPARENT, target.getPixel(5, 5));

        // The same canvas is reused, so red at 5,5 proves that this second call drew over the 10
        // by 10 area.
        AndroidBitmap live = g.createBitmap(10, 10);
        live.eraseColor(Color.RED);
        svg.mPinnedBmp = live;
        svg.renderClipped(canvas, 1f, 255);
        assertEquals(Color.RED, target.getPixel(5, 5));
    }

    /** A 10 by 10 SVG element at 0,0 without a file. */
    private static class Svg10x10 implements RSVG {
        public RType getType() { return RType.SVG; }
        public String getId() { return "svg"; }
        public boolean isEmpty() { return false; }
        public float getLeft() { return 0; }
        public float getTop() { return 0; }
        public float getWidth() { return 10; }
        public float getHeight() { return 10; }
        public float getRotation() { return 0; }
        public boolean isFixedAutoRotation() { return false; }
        public Id getFile() { return null; }
        public void getInnerMatrix(float[] m) { }
    }
}
