/*
 * Builds square bitmaps for file-picker icons and for loading and error placeholders. The
 * createIcon variants decode a drawable resource and draw it centred and scaled on a white
 * background, with a black inner rectangle that leaves an optional white frame. An optional colour
 * is then multiplied over the result. The alpha variant copies that result onto a transparent
 * bitmap with the given paint alpha. createBitmapError draws a warning icon and passes it through
 * the BD_Polaroid drawer.
 */
package de.brilaro.android.views.filepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.bitmap.drawer.BD_Polaroid;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.R;
import de.brilaro.core.math.UtilMath;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

public class IconFactory
{
    public static Bitmap createIcon(Context context, final int androidSymbolicSize,
                                    final int borderWidth, final int sourceRes,
                                    boolean drawBorder)
    {

        // drawBorder adds a 2dp white frame around the black area; without it the black area fills
        // the whole bitmap.
        final int borderScale = drawBorder ? UIProperties.dipToPix(2) : 0;
        // The resource is decoded on every call; nothing is cached here.
        return createIcon(
                androidSymbolicSize,
                borderScale,
                borderWidth,
                BitmapFactory.decodeResource(
                        context.getResources(),
                        sourceRes)
        );
    }

    public static Bitmap createIcon(Context context, final int androidSymbolicSize,
                                    final int borderWidth, final int sourceRes)
    {
        return createIcon(context, androidSymbolicSize, borderWidth, sourceRes, true);
    }

