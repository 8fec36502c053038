/*
 * Runs editing for a photoscreen product. Background reads and changes go to the
 * PhotoscreenEditor, and background changes run asynchronously through GCD. Each draw puts a hint
 * text centered below the full bleed area and outlines the folding rectangles that the artwork
 * drawer reports. When the preview bitmap is rendered, a lazily started five-second animation
 * pulses the hint color from the fg_80 resource color toward white and fades the folding frames in
 * and out. Otherwise fixed colors are used and the frames are fully transparent.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.edit;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.brilaro.wdg.RectF;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.animation.AnimationAlpha;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.photoscreen.PhotoscreenEditor;
import de.brilaro.cewe.photoscreen.render.ArtworkDrawerPhotoscreen;
import de.brilaro.cewe.photoscreen.render.FoldingRectPosition;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.math.Vec3f;

import java.util.List;
import java.util.concurrent.Callable;

public class PEE_CewePhotoscreen extends PEE_Cewe
{
    private   PhotoscreenEditor               mModelEditor;
    private   Paint                           mHintTextPaint;
    private   Paint                           mHintFramePaint;
    /**
     * Base hint text size in pixels (16dp). The drawn size is this times a shrink factor computed
     * on each draw.
     */
    private   int                             mHintTextSize;
    private   String                          mHintText;
    private   float                           mHintTextWidth;
    private   int                             mHintTextTopPadding;
    private   ArtworkDrawerPhotoscreen        mArtworkDrawer;
    private   AnimationAlpha                  mAttentionAnim;
    private   Transformation mAnimTransformation;

    public PEE_CewePhotoscreen(UIController controller, ImageController imageController, int borderpx, float pixelScale, AreaHelper areaHelper, PhotoscreenEditor modelEditor, ArtworkDrawerPhotoscreen artworkDrawer, SnapController snapController, ImagePreviewsCallbacks imagePreviewsCallbacks)
    {
        super(controller, controller.getGraphicsForEngines(), imageController, borderpx, pixelScale, areaHelper, snapController, imagePreviewsCallbacks);
        mModelEditor = modelEditor;
        mHintTextSize = UIProperties.dipToPix(16);
        mHintTextTopPadding = UIProperties.dipToPix(32);
        // This paint is recolored on every draw: it pulses in the preview path and is set to the
        // fg_80 resource color otherwise.
        mHintTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mHintTextPaint.setColor(Color.LTGRAY);
        mHintTextPaint.setTextSize(mHintTextSize);
        mHintTextPaint.setAntiAlias(true);
        mHintTextPaint.setSubpixelText(true);
        // setFlags replaces every flag set so far, so the dither flag from the constructor is
        // dropped. Only the linear text, anti-alias and subpixel text flags remain.
        mHintTextPaint.setFlags(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        // Fills the folding rectangles. Its text settings have no effect on drawRect.
        mHintFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mHintFramePaint.setColor(Color.LTGRAY);
        mHintFramePaint.setTextSize(mHintTextSize);
        mHintFramePaint.setAntiAlias(true);
        mHintFramePaint.setSubpixelText(true);
        mHintFramePaint.setFlags(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        mHintText = controller.getContext().getString(R.string.editor_note_photoscreen);
        // Measured once at the base size. drawViewToolCustom rescales this width instead of
        // measuring again, so it sets the text size from mHintTextSize on each draw and the scale
        // never compounds.
        mHintTextWidth = mHintTextPaint.measureText(mHintText);
        mArtworkDrawer = artworkDrawer;
    }

    /**
     * Replacing the drawer changes where the folding rectangles come from. Passing null turns
     * their drawing off.
     */
    public void setArtworkDrawer(ArtworkDrawerPhotoscreen artworkDrawer)
    {
        this.mArtworkDrawer = artworkDrawer;
    }

    /**
     * The area is not consulted: the model editor answers with a single background id.
     */
    @Override
    protected String getCurrentBackgroundId(RectF area)
    {
        return mModelEditor.getBackgroundId();
    }

    @Override
    protected ListenableFuture<List<String>> setBackground(final Object backgroundPoolObject, RectF area)
    {
        // The change runs as a GCD task labelled "setBackground". Callers receive a future of the
        // string list that setProductionBackground returns.
        return GCD.submit("setBackground", new Callable<List<String>>()
        {
            @Override
            public List<String> call() throws Exception
            {
                // The pool object must be an AbsAdapterBackgrounds.IBackground. Anything else
                // fails with a ClassCastException inside the task, not in the caller.
                std.datasource.abstractions.dao.Id backgroundProdUri = ((AbsAdapterBackgrounds.IBackground) backgroundPoolObject).getUri();
                return mModelEditor.setProductionBackground(backgroundProdUri);
            }
        });
    }

    @Override
    protected boolean drawViewToolCustom(Canvas canvas, boolean renderPreviewBitmap)
    {
        // Only the preview path can change this, from getTransformation. It becomes the method's
        // result, and the base class result is not used.
        boolean result = false;
        // gets the "printable area" in [mm]
        RectF fullArea = getFullRectBleed();
        if (renderPreviewBitmap)
        {
            // Created on the first preview draw and never reset in this class, so the pulse plays
            // once. After it ends, the paints keep the last colors they were given.
            if(mAttentionAnim == null)
            {
                mAttentionAnim = new AnimationAlpha(0f, (float) Math.PI);
                mAttentionAnim.setInterpolator(new LinearInterpolator());
                mAttentionAnim.setDuration(5000);
                mAnimTransformation = new Transformation();
                mAttentionAnim.start();
            }
            result = mAttentionAnim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mAnimTransformation);
            if (result)
            {
                float amplitude = mAnimTransformation.getAlpha();
                // With the alpha running from 0 to π, sin(2·alpha) spans a full period, and its
                // absolute value gives two pulses. Alpha π/4 (1250 ms) gives 1, π/2 (2500 ms)
                // gives 0, and 3π/4 gives 1 again.
                amplitude = Math.abs((float) Math.sin(amplitude * 2));
                int colorid = mController.getContext().getResources().getColor(R.color.fg_80);
                Vec3f baseColor = new Vec3f(Color.red(colorid), Color.green(colorid), Color.blue(colorid));
                // Blends from the fg_80 color toward white. Amplitude 0 keeps the base color and
                // amplitude 1 gives (255,255,255). For example, a base channel of 100 at amplitude
                // 0.5 becomes 177.5, which is truncated to 177 below.
                Vec3f animColor = new Vec3f(255, 255, 255).sub(baseColor);
                animColor.scale(amplitude);
                baseColor.add(animColor);

                mHintTextPaint.setARGB 	(255, (int) baseColor.x, (int) baseColor.y, (int) baseColor.z);
                // The frames use the pulsed color and fade from alpha 0 up to 170 as the amplitude
                // rises.
                mHintFramePaint.setARGB 	((int)(0 + amplitude * 170), (int) baseColor.x, (int) baseColor.y, (int) baseColor.z);
            }
        } else {
            mHintTextPaint.setColor(mController.getContext().getResources().getColor(R.color.fg_80));
            // Alpha 0 hides the folding rectangles whenever the preview bitmap is not being
            // rendered.
            mHintFramePaint.setARGB(0, 61, 61, 61);
        }
        // SCALE: width of the printable area in [pixel]
        float fullAreaWidthPix = fullArea.width() * mViewMatrixS;
        float scale = 1.0f;
        // The text only shrinks, never grows. A 400 px hint over a 300 px wide area gets scale
        // 0.75, while a narrower hint keeps scale 1.
        if (mHintTextWidth > fullAreaWidthPix)
        {
            scale = fullAreaWidthPix / mHintTextWidth;
        }
        mHintTextPaint.setTextSize(mHintTextSize * scale);
        // Centers the scaled text on the area: the area's center in pixels minus half the scaled
        // width. The baseline sits one scaled text size below the area's bottom edge.
        float textPosX = (fullArea.left + fullArea.width() / 2) * mViewMatrixS - mHintTextWidth / 2 * scale;
        float textPosY = fullArea.bottom * mViewMatrixS + mHintTextSize * scale;
        canvas.drawText(mHintText, textPosX, textPosY, mHintTextPaint);
        // PS FOLDING RECTS
        if (mArtworkDrawer != null) {
            for (FoldingRectPosition right : mArtworkDrawer.getFoldingRectPositions()) {
                // Folding positions are given in the drawer's target pixel space. Dividing by the
                // target size and multiplying by the bleed size maps them to the bleed rect's
                // units, and mViewMatrixS then maps those to view pixels.
                canvas.drawRect(right.left * mViewMatrixS * getFullRectBleed().width() / mArtworkDrawer.getTargetWidth(),
                        right.top * mViewMatrixS * getFullRectBleed().height() / mArtworkDrawer.getTargetHeight(),
                        right.right * mViewMatrixS * getFullRectBleed().width() / mArtworkDrawer.getTargetWidth(),
                        right.bottom * mViewMatrixS * getFullRectBleed().height() / mArtworkDrawer.getTargetHeight(), mHintFramePaint);
            }
        }
        // Base drawing comes last, so it lands on top of the hint and the frames.
        super.drawViewToolCustom(canvas, renderPreviewBitmap);
        return result;
    }
}
