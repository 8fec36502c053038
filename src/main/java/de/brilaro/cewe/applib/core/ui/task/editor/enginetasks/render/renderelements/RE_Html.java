/*
 * Renders an HTML render object by laying out and painting its markup into a bitmap, draws a grey
 * placeholder with text when the object is empty, and animates its inner matrix against swap
 * elements. doPrepare builds a RenderBuffer: the markup is parsed once per MD5 hash into the
 * shared DOM cache, laid out at element size, painted on a CPU Skia canvas scaled by the
 * resolution factor, then copied into a bitmap of the element's graphics. renderClipped draws that
 * bitmap back at display scale while holding a reference, so replacing or destroying the buffer
 * frees the bitmap only after the last draw releases it.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import android.graphics.Color;

import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IRegion;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.task.editor.draw.DrawController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.ppm.PPMRObject;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.model.RHTML;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.core.io.UtilHash;
import de.brilaro.html.HTMLEngine;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.util.HashMap;

import org.w3c.dom.Document;

public class RE_Html extends AbsRenderElement<RHTML> {
	private ITypeface mTypefaceHandwriting;
	/**
	 * Parsed DOM documents keyed by the MD5 of their markup, supplied by the caller; entries are
	 * added here but never removed.
	 */
	private final HashMap<String,Document> mCache;
	/**
	 * When true, getResScalePinned defers to the base class; when false it pins the last
	 * resolution factor.
	 */
	private boolean mFixedMaxRes = true;
	/**
	 * Nine-value inner matrix of this element's own target state, allocated lazily in
	 * resetAnimations and reused per frame.
	 */
	private float[] mAnimInnerMatrix;
	/**
	 * Start inner matrix taken from the previous swap element; null when none could be determined.
	 */
	private float[] mAnimInnerMatrixPrevElem;
	/**
	 * Current buffer, read and replaced only under this element's monitor; the field itself holds
	 * one reference.
	 */
	private RenderBuffer mRenderbuffer;
	/**
	 * Placeholder texts; a null signature means only the text line is drawn.
	 */
	private final String mEmptyStringText, mEmptyStringSignature;

	private static final boolean DEBUG_DRAW_WITH_ANDROID_CANVAS = false;

	private CWProject<? extends ProjectDocument> mProject;
	private AreaHelper mAreaHelper;
	
	/**
	 * Non-null when the object's area carries entangled-set markers; it suppresses the empty
	 * placeholder.
	 */
	private Area mEntangledArea;

	private int mPaintPlaceholderLoadingStrokeWidth;

	public RE_Html(IGraphics mGraphics, ImageCache mImageCache, RHTML mObject, HashMap<String,Document> cache, String emptyText, String emptySignature, CWProject<? extends ProjectDocument> project, boolean fixedMaxRes) {
		super(mGraphics, mImageCache, mObject, project.getDSPool());
		mCache=cache;
		mProject = project;
		mAreaHelper = AreaHelper.CreateWithProject(mProject);
		mEmptyStringText=emptyText;
		mEmptyStringSignature = emptySignature;
		mFixedMaxRes = fixedMaxRes;
		mPaintPlaceholderLoadingStrokeWidth = UIProperties.dipToPix(1);


		// Handwriting typeface used only for the signature line of the placeholder.
		mTypefaceHandwriting = mGraphics.getFontManager().getFontFamily("Palmer").getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT);

		// Runs last so the entangled state reflects the initial render object.
		updateEntangledAreas();
	}

	@Override
	public void addClipRect(ICanvas canvas, IRegion.Op op) {
		final UtilWDYPPM.Orientation elemOrientation = UtilWDYPPM.Orientation.getOrientation((int) (getRotation() + getPrjRot()));
		boolean rotated = UtilWDYPPM.Orientation.isWidthHeightSwapped(elemOrientation);
		float w = getWidth();
		float h = getHeight();

		IMatrix orig = canvas.getMatrix();

		// Rotation pivot is the centre of the rounded size, relative to the translated origin.
		float cx = round(getWidth()) / 2;
		float cy = round(getHeight()) / 2;

		canvas.translate(round(getLeft()), round(getTop()));
		canvas.rotate(getRotation(), cx, cy);
		RectF r = new RectF(0, 0, w, h);
		// Clips the element's rotated box inset by one pixel on every side.
		canvas.clipRect(r.left + 1, r.top + 1, r.right - 1, r.bottom - 1, op);
		// Restores the matrix so only the clip outlives this call.
		canvas.setMatrix(orig);
	}

	@Override
	public void updateEntangledAreas() {
		mEntangledArea = null;

		// Any exception (an object that is not a PPMRObject, a missing area or marker set) leaves
		// mEntangledArea null.
		try {
			if (((PPMRObject) getObject()).getArea().getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).getSize() > 0) {
				mEntangledArea = ((PPMRObject) getObject()).getArea();
			}
		} catch (Exception e) {
            // nothing
        }
	}

	@Override
	public void updateRenderObject(RHTML obj) {
		super.updateRenderObject(obj);
		updateEntangledAreas();
	}

	@Override
	protected void drawPlaceholderEmpty(ICanvas canvas, float elemRot, float canvasWidth, float canvasHeight) {
		if(!isEmpty()) {
			return;
		}

		if (mEntangledArea != null) return;

		// Fill alpha used when the element is translucent; 196 equals the alpha byte 0xc4 of
		// borderColor.
		final float previewAlpha = 196;

		final int borderColor = 0xc4c4c4c4;

		IPaint p = mGraphics.createPaint();

		p.setStyle(IPaint.Style.FILL);
		p.setAntiAlias(true);

		p.setColor(borderColor);
		// Element alpha as a 0..1 fraction times the remaining content opacity; e.g. alpha 128 and
		// content alpha 0 give about 128, so the fill alpha becomes 196*128/255, about 98.
		final float elemAlpha = ((float)getAlpha() / (float)255) * (255 - getAlphaContent());
		if(elemAlpha < 255) {
			p.setAlpha((int) (previewAlpha * (elemAlpha / (float)255)));
		}

		canvas.drawRect(0, 0, canvasWidth, canvasHeight, p);

		final float margin = UIProperties.GetMargin();
		final float doubleMargin = margin*2;

		float defaultTextSize = UIProperties.dipToPix(80);

		final float minTextSize = UIProperties.dipToPix(8);

		// Starts at 80dp but never taller than the canvas.
		float currentTextSize = Math.min(defaultTextSize, canvasHeight);

		p.setTextSize(currentTextSize);

		float widthNeeded = p.measureText(mEmptyStringText) + doubleMargin;

		float heightNeeded = currentTextSize;
		// With a signature the block needs two lines, a double margin and a third of the text size
		// between them.
		if(mEmptyStringSignature != null) heightNeeded = heightNeeded + currentTextSize + doubleMargin + (currentTextSize/3);

		final UtilWDYPPM.Orientation elemOrientation;
		if (getObject().isFixedAutoRotation()) {
			elemOrientation = UtilWDYPPM.Orientation.DEFAULT;
		} else {
			elemOrientation = UtilWDYPPM.Orientation.getOrientation((int) (getRotation() + getPrjRot()));
		}
		final float availableElementWidth;
		final float availableElementHeight;
		// For swapped orientations the available box is transposed, because the text is later
		// drawn rotated back to upright.
		if (UtilWDYPPM.Orientation.isWidthHeightSwapped(elemOrientation)) {
			//intended. not an error
			availableElementWidth = canvasHeight;
			availableElementHeight = UtilWDYPPM.Orientation.isWidthHeightSwapped(elemOrientation) ? canvasWidth : canvasHeight;
		} else {
			availableElementWidth = canvasWidth;
			availableElementHeight = UtilWDYPPM.Orientation.isWidthHeightSwapped(elemOrientation) ? canvasWidth : canvasHeight;
		}

		// Stays 0 until the single-line layout is chosen, so it only constrains that layout.
		float separatedWidthNeeded = 0;
		// Shrinks the text by 2 px per pass until text, signature and height fit; e.g. a 50 px
		// high canvas starts at 50 and tries 48, 46 and so on.
		while(true) {
			if (widthNeeded <= availableElementWidth &&
					(mEmptyStringSignature == null || p.measureText(mEmptyStringSignature) + doubleMargin <= availableElementWidth) &&
					heightNeeded <= availableElementHeight && separatedWidthNeeded <= availableElementWidth) {
				break;
			}

			// Once the size reaches 0 nothing fits, so only the grey fill remains.
			if (currentTextSize <= 0) return;
			currentTextSize = currentTextSize - 2;
			p.setTextSize(currentTextSize);

			// Below the minimum size text and signature share one line as "text & signature";
			// widthNeeded then covers the text part plus one margin and separatedWidthNeeded the
			// whole line.
			if (currentTextSize < minTextSize) {
				// text and signature are placed on a single line
				widthNeeded = p.measureText(mEmptyStringText + " & ") + margin;
				separatedWidthNeeded = mEmptyStringSignature == null ? widthNeeded : p.measureText(mEmptyStringSignature) + widthNeeded + margin;
                heightNeeded = currentTextSize;
			} else {
				widthNeeded = p.measureText(mEmptyStringText) + doubleMargin;
				heightNeeded = mEmptyStringSignature == null ? currentTextSize : currentTextSize + currentTextSize + doubleMargin + (currentTextSize / 3);
			}
		}

		// Text is opaque black unless the element itself is translucent.
		p.setColor(0xff000000);
		if(elemAlpha < 255) {
			p.setAlpha((int) elemAlpha);
		}

		// Counter-rotates around the canvas centre so the placeholder text reads upright whatever
		// the element's orientation.
		if (UtilWDYPPM.Orientation.getRotation(elemOrientation) != 0) {
			canvas.save();
			canvas.rotate(-UtilWDYPPM.Orientation.getRotation(elemOrientation), canvasWidth / 2, canvasHeight / 2);
			drawEmptyPlaceholderString(canvas, canvasWidth, canvasHeight, widthNeeded, currentTextSize, p, minTextSize);
			canvas.restore();
		} else {
			drawEmptyPlaceholderString(canvas, canvasWidth, canvasHeight, widthNeeded, currentTextSize, p, minTextSize);
		}
	}

	/**
	 * Picks one of three layouts: two lines (text above the centre, handwritten signature below)
	 * when drawing is supported, a signature exists and the size is above the minimum; one shared
	 * line when the size has dropped to or below it; otherwise the text alone, centred.
	 */
	private void drawEmptyPlaceholderString(ICanvas canvas, float canvasWidth, float canvasHeight, float widthNeeded, float currentTextSize, IPaint p, float minTextSize) {
		final float margin = UIProperties.GetMargin();
		final boolean drawingSupported = DrawController.isDrawingSupported();

		if(drawingSupported && mEmptyStringSignature != null && currentTextSize > minTextSize) {
			String str = mEmptyStringText;
			// widthNeeded includes a double margin, so subtracting half of it and adding one
			// margin centres the text itself.
			canvas.drawText(str, canvasWidth/2 - widthNeeded/2 + margin, canvasHeight/2 - currentTextSize/3, p);

			// The paint is shared, so the signature is measured and drawn with the handwriting
			// face.
			p.setTypeface(mTypefaceHandwriting);

			float signatureWidth = p.measureText(mEmptyStringSignature) + margin*2;

			canvas.drawText(mEmptyStringSignature, canvasWidth/2 - signatureWidth/2 + margin, canvasHeight/2 + currentTextSize, p);
		} else if (drawingSupported && mEmptyStringSignature != null) {
			final float signatureWidth = p.measureText(mEmptyStringSignature) + margin;
			final float totalWidth = signatureWidth + widthNeeded;
			final float left = canvasWidth / 2 - totalWidth / 2;
			// Offsetting the baseline by a third of the text size roughly centres the glyphs
			// vertically.
			final float baseline = canvasHeight / 2 + currentTextSize / 3;
			canvas.drawText(mEmptyStringText + " & ", left + margin, baseline, p);
			p.setTypeface(mTypefaceHandwriting);
			// The signature starts where the "text & " part plus its margin ends.
			canvas.drawText(mEmptyStringSignature, left + widthNeeded, baseline, p);
		} else {
			canvas.drawText(mEmptyStringText, canvasWidth /2 - widthNeeded/2 + margin, canvasHeight/2 + currentTextSize/3, p);
		}
	}

	@Override
	protected void renderClipped(ICanvas canvas, float scale, int alpha) throws Exception {
		// Takes a reference so a concurrent setRenderbuffer or destroy cannot free the bitmap
		// mid-draw; the finally block releases it.
		RenderBuffer cur = refRenderBuffer();
		if(cur == null)
			return;
		IPaint p = null;
		try {
			// A paint is needed only for partial alpha; a null paint draws the bitmap unchanged.
			if(alpha < 255) {
				p = createPaint();
				p.setAlpha(alpha);
			}
			// The bitmap holds resScale times the element size; e.g. scale 2 with resScale 4 draws
			// at 0.5, giving twice the element size.
			scale = scale / cur.resScale;

			canvas.scale(scale, scale);

			canvas.drawBitmap(cur.bitmap, 0, 0, p);
		} finally {
			cur.delRef();
		}
	}

	private RenderBuffer createRenderBuffer(float resFactor) throws Exception {
		final IGraphics cpuGraphics = SkiaGraphics.getInstance();

		final float targetBufferWidth = getWidth();
		final float targetBufferHeight = getHeight();
		// Buffer size is truncated; e.g. width 100.7 at factor 2 yields 201 pixels.
		int bufferWidthRaw = (int) (targetBufferWidth * resFactor);
		int bufferHeightRaw = (int) (targetBufferHeight * resFactor);
		final int bgcolor = getObject().getBackgroundColor();
		//get markup
		final String markup = getObject().getMarkup();
		//get hash
		final String idStr = UtilHash.getMD5(markup);

		RenderBuffer renderBuffer = new RenderBuffer();

		IBitmap bufferCPU = cpuGraphics.createBitmap(bufferWidthRaw, bufferHeightRaw);

		renderBuffer.bgColor = bgcolor;

		// The background is filled only when its alpha is non-zero; the colour is recomposed from
		// its channels first.
		if(Color.alpha(bgcolor) > 0) {
			int tAlpha = (int) (((float) Color.alpha(bgcolor) / 255f) * 255);
			int tRed = Color.red(bgcolor);
			int tGreen = Color.green(bgcolor);
			int tBlue = Color.blue(bgcolor);
			int c = Color.argb(tAlpha, tRed, tGreen, tBlue);
			bufferCPU.eraseColor(c);
		}

		renderBuffer.bitmap = mGraphics.createBitmap(bufferWidthRaw, bufferHeightRaw);
		renderBuffer.resScale=resFactor;
		renderBuffer.contentHash=idStr;

		// A fresh engine is built per buffer; only the parsed document is reused.
		final HTMLEngine r = new HTMLEngine(cpuGraphics);
		//get from cache
		Document doc = mCache.get(idStr);

		//if not existent
		if(doc == null) {
			doc = XMLHelper.load(markup);
			mCache.put(idStr, doc);
		}
		r.buildRenderTree(doc);
		// Layout happens in element units; the canvas scale applied below brings painting to
		// buffer resolution.
		r.layoutRenderTree(targetBufferWidth, targetBufferHeight);
		final ICanvas bufferCanvasCPU = cpuGraphics.createCanvas(bufferCPU);

		bufferCanvasCPU.save();
		bufferCanvasCPU.scale(resFactor, resFactor);
		r.paintRenderTree(bufferCanvasCPU);

		bufferCanvasCPU.restore();

		// Painting uses the CPU Skia bitmap, which is copied into the element's graphics bitmap
		// and then destroyed.
		UtilBitmap.copy(bufferCPU, renderBuffer.bitmap);

		bufferCPU.destroy();

		// Keyed from the real bitmap size so it matches getPrepareKey when the truncated sizes
		// agree.
		renderBuffer.calcKey();
		return renderBuffer;

	}

	/**
	 * Draws nothing as an overlay.
	 */
	@Override
	protected void renderAsOverlay(ICanvas canvas, float scale) throws Exception {

	}

	@Override
	protected boolean shouldDoPrepareAsUpdate() {
		return true;
	}

	@Override
	protected void doPrepare(ResScalePinned res, boolean reportProgress) throws Exception {
		super.doPrepare(res, reportProgress);
		// Built at the pinned resolution; setRenderbuffer releases the previous buffer.
		RenderBuffer renderBuffer = createRenderBuffer(res.get());
		setRenderbuffer(renderBuffer);
	}


	@Override
	protected Integer getPrepareKey(boolean prepareAsUpdate, float resFactor) {
		final String idStr = UtilHash.getMD5(getObject().getMarkup());
		// Same formula as RenderBuffer.calcKey, so any change of markup, size, resolution or
		// background yields a new key; prepareAsUpdate does not affect it.
		return RenderBuffer.calcKey((int)(getWidth() * resFactor), (int)(getHeight() * resFactor), idStr, resFactor, getObject().getBackgroundColor());
	}
	
	@Override
	protected void doDestroy() {
		synchronized (this) {
			super.doDestroy();
		}
		// Drops the element's own reference; the bitmap is freed once no draw still holds one.
		setRenderbuffer(null);
	}

	@Override
	protected boolean isBufferInvalidationAsynchronousSpecific() {
		// Returns false, so the buffer is invalidated at once and no stale buffer is kept for
		// reuse.
		return false;	//invalidate renderbuffer immediately, never keep deprecated renderbuffer for reuse
	}

	@Override
	protected boolean isBufferingNeeded() {
		// Returns false; the element draws its own RenderBuffer instead.
		return false;
	}
	
	@Override
	protected int getRenderKey() {
		int i = super.getRenderKey();
		// Markup hash and background are mixed in only for non-empty objects, so every empty state
		// shares the base key.
		if(isEmpty()==false) {
			final String rs = getObject().getMarkup();
			if(rs!=null) {
				i*=37;
				i+=rs.hashCode();
			}
			i+=(getObject().getBackgroundColor()>>3 ^ getObject().getBackgroundColor()<<7)*37;
		}
		return i;
	}

	/**
	 * Reference-counted bitmap plus the values its key was built from; the count starts at 0,
	 * setRenderbuffer adds the owner's reference and each refRenderBuffer adds one more.
	 */
	private static class RenderBuffer {
		IBitmap bitmap;
		float resScale;
		String contentHash;
		int prepareKey;
		int bgColor;
		int refcount = 0;

		/**
		 * Mixes sizes, content hash, resScale bits and background with shifts and XORs; int
		 * overflow simply wraps.
		 */
		static int calcKey(int totalWidth, int totalHeight, String contentHash, float resScale, int bgColor) {
			int k;
			k = totalWidth * 13 + totalHeight * 71;
			k=(k>>3 ^ k<<7) ^ contentHash.hashCode();
			k=(k>>3 ^ k<<7) ^ Float.floatToIntBits(resScale)*11137;
			k=k ^ bgColor*113;
			return k;
		}

		void calcKey() {
			prepareKey = calcKey(bitmap.getWidth(), bitmap.getHeight(), contentHash, resScale,bgColor);
		}

		synchronized void addRef() {
			refcount++;
		}

		/**
		 * Destroys the bitmap when the count falls to 0 or below; the bitmap field is not cleared.
		 */
		synchronized void delRef() {
			--refcount;
			if (refcount <= 0) {
				destroy();
			}
		}

		void destroy() {
			if(bitmap!=null)
				bitmap.destroy();
		}
	}

	@Override
	protected MaxResPinned getMaxResPinned() {
		// Caps the maximum resolution at 1024.
		return new MaxResPinned(1024);
	}

	@Override
	public void resetAnimations() {
		// Allocates the nine-value matrix on first use, then snaps the animation to the object's
		// current state.
		if(mAnimInnerMatrix==null) {
			mAnimInnerMatrix = new float[9];
		}
		RHTML ref = getObject();
		ref.getInnerMatrix(mAnimInnerMatrix);
		getAnimation().set(ref.getLeft(),ref.getTop(),ref.getWidth(),ref.getHeight(),ref.getRotation(), mAnimInnerMatrix);
	}

	@Override
	public void onSetSwapRenderElement(ISwapElement e) {
		AreaDrawing previousAreaDrawing = null;

		try {
			// Searches the areas entangled with this element's area for one with a drawing; any
			// failure leaves none found, so no start matrix is used.
			for(Area a : mAreaHelper.getAllEntangledAreas(((ProjectDocument)mProject.getModel().get()).getArea(this.getId()))) {
				if(a.hasAbstraction(AreaDrawing.class)) {
					previousAreaDrawing = a.getAbstraction(AreaDrawing.class);
					break;
				}
			}
		} catch(Throwable th) {
            // nothing
		}

		if (previousAreaDrawing == null) {
			mAnimInnerMatrixPrevElem = null;
			return;
		}

		// For a render element the start matrix is derived between the previous drawing and the
		// next area; otherwise the own inner matrix is pre-scaled by the smaller size ratio, e.g.
		// swap 50x40 against own 100x100 gives 0.4.
		if (e instanceof IRenderElement) {
			Area nextArea = ((ProjectDocument)mProject.getModel().get()).getArea(((IRenderElement)e).getId());
			if (nextArea == null) {
				mAnimInnerMatrixPrevElem = null;
				return;
			}

			mAnimInnerMatrixPrevElem = mAreaHelper.findIMatrix(previousAreaDrawing, nextArea);
		} else {
			mAnimInnerMatrixPrevElem = new float[9];
			float scaleX = e.getSwapWidth() / getWidth();
			float scaleY = e.getSwapHeight() / getHeight();
			float scale = Math.min(scaleX,scaleY);
			IMatrix scaleMatrix = mGraphics.createMatrix();
			scaleMatrix.setScale(scale, scale);

			IMatrix tm = mGraphics.createMatrix();
			getObject().getInnerMatrix(mAnimInnerMatrixPrevElem);
			tm.setValues(mAnimInnerMatrixPrevElem);
			scaleMatrix.preConcat(tm);
			scaleMatrix.getValues(mAnimInnerMatrixPrevElem);
		}
	}

	@Override
	protected void computeAnimationFrame(RenderElementAnimation a, ISwapElement prev) {
		// With a previous element, frames interpolate from its swap geometry and alpha; a missing
		// start matrix is borrowed from its swap holder, which must be an RE_Html.
		if(prev!=null) {
			if(mAnimInnerMatrixPrevElem==null) {
				//this we try to implement a smooth preview when a stack element backs the swap elem
				RE_Html rimg = (RE_Html) prev.getSwapHolder();
				if(rimg!=null) {
					mAnimInnerMatrixPrevElem = new float[9];
					rimg.getInnerMatrix(mAnimInnerMatrixPrevElem);
				}
			}
			a.computeFrame(prev.getSwapLeft(),prev.getSwapTop(),prev.getSwapWidth(),prev.getSwapHeight(),prev.getSwapRotation(),prev.getSwapAlpha(), mAnimInnerMatrixPrevElem);
		} else {
			RHTML ref = getObject();
			ref.getInnerMatrix(mAnimInnerMatrix);
			a.computeFrame(ref.getLeft(),ref.getTop(),ref.getWidth(),ref.getHeight(),ref.getRotation(), getTargetAlpha(), mAnimInnerMatrix);
		}
	}

	@Override
	protected boolean hasAnimationStopped(RenderElementAnimation anim, ISwapElement prev) {
		// Mirrors computeAnimationFrame so stop detection uses the same start and target values.
		if(prev!=null) {
			if(mAnimInnerMatrixPrevElem==null) {
				//this we try to implement a smooth preview when a stack element backs the swap elem
				RE_Html prh = (RE_Html) prev.getSwapHolder();
				if(prh!=null) {
					mAnimInnerMatrixPrevElem = new float[9];
					prh.getInnerMatrix(mAnimInnerMatrixPrevElem);
				}
			}
			return anim.hasStopped(prev.getSwapLeft(),prev.getSwapTop(),prev.getSwapWidth(),prev.getSwapHeight(),prev.getSwapRotation(),prev.getSwapAlpha(), mAnimInnerMatrixPrevElem);
		} else {
			RHTML ref = getObject();
			ref.getInnerMatrix(mAnimInnerMatrix);
			return anim.hasStopped(ref.getLeft(),ref.getTop(),ref.getWidth(),ref.getHeight(),ref.getRotation(), getTargetAlpha(), mAnimInnerMatrix);
		}
	}

	public final void getInnerMatrix(float[] values) {
		// Copies the animated matrix while animations run; without one it falls back to the
		// object's matrix, so values must hold at least as many entries as that matrix.
		if(isAnimationsEnabled()) {
			RenderElementAnimation anim = getAnimation();
			float[] m = anim.getInnerMatrix();
			if(m==null) {
				RHTML ref = getObject();
				ref.getInnerMatrix(values);
				return;
			}
			for(int i=0;i<m.length;++i)
				values[i]=m[i];
			return;
		}
		RHTML ref = getObject();
		ref.getInnerMatrix(values);
	}

	@Override
	public float getPreviewAspectRatio() {
		// Float division: a zero height gives Infinity or NaN rather than an exception.
		return getObject().getWidth() / getObject().getHeight();
	}

	@Override
	public boolean isRenderBufferTransparent() {
		return true;
	}

	/**
	 * Reading the field and adding the reference happen under the same lock as setRenderbuffer, so
	 * the buffer cannot be released in between.
	 */
	synchronized RenderBuffer refRenderBuffer() {
		RenderBuffer r = mRenderbuffer;
		if(r==null)
			return null;
		r.addRef();
		return r;
	}

	/**
	 * Releases the old buffer before storing the new one; null clears it.
	 */
	synchronized void setRenderbuffer(RenderBuffer b) {
		if(mRenderbuffer!=null) {
			mRenderbuffer.delRef();
		}
		mRenderbuffer = b;
		if(mRenderbuffer!=null) {
			mRenderbuffer.addRef();
		}

	}

	@Override
	protected ResScalePinned getResScalePinned(float lastResFactor) {
		if(mFixedMaxRes)
			return super.getResScalePinned(lastResFactor);
		// Keeps the last resolution factor instead of the base class's choice.
		return new ResScalePinned(lastResFactor);
	}

}
