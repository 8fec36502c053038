/*
 * Renders an advent calendar product preview. The cover group is drawn into an offscreen bitmap,
 * which is warped onto the target canvas as a trapezoid so it looks turned in perspective. A light
 * grey strip is then painted along its left edge. When the document's article id appears in one of
 * two id tables, ad images from app resources are placed in the bottom-right corner. Every render
 * call creates its drawer and bitmaps anew.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.render;

import android.graphics.Color;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IPath;
import com.brilaro.wdg.Rect;

import de.brilaro.cewe.adventcalendar.AdventCalendarEditor;
import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.ProgressCallback;

public class PPE_CeweAdventCalendar<PrjDocument extends ProjectDocument> extends PPE_Cewe {
    static int[] sAdvKinder = new int[]{R.drawable.adv_kinder};
    /**
     * Compared in render with the document's article id: a match here selects the one-image table
     * above, and a match in the next table selects the two-image table.
     */
    static int[] sCalKinder = new int[]{7724, 7576, 7790, 7792};
    static int[] sCalFerrero = new int[]{7723, 7564, 7789, 7793};
    static int[] sAdvFerrero = new int[]{R.drawable.adv_ferrero1, R.drawable.adv_ferrero2};

    int drawnGroupNr = 2;
    private final CWProject<PrjDocument> mProject;
    private IGraphics mGraphics;

    private IBitmap mProductPreview;
    private IPaint mPreviewTextPaint;
    private final UIController mController;
    private final AdventCalendarEditor mModelEditor;

    public PPE_CeweAdventCalendar(UIController controller, PRE_Cewe engineRenderPreview, CWProject<PrjDocument> prj, AdventCalendarEditor ppe) {
        mGraphics = controller.getGraphicsForEngines();
        mEngineRenderPreview = engineRenderPreview;
        mProject = prj;
        mController = controller;
        mModelEditor = ppe;
    }

    @Override
    public void render(ICanvas canvas, int w, int h, ProgressCallback<Float> progressCallback) {
        ArtworkDrawerAdventCalendar artworkDrawerModelBuilder = new ArtworkDrawerAdventCalendar(mController.getGraphicsForEngines(),
                mController.getCEWE().getModule(CWMResources.class).getFactory(), .4f, mModelEditor);
        artworkDrawerModelBuilder.setClippingMode(IArtworkDrawer.ClippingMode.TRANSPARENT);

        mProductPreview = mGraphics.createBitmap(w, h);
        mProductPreview.eraseColor(Color.TRANSPARENT);

        ICanvas productCanvas = mGraphics.createCanvas(mProductPreview);
        IPaint p = canvas.getGraphics().createPaint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);

        {
            IBitmap preview = mGraphics.createBitmap(w, h);
            ICanvas surfaceCanvas = mGraphics.createCanvas(preview);
            // Only the cover group is drawn here, and it receives the whole progress callback, so
            // this single step reports the full progress range.
            mEngineRenderPreview.drawGroupPreview(surfaceCanvas, GroupId.Cover, w, h, artworkDrawerModelBuilder, progressCallback);

            productCanvas.save();
            productCanvas.drawBitmap(preview, 0, 0, p);
            productCanvas.restore();
        }

        // Make framing with perspective

        IPaint paint = canvas.getGraphics().createPaint();
        IMatrix perspectiveTrafo = canvas.getGraphics().createMatrix();

        float[] in = new float[]{0, 0, w, 0, w, h, 0, h};
        // The left edge keeps its full height and is inset by w/10, while the right edge is inset
        // by w/10 and shortened by h/8 at each end; with w=400 and h=800 the corners map to
        // (40,0), (360,100), (360,700) and (40,800).
        float[] trapeze = new float[]{w / 10, 0, w - w / 10, h / 8, w - w / 10, h * 7 / 8, w / 10, h};
        perspectiveTrafo.setPolyToPoly(in, 0, trapeze, 0, 4);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(mProductPreview, perspectiveTrafo, paint);


        // The preview's left margin at y=0 is pushed through the same transform, so the grey strip
        // starts at the warped left edge of the page.
        float leftBorder[] = new float[]{mEngineRenderPreview.getPreviewLeftMargin(), 0};
        perspectiveTrafo.mapPoints(leftBorder);
        IPath leftBorderPath = canvas.getGraphics().createPath();
        leftBorderPath.moveTo(leftBorder[0], leftBorder[1]);
        leftBorderPath.lineTo(leftBorder[0] - w / 40, leftBorder[1] + h / 30);
        leftBorderPath.lineTo(leftBorder[0] - w / 40, h - leftBorder[1] - h / 30);
        leftBorderPath.lineTo(leftBorder[0], h - leftBorder[1]);
        leftBorderPath.lineTo(leftBorder[0], leftBorder[1]);
        paint.setStyle(IPaint.Style.FILL);
        paint.setColor(Color.argb(255, 238, 238, 238));

        canvas.drawPath(leftBorderPath, paint);

        // Draw Advertisements
        int articleIdAsInt = mModelEditor.getDocument().getArticleIdAsInt();
        // Neither loop breaks, so an id found in both tables would pick the second table; with no
        // match ads stays null and no ads are drawn.
        int[] ads = null;
        for (int item : sCalKinder)
            if (item == articleIdAsInt)
                ads = sAdvKinder;
        for (int item : sCalFerrero)
            if (item == articleIdAsInt)
                ads = sAdvFerrero;
        if (ads != null) {
            Rect maxSize = new Rect((3 * w) / 4, (3 * h / 4), w, h);
            for (int i = 0; i < ads.length; i++) {
                // The ads share equal horizontal slots in the bottom-right area, which starts at
                // 3/4 of w and h; with w=400 and two ads the slots span x 300..350 and 350..400.
                Rect adRect = new Rect(maxSize.left + i * maxSize.width() / ads.length, maxSize.top,
                        maxSize.left + ((i + 1) * maxSize.width() / ads.length), maxSize.bottom);
                IBitmap ad = canvas.getGraphics().decodeStream(mController.getContext().getResources().openRawResource(ads[i]));
                float aspectRatio = (1.0f * ad.getWidth()) / ad.getHeight();
                int yc = (int) (adRect.width() / aspectRatio);
                // Height comes from the slot width and the image's aspect ratio, and the rect is
                // anchored to the bottom: a 200x100 image in a 50-wide slot gets height 25, and a
                // tall image can reach above the area's top.
                adRect.top = adRect.bottom - yc;
                canvas.drawBitmap(ad, new Rect(0, 0, ad.getWidth(), ad.getHeight()), adRect, paint);
            }
        }

    }


}
