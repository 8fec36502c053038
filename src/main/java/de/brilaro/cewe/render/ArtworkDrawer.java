/*
 * Draws the frame around an artwork's inner rectangle: the margin between the inner rectangle and
 * the outer bounds is filled, then a drop shadow is built from thirteen pre-scaled bitmap pieces
 * placed around it. The constructor decodes and scales every piece, plus a background texture,
 * once, so all draw calls reuse them without touching resources. Piece thickness is divided by the
 * target PPI, so a higher PPI gives thinner shadows. drawForeground fills the margin first and
 * then draws the shadows over it. The static app resource source is shared by every instance and
 * must be set before construction to take part in the background lookup.
 */
package de.brilaro.cewe.render;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IShader;
import com.brilaro.wdg.IXfermode;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.RuntimeContext;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.UtilCanvas;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.List;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class ArtworkDrawer implements IArtworkDrawer<ICanvas> {

    protected IBitmap mBmpShadowBottom;
    protected IBitmap mBmpShadowLeft_Center;
    protected IBitmap mBmpShadowRight_Center;
    protected IBitmap mBmpShadowTop;
    private IGraphics mGraphics;

    private IBitmap mBmpShadowLeft_Top;
    private IBitmap mBmpShadowLeft_Bottom;
    private IBitmap mBmpShadowRight_Top;
    private IBitmap mBmpShadowRight_Bottom;
    private IBitmap mBmpShadowTopLeft;
    private IBitmap mBmpShadowBottomLeft;
    private IBitmap mBmpShadowTopRight;
    private IBitmap mBmpShadowBottomRight;

    /**
     * One helper serves every stretched or tiled edge piece in drawShadows.
     */
    private UtilCanvas.Tileable mTileable = new UtilCanvas.Tileable();

    private ClippingMode mClippingMode = ClippingMode.SOLID_COLOR;
    protected IPaint mPaintBackgroundSolid;
    private IPaint mPaintBackgroundTransparent;
    private IBitmap mBmpBackground;
    private Path assetDir;
    private DataSource mResources;
    /**
     * Static, so one value serves every instance; it is read only while initBitmaps runs.
     */
    protected static DataSource mAppResources;

    public ArtworkDrawer(final IGraphics graphics, final CWResources resources,
                         final float targetPPI) {
        mGraphics = graphics;
        // Values under 0.25 are raised to 0.25, which keeps later divisions by the PPI finite and
        // limits how thick the shadow pieces can get.
        final float ppi = targetPPI < 0.25f ? 0.25f : targetPPI;

        mResources = resources.getResources();
        assetDir = Path.create("assets", "artworkrenderer");
            initBitmaps(resources, ppi);
            mPaintBackgroundSolid = graphics.createPaint();
            // The solid margin paint fills with the background bitmap, repeated in both
            // directions.
            mPaintBackgroundSolid.setShader(mGraphics.createBitmapShader(mBmpBackground, IShader.TileMode.REPEAT, IShader.TileMode.REPEAT));

            mPaintBackgroundTransparent = graphics.createPaint();
            // CLEAR erases the pixels under the margin rectangles instead of painting them.
            mPaintBackgroundTransparent.setXfermode(mGraphics.createXfermode(IXfermode.Mode.CLEAR));
    }

    public void setClippingColor(final int color) {
        mPaintBackgroundSolid.setColor(color);
    }

    protected IBitmap decode(final String filename) {
        // Reads a file from the assets/artworkrenderer folder of the resource source. Both the
        // read result and the inner decode result pass through assertOk before get.
        return DS.read(mResources, Path.createChild(assetDir, filename), in -> Result.ok(UtilBitmap.decodeBitmap(mGraphics, in))).assertOk().get().assertOk().get();
    }

    private void initBitmaps(final CWResources resources, final float targetPPI) {
        // Sizes come from the first screen's dip conversion, so the first screen's density sets
        // the scale of every piece.
        RuntimeContext.Screen screen = RuntimeContext.getInstance().getScreens().get(0);


        // top
        IBitmap src = decode("prj_shadow_top.png");
        // Edge thickness is 8 dip divided by the PPI, truncated; for example, if dipToPix(8)
        // returns 24 and the PPI is 2, the strip is 12 pixels high. The 200 dip length is not
        // divided, since that side is later tiled.
        int h = (int) (screen.dipToPix(8) / targetPPI);
        mBmpShadowTop = UtilBitmap.createBitmap(src, screen.dipToPix(200), h, true);
        // createBitmap may hand back the source itself; the source is destroyed only when a new
        // bitmap was made, so the kept bitmap stays valid.
        if (mBmpShadowTop != src) {
            src.destroy();
        }

        // left top
        src = decode("prj_shadow_left_top.png");
        int w = (int) (screen.dipToPix(8) / targetPPI);
        h = w;
        mBmpShadowLeft_Top = UtilBitmap.createBitmap(src, w, h, true);
        if (mBmpShadowLeft_Top != src) {
            src.destroy();
        }

        // left center
        src = decode("prj_shadow_left_center.png");
        w = (int) (screen.dipToPix(8) / targetPPI);
        h = screen.dipToPix(200);
        mBmpShadowLeft_Center = UtilBitmap.createBitmap(src, w, h, true);
        if (mBmpShadowLeft_Center != src) {
            src.destroy();
        }

        // left bottom
        src = decode("prj_shadow_left_bottom.png");
        w = (int) (screen.dipToPix(8) / targetPPI);
        mBmpShadowLeft_Bottom = UtilBitmap.createBitmap(src, w, w, true);
        if (mBmpShadowLeft_Bottom != src) {
            src.destroy();
        }

        // right top
        src = decode("prj_shadow_right_top.png");
        w = (int) (screen.dipToPix(8) / targetPPI);
        mBmpShadowRight_Top = UtilBitmap.createBitmap(src, w, w, true);
        if (mBmpShadowRight_Top != src) {
            src.destroy();
        }

        // right center
        src = decode("prj_shadow_right_center.png");
        w = (int) (screen.dipToPix(8) / targetPPI);
        mBmpShadowRight_Center = UtilBitmap.createBitmap(src, w, screen.dipToPix(200), true);
        if (mBmpShadowRight_Center != src) {
            src.destroy();
        }

        // right bottom
        src = decode("prj_shadow_right_bottom.png");
        w = (int) (screen.dipToPix(8) / targetPPI);
        mBmpShadowRight_Bottom = UtilBitmap.createBitmap(src, w, w, true);
        if (mBmpShadowRight_Bottom != src) {
            src.destroy();
        }

        // bottom
        src = decode("prj_shadow_bottom.png");
        h = (int) (screen.dipToPix(8) / targetPPI);
        mBmpShadowBottom = UtilBitmap.createBitmap(src, screen.dipToPix(200), h, true);
        if (mBmpShadowBottom != src) {
            src.destroy();
        }

        // Corner pieces are twice as wide as the edge thickness; with the numbers above they are
        // 24 by 12 pixels. These w and h also size the background below.
        w = (int) (screen.dipToPix(16) / targetPPI);
        h = (int) (screen.dipToPix(8) / targetPPI);
        src = decode("prj_shadow_topleft.png");
        mBmpShadowTopLeft = UtilBitmap.createBitmap(src, w, h, true);
        if (mBmpShadowTopLeft != src) {
            src.destroy();
        }

        src = decode("prj_shadow_bottomleft.png");
        mBmpShadowBottomLeft = UtilBitmap.createBitmap(src, w, h, true);
        if (mBmpShadowBottomLeft != src) {
            src.destroy();
        }

        src = decode("prj_shadow_topright.png");
        mBmpShadowTopRight = UtilBitmap.createBitmap(src, w, h, true);
        if (mBmpShadowTopRight != src) {
            src.destroy();
        }

        src = decode("prj_shadow_bottomright.png");
        mBmpShadowBottomRight = UtilBitmap.createBitmap(src, w, h, true);
        if (mBmpShadowBottomRight != src) {
            src.destroy();
        }

        // the background
        IBitmap bg = null;
        // A drawable whose display name is bg_80 in the app resources takes priority over the
        // bundled asset. A later match replaces an earlier one, and any exception while reading an
        // entry stops the scan, keeping whatever was found so far.
        if (mAppResources != null) {
            Result<List<DTO>, DSErr> resDrawable = DS.list(mAppResources, Id.create("andr", "drawable"));
            if (resDrawable.isOk()) {
                for (DTO tmp : resDrawable.get()) {
                    try {
                        String dn = tmp.get(DTDisplayName.class).get();
                        if ("bg_80".equals(dn)) {
                            bg = UtilBitmap.decodeBitmap(mGraphics, mAppResources, tmp.get(DTId.class).get(), Scale.none()).get();
                        }
                    } catch (Throwable t) {
                        break;
                    }
                }
            }
        }
        // Falls back to the bundled JPEG when no app resources are set, the listing fails, or no
        // entry matched.
        if (bg == null) {
            bg = decode("bg_80.jpg");
        }

        mBmpBackground = UtilBitmap.createBitmap(bg, w, h, true);
        if (mBmpBackground != bg) {
            bg.destroy();
        }


    }

    @Override
    public void drawBackground(final ICanvas canvas, final RectF visible, final RectF rInner, final float innerX, final float innerY, final float innerRight, final float innerBottom) {

    }

    @Override
    public void drawForeground(final ICanvas canvas, final RectF visible, final RectF rInner, final float innerX, final float innerY, final float innerRight, final float innerBottom) {
        // The margin is filled first so that the shadow pieces drawn next stay on top of it.
        drawClipping(canvas, rInner, innerX, innerY, innerRight, innerBottom);

        drawShadows(canvas, 0, 0, (int) rInner.left, (int) rInner.top, (int) rInner.right, (int) rInner.bottom);
    }

    /**
     * Left and right cover the full height of the outer bounds, while top and bottom span only
     * between rInner.left and rInner.right, so the four rectangles never overlap.
     */
    private void drawClipping(final ICanvas canvas, final RectF rInner, float innerX, float innerY, float innerRight, float innerBottom, final IPaint paint) {
        // left
        canvas.drawRect(innerX, innerY, rInner.left, innerBottom, paint);

        // right
        canvas.drawRect(rInner.right, innerY, innerRight, innerBottom, paint);

        // top
        canvas.drawRect(rInner.left, innerY, rInner.right, rInner.top, paint);

        // bottom
        canvas.drawRect(rInner.left, rInner.bottom, rInner.right, innerBottom, paint);
    }

    protected final void drawClipping(ICanvas canvas, final RectF rInner, float innerX, float innerY, float innerRight, float innerBottom) {
        // Any mode other than SOLID_COLOR or TRANSPARENT leaves the margin untouched.
        switch (mClippingMode) {
            case SOLID_COLOR:
                drawClipping(canvas, rInner, innerX, innerY, innerRight, innerBottom, mPaintBackgroundSolid);
                break;
            case TRANSPARENT:
                drawClipping(canvas, rInner, innerX, innerY, innerRight, innerBottom, mPaintBackgroundTransparent);
                break;
            default:
        }
    }

    protected final void drawClippingSolid(ICanvas canvas, final RectF rInner, float innerX, float innerY, float innerRight, float innerBottom) {
        drawClipping(canvas, rInner, innerX, innerY, innerRight, innerBottom, mPaintBackgroundSolid);
    }

    protected final void drawClippingTransparent(ICanvas canvas, final RectF rInner, float innerX, float innerY, float innerRight, float innerBottom) {
        drawClipping(canvas, rInner, innerX, innerY, innerRight, innerBottom, mPaintBackgroundTransparent);
    }

    protected final void drawShadows(final ICanvas canvas, final int extendLeft, final int extendRight, final int innerLeft, final int innerTop, final int innerRight, final int innerBottom) {
        // Vertical extensions are zero here, so the shadow hugs the inner top and bottom.
        drawShadows(canvas, extendLeft, extendRight, 0, 0, innerLeft, innerTop, innerRight, innerBottom);
    }

    /**
     * Draws left column, top and bottom strips, then right column; each extend value pushes its
     * side outward. Worked case with 12-pixel edges and 24 by 12 corners, innerLeft 100, innerTop
     * 50 and no extension: the left column is at x 88; TopLeft covers 88 to 112 and 38 to 50,
     * Left_Top starts at y 50, and the tiled centre starts at y 62.
     */
    protected final void drawShadows(final ICanvas canvas, final int extendLeft, final int extendRight, final int extendTop, final int extendBottom, final int innerLeft, final int innerTop, final int innerRight, final int innerBottom) {
        // left
        int l = innerLeft - extendLeft - mBmpShadowLeft_Top.getWidth();
        int t = innerTop - extendTop - mBmpShadowTopLeft.getHeight();
        canvas.drawBitmap(mBmpShadowTopLeft, l, t, null);
        t += mBmpShadowTopLeft.getHeight();
        canvas.drawBitmap(mBmpShadowLeft_Top, l, t, null);
        t += mBmpShadowLeft_Top.getHeight();

        int b = innerBottom + extendBottom - mBmpShadowLeft_Bottom.getHeight();
        // The centre piece is tiled exactly between the end of Left_Top and the start of
        // Left_Bottom, so it fills any inner height.
        mTileable.stretchHorTileVerExactly(mBmpShadowLeft_Center, canvas, l, t, l + mBmpShadowLeft_Center.getWidth(), b, null);
        canvas.drawBitmap(mBmpShadowLeft_Bottom, l, b, null);
        b += mBmpShadowLeft_Bottom.getHeight();
        canvas.drawBitmap(mBmpShadowBottomLeft, l, b, null);

        // top and bottom
        int t2 = innerTop - extendTop - mBmpShadowTopLeft.getHeight();
        int l2 = innerLeft - extendLeft - mBmpShadowLeft_Top.getWidth();
        // Top and bottom strips start after the top-left corner's width and end where the right
        // corner pieces begin, so corners and strips meet edge to edge.
        l2 += mBmpShadowTopLeft.getWidth();
        int r2 = innerRight + extendRight - mBmpShadowRight_Top.getWidth();

        mTileable.tileHorExactlyStretchVer(mBmpShadowTop, canvas, l2, t2, r2, t2 + mBmpShadowTop.getHeight(), null);
        // The bottom strip starts at the inner bottom edge itself and grows downward by its own
        // height.
        mTileable.tileHorExactlyStretchVer(mBmpShadowBottom, canvas, l2, innerBottom + extendBottom, r2, innerBottom + extendBottom + mBmpShadowBottom.getHeight(), null);

        // right
        l = innerRight + extendRight;
        t = innerTop - mBmpShadowTopLeft.getHeight() - extendTop;
        // The right corner pieces are shifted left by one edge thickness, so their 24-pixel width
        // in the example covers innerRight minus 12 to innerRight plus 12.
        canvas.drawBitmap(mBmpShadowTopRight, l - mBmpShadowRight_Bottom.getWidth(), t, null);
        t += mBmpShadowTopRight.getHeight();
        canvas.drawBitmap(mBmpShadowRight_Top, l, t, null);
        t += mBmpShadowRight_Top.getHeight();
        b = innerBottom + extendBottom - mBmpShadowRight_Bottom.getHeight();
        mTileable.stretchHorTileVerExactly(mBmpShadowRight_Center, canvas, l, t, l + mBmpShadowLeft_Center.getWidth(), b, null);
        canvas.drawBitmap(mBmpShadowRight_Bottom, l, b, null);
        b += mBmpShadowLeft_Bottom.getHeight();
        canvas.drawBitmap(mBmpShadowBottomRight, l - mBmpShadowRight_Bottom.getWidth(), b, null);

    }

    @Override
    public void setProjectGroup(final GroupId id, final int ppi) {

    }

    @Override
    public int getPaddingLeft() {
        // Each padding is the thickness of one scaled shadow edge, the room the shadow needs
        // outside the inner rectangle.
        return mBmpShadowLeft_Center.getWidth();
    }

    @Override
    public int getPaddingTop() {
        return mBmpShadowTop.getHeight();
    }

    @Override
    public int getPaddingRight() {
        return mBmpShadowRight_Center.getWidth();
    }

    @Override
    public int getPaddingBottom() {
        return mBmpShadowBottom.getHeight();
    }


    @Override
    public void setClippingMode(final ClippingMode mode) {
        mClippingMode = mode;
    }

    @Override
    public ClippingMode getClippingMode() {
        return mClippingMode;
    }

    public static DataSource getAppResources() {
        return mAppResources;
    }

    public static void setAppResources(final DataSource appResources) {
        mAppResources = appResources;
    }
}
