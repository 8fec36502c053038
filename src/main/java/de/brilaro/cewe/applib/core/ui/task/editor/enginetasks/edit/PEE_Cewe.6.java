package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.android.core.concurrent.RunnableOnce;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.EffectAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.FontSettings;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterEffects;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AbsEngineTask;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.OutsideToolLocation;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.UtilInnerMatrix;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects.EffectsFactory;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.resources.BackgroundProvider;
import de.brilaro.cewe.resources.CWColor;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.EffectType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.Vec2f;
import de.brilaro.html.Unit;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import std.Panic;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

// PEE_Cewe abstract class of the project editor engine "Cewe"
public abstract class PEE_Cewe extends AbsEngineTask implements IProjectEditEngine<Canvas, GroupId>
{
    public static interface PreparationLocker
    {
        /**
         * Prevents that this preparation is canceled in future, while not settling the lock-state infinitely
         */
        void lockPreparation(String key);

        /**
         * Allows the preparation of a low-res image prior preparing the high-res, so an preview is visible earlier
         */
        void delayLowRes(boolean delay);

        /**
         * Allows that this preparation is canceled
         */
        void unlockPreparation(String key);

        /**
         * Cancels and afterwards prevents that this preparation is canceled in future,
         * while not settling the lock-state infinitely
         */
        void cancelAndLockPreparation(String key);
    }

    private HtmlTextEditorPPM mHtmlEditor;

    private ListenerOnContent mListenerOnContent;

    private PreparationLocker mPreparationLocker;

    // List of created Threads, which can be closed if necessary
    private ThreadGroup mThreads;

    // Only one Area can be selected at a time (and nothing can be as well)
    private Area mObjSelected;

    protected final UIController mController;

    protected final AreaHelper mAreaHelper;

    private BackgroundProvider mBackgroundProvider;

    private final int mHelpLinesGap;
    private final int mOutsideToolOffset;

    // Attributes-HelpLine
    private Paint mHelpLinesPaintText;

    private int mCustomHelpLinesMargin;

    private int mCustomHelpLinesMarginToLine;

    private int mHelpLineOverdrawLength;

    private void drawToolOutside(Canvas c, Bitmap bm, float af, float cr, OutsideToolLocation loc)

    {
        // Tools are centred on a point mOutsideToolOffset outside an edge, or inside it for the
        // _INSIDE variants; af is the width and cr the height in view pixels.
        switch (loc)
        {
            case LEFT:
                c.drawBitmap(bm, -bm.getWidth() / 2 - mOutsideToolOffset, cr / 2 - bm.getHeight() / 2, null);
                break;
            case TOP:
                c.drawBitmap(bm, af / 2 - bm.getWidth() / 2, -bm.getHeight() / 2 - mOutsideToolOffset, null);
                break;
            case RIGHT:
                c.drawBitmap(bm, af + mOutsideToolOffset - bm.getWidth() / 2, cr / 2 - bm.getHeight() / 2, null);
                break;
            case RIGHT_INSIDE:
                c.drawBitmap(bm, af - mOutsideToolOffset - bm.getWidth() / 2, cr / 2 - bm.getHeight() / 2, null);
                break;
            case BOTTOM:
                c.drawBitmap(bm, af / 2 - bm.getWidth() / 2, cr + mOutsideToolOffset - bm.getHeight() / 2, null);
                break;
            case BOTTOM_INSIDE:
                c.drawBitmap(bm, af / 2 - bm.getWidth() / 2, cr - bm.getHeight() / 2 - mOutsideToolOffset, null);
                break;
        }
    }

    // Method for drawing the ObjRect
    private final void drawObjRect(Canvas c, Area obj, Paint p)
    {
        // The area size is in document units and is scaled to view pixels; the canvas is expected
        // to be already placed at the area origin.
        c.drawRect(0, 0, obj.getWidth() * mViewMatrixS, obj.getHeight() * mViewMatrixS, p);
    }

    private void setHtml(AreaHtml aPpmHtml, String html)
    {
        aPpmHtml.setMarkup(html);
        // The area counts as empty when its plain text has no characters, even if the markup holds
        // tags.
        aPpmHtml.setEmpty(HtmlTextEditorPPM.editHTML(aPpmHtml).getText().length() < 1);

    }

