/*
 * Draws a scaled scene of a presenter figure and, when a product size is set, a framed product
 * rectangle held by two hands, so the product's real size in meters can be judged against a human
 * body. The constructor starts a background thread that renders three SVG resources into bitmaps,
 * stores their real-world sizes, sets mInited last and posts a relayout to the main thread. Until
 * then onMeasure and onDraw do nothing beyond their superclass calls. onMeasure picks a
 * meters-per-pixel factor and stores positions, scale and product bounds, and onDraw only reads
 * those stored values. setProductSize replaces the product and requests a new measure pass.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.utils.TextDrawable;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.core.math.Vec2f;
import de.brilaro.core.math.Vec2i;

public class ViewSizeVisualization extends View
{
    /**
     * Smallest height in meters the view must show; onMeasure widens the shown meters when the
     * view's aspect would show less.
     */
    private float mPresenterMinHeight;
    private Bitmap mSizeReference;
    /**
     * Real width of the presenter figure; its real height follows from this and the bitmap's
     * aspect.
     */
    private float mSizeReferenceWidthMeters;
    /**
     * Distance in meters from the top of the presenter picture down to the line the product is
     * placed on.
     */
    private float mSizeReferenceProductBaselineMeters;

    /**
     * Factor from bitmap pixels to screen pixels; the hand bitmaps are drawn with this same
     * factor, so all three SVGs must share one unit scale.
     */
    private float mSizeReferenceScale;
    private float mSizeReferenceAspect;

    private Bitmap mLeftHand;
    private Bitmap mRightHand;

    /**
     * Offset in meters from a hand bitmap's top-left corner to the point that touches the
     * product's corner.
     */
    private Vec2f mLeftHandEdge;
    private Vec2f mRightHandEdge;

    private Vec2i mSizeReferencePos = new Vec2i();

    private Vec2i mLeftHandPos;
    private Vec2i mRightHandPos;

    /**
     * Product width and height in meters, or (-1, -1) when no product is shown.
     */
    private Vec2f mProductSizeMeters;

    private Drawable mProductDrawable;

    /**
     * Lower bound for the shown width, so a small product and the figure never fill the whole
     * view.
     */
    private final static float MIN_WIDTH_METERS = 1.2f;

    Handler mMainHandler;

    public ViewSizeVisualization(Context context)
    {
        super(context);

        setDrawingCacheEnabled(false);

        mProductSizeMeters = new Vec2f();
        mPresenterMinHeight = 1.6f;

        setupSizeReference();

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if(!mInited)
        {
            return;
        }


        int height = getMeasuredHeight();
        int width = getMeasuredWidth();

        // Horizontal padding is removed on both sides, so the figure is centred within the padded
        // width, while the product below is centred on the full measured width.
        width -= UIProperties.GetPadding() * 2;

        if(height <= 0 || width <= 0)
        {
            return;
        }

        float widthMeters = chooseWidthInMeters();
        // Keeps pixels square: the same meters-per-pixel applies to both axes.
        float heightMeters = widthMeters / width * height;

        // the visible height must show at least the minimum height of the presenter
        if(heightMeters < mPresenterMinHeight)
        {
            // Example with a padded width of 1000 px, a height of 500 px and a 0.5 m product:
            // chooseWidthInMeters gives 1.2 m, so the height shows 0.6 m, below 1.6 m, and the
            // width becomes 1000 / 500 * 1.6 = 3.2 m, which is 0.0032 m per pixel.
            widthMeters = 1.0f * width / height * mPresenterMinHeight;
        }

        float meterPerPixel = widthMeters / width;


        // I need to scale the size of the bitmap to bitmap_width / pixel = meter
        // 1/x*bitmap_width = width
        // 1/width*bitmap_width = x   pixel/meter

        float sizeReferenceHeight = mSizeReferenceWidthMeters / mSizeReferenceAspect;
        int sizeReferenceHeightInPixel = (int) (sizeReferenceHeight / meterPerPixel);

        mSizeReferencePos.x = (int) ((width - mSizeReferenceWidthMeters / meterPerPixel) / 2.0f);
        // Bottom-aligns the figure with the view's lower edge.
        mSizeReferencePos.y = height - sizeReferenceHeightInPixel;

        float referenceWidthPixel = mSizeReferenceWidthMeters / meterPerPixel;

        mSizeReferenceScale = referenceWidthPixel / mSizeReference.getWidth();


        if(mProductDrawable != null)
        {
            int productWidthPixel = (int) (mProductSizeMeters.x / meterPerPixel);
            int productHeightPixel = (int) (mProductSizeMeters.y / meterPerPixel);

            int productLeft = (getMeasuredWidth() - productWidthPixel) / 2;

            // Screen y of the placement line, measured from the top of the figure's picture: the
            // view height minus the figure's pixel height plus the baseline in pixels.
            float localPixel = (-sizeReferenceHeight + mSizeReferenceProductBaselineMeters) / meterPerPixel;
            int productBottom = (int) (getMeasuredHeight() + localPixel);


            // The placement line becomes the product's vertical centre; the LayerDrawable passes
            // these bounds on to all of its layers.
            mProductDrawable.setBounds(productLeft, productBottom - productHeightPixel / 2, productLeft + productWidthPixel, productBottom + productHeightPixel / 2); // Otherwise nothing will be drawn

            if(mLeftHand != null)
            {
                float leftHandX = productLeft - (mLeftHandEdge.x / meterPerPixel);
                // Subtracting the edge offset puts the hand's contact point on the product's
                // lower-left corner.
                float leftHandY = productBottom + productHeightPixel / 2 - (mLeftHandEdge.y / meterPerPixel);
                mLeftHandPos = new Vec2i((int) leftHandX, (int) leftHandY);
            }

            if(mRightHand != null)
            {
                // Same as the left hand, but anchored at the product's lower-right corner.
                float rightHandX = productLeft + productWidthPixel - (mRightHandEdge.x / meterPerPixel);
                float rightHandY = productBottom + productHeightPixel / 2 - (mRightHandEdge.y / meterPerPixel);
                mRightHandPos = new Vec2i((int) rightHandX, (int) rightHandY);
            }

        }
    }



    /**
     * Set only at the end of the loader thread. Because the field is volatile, a main-thread read
     * that sees true also sees the bitmaps and edges written before it.
     */
    private volatile boolean mInited = false;

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);


        // Skips drawing until the loader thread has finished, since the bitmaps and positions may
        // still be unset.
        if(!mInited)
        {
            return;
        }

        canvas.save();

        try
        {
            // Drawing order is figure, then product, then hands, so the hands overlap the
            // product's edges.
            if(mSizeReference != null)
            {
                Paint paint = new Paint();
                paint.setFilterBitmap(true);


                canvas.save();
                try
                {
                    canvas.translate(mSizeReferencePos.x, mSizeReferencePos.y);
                    canvas.scale(mSizeReferenceScale, mSizeReferenceScale);
                    canvas.drawBitmap(mSizeReference, 0, 0, paint);
                }
                finally
                {
                    canvas.restore();
                }

                if(mProductDrawable != null)
                {
                    mProductDrawable.draw(canvas);
                }

                if(mLeftHandPos != null)
                {
                    canvas.save();
                    try
                    {
                        canvas.translate(mLeftHandPos.x, mLeftHandPos.y);
                        canvas.scale(mSizeReferenceScale, mSizeReferenceScale);
                        canvas.drawBitmap(mLeftHand, 0, 0, paint);
                    }
                    finally
                    {
                        canvas.restore();
                    }
                }


                if(mRightHandPos != null)
                {
                    canvas.save();
                    try
                    {
                        canvas.translate(mRightHandPos.x, mRightHandPos.y);
                        canvas.scale(mSizeReferenceScale, mSizeReferenceScale);
                        canvas.drawBitmap(mRightHand, 0, 0, paint);
                    }
                    finally
                    {
                        canvas.restore();
                    }
                }

            }
        }
        finally
        {
            canvas.restore();
        }


    }


    /**
     * Liefert die optimale Breite die sich beim Darstellen der Referenzgrößen und des Produktes
     * ergibt.
     * der Rest wir gecropped.
     */
    protected float chooseWidthInMeters()
    {
        float width = mSizeReferenceWidthMeters;
        if(mSizeReferenceWidthMeters < mProductSizeMeters.x)
        {
            width = mProductSizeMeters.x;
            width += 0.1f;
        }

        if(width < MIN_WIDTH_METERS)
        {
            width = MIN_WIDTH_METERS;
        }

        return width;
    }

    /**
     * This creates the drawable of the product with the given name of the poster.
     * It contains a white background, a gray frame and the name of the poster.
     */
    protected Drawable createProductDrawable(final float widthMeters, final float heightMeters, final String name)
    {
        // white background
        final RectShape r = new RectShape();
        final ShapeDrawable background = new ShapeDrawable(r)
        {
            @Override
            protected void onDraw(Shape shape, Canvas canvas, Paint paint)
            {
                super.onDraw(shape, canvas, paint);

            }
        };
        background.getPaint().setStyle(Paint.Style.FILL);
        background.getPaint().setColor(Color.WHITE);

        final RectShape frameShape = new RectShape();
        final ShapeDrawable frame = new ShapeDrawable(frameShape)
        {
            @Override
            protected void onDraw(Shape shape, Canvas canvas, Paint paint)
            {
                super.onDraw(shape, canvas, paint);

            }
        };
        frame.getPaint().setStyle(Paint.Style.STROKE);
        frame.getPaint().setColor(Color.GRAY);
        frame.getPaint().setStrokeWidth(1.0f);

        TextDrawable nameDrawable = null;
        if(name != null)
        {
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

            nameDrawable = new TextDrawable(name, 0);
            nameDrawable.setTextColor(getContext().getResources().getColor(R.color.textDarkGray));
        }

        final LayerDrawable ret = new LayerDrawable(new Drawable[]{background, frame, nameDrawable});

        return ret;
    }

    /**
     * This sets the size and the drawable of the product.
     * This could be called as often as the user needs to, the product will be replaced when calling
     * again. The method invalidate() is invoked.
     */
    public void setProductSize(float widthMeters, float heightMeters, String name)
    {
        // A width of zero or less removes the product. The size (-1, -1) makes chooseWidthInMeters
        // fall back to the figure's width.
        if(widthMeters <= 0)
        {
            mProductDrawable = null;
            mProductSizeMeters = new Vec2f(-1, -1);
        }
        else
        {
            mProductDrawable = createProductDrawable(widthMeters, heightMeters, name);
            mProductSizeMeters = new Vec2f(widthMeters, heightMeters);
        }

        // requestLayout triggers a new measure pass, where the new bounds are computed.
        requestLayout();
        invalidate();
    }

    /**
     * The bitmap must already be rendered, because its pixel width and height fix the aspect used
     * by onMeasure to derive the figure's height in meters.
     */
    protected void setReferencePicture(Bitmap pic, float widthMeters, float baselineMeters)
    {
        mSizeReference = pic;
        // The real needed aspect for the man is aspect = w1/h1
        // The picture have a different aspect = w2/h2
        // I have w1 and I need the scaled value w20 where the aspect is the same aspect = w20/h2 => w20 = aspect * h2, because of h2 = w2 / aspect => h2/w2 = 1/aspect
        mSizeReferenceAspect = mSizeReference.getWidth() * 1.0f / mSizeReference.getHeight();
        mSizeReferenceProductBaselineMeters = baselineMeters;
        mSizeReferenceWidthMeters = widthMeters;
    }


    protected void setupSizeReference()
    {
        // Parsing and rendering the SVGs runs off the main thread; the view stays blank until it
        // completes.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                SVG svg = null;
                try
                {
                    svg = SVG.getFromInputStream(getContext().getResources().openRawResource(R.raw.presenter_body));

                    int svgSizeW = (int) Math.ceil(svg.getDocumentViewBox().width());
                    int svgSizeH = (int) Math.ceil(svg.getDocumentViewBox().height());

                    // Each bitmap has the SVG view box size, rounded up, so the body and hands
                    // keep their relative pixel sizes, which onDraw scales with one common factor.
                    Bitmap bmp = Bitmap.createBitmap(svgSizeW, svgSizeH, Bitmap.Config.ARGB_4444);
                    Canvas c = new Canvas(bmp);

                    svg.renderToCanvas(c);

                    float presenterWidthMeters = 0.68f;
                    float productLowerMarginBodyWidthMeters = 0.87f;
                    setReferencePicture(bmp, presenterWidthMeters, productLowerMarginBodyWidthMeters);
                    // The hand bitmaps and edges are stored before mInited is set, so onMeasure
                    // never sees an initialised view with missing hands.
                    mPresenterMinHeight = 1.6f;


                    svg = SVG.getFromInputStream(getContext().getResources().openRawResource(R.raw.presenter_hand_left));

                    svgSizeW = (int) Math.ceil(svg.getDocumentViewBox().width());
                    svgSizeH = (int) Math.ceil(svg.getDocumentViewBox().height());

                    bmp = Bitmap.createBitmap(svgSizeW, svgSizeH, Bitmap.Config.ARGB_4444);
                    c = new Canvas(bmp);

                    svg.renderToCanvas(c);

                    mLeftHandEdge = new Vec2f(0.0326f, 0.1033f);
                    mLeftHand = bmp;

                    svg = SVG.getFromInputStream(getContext().getResources().openRawResource(R.raw.presenter_hand_right));

                    svgSizeW = (int) Math.ceil(svg.getDocumentViewBox().width());
                    svgSizeH = (int) Math.ceil(svg.getDocumentViewBox().height());

                    bmp = Bitmap.createBitmap(svgSizeW, svgSizeH, Bitmap.Config.ARGB_4444);
                    c = new Canvas(bmp);

                    svg.renderToCanvas(c);

                    mRightHandEdge = new Vec2f(0.0943f, 0.1015f);

                    mRightHand = bmp;

                    mInited = true;

                    // Runs on the main looper via the overridden post. forceLayout plus
                    // requestLayout force a new onMeasure now that the sizes are known.
                    post(() -> {
                        forceLayout();
                        requestLayout();
                        invalidate();
                    });
                }
                catch (SVGParseException e)
                {
                    // On a parse error the exception ends the loader thread, so mInited stays
                    // false and the view never draws.
                    throw new RuntimeException(e);
                }

            }
        }).start();
    }

    /**
     * Always queues the action on the main looper through a lazily created Handler, so the loader
     * thread can post whether or not the view is attached.
     */
    @Override
    public boolean post(Runnable action)
    {
        if(mMainHandler == null)
        {
            mMainHandler = new Handler(Looper.getMainLooper());
        }
        return mMainHandler.post(action);
    }
}
