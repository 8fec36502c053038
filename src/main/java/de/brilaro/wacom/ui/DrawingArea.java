/*
 * Shows a GLSurfaceView inside a RelativeLayout and draws live ink strokes with the Wacom ink
 * library on the GL thread. Touch events are copied and queued in controlQueue. Each onDrawFrame
 * first runs the queued work, including buildPath, then draws the background, the committed
 * drawing and the stroke in progress into the view layer. When a stroke ends, its path becomes a
 * Boundary, which is converted to Curves and added to the Drawing. The Drawing is then redrawn
 * into drawingBitmap and uploaded into drawingLayer by another queued runnable. Undo and redo move
 * Strokes between the Drawing and removedStrokes under the drawing's lock.
 */
package de.brilaro.wacom.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.wacom.ink.boundary.Boundary;
import com.wacom.ink.boundary.BoundaryBuilder;
import com.wacom.ink.path.PathBuilder;
import com.wacom.ink.path.PathBuilder.PropertyFunction;
import com.wacom.ink.path.PathBuilder.PropertyName;
import com.wacom.ink.path.PathUtils;
import com.wacom.ink.path.PathUtils.Phase;
import com.wacom.ink.path.SpeedPathBuilder;
import com.wacom.ink.rasterization.BlendMode;
import com.wacom.ink.rasterization.InkCanvas;
import com.wacom.ink.rasterization.Layer;
import com.wacom.ink.rasterization.SolidColorBrush;
import com.wacom.ink.rasterization.StrokeBrush;
import com.wacom.ink.rasterization.StrokePaint;
import com.wacom.ink.rasterization.StrokeRenderer;
import com.wacom.ink.smooth.MultiChannelSmoothener;
import com.wacom.ink.smooth.MultiChannelSmoothener.SmoothingResult;

import de.brilaro.wacom.model.Curve;
import de.brilaro.wacom.model.Drawing;
import de.brilaro.wacom.model.PenSettings;
import de.brilaro.wacom.model.Stroke;
import de.brilaro.wdg.android.AndroidCanvas;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * Implementation of the drawing canvas, and the main entry point for handling input.
 */
class DrawingArea implements IDrawingArea {
	/**
	 * Root view returned by getMainView; the only child added to it is the GL surface view.
	 */
	private RelativeLayout mainLayout;
	private GLSurfaceView drawingArea;
	private Context context;
	/**
	 * Pen for the stroke in progress. It is replaced by the toolbar's settings on each ACTION_DOWN
	 * when a toolbar exists, and the render thread reads its color and eraser flag every frame.
	 */
	private PenSettings currentPen = new PenSettings();
	private StrokePaint strokePaint;
	private InkCanvas inkCanvas;
	private StrokeBrush strokeBrush;
	/**
	 * backgroundLayer holds the loaded background bitmap, drawingLayer holds the committed strokes
	 * uploaded from drawingBitmap, tempLayer holds the non-eraser stroke in progress, and
	 * viewLayer is the on-screen target they are composited into.
	 */
	private Layer backgroundLayer;
	private Layer drawingLayer;
	private Layer viewLayer;
	private Layer tempLayer;
	/**
	 * Replaced after every finished stroke and on every surface change; the render thread reads
	 * its buffers under the lock on this.
	 */
	private SpeedPathBuilder pathBuilder;
	private MultiChannelSmoothener smoothener;
	private StrokeRenderer strokeRenderer;
	private EGLDisplay eglDisplay;
	/**
	 * CPU raster of every committed stroke; it is also the monitor that guards its redraw and its
	 * upload to drawingLayer.
	 */
	private Bitmap drawingBitmap;
	private DrawingToolbar drawingToolbar = null;
	private Drawing currentDrawing;
	/**
	 * Recomputed each frame from currentPen; chooses whether the live stroke goes to tempLayer or
	 * erases straight from drawingLayer.
	 */
	private boolean strokeErasing;
	private boolean doSmoothing = true;
	private boolean smoothAll = false;
	/**
	 * Floats per path point; it sets the number of smoothener channels.
	 */
	private int pathStride;
	private volatile boolean waitForFrame = false;