    protected AreaHtml createAreaHtml(Vec2f screenPoint)
    {
        Area obj = getData().addArea(getProjectGroupId(), SubGroupId.USER(), AreaType.Html);
        final float widthHeight = getSizeOfNewAreaText();

        Vec2f size = new Vec2f(widthHeight, widthHeight);
        obj.setLeft(screenPoint.getX() - size.getX() / 2);
        obj.setTop(screenPoint.getY() - size.getY() / 2);
        obj.setWidth(size.getX());
        obj.setHeight(size.getY());

        // The new area is centred on the tapped point and then moved into the safe area if needed;
        // the rotation is set afterwards to counter the project rotation.
        moveAreaIntoSafeRectIfNeeded(obj);
        obj.setRotation(-getProjectRotation());
        AreaHtml retVal = obj.getAbstraction(AreaHtml.class);
        retVal.setEmpty(true);

        return retVal;
    }

    protected AreaSVG createAreaSvg(Vec2f screenPoint)
    {
        Area obj = getData().addArea(getProjectGroupId(), SubGroupId.USER(), AreaType.SVG);
        final float widthHeight = getSizeOfNewAreaText();

        Vec2f size = new Vec2f(widthHeight, widthHeight);
        obj.setLeft(screenPoint.getX() - size.getX() / 2);
        obj.setTop(screenPoint.getY() - size.getY() / 2);
        obj.setWidth(size.getX());
        obj.setHeight(size.getY());

        moveAreaIntoSafeRectIfNeeded(obj);
        obj.setRotation(-getProjectRotation());
        AreaSVG retVal = obj.getAbstraction(AreaSVG.class);

        return retVal;
    }

    private void setFontSettings(AreaHtml areaHtml, FontSettings fontSettings, boolean styleChange)
    {
        try
        {
            HtmlTextEditorPPM htmlTextEditorPPM = HtmlTextEditorPPM.editHTML(areaHtml);
            // An empty area is reset to empty text first, so the new style applies to clean
            // content.
            if (areaHtml.isEmpty())
            {
                htmlTextEditorPPM.resetWithText("");
            }

            RectF objRect = new RectF();
            areaHtml.getArea().get(objRect);

            if (styleChange)
            {
                // Uses the fixed color when isColorFinal is set or when no background color can be
                // found; otherwise white or black is chosen from the background.
                if (fontSettings.isColorFinal
                    || !setFontColorBasedOnBackground(objRect, htmlTextEditorPPM))
                {
                    htmlTextEditorPPM.setColor(fontSettings.color);
                }

                htmlTextEditorPPM.setAlignment(fontSettings.modeAlignment);
                htmlTextEditorPPM.setTextSize(fontSettings.size, Unit.POINT);
            }
            htmlTextEditorPPM.setFont(fontSettings.typeface);
            htmlTextEditorPPM.invalidate();
        }
        catch (ProjectDocument.ValidationException e)
        {
            Log.e(getClass(), e);
        }
    }

    protected boolean setFontColorBasedOnBackground(RectF objRect, HtmlTextEditorPPM htmlTextEditorPPM)
    {
        // Set font color based on background color
        String bgTextureFull = getCurrentBackgroundId(objRect);

        if (bgTextureFull != null)
        {
            // Only the part before the first dot is used as the texture key, e.g. "paper.jpg"
            // becomes "paper".
            String texturFile = bgTextureFull.split(Pattern.quote("."))[0];
            CWColor backgroundColor = mBackgroundProvider.getMultiColorBackground(texturFile);
            if (backgroundColor != null)
            {
                if (backgroundColor.isColorDark())
                {
                    htmlTextEditorPPM.setColor(Color.WHITE);
                }
                else
                {
                    htmlTextEditorPPM.setColor(Color.BLACK);
                }
                // Returns true only when a color was set from the background.
                return true;
            }
        }
        return false;
    }

    public void setPreparationLocker(PreparationLocker r)
    {
        mPreparationLocker = r;
    }

