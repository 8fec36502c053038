/*
 * Shows a fixed-size square badge that stays hidden until setWarning gives it a fixed icon and
 * click action, or setError works out an icon and click action for a failure. setError builds a
 * failed bitmap result from the throwable and asks each info provider about it in turn, on a
 * thread from this view's own thread group. The first present answer sets the icon and a click
 * that may call the refresh action; if none answers, a broken-image icon opens an error dialog
 * instead. The running thread is kept in mInfoThread so that detaching can interrupt it, and the
 * static helpers build, configure, center and animate a button inside a parent FrameLayout.
 */
package de.brilaro.cewe.applib.print.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.brilaro.wdg.bitmap.BitmapLookAndFeel;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.android.views.IBitmapInfoProvider;
import de.brilaro.cewe.applib.core.utils.Runnables;
import de.brilaro.cewe.applib.core.utils.UtilAnimation;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

public class ViewInfoButton extends FrameLayout {

    /**
     * Side of the centered inner icon, from dipToPix(38f); it sits inside the OUTER_SIZE square
     * that onMeasure forces.
     */
    private static final int INNER_SIZE = UIProperties.dipToPix(38f);

    private static final int OUTER_SIZE = UIProperties.dipToPix(54f);

    /**
     * The latest lookup thread returned by switchThread; the next setError passes it back in, and
     * onDetachedFromWindow interrupts it.
     */
    private Thread mInfoThread;

    /**
     * Queried in list order by setError, and the first provider returning a present info wins. It
     * starts empty, so without setInfoProviders the error path falls straight through to the
     * broken-image icon.
     */
    private List<IBitmapInfoProvider> mInfoProviders = new ArrayList<>();

    private ThreadGroup mThreads;

    private AppCompatImageView mImage;

    public ViewInfoButton(Context context) {
        this(context, null);
    }

    public ViewInfoButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewInfoButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Lookup threads run in a group named "image info", under the group of the thread that
        // builds the view.
        mThreads = new ThreadGroup(Thread.currentThread().getThreadGroup(), "image info");

        setBackgroundResource(R.drawable.viewimage_btn_info);
        setFocusable(true);

        mImage = new AppCompatImageView(context);
        mImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LayoutParams lp = new LayoutParams(INNER_SIZE, INNER_SIZE);
        lp.gravity = Gravity.CENTER;
        addView(mImage, lp);

        // Stays hidden until setWarning or setError makes it visible.
        setVisibility(View.GONE);

        setAlpha(0.9f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // always a square of fixed size
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(OUTER_SIZE, MeasureSpec.EXACTLY);
        heightMeasureSpec = widthMeasureSpec;

        // Both specs are EXACTLY OUTER_SIZE, so whatever the parent offers, including the
        // WRAP_CONTENT used by the static helpers, the view measures as that square.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setInfoProviders(List<IBitmapInfoProvider> infoProviders) {
        // The list is stored, not copied, and is read when the lookup thread runs, so it must be
        // set before setError.
        mInfoProviders = infoProviders;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops a lookup that is still running for a view that has left the window; the task
        // catches InterruptedException and returns without touching the view.
        if (mInfoThread != null) {
            mInfoThread.interrupt();
        }
        super.onDetachedFromWindow();
    }

    public void setWarning(@DrawableRes int icoResId, final Runnable onClick) {
        setVisibility(View.VISIBLE);
        mImage.setImageResource(icoResId);

        setOnClickListener(view -> {
            Runnables.runIfNotNull(onClick);
        });
    }

