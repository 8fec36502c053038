/*
 * Shows one print as a fixed-height list row. The row holds a rendered preview of the print, a
 * label with its quantity and product name, and a duplicate button. setModel sets the label and
 * calls setPreview on the main thread, which clears the preview area, shows a spinner background
 * and hands renderPreview to a worker thread through ThreadUtils.switchThread. The worker and the
 * main thread share mProcessingState, so results that arrive after destroyPreview are dropped and
 * an unchanged preview is not rendered again. When rendering or the data-source check fails, a
 * greyed-out fallback image and an error button are shown instead.
 */
package de.brilaro.cewe.applib.print.ui.task.b_listprints.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.brilaro.wdg.IBitmap;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.utils.DSStateChecker;
import de.brilaro.cewe.applib.core.utils.UtilAnimation;
import de.brilaro.cewe.applib.core.utils.UtilDrawable;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.util.UtilPrintInfo;
import de.brilaro.cewe.applib.print.util.UtilPrintTypes;
import de.brilaro.cewe.applib.print.view.ViewInfoButton;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.util.UtilPrint;
import de.brilaro.cewe.prints.util.UtilPrintProduction;
import de.brilaro.cewe.prints.util.UtilWdgBitmap;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.benchmark.StopWatch;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.math.Vec2f;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import std.Err;
import std.annotations.InMain;
import std.annotations.NotInMain;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

public class ViewPrintPhotoRow extends LayoutFrame {
    private static int ROW_HEIGHT = UIProperties.dipToPix(200f, 160f, 120f);
    /**
     * The square render target for print previews: row height less 24 dp.
     */
    private static int PREVIEW_HEIGHT = ROW_HEIGHT - UIProperties.dipToPix(24f);

    private FrameLayout mViewPreview;
    private TextView mFormat;
    private View mButtonDuplicate;

    /**
     * setPreview sets INIT, the worker sets RENDERING and then SUCCESS, CANCELED (interrupt) or
     * ERROR (IOException), and destroyPreview sets DESTROYED. Only SUCCESS and ERROR count as
     * finished for the skip check in setPreview.
     */
    private enum ProcessingState {
        NONE, DESTROYED, INIT, RENDERING, CANCELED, ERROR, SUCCESS
    }

    private List<PrintType> mPrintTypes;

    private Thread mRenderThread;
    private DataSourcePool mDsp;
    private Print mPrint;
    /**
     * Used as the preview background while rendering. It stays at alpha 0 until a render has run
     * longer than 150 ms.
     */
    private CircularProgressDrawable mProgressDrawable = UtilDrawable.createCircularProgress(getContext(), Color.LTGRAY);
    private ThreadGroup mThreads = new ThreadGroup(Thread.currentThread().getThreadGroup(), "render print preview");
    /**
     * Descriptor of the print whose preview was last started, compared in setPreview to skip
     * re-renders.
     */
    private String mPrintImageDescriptor;
    private AtomicReference<ProcessingState> mProcessingState = new AtomicReference<>(ProcessingState.NONE);
    private ImagePreviews mImagePreviews;
    private List<Print> mPrints;
    /**
     * Shared with the caller and handed on to the error button, keyed by id.
     */
    private final ConcurrentMap<Id, Err> mKnownErrors;
    private Throwable mError;
    private Runnable mOnRefresh;
    private int mTextColorPrimary;

