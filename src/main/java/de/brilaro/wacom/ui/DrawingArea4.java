/*
 * Shows a touch drawing surface in a TextureView and renders ink live through Wacom's InkCanvas,
 * whose layers are rebuilt each time the surface appears or changes size. All GL work and path
 * building run as tasks on a single-thread executor. Each touch event is handed to that thread
 * while the UI thread blocks until the frame is drawn. A finished stroke is turned into a boundary
 * of cubic curves and added to the Drawing model. The model is then re-rasterized into a bitmap
 * that is uploaded to the drawing layer. Undo and redo work on a stack of stroke-list snapshots
 * guarded by the Drawing's monitor.
 */
package de.brilaro.wacom.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.wacom.ink.boundary.Boundary;
import com.wacom.ink.boundary.BoundaryBuilder;
import com.wacom.ink.path.PathBuilder;
import com.wacom.ink.path.PathUtils;
import com.wacom.ink.path.SpeedPathBuilder;
import com.wacom.ink.rasterization.BlendMode;
import com.wacom.ink.rasterization.InkCanvas;
import com.wacom.ink.rasterization.Layer;
import com.wacom.ink.rasterization.SolidColorBrush;
import com.wacom.ink.rasterization.StrokeBrush;
import com.wacom.ink.rasterization.StrokePaint;
import com.wacom.ink.rasterization.StrokeRenderer;
import com.wacom.ink.rendering.EGLRenderingContext;
import com.wacom.ink.smooth.MultiChannelSmoothener;

import de.brilaro.wacom.model.Curve;
import de.brilaro.wacom.model.Drawing;
import de.brilaro.wacom.model.PenSettings;
import de.brilaro.wacom.model.Stroke;
import de.brilaro.wdg.android.AndroidCanvas;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

class DrawingArea4 implements IDrawingArea {
    private Context context;
    private RelativeLayout mainLayout;
    private TextureView drawingArea;
    private InkCanvas inkCanvas;
    private Layer backgroundLayer, viewLayer, drawingLayer, tempLayer;
    private MultiChannelSmoothener smoothener;
    private StrokeRenderer strokeRenderer;
    private StrokePaint strokePaint;
    private StrokeBrush strokeBrush;
    private SpeedPathBuilder pathBuilder;
    /**
     * Every task that touches inkCanvas, the layers, the renderer or the smoothener is queued
     * here, so they are only used from this one thread; the field is replaced after the surface is
     * destroyed.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor(), builder = executor;
    private PenSettings currentPen = new PenSettings();
    private Bitmap drawingBitmap;
    private Drawing currentDrawing;
    private DrawingToolbar drawingToolbar = null;
    /**
     * Number of floats per path point; it sets the channel count for the smoothener and the
     * renderer.
     */
    private int pathStride;
    private boolean doSmoothing = true;
    private boolean smoothAll = false;
    private volatile boolean waitForFrame =false;
    /**
     * Monitor for the touch handoff: the UI thread waits on it and BuildPathRunnable notifies it
     * when a frame is done.
     */
    private Object signal=new Object();
    /**
     * Kept so the background can be reloaded into the new backgroundLayer after every surface
     * re-creation.
     */
    private Bitmap backgroundBitmap=null;
    /**
     * One shared instance is reused for every touch; this works only because onTouch blocks until
     * the previous run has notified.
     */
    BuildPathRunnable buildPath=new BuildPathRunnable();

    /**
     * Snapshots of the drawing's stroke list; entry 0 is the state at construction, and each later
     * entry follows one added stroke or one clear.
     */
    private ArrayList<ArrayList<Stroke>> historyStack;
    /**
     * Index of the snapshot matching the current drawing; entries above it are redo states.
     */
    int historyPointer = 0;