    private void setEffectImage(final AreaImage aPpmImage, final AdapterEffects.Effect aEffect, final RunnableOnce mRefreshImage)
    {
        Log.d(getClass(), "setEffectImage " + aPpmImage.getId());
        final Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                EffectType effectType = aEffect.getType();
                List<FilterSettings> effectSettingsList = aPpmImage.getImageEffects();
                if (effectSettingsList == null)
                {
                    effectSettingsList = new ArrayList<FilterSettings>();
                }
                else
                {
                    for (FilterSettings filterSettings : effectSettingsList)
                    {
                        // Applying an effect type the image already has does nothing: no refresh,
                        // no listener, no analytics and no redraw.
                        if (EffectType.isSameEffect(effectType, (String)filterSettings.filterId().get()))
                        {
                            // Only one Filter per EffectType allowed
                            return;
                        }
                    }
                }

                FilterSettings effectFilter = EffectsFactory.createEffectProperties(effectType);
                // Analytics

                EffectAction effectAction = EffectAction.getByType(effectType);

                try
                {
                    effectSettingsList.add(effectFilter);
                    aPpmImage.setImageEffects(effectSettingsList);
                    if (mRefreshImage != null)
                    {
                        mRefreshImage.run();
                    }
                    if (mListenerOnContent != null)
                    {
                        mListenerOnContent.onSetImageEffect(aPpmImage);
                    }
                }
                finally
                {
                    Log.d(getClass(), "setEffectImage postLock " + aPpmImage.getArea().getId());
                    if (effectAction != null)
                    {
                        CWMAnalytics a = ((CWMAnalytics)mController.getCEWE().getModule(CWMAnalytics.class));
                        a.getAnalytics().eventEffectAction(effectAction);
                    }
                    dispatchOnRedraw();
                }
            }
        };

        // PerfectlyClear effects first resolve access to the image file before they are applied
        boolean execOnNewTask = aEffect.getType() == EffectType.PerfectlyClearDefault
            || aEffect.getType() == EffectType.PerfectlyClearFixDark
            || aEffect.getType() == EffectType.PerfectlyClearFixTint;

        // These effects run only after the image access is resolved, and the work is then posted
        // to the controller; other effects are posted at once.
        if (execOnNewTask)
        {
            String permissionMsg = mController.getContext().getResources()
                .getQuantityString(R.plurals.pb_check_files_could_not_access, 1);
            mController.getFutureManager()
                .prepare(mController.resolveDoAuth(getVFSPool(), aPpmImage.getImage(), permissionMsg))
                .setProgressDelay(0)
                .attach()
                .addCallback(new PostFutureCallback()
                {
                    @Override
                    protected void onCompleted(Object result)
                    {
                        mController.post(r);
                    }
                });
        }
        else
        {
            mController.post(r);
        }
    }

    public void setRotation(float aRotation)
    {
        // Java's % keeps the sign, so -450 becomes -90, not 270; the value is then truncated to
        // int.
        aRotation = aRotation % 360;
        List<Area> entangledAreas = mAreaHelper.getAllEntangledAreas(mObjSelected);
        if (entangledAreas.size() > 0)
        {
            for (Area entangledArea : entangledAreas)
            {
                // Drawings are not rotated directly; they are updated from the selected area
                // afterwards, once its new rotation is set.
                if (entangledArea.hasAbstraction(AreaDrawing.class))
                {
                    continue;
                }
                entangledArea.setRotation((int)aRotation);
            }
        }

        // Must run before the drawing update below, because updateDrawingMatrix reads the selected
        // area's new rotation.
        mObjSelected.setRotation((int)aRotation);

        if (entangledAreas.size() > 0)
        {
            for (Area entangledArea : entangledAreas)
            {
                if (entangledArea.hasAbstraction(AreaDrawing.class))
                {
                    AreaHelper.updateDrawingMatrix(entangledArea.getAbstraction(AreaDrawing.class).getArea(),
                        mObjSelected);
                }
            }
        }
        onDirtyExtrinsic();
    }

    public void fixupAreaBounds(Area obj)
    {
        // A null argument falls back to the selected area, and with no selection nothing happens.
        if (obj == null)
        {
            obj = mObjSelected;
        }
        if (obj == null)
        {
            return;
        }
        final SimpleCondition c = new SimpleCondition();
        final Area target = obj;
        // The image size read and the snap run on a forked thread, while the calling thread blocks
        // on c until the work finishes, so this method returns only after the bounds are fixed.
        Forked.forkInto(mThreads, () ->
        {
            DataSourcePool pool = DataSourcePool.merge(getVFSPool());
            pool.setCache(VFS.getCache());
            try
            {
                // Read the image size
                Id originalImage = target.hasAbstraction(AreaImage.class) ? target.getAbstraction(AreaImage.class)
                    .getImage() : null;
                Dimension size = null;
                try
                {
                    if (originalImage != null)
                    {
                        size = UtilBitmap
                            .getImageInfo(SkiaGraphics.getInstance(), pool, originalImage, false)
                            .get()
                            .getRotatedSize();
                    }
                }
                catch (Panic panic)
                {
                    // noop
                }
                UtilInnerMatrix U = new UtilInnerMatrix();
                // Locks the document and then the area, in that order; other code locking both
                // must use the same order to avoid deadlock.
                synchronized (target.getParentDocument())
                {
                    synchronized (target)
                    {
                        boolean needsUpdate = AreaHelper.snapToSafeOrBleedPlane(target);

                        // The inner image matrix is refitted only when the area was moved and the
                        // image size is known; a failed size read leaves the matrix unchanged.
                        if (needsUpdate && size != null)
                        {
                            U.fitMatrix(target.getAbstraction(AreaImage.class), size);
                        }
                    }
                }
            }
            finally
            {
                // Signalled in finally so the waiting caller is released even if the forked work
                // throws.
                c.signal();
            }

        });

        try
        {
            c.await();
        }
        catch (InterruptedException e)
        {
            throw new InterruptedRuntimeException(e);
        }

    }

    public void setPosition(float left, float top)
    {
        final float oldLeft = mObjSelected.getLeft();
        final float oldTop = mObjSelected.getTop();

        mObjSelected.setLeft(left);
        mObjSelected.setTop(top);

        List<Area> children = mAreaHelper.getAllEntangledAreas(mObjSelected);
        if (children.size() > 0)
        {

            // The delta is old minus new, so subtracting it moves each entangled area by the same
            // offset as the selected one, e.g. 10 to 25 moves children by +15.
            final float deltaLeft = oldLeft - mObjSelected.getLeft();
            final float deltaTop = oldTop - mObjSelected.getTop();
            for (Area area : children)
            {
                if (area.hasAbstraction(AreaDrawing.class))
                {
                    continue;
                }
                area.setLeft(area.getLeft() - deltaLeft);
                area.setTop(area.getTop() - deltaTop);
            }
        }
        // Sets the position a second time, so the drawing matrices below are computed against the
        // final position.
        mObjSelected.setLeft(left);
        mObjSelected.setTop(top);

        if (children.size() > 0)
        {
            for (Area area : children)
            {
                AreaHelper.updateDrawingMatrix(area, mObjSelected);
            }
        }
        onDirtyExtrinsic();
    }

    public void setScale(float width, float height, float left, float top, float[] matrix)
    {
        List<Area> children = mAreaHelper.getAllEntangledAreas(mObjSelected);
        if (children.size() > 0)
        {

            // The delta is computed before the selected area is changed, from its current position
            // to the new left/top.
            final float deltaLeft = mObjSelected.getLeft() - left;
            final float deltaTop = mObjSelected.getTop() - top;
            for (Area area : children)
            {
                if (area.hasAbstraction(AreaDrawing.class))
                {
                    continue;
                }
                area.setLeft(area.getLeft() - deltaLeft);
                area.setTop(area.getTop() - deltaTop);
            }
        }
        mObjSelected.setLeft(left);
        mObjSelected.setTop(top);
        mObjSelected.setWidth(width);
        mObjSelected.setHeight(height);

        // The matrix is applied only to image or HTML areas; other area types ignore it.
        if (mObjSelected.hasAbstraction(AreaImage.class))
        {
            mObjSelected.getAbstraction(AreaImage.class).setImageMatrix(matrix);
        }
        else if (mObjSelected.hasAbstraction(AreaHtml.class))
        {
            AreaHtml html = mObjSelected.getAbstraction(AreaHtml.class);
            html.setInnerMatrix(matrix);
            // The editor is created once and then pointed at the current HTML area, because one
            // editor instance is reused across selections.
            if (mHtmlEditor == null)
            {
                mHtmlEditor = HtmlTextEditorPPM.editHTML(html);
            }
            else
            {
                mHtmlEditor.setTextArea(html);
            }
            mHtmlEditor.invalidate();
        }

        {
            List<Area> entangled = mAreaHelper.getAllEntangledAreas(mObjSelected);
            for (Area area : entangled)
            {
                if (area.hasAbstraction(AreaDrawing.class))
                {
                    AreaHelper.updateDrawingMatrix(area, mObjSelected);
                }
            }
        }

        // Both extrinsic and intrinsic state are marked dirty, because the bounds and the inner
        // content matrix both changed.
        onDirtyExtrinsic();
        onDirtyIntrinsic();
    }

    public void setInnerMatrix(float[] values)
    {
        // With no selection the call is ignored.
        if (mObjSelected == null)
        {
            return;
        }
        if (mObjSelected.hasAbstraction(AreaImage.class))
        {
            AreaImage targetImage = mObjSelected.getAbstraction(AreaImage.class);
            targetImage.setImageMatrix(values);
        }
        else if (mObjSelected.hasAbstraction(AreaHtml.class))
        {
            AreaHtml html = mObjSelected.getAbstraction(AreaHtml.class);
            html.setInnerMatrix(values);
        }

        List<Area> entangled = mAreaHelper.getAllEntangledAreas(mObjSelected);
        for (Area area : entangled)
        {
            if (area.hasAbstraction(AreaDrawing.class))
            {
                AreaHelper.updateDrawingMatrix(area.getAbstraction(AreaDrawing.class).getArea(), mObjSelected);
            }
        }

        onDirtyIntrinsic();
    }

    // Method for drawing a SolidH-HelpLine
    private final void drawHelpLineSolidH(Canvas c, Paint p, Paint pp, float y, String aLabel)
    {
        RectF cutRect = getFullRectCut();
        RectF bleedRect = getFullRectBleed();
        // Lines extend past the cut edge by half the bleed margin on each side plus a fixed extra
        // length, so they reach beyond the bleed area.
        float overdraw = (bleedRect.width() - cutRect.width()) / 2 + mHelpLineOverdrawLength;

        y *= mViewMatrixS;
        c.drawLine(-overdraw * mViewMatrixS, y, (cutRect.width() + overdraw) * mViewMatrixS, y, p);
        // A second line is drawn with pp, offset by 1.5 stroke widths, so the help line stays
        // visible on both light and dark backgrounds.
        c.drawLine(-overdraw * mViewMatrixS,
            y + p.getStrokeWidth() * 1.5f,
            (cutRect.width() + overdraw) * mViewMatrixS,
            y + p.getStrokeWidth() * 1.5f,
            pp);
        if (aLabel != null)
        {
            c.drawText(aLabel, mCustomHelpLinesMargin, y - mCustomHelpLinesMarginToLine, mHelpLinesPaintText);
        }
    }

    private final void drawHelpLineSolidH(Canvas c, Paint p, Paint pp, float y)
    {
        drawHelpLineSolidH(c, p, pp, y, null);
    }

    // Method for drawing a SolidV-HelpLine
    private final void drawHelpLineSolidV(Canvas c, Paint p, Paint pp, float x, String aLabel)
    {
        RectF cutRect = getFullRectCut();
        RectF bleedRect = getFullRectBleed();
        float overdraw = (bleedRect.height() - cutRect.height()) / 2 + mHelpLineOverdrawLength;

        x *= mViewMatrixS;
        c.drawLine(x, -overdraw * mViewMatrixS, x, (cutRect.height() + overdraw) * mViewMatrixS, p);
        c.drawLine(x + p.getStrokeWidth() * 1.5f, -overdraw * mViewMatrixS,
            x + p.getStrokeWidth() * 1.5f,
            (cutRect.height() + overdraw) * mViewMatrixS,
            pp);
        if (aLabel != null)
        {
            c.drawText(aLabel, x + mCustomHelpLinesMarginToLine, mCustomHelpLinesMargin + p.getTextSize(), mHelpLinesPaintText);
        }
    }

    private final void drawHelpLineSolidV(Canvas c, Paint p, float x)
    {
        RectF cutRect = getFullRectCut();
        RectF bleedRect = getFullRectBleed();
        float overdraw = (bleedRect.height() - cutRect.height()) / 2 + mHelpLineOverdrawLength;

        x *= mViewMatrixS;
        c.drawLine(x, -overdraw * mViewMatrixS, x, (cutRect.height() + overdraw) * mViewMatrixS, p);
    }

    private final void drawHelpLineSolidH(Canvas c, Paint p, float y)
    {
        RectF cutRect = getFullRectCut();
        RectF bleedRect = getFullRectBleed();
        float overdraw = (bleedRect.width() - cutRect.width()) / 2 + mHelpLineOverdrawLength;

        y *= mViewMatrixS;
        c.drawLine(-overdraw * mViewMatrixS, y, (cutRect.width() + overdraw) * mViewMatrixS, y, p);
    }

    private final void drawHelpLineSolidV(Canvas c, Paint p, Paint pp, float x)
    {
        drawHelpLineSolidV(c, p, pp, x, null);
    }

    // Method for drawing a DashedH-HelpLine
    private final void drawHelpLineDashedH(Canvas c, Paint p, Paint pp, float y, String aLabel)
    {
        RectF cutRect = getFullRectCut();
        RectF bleedRect = getFullRectBleed();
        float overdraw = (bleedRect.width() - cutRect.width()) / 2 + mHelpLineOverdrawLength;
        y *= mViewMatrixS;
        // Number of dash-plus-gap pairs across the cut width plus overdraw on both sides, in view
        // pixels; rounding can leave the last dash slightly short of or past the end.
        float xRepeats = (cutRect.width()+2*overdraw)*mViewMatrixS/mHelpLinesGap/2;
        int repeatLoop = Math.round(xRepeats);
        float x = -overdraw * mViewMatrixS;

        for (int i=0;i<repeatLoop;i++)
        {
            c.drawLine(x, y, x + mHelpLinesGap, y, p);
            c.drawLine(x,
                y + p.getStrokeWidth() * 1.5f,
                x + mHelpLinesGap,
                y + p.getStrokeWidth() * 1.5f,
                pp);
            x+=mHelpLinesGap*2f;
        }

        if (aLabel != null)
        {
            c.drawText(aLabel, mCustomHelpLinesMargin, y - mCustomHelpLinesMarginToLine, mHelpLinesPaintText);
        }
    }

    private final void drawHelpLineDashedH(Canvas c, Paint p, Paint pp, float y)
    {
        drawHelpLineDashedH(c, p, pp, y, null);
    }

    // Draws a dashed line from aOffset to the end point aDirection
    private final void drawHelpLineDashed(Canvas c, Paint p, Vec2f aOffset, Vec2f aDirection)
    {
        // Both points are in document units and are scaled to view pixels before dash lengths are
        // measured, because mHelpLinesGap is in pixels.
        aOffset = new Vec2f(aOffset.getX() * mViewMatrixS, aOffset.getY() * mViewMatrixS);
        aDirection = new Vec2f(aDirection.getX() * mViewMatrixS, aDirection.getY() * mViewMatrixS);

        Vec2f directionFull = aDirection.sub(aOffset);
        float freeSpace = directionFull.length();
        // Scales the full offset-to-end vector down to one dash of mHelpLinesGap pixels; a
        // zero-length line gives freeSpace 0 and a division by zero.
        Vec2f directionNormalized = directionFull.mul(mHelpLinesGap / freeSpace);
        // Each dash is followed by an equal gap, so one repeat covers 2 * mHelpLinesGap, e.g. 100
        // px with a gap of 10 gives 5 dashes.
        float repeatCount = freeSpace / mHelpLinesGap / 2;

        Vec2f coord = aOffset.clone();
        for (int i = 0; i < repeatCount; i++)
        {
            // The last dash would pass the end point, so it is shortened to end exactly at
            // aDirection.
            if (coord.add(directionNormalized).sub(aOffset).length() > freeSpace)
            {
                directionNormalized = aDirection.sub(coord);
                c.drawLine(coord.getX(),
                    coord.getY(),
                    coord.getX() + directionNormalized.getX(),
                    coord.getY() + directionNormalized.getY(),
                    p);
            }
            else
            {
                c.drawLine(coord.getX(),
                    coord.getY(),
                    coord.getX() + directionNormalized.getX(),
                    coord.getY() + directionNormalized.getY(),
                    p);
            }
            // Advances by dash plus gap; after the shortened last dash the step uses the shortened
            // vector, which only matters if the loop continues.
            coord.x += 2 * directionNormalized.getX();
            coord.y += 2 * directionNormalized.getY();
        }
    }
}