    public void setError(Throwable e, Id id, @Nullable RefreshAction refreshAction) {
        // Wraps the throwable as a failed data-source result, which every provider gets together
        // with id.
        @SuppressWarnings("ConstantConditions") final BitmapLookAndFeel.AdvancedBitmapResult advancedBitmapResult = BitmapLookAndFeel.AdvancedBitmapResult.failedDS(Arrays.asList(DSErr.auto(e)));

        setVisibility(View.VISIBLE);
        // The task runs off the calling thread, and every view change inside it goes through
        // main.runNow.
        mInfoThread = ThreadUtils.switchThread(mThreads, mInfoThread, () -> {
            for (IBitmapInfoProvider infoProvider : mInfoProviders) {
                try {
                    Result<Optional<IBitmapInfoProvider.IBitmapInfo>, std.concurrent.AsyncErr> iBitmapInfoInterruptedExceptionResult = Interrupt.checked(() -> {
                        return infoProvider.getInfo(advancedBitmapResult, id).await();
                    });
                    // A provider error or an empty answer moves on to the next provider; only a
                    // present info ends the loop.
                    if (!iBitmapInfoInterruptedExceptionResult.hasErr() && iBitmapInfoInterruptedExceptionResult.get().isPresent()) {
                        IBitmapInfoProvider.IBitmapInfo tileInfo = iBitmapInfoInterruptedExceptionResult.get().get();
                        main.runNow(() -> {
                            setVisibility(View.VISIBLE);
                            mImage.setImageResource(tileInfo.getIcoResId());
                            setOnClickListener(view -> {
                                tileInfo.onClickInfo().whenDone(Exec.inMain(), result -> {
                                    // When clicked, onClickInfo's result decides what happens: an
                                    // error, or a missing refreshAction, ends it there.
                                    if (result.hasErr() || refreshAction == null) {
                                        return Result.none();
                                    }

                                    final Optional<DTO> dtoOptional = result.get();

                                    Id newId = null;
                                    // A present DTO hides the button and refreshes with its DTId,
                                    // while an empty result refreshes with null.
                                    if (dtoOptional.isPresent()) {
                                        setVisibility(View.GONE);
                                        newId = dtoOptional.get().get(DTId.class).get();
                                    }
                                    refreshAction.refresh(newId);

                                    return Result.none();
                                });
                            });
                        });
                        return;
                    }
                } catch (InterruptedException e1) {
                    // The task was interrupted, for example by onDetachedFromWindow, so it stops
                    // without showing anything.
                    return;
                }
            }

            // no provider had an info: show the error dialog on click
            main.runNow(() -> {
                setVisibility(View.VISIBLE);
                mImage.setImageResource(R.drawable.ic_broken_image_white_36dp);
                // The dialog gets an ok action only when there is a refreshAction, and that action
                // refreshes with no new id.
                final Runnable ok = refreshAction == null ? null : () -> refreshAction.refresh(null);
                setOnClickListener(view -> Dlg.fixShowError(getContext(), DSErr.auto(e), ok, null, Optional.some(new DefaultSourceNameProvider())));
            });
        });
    }

    /**
     * Builds a button for err, centered in parent, then animates it in; the providers are set
     * before setError so that its lookup sees them.
     */
    public static void addErrorButtonToParent(FrameLayout parent, List<IBitmapInfoProvider> infoProviders, Throwable err, Id id, ViewInfoButton.RefreshAction refreshAction) {
        ViewInfoButton vib = new ViewInfoButton(parent.getContext());
        vib.setInfoProviders(infoProviders);
        vib.setError(err, id, refreshAction);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        parent.addView(vib, lp);
        UtilAnimation.animateAppearance(vib);
    }

    /**
     * Works like addErrorButtonToParent but with a fixed warning icon, and starts no lookup
     * thread.
     */
    public static void addWarningButtonToParent(FrameLayout parent, @DrawableRes int icoResId, final Runnable onClick) {
        ViewInfoButton vib = new ViewInfoButton(parent.getContext());
        vib.setWarning(icoResId, onClick);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        parent.addView(vib, lp);
        UtilAnimation.animateAppearance(vib);
    }

    /**
     * Receives the DTId from a provider's DTO, or null when the click result holds none or when
     * the error dialog's ok action runs.
     */
    public interface RefreshAction {
        void refresh(@Nullable Id newId);
    }

}
