/*
 * Shows one event as a tile with its title, date span, media count and a square, center-cropped
 * representative image. Each setEvent call raises a sequence number and starts a loader in the
 * thread group. The loader waits for the laid-out width, first loads a quarter-width thumbnail and
 * fills the tile, then loads a full-width image and swaps it in. Every step compares its captured
 * number with the current one and stops if a newer call has come in, so a recycled tile never
 * shows an older event. Detaching interrupts the loaders. After a temporary detach, a load that
 * did not finish is started again.
 */
package de.brilaro.cewe.applib_book.maic.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.bitmap.BitmapLookAndFeelFactory;
import com.brilaro.wdg.bitmap.StandardBitmapLoader;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib.core.ui.views.MaskedFrameLayout;
import de.brilaro.cewe.applib_book.maic.model.MaicEvent;
import de.brilaro.core.concurrent.ConditionalValue;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.TriggerCondition;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import std.datasource.abstractions.dao.Id;

/**
 * View for a single maic event. Shows its title, the representative image, the duration (as human readable timespan)
 * and the number of media. Will be used in a list anyways.
 */
public class ViewMaicEvent extends LoadingFrame {
    /**
     * Loader and inflation threads live in this group, so a single interrupt call stops all of
     * them.
     */
    protected ThreadGroup mThreads = new ThreadGroup(ViewMaicEvent.class.getName());
    /**
     * Signalled once the layout is inflated and bound; work queued with then touches the bound
     * views only after that and goes through main::run.
     */
    protected TriggerCondition mLoaded = new TriggerCondition(main::run);
    /**
     * Holds the width from the last layout pass; the loader uses it to size both bitmaps.
     */
    protected ConditionalValue<Integer> mViewWidth = new ConditionalValue<>();
    /**
     * Incremented by every setEvent; each loader captures its own value and stops as soon as this
     * moves on.
     */
    private AtomicInteger mEventSeq = new AtomicInteger();
    /**
     * The bitmap the ImageView shows now, swapped atomically so the one it replaces can be
     * recycled.
     */
    private AtomicReference<Bitmap> mBitmapCurrent = new AtomicReference<>();

    @BindView(R.id.title)
    protected TextView mTitle;

    @BindView(R.id.date_line)
    protected TextView mDate;

    @BindView(R.id.num_media_line)
    protected TextView mNumMedia;

    @BindView(R.id.image)
    protected ImageView mImage;

    /**
     * Inflated without being attached; it becomes visible only when switchToView is called with
     * it.
     */
    private MaskedFrameLayout mMainLayout;

    /**
     * The last loader thread, handed to switchThread so the next call can take its place.
     */
    private Thread mSetEvent;

    private MaicEvent mEvent;

    /**
     * Sequence number of the last loader that ran to the end. It is volatile because the loader
     * thread writes it and the UI thread reads it in onFinishTemporaryDetach.
     */
    private volatile int mLoadedSeq;

    public ViewMaicEvent(@NonNull Context context) {
        this(context, null);
    }

