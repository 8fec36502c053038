/*
 * Draws wall decoration artwork, adding the selected wall holder on top of the base foreground.
 * Bored holders get four screw images with drop shadows, set in from the corners of the cover
 * plane's cut inset. Edge-wise holders get four clamp images on the top and bottom edges of the
 * image rect, with shadows only on the top ones. The holder add-on is looked up from the article
 * provider on first use and cached until update() clears it. Its geometry comes from the static
 * DrillHoleData table, keyed by add-on id, with -1 for clamps. The holder images are decoded and
 * scaled once in the constructor, and paints are created on the first draw.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IShader;
import com.brilaro.wdg.Rect;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.RuntimeContext;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.cewe.poster.ProjectDocumentWallDeco;
import de.brilaro.cewe.poster.WallDecoEditor;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.math.Vec2f;

import java.util.List;

public class ArtworkDrawerWallDeco
        extends ArtworkDrawer
{
    WallDecoEditor mEditor;
    CWResources mResources;
    /**
     * Cached holder add-on: null means it has not been looked up yet, or update() has cleared it.
     */
    AddOn mWallHolder;

    IPaint mHolderPaint;
    IPaint mShadowPaint;
    IGraphics mIGraphics;
    IBitmap mWallHolderScrewImage;
    IBitmap mWallHolderEdgeImage;

    /**
     * Holder geometry in the same units as the rect it is positioned in. The offsets measure how
     * far the holder centers sit in from the sides.
     */
    private static class DrillHoleData
    {
        int artId;
        float holeDiameter;
        float holderDiameter;
        float shadowDiameter;
        float offsetX;
        float offsetY;

        public DrillHoleData(int artId, float holeDiameter, float holderDiameter, float offsetX, float offsetY, float shadowDiameter)
        {
            this.artId = artId;
            this.holeDiameter = holeDiameter;
            this.holderDiameter = holderDiameter;
            this.shadowDiameter = shadowDiameter;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }

    /**
     * artId is matched against AddOn.getId(), and -1 is the entry drawClamps asks for. For id
     * 8429, the holes sit 200 in from each side, each holder image is drawn 150 wide, and the
     * shadow extends to 167.
     */
    static DrillHoleData[] mDrillHoleData = new DrillHoleData[]
    {
         new DrillHoleData(8429, 100, 150, 200, 200, 167) // screws
        ,new DrillHoleData(8711, 80, 125, 160, 160, 142)  // screws
        ,new DrillHoleData(-1, 100, 150, 200, 0, 167)    // clamps
    };

    public ArtworkDrawerWallDeco(IGraphics gfx, CWResources resources, float previewUpScale, WallDecoEditor editor)
    {
        super(gfx, resources, previewUpScale);

        mEditor = editor;
        mResources = resources;
        mIGraphics = gfx;

        // The holder bitmap edge is 20dp in pixels on the first screen, divided by the preview
        // up-scale. At density 2 and up-scale 2 that gives 40 / 2 = 20 px.
        int wallHolderScrewSize = (int) (RuntimeContext.getInstance().getScreens().get(0).dipToPix(20) / previewUpScale);
        // The clamp height equals the screw size, so both holder images end up square.
        int clampHolderClampHeight = wallHolderScrewSize;
        {
            IBitmap bmp = decode("wall_mount_screw.png");
            // scale the decoded images to the holder size, releasing the originals if a copy was made
            mWallHolderScrewImage = UtilBitmap.createBitmap(bmp, wallHolderScrewSize, wallHolderScrewSize, true);
            if (mWallHolderScrewImage != bmp) bmp.destroy();

            bmp = decode("wall_mount_clamp.png");
            mWallHolderEdgeImage = UtilBitmap.createBitmap(bmp, wallHolderScrewSize, clampHolderClampHeight, true);
            if (mWallHolderEdgeImage != bmp) bmp.destroy();
        }
    }

    @Override
    public void drawForeground(ICanvas canvas, RectF clippingBroad, RectF rect, float heightInMillimeter, float artWork_frontSideRotation, float innerborder, float anchor)
    {
        // The base foreground is drawn first so the holders land on top of it.
        super.drawForeground(canvas, clippingBroad, rect, heightInMillimeter, artWork_frontSideRotation, innerborder, anchor);
        drawWallholder(canvas, rect);
    }

    @Override
    public void setProjectGroup(GroupId groupId, int rotationAngle)
    {
        super.setProjectGroup(groupId, rotationAngle);
    }

    public void update()
    {
        // The next drawWallholder looks the add-on up again, using the document's current article
        // and holder category.
        mWallHolder = null;
    }

    void drawWallholder(ICanvas canvas, RectF imageRect)
    {
        ProjectDocumentWallDeco document = mEditor.getDocument();
        AddonCategory wallHolder = document.getWallHolder();
        // With no holder category selected, nothing is drawn.
        if (wallHolder == null) return;
        if (mWallHolder == null)
            try
            {
                List<AddOn> addOnsByArticle = mResources.getArticleProvider().getAddOnsByArticle(mEditor.getDocument().getArticleIdAsInt(), wallHolder);
                // Only the first add-on returned is used. An empty list would throw from get(0),
                // which is not caught here.
                mWallHolder = addOnsByArticle.get(0);
            } catch (EntityNotFoundException e)
            {
                // On a lookup failure nothing is drawn, and mWallHolder stays null, so the lookup
                // is tried again on the next draw.
                e.printStackTrace();
                return;
            }
        if (wallHolder == AddonCategory.WallHolderBored)
        {
            // Drill holes are placed relative to the cover plane's cut inset, while clamps use the
            // image rect passed in.
            RectF itemSizeRect = document.getPlane(GroupId.Cover, PlaneType.SinglePageCut).getInset().asRectF();
            drawDrillholes(canvas, itemSizeRect);
        } else if (wallHolder == AddonCategory.WallHolderEdgeWise)
        {
            drawClamps(canvas, imageRect);
        }
    }

    void drawDrillholes(ICanvas canvas, RectF imageRect)
    {
        DrillHoleData drillHoleData = getDrillHoleData(mWallHolder.getId());
        if (drillHoleData == null)
            throw new NotYetImplementedException("No data for wall-holder: " + mWallHolder.getId());
        // Hole centers sit offsetX/offsetY in from each corner. For a 0..1000 × 0..800 rect with
        // offset 200, they fall at (200,200), (200,600), (800,200) and (800,600).
        Vec2f[] holePoints = {
                new Vec2f(imageRect.left + drillHoleData.offsetX, imageRect.top + drillHoleData.offsetY),
                new Vec2f(imageRect.left + drillHoleData.offsetX, imageRect.bottom - drillHoleData.offsetY),
                new Vec2f(imageRect.right - drillHoleData.offsetX, imageRect.top + drillHoleData.offsetY),
                new Vec2f(imageRect.right - drillHoleData.offsetX, imageRect.bottom - drillHoleData.offsetY)};
        for (Vec2f holePoint : holePoints)
        {
            drawDrillhole(canvas, holePoint, drillHoleData, mWallHolderScrewImage, true);
        }
    }

    void drawDrillhole(ICanvas canvas, Vec2f holePoint, DrillHoleData drillHoleData, IBitmap wallHolderImage, boolean withDropshadow)
    {
        // Both paints are created from the canvas graphics on the first call and reused
        // afterwards. Only the shadow shader changes per hole.
        if (mShadowPaint == null)
        {
            mShadowPaint = canvas.getGraphics().createPaint();
            mShadowPaint.setStyle(IPaint.Style.FILL);
            mShadowPaint.setColor(0xFFBBBBBB);
            mShadowPaint.setAntiAlias(true);
        }
        if (mHolderPaint == null)
        {
            mHolderPaint = canvas.getGraphics().createPaint();
            mHolderPaint.setStyle(IPaint.Style.FILL);
            mHolderPaint.setColor(0xFFC6C6C6);
            mHolderPaint.setAntiAlias(true);
        }
        if (withDropshadow)
        {
            // dropshadow
            RectF shadowArea = new RectF(holePoint.getX() - drillHoleData.holderDiameter / 2, holePoint.getY() - drillHoleData.holderDiameter / 2, holePoint.getX() + drillHoleData.shadowDiameter / 2, holePoint.getY() + drillHoleData.shadowDiameter / 2);
            float offset = (drillHoleData.shadowDiameter / 2 - drillHoleData.holderDiameter / 2);
            float radius = drillHoleData.holderDiameter / 2;
            // The gradient center is shifted by the same 8.5 (for 8429) toward the bottom-right
            // and fades from 0xFFBBBBBB to fully transparent over the holder radius.
            mShadowPaint.setShader(mIGraphics.createRadialGradient(holePoint.getX() + offset, holePoint.getY() + offset, radius, 0xFFBBBBBB, 0, IShader.TileMode.MIRROR));
            canvas.drawArc(shadowArea, 0, 360, true, mShadowPaint);
        }

        // The holder image is scaled into a holderDiameter square centered on the point, using the
        // whole bitmap as its source.
        RectF holeRect = new RectF(holePoint.getX() - drillHoleData.holderDiameter / 2, holePoint.getY() - drillHoleData.holderDiameter / 2, holePoint.getX() + drillHoleData.holderDiameter / 2, holePoint.getY() + drillHoleData.holderDiameter / 2);
        canvas.drawBitmap(wallHolderImage, new Rect(0,0,wallHolderImage.getWidth(), wallHolderImage.getHeight()), holeRect, mHolderPaint);

    }

    void drawClamps(ICanvas canvas, RectF bounds)
    {
        DrillHoleData drillHoleData = getDrillHoleData(-1);
        if (drillHoleData == null)
            throw new NotYetImplementedException("No data for wall-holder: " + mWallHolder.getId());
        // Clamp centers lie on the top and bottom edges, offsetX in from the sides. With bounds
        // 0..1000 the x positions are 200 and 800, and offsetY is not used.
        Vec2f[] holePoints = {
                new Vec2f(bounds.left + drillHoleData.offsetX, bounds.top),
                new Vec2f(bounds.left + drillHoleData.offsetX, bounds.bottom),
                new Vec2f(bounds.right - drillHoleData.offsetX, bounds.top),
                new Vec2f(bounds.right - drillHoleData.offsetX, bounds.bottom)};
        int i = 0;
        for (Vec2f holePoint : holePoints)
        {
            // only draw dropshadows at top-side (every 2nd)
            if (i % 2 == 0)
                drawDrillhole(canvas, holePoint, drillHoleData, mWallHolderEdgeImage, true);
            else
                drawDrillhole(canvas, holePoint, drillHoleData, mWallHolderEdgeImage, false);
            i++;
        }

    }

    @Override
    public int getPaddingLeft()
    {
        return super.getPaddingLeft();
    }

    @Override
    public int getPaddingRight()
    {
        return super.getPaddingRight();
    }

    /**
     * Linear search that returns the first entry whose artId matches, or null if none does.
     */
    static DrillHoleData getDrillHoleData(int artid)
    {
        for (DrillHoleData holeData: mDrillHoleData)
        {
            if (holeData.artId == artid) return holeData;
        }
        return null;
    }

    @Override
    public int getPaddingBottom()
    {
        // Top and bottom reserve 75 each, while left and right keep the base class values.
        return 75;
    }

    @Override
    public int getPaddingTop()
    {
        return 75;
    }
}