    public static Bitmap createIcon(Context context, final int androidSymbolicSize,
                                    final int borderWidth, final int sourceRes, final int alpha)
    {

        final Bitmap bmp = createIcon(context,
                androidSymbolicSize,
                borderWidth,
                sourceRes,
                true);
        // The inner icon is RGB_565 and has no alpha channel, so it is copied onto an ARGB_8888
        // bitmap. The paint alpha (0–255) then fades the whole icon.
        final Bitmap out = Bitmap.createBitmap(androidSymbolicSize, androidSymbolicSize, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint p = new Paint();
        p.setAlpha(alpha);
        c.drawBitmap(bmp, 0, 0, p);
        return out;
    }

    /**
     * borderWidth is used as a colour: -1 skips the tint, and any other value is multiplied over
     * the whole canvas, frame included.
     */
    public static Bitmap createIcon(final int androidSymbolicSize, final int borderScale, final int borderWidth, final Bitmap src)
    {

        Bitmap b = Bitmap.createBitmap(androidSymbolicSize, androidSymbolicSize, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        c.drawColor(0xffffffff);
        Paint p = new Paint();
        p.setColor(0xff000000);
        p.setFilterBitmap(true);
        // Drawn before the canvas is scaled, so the inset borderScale stays in pixel units.
        c.drawRect(borderScale, borderScale, androidSymbolicSize - borderScale, androidSymbolicSize - borderScale, p);

        // The icon fits inside 76% of the side. After c.scale(s), the centre in scaled units is
        // size/s/2, and subtracting half the source size centres the source. For example, with
        // size 100, a 200x100 source and s = 0.38, coordScale is about 131.6 and left = 31, so x
        // runs from 31 to 231, which is 11.8 to 87.8 on screen, centred near 50.
        float canvaSize = 0.76f;
        int canvasDim = (int) (androidSymbolicSize * canvaSize);
        float scale = UtilMath.fitInside(src.getWidth(), src.getHeight(), canvasDim, canvasDim);
        float coordScale = androidSymbolicSize / scale / 2;
        int left = (int) (coordScale - src.getWidth() / 2);
        int top = (int) (coordScale - src.getHeight() / 2);

        c.scale(scale, scale);
        c.drawBitmap(src, left, top, p);

        // -1 means no tint
        if (borderWidth != -1)
        {
            // drawColor fills the whole clip area, so the scale set above does not limit the tint.
            c.drawColor(borderWidth, PorterDuff.Mode.MULTIPLY);
        }

        return b;
    }

    /**
     * Same centring as createIcon, but at full size with no background or frame, on ARGB_8888 so
     * transparent areas of the source stay transparent.
     */
    public static Bitmap createIconSimple(Context context, final int androidSymbolicSize,
                                          final int borderWidth, final int sourceRes)
    {

        Bitmap src = BitmapFactory.decodeResource(
                context.getResources(),
                sourceRes);

        Bitmap b = Bitmap.createBitmap(androidSymbolicSize, androidSymbolicSize, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setFilterBitmap(true);

        float canvaSize = 1f;
        int canvasDim = (int) (androidSymbolicSize * canvaSize);
        float scale = UtilMath.fitInside(src.getWidth(), src.getHeight(), canvasDim, canvasDim);
        float coordScale = androidSymbolicSize / scale / 2;
        int left = (int) (coordScale - src.getWidth() / 2);
        int top = (int) (coordScale - src.getHeight() / 2);

        c.scale(scale, scale);
        c.drawBitmap(src, left, top, p);

        // -1 means no tint
        if (borderWidth != -1)
        {
            c.drawColor(borderWidth, PorterDuff.Mode.MULTIPLY);
        }

        return b;
    }

    /**
     * Create a bitmap used while loading a bitmap
     */
    public static Bitmap createBitmapLoading(Context context, int width, int height)
    {
        // A 1dp light-grey border surrounds a dark fill. The spinner is drawn at its natural size
        // in the centre and is clipped if it is larger than the bitmap.
        int borderSize = UIProperties.dipToPix(1);

        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(out);
        c.drawColor(0xffcecece);
        Paint p = new Paint();
        p.setColor(0xff222222);
        c.drawRect(borderSize, borderSize, width - borderSize, height - borderSize, p);
        Bitmap res = BitmapFactory.decodeResource(context.getResources(), R.drawable.spinner_48_outer_holo);

        c.drawBitmap(res, width / 2 - res.getWidth() / 2, height / 2 - res.getHeight() / 2,
                null);

        return out;
    }

    /**
     * Create a bitmap used if the bitmap could not be loaded
     */
    public static Bitmap createBitmapError(Context context, int width, int height)
    {

        // The error bitmap is square, at 75% of the larger dimension, whatever the requested
        // aspect. For example, 200x100 gives 150, because the compound assignment truncates back
        // to int.
        int canvasSize = Math.max(width, height);

        float canvaSize = 0.75f;
        canvasSize *= canvaSize;

        int polaroidOutsideSize = UIProperties.dipToPix(5);
        int polaroidInsideSize = UIProperties.dipToPix(2);

        int borderSize = 1 * polaroidOutsideSize;
        // The image is smaller than canvasSize by the 5dp outer size. The dark rectangle below
        // uses canvasSize, so its right and bottom edges run past the bitmap and are clipped.
        int bitmapSize = canvasSize - borderSize;

        // pre-draw image
        Bitmap preDrawImage = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(preDrawImage);
        Paint p = new Paint();
        p.setColor(0xff222222);
        p.setFilterBitmap(true);
        c.drawRect(polaroidInsideSize, polaroidInsideSize, canvasSize - polaroidInsideSize, canvasSize - polaroidInsideSize, p);
        // draw warning icon

        canvaSize = 0.76f;
        int canvasDim = (int) (canvasSize * canvaSize);
        Bitmap warn = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_action_warning_light);
        float scale = UtilMath.fitInside(warn.getWidth(), warn.getHeight(), canvasDim, canvasDim);
        float coordScale = canvasSize / scale / 2;
        int left = (int) (coordScale - warn.getWidth() / 2);
        int top = (int) (coordScale - warn.getHeight() / 2);

        c.scale(scale, scale);
        c.drawBitmap(warn, left, top, p);

        // Polaroid generator
        BD_Polaroid polaroid = new BD_Polaroid();
        // Inner size 2dp, outer size 5dp and border 5dp, the same values used to size the
        // pre-drawn image.
        BD_Polaroid.CFG_Polaroid cfg_polaroid = new BD_Polaroid.CFG_Polaroid(polaroidInsideSize, polaroidOutsideSize, 0, 0, borderSize);

        IBitmap src = AndroidBitmap.wrap(preDrawImage);
        // The target has the same size as the pre-drawn image and receives the framed result.
        AndroidBitmap target = AndroidGraphics.getInstance().createBitmap(preDrawImage.getWidth(), preDrawImage.getHeight());
        try
        {
            // onPrepareDraw is called before onDraw with the same config and sources. Any failure
            // is printed and rethrown unchecked.
            polaroid.onPrepareDraw(target.getWidth(), target.getHeight(), cfg_polaroid, new IBitmap[]{src});
            polaroid.onDraw(target, cfg_polaroid, new IBitmap[]{src});
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // The unwrapped target becomes the result, and the wrapper around the pre-drawn image is
        // destroyed afterwards.
        preDrawImage = target.unwrap();
        src.destroy();

        return preDrawImage;
    }

}