	/**
	 * Work that must run on the GL thread. It is touched only under its own lock and drained at
	 * the start of each frame.
	 */
	private LinkedList<Runnable> controlQueue = new LinkedList<Runnable>();

	public DrawingArea(Context context, DrawingToolbar drawingToolbar) {
		this(context, new Drawing(), drawingToolbar);
	}

	public DrawingArea(Context context, Drawing drawing, DrawingToolbar drawingToolbar) {
		this.context = context;
		this.drawingToolbar = drawingToolbar;
		currentDrawing = drawing;
		// A null drawing is replaced with an empty one, so currentDrawing is never null
		// afterwards.
		if (currentDrawing == null)
			currentDrawing = new Drawing();

		// undoer is already set here because field initializers run before the constructor body.
		if (drawingToolbar != null)
			drawingToolbar.setStrokeModifierInterface(undoer);

		mainLayout = new RelativeLayout(context);
		LayoutParams mainParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mainLayout.setLayoutParams(mainParams);

		drawingArea = new GLSurfaceView(context);

		// Built here so pathStride is known before the smoothener is sized; createResources builds
		// it again for the GL surface.
		pathBuilder = createPathBuilder();
		pathStride = pathBuilder.getStride();

		smoothener = new MultiChannelSmoothener(pathStride);
		// All channels are turned off, then only channel 2 is turned back on. With a stride of 3
		// this matches the state setSmoothAll(false) restores.
		for (int i = 0; i < pathStride; i++) {
			smoothener.disableChannel(i);
		}
		smoothener.enableChannel(2);

		mainLayout.addView(drawingArea, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// GL initialization
		drawingArea.setEGLContextClientVersion(2);
		// Asks for a GLES 2 context. On destroy it makes the context current without a surface
		// before freeing the Wacom objects, so their GL handles are released in a live context.
		drawingArea.setEGLContextFactory(new GLSurfaceView.EGLContextFactory() {

			@Override
			public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
				return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE });
			}

			@Override
			public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
				eglDisplay = display;
				egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, context);

				// Free up resources
				freeResources();

