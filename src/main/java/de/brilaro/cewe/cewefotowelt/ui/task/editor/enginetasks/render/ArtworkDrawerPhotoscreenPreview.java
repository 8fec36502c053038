/*
 * Draws the photoscreen preview artwork. drawForeground first calls the base clipping drawing,
 * then stretches an overlay bitmap across the target rect. The overlay is sized from the cover
 * plane's single-page-cut inset, multiplied by the preview up-scale. Calling updateFoldingRect
 * again replaces that bitmap and its source rect using the current inset. Nothing is drawn as
 * background, and every padding is zero.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.Rect;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.photoscreen.PhotoscreenEditor;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

public class ArtworkDrawerPhotoscreenPreview extends ArtworkDrawer
{
    private PhotoscreenEditor mEditor;
    private IPaint mPaintBackground;
    private Rect mBmpFoldedRectSrc;
    private IBitmap mBmpFolded;

    public ArtworkDrawerPhotoscreenPreview(IGraphics gfx, CWResources resources, float previewUpScale, PhotoscreenEditor editor)
    {
        super(gfx, resources, previewUpScale);

        // background
        mPaintBackground = gfx.createPaint();
        mPaintBackground.setColor(0xFF767676);
        mEditor = editor;
       // Must come after mEditor is assigned, because the size is read through the editor's
       // document.
       updateFoldingRect(gfx, previewUpScale);

    }

    public void updateFoldingRect(IGraphics gfx, float previewUpScale)
    {
        //foldinRects
        float w, h;
        // The inset size is truncated to whole units before scaling. An inset of 300.7 × 200.2 at
        // up-scale 2 becomes 300 × 200 and then a 600 × 400 bitmap.
        de.brilaro.cewe.wdyppm.v1.Rect inset = mEditor.getDocument().getPlane(GroupId.Cover, PlaneType.SinglePageCut).getInset();
        w = inset.getWidth();
        h = inset.getHeight();
        try
        {
            Dimension size = new Dimension((int) w, (int) h);


            int bwi = (int) (size.getWidth() * previewUpScale);
            int bhi = (int) (size.getHeight() * previewUpScale);
            mBmpFoldedRectSrc = new Rect(0, 0, bwi, bhi);
            mBmpFolded = gfx.createBitmap(bwi, bhi);
        } catch (Exception e)
        {
            e.printStackTrace();
            // Any failure, including bitmap creation, is rethrown unchecked, so a constructor that
            // calls this fails as well.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void drawForeground(ICanvas canvas, RectF clippingBroad, RectF rect, float heightInMillimeter, float artWork_frontSideRotation, float innerborder, float anchor)
    {
        // clippingBroad is not passed on; the clipping is drawn against rect.
        super.drawClipping(canvas, rect, heightInMillimeter, artWork_frontSideRotation, innerborder, anchor);
        // The source rect covers the whole overlay bitmap, so it is scaled to fill rect exactly,
        // with no paint.
        canvas.drawBitmap(mBmpFolded, mBmpFoldedRectSrc, rect, null);

    }

    /**
     * Left empty, so nothing is drawn behind the artwork.
     */
    @Override
    public void drawBackground(ICanvas canvas, RectF bounds, RectF rect, float heightInMillimeter, float artWork_frontSideRotation, float innerborder, float anchor)
    {

    }

    /**
     * All four paddings are zero, so the artwork fills its area without margins.
     */
    @Override
    public int getPaddingTop()
    {
        int defpreviewGap = 0;
        return defpreviewGap;
    }

    @Override
    public int getPaddingLeft()
    {
        return 0;
    }

    @Override
    public int getPaddingRight()
    {
        return 0;
    }

    @Override
    public int getPaddingBottom()
    {
        return 0;
    }
}