    @SuppressLint("ClickableViewAccessibility")
    public ViewPrintPhotoRow(Context c, List<Print> prints, List<PrintType> printTypes, ConcurrentMap<Id, Err> onlineErrors,
                             ImagePreviews mImagePreviews) {
        super(c);

        mPrints = prints;
        mPrintTypes = printTypes;
        mKnownErrors = onlineErrors;
        this.mImagePreviews = mImagePreviews;

        // Reads the theme's text colour, falling back to textGray. setModel restores it after the
        // label was shown in the error colour.
        TypedArray a = c.obtainStyledAttributes(new int[]{R.attr.textColor});

        mTextColorPrimary = a.getColor(0, getContext().getResources().getColor(R.color.textGray));
        a.recycle();

        // Inflated without a parent, then added with the fixed ROW_HEIGHT, so the row height never
        // comes from the layout file.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.edit_print_photo_row, null);
        addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW_HEIGHT));

        mButtonDuplicate = v.findViewById(R.id.button_duplicate);
        mFormat = (TextView) v.findViewById(R.id.format_textview);

        // Children cannot take focus, so focus stays on the row itself.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        mViewPreview = (FrameLayout) v.findViewById(R.id.preview);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    public boolean isError() {
        // True after a failed render, until the next successful render clears mError on the main
        // thread.
        return mError != null;
    }

    public void setButtonDuplicateClickListener(OnClickListener listener) {
        mButtonDuplicate.setOnClickListener(listener);
    }

    public void setOnPreviewLongClickListener(View.OnLongClickListener l) {
        mViewPreview.setOnLongClickListener(l);
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        super.setOnClickListener(l);

        // forward click to viewPreview (semi-transparent layer on top of preview)
        mViewPreview.setOnClickListener(l);
    }

    public void setModel(DataSourcePool dsp, Print print, boolean forceRendering) {
        // Runs first; it may return early for an invalid article, but the label below is still
        // updated.
        setPreview(dsp, print, forceRendering);

        PrintType potentialPrintFormat = UtilPrintTypes.getMatchingPrintFormat(print, mPrintTypes);
        if (potentialPrintFormat == null) {
            // unknown format
            mFormat.setTextColor(getContext().getResources().getColor(R.color.error_color));
            mFormat.setText(R.string.dfm_print_format_not_available);
        } else {
            // With quantity 3 this gives "3×    " followed by the product name.
            String format = String.valueOf(print.quantity().get()) + "\u00d7    " +
                    UtilPrintInfo.getProductName(getContext(), potentialPrintFormat);
            mFormat.setTextColor(mTextColorPrimary);
            mFormat.setText(format);
        }
    }

    // -- Preview rendering on print resource

    @NotInMain()
    protected static Bitmap getPreviewBitmap(Context context, DataSourcePool dataSource, Print print)
            throws InterruptedException, IOException {

        CWResources printResources = AbsApplicationCewe.getCeweResources(context);

        // Renders into a PREVIEW_HEIGHT square, wrapped in Interrupt.checked, and throws
        // InterruptedException when the worker is interrupted.
        IBitmap wdgBitmap = Interrupt.checked(() ->
                UtilPrintProduction.getPrintPreviewBitmap(AndroidGraphics.getInstance(),
                        printResources, dataSource, print, new Vec2f(PREVIEW_HEIGHT, PREVIEW_HEIGHT)));
        // The graphics backend is AndroidGraphics, so the result is cast to AndroidBitmap to get
        // the platform Bitmap.
        return ((AndroidBitmap) wdgBitmap).unwrap();
    }

    @InMain()
    public void setPreview(final DataSourcePool dsp, final Print print_, final boolean force) {

        // For an invalid article nothing changes: the old preview, descriptor and state all stay
        // as they were.
        if (!UtilPrint.isValidArticle(AbsApplicationCewe.getCeweResourcesInMain(getContext()), print_)) {
            return;
        }

        // Skips only if the call is not forced, the descriptor matches and the last render ended
        // in SUCCESS or ERROR. A call while INIT, RENDERING or CANCELED starts over.
        if (!force &&
                UtilPrint.getPrintImageDescriptor(print_).equals(mPrintImageDescriptor) &&
                Arrays.anyEquals(mProcessingState.get(), ProcessingState.SUCCESS, ProcessingState.ERROR)) {
            // optimize: don't start a new rendering of an up-to-date preview
            return;
        }
        mPrintImageDescriptor = UtilPrint.getPrintImageDescriptor(print_);

        mPrint = print_;
        mDsp = dsp;
        mProcessingState.set(ProcessingState.INIT);
        // Clears the old image and any overlay buttons, then shows the spinner invisibly, so fast
        // renders never flash it.
        mViewPreview.removeAllViewsInLayout();
        mViewPreview.setBackground(mProgressDrawable);
        mProgressDrawable.setAlpha(0);
        mProgressDrawable.start();

        // The returned thread is kept so destroyPreview can interrupt it.
        mRenderThread = ThreadUtils.switchThread(mThreads, mRenderThread, () -> renderPreview(dsp, print_));
    }

    @NotInMain()
    protected void renderPreview(final DataSourcePool dsp, final Print print) {
        mProcessingState.set(ProcessingState.RENDERING);

        try {
            // The spinner becomes visible only if this render is still in RENDERING after 150 ms.
            main.runDelayed(150, () -> {
                if (mProcessingState.get() == ProcessingState.RENDERING) {
                    mProgressDrawable.setAlpha(255);
                }
            });

            StopWatch stopWatch = StopWatch.createAndStart();
            Bitmap renderedPreview = getPreviewBitmap(getContext(), dsp, print);
            final ImageView renderedPreviewImage = createImageView(renderedPreview);
            // Set before the image is posted. The data-source check below can still turn the
            // result into ERROR.
            mProcessingState.set(ProcessingState.SUCCESS);

            main.runNow(() -> {
                // Drops the result if destroyPreview ran while rendering.
                if (mProcessingState.get() == ProcessingState.DESTROYED) {
                    return;
                }

                mError = null;
                setPreviewImage(renderedPreviewImage);
                stopWatch.stop();

                // Fades the image in only when render plus hand-off took over 50 ms, so fast
                // previews appear at once.
                if (stopWatch.getAsMilliseconds() > 50) {
                    UtilAnimation.animateAppearance(renderedPreviewImage);
                }
            });

            // show 'image quality too low' warning icon
            PrintType potentialPrintFormat = UtilPrintTypes.getMatchingPrintFormat(print, mPrintTypes);
            // The low-quality warning is added only when the format is known and the print density
            // check fails.
            if (potentialPrintFormat != null &&
                    !UtilPrintInfo.isPrintDensityOkay(getContext(), mDsp, print)) {
                main.runNow(() -> {
                    ViewInfoButton.addWarningButtonToParent(mViewPreview, R.drawable.ic_action_warning_light, () -> {
                        Dlg.showMessage(getContext(), getContext().getString(R.string.pb_text_image_low_dpi));
                    });
                });
            }

            // A data-source error greys out the rendered bitmap already shown, then is wrapped in
            // an IOException so the catch block below handles it as a failure.
            Throwable error = DSStateChecker.get().getOrUpdate(dsp, print.resource().get());
            if (error != null) {
                new Canvas(renderedPreview).drawColor(getContext().getResources()
                        .getColor(R.color.print_preview_error_greyout));
                throw new IOException(error);
            }
        } catch (InterruptedException e) {
            // No UI change on cancel; the finally block still hides the spinner.
            mProcessingState.set(ProcessingState.CANCELED);
            return;
        } catch (IOException e) {
            mProcessingState.set(ProcessingState.ERROR);

            // render image preview
            final Bitmap screenshotBitmap = createPreviewBitmap(print);

            if (screenshotBitmap != null) {
                final ImageView renderedPreviewImage = createImageView(screenshotBitmap);
                main.runNow(() -> setPreviewImage(renderedPreviewImage));
            }

            main.runNow(() -> {
                // Shows the wrapped data-source error when there is one, otherwise the IOException
                // itself.
                mError = Arrays.firstNonNull(e.getCause(), e);
                UtilPrintInfo.addPrintErrorButtonToParent(mViewPreview, mError, print, mPrints,
                        mKnownErrors, mOnRefresh);
            });
        } finally {
            // Runs on every exit, including cancel and error, so the spinner never stays visible.
            main.runNow(() -> mProgressDrawable.setAlpha(0));
        }
    }

    protected Bitmap createPreviewBitmap(Print print) {
        try {
            AndroidBitmap resourceBitmap = (AndroidBitmap) mImagePreviews.getPreviewOf(print.resource().get()).decode(
                    AndroidGraphics.getInstance());
            // Keeps the source aspect ratio at ROW_HEIGHT. For a 4000×3000 bitmap and a ROW_HEIGHT
            // of 400 the target is 533.3×400.
            Vec2f targetSize = new Vec2f(
                    1f * resourceBitmap.getWidth() * ROW_HEIGHT / resourceBitmap.getHeight(),
                    ROW_HEIGHT
            );
            IBitmap screenshotBitmap = UtilWdgBitmap.createTransformedBitmap(
                    targetSize,
                    UtilPrintProduction.getPrintProductionMatrix(AndroidGraphics.getInstance(),
                            AbsApplicationCewe.getCeweResources(getContext()), print, new Vec2f(
                                    resourceBitmap.getWidth(),
                                    resourceBitmap.getHeight()), targetSize), resourceBitmap);

            // The source is destroyed only when the transform produced a new bitmap; otherwise it
            // is the one being returned.
            if (screenshotBitmap != resourceBitmap)
                resourceBitmap.destroy();

            // The grey overlay marks this image as an error fallback.
            screenshotBitmap.getGraphics().createCanvas(screenshotBitmap)
                    .drawColor(getContext().getResources()
                    .getColor(R.color.print_preview_error_greyout));


            return ((AndroidBitmap) screenshotBitmap).unwrap();
        } catch (Throwable t) {
            // robustness!
            return null;
        }
    }

    protected ImageView createImageView(Bitmap bitmap) {
        ImageView renderedPreviewImage = new AppCompatImageView(getContext());
        // CENTER_INSIDE shrinks the bitmap to fit without cropping and never enlarges it.
        renderedPreviewImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        renderedPreviewImage.setImageBitmap(bitmap);

        return renderedPreviewImage;
    }

    protected void setPreviewImage(ImageView renderedPreviewImage) {
        // Removes every child, including warning or error buttons added earlier, before adding the
        // new image.
        mViewPreview.removeAllViewsInLayout();
        mViewPreview.addView(renderedPreviewImage,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Interrupts the worker, hides the spinner and preview, and marks the row DESTROYED so a
     * pending main-thread callback drops its result.
     */
    public void destroyPreview() {
        if (mRenderThread != null) {
            mRenderThread.interrupt();
        }
        mProgressDrawable.setAlpha(0);
        mViewPreview.setBackground(null);

        mViewPreview.removeAllViewsInLayout();
        mProcessingState.set(ProcessingState.DESTROYED);
    }

    /**
     * Passed to the error button when a render fails, so it must be set before that failure to be
     * used.
     */
    public void setOnRefresh(Runnable r) {
        mOnRefresh = r;
    }
}