				egl.eglDestroyContext(display, context);
			}
		});
		drawingArea.setRenderer(new GLSurfaceView.Renderer() {
			// Runs under the lock on this so buildPath cannot use pathBuilder while it is swapped.
			// It frees the old objects first because onSurfaceChanged can fire more than once, for
			// example on rotation.
			void createResources(int width, int height) {
				synchronized (DrawingArea.this) {
					freeResources();

					// Create path builder
					pathBuilder = createPathBuilder();
					pathStride = pathBuilder.getStride();

					inkCanvas = InkCanvas.create();

					// Initialize layers for rendering
					int w = width;
					int h = height;

					viewLayer = inkCanvas.createViewLayer(w, h);
					backgroundLayer = inkCanvas.createLayer(w, h);
					drawingLayer = inkCanvas.createLayer(w, h);
					tempLayer = inkCanvas.createLayer(w, h);

					// Create stroke brush for rendering strokes
					strokeBrush = new SolidColorBrush();
					strokePaint = new StrokePaint(strokeBrush);
					// Set a color
					strokePaint.setColor(0xFFFF0000);
					// Disable paint width so the width from the path is used
					strokePaint.setWidth(Float.NaN);

					// Create stroke renderer
					strokeRenderer = new StrokeRenderer(inkCanvas, strokePaint, pathStride, w, h);

					// Rebuilds the committed strokes at the new size. The direct writePixels fills
					// drawingLayer for the very first frame, before the upload that
					// updateDrawingBitmap queues has run.
					recreateDrawingBitmap(width, height);
					updateDrawingBitmap();
					inkCanvas.writePixels(drawingLayer, drawingBitmap, 0, 0, 0, 0, drawingBitmap.getWidth(), drawingBitmap.getHeight());
				}
			}

			@Override
			public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
				// Processing not needed
			}

			@Override
			public void onSurfaceChanged(GL10 glUnused, int width, int height) {
				createResources(width, height);
			}

			@Override
			public void onDrawFrame(GL10 glUnused) {
				// The queue is copied and the lock released before running. A runnable such as
				// buildPath joins a thread that calls postRunnable, so holding the lock while
				// running would leave both waiting on each other.
				List<Runnable> queue_copy = null;
				synchronized (controlQueue) {
					queue_copy = new ArrayList<Runnable>(controlQueue);
					controlQueue.clear();
				}
				for (Runnable runnable : queue_copy) {
					runnable.run();
				}

				// Set stroke color
				strokePaint.setColor(currentPen.getColor());
				if (currentPen.isEraser()) {
					strokeErasing = true;
				} else {
					strokeErasing = false;
				}

				// Render to the view layer
				inkCanvas.setTarget(viewLayer);

				// Draw the background layer to the view canvas
				inkCanvas.drawLayer(backgroundLayer, BlendMode.BLENDMODE_OVERWRITE);

				// Set target before rendering the stroke
				if (!strokeErasing)
					inkCanvas.setTarget(tempLayer);
				else
					inkCanvas.setTarget(drawingLayer);

				synchronized (strokeRenderer) {
					// Draw the stroke
					strokeRenderer.reset();
					strokeRenderer.setStrokePaint(strokePaint);
					synchronized (DrawingArea.this) {
						strokeRenderer.drawPoints(pathBuilder.getPathBuffer(), 0, pathBuilder.getPathSize(), false);
						// Draw the preliminary path
						strokeRenderer.drawPrelimPoints(pathBuilder.getPreliminaryPathBuffer(), 0, pathBuilder.getFinishedPreliminaryPathSize());
					}

					if (!strokeErasing) {
						inkCanvas.setTarget(viewLayer);
						inkCanvas.drawLayer(drawingLayer, BlendMode.BLENDMODE_NORMAL);

						// Clear only the updated area of the stroke in the temp layer
						inkCanvas.clearLayer(tempLayer, strokeRenderer.getStrokeUpdatedArea(), 0);

						// Blend only the updated area of the stroke image to the temp layer
						strokeRenderer.blendStrokeUpdatedArea(tempLayer, BlendMode.BLENDMODE_NORMAL);

						// Draw the temp layer with blending
						inkCanvas.setTarget(viewLayer);
						inkCanvas.drawLayer(tempLayer, BlendMode.BLENDMODE_NORMAL);
					} else {
						// The eraser stroke is blended into drawingLayer with ERASE before
						// drawingLayer is shown.
						strokeRenderer.blendStroke(drawingLayer, BlendMode.BLENDMODE_ERASE);
						inkCanvas.setTarget(viewLayer);
						inkCanvas.drawLayer(drawingLayer, BlendMode.BLENDMODE_NORMAL);
					}
				}
				inkCanvas.invalidate();
			}
		});
		// render continuously
		drawingArea.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

		// do some path calculation
		drawingArea.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				// Locks the listener object, not DrawingArea.
				synchronized (this) {
					// The event is copied because the framework may reuse the original after
					// onTouch returns, and the copy is read later on the GL thread.
					final MotionEvent eventCpy = MotionEvent.obtain(event);
					eventCpy.getAction();

					postRunnable(new Runnable() {
						@Override
						public void run() {
							buildPath(eventCpy, v);
						}
					});
					drawingArea.requestRender();
					// Returning true keeps the MOVE and UP events of the same gesture coming to
					// this listener.
					return true;
				}
			}
		});
	}

	@Override
	public Drawing getCurrentDrawing() {
		return currentDrawing;
	}

	@Override
	public View getMainView() {
		return mainLayout;
	}

	/**
	 * The queued work runs at the start of the next frame; requestRender wakes the GL thread for
	 * it.
	 */
	private void postRunnable(Runnable r) {
		synchronized (controlQueue) {
			controlQueue.add(r);
		}
		drawingArea.requestRender();
	}

	@Override
	public void setBackgroundBitmap(final Bitmap bmp) {
		// loadBitmap needs the GL thread and backgroundLayer, so the load is queued rather than
		// run here.
		synchronized (controlQueue) {
			controlQueue.add(new Runnable() {
				@Override
				public void run() {
					inkCanvas.loadBitmap(backgroundLayer, bmp, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
				}
			});
		}
		drawingArea.requestRender();

	}

	/**
	 * Processes motion events.
	 * 
	 * @param event
	 *            motion event
	 * @param view
	 *            view that created the event
	 */
	private void buildPath(MotionEvent event, View view) {
		// Only exact DOWN, MOVE and UP actions go on. getAction keeps the pointer-index bits, so
		// multi-pointer and cancel events are dropped.
		if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE && event.getAction() != MotionEvent.ACTION_UP)
			return;

		Phase phase = PathUtils.getPhaseFromMotionEvent(event);

		// The flag is read once so the whole event uses a single setting.
		boolean doSmoothing = this.doSmoothing;
		synchronized (this) {
			// Start the path when receiving the phase BEGIN
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				smoothener.reset();
				if (drawingToolbar != null)
					currentPen = drawingToolbar.getCurrentSettings();

				float width = currentPen.getWidth();
				if (currentPen.isVariableWidth()) {
					pathBuilder.setPropertyConfig(PropertyName.Width, width / 5, width * 2, Float.NaN, Float.NaN, PropertyFunction.Power, 1.0f, false);
				} else {
					pathBuilder.setPropertyConfig(PropertyName.Width, width, width, width, width, PropertyFunction.Power, 1.0f, false);
				}
				pathBuilder.getStride();
				pathBuilder.getStride();
			}

			// Add point to the builder
			FloatBuffer pathPart = pathBuilder.addPoint(phase, event.getX(), event.getY(), event.getEventTime());
			int size = pathBuilder.getPathPartSize();

			// A zero-size part adds nothing to the path.
			if (size > 0) {
				// If smoothing enabled smooth the path part
				if (doSmoothing) {
					// The finish flag is true only for the END phase, so the last event flushes
					// the smoothener.
					SmoothingResult smoothingResult = smoothener.smooth(pathPart, size, phase == Phase.END);
					pathBuilder.addPathPart(smoothingResult.getSmoothedPoints(), smoothingResult.getSize());
				} else {
					pathBuilder.addPathPart(pathPart, size);
				}
			}
			boolean finished = pathBuilder.hasFinished();

			// Check if the path has finished i.e. if the phase is END or CANCEL
			if (event.getAction() == MotionEvent.ACTION_UP || finished) {
				Thread addStrokeThread = new Thread(new Runnable() {
					@Override
					public void run() {
						BoundaryBuilder boundaryBuilder = new BoundaryBuilder();
						boundaryBuilder.addPath(pathBuilder.getPathBuffer(), pathBuilder.getPathSize(), pathBuilder.getStride());
						Boundary boundary = boundaryBuilder.getBoundary();
						if (boundary != null) {
							// Lets tell the control, that a new stroke got drawn
							addBoundaryToDrawing(new PenSettings(currentPen), boundary);
						}
					}
				});
				addStrokeThread.start();

				try {
					addStrokeThread.join();
				} catch (InterruptedException e) {
					return;
				}

				smoothener.reset();
				// The new builder drops the committed path, so it is no longer drawn live; the
				// stroke appears again once the queued upload to drawingLayer runs. Until the next
				// DOWN, it uses the default width 5 to 10.
				pathBuilder = createPathBuilder();
			} else {

				// Between events a preliminary tail is built and finished; the render thread draws
				// it with drawPrelimPoints, but it never joins the permanent path.
				if (doSmoothing) {
					FloatBuffer prelimPath = pathBuilder.createPreliminaryPath();
					SmoothingResult smoothingResult = smoothener.smooth(prelimPath, pathBuilder.getPreliminaryPathSize(), true);
					pathBuilder.finishPreliminaryPath(smoothingResult.getSmoothedPoints(), smoothingResult.getSize());
				} else {
					FloatBuffer prelimPath = pathBuilder.createPreliminaryPath();
					pathBuilder.finishPreliminaryPath(prelimPath, pathBuilder.getPreliminaryPathSize());
				}
			}
		}
	}

	/**
	 * Each outer element of the boundary becomes one Curve, and each PointF[] becomes a cubic from
	 * cps[1], cps[2] and cps[3]. Only the first segment's cps[0] is used, as the start point.
	 */
	private void addBoundaryToDrawing(PenSettings settings, Boundary boundary) {
		LinkedList<Curve> curves = new LinkedList<Curve>();
		for (Iterable<PointF[]> bezierList : boundary) {
			Curve wdCurve = new Curve();
			boolean isFirst = true;
			for (PointF[] cps : bezierList) {
				if (isFirst) {
					isFirst = false;
					wdCurve.setStartPoint(new de.brilaro.wacom.model.PointF(cps[0].x, cps[0].y));
				}
				wdCurve.addCubic(cps[1].x, cps[1].y, cps[2].x, cps[2].y, cps[3].x, cps[3].y);
			}
			curves.add(wdCurve);
		}
		PenSettings currentPenCpy = new PenSettings(settings);
		Stroke s = new Stroke(currentPenCpy, curves);
		// Runs under the drawing lock, the same one undoer uses. Clearing removedStrokes means a
		// new stroke discards the redo history.
		synchronized (currentDrawing) {
			currentDrawing.addStroke(s);
			updateDrawingBitmap();
			removedStrokes.clear();
		}
		if (drawingToolbar != null)
			drawingToolbar.updateView();
	}

	/**
	 * Deletes current Wacom resources.
	 */
	void freeResources() {
		// Each object is disposed only if it is still live, then nulled, so a second call, as from
		// createResources after destroyContext, does nothing more.
		if (strokeRenderer != null && !strokeRenderer.isDisposed())
			strokeRenderer.dispose();
		strokeRenderer = null;
		if (drawingLayer != null && !drawingLayer.isDisposed())
			drawingLayer.dispose();
		drawingLayer = null;
		if (backgroundLayer != null && !backgroundLayer.isDisposed())
			backgroundLayer.dispose();
		backgroundLayer = null;
		if (viewLayer != null && !viewLayer.isDisposed())
			viewLayer.dispose();
		viewLayer = null;
		if (tempLayer != null && !tempLayer.isDisposed())
			tempLayer.dispose();
		tempLayer = null;
		if (inkCanvas != null && !inkCanvas.isDisposed())
			inkCanvas.dispose();
		inkCanvas = null;
		if (drawingBitmap != null && !drawingBitmap.isRecycled())
			drawingBitmap.recycle();
		drawingBitmap = null;
	}

	private void recreateDrawingBitmap(int width, int height) {
		// If width or height has changed the drawing bitmap needs to be recreated
		if (drawingBitmap != null && !drawingBitmap.isRecycled())
			drawingBitmap.recycle();
		drawingBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	@Override
	public void updateDrawingBitmap() {
		// Clears the bitmap to transparent, rescales the drawing to the view size and redraws
		// every stroke. The queued runnable then uploads the result to drawingLayer and clears
		// tempLayer, so no trace of the live stroke is left.
		synchronized (drawingBitmap) {
			drawingBitmap.eraseColor(0);
			currentDrawing.rescale(drawingArea.getWidth(), drawingArea.getHeight());
			AndroidCanvas androidCanvas = new AndroidCanvas(new Canvas(drawingBitmap));
			currentDrawing.draw(androidCanvas);
		}
		postRunnable(new Runnable() {
			@Override
			public void run() {
				synchronized (drawingBitmap) {
					inkCanvas.setTarget(drawingLayer);
					inkCanvas.writePixels(drawingLayer, drawingBitmap, 0, 0, 0, 0, drawingBitmap.getWidth(), drawingBitmap.getHeight());
					inkCanvas.clearLayer(tempLayer, 0);
				}
			}
		});
		if (drawingToolbar != null)
			drawingToolbar.updateView();
		drawingArea.requestRender();
	}

	@Override
	public void destroy() {
	}

	@Override
	public void setSmoothAll(boolean smoothAll) {
		// The lock on this keeps a change from landing while buildPath is smoothing. Turning it
		// off restores the constructor's state only when the stride is 3.
		synchronized (this) {
			if (smoothAll) {
				for (int i = 0; i < pathStride; i++) {
					smoothener.enableChannel(i);
				}
			} else {
				for (int i = 0; i < pathStride; i++) {
					smoothener.disableChannel(i);
				}
				if (pathStride == 3)
					smoothener.enableChannel(2);
			}
			this.smoothAll = smoothAll;
		}
	}

	/*
	 * Strokes removed by undo, kept for redo
	 */
	LinkedList<Stroke> removedStrokes = new LinkedList<Stroke>();

	/*
	 * Clears the undo cache. Since this method is not synchronized on the current drawing, the undo actions need to check for emptiness!
	 */
	public void clearUndoCache() {
		// Locks removedStrokes itself, while the undoer methods lock currentDrawing instead.
		synchronized (removedStrokes) {
			removedStrokes.clear();
		}
	}

	DrawingToolbar.StrokeModifierInterface undoer = new DrawingToolbar.StrokeModifierInterface() {

		@Override
		public void undoLastAction() {
			synchronized (currentDrawing) {
				ArrayList<Stroke> strokes = currentDrawing.getStrokes();
				if (strokes.isEmpty())
					return;
				// Moves the newest stroke to the end of removedStrokes. For strokes A, B and C,
				// two undos leave [C, B], and a redo brings back B, giving A, B.
				Stroke last = strokes.get(strokes.size() - 1);
				removedStrokes.add(last);
				strokes.remove(strokes.size() - 1);
				updateDrawingBitmap();
			}
		}

		@Override
		public void redoLastAction() {
			synchronized (currentDrawing) {
				if (removedStrokes.isEmpty())
					return;
				// Takes from the same end undo appends to, so the most recently removed stroke
				// comes back first.
				Stroke readding = removedStrokes.getLast();
				removedStrokes.removeLast();
				currentDrawing.addStroke(readding);
				updateDrawingBitmap();
			}
		}

		@Override
		public boolean canUndo() {
			synchronized (currentDrawing) {
				return !currentDrawing.getStrokes().isEmpty();
			}
		}

		@Override
		public boolean canRedo() {
			synchronized (currentDrawing) {
				// The stack is read under the drawing lock so the answer matches the state undo
				// and redo see.
				return !removedStrokes.isEmpty();
			}
		}

		@Override
		public void deleteAllStrokes() {
			synchronized (currentDrawing) {
				ArrayList<Stroke> strokes = currentDrawing.getStrokes();
				if (strokes.isEmpty())
					return;
				// After delete all, the strokes can be brought back one at a time with redo,
				// starting from the oldest.
				for (int i = strokes.size() - 1; i >= 0; i--) {
					removedStrokes.add(strokes.get(i));
				}
				strokes.clear();
				updateDrawingBitmap();
			}
		}

	};

	@Override
	public boolean getSmoothAll() {
		return smoothAll;
	}

	/**
	 * Assigns the field as well as returning it. It sets the normalization range 100 to 4000, a
	 * movement threshold of 2 and a width of 5 to 10, which the next ACTION_DOWN replaces.
	 */
	private SpeedPathBuilder createPathBuilder() {
		synchronized (this) {
			pathBuilder = new SpeedPathBuilder();
			pathBuilder.setNormalizationConfig(100.0f, 4000.0f);
			pathBuilder.setMovementThreshold(2.0f);
			pathBuilder.setPropertyConfig(PathBuilder.PropertyName.Width, 5.0f, 10.0f, Float.NaN, Float.NaN, PropertyFunction.Power, 1.0f, false);
			return pathBuilder;
		}
	}

}
