/*
 * Draws pen input onto a TextureView with the ink library, driving an EGL context by hand. Touch
 * events feed a speed-based path builder whose parts can be smoothed per channel. Each frame
 * redraws the live stroke over the background and drawing layers. When a stroke ends, its boundary
 * becomes a Stroke of cubic curves in the Drawing. The Drawing is rasterized on the CPU into
 * drawingBitmap and uploaded to drawingLayer by a queued runnable that drawFrame runs. GL work
 * follows one pattern under the instance lock: bind, draw, swap, unbind.
 */
package de.brilaro.wacom.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * This DrawingArea intermediate implementation uses a TextureView for drawing. It may or may not
 * be usable for you.
 */
class DrawingArea3 implements IDrawingArea {
    /**
     * Floats per path point as reported by the path builder; it sizes the smoothener and the
     * stroke renderer and bounds the channel loops.
     */
    private int pathStride;
    /**
     * Pen of the stroke in progress: replaced from the toolbar on each ACTION_DOWN, and read by
     * drawFrame for color and eraser mode.
     */
    private PenSettings currentPen = new PenSettings();
    private DrawingToolbar drawingToolbar = null;
    /**
     * Read once per event in buildPath; when false, raw path parts go back to the builder
     * unsmoothed.
     */
    private boolean doSmoothing = true;
    /**
     * Decides whether createResources smooths every channel or only channels from index 2 upward.
     */
    private boolean smoothAll = false;

    /**
     * Null until a surface is available and again after it is destroyed; the touch handler and
     * drawFrame return early on null.
     */
    private EGLRenderingContext eglContext;
    /**
     * Layer that reaches the screen; the others are composed into it.
     */
    private Layer viewLayer;
    /**
     * Holds the bitmap loaded by setBackgroundBitmap.
     */
    private Layer backgroundLayer;
    /**
     * Holds the finished strokes uploaded from drawingBitmap; eraser strokes are also rendered
     * straight into it.
     */
    private Layer drawingLayer;
    /**
     * Scratch layer where background, drawing and live stroke are combined before they are copied
     * to viewLayer.
     */
    private Layer tempLayer;
    private StrokeBrush strokeBrush;
    private StrokePaint strokePaint;
    private StrokeRenderer strokeRenderer;
    private MultiChannelSmoothener smoothener;
    private SpeedPathBuilder pathBuilder;
    private InkCanvas inkCanvas;
    /**
     * CPU raster of the whole Drawing at surface size; its monitor guards both the redraw and the
     * upload.
     */
    private Bitmap drawingBitmap;

    private Context context;
    private RelativeLayout mainLayout;
    private TextureView drawingArea;
    private Drawing currentDrawing;

    private volatile boolean waitForFrame = false;
    /**
     * GL work posted by updateDrawingBitmap and run first-in first-out at the start of drawFrame,
     * while the context is bound.
     */
    private LinkedList<Runnable> controlQueue = new LinkedList<Runnable>();

    /**
     * Redokompatible Liste alter Strokes
     */
    LinkedList<Stroke> removedStrokes = new LinkedList<>();

    public DrawingArea3(Context context, DrawingToolbar toolbar) {
        this(context, new Drawing(), toolbar);
    }