    /**
     * Handed to the toolbar only once GL resources exist, and withdrawn in freeResources, so undo
     * and redo never queue a redraw before the layers exist.
     */
    DrawingToolbar.StrokeModifierInterface modifierInterface = new DrawingToolbar.StrokeModifierInterface() {
        @Override
        public void undoLastAction() {
            synchronized (currentDrawing) {

                // Already at the first snapshot, so there is nothing to undo.
                if (historyPointer <= 0)
                    return;

                historyPointer--;
                currentDrawing.setStrokes(getHistoryStrokes());
                updateDrawingBitmap();
            }
        }

        @Override
        public void redoLastAction() {
            synchronized (currentDrawing) {

                // At the newest snapshot, so there is nothing to redo.
                if (historyPointer >= historyStack.size() - 1)
                    return;

                historyPointer++;
                currentDrawing.setStrokes(getHistoryStrokes());
                updateDrawingBitmap();
            }
        }

        @Override
        public boolean canUndo() {
            synchronized (currentDrawing) {
                return historyPointer > 0;
            }
        }

        @Override
        public boolean canRedo() {
            synchronized (currentDrawing) {
                return historyPointer < historyStack.size() - 1;
            }
        }

        @Override
        public void deleteAllStrokes() {


            synchronized (currentDrawing) {
                // An empty drawing is left alone, so no duplicate snapshot is pushed.
                if (currentDrawing.getStrokes().isEmpty())
                    return;
                // Clears the drawing's list in place; earlier snapshots keep their own lists and
                // still hold the strokes for undo.
                currentDrawing.getStrokes().clear();

                updateDrawingBitmap();
                addNewHistorySnapshot();
            }
        }
    };

