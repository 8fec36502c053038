/*
 * Applies a film-strip border to an image: along two opposite edges it first erases a band to
 * transparency, then paints opaque black rails with spaced black blocks between them, leaving
 * transparent gaps like sprocket holes. run picks the edges from the orientation setting, left and
 * right for LeftRight, top and bottom for TopBottom. It works on the whole bitmap, or, when a
 * sub-bitmap region is set, hands the work to SubBitmap.merge. The bitmap returned by merge is
 * kept between calls for reuse and released by destroy.
 */
package com.brilaro.wdg.filter.effects;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IDestroyable;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IXfermode;
import com.brilaro.wdg.PixelFormat;
import com.brilaro.wdg.SubBitmap;
import com.brilaro.wdg.SubBitmapIntrinsics;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.filter.FilterContext;
import com.brilaro.wdg.filter.FilterCreatesAlpha;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.ImageFilter;
import com.brilaro.wdg.filter.ScaledBitmapSettings;
import com.brilaro.wdg.filter.SubBitmapIntrinsicSettings;
import com.brilaro.wdg.filter.Template;

import de.brilaro.property.DefineEnum;
import de.brilaro.property.DefineFloat;
import de.brilaro.property.DefineString;
import de.brilaro.property.PropertyRead;
import de.brilaro.property.PropertyWrite;

import java.util.List;
import java.util.Set;

/**
 * An implementation applying film strip effect to images
 */
public class FilmStrip implements ImageFilter<FilmStrip.SettingsFilmStrip>, FilterCreatesAlpha, IDestroyable {
    /**
     * Filter id, also bound as the value of the filterId property.
     */
    public static final String ID = "filmstrip";

    public enum StripOrientation {
        LeftRight, TopBottom
    }

    /**
     * Settings read by run; subBitmap, bitmapScale and enabled come from the inherited interfaces.
     */
    public interface SettingsFilmStrip extends FilterSettings, SubBitmapIntrinsicSettings, ScaledBitmapSettings {
        @Override
        @DefineString(ID)
        PropertyRead<String> filterId();

        /**
         * Defaults to horizontal bands at the top and bottom.
         */
        @DefineEnum("TopBottom")
        PropertyWrite<StripOrientation> orientation();

        /**
         * Band thickness before scaling, from 1 to 100; drawing truncates it to an int, so the
         * default 32.5 becomes 32.
         */
        @DefineFloat(value = 32.5f, min = 1f, max = 100f)
        PropertyWrite<Float> stripWidth();
    }

    private boolean mDestroyed;
    /**
     * Bitmap returned by the last SubBitmap.merge, handed back into the next merge call and
     * released in destroy.
     */
    private IBitmap mToRecycle;

    @Override
    public List<Template<SettingsFilmStrip>> getTemplates() {
        return Template.create(SettingsFilmStrip.class);
    }

    @Override
    public void run(FilterContext<SettingsFilmStrip> context, IBitmap bitmap) {
        // When the filter is disabled the bitmap is left untouched.
        if (context.getSettings().enabled().get()) {
            SubBitmapIntrinsics subBitmapIntrinsics = context.getSettings().subBitmap().get();
            // An empty region means the effect covers the whole bitmap.
            if (subBitmapIntrinsics.isEmpty()) {
                switch (context.getSettings().orientation().get()) {
                    case LeftRight:
                        applyFilm(bitmap, context.getSettings().stripWidth().get(), context.getSettings().bitmapScale().get(), context.getSettings());
                        break;
                    case TopBottom:
                        applyPhoto(bitmap, context.getSettings().stripWidth().get(), context.getSettings().bitmapScale().get(), context.getSettings());
                        break;
                    default:
                        throw new InternalError("unimplemented type: " + context.getSettings().orientation().get());
                }
            } else {

                // The first callback draws through the region's inverted matrix, scaled by
                // sub-bitmap width over origin width, and fills the clipped region with colour 0
                // in SRC mode, replacing its pixels instead of blending; the second callback draws
                // the strip onto the sub-bitmap.
                mToRecycle = SubBitmap.merge(context.getOrigin().getDimension(), subBitmapIntrinsics, bitmap, mToRecycle, (subbmp) -> {
                    ICanvas canvas = subbmp.getGraphics().createCanvas(subbmp);
                    IMatrix matrix = subBitmapIntrinsics.getMatrix(canvas.getGraphics());
                    float scaleFac = (subbmp.getWidth() * 1.0f) / context.getOrigin().getDimension().getWidth();

                    // The matrix is inverted in place, and the width ratio is then appended after
                    // it.
                    matrix.invert(matrix);
                    matrix.postScale(scaleFac, scaleFac);
                    canvas.concat(matrix);
                    canvas.clipRect(0, 0, subBitmapIntrinsics.getWidth() - 1, subBitmapIntrinsics.getHeight() - 1);

                    canvas.drawColor(0, IXfermode.Mode.SRC);
                    canvas.destroy();
                }, (subbmp) -> {
                    switch (context.getSettings().orientation().get()) {
                        case LeftRight:
                            applyFilm(subbmp, context.getSettings().stripWidth().get(), context.getSettings().bitmapScale().get(), context.getSettings());
                            break;
                        case TopBottom:
                            applyPhoto(subbmp, context.getSettings().stripWidth().get(), context.getSettings().bitmapScale().get(), context.getSettings());
                            break;
                        default:
                            throw new InternalError("unimplemented type: " + context.getSettings().orientation().get());
                    }
                });
            }
        }
    }