    /**
     * Handed to the toolbar. Every operation locks currentDrawing, so it cannot interleave with
     * addBoundaryToDrawing. Undo appends to the tail of removedStrokes and redo takes from that
     * tail: with strokes A, B, C, two undos leave removedStrokes as [C, B], and a redo restores B.
     */
    DrawingToolbar.StrokeModifierInterface undoer = new DrawingToolbar.StrokeModifierInterface() {

        @Override
        public void undoLastAction() {
            synchronized (currentDrawing) {
                ArrayList<Stroke> list = currentDrawing.getStrokes();

                if (list.isEmpty())
                    return;

                // get and remove last state
                Stroke state = list.get(list.size() - 1);
                removedStrokes.add(state);
                list.remove(list.size() - 1);
                // Re-rasterizes the drawing without the removed stroke and draws a frame; this
                // needs a live eglContext.
                updateDrawingBitmap();
            }
        }

        @Override
        public void redoLastAction() {
            synchronized (currentDrawing) {
                if (removedStrokes.isEmpty())
                    return;

                // get and remove last removed state
                Stroke state = removedStrokes.getLast();
                removedStrokes.removeLast();

                // readd
                currentDrawing.addStroke(state);
                // Redrawing here also shows the restored stroke on screen.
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
                return !removedStrokes.isEmpty();
            }
        }

        @Override
        public void deleteAllStrokes() {
            synchronized (currentDrawing) {
                ArrayList<Stroke> list = currentDrawing.getStrokes();

                if (list.isEmpty())
                    return;

                // delete all; redo brings the strokes back from the oldest
                for (int i = list.size() - 1; i >= 0; i--) {
                    // Example: strokes [A, B, C] give removedStrokes [C, B, A], so the first redo
                    // takes A from the tail.
                    removedStrokes.add(list.get(i));
                }
                list.clear();

                updateDrawingBitmap();
            }
        }
    };

    /**
     * Builds only the view objects. All GL state waits for onSurfaceTextureAvailable, so touches
     * and redraws before then have no context.
     */
    public DrawingArea3(Context context, Drawing currentDrawing, DrawingToolbar dt) {
        this.context = context;
        drawingToolbar = dt;

        this.currentDrawing = currentDrawing;

        if (this.currentDrawing == null)
            this.currentDrawing = new Drawing();

        if (drawingToolbar != null) {
            // The toolbar's undo and redo buttons act through undoer.
            drawingToolbar.setStrokeModifierInterface(undoer);
        }

        // view
        mainLayout = new RelativeLayout(context);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        drawingArea = new TextureView(context);
        // A first builder and smoothener exist before any surface, so pathStride is known;
        // createResources replaces both.
        pathBuilder = createPathBuilder();
        pathStride = pathBuilder.getStride();
        smoothener = new MultiChannelSmoothener(pathStride);

        // disable and enable everything manually
        for (int i = 0; i < pathStride; i++)
            smoothener.disableChannel(i);

        // At first only channel 2 is smoothed, which matches the default smoothAll of false.
        smoothener.enableChannel(2);

        mainLayout.addView(drawingArea, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        drawingArea.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Each new surface gets a fresh context; the previous one is destroyed in
                // onSurfaceTextureDestroyed.
                eglContext = new EGLRenderingContext(new EGLRenderingContext.EGLConfiguration());

                // initContext and createEGLSurface are not public, so they are invoked reflectively
                try {
                    Method m;
                    // initContext must run before createEGLSurface binds the context to this
                    // SurfaceTexture; any failure is only printed, and setup carries on.
                    m = eglContext.getClass().getDeclaredMethod("initContext");
                    m.setAccessible(true);
                    m.invoke(eglContext);
                    m = eglContext.getClass().getDeclaredMethod("createEGLSurface", Object.class);
                    m.setAccessible(true);
                    m.invoke(eglContext, surface);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                // The initial size goes through the same path as a resize.
                onSurfaceTextureSizeChanged(surface, width, height);
            }

            // Rebuilds every ink object for the given size while holding the instance lock and the
            // bound context. Because the path builder is replaced, any stroke in progress is
            // dropped.
            void createResources(int width, int height) {
                synchronized (DrawingArea3.this) {
                    eglContext.bindEGLContext();
                    // Old layers, the renderer and the bitmap are disposed first, so a resize does
                    // not keep the previous set alive.
                    freeResources();

                    // create ink API objects
                    pathBuilder = createPathBuilder();
                    pathStride = pathBuilder.getStride();

                    inkCanvas = InkCanvas.create();
                    viewLayer = inkCanvas.createViewLayer(width, height);
                    backgroundLayer = inkCanvas.createLayer(width, height);
                    drawingLayer = inkCanvas.createLayer(width, height);
                    tempLayer = inkCanvas.createLayer(width, height);

                    strokeBrush = new SolidColorBrush();
                    strokePaint = new StrokePaint(strokeBrush);

                    strokePaint.setColor(0xFFFF0000);
                    // The color set here is replaced in each drawFrame from currentPen.
                    strokePaint.setWidth(Float.NaN);

                    strokeRenderer = new StrokeRenderer(inkCanvas, strokePaint, pathStride, width, height);

                    // The smoothener is recreated to match the new builder's stride.
                    smoothener = new MultiChannelSmoothener(pathBuilder.getStride());

                    if (smoothAll) {
                        for (int i = 0; i < pathBuilder.getStride(); i++)
                            smoothener.enableChannel(i);
                    } else {
                        for (int i = 0; i < pathBuilder.getStride(); i++)
                            smoothener.disableChannel(i);

                        // Channels 0 and 1 stay raw; every channel from index 2 on is smoothed.
                        for (int i = 2; i < pathBuilder.getStride(); i++)
                            smoothener.enableChannel(i);
                    }

                    // The bitmap is remade at the new size and redrawn from the model, so strokes
                    // survive a resize.
                    recreateDrawingBitmap(width, height);
                    updateDrawingBitmap();
                    // updateDrawingBitmap unbinds the context on return, so it is bound again.
                    eglContext.bindEGLContext();

                    // An immediate upload, so the first frame below already shows the strokes; the
                    // runnable queued by updateDrawingBitmap repeats it at the next drawFrame.
                    inkCanvas.writePixels(drawingLayer, drawingBitmap,
                            0, 0,
                            0, 0,
                            drawingBitmap.getWidth(), drawingBitmap.getHeight());

                    // drawFrame first runs the queued upload, then draws and presents the frame.
                    drawFrame();
                    eglContext.swap();
                    eglContext.unbindEGLContext();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                // Every resize rebuilds all GL resources instead of resizing them.
                createResources(width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The GL objects and the context go with the surface; onSurfaceTextureAvailable
                // creates them again for the next one. Returning true lets the TextureView release
                // the surface.
                synchronized (DrawingArea3.this) {
                    // The context must be bound while GL objects are disposed, and it is destroyed
                    // only afterwards.
                    eglContext.bindEGLContext();
                    freeResources();
                    eglContext.destroy();
                    eglContext = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });

        // Each accepted event extends the path and redraws the frame at once, all under the
        // instance lock.
        drawingArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                synchronized (DrawingArea3.this) {

                    // Without a context the event is not consumed.
                    if (eglContext == null)
                        return false;

                    final MotionEvent copy = MotionEvent.obtain(event);

                    int action = copy.getAction();

                    // buildPath may dispose nothing but may finish a stroke, which runs
                    // updateDrawingBitmap and unbinds; hence the second bind.
                    eglContext.bindEGLContext();
                    buildPath(copy, v);
                    // A finished stroke goes through updateDrawingBitmap, which unbinds the context.
                    eglContext.bindEGLContext();
                    drawFrame();
                    eglContext.swap();
                    eglContext.unbindEGLContext();
                    return true;
                }
            }
        });
    }

