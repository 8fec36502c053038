/*
 * Renders an image object by decoding its file at a size derived from the file's rotated size, the
 * resolution hint and the scale of the inner image matrix. Any effects then run on the decoded
 * bitmap, which is drawn through the inner matrix. The scratch array filled in render supplies the
 * translation read in drawBitmap, so the two must run in that order on one instance. A decode
 * state other than ok or sloppy low-res throws an IOException, and the decoded bitmap is destroyed
 * after drawing, even on failure.
 */
package de.brilaro.cewe.render.renderelements;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.bitmap.BitmapLookAndFeelFactory;
import com.brilaro.wdg.filter.FilterStack;

import de.brilaro.cewe.render.model.RImage;

import java.io.IOException;

import std.Err;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * Renders the supplied {@link RImage} including its effects, scaled by the requested resolution factor.
 */
public class RE_ImageProduction extends AbsRenderElementProduction<RImage> {
    private float[] mTmpMatrixValues = new float[9];
    private IGraphics mContext;
    private final DataSourcePool mPool;
    
    
    /**
     * @param context used to create all graphics primitives of this production
     * @param obj     the image object to render
     */
    public RE_ImageProduction(IGraphics context, RImage obj, DataSourcePool pool, IBitmap preview) {
        super(context, obj);
        mContext = context;
        mPool = pool;
    }
    
    
    /**
     * The message carries the file id and decoder state; the first decoder error, if any, becomes
     * the cause, else the cause is null.
     */
    protected static void throwIOException(String msg, Id fileUrl, BitmapLookAndFeel.AdvancedBitmapResult res) throws IOException {
        
        msg = String.format("%s (image=%s) (decState=%s)", msg, fileUrl.toString(), res.getState());
        
        Err.ErrException err;
        if (res.getDecoderError().size() > 0) {
            err = res.getDecoderError().get(0).asException();
        } else {
            err = null;
        }
        
        throw new IOException(msg, err);
    }
    
    @Override
    public void render(final ICanvas aCanvas, final float aResScaleHint) throws Exception {
        RImage obj = getObject();
        IMatrix imxMatrix = createMatrix();
        
        obj.getInnerImageMatrix(mTmpMatrixValues);
        imxMatrix.setValues(mTmpMatrixValues);
        
        Dimension requestedSize = UtilBitmap.decodeInfo(mContext, mPool, getObject().getFile(),
                new BitmapLookAndFeel.LoadFlag[0]).assertOk().get().getRotatedSize();
        
        //render the image with a little bit of upscaling headroom
        float imxmadd = imxMatrix.mapRadius(1);
        // The matrix scale gets 30 percent headroom. Example: a 4000 by 3000 file, hint 0.5 and
        // radius 0.25 give 0.325 and a 650 by 487 target.
        imxmadd = imxmadd * 1.3f;
        int width = (int) (requestedSize.getWidth() * aResScaleHint * imxmadd);
        int height = (int) (requestedSize.getHeight() * aResScaleHint * imxmadd);

        // A size that truncates to zero draws nothing and returns without error.
        if (width == 0 || height == 0) {
            return;
        }
        
        BitmapLookAndFeel.AdvancedBitmapResult decoderResult;
        
        decoderResult = BitmapLookAndFeelFactory.fitInside(mContext, width, height).execute(
                mPool, getObject().getFile(), null, BitmapLookAndFeel.LoadFlag.NotSloppy, BitmapLookAndFeel.LoadFlag.UseThumbnails);

        switch (decoderResult.getState()) {
            case Ok:
            case SloppyLowResOriginal:
            case SloppyLowResThumb:
                break;
            default:
                throwIOException("not able to load imagedata", getObject().getFile(), decoderResult);
        }
        
        //apply image filters / effects
        if (obj.getEffects() != null && obj.getEffects().size() > 0) {
            
            // Effects need the file's record; if that lookup fails, the image is drawn without
            // effects, and the stack is destroyed even if a filter throws.
            Result<DTO, DSErr> read = DS.get(mPool, getObject().getFile());
            if (read.isOk()) {
                FilterStack stack = FilterStack.createWithOrigin(mPool, read.get());

                try {
                    stack.run(obj.getEffects(), decoderResult.getBitmap().get());
                } finally {
                    stack.destroy();
                }
            }
        }
        
        try {
            drawBitmap(aCanvas, requestedSize, decoderResult.getBitmap().get(), imxMatrix, aResScaleHint);
        } catch (Exception ex) {
            throw ex;
        } finally {
            // The decoded bitmap belongs to this call and is destroyed whether or not drawing
            // succeeds.
            decoderResult.getBitmap().get().destroy();
        }
        
    }
    
    private void drawBitmap(ICanvas canvas, Dimension origSize, IBitmap srcBm, IMatrix imxMatrix,
                               float resScaleHint) throws IOException {
        RImage obj = getObject();
        
        if (imxMatrix == null) {
            imxMatrix = createMatrix();
            obj.getInnerImageMatrix(mTmpMatrixValues);
            imxMatrix.setValues(mTmpMatrixValues);
        }
        
        // This scale undoes the decode resize: continuing the example, 0.5 times 4000 over 650 is
        // about 3.08.
        float scale = (float) (resScaleHint * ((double) origSize.getWidth() / srcBm.getWidth()));
        float xOffset = mTmpMatrixValues[2] * resScaleHint;
        float yOffset = mTmpMatrixValues[5] * resScaleHint;

        // The translation is taken out, the rest is scaled, and the translation is put back scaled
        // only by the hint, so offsets stay in object units times resolution.
        imxMatrix.postTranslate(-mTmpMatrixValues[2], -mTmpMatrixValues[5]);
        imxMatrix.postScale(scale, scale);
        imxMatrix.postTranslate(xOffset, yOffset);

        canvas.drawBitmap(srcBm, imxMatrix, createPaint());
        
    }
    
    @Override
    public void destroy() {
        super.destroy();
    }
}