    private void applyPhoto(IBitmap bitmap, float width, float scale, SettingsFilmStrip settings) {
        int fullWidth = (int)width;

        IGraphics graphics = bitmap.getGraphics();
        ICanvas canvas = graphics.createCanvas(bitmap);

        // Scales the band by bitmap width over region width: a 1000-pixel bitmap with a 500-pixel
        // region gives 2, so a strip width of 32.5 yields 64-pixel bands. A zero region width
        // makes the ratio infinite, which falls back to 1.
        float scaleFac = (bitmap.getWidth() * 1.0f) / settings.subBitmap().get().getWidth();
        if (Float.isInfinite(scaleFac)) {
            scaleFac = 1f;
        }

        IPaint paint = bitmap.getGraphics().createPaint();
        // CLEAR mode makes both bands fully transparent regardless of the paint colour, so the
        // gaps left between the black blocks stay see-through.
        paint.setXfermode(bitmap.getGraphics().createXfermode(IXfermode.Mode.CLEAR));
        paint.setColor(-1);

        float size = fullWidth * scaleFac;
        canvas.drawRect(0, 0, bitmap.getWidth(), size, paint);

        canvas.drawRect(0, bitmap.getHeight() - size, bitmap.getWidth(), bitmap.getHeight(), paint);

        paint.destroy();

        float strip = size;

        IPaint photoPaint = graphics.createPaint();
        // Opaque black as an ARGB int.
        photoPaint.setColor(-16777216);
        photoPaint.setStyle(IPaint.Style.FILL);

        drawHorizontalBar(canvas, photoPaint, 0, 0, bitmap.getWidth(), strip);
        drawHorizontalBar(canvas, photoPaint, 0, bitmap.getHeight() - strip, bitmap.getWidth(), strip);
        photoPaint.destroy();

        canvas.destroy();
    }

    private void drawHorizontalBar(ICanvas canvas, IPaint photoPaint, float x, float y, float w, float h) {
        // The band is split into quarters: solid rails in the outer quarters, blocks in the middle
        // half.
        float height = h / 4;
        canvas.drawRect(x, y, x + w, y + height, photoPaint);

        // Block count is how many half band heights fit in the width, minus one; for w 1000 and h
        // 64 that is 31 - 1 = 30, giving blocks about 33.3 wide.
        int n = (int) (w / (h / 2));
        --n;

        float stripWidth = w / n;
        float tx = stripWidth / 2;
        // Starting half a block in and stepping two blocks at a time paints every other slot; n /
        // 2 + 1 iterations gives 16 blocks in the example, the last starting at about 1016.7.
        for (int i = 0; i < (n / 2 + 1); i++) {
            canvas.drawRect(tx, y + height, tx + stripWidth, y + 3 * height, photoPaint);
            tx += stripWidth * 2;
        }

        canvas.drawRect(x, y + 3 * height, x + w, y + h, photoPaint);
    }

    /**
     * Vertical counterpart of applyPhoto: bands of the same scaled width at the left and right
     * edges.
     */
    private void applyFilm(IBitmap bitmap, float width, float scale, SettingsFilmStrip settings) {
        int fullWidth = (int)width;
        IGraphics graphics = bitmap.getGraphics();
        ICanvas canvas = graphics.createCanvas(bitmap);

        float scaleFac = (bitmap.getWidth() * 1.0f) / settings.subBitmap().get().getWidth();
        if (Float.isInfinite(scaleFac)) {
            scaleFac = 1f;
        }

        IPaint paint = bitmap.getGraphics().createPaint();
        paint.setXfermode(bitmap.getGraphics().createXfermode(IXfermode.Mode.CLEAR));
        paint.setColor(-1);
        float size = fullWidth * scaleFac;
        canvas.drawRect(0, 0, size, bitmap.getHeight(), paint);
        canvas.drawRect(bitmap.getWidth() - size, 0, bitmap.getWidth(), bitmap.getHeight(), paint);

        paint.destroy();

        float strip = size;

        IPaint photoPaint = graphics.createPaint();
        photoPaint.setColor(-16777216);
        photoPaint.setStyle(IPaint.Style.FILL);

        drawVerticalBar(canvas, photoPaint, 0, 0, strip, bitmap.getHeight());
        drawVerticalBar(canvas, photoPaint, bitmap.getWidth() - strip, 0, strip, bitmap.getHeight());
        photoPaint.destroy();

        canvas.destroy();
    }

    private void drawVerticalBar(ICanvas canvas, IPaint photoPaint, float x, float y, float w, float h) {
        // Same layout as drawHorizontalBar turned on its side: the outer quarters of the band
        // width are solid and the blocks sit in the middle half, spaced along the height.
        float width = w / 4;
        canvas.drawRect(x, y, x + width, y + h, photoPaint);

        int n = (int) (h / (w / 2));
        --n;

        float stripHeight = h / n;
        // ty starts from half a block height rather than from y; both callers pass y as 0.
        float ty = stripHeight / 2;
        for (int i = 0; i < (n / 2 + 1); i++) {
            canvas.drawRect(x + width, ty, x + 3 * width, ty + stripHeight, photoPaint);
            ty += stripHeight * 2;
        }

        canvas.drawRect(x + 3 * width, y, x + w, y + h, photoPaint);
    }


    @Override
    public void destroy() {
        // Marks the filter destroyed and frees the bitmap kept for merge reuse.
        mDestroyed = true;
        UtilBitmap.destroy(mToRecycle);
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public Set<PixelFormat> getSupportedFormats() {
        return PixelFormat.DEFAULT_BI_ENDIAN;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public int getVersion() {
        return 1;
    }

}