    public ViewMaicEvent(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewMaicEvent(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Passing null clears the fade-in animation used when switching views.
        setFadeInAnimation(null);
        init();
    }

    /**
     * Init widgets
     */
    private void init() {
        UIController.asyncViewInit(mThreads, () -> {
            // attachToRoot is false because the layout is shown later through switchToView, after
            // the first data has arrived.
            mMainLayout = (MaskedFrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_maic_event, this, false);
            ButterKnife.bind(this, mMainLayout);
            mLoaded.signal();
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        // ignore height measure spec by intention, the height follows the width
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
            // Makes the tile square: an AT_MOST or EXACTLY width of 300 px becomes an EXACTLY
            // height of 300 px. An UNSPECIFIED width leaves the height spec as it is.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        }

        // Clears the stored width before a new pass so that onLayout can store a fresh one.
        mViewWidth.reset();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Example: left 20 and right 500 store a width of 480.
        mViewWidth.set(right - left);
    }

    @SuppressLint("StringFormatMatches")
    public static String formatDuration(Context context, Date startDate, Date endDate) {
        String[] args = new String[6];
        Locale locale = Locale.getDefault();
        for(Date date : new Date[]{startDate,endDate}) {
            // Dates are matched by reference, so the start date is the one that is the same object
            // as startDate.
            int offset = date == startDate ? 0 : 3;
            Calendar cal = Calendar.getInstance(locale);
            cal.setTime(date);
            args[offset] = ""+cal.get(Calendar.DAY_OF_MONTH);

            // The month is the full name in the default locale, not a number.
            args[offset + 1] = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, locale);
            args[offset + 2] = ""+cal.get(Calendar.YEAR);
        }
        // Checks go from coarse to fine: a different year picks several_years; the same year with
        // a different month picks several_months; the same month with a different day picks
        // several_days; otherwise single_day.
        if(startDate.getYear() == endDate.getYear()) {
            if(startDate.getMonth() == endDate.getMonth()) {
                if(startDate.getDate() == endDate.getDate()) {
                    return context.getResources().getString(R.string.maic_event_date_single_day, args);
                }
                return context.getResources().getString(R.string.maic_event_date_several_days, args);
            }
            return context.getResources().getString(R.string.maic_event_date_several_months, args);
        }
        return context.getResources().getString(R.string.maic_event_date_several_years, args);
    }

    /**
     * Synchronized so that the increment and the thread switch of two close calls cannot
     * interleave.
     */
    public synchronized void setEvent(MaicEvent maicEvent) {
        int seq = mEventSeq.incrementAndGet();
        mEvent = maicEvent;

        // The loading view stays until the first data has been bound on the UI thread.
        switchToLoadingView();

        // switchThread gets the previous loader along with the new task, so the new loader takes
        // the previous one's place in mThreads.
        mSetEvent = ThreadUtils.switchThread(mThreads, mSetEvent, () -> {
            try {
                if (seq != mEventSeq.get()) return; // new request present, abort

                int viewWidth = mViewWidth.get();

                List<Id> media = maicEvent.getMedia();

                Id representativeImage = maicEvent.getRepresentativeImage(getContext());

                // Quarter-size thumbnail for a fast first display; a width of 480 gives a 120 by
                // 120 center crop.
                BitmapLookAndFeel.AdvancedBitmapResult result = BitmapLookAndFeelFactory.cropCenter(AndroidGraphics.getInstance(), viewWidth / 4, viewWidth / 4).execute(AbsApplicationCewe.getDatasourcePool(getContext()), representativeImage, StandardBitmapLoader.EXACT);

                // When no bitmap could be made this is null, and the ImageView is then left
                // without an image.
                Bitmap smallBitmap = result.getBitmap().isPresent() ? ((AndroidBitmap) result.getBitmap().get()).unwrap() : null;

                if (seq != mEventSeq.get()) return; // new request present, abort

                // The texts are built on the loader thread so that the UI callback only has to
                // assign them.
                String title = maicEvent.getTitle();
                String date = formatDuration(getContext(), maicEvent.getStartDate(), maicEvent.getEndDate());
                String num = getContext().getResources().getString(R.string.maic_event_x_elements, media.size());


                // as soon as possible display the view
                mLoaded.then(() -> {
                    // Checked again on the UI thread because another setEvent can run between
                    // posting and running this task.
                    if (seq != mEventSeq.get()) return; // new request present, abort
                    mTitle.setText(title);
                    mImage.setImageBitmap(smallBitmap);
                    mDate.setText(date);
                    mNumMedia.setText(num + "");
                    mMainLayout.forceUpdateVisibility(false);
                    switchToView(mMainLayout, null);
                    // The previous bitmap is recycled in a later main-thread task, after the
                    // ImageView has been given the new one.
                    Bitmap old = mBitmapCurrent.getAndSet(smallBitmap);
                    main.run(() -> {
                        if (old != null) {
                            old.recycle();
                        }
                    });
                });

                // Stops before the more costly full-size load if a newer event has been set
                // meanwhile.
                if (seq != mEventSeq.get()) return; // new request present, abort

                // Full-width version, for example 480 by 480, which replaces the thumbnail when it
                // arrives.
                BitmapLookAndFeel.AdvancedBitmapResult advancedBitmapResult = BitmapLookAndFeelFactory.cropCenter(AndroidGraphics.getInstance(), viewWidth, viewWidth).execute(AbsApplicationCewe.getDatasourcePool(getContext()), representativeImage, StandardBitmapLoader.EXACT);

                // ignore error case, it will just never be displayed then
                if (advancedBitmapResult.getBitmap().isPresent()) {
                    Bitmap bitmap = ((AndroidBitmap) advancedBitmapResult.getBitmap().get()).unwrap();
                    mLoaded.then(() -> {
                        if (seq != mEventSeq.get()) return; // new request present, abort
                        mImage.setImageBitmap(bitmap);
                        Bitmap old = mBitmapCurrent.getAndSet(bitmap);
                        main.run(() -> {
                            if (old != null) {
                                old.recycle();
                            }
                        });
                    });
                }
                // Set even when the full image is missing, but not when a check returned early or
                // an interrupt broke off the run. In those cases onFinishTemporaryDetach loads the
                // event again.
                mLoadedSeq = seq;
            } catch (InterruptedException e) {
                // ok
            } catch (Throwable t) {
                // Interrupts wrapped in other exceptions end the run quietly; every other failure
                // is thrown again.
                if (Interrupt.traceContainsInterrupt(t)) {
                    // ok
                } else {
                    throw t;
                }
            }
        });
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops inflation and any running loader in the group.
        mThreads.interrupt();

    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        // List views detach tiles temporarily while recycling; loading stops and is started again
        // in onFinishTemporaryDetach if it had not finished.
        mThreads.interrupt();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        // Loads again only when an event is set and its latest load did not reach the end.
        if (mEvent != null && mLoadedSeq != mEventSeq.get()) {
            setEvent(mEvent);
        }
    }
}
