/*
 * Draws page previews and issue overlays for the project check from a project-bound rendering
 * engine. setRenderParams must be called for a page before any render method, because it sets the
 * group, page model, bleed, cut and art rects and the viewport that every render reads.
 * renderGroup paints the artwork background, then the group content clipped to the art rect, then
 * the artwork foreground; on book double pages it also dims and hatches the other pages.
 * renderIssuesMarked and renderIssuesMask create bitmaps of the viewport's inner size with the
 * same view matrix, so they line up pixel for pixel with the renderGroup output.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.brilaro.wdg.DecodingException;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IShader;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.model.PageModel;
import de.brilaro.cewe.applib.core.utils.graphics.UtilRect;
import de.brilaro.cewe.applib.core.utils.graphics.ViewPort;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.check.issues.base.AccessIssue;
import de.brilaro.cewe.project.check.issues.base.AreaIssue;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaSVGCalendarium;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;
import de.brilaro.wdg.android.AndroidMatrix;

import java.io.InputStream;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.annotations.NotInMain;
import std.datasource.DataSourcePool;
import std.datasource.VFS;

public class PPMRenderer {

    protected UIController mController;
    protected PRE_Cewe mEngine;
    protected Group mGroup;
    protected PageModel mPageModel;

    protected ViewPort mViewPort;

    protected CWProject mProject;
    protected de.brilaro.cewe.render.IArtworkDrawer mArtworkDrawer;
    private RectF mArtRect;
    private com.brilaro.wdg.RectF mBleedRect;

    private com.brilaro.wdg.RectF mCutRect;

    public PPMRenderer(Context context, CWProject project) {
        mController = UIController.getInstance(context);

        // The image controller loads from a pool built from the project's data sources and backed
        // by the VFS cache.
        DataSourcePool pool = DataSourcePool.merge(project.getDSPool());
        pool.setCache(VFS.getCache());

        mEngine = new PRE_Cewe(mController, ImageController.create(AndroidGraphics.getInstance(), pool), AreaHelper.CreateWithProject(project), null);
        mEngine.setProject(project);

        // No placeholder graphics, but empty areas keep their borders, so the preview shows the
        // frames the empty-area issues refer to.
        mEngine.setEmptyPlaceholdersEnabled(false);
        mEngine.setEmptyBordersEnabled(true);

        mProject = project;
    }

    /**
     * Returns the other CUT planes of the current group whose inset does not contain the centre of
     * cutPlane. Example: the page is [0,100]x[0,100] with centre (50,50); a neighbour at
     * [100,200]x[0,100] is kept, while a spread plane [0,200]x[0,100] contains the centre and is
     * dropped.
     */
    protected List<Plane> getOtherCutPlanes(Plane cutPlane) {
        final float cutCenterX = cutPlane.getInset().asRectF().centerX();
        final float cutCenterY = cutPlane.getInset().asRectF().centerY();

        List<Plane> cutPlanes = mGroup.filterPlanes((plane) -> {
            return plane.is(PlaneCategory.CUT) && plane != cutPlane.getId();
        });

        return Collections.filter(cutPlanes, (other) -> {
            return !other.getInset().asRectF().contains(cutCenterX, cutCenterY);
        });
    }


    @NotInMain
    protected static void renderGroupPreview(ICanvas canvas, PRE_Cewe engine, Group group, com.brilaro.wdg.RectF page) throws InterruptedException {
        // draw page background
        IPaint paint = AndroidGraphics.getInstance().createPaint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        // White page fill, so transparent content renders over paper colour.
        canvas.drawRect(page, paint);

        // repeat the assembling until the engine reports that everything is drawn, at most 20 times
        float radius = canvas.getMatrix().mapRadius(1);

        for (int i = 0; i < 20; i++) {
            boolean isAllDone = engine.assembleForPreview(canvas, group, radius, true, null);
            // Checked after every pass, so an interrupted render stops between passes and does not
            // run all 20.
            Interrupt.check();
            if (isAllDone) {
                break;
            }
        }
        canvas.drawColor(Color.TRANSPARENT);
    }

    /**
     * Builds an ALPHA_8 mask with alpha 210 everywhere except innerRect, where it is 0, then
     * subtracts it from the bitmap with DST_OUT. An opaque pixel outside the rect keeps 255 × (1 −
     * 210/255) = 45 alpha; pixels inside the rect are untouched.
     */
    protected static void renderAlphaMaskOnBitmap(Bitmap bitmap, Matrix viewMat, android.graphics.RectF innerRect) {
        Canvas canvas = new Canvas();
        Bitmap mask = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ALPHA_8);

        canvas.setBitmap(mask);
        canvas.save();

        Paint paint = new Paint();
        paint.setAlpha(210);
        canvas.drawPaint(paint);

        paint.setAlpha(0);
        // SRC writes the alpha of 0 outright; SRC_OVER with alpha 0 would leave the 210 in place.
        paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC));
        // The matrix is set only after drawPaint, so the fill covers the whole bitmap while the
        // rect is mapped from page coordinates.
        canvas.setMatrix(viewMat);
        canvas.drawRect(innerRect, paint);

        // restore drops the view matrix, so the mask is drawn at 0,0 in bitmap pixels.
        canvas.restore();
        canvas.setBitmap(bitmap);

        paint.reset();
        paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_OUT));
        canvas.drawBitmap(mask, 0f, 0f, paint);
        mask.recycle();
    }

    /**
     * Ids of areas whose content cannot be accessed go to the engine's leave-out list, so a render
     * does not try to draw them.
     */
    protected void leaveOutAccessIssueAreas(List<Issue> issues) {
        List<Issue> accessIssues = Collections.filter(issues, (issue) -> {
            return issue instanceof AccessIssue;
        });

        List idsToLeaveOut = Collections.map(accessIssues, (accessIssue) -> {
            return ((AreaIssue) accessIssue).getAreaId();
        });

        mEngine.setElementsToLeaveOut(idsToLeaveOut);
    }

    /**
     * Requires mGroup from setRenderParams. When enabled, only areas with one of the listed
     * abstractions are drawn in high resolution; when disabled, the empty list switches high
     * resolution off for all areas.
     */
    public void setHighResEnabled(boolean enabled) {
        if (enabled) {
            List<Area> areas = mGroup.getSortedAreas();

            List<Area> complexAreas = Collections.filter(areas, (area) -> {
                return area.hasAbstraction(AreaSVG.class) ||
                        area.hasAbstraction(AreaDrawing.class) ||
                        area.hasAbstraction(AreaSVGCalendarium.class) ||
                        area.hasAbstraction(AreaImage.class) ||
                        area.hasAbstraction(AreaHtml.class) ||
                        area.hasAbstraction(AreaDrawing.class) ||
                        area.hasAbstraction(AreaDrawing.class);
            });

            List complexAreaIds = Collections.map(complexAreas, (complexArea) -> {
                return complexArea.getId();
            });

            mEngine.setElementsToDrawInHighRes(complexAreaIds);
        } else {
            mEngine.setElementsToDrawInHighRes(Collections.emptyList());
        }
    }

    /**
     * First dims everything outside the current page plane, then lays a repeating checkerboard
     * tile at alpha 40 over the other cut planes. If the tile cannot be decoded, the failure is
     * only logged and the dimming stays.
     */
    protected void obfuscateOtherPages(Bitmap bitmap) {
        Plane plane = mPageModel.getPlane();
        android.graphics.RectF innerRect = UtilRect.asRectF(plane.getInset());
        renderAlphaMaskOnBitmap(bitmap, mViewPort.getViewMatrix(), innerRect);

        try {
            ICanvas canvas = AndroidGraphics.getInstance().createCanvas(AndroidBitmap.wrap(bitmap));
            AndroidMatrix matrix = new AndroidMatrix(mViewPort.getViewMatrix());

            IPaint paint = canvas.getGraphics().createPaint();
            InputStream is = mController.getContext().getResources().openRawResource(R.raw.checkerboard_tile);

            IShader shader = paint.getGraphics().createBitmapShader(
                    paint.getGraphics().decodeStream(is), IShader.TileMode.REPEAT, IShader.TileMode.REPEAT);
            paint.setShader(shader);
            paint.setAlpha(40);
            paint.setStyle(IPaint.Style.FILL);

            for (Plane otherCutPlane : getOtherCutPlanes(plane)) {
                com.brilaro.wdg.RectF otherRect = otherCutPlane.getInset().asRectF();
                // This canvas has no matrix, so each rect is mapped into view pixels here.
                matrix.mapRect(otherRect);
                canvas.drawRect(otherRect, paint);
            }
        } catch (DecodingException decodingException) {
            org.slf4j.LoggerFactory.getLogger(getClass()).warn("could not read shader graphic from stream", decodingException);
        }
    }

    private void drawIssueRects(Paint paint, android.graphics.Canvas canvas) {
        for (Issue issue : mPageModel.getIssues()) {
            // Only area issues have a shape to draw; other issue types are skipped.
            if (issue instanceof AreaIssue) {
                Area area = ((AreaIssue) issue).getArea();
                com.brilaro.wdg.RectF inset = new com.brilaro.wdg.RectF();
                area.get(inset);
                canvas.save();
                // The rect is rotated about its own centre by the area's rotation, so it matches
                // the rotated area; save and restore stop rotations from adding up across issues.
                canvas.rotate(area.getRotation(), inset.centerX(), inset.centerY());
                canvas.drawRect(UtilRect.asRectF(inset), paint);
                canvas.restore();
            }
        }
    }

    public Bitmap renderIssuesMask() {
        Paint paint = new Paint();
        android.graphics.Canvas canvas = new android.graphics.Canvas();
        // Issue rects become fully opaque on a transparent background; PPMPreviewDrawable uses
        // this as the ripple mask.
        Bitmap mask = Bitmap.createBitmap(mViewPort.getInnerWidth(), mViewPort.getInnerHeight(), Bitmap.Config.ALPHA_8);
        canvas.setBitmap(mask);
        canvas.setMatrix(mViewPort.getViewMatrix());

        paint.setAlpha(255);

        drawIssueRects(paint, canvas);

        return mask;
    }

    public Bitmap renderIssuesMarked(int alpha) {
        Paint paint = new Paint();
        android.graphics.Canvas canvas = new android.graphics.Canvas();
        Bitmap marking = Bitmap.createBitmap(mViewPort.getInnerWidth(), mViewPort.getInnerHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(marking);
        canvas.setMatrix(mViewPort.getViewMatrix());

        // Pass 1 shades the page at alpha 100, pass 2 clears the issue rects, and pass 3 tints
        // them white at the given alpha.
        paint.setColor(Color.BLACK);
        paint.setAlpha(100);
        // For books, only the current page plane is shaded; for other products, the whole cut rect
        // is.
        if (UtilProject.isBook(mProject)) {
            canvas.drawRect(UtilRect.asRectF(mPageModel.getPlane().getInset()), paint);
        } else {
            canvas.drawRect(UtilRect.asRectF(mCutRect), paint);
        }

        // cut the issue areas out of the dark overlay with a blurred edge
        paint.setMaskFilter(new BlurMaskFilter(20, BlurMaskFilter.Blur.SOLID));
        // With SRC and alpha 0 the cleared pixels become transparent, and the SOLID blur softens
        // the edge of each hole.
        paint.setAlpha(0);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        drawIssueRects(paint, canvas);
        paint.setMaskFilter(null);

        // now draw the white marking over the issue areas
        paint.setColor(Color.WHITE);
        // The alpha comes from the caller; PPMPreviewDrawable starts at 50 for a faint white tint,
        // and 0 leaves the issue areas fully clear.
        paint.setAlpha(alpha);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        drawIssueRects(paint, canvas);

        return marking;
    }

    @NotInMain
    public Bitmap renderGroup() throws InterruptedException {
        // The bitmap matches the viewport's inner size, so it lines up with the issue overlays.
        Bitmap base = Bitmap.createBitmap(mViewPort.getInnerWidth(), mViewPort.getInnerHeight(),
                Bitmap.Config.ARGB_8888);

        AndroidBitmap androidBitmap = AndroidBitmap.wrap(base);
        ICanvas canvas = AndroidGraphics.getInstance().createCanvas(androidBitmap);
        canvas.setMatrix(new AndroidMatrix(mViewPort.getViewMatrix()));

        mArtworkDrawer.drawBackground(canvas, mBleedRect, mCutRect,
                mBleedRect.left, mBleedRect.top, mBleedRect.width(), mBleedRect.height());

        // Page content is clipped to the cut rect plus the artwork padding, so it does not spill
        // over the artwork.
        canvas.clipRect(UtilRect.asAndroidRectF(mArtRect));
        PPMRenderer.renderGroupPreview(canvas, mEngine, mGroup, mCutRect);
        canvas.clipRect(mBleedRect);

        mArtworkDrawer.drawForeground(canvas, mBleedRect, mCutRect,
                mBleedRect.left, mBleedRect.top, mBleedRect.width(), mBleedRect.height());

        // Only book double pages get the other pages dimmed; single pages and other products are
        // returned as drawn.
        if (UtilProject.isBook(mProject) && mPageModel.getGroupPageType().isAnyBookDoublePage()) {
            obfuscateOtherPages(base);
        }

        return base;
    }

    protected Matrix getPageMatrix(PageModel pageModel) {
        // Returns an identity matrix, so the viewport fit in setRenderParams works from page
        // coordinates alone; subclasses can override this.
        return new Matrix();
    }

    public void setRenderParams(PageModel pageModel, List<Issue> issues, int viewWidth, int viewHeight) {
        GroupId groupId = pageModel.getGroupId();

        if (mArtworkDrawer == null) {
            // The artwork drawer is created on the first call only, and later pages reuse it with
            // a new group.
            mArtworkDrawer = ProjectSpecifics.createArtworkDrawer(mController, AndroidGraphics.getInstance(), mProject, groupId);
            mEngine.setArtworkDrawer(mArtworkDrawer);
        }
        // The group id must be set before the bleed and cut rects are read below, since both come
        // from the engine for this group.
        mEngine.setProjectGroupId(groupId);
        mArtworkDrawer.setProjectGroup(groupId, mEngine.getProjectRotation());

        mGroup = mEngine.getData().getGroup(groupId);
        mPageModel = pageModel;

        // The leave-out list is set here, so every later render of this page skips the
        // inaccessible areas.
        leaveOutAccessIssueAreas(issues);

        mBleedRect = mEngine.getFullRectBleed(groupId);
        mCutRect = mEngine.getFullRectCut(groupId);
        // mArtRect is the cut rect widened or narrowed by the artwork drawer's padding.
        mArtRect = UtilRect.asRectF(mCutRect);
        UtilRect.addPadding(mArtRect, mArtworkDrawer.getPaddingLeft(), mArtworkDrawer.getPaddingTop(), mArtworkDrawer.getPaddingRight(), mArtworkDrawer.getPaddingBottom());

        mViewPort = new ViewPort(viewWidth, viewHeight);
        // Fits the bleed rect into the view size; getInnerWidth and getInnerHeight then size every
        // bitmap that this renderer creates.
        mViewPort.adjustInnerBounds(getPageMatrix(pageModel), UtilRect.asRectF(mBleedRect));
    }
}
