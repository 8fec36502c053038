/*
 * Draws a freehand stroke drawing that is tied to a lead area (an image or HTML area), so that the
 * strokes follow that area's position, rotation and inner image or HTML transform. doPrepare reads
 * the strokes from the data source pool and hands them to createResScaledCache. That method
 * rasterizes them into a bordered bitmap, sized by the pinned maximum resolution, and stores it
 * with its matrices in a reference-counted DrawingCacheData. renderClipped, renderPreview and
 * drawPlaceholderLoading each take a reference to that cache, draw the bitmap back through the
 * drawing, lead-area and lead-inner matrices, clip it to the lead bounds and release the
 * reference. A separate high-res path sizes a buffer from the lead element, draws the strokes
 * straight into it and composites it with the same clip. mLeadArea is swapped under the
 * preparation lock and mDrawingCache under this object's monitor, and nothing cached appears until
 * a prepare has succeeded.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import android.graphics.ColorMatrix;
import android.graphics.Matrix;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IRegion;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.ppm.PPMRDrawing;
import de.brilaro.cewe.render.model.RDrawing;
import de.brilaro.cewe.render.model.RObject;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.math.UtilMath;
import de.brilaro.wacom.model.Drawing;
import de.brilaro.wdg.android.AndroidGraphics;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

public class RE_Drawing extends AbsRenderElement<RDrawing> {

  /**
   * Three points stored as x,y pairs: (0,0), (100,0) and (0,100). getRenderKey and doPrepare map
   * them through the lead area matrix, so any change in translation, scale or rotation moves at
   * least one mapped coordinate.
   */
  private static float unitPixel[] = {0, 0, 100, 0, 0, 100};

  /**
   * Pixel margin added on every side of the cached and high-res bitmaps. Each draw path translates
   * by its negative so the strokes line up again.
   */
  private static final int HIGHRES_BORDER = 100;

  /**
   * Extra clip margin in lead-local units, in the order left, top, right, bottom as the clipRect
   * calls read them. getClippingBorders rotates this order to match the lead's rotation.
   */
  private static int[] ClippingBorders = {2, 2, 2, 2};

  /**
   * The area the strokes are attached to. It may be null, and every render path returns early or
   * falls back to an identity matrix when it is.
   */
  private Area mLeadArea;

  /**
   * Used to look up the live render element of the lead area by its id, so the on-screen geometry
   * can be used instead of the stored model values.
   */
  private PRE_Cewe mRenderEngine;

  /**
   * Stroke data, replaced with a fresh instance on each doPrepare. It stays null until the first
   * prepare, which getPrepareKey, isHighResNeededSpecific and renderHighResSpecific all check.
   */
  private Drawing mDrawing;

  /**
   * Holds unitPixel mapped by the lead area matrix as of the last successful prepare.
   */
  private float[] mCurrentPoly = new float[6];

  /**
   * Set by setCurrentRenderMode. renderClipped draws only in the pass whose renderAsOverlay flag
   * equals this value.
   */
  private boolean mRenderAsOverlay = false;

  private int mPaintPlaceholderLoadingStrokeWidth = 1;

  private final DataSourcePool mVFSPool;

  /**
   * Keeps its own reference to the pool, used for the stroke file read in doPrepare and the image
   * header decode in getLeadImageInfo.
   */
  public RE_Drawing(IGraphics graphics, ImageCache cache, RDrawing drawing, DataSourcePool dataSourceFileAccess,
      Area mLeadArea, ImageCache overlayCache, PRE_Cewe strTaskEditor) {
    super(graphics, cache, drawing, dataSourceFileAccess);
    mVFSPool = dataSourceFileAccess;
    this.mLeadArea = mLeadArea;
    this.mRenderEngine = strTaskEditor;

  }

  /**
   * Returns null when there is no lead area. Otherwise it returns whatever the engine holds for
   * the lead's id, which may also be null, so callers must check both cases.
   */
  IRenderElement getLeadElement() {
    if (mLeadArea == null) {
      return null;
    }

    return mRenderEngine.getRenderElement(mLeadArea.getId());
  }

  /**
   * Releases this element's owning reference to the drawing cache. The bitmap is destroyed only
   * once any renders still holding a reference have released theirs.
   */
  @Override
  protected void doDestroy() {
    super.doDestroy();
    unrefDrawingCache();
  }

  /**
   * Result is lead outer matrix × m, so m acts first, in the lead area's own space, and the outer
   * placement follows.
   */
  private Matrix getCombinedLeadAreaMatrix(Matrix m) {
    Matrix retMatrix = AreaHelper.getOuterMatrix(mLeadArea);
    retMatrix.preConcat(m);

    return retMatrix;
  }

  /**
   * Normalizes the rotation into [0, 360) with its sign flipped, then picks one of four rotations
   * of the border order by 90° sector. For example, a rotation of 90 gives -90, then 270, which
   * reaches the last case {1,2,3,0}. A rotation of -90 gives 90 and the order {3,0,1,2}. A
   * rotation of 30 gives 330, which is at least 315, so the order is unchanged.
   */
  private static int[] getClippingBorders(Area lead) {
    float rot = lead.getRotation();
    rot = -(rot % 360);
    if (rot < 0) {
      rot = 360 + rot;
    }

    if (rot < 45 || rot >= 45 * 7) {
      return new int[]{ClippingBorders[0], ClippingBorders[1], ClippingBorders[2], ClippingBorders[3]};
    }
    if (rot < 45 * 3) {
      return new int[]{ClippingBorders[3], ClippingBorders[0], ClippingBorders[1], ClippingBorders[2]};
    }
    if (rot < 45 * 5) {
      return new int[]{ClippingBorders[2], ClippingBorders[3], ClippingBorders[0], ClippingBorders[1]};
    }

    return new int[]{ClippingBorders[1], ClippingBorders[2], ClippingBorders[3], ClippingBorders[0]};

  }

  private Matrix computeLeadAreaMatrix() {
    final Matrix m = new android.graphics.Matrix();
    final float[] matrixarr = new float[16];
    AreaImage img = mLeadArea.getAbstraction(AreaImage.class);
    img.getImageMatrix(matrixarr);
    m.setValues(matrixarr);
    return getCombinedLeadAreaMatrix(m);
  }

  /**
   * The preparation lock keeps a concurrent prepare from seeing the new render object paired with
   * the old lead area. The object must be a PPMRDrawing, or the cast throws. The lead becomes the
   * first area entangled with the drawing's area and may be null.
   */
  @Override
  public void updateRenderObject(RDrawing newRenderObject) {
    lockPreparation();

    try {
      super.updateRenderObject(newRenderObject);
      PPMRDrawing rdrw = (PPMRDrawing) newRenderObject;
      mLeadArea = AreaHelper.CreateWithoutProject().getFirstEntangledArea(rdrw.getArea());
    } finally {
      unlockPreparation();
    }
  }

  @Override
  protected void setCurrentRenderMode(final RenderMode renderMode) {
    if (renderMode == RenderMode.RENDER_AS_OVERLAY) {
      mRenderAsOverlay = true;
    } else {
      mRenderAsOverlay = false;
    }

  }

  /**
   * Always returns false. If a cache exists whose key matches the current lead state, the cached
   * bitmap is drawn in place of the placeholder. Otherwise a crossed rectangle the size of the
   * lead area is drawn in lead-local space.
   */
  protected boolean drawPlaceholderLoading(ICanvas canvas, float resolutionScale) {
    if (mLeadArea == null) {
      return false;
    }
    if (mLeadArea != null) {
      AbsRenderElement leadEl = (AbsRenderElement) getLeadElement();
      if (leadEl != null && leadEl.mForceDrawEmptyPlaceholder) {
        return false;
      }
    }
    RDrawing drawing = getObject();
    if (drawing == null) {
      return false;
    }

    // The reference taken here is released in the finally block even when rendering throws, so
    // this path never leaks a count.
    DrawingCacheData cacheData = referenceDrawingCache();
    if (cacheData != null) {
      try {
        // The key is derived only from the file id and the lead image id, so a cache built for the
        // same file and image is reused here even if the lead has moved.
        if (cacheData.updateKey.equals(generateLowResUpdateKey())) {
          canvas.translate(-1, -1);
          canvas.scale(1 / resolutionScale, 1 / resolutionScale);
          renderClipped(canvas, resolutionScale, 0xFF, false, mRenderAsOverlay);
          return false;
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        cacheData.delRef();
      }
    }

    canvas.save();
    IPaint phPaint = createPaintPlaceholderLoading();
    // The stroke width is divided by the resolution scale so the outline keeps the same width
    // whatever zoom the canvas carries.
    phPaint.setStrokeWidth(mPaintPlaceholderLoadingStrokeWidth / resolutionScale);
    // The drawing matrix and then the lead area matrix move the canvas into the lead's local
    // space, where (0,0) to (width,height) spans the area.
    canvas.concat(getDrawingMatrix(false));
    canvas.concat(getLeadAreaMatrix(false));
    canvas.drawRect(0, 0, mLeadArea.getWidth(), mLeadArea.getHeight(), phPaint);
    canvas.drawLine(0, 0, mLeadArea.getWidth(), mLeadArea.getHeight(), phPaint);
    canvas.drawLine(0, mLeadArea.getHeight(), mLeadArea.getWidth(), 0, phPaint);
    canvas.restore();
    return false;
  }

  /**
   * Overlay rendering draws the cached strokes at alpha 0x78 outside the lead bounds, and
   * renderClipped then redraws the inside at the element's own alpha.
   */
  @Override
  protected void renderAsOverlay(ICanvas canvas, float resolutionScale) throws Exception {
    renderClipped(canvas, resolutionScale, 0x78, false, true);
  }

  @Override
  public float getPreviewAspectRatio() {
    if ((AbsRenderElement) getLeadElement() != null) {
      return getLeadElement().getPreviewAspectRatio();
    }
    return 1;
  }

  /**
   * Converts the Android drawing matrix into the graphics backend's matrix type by copying its
   * nine values.
   */
  protected IMatrix getDrawingMatrix(boolean useRenderInstance) {
    final Matrix m = getAndroidDrawingMatrix(useRenderInstance);
    final float[] matrixarr = new float[9];
    m.getValues(matrixarr);
    IMatrix iMatrix = mGraphics.createMatrix();
    iMatrix.setValues(matrixarr);
    return iMatrix;
  }

  protected Matrix getAndroidDrawingMatrix(boolean useRenderInstance) {
    // get lead (image) area matrix including outer matrix i.e. scale/translation/...
    Matrix result = new Matrix();
    // With no lead area, the identity matrix is returned.
    if (mLeadArea == null)
      return result;

    Matrix leadAreaOuterMatrix = getOuterMatrix(mLeadArea, useRenderInstance);

    // compute inner matrix if image/html area
    if (mLeadArea.hasAbstraction(AreaImage.class)) {
      // With useRenderInstance set and a live element present, its current inner matrix is used.
      // Otherwise the value stored on the area model is used.
      RE_Image ri = (RE_Image) getLeadElement();
      float[] fm = new float[9];

      if (ri != null && useRenderInstance) {
        ri.getInnerImageMatrix(fm);
      } else {
        AreaImage ai = mLeadArea.getAbstraction(AreaImage.class);
        ai.getImageMatrix(fm);
      }

      result.setValues(fm);
    } else if (mLeadArea.hasAbstraction(AreaHtml.class)) {
      float fm[] = new float[9];

      RE_Html hi = (RE_Html) getLeadElement();
      if (hi != null && useRenderInstance) {
        hi.getInnerMatrix(fm);
      } else {
        AreaHtml ah = mLeadArea.getAbstraction(AreaHtml.class);
        ah.getInnerMatrix(fm);
      }
      result.setValues(fm);
    }

    // compute inverse outer matrix of actual drawing element
    Matrix innerMatrix = getOuterMatrix(getObject());
    // The drawing's outer matrix is inverted so the final product maps from the drawing element's
    // space back into page space before the lead transforms apply.
    Matrix invDrawMatrix = new android.graphics.Matrix();
    innerMatrix.invert(invDrawMatrix);

    Matrix drawingMatrix = new android.graphics.Matrix();

    // now we have: return = invOuter*leadOuter*leadInner
    drawingMatrix.preConcat(invDrawMatrix);
    drawingMatrix.preConcat(leadAreaOuterMatrix);
    drawingMatrix.preConcat(result);

    return drawingMatrix;
  }

  /**
   * Builds translate(left, top) followed by a rotation about the centre of the rounded width and
   * height. For example, a 100×50 object at (10,20) rotated by 90° turns about (50,25) in local
   * space, and the result is then shifted by (10,20).
   */
  public Matrix getOuterMatrix(RObject areaOrDrawing) {
    if (areaOrDrawing == null)
      return new Matrix();

    Matrix outerMatrix = new Matrix();
    outerMatrix.preTranslate(round(areaOrDrawing.getLeft()), round(areaOrDrawing.getTop()));
    float cx = round(areaOrDrawing.getWidth()) / 2;
    float cy = round(areaOrDrawing.getHeight()) / 2;

    outerMatrix.preTranslate(cx, cy);
    outerMatrix.preRotate(areaOrDrawing.getRotation());
    outerMatrix.preTranslate(-cx, -cy);
    return outerMatrix;
  }

  /**
   * Same construction as the RObject overload. With useRenderInstance set and a live element
   * found, that element's current geometry replaces the area model's values.
   */
  public Matrix getOuterMatrix(Area area, boolean useRenderInstance) {
    if (area == null)
      return new Matrix();

    AbsRenderElement re = null;
    if (useRenderInstance) {
      re = (AbsRenderElement) mRenderEngine.getRenderElement(area.getId());
    }

    Matrix outerMatrix = new Matrix();
    if (re != null) {
      outerMatrix.preTranslate(round(re.getLeft()), round(re.getTop()));
      float cx = round(re.getWidth()) / 2;
      float cy = round(re.getHeight()) / 2;

      outerMatrix.preTranslate(cx, cy);
      outerMatrix.preRotate(re.getRotation());
      outerMatrix.preTranslate(-cx, -cy);
    } else {
      outerMatrix.preTranslate(round(area.getLeft()), round(area.getTop()));
      float cx = round(area.getWidth()) / 2;
      float cy = round(area.getHeight()) / 2;

      outerMatrix.preTranslate(cx, cy);
      outerMatrix.preRotate(area.getRotation());
      outerMatrix.preTranslate(-cx, -cy);
    }
    return outerMatrix;
  }

  /**
   * Returns inverse(drawing matrix) × inverse(drawing outer) × lead outer. The product is formed
   * both as an Android matrix and in doubles, and the double values are the ones returned.
   */
  IMatrix getLeadAreaMatrix(boolean useRenderInstance) {
    Matrix drawMatrix = getAndroidDrawingMatrix(useRenderInstance);
    Matrix outerMatrixElement = getOuterMatrix(getObject());
    final Matrix outerMatrixLead = getOuterMatrix(mLeadArea, useRenderInstance);

    double[] tmpData = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    Matrix resultAndroidMatrix = new android.graphics.Matrix();

    // drawMatrix and outerMatrixElement inverted
    drawMatrix.invert(drawMatrix);
    outerMatrixElement.invert(outerMatrixElement);

    // multiplication
    // matrix = drawInM * elemM * etM
    matrixMultD(tmpData, drawMatrix); // (identity * drawInM)
    matrixMultD(tmpData, outerMatrixElement); // (identity * drawInM) * elemM
    matrixMultD(tmpData, outerMatrixLead); // ((identity * drawInM) * elemM) * etM

    // The float product built here is only the carrier for the output. Its values are overwritten
    // by the double product before they are returned.
    resultAndroidMatrix.preConcat(drawMatrix);
    resultAndroidMatrix.preConcat(outerMatrixElement);
    resultAndroidMatrix.preConcat(outerMatrixLead);

    float[] resultArrF = new float[9];
    resultAndroidMatrix.getValues(resultArrF);
    IMatrix resultIM = mGraphics.createMatrix();
    // the double precision product replaces the float values
    matrixDF(tmpData, resultArrF);
    resultIM.setValues(resultArrF);
    return resultIM;

  }

  /**
   * Adds a reference to the current cache and returns it, or returns null. Every caller that gets
   * a non-null value must call delRef exactly once when done.
   */
  synchronized DrawingCacheData referenceDrawingCache() {
    if (mDrawingCache != null) {
      mDrawingCache.addRef();
    }
    return mDrawingCache;
  }

  /**
   * Drops this element's owning reference and clears the field once the count reaches zero or
   * below. A render that still holds a reference keeps the bitmap alive until its own delRef.
   */
  synchronized void unrefDrawingCache() {
    if (mDrawingCache != null) {
      if (mDrawingCache.delRef() <= 0) {
        mDrawingCache = null;
      }
    }
  }

  /**
   * A plain clipped render is neither a preview nor an overlay pass, so it draws only when the
   * element is not in overlay mode.
   */
  @Override
  protected void renderClipped(ICanvas canvas, float resolutionScale, int alpha) throws Exception {
    renderClipped(canvas, resolutionScale, alpha, false, false);
  }

  /**
   * Returns without drawing when there is no lead element, no cache, or no bitmap in the cache.
   * Each early return after a reference was taken releases it first.
   */
  @Override
  public void renderPreview(ICanvas canvas, float width, float height, boolean fillCanvas) {
    AbsRenderElement leadEl = (AbsRenderElement) getLeadElement();
    if (leadEl == null) {
      return;
    }

    DrawingCacheData data = referenceDrawingCache();
    if (data == null) {
      return;
    }

    if (data.resScaledBitmap == null) {
      data.delRef();
      return;
    }

    float refWidth = data.refWidth;
    float refHeight = data.refHeight;

    IBitmap scaledBitmap = null;

    try {

      // Rebuilds a bitmap at the lead's reference size. It draws the cached bitmap scaled by
      // 1/resScaledBitmapScale and shifted past the border and overlay margin, which undoes the
      // scaling and offset applied in createResScaledCache.
      int bmpWidth = (int) refWidth;
      int bmpHeight = (int) refHeight;
      IBitmap bmp = canvas.getGraphics().createBitmap(bmpWidth, bmpHeight);
      ICanvas bmpCanvas = bmp.getGraphics().createCanvas(bmp);
      IPaint p = canvas.getGraphics().createPaint();
      p.setAntiAlias(true);
      bmpCanvas.scale(1 / data.resScaledBitmapScale, 1 / data.resScaledBitmapScale);
      bmpCanvas.drawBitmap(data.resScaledBitmap, -HIGHRES_BORDER - data.overlayMarginX, -HIGHRES_BORDER - data.overlayMarginY, p);
      scaledBitmap = bmp;

    } finally {
      data.delRef();
    }
    canvas.save();
    float imgZoomScl = 1;

    // fitOutside fills the target and may crop, while fitInside fits the whole lead into it. Both
    // base the scale on the lead element's size.
    if (fillCanvas) {
      imgZoomScl = UtilMath.fitOutside((int) leadEl.getWidth(), (int) leadEl.getHeight(), (int) width, (int) height);
    } else {
      imgZoomScl = UtilMath.fitInside((int) leadEl.getWidth(), (int) leadEl.getHeight(), (int) width, (int) height);
    }

    canvas.scale(imgZoomScl, imgZoomScl);

    if (mLeadArea.hasAbstraction(AreaImage.class)) {
      canvas.translate(leadEl.getWidth() / 2 * imgZoomScl - width / 2, leadEl.getHeight() / 2 * imgZoomScl - height / 2);
    }

    // For a non-empty image lead, the image matrix places the strokes over the visible part of the
    // image, as in the editor.
    if (mLeadArea.hasAbstraction(AreaImage.class)) {
      AreaImage areaImage = mLeadArea.getAbstraction(AreaImage.class);
      if (!areaImage.isEmpty()) {
        float[] leadMatrixArr = new float[9];

        areaImage.getImageMatrix(leadMatrixArr);
        IMatrix leadMatrix = canvas.getGraphics().createMatrix();
        leadMatrix.setValues(leadMatrixArr);

        canvas.concat(leadMatrix);
      }
    }

    canvas.drawBitmap(scaledBitmap, 0, 0, null);
    // The temporary bitmap is destroyed right after use. The cached bitmap itself stays owned by
    // the cache.
    scaledBitmap.destroy();

    canvas.restore();

  }

  /**
   * Returns a copy of x1 post-concatenated with x2, so a point is mapped by x1 first and then by
   * x2. With x1 the inverse inner matrix saved at prepare time and x2 the current inner matrix,
   * this undoes the old inner transform and applies the new one.
   */
  protected IMatrix unitMappingDifferenceMatrix(IMatrix x1, IMatrix x2) {
    IMatrix u_x1x2 = x1.getGraphics().createMatrix();
    u_x1x2.set(x1);
    u_x1x2.postConcat(x2);
    return u_x1x2;
  }

  /**
   * Takes one cache reference and releases it in the finally block. The canvas is moved through
   * the drawing matrix and the lead area matrix into lead-local space and clipped to the lead
   * bounds plus the rotated borders. The current inner transform is then applied, and the bitmap
   * is drawn scaled back by 1/resScaledBitmapScale and shifted past the border and overlay margin.
   */
  protected void renderClipped(final ICanvas canvas, float resolutionScale, int areaAlpha, boolean renderPreview, boolean renderAsOverlay) throws Exception {
    // An overlay pass and a normal pass both reach this method, and only the one that matches the
    // element's mode draws.
    if (renderAsOverlay != mRenderAsOverlay) {
      return;
    }

    DrawingCacheData data = referenceDrawingCache();
    if (data == null) {
      return;
    }

    if (data.resScaledBitmap == null) {
      data.delRef();
      return;
    }

    // When the lead element is forced to draw its empty placeholder, the strokes are hidden, and
    // the reference is released before returning.
    if (mLeadArea != null) {
      AbsRenderElement leadEL = (AbsRenderElement) getLeadElement();
      if (leadEL != null && leadEL.mForceDrawEmptyPlaceholder) {
        data.delRef();
        return;
      }
    }

    // canvas has matrix setup for drawing in engine element space
    try {

      canvas.save();

      canvas.scale(resolutionScale, resolutionScale);

      IPaint bmpLeadPaint = canvas.getGraphics().createPaint();
      bmpLeadPaint.setAntiAlias(true);

      IMatrix drawMatrix;
      // A preview uses the matrices frozen in the cache at prepare time. Otherwise they are
      // recomputed from the live render elements.
      if (renderPreview) {
        drawMatrix = data.drawingMatrix;
      } else {
        drawMatrix = getDrawingMatrix(!renderPreview);
      }

      IMatrix invDrawMatrix = mGraphics.createMatrix();
      drawMatrix.invert(invDrawMatrix);

      IMatrix leadMatrix;
      if (renderPreview) {
        leadMatrix = data.leadAreaMatrix;
      } else {
        leadMatrix = getLeadAreaMatrix(!renderPreview);
      }

      canvas.concat(drawMatrix);
      IMatrix invLeadMatrix = getLeadAreaMatrix(!renderPreview);
      if (renderPreview) {
        canvas.concat(invLeadMatrix);
      } else {
        canvas.concat(leadMatrix);
      }

      // concat matrix for clip rectangle
      final int[] clippingBorders = getClippingBorders(mLeadArea);
      float refRight = 0;
      float boundRight = 0;
      float boundBottom = 0;

      IRenderElement le = getLeadElement();
      if (le != null) {

        // For an image lead, the bounds come from the live element. refRight becomes the original
        // image width when that is known, or else the cached leadImageWidth, and stays at the
        // element width for an empty image.
        if (mLeadArea.hasAbstraction(AreaImage.class) && getLeadElement() != null) {
          RE_Image img = (RE_Image) le;
          boundRight = img.getWidth();
          boundBottom = img.getHeight();
          refRight = boundRight;

          Dimension refLeadDimensions = null;
          boolean imgEmpty = img.isEmpty();
          if (!imgEmpty) {
            refLeadDimensions = img.getOrigImageDimensions();
            if (refLeadDimensions != null) {
              refRight = refLeadDimensions.getWidth();
            } else if (data.leadImageWidth >= 0) {
              refRight = data.leadImageWidth;
            }
          }

        } else if (mLeadArea.hasAbstraction(AreaHtml.class)) {
          RE_Html html = (RE_Html) le;
          boundRight = html.getWidth();
          boundBottom = html.getHeight();
          refRight = boundRight;

        } else {
          // Only image and HTML leads are handled, and any other kind of lead element throws.
          throw new NotYetImplementedException("You added some new kind of entangled areas and didn't update this code :(");
        }
      }

      // A refRight of zero means no usable lead element was found, so the stored area size gives
      // the clip bounds.
      if (refRight == 0) {
        boundRight = mLeadArea.getWidth();
        boundBottom = mLeadArea.getHeight();
      }

      // In a normal pass the strokes are kept inside the lead bounds. In an overlay pass the
      // DIFFERENCE clip keeps only what falls outside, and that part is drawn translucent.
      if (!renderAsOverlay) {
        canvas.clipRect(-clippingBorders[0], -clippingBorders[1], boundRight + clippingBorders[2], boundBottom + clippingBorders[3]);

      } else {

        canvas.clipRect(-clippingBorders[0], -clippingBorders[1], boundRight + clippingBorders[2], boundBottom + clippingBorders[3], IRegion.Op.DIFFERENCE);
      }

      // concat old matrix
      if (renderPreview) {
        invLeadMatrix.invert(invLeadMatrix);
        canvas.concat(invLeadMatrix);
        canvas.concat(leadMatrix);
      }

      if (mLeadArea.hasAbstraction(AreaImage.class)) {
        AreaImage leadAreaImage = mLeadArea.getAbstraction(AreaImage.class);

        RE_Image bufferedImage = (RE_Image) mRenderEngine.getRenderElement(mLeadArea.getId());
        float[] leadMatrixData = new float[9];

        if (bufferedImage == null) {
          leadAreaImage.getImageMatrix(leadMatrixData);
        } else {
          bufferedImage.getInnerImageMatrix(leadMatrixData);
        }

        IMatrix leadAreaInnerMatrix = mGraphics.createMatrix();
        leadAreaInnerMatrix.setValues(leadMatrixData);

        // For a non-empty image, the bitmap was rendered through the inverse of the prepare-time
        // inner matrix, so applying the current inner matrix follows image pans and zooms. For an
        // empty image the bitmap was not inverted, so only the change since prepare is applied.
        if (!leadAreaImage.isEmpty()) {
          canvas.concat(leadAreaInnerMatrix);
        } else if (data.leadInnerMatrix != null) {
          IMatrix uNew_uOldLead = unitMappingDifferenceMatrix(data.leadInnerMatrix, leadAreaInnerMatrix);
          canvas.concat(uNew_uOldLead);
        }
      } else if (mLeadArea.hasAbstraction(AreaHtml.class)) {
        AreaHtml leadAreaHtml = mLeadArea.getAbstraction(AreaHtml.class);
        RE_Html htmlObj = (RE_Html) mRenderEngine.getRenderElement(mLeadArea.getId());

        float[] fm = new float[9];
        if (htmlObj == null) {
          leadAreaHtml.getInnerMatrix(fm);
        } else {
          htmlObj.getInnerMatrix(fm);
        }
        IMatrix htmlAreaInnerMatrix = mGraphics.createMatrix();
        htmlAreaInnerMatrix.setValues(fm);

        // For an HTML lead, only the change in inner matrix since prepare is applied, because the
        // prepare step never concatenated the inverse onto the bitmap canvas.
        if (data.leadInnerMatrix != null) {
          IMatrix uNew_uOldhtml = unitMappingDifferenceMatrix(data.leadInnerMatrix, htmlAreaInnerMatrix);
          canvas.concat(uNew_uOldhtml);
        }
      }

      canvas.scale(1 / data.resScaledBitmapScale, 1 / data.resScaledBitmapScale);
      int usedAlpha;
      // In overlay mode, 0x78 is used even though the outside-only clip is active. The normal
      // alpha applies otherwise, and the paint is left opaque at 0xff.
      if (renderAsOverlay || mRenderAsOverlay) {
        usedAlpha = 0x78;
      } else {
        usedAlpha = getAlpha();
      }

      if (usedAlpha < 0xff) {
        bmpLeadPaint.setAlpha(usedAlpha);
      }

      canvas.translate(-HIGHRES_BORDER - data.overlayMarginX, -HIGHRES_BORDER - data.overlayMarginY);
      canvas.drawBitmap(data.resScaledBitmap, 0, 0, bmpLeadPaint);

      // The second overlay pass restores the canvas and rebuilds the same transform chain with an
      // intersect clip. It then draws the strokes inside the lead bounds at the element's alpha,
      // so the inside looks normal and the outside stays dimmed.
      if (renderAsOverlay) {
        // second pass: the part inside the lead area is drawn with the element's own alpha

        IPaint p = canvas.getGraphics().createPaint();
        p.setAntiAlias(true);

        canvas.restore();
        canvas.save();

        canvas.scale(resolutionScale, resolutionScale);
        canvas.concat(drawMatrix);
        IMatrix overlayLeadMatrix = getLeadAreaMatrix(!renderPreview);
        if (renderPreview) {
          canvas.concat(overlayLeadMatrix);
        } else {
          canvas.concat(leadMatrix);
        }

        canvas.clipRect(-clippingBorders[0], -clippingBorders[1], boundRight + clippingBorders[2], boundBottom + clippingBorders[3]);
        // concat old matrix
        if (renderPreview) {
          overlayLeadMatrix.invert(overlayLeadMatrix);
          canvas.concat(overlayLeadMatrix);
          canvas.concat(leadMatrix);
        }

        if (mLeadArea.hasAbstraction(AreaImage.class)) {
          AreaImage leadAreaImage = mLeadArea.getAbstraction(AreaImage.class);

          RE_Image bufferedImage = (RE_Image) mRenderEngine.getRenderElement(mLeadArea.getId());
          float[] leadMatrixData = new float[9];

          if (bufferedImage == null) {
            leadAreaImage.getImageMatrix(leadMatrixData);
          } else {
            bufferedImage.getInnerImageMatrix(leadMatrixData);
          }

          IMatrix leadAreaInnerMatrix = mGraphics.createMatrix();
          leadAreaInnerMatrix.setValues(leadMatrixData);

          if (!leadAreaImage.isEmpty()) {
            canvas.concat(leadAreaInnerMatrix);
          } else if (data.leadInnerMatrix != null) {
            IMatrix uNew_uOldLead = unitMappingDifferenceMatrix(data.leadInnerMatrix, leadAreaInnerMatrix);
            canvas.concat(uNew_uOldLead);
          }
        } else if (mLeadArea.hasAbstraction(AreaHtml.class)) {
          AreaHtml leadAreaHtml = mLeadArea.getAbstraction(AreaHtml.class);
          RE_Html htmlObj = (RE_Html) mRenderEngine.getRenderElement(mLeadArea.getId());

          float[] fm = new float[9];
          if (htmlObj == null) {
            leadAreaHtml.getInnerMatrix(fm);
          } else {
            htmlObj.getInnerMatrix(fm);
          }
          IMatrix htmlAreaInnerMatrix = mGraphics.createMatrix();
          htmlAreaInnerMatrix.setValues(fm);

          if (data.leadInnerMatrix != null) {
            IMatrix uNew_uOldhtml = unitMappingDifferenceMatrix(data.leadInnerMatrix, htmlAreaInnerMatrix);
            canvas.concat(uNew_uOldhtml);
          }
        }

        canvas.scale(1 / data.resScaledBitmapScale, 1 / data.resScaledBitmapScale);

        p.setAlpha(getAlpha());
        canvas.translate(-HIGHRES_BORDER - data.overlayMarginX, -HIGHRES_BORDER - data.overlayMarginY);

        canvas.drawBitmap(data.resScaledBitmap, 0, 0, p);
      }
    } finally {

      canvas.restore();
      data.delRef();
    }

  }

  /**
   * Combines, with wrapping int arithmetic, the stroke file id (or "none"), the lead id, whether
   * strokes are loaded, and the lead's content. For an empty image or an HTML lead, the content
   * part is the size and inner matrix bits. For a filled image it is the image id. A change in any
   * of these asks for a new prepare.
   */
  @Override
  protected Integer getPrepareKey(boolean cache, float resolutionScale) {
    String fakeFileID = "none";
    Id drefid = getObject().getFile();
    if (drefid != null) {
      fakeFileID = drefid.toString();
    }

    int key = 1369 + fakeFileID.hashCode();
    key = key * 112;

    if (mLeadArea != null) {
      key += mLeadArea.getId().hashCode();
    } else {
      key += 287454020;
    }
    if (mDrawing != null) {
      key = key * 37 + 1;
    }

    if (mLeadArea != null) {
      if (mLeadArea.hasAbstraction(AreaImage.class)) {
        if (mLeadArea.getAbstraction(AreaImage.class).isEmpty()) {
          key = key * 101;
          key += (int) mLeadArea.getWidth() * 19 + (int) mLeadArea.getHeight() * 17;

          float[] data = new float[9];
          mLeadArea.getAbstraction(AreaImage.class).getImageMatrix(data);
          for (float v : data) {
            key = key * 11 + 3 * Float.floatToIntBits(v);
          }
        } else {
          // Equivalent to key × 137 + 117.
          key = key * 103 + key * 34 + 117;
          key += mLeadArea.getAbstraction(AreaImage.class).getImage().toString().hashCode() * 17;
        }
      } else if (mLeadArea.hasAbstraction(AreaHtml.class)) {
        key = key * 101;
        key += (int) mLeadArea.getWidth() * 19 + (int) mLeadArea.getHeight() * 17;

        float[] data = new float[9];
        mLeadArea.getAbstraction(AreaHtml.class).getInnerMatrix(data);
        for (float v : data) {
          key = key * 11 + 3 * Float.floatToIntBits(v);
        }
      }
    }

    return key;
  }

  /**
   * Starts from the prepare key and mixes in the truncated corners of unitPixel mapped through the
   * live lead area matrix, plus the lead size. For an HTML lead it also mixes in the drawing
   * matrix bits, so a move, zoom or rotation forces a redraw without a new prepare.
   */
  @Override
  protected int getRenderKey() {
    int prevKey = getPrepareKey(isAnimationRunning(), 0F);
    int result = prevKey;
    IMatrix leadMatrix = getLeadAreaMatrix(true);

    float[] poly = new float[6];
    leadMatrix.mapPoints(poly, unitPixel);

    int i = 0;
    while (i < poly.length) {
      int v = (int) poly[i];
      result = (result * 101 >> 7) + v * 13 + 7;
      i += 1;
    }
    if (mLeadArea != null) {
      // The float product is added with a cast back to int, as compound assignment does, so
      // fractional sizes are truncated after the addition.
      result += mLeadArea.getWidth() * 11;
      result += mLeadArea.getHeight() * 17;

      if (mLeadArea.hasAbstraction(AreaHtml.class)) {
        float[] data = new float[9];
        getObject().getDrawingMatrix(data);
        for (float v : data) {
          result = result * 11 + 3 * Float.floatToIntBits(v);
        }
      }
    }

    return result;
  }

  /**
   * Keyed only on the stroke file id and, for a filled image lead, the image id.
   * drawPlaceholderLoading compares it with the key stored in the cache to decide whether the last
   * rasterization can stand in while a new one loads.
   */
  private String generateLowResUpdateKey() {
    int id = getObject().getFile().toString().hashCode();

    int matrixHash = 1127253;
    if (mLeadArea != null) {
      if (mLeadArea.hasAbstraction(AreaImage.class)) {
        AreaImage im = mLeadArea.getAbstraction(AreaImage.class);
        if (!im.isEmpty()) {
          matrixHash = 0x113355 ^ im.getImage().toString().hashCode();
        }
      } else if (mLeadArea.hasAbstraction(AreaHtml.class)) {
        AreaHtml ah = mLeadArea.getAbstraction(AreaHtml.class);
      }
    }

    return "" + (id * 13 + matrixHash * 11);
  }

  /**
   * Returns at once without a lead area. The stroke file is read into a fresh Drawing and
   * rasterized at the pinned resolution, and the new cache replaces the old one under this
   * object's monitor. A failed read is rethrown as an exception wrapping the data source error.
   */
  @Override
  public final void doPrepare(ResScalePinned zoomred, boolean useThreadpool) throws Exception {
    if (mLeadArea == null) {
      return;
    }
    String updaterev = generateLowResUpdateKey();

    synchronized (this) {
      DrawingCacheData cache = mDrawingCache;
    }

    final RDrawing drawing = getObject();
    mDrawing = new Drawing();

    // Synchronizing on the file id object serializes reads that go through the same Id instance.
    synchronized (drawing.getFile()) {
      final Result res = DS.read(mVFSPool, drawing.getFile(), is -> {
        try {
          mDrawing.readFromStream(is);
        } catch (Exception e) {
          return Result.err(DSErr.auto(e));
        }
        return Result.none();
      });
      if (res.isOk()) {
        DrawingCacheData data = createResScaledCache(zoomred.get());
        data.updateKey = updaterev;

        synchronized (this) {
          // The old cache loses its owning reference, and the new one gains one, so its count
          // starts at 1. Renders still holding the old cache keep it alive until their delRef.
          unrefDrawingCache();
          mDrawingCache = data;
          referenceDrawingCache();
          IMatrix matrix = getLeadAreaMatrix(false);
          matrix.mapPoints(mCurrentPoly, unitPixel);

        }
      } else {
        throw new Exception(((DSErr) res.getErr()).asException());
      }
    }
  }

  /**
   * Returns null for an HTML lead or an empty image. Otherwise it decodes the image header through
   * the pool to learn its rotated pixel size.
   */
  ImageInfo getLeadImageInfo() {
    if (!mLeadArea.hasAbstraction(AreaImage.class)) {
      return null;
    }

    AreaImage bufferedImage = mLeadArea.getAbstraction(AreaImage.class);

    if (bufferedImage.isEmpty()) {
      return null;
    }

    return UtilBitmap.decodeInfo(SkiaGraphics.getInstance(), mVFSPool, bufferedImage.getImage()).get();
  }

  /**
   * Picks one scale so the longer side of the reference size reaches the pinned maximum. It then
   * rasterizes the strokes into a bitmap of scaled size plus overlay margins plus a HIGHRES_BORDER
   * on each side, and records the matrices that renderClipped needs to reverse this.
   */
  protected DrawingCacheData createResScaledCache(float newScale) {
    DrawingCacheData d = new DrawingCacheData();

    float wRatio, hRatio;
    int wScaled = 0, hScaled = 0;
    float wOverlay = 0, hOverlay = 0;
    float w, h;

    final ImageInfo leadImageInfo = getLeadImageInfo();

    // Scaling against the decoded image size keeps the strokes at the image's pixel density. For
    // example, with a maximum of 2048 and a 4000×3000 image, the ratios are 0.512 and 0.683, so
    // 0.512 is used and the bitmap is 2048+200 by 1536+200.
    if (leadImageInfo != null) {
      // the image in the lead depends on a dimension and is already decoded in so called image info

      wRatio = (getMaxResPinned().get() * 1.0f) / (d.leadImageWidth = leadImageInfo.getRotatedSize().getWidth());
      hRatio = (getMaxResPinned().get() * 1.0f) / (d.leadImageHeight = leadImageInfo.getRotatedSize().getHeight());

    } else {
      wRatio = (getMaxResPinned().get() * 1.0f) / mLeadArea.getWidth();
      hRatio = (getMaxResPinned().get() * 1.0f) / mLeadArea.getHeight();
    }

    float ratio = Math.min(wRatio, hRatio);

    if (leadImageInfo != null) {
      d.refWidth = leadImageInfo.getRotatedSize().getWidth();
      d.refHeight = leadImageInfo.getRotatedSize().getHeight();
      wScaled = (int) (d.refWidth * ratio);
      hScaled = (int) (d.refHeight * ratio);
    } else {
      d.refWidth = (int) mLeadArea.getWidth();
      d.refHeight = (int) mLeadArea.getHeight();
      wScaled = (int) (d.refWidth * ratio);
      hScaled = (int) (d.refHeight * ratio);
    }

    // Without image info the bitmap gets room outside the lead for overlay strokes, at least 128
    // pixels per side. For example, a 200×100 area at a maximum of 1000 has a ratio of 5, a scaled
    // size of 1000×500 and margins of 500 and 250, so the bitmap is 2200×1200.
    if (leadImageInfo == null) {
      wOverlay = (wScaled * d.overlaySizeRatio - wScaled) / 2;
      hOverlay = (hScaled * d.overlaySizeRatio - hScaled) / 2;
    }

    if (leadImageInfo == null) {
      if (wOverlay < 128) {
        wOverlay = 128;
      }
      if (hOverlay < 128) {
        hOverlay = 128;
      }
    }

    final int[] clippingBorders = getClippingBorders(mLeadArea);
    w = (wScaled + wOverlay * 2);
    h = (hScaled + hOverlay * 2);
    w += HIGHRES_BORDER * 2;
    h += HIGHRES_BORDER * 2;
    IBitmap bmp = mGraphics.createBitmap((int) w, (int) h);

    d.resScaledBitmap = bmp;
    final ICanvas canvas = bmp.getGraphics().createCanvas(bmp);

    // transform into overlay space plus a HIGHRES_BORDER px border
    IMatrix m = canvas.getGraphics().createMatrix();
    m.setTranslate(wOverlay, hOverlay);

    canvas.concat(m);
    canvas.translate(HIGHRES_BORDER, HIGHRES_BORDER);

    canvas.scale(ratio, ratio);

    if (mLeadArea.hasAbstraction(AreaImage.class)) {
      AreaImage bufferedImage = mLeadArea.getAbstraction(AreaImage.class);

      float[] bufferedImageMatrix = new float[9];
      bufferedImage.getImageMatrix(bufferedImageMatrix);

      IRenderElement el = getLeadElement();

      // inverse inner matrix
      final IMatrix leadAreaInnerMatrix = mGraphics.createMatrix();
      leadAreaInnerMatrix.setValues(bufferedImageMatrix);
      leadAreaInnerMatrix.invert(leadAreaInnerMatrix);

      // The stored leadInnerMatrix is the inverse in both branches, but only a non-empty image
      // applies it to the bitmap canvas. renderClipped mirrors this split.
      if (!bufferedImage.isEmpty()) {
        canvas.concat(leadAreaInnerMatrix);
      }
      d.leadInnerMatrix = leadAreaInnerMatrix;
    } else if (mLeadArea.hasAbstraction(AreaHtml.class)) {
      AreaHtml bufferedHtml = mLeadArea.getAbstraction(AreaHtml.class);
      float[] bufferedHtmlMatrix = new float[9];

      bufferedHtml.getInnerMatrix(bufferedHtmlMatrix);
      // inverse inner matrix
      IMatrix htmlAreaInnerMatrix = mGraphics.createMatrix();
      htmlAreaInnerMatrix.setValues(bufferedHtmlMatrix);
      htmlAreaInnerMatrix.invert(htmlAreaInnerMatrix);
      d.leadInnerMatrix = htmlAreaInnerMatrix;
    }

    // inverse lead area matrix
    IMatrix leadMatrix = getLeadAreaMatrix(false);
    leadMatrix.invert(leadMatrix);

    canvas.concat(leadMatrix);

    // and finally render the strokes
    mDrawing.draw(canvas);

    d.overlayMarginX = wOverlay;
    d.overlayMarginY = hOverlay;
    d.resScaledBitmapScale = ratio;
    d.leadAreaMatrix = getLeadAreaMatrix(false);
    d.invLeadAreaMatrix = mGraphics.createMatrix();

    d.leadAreaMatrix.invert(d.invLeadAreaMatrix);

    d.drawingMatrix = getDrawingMatrix(false);
    d.invDrawingMatrix = mGraphics.createMatrix();
    d.drawingMatrix.invert(d.invDrawingMatrix);
    d.leadArea = mLeadArea;

    return d;
  }

  /**
   * Always true while a lead area exists. Without one, a loaded drawing needs high-res only when
   * its zoomed size exceeds the pinned maximum resolution.
   */
  @Override
  protected boolean isHighResNeededSpecific(ResScaleHighRes zoomHighres) {
    if (mLeadArea != null) {
      return true;
    }
    if (mDrawing != null) {
      int ressizeMax = getMaxResPinned().get();
      float zoom = zoomHighres.get();
      return ressizeMax < Math.max(zoom * getWidth(), getHeight() * zoom);
    }

    return false;
  }

  /**
   * Buffer size is the live lead element's size, or the stored area size when none is found, plus
   * a border on each side, times the zoom. For example, a 300×200 lead at zoom 2 gives (300+200)×2
   * by (200+200)×2, so 1000×800.
   */
  @Override
  protected IBitmap createHighResBuffer(HighRes highres, ResScaleHighRes zoom) {
    float zoomval = zoom.get();
    int[] clippingBorders = getClippingBorders(mLeadArea);

    int w = 0;
    int h = 0;

    IRenderElement el = getLeadElement();

    float ressizeheight = 0;
    if (el != null) {
      RE_Image img;
      RE_Html html;
      if (el instanceof RE_Image) {
        img = (RE_Image) el;
        w = (int) img.getWidth();
        ressizeheight = img.getHeight();
      } else if (el instanceof RE_Html) {
        html = (RE_Html) el;
        w = (int) html.getWidth();
        ressizeheight = html.getHeight();
      } else {
        throw new NotYetImplementedException("This code must be updated");
      }

      h = (int) ressizeheight;
    }

    if (w == 0) {
      w = (int) mLeadArea.getWidth();
      h = (int) mLeadArea.getHeight();
    }

    w += HIGHRES_BORDER * 2;
    h += HIGHRES_BORDER * 2;

    return highres.createBuffer((int) (w * zoom.get()), (int) (h * zoom.get()), zoom);
  }

  /**
   * The layout matches createHighResBuffer: zoom, then a HIGHRES_BORDER offset, then the inverse
   * of the live lead area matrix, so the strokes land in lead-local space inside the border.
   */
  @Override
  protected void renderHighResSpecific(final ICanvas canvas, ResScaleHighRes zoom) throws Exception {
    if (mLeadArea == null) {
      return;
    }

    if (mDrawing == null) {
      return;
    }

    canvas.save();

    canvas.scale(zoom.get(), zoom.get());

    int[] clippingBorders = getClippingBorders(mLeadArea);
    canvas.translate(HIGHRES_BORDER, HIGHRES_BORDER);

    IMatrix leadMatrix = canvas.getGraphics().createMatrix();
    IMatrix lm = getLeadAreaMatrix(true);
    leadMatrix.set(lm);
    leadMatrix.invert(leadMatrix);
    canvas.concat(leadMatrix);

    // and finally render the drawing
    mDrawing.draw(canvas);
    canvas.restore();

  }

  /**
   * Replaces result with result × matrix, both read as row-major 3×3. The product is done in
   * doubles so that a chain of several matrices loses less precision than float concatenation
   * would.
   */
  protected void matrixMultD(double[] result, IMatrix matrix) {
    float[] af = new float[9];
    matrix.getValues(af);
    double[] brm = new double[9];
    brm[0] = result[0] * af[0] + result[1] * af[3] + result[2] * af[6];
    brm[1] = result[0] * af[1] + result[1] * af[4] + result[2] * af[7];
    brm[2] = result[0] * af[2] + result[1] * af[5] + result[2] * af[8];
    brm[3] = result[3] * af[0] + result[4] * af[3] + result[5] * af[6];
    brm[4] = result[3] * af[1] + result[4] * af[4] + result[5] * af[7];
    brm[5] = result[3] * af[2] + result[4] * af[5] + result[5] * af[8];
    brm[6] = result[6] * af[0] + result[7] * af[3] + result[8] * af[6];
    brm[7] = result[6] * af[1] + result[7] * af[4] + result[8] * af[7];
    brm[8] = result[6] * af[2] + result[7] * af[5] + result[8] * af[8];

    for (int i = 0; i < 9; i++) {
      result[i] = brm[i];
    }
  }

  /**
   * Same row-major product as the IMatrix overload, for Android matrices.
   */
  protected void matrixMultD(double[] result, Matrix matrix) {
    float[] af = new float[9];
    matrix.getValues(af);
    double[] brm = new double[9];
    brm[0] = result[0] * af[0] + result[1] * af[3] + result[2] * af[6];
    brm[1] = result[0] * af[1] + result[1] * af[4] + result[2] * af[7];
    brm[2] = result[0] * af[2] + result[1] * af[5] + result[2] * af[8];
    brm[3] = result[3] * af[0] + result[4] * af[3] + result[5] * af[6];
    brm[4] = result[3] * af[1] + result[4] * af[4] + result[5] * af[7];
    brm[5] = result[3] * af[2] + result[4] * af[5] + result[5] * af[8];
    brm[6] = result[6] * af[0] + result[7] * af[3] + result[8] * af[6];
    brm[7] = result[6] * af[1] + result[7] * af[4] + result[8] * af[7];
    brm[8] = result[6] * af[2] + result[7] * af[5] + result[8] * af[8];

    for (int i = 0; i < 9; i++) {
      result[i] = brm[i];
    }
  }

  /**
   * Copies the nine doubles of m1 into m2 as floats.
   */
  protected void matrixDF(double[] m1, float[] m2) {
    for (int i = 0; i < 9; i++) {
      m2[i] = (float) m1[i];
    }
  }

  /**
   * Copies the nine floats of m2 into m1 as doubles.
   */
  protected void matrixFD(double[] m1, float[] m2) {
    for (int i = 0; i < 9; i++) {
      m1[i] = m2[i];
    }
  }

  /**
   * Composites the high-res buffer. It skips overlay mode, a missing lead and a lead forced into
   * its placeholder. The drawing and lead matrices, composed in double precision, carry the canvas
   * into lead-local space, which is clipped to the lead bounds plus the rotated borders. The
   * buffer is then scaled from its own pixels down to those bounds.
   */
  @Override
  protected void renderClippedHighResBitmap(ICanvas canvas, float resolutionScale, IBitmap highresBitmap, IPaint paint) {
    if (mLeadArea == null) {
      return;
    }
    if (mRenderAsOverlay) {
      return;
    }

    if (mLeadArea != null) {
      AbsRenderElement leadEL = (AbsRenderElement) getLeadElement();
      if (leadEL != null && leadEL.mForceDrawEmptyPlaceholder) {
        return;
      }
    }

    canvas.save();

    double[] renderMatrix = {1, 0, 0, 0, 1, 0, 0, 0, 1};

    // current canvas matrix
    IMatrix androidDrawMatrix = canvas.getMatrix();

    float[] amatrix = new float[9];
    androidDrawMatrix.getValues(amatrix);

    matrixMultD(renderMatrix, getDrawingMatrix(true)); // (identity * drawM)
    matrixMultD(renderMatrix, getLeadAreaMatrix(true)); // (identity * drawM) * leadM
    // from local space into canvas drawing space
    float[] lm = new float[9];
    matrixDF(renderMatrix, lm);
    IMatrix localToCanvasMatrix = canvas.getGraphics().createMatrix();
    localToCanvasMatrix.setValues(lm);

    canvas.concat(localToCanvasMatrix);

    // clipping rectangle
    final int[] clippingBorders = getClippingBorders(mLeadArea);
    float boundRight = 0;
    float boundBottom = 0;

    IRenderElement el = getLeadElement();
    if (el != null) {
      if (mLeadArea.hasAbstraction(AreaImage.class)) {
        // The element is fetched again by id and cast to the lead's type, and its width and height
        // give the clip bounds.
        RE_Image img = (RE_Image) mRenderEngine.getRenderElement(mLeadArea.getId());
        boundRight = img.getWidth();
        boundBottom = img.getHeight();

      } else if (mLeadArea.hasAbstraction(AreaHtml.class)) {
        RE_Html html = (RE_Html) mRenderEngine.getRenderElement(mLeadArea.getId());
        boundRight = html.getWidth();
        boundBottom = html.getHeight();
      } else {
        throw new NotYetImplementedException("This code needs to be updated");
      }
    } else {
      boundRight = 0;
      boundBottom = 0;
    }

    if (boundRight <= 0) {
      boundRight = mLeadArea.getWidth();
      boundBottom = mLeadArea.getHeight();
    }

    canvas.clipRect(-clippingBorders[0], -clippingBorders[1], round(boundRight) + clippingBorders[2], round(boundBottom) + clippingBorders[3]);

    // undo the resolution scale of the high res buffer
    float invResolutionScale = 1 / resolutionScale;
    canvas.scale(invResolutionScale, invResolutionScale);
    int usedAlpha = getAlpha();
    if (paint == null) {
      paint = canvas.getGraphics().createPaint();
    }
    // Alpha is applied through a colour matrix that scales only the alpha channel. For example, an
    // alpha of 128 scales it by about 0.502.
    if (usedAlpha < 255) {
      ColorMatrix colorMatrix = new ColorMatrix();
      colorMatrix.setScale(1, 1, 1, usedAlpha / 255f);
      paint.setColorFilter(mGraphics.createColorMatrixColorFilter(colorMatrix.getArray()));
    }
    paint.setFilterBitmap(true);

    // Recovers the content width of the buffer by removing the border at buffer scale. For
    // example, a 1400-pixel buffer at resolution scale 2 gives 700 − 200 = 500, and with a bound
    // of 250 the canvas is scaled by 1/2.
    float originalBitMapWidth = (((highresBitmap.getWidth() / resolutionScale) - (HIGHRES_BORDER * 2)));
    float zoomResChange = originalBitMapWidth / boundRight;
    canvas.scale(1 / zoomResChange, 1 / zoomResChange);

    canvas.translate(-HIGHRES_BORDER * resolutionScale, -HIGHRES_BORDER * resolutionScale);

    canvas.drawBitmap(highresBitmap, 0, 0, paint);

    canvas.restore();

  }

  public Area getLeadArea() {
    return mLeadArea;
  }

  /**
   * The visible size is the lead area's, or 1 with no lead area.
   */
  @Override
  protected float getVisibleWidth() {
    if (mLeadArea != null) {
      return mLeadArea.getWidth();
    }
    return 1;
  }

  @Override
  protected float getVisibleHeight() {
    if (mLeadArea != null) {
      return mLeadArea.getHeight();
    }
    return 1;
  }

  /**
   * Maps drawing space back to page space and then into the lead's live outer space, so that the
   * lead element's own border drawing lines up with the lead.
   */
  @Override
  protected void drawBorder(ICanvas canvas, float resolutionScale) {
    IRenderElement leadEl = getLeadElement();
    if (leadEl != null && leadEl instanceof AbsRenderElement) {
      AbsRenderElement element = (AbsRenderElement) leadEl;
      IMatrix leadOuterMatrix = AndroidGraphics.getInstance().convertMatrix(getOuterMatrix(mLeadArea, true));
      Matrix invOuterMatrix = getOuterMatrix(getObject());
      invOuterMatrix.invert(invOuterMatrix);
      canvas.save();
      try {
        canvas.concat(AndroidGraphics.getInstance().convertMatrix(invOuterMatrix));
        canvas.concat(leadOuterMatrix);
        element.drawBorder(canvas, resolutionScale);
      } finally {
        canvas.restore();
      }
    }
  }

  /**
   * One rasterization of the strokes, together with the scale, margins and matrices needed to
   * place it. It is shared between the element and any render in progress through a manual count,
   * and the first delRef that brings the count to zero or below destroys the bitmap.
   */
  static class DrawingCacheData {

    /**
     * With no lead image info, the bitmap covers this many times the scaled lead size on each
     * axis, so half of the extra size becomes the overlay margin on each side.
     */
    static float overlaySizeRatio = 2;

    IBitmap resScaledBitmap;

    IMatrix leadAreaMatrix;

    IMatrix invLeadAreaMatrix;

    IMatrix drawingMatrix;

    IMatrix invDrawingMatrix;

    /**
     * The inverse of the lead's inner image or HTML matrix at prepare time, or null for other lead
     * kinds.
     */
    IMatrix leadInnerMatrix;

    float overlayMarginX = 0;

    float overlayMarginY = 0;

    float resScaledBitmapScale;

    Area leadArea;

    int refWidth = 0; // refwidth of leading image

    int refHeight = 0; // refheight of leading image

    /**
     * Holds the decoded rotated image width, or -1 when no image info was available. renderClipped
     * uses it only when the original image size cannot be read from the live element.
     */
    int leadImageWidth = -1;

    int leadImageHeight = -1;

    String updateKey;

    /**
     * It starts at 0, and doPrepare's referenceDrawingCache raises it to 1 for the element's
     * owning reference.
     */
    int refCount = 0;

    /**
     * Nulls the matrices and key after freeing the bitmap. Renderers that check resScaledBitmap
     * for null then skip a destroyed cache.
     */
    void destroy() {
      if (resScaledBitmap != null) {
        resScaledBitmap.destroy();
      }
      resScaledBitmap = null;
      resScaledBitmapScale = -1;
      invDrawingMatrix = drawingMatrix = null;
      invLeadAreaMatrix = leadAreaMatrix = null;
      updateKey = null;
    }

    synchronized void addRef() {
      refCount++;
    }

    /**
     * Returns the count after decrementing, so unrefDrawingCache can tell when the field should
     * drop the cache.
     */
    synchronized int delRef() {
      refCount--;

      if (refCount <= 0) {
        destroy();
      }
      return refCount;
    }
  }

  @Override
  public void addClipRect(ICanvas canvas, IRegion.Op theOp) {

  }

  /**
   * Nothing is drawn for empty or error placeholders, so a drawing with no content shows nothing.
   */
  @Override
  protected void drawPlaceholderEmpty(ICanvas canvas, float width, float height, float resolutionScale) {

  }

  @Override
  protected void drawPlaceholderError(ICanvas canvas, float resolutionScale) {

  }

  @Override
  protected boolean shouldDoPrepareAsUpdate() {
    return false;
  }

  /**
   * Reports a transparent buffer, because strokes cover only part of the bitmap and the content
   * underneath must show through.
   */
  @Override
  public boolean isRenderBufferTransparent() {
    return true;
  }

  /**
   * The current prepared cache. It is swapped and referenced only under this object's monitor, and
   * it carries the element's own reference until unrefDrawingCache releases it.
   */
  DrawingCacheData mDrawingCache;

}