    @Override
    public void destroy() {

    }

    /**
     * Frees the GL objects and destroys the context when the object is collected.
     */
    @Override
    protected void finalize() {
        synchronized (this) {
            freeResources();
            eglContext.destroy();
            eglContext = null;
            drawingArea = null;
            mainLayout = null;
        }
    }

    @Override
    public Drawing getCurrentDrawing() {
        return this.currentDrawing;
    }

    @Override
    public View getMainView() {
        return mainLayout;
    }

    /**
     * Appends under the queue's own lock; drawFrame drains the queue.
     */
    private void postRunnable(Runnable r) {
        synchronized (controlQueue) {
            controlQueue.add(r);
        }
    }

    /**
     * Needs an existing surface, since eglContext and inkCanvas are used directly. The bitmap
     * loads with linear filtering and edge clamping, and the layers are recomposed to the view
     * without drawing the live stroke.
     */
    @Override
    public void setBackgroundBitmap(Bitmap bmp) {
        synchronized (this) {
            eglContext.bindEGLContext();
            inkCanvas.loadBitmap(backgroundLayer, bmp, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
            composeLayers(true);
            eglContext.swap();
            eglContext.unbindEGLContext();
        }
    }

    /**
     * Turns one touch event into path data. A down event starts a stroke with the toolbar's pen;
     * an up event, or a builder that reports it has finished, turns the whole path into a stored
     * stroke.
     */
    private void buildPath(MotionEvent evt, View v) {
        // Only down, move and up events are handled.
        if (evt.getAction() != MotionEvent.ACTION_DOWN &&
                evt.getAction() != MotionEvent.ACTION_MOVE &&
                evt.getAction() != MotionEvent.ACTION_UP)
            return;

        // Maps the event to the builder's begin, move or end phase.
        PathUtils.Phase phase = PathUtils.getPhaseFromMotionEvent(evt);
        // Snapshot of the flag, so a whole event is handled with one setting.
        boolean doSmoothing = this.doSmoothing;
        FloatBuffer path;
        synchronized (this) {
            // Prepare path builder if necessary
            if (evt.getAction() == MotionEvent.ACTION_DOWN) {
                // Reset smoothener
                smoothener.reset();

                // Set new width
                if (drawingToolbar != null)
                    currentPen = drawingToolbar.getCurrentSettings();
                float originalPathWidth = currentPen.getWidth();

                // A variable width spans one fifth to twice the pen width: a pen width of 10 gives
                // 2 to 20. The fixed branch sets all four values to the width, so the width stays
                // constant.
                if (currentPen.isVariableWidth()) {
                    pathBuilder.setPropertyConfig(
                            PathBuilder.PropertyName.Width,
                            originalPathWidth / 5.0f,
                            originalPathWidth * 2.0f,
                            Float.NaN,
                            Float.NaN,
                            PathBuilder.PropertyFunction.Power,
                            1.0f,
                            false);
                } else {
                    pathBuilder.setPropertyConfig(
                            PathBuilder.PropertyName.Width,
                            originalPathWidth,
                            originalPathWidth,
                            originalPathWidth,
                            originalPathWidth,
                            PathBuilder.PropertyFunction.Power,
                            1.0f,
                            false);
                }

                int properties = pathBuilder.getStride();
                int stride = pathBuilder.getStride();
            }

            // Add motion event to the path builder
            path = pathBuilder.addPoint(phase,
                    evt.getX(),
                    evt.getY(),
                    evt.getEventTime());

            // Smooth path if not empty
            int pathSize = pathBuilder.getPathPartSize();
            // The part can be empty, for example when the point lies within the movement
            // threshold.
            if (pathSize > 0) {
                // Do smoothing
                if (doSmoothing) {
                    // The final-flag argument is true only in the END phase.
                    MultiChannelSmoothener.SmoothingResult smoothingResult = smoothener.smooth(path, pathSize, phase == PathUtils.Phase.END);
                    pathBuilder.addPathPart(smoothingResult.getSmoothedPoints(), smoothingResult.getSize());
                } else {
                    pathBuilder.addPathPart(path, pathSize);
                }
            }

            boolean finishedPath = pathBuilder.hasFinished();

            // The boundary is built from the full path buffer, and the builder is replaced, so
            // drawFrame no longer draws this stroke live. A null boundary stores nothing.
            if (evt.getAction() == MotionEvent.ACTION_UP || finishedPath) {
                // retrieve boundary
                BoundaryBuilder bb = new BoundaryBuilder();
                bb.addPath(pathBuilder.getPathBuffer(), pathBuilder.getPathSize(), pathBuilder.getStride());

                Boundary boundary = bb.getBoundary();

                // Reset smoothener
                smoothener.reset();

                pathBuilder = createPathBuilder();
                if (boundary != null)
                    addBoundaryToDrawing(new PenSettings(currentPen), boundary);
            }
        }
    }

    /**
     * The caller must bind the context first. drawFrame runs queued uploads, sets up the paint,
     * then renders the whole current path from its first point. A normal stroke ends in the view
     * layer; an eraser stroke ends in drawingLayer.
     */
    private void drawFrame() {
        synchronized (DrawingArea3.this) {
            if (eglContext == null)
                return;

            // process control queue
            synchronized (controlQueue) {
                while (!controlQueue.isEmpty()) {
                    // Each runnable runs before it leaves the queue.
                    controlQueue.getFirst().run();
                    controlQueue.removeFirst();
                }
            }

            strokePaint.setColor(currentPen.getColor());

            if (currentPen.isEraser())
                strokeErasing = true;
            else
                strokeErasing = false;

            // Set the render target depending on stroke erasing.
            if (!strokeErasing) {
                // This is very important. If you render on viewLayer straightaway you may encounter edges smoothing problems.
                // We recommend rendering on temp layer and then draw that temp layer onto viewLayer.
                inkCanvas.setTarget(tempLayer);
            } else {
                // Eraser strokes render straight into drawingLayer, and this frame does not
                // recompose the view.
                inkCanvas.setTarget(drawingLayer);
            }

            synchronized (strokeRenderer) {
                // The renderer is cleared each frame, so the full live path is drawn again from
                // point 0.
                strokeRenderer.reset();
                strokeRenderer.setStrokePaint(strokePaint);
                synchronized (this) {
                    strokeRenderer.drawPoints(pathBuilder.getPathBuffer(), 0, pathBuilder.getPathSize(), false);
                }

                if (!strokeErasing) {
                    // A potentially expensive call, but inkCanvas.setTarget(object, rectF) is more efficient than inkCanvas.setTarget(object)
                    inkCanvas.setTarget(tempLayer, strokeRenderer.getStrokeUpdatedArea());
                    inkCanvas.drawLayer(backgroundLayer, BlendMode.BLENDMODE_OVERWRITE);
                    inkCanvas.drawLayer(drawingLayer, BlendMode.BLENDMODE_NORMAL);
                    strokeRenderer.blendStrokeUpdatedArea(tempLayer, BlendMode.BLENDMODE_NORMAL);
                    inkCanvas.setTarget(viewLayer);
                    inkCanvas.drawLayer(tempLayer, BlendMode.BLENDMODE_OVERWRITE);
                }
            }

            inkCanvas.invalidate();
        }
    }

    /**
     * Turns the boundary into model curves. Each inner iterable yields four-point cubic segments.
     * The first segment's point 0 becomes the start, and every segment adds its points 1 to 3 as
     * control, control and end. Segments [P0,P1,P2,P3] and [P3,Q1,Q2,Q3] give start P0, then
     * cubics to P3 and Q3.
     */
    private void addBoundaryToDrawing(PenSettings ps, Boundary b) {
        LinkedList<Curve> curves = new LinkedList<Curve>();

        for (Iterable bs : b) {
            Curve c = new Curve();
            boolean firstSet = true;
            for (PointF[] bss : (Iterable<PointF[]>) bs) {
                if (firstSet) {
                    c.setStartPoint(new de.brilaro.wacom.model.PointF(bss[0].x, bss[0].y));
                    firstSet = false;
                }

                c.addCubic(bss[1].x, bss[1].y, bss[2].x, bss[2].y, bss[3].x, bss[3].y);
            }

            curves.add(c);
        }

        // create stroke
        Stroke s = new Stroke(new PenSettings(ps), curves);


        synchronized (currentDrawing) {
            // Adding a new stroke clears the redo history, so redo cannot bring back strokes from
            // before it.
            currentDrawing.addStroke(s);
            updateDrawingBitmap();

            removedStrokes.clear();
        }

        if (drawingToolbar != null)
            drawingToolbar.updateView();
    }

    /**
     * Disposes each GL object only if it exists and is not already disposed, then nulls it. It can
     * therefore run before the first creation or twice in a row. The caller must have the context
     * bound.
     */
    void freeResources() {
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

        smoothener = null;
        strokePaint = null;
        strokeBrush = null;
    }

    private void recreateDrawingBitmap(int width, int height) {
        if (drawingBitmap != null && !drawingBitmap.isRecycled())
            drawingBitmap.recycle();

        // Allocates a full-size ARGB_8888 bitmap; Bitmap.createBitmap throws if the width or
        // height is zero.
        drawingBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Updates the drawing bitmap from the stored drawing.
     * Called from every place where the drawing was changed.
     */
    @Override
    public void updateDrawingBitmap() {
        // Clears to transparent, scales the model to the view size and paints every stroke through
        // the AndroidCanvas wrapper. The GPU upload waits in the queue until drawFrame below.
        synchronized (drawingBitmap) {
            drawingBitmap.eraseColor(0x00000000);
            currentDrawing.rescale(drawingArea.getWidth(), drawingArea.getHeight());
            AndroidCanvas aCanvas = new AndroidCanvas(new Canvas(drawingBitmap));
            currentDrawing.draw(aCanvas);
        }

        // recreate texture
        postRunnable(new Runnable() {
            @Override
            public void run() {
                synchronized (drawingBitmap) {
                    // Runs inside drawFrame, where the context is bound.
                    inkCanvas.setTarget(drawingLayer);
                    inkCanvas.writePixels(drawingLayer, drawingBitmap,
                            0, 0,
                            0, 0,
                            drawingBitmap.getWidth(), drawingBitmap.getHeight());
                    // Recomposing keeps the view correct even when there is no live stroke.
                    composeLayers(true);
                    inkCanvas.invalidate();
                }
            }
        });

        if (drawingToolbar != null)
            drawingToolbar.updateView();

        // Leaves the context unbound, which is why callers that keep drawing bind it again.
        synchronized (DrawingArea3.this) {
            eglContext.bindEGLContext();
            drawFrame();
            eglContext.swap();
            eglContext.unbindEGLContext();
        }
    }

    /**
     * Changes the current smoothener directly and stores the flag, which createResources applies
     * to the next one. When turned off, only channel 2 is re-enabled, and only if the stride is 3.
     */
    @Override
    public void setSmoothAll(boolean b) {
        synchronized (this) {
            if (b) {
                for (int i = 0; i < pathStride; i++)
                    smoothener.enableChannel(i);
            } else {
                for (int i = 0; i < pathStride; i++)
                    smoothener.disableChannel(i);

                if (pathStride == 3)
                    smoothener.enableChannel(2);
            }

            smoothAll = b;
        }
    }

    /**
     * Drops the redo history.
     */
    public void clearUndoCache() {
        synchronized (removedStrokes) {
            removedStrokes.clear();
        }
    }

    @Override
    public boolean getSmoothAll() {
        return smoothAll;
    }

    /**
     * Assigns the new builder to the field as well as returning it, so callers that use the return
     * value and callers that read pathBuilder see the same object. The starting width range of 5
     * to 10 is replaced on every ACTION_DOWN.
     */
    private SpeedPathBuilder createPathBuilder() {
        synchronized (this) {
            // Create and set up path builder
            pathBuilder = new SpeedPathBuilder();

            // The normalization values are device specific -> refer to the tablet characteristics guide
            // to learn the maximal speed and pressure values for each device
            pathBuilder.setNormalizationConfig(100, 4000);

            // Set up movement threshold - points which are within the threshold are ignored
            pathBuilder.setMovementThreshold(2.0f);

            // Set up properties
            pathBuilder.setPropertyConfig(
                    PathBuilder.PropertyName.Width,
                    5.0f,
                    10.0f,
                    Float.NaN,
                    Float.NaN,
                    PathBuilder.PropertyFunction.Power,
                    1.0f,
                    false);

            return pathBuilder;
        }
    }

    /**
     * Redraws the temp layer from background and drawing. When the argument is true, the result is
     * also copied over the view layer.
     */
    private void composeLayers(boolean keepValidSrcContent) {
        // Compose background and drawing onto the temp layer, then optionally copy it to the view layer.
        inkCanvas.setTarget(tempLayer);
        inkCanvas.drawLayer(backgroundLayer, BlendMode.BLENDMODE_OVERWRITE);
        inkCanvas.drawLayer(drawingLayer, BlendMode.BLENDMODE_NORMAL);

        if(keepValidSrcContent) {
            inkCanvas.setTarget(viewLayer);
            inkCanvas.drawLayer(tempLayer, BlendMode.BLENDMODE_OVERWRITE);
        }
    }

    /**
     * Set in each drawFrame from currentPen; it picks the render target and whether the view is
     * recomposed.
     */
    private boolean strokeErasing;
}