    public DrawingArea4(Context context, Drawing currentDrawing, DrawingToolbar drawingToolbar) {
        this.context = context;

        historyStack = new ArrayList<>();
        this.drawingToolbar = drawingToolbar;
        this.currentDrawing = currentDrawing;
        // A null drawing is replaced with an empty one, so later synchronized (currentDrawing)
        // blocks have a monitor.
        if (this.currentDrawing == null)
            this.currentDrawing = new Drawing();

        if (this.drawingToolbar != null) {
            this.currentPen = drawingToolbar.getCurrentSettings();
        }


        mainLayout = new RelativeLayout(context);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        drawingArea = new TextureView(context);

        // Built here only to learn the stride for the first smoothener; both the builder and the
        // smoothener are rebuilt in createResources.
        pathBuilder = createPathBuilder();
        pathStride = pathBuilder.getStride();

        smoothener = new MultiChannelSmoothener(pathStride);
        // Turns off every channel and then smooths only channel 2, which assumes a stride of at
        // least three.
        for (int i = 0; i < pathStride; i++) {
            smoothener.disableChannel(i);
        }
        smoothener.enableChannel(2);

        mainLayout.addView(drawingArea, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


        drawingArea.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture tex, int i, int i1) {
                // First appearance and resize take the same path, so either one rebuilds
                // everything at the given size.
                onSurfaceTextureSizeChanged(tex, i, i1);
            }

            // Queues a full rebuild of the GL objects for the given width and height on the render
            // thread.
            void createResources(final int i, final int i1, final SurfaceTexture tex) {
                executor.submit(new Runnable() {
                    @Override
                    public void run() {

                        synchronized (DrawingArea4.this) {
                            // Releases any canvas and layers from an earlier size first, so a
                            // resize does not leave the old ones alive.
                            freeResources();
                            pathBuilder = createPathBuilder();
                            pathStride = pathBuilder.getStride();
                            EGLRenderingContext.EGLConfiguration config = new EGLRenderingContext.EGLConfiguration(8, 8, 8, 8, 8, 8);
                            inkCanvas = InkCanvas.create(tex, config);

                            // Only the view layer is bound to the surface; the other three are
                            // offscreen layers of the same size used for composing.
                            viewLayer = inkCanvas.createViewLayer(i, i1);
                            backgroundLayer = inkCanvas.createLayer(i, i1);
                            drawingLayer = inkCanvas.createLayer(i, i1);
                            tempLayer = inkCanvas.createLayer(i, i1);

                            strokeBrush = new SolidColorBrush();
                            strokePaint = new StrokePaint(strokeBrush);

                            strokePaint.setColor(0xffff0000);
                            strokePaint.setWidth(Float.NaN);

                            strokeRenderer = new StrokeRenderer(inkCanvas, strokePaint, pathStride, i, i1);

                            // With smoothAll off, channels 0 and 1 stay raw and channels 2 and up
                            // are smoothed. For example, a stride of 3 smooths only channel 2.
                            smoothener = new MultiChannelSmoothener(pathBuilder.getStride());
                            if (smoothAll) {
                                for (int j = 0; j < pathBuilder.getStride(); j++)
                                    smoothener.enableChannel(j);
                            } else {
                                for (int j = 0; j < pathBuilder.getStride(); j++)
                                    smoothener.disableChannel(j);
                                for (int j = 2; j < pathBuilder.getStride(); j++)
                                    smoothener.enableChannel(j);
                            }

                            recreateDrawingBitmap(i, i1);

                            // updateDrawingBitmap only queues its task, which runs after this one.
                            // So the upload below sends the blank new bitmap, and the queued task
                            // then draws the strokes and uploads them again.
                            updateDrawingBitmap();
                            inkCanvas.writePixels(drawingLayer, drawingBitmap, 0, 0, 0, 0, drawingBitmap.getWidth(), drawingBitmap.getHeight());

                            // Draws whatever the fresh path builder holds and pushes a first frame
                            // to the screen.
                            drawFrame();

                            // Reapplies the remembered background; this also queues a task, so it
                            // lands after the queued stroke redraw.
                            if (backgroundBitmap!=null)
                                setBackgroundBitmap(backgroundBitmap);

                            if (drawingToolbar != null) {
                                drawingToolbar.setStrokeModifierInterface(modifierInterface);
                            }
                        }
                    }
                });
            }

            @Override
            public void onSurfaceTextureSizeChanged(final SurfaceTexture tex, final int i, final int i1) {
                createResources(i, i1, tex);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Releases the GL objects on the render thread, then lets that thread drain for up
                // to five seconds before a new executor replaces it for the next surface.
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        freeResources();
                    }
                });
                executor.shutdown();
                try {
                    executor.awaitTermination(5000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                executor = Executors.newFixedThreadPool(1);
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
        drawingArea.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // build the path on the render thread and block until the frame is drawn
                synchronized (signal) {
                    // Holding signal across submit means the worker cannot reach notify, which
                    // needs this lock, until wait has released it, so the wake-up cannot be
                    // missed.
                    buildPath.setEvent(motionEvent);
                    executor.submit(buildPath);
                    try {
                        signal.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    return true;
                }

            }
        });

        // Seeds history entry 0 with a copy of the initial strokes, so undo can return to the
        // starting drawing.
        ArrayList<Stroke> list = new ArrayList<>();
        for (Stroke stroke : this.currentDrawing.getStrokes())
            list.add(stroke);
        this.historyStack.add(list);

    }

    @Override
    public void destroy() {
        // Frees the GL objects on the render thread but does not wait for it; the executor is
        // nulled right after.
        if (executor != null && !executor.isShutdown()) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    freeResources();
                }
            });
            executor.shutdown();
        }

        if (drawingToolbar!=null)
            drawingToolbar.setStrokeModifierInterface(null);

        executor = null;
        builder = null;
        currentDrawing = null;
        backgroundBitmap = null;
        if (mainLayout!=null) {
            mainLayout.removeAllViews();
        }
        if (drawingArea!=null)
            drawingArea.setOnTouchListener(null);

        drawingArea = null;
        mainLayout = null;
    }

    public DrawingArea4(Context context, DrawingToolbar drawingToolbar) {
        this(context, new Drawing(), drawingToolbar);
    }

    @Override
    protected void finalize() {
        // Makes sure destroy runs when the object is collected without an explicit call.
        destroy();
    }

    public Drawing getCurrentDrawing() {
        return currentDrawing;
    }

    public View getMainView() {
        return this.mainLayout;
    }

    /**
     * Queues work on the render thread.
     */
    private void postRunnable(Runnable r) {
        executor.submit(r);
    }

    public void setBackgroundBitmap(final Bitmap bmp) {
        // Stored before queuing, so createResources can reapply it even if this task runs before
        // any canvas exists.
        backgroundBitmap=bmp;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Loads the bitmap into the background layer with linear filtering and edge
                // clamping, then recomposes the screen.
                inkCanvas.loadBitmap(backgroundLayer, bmp, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);

                composeLayers(tempLayer, true);
                inkCanvas.invalidate();

            }
        });
    }


    /**
     * Feeds one touch event into the path builder on the render thread and, when the path ends,
     * turns it into a stroke. The view argument is not used.
     */
    private void buildPath(MotionEvent event, View view) {

        // Only plain down, move and up events are handled, so pointer-down, pointer-up and cancel
        // actions are dropped.
        if( event.getAction() != MotionEvent.ACTION_DOWN
                && event.getAction() != MotionEvent.ACTION_MOVE
                && event.getAction() != MotionEvent.ACTION_UP)
            return;

        PathUtils.Phase phase = PathUtils.getPhaseFromMotionEvent(event);
        // Read once, so the whole event uses one smoothing choice even if the flag changes
        // meanwhile.
        boolean finalDoSmoothing = DrawingArea4.this.doSmoothing;

        // A new stroke begins: smoothing and renderer state are reset, and the pen is read again
        // from the toolbar.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            smoothener.reset();
            strokeRenderer.reset();
            if (drawingToolbar != null)
                currentPen = drawingToolbar.getCurrentSettings();
            float currentWidth = currentPen.getWidth();
            // A variable pen lets width range from a fifth to twice the set width. For example,
            // width 10 gives 2 to 20. A fixed pen pins all four bounds to 10.
            if (currentPen.isVariableWidth()) {
                pathBuilder.setPropertyConfig(PathBuilder.PropertyName.Width,
                        currentWidth / 5, currentWidth * 2, Float.NaN, Float.NaN, PathBuilder.PropertyFunction.Power, 1.f, false);
            } else {
                pathBuilder.setPropertyConfig(PathBuilder.PropertyName.Width,
                        currentWidth, currentWidth, currentWidth, currentWidth, PathBuilder.PropertyFunction.Power, 1.f, false);
            }
            strokePaint.setColor(currentPen.getColor());
            Log.d(getClass().getName(), "strokeColor: " + Integer.toHexString(currentPen.getColor()));
            strokeRenderer.setStrokePaint(strokePaint);

            // The eraser choice is fixed for the whole stroke and steers drawFrame.
            if (currentPen.isEraser()) {

                drawingErase = true;
            } else
                drawingErase = false;
        }

        // Returns only the points added by this event. A size of 0 means there is nothing new to
        // smooth or add.
        FloatBuffer currentPathPart = pathBuilder.addPoint(phase, event.getX(), event.getY(), event.getEventTime());
        int currentPathPartSize = pathBuilder.getPathPartSize();

        if (currentPathPartSize > 0) {
            if (finalDoSmoothing) {
                // The last flag is true only at the end phase, so the smoothener flushes its
                // remaining points for the final part.
                MultiChannelSmoothener.SmoothingResult smoothedResult = smoothener.smooth(currentPathPart, currentPathPartSize, phase == PathUtils.Phase.END);
                pathBuilder.addPathPart(smoothedResult.getSmoothedPoints(), smoothedResult.getSize());
            } else {
                pathBuilder.addPathPart(currentPathPart, currentPathPartSize);
            }
        }

        boolean pathFinished = pathBuilder.hasFinished();
        // While the stroke is still going, a preliminary tail is built and smoothed so the
        // on-screen line reaches the finger before the points are final.
        if( event.getAction() != MotionEvent.ACTION_UP && !pathFinished) {
            if (finalDoSmoothing) {
                FloatBuffer preliminaryPath = pathBuilder.createPreliminaryPath();
                MultiChannelSmoothener.SmoothingResult smoothedPreliminaryResult = smoothener.smooth(preliminaryPath, pathBuilder.getPreliminaryPathSize(), true);
                pathBuilder.finishPreliminaryPath(smoothedPreliminaryResult.getSmoothedPoints(), smoothedPreliminaryResult.getSize());
            } else {
                FloatBuffer preliminaryPath = pathBuilder.createPreliminaryPath();
                pathBuilder.finishPreliminaryPath(preliminaryPath, pathBuilder.getPreliminaryPathSize());
            }
        } else {
            // On up, or once the builder reports the path finished, the whole path is turned into
            // an outline boundary.
            BoundaryBuilder boundaryBuilder = new BoundaryBuilder();
            boundaryBuilder.addPath(pathBuilder.getPathBuffer(), pathBuilder.getPathSize(), pathBuilder.getStride());
            Boundary boundary = boundaryBuilder.getBoundary();

            // Resets the smoothener so its state does not carry into the next stroke.
            smoothener.reset();

            if (boundary != null) {
                // A new PenSettings is passed, so a later pen change in the toolbar is not read
                // through this reference.
                addBoundaryToDrawing(new PenSettings(currentPen), boundary);
            }
        }

    }


    /**
     * Draws the newly added and preliminary points and composes them to the screen. The first
     * setTarget is overridden straight away by the branch below.
     */
    private void drawFrame() {
        // render to viewLayer
        inkCanvas.setTarget(viewLayer);

        if (!drawingErase) {
            inkCanvas.setTarget(tempLayer);
        } else {
            inkCanvas.setTarget(drawingLayer);
        }

        // Locking on this keeps the path buffers from being read while createPathBuilder or
        // createResources swaps in a new builder.
        synchronized (strokeRenderer) {
            synchronized (this) {
                // Only the points added since the last update are drawn, plus the current
                // preliminary tail.
                strokeRenderer.drawPoints(pathBuilder.getPathBuffer(), pathBuilder.getPathLastUpdatePosition(), pathBuilder.getAddedPointsSize(), false);
                strokeRenderer.drawPrelimPoints(pathBuilder.getPreliminaryPathBuffer(), 0, pathBuilder.getFinishedPreliminaryPathSize());
            }
            // Normal ink is kept out of the drawing layer while drawing. Background, drawing and
            // the live stroke are composed in tempLayer, limited to the updated area, and then
            // copied to the screen.
            if (!drawingErase) {
                inkCanvas.setTarget(tempLayer, strokeRenderer.getStrokeUpdatedArea());
                inkCanvas.drawLayer(backgroundLayer, BlendMode.BLENDMODE_OVERWRITE);
                inkCanvas.drawLayer(drawingLayer, BlendMode.BLENDMODE_NORMAL);
                strokeRenderer.blendStrokeUpdatedArea(tempLayer, BlendMode.BLENDMODE_NORMAL);
                inkCanvas.setTarget(viewLayer);

                inkCanvas.drawLayer(tempLayer, BlendMode.BLENDMODE_OVERWRITE);
            } else {
                // The eraser blends straight into drawingLayer, so erased pixels disappear live.
                // The bitmap redraw after the stroke ends rewrites this layer from the model.
                strokeRenderer.blendStrokeUpdatedArea(drawingLayer, BlendMode.BLENDMODE_ERASE);
                inkCanvas.setTarget(viewLayer);
                inkCanvas.drawLayer(backgroundLayer, BlendMode.BLENDMODE_OVERWRITE);
                inkCanvas.drawLayer(drawingLayer, BlendMode.BLENDMODE_NORMAL);
            }
        }

        inkCanvas.invalidate();
    }

    /**
     * Set on each down event and read by drawFrame; both run on the render thread.
     */
    private boolean drawingErase;

    /**
     * Converts each contour of the boundary into one Curve and stores all of them as a single
     * stroke. The drawing bitmap is then refreshed and a history snapshot pushed.
     */
    private void addBoundaryToDrawing(PenSettings penSettings, Boundary boundary) {
        LinkedList<Curve> curves = new LinkedList<Curve>();
        for (Iterable contour : boundary) {
            boolean start = true;
            Curve curve = new Curve();
            for (PointF[] pointFs : (Iterable<PointF[]>) contour) {

                // Each segment is four points: a start, two control points and an end. Only the
                // first segment's start becomes the curve's start point, since each later segment
                // begins where the previous one ended.
                if (start) {
                    curve.setStartPoint(new de.brilaro.wacom.model.PointF(pointFs[0].x, pointFs[0].y));
                    start = false;
                }

                curve.addCubic(
                        pointFs[1].x, pointFs[1].y,
                        pointFs[2].x, pointFs[2].y,
                        pointFs[3].x, pointFs[3].y
                );

            }
            curves.add(curve);
        }

        Stroke stroke = new Stroke(new PenSettings(penSettings), curves);
        // Adding the stroke and pushing the snapshot under one lock keeps historyPointer in step
        // with the drawing's strokes.
        synchronized (currentDrawing) {
            currentDrawing.addStroke(stroke);

            updateDrawingBitmap();
            addNewHistorySnapshot();
        }

        if (drawingToolbar != null)
            drawingToolbar.updateView();
    }

    /**
     * Discards redo states before appending. For example, with a size of 3 and the pointer at 1
     * after an undo, the pointer becomes 2, entry 2 is removed and the new state is appended,
     * leaving a size of 3.
     */
    private void addNewHistorySnapshot() {
        historyPointer++;

        for (int i = historyStack.size() - 1; i >= historyPointer; i--)
            historyStack.remove(i);

        ArrayList<Stroke> list = new ArrayList<>();

        for (Stroke stroke : currentDrawing.getStrokes())
            list.add(stroke);

        historyStack.add(list);
    }

    /**
     * Runs on the render thread. Renderer and layers are disposed before the canvas they belong
     * to, and each check skips objects already disposed.
     */
    void freeResources() {
        Log.d(getClass().getName(), "freeResources()");

        // Withdraws undo and redo from the toolbar so they cannot queue redraws against freed
        // layers.
        if (drawingToolbar != null)
            drawingToolbar.setStrokeModifierInterface(null);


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

        // Nulling the bitmap makes queued updateDrawingBitmap tasks return early until
        // createResources sets it again.
        drawingBitmap = null;
        smoothener = null;
        strokePaint = null;
        strokeBrush = null;
    }

    /**
     * Recycles the old bitmap only if it is still referenced; freeResources has already dropped
     * it.
     */
    private void recreateDrawingBitmap(int width, int height) {
        if (drawingBitmap != null && !drawingBitmap.isRecycled())
            drawingBitmap.recycle();
        drawingBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Queues a full re-rasterization of the model into drawingBitmap and uploads it to
     * drawingLayer. The toolbar is refreshed on the calling thread without waiting for that task.
     */
    public void updateDrawingBitmap() {

        postRunnable(new Runnable() {

            @Override
            public void run() {

                // There is no bitmap before the first surface or after freeResources, so the
                // redraw is skipped.
                if (drawingBitmap == null)
                    {
                    return;
                }

                // Cleared to transparent so only strokes cover the background when the layer is
                // blended over it.
                drawingBitmap.eraseColor(Color.TRANSPARENT);

                // draw the strokes into the bitmap through an AndroidCanvas
                final AndroidCanvas canvas = new AndroidCanvas(new Canvas(drawingBitmap));
                synchronized (currentDrawing) {
                    currentDrawing.draw(canvas);
                }

                inkCanvas.setTarget(drawingLayer);
                // Overwrites the whole drawing layer, which also undoes any live eraser blending
                // with the model's real state.
                inkCanvas.writePixels(drawingLayer, drawingBitmap, 0, 0, 0, 0, drawingLayer.getWidth(), drawingLayer.getHeight());

                composeLayers(tempLayer, true);
                inkCanvas.invalidate();

            }
        });
        if (drawingToolbar != null)
            drawingToolbar.updateView();
    }

    /**
     * Hands the drawing a fresh copy of the current snapshot, so later edits to the drawing's list
     * do not change history.
     */
    private ArrayList<Stroke> getHistoryStrokes() {
        ArrayList<Stroke> list = new ArrayList<>();
        for (Stroke stroke : historyStack.get(historyPointer))
            list.add(stroke);

        return list;
    }

    @Override
    public void setSmoothAll(final boolean smooth) {
        smoothAll = smooth;
        // The smoothener belongs to the render thread, which uses it for every touch, replaces it
        // (reading smoothAll) with each surface and drops it when the surface is destroyed.
        postRunnable(new Runnable() {
            @Override
            public void run() {
                synchronized (DrawingArea4.this) {
                    if (smoothener == null)
                        return;
                    if (smooth) {
                        for (int j = 0; j < pathStride; j++)
                            smoothener.enableChannel(j);
                    } else {
                        {
                            for (int j = 0; j < pathStride; j++)
                                smoothener.disableChannel(j);
                            // When smoothing all is turned off, only channel 2 is re-enabled, and
                            // only when the stride is exactly 3.
                            if (pathStride == 3)
                                smoothener.enableChannel(2);
                        }
                    }
                }
            }
        });
    }

    /**
     * Drops all redo states above the pointer, so canRedo becomes false.
     */
    public void clearUndoCache() {
        synchronized (currentDrawing) {
            for (int i = historyStack.size() - 1; i > historyPointer; i--)
                historyStack.remove(i);
        }

    }

    public boolean getSmoothAll() {
        return smoothAll;
    }


    /**
     * Also assigns the field, under the same lock drawFrame holds while reading path buffers.
     */
    private SpeedPathBuilder createPathBuilder() {
        synchronized (this) {
            pathBuilder = new SpeedPathBuilder();
            pathBuilder.setNormalizationConfig(100, 4000);
            pathBuilder.setMovementThreshold(2);
            // Default width range used until the first down event sets the pen's width.
            pathBuilder.setPropertyConfig(PathBuilder.PropertyName.Width, 5.f, 10.f, Float.NaN, Float.NaN, PathBuilder.PropertyFunction.Power, 1.f, false);
            return pathBuilder;
        }
    }

    /**
     * Draws background, then the drawing layer on top, into targetLayer, and optionally copies the
     * result to the screen layer.
     */
    public void composeLayers(Layer targetLayer, boolean to_screen) {
        inkCanvas.setTarget(targetLayer);
        inkCanvas.drawLayer(backgroundLayer, BlendMode.BLENDMODE_OVERWRITE);
        inkCanvas.drawLayer(drawingLayer, BlendMode.BLENDMODE_NORMAL);
        if (to_screen) {


            inkCanvas.setTarget(viewLayer);

            inkCanvas.drawLayer(targetLayer, BlendMode.BLENDMODE_OVERWRITE);
        }
    }


    /**
     * The task queued for each touch. Its finally block releases the UI thread blocked in onTouch.
     */
    class BuildPathRunnable implements Runnable {
        public void setEvent(MotionEvent event) {
            this.event = event;
        }

        private MotionEvent event;

        @Override
        public void run() {
            try {
                // Builds the path and draws the frame in one task, so the frame always reflects
                // this event.
                buildPath(event, null);


                int action = event.getAction();
                drawFrame();
            } finally {
                // Notifies only after buildPath and drawFrame have both ended, so the UI thread
                // never resumes while this event is still being rendered, nor waits for ever when
                // one of them throws (e.g. a touch before the surface is ready).
                synchronized (signal) {
                    signal.notify();
                }
            }

        }
    }


}
