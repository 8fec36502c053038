/*
 * An article tile whose layout is inflated on a worker thread and attached on the main thread,
 * with a condition signalled once inflation is done. Setters first block on that condition, parse
 * any HTML on the calling thread, and then post widget changes with main.run; since they may
 * block, most are marked for use off the main thread. Subtitle and price are stored under one lock
 * and shown together as a single line, which is hidden when both are blank. The image setters
 * replace whatever the image frame currently holds.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.ui.views.MaskedFrameLayout;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.UtilAnimation;
import de.brilaro.cewe.applib.core.utils.WDYHtml;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.IAsyncLoader;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.text.UtilText;

import std.annotations.NotInMain;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

public class ViewTileArticle extends MaskedFrameLayout implements IAsyncLoader {

    /**
     * Stored before the wait in setInfoAction, so getInfoAction returns it even while inflation is
     * still running.
     */
    protected Runnable mInfoAction;

    private View mContent;
    private TextView mTitle;
    private TextView mJoinedSubtitle;
    private FrameLayout mInfoButton;
    private ViewGroup mImageFrame;
    /**
     * Signalled after inflation, once attaching the content has been queued.
     */
    private final SimpleCondition mLoaded = new SimpleCondition();
    private String mPrice = "";
    private String mSubtitle = "";
    /**
     * Guards mSubtitle and mPrice together, so the joined line is always built from a consistent
     * pair.
     */
    private Object mJoinedSubtitleLock = new Object();

    public ViewTileArticle(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The priority is read here on the constructing thread, because inside the lambda
        // Thread.currentThread() is the worker.
        Thread currentThread = Thread.currentThread();
        int priority = currentThread.getPriority();
        UIController.asyncViewInit(() -> {
            // the worker thread inherits the priority of the creating thread
            Thread.currentThread().setPriority(priority);
            mContent = LayoutInflater.from(context).inflate(R.layout.tile_article, null);
            mContent.setDrawingCacheEnabled(true);

            mTitle = mContent.findViewById(R.id.product_title);
            mInfoButton = mContent.findViewById(R.id.info_button);
            mImageFrame = mContent.findViewById(R.id.image_frame);
            mJoinedSubtitle = mContent.findViewById(R.id.product_subtitle);

            // The content fills the tile's width and wraps its height.
            main.run(() -> addView(mContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)));

            mLoaded.signal();

        });
        setWillNotDraw(false);
    }

    public ViewTileArticle(@NonNull Context context) {
        this(context, null);
    }


    public ViewTileArticle(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @NotInMain
    public void setTitle(String title) {
        mLoaded.awaitUninterruptibly();

        CharSequence content = WDYHtml.fromHtml(title, android.text.Html.FROM_HTML_MODE_COMPACT, null, new CustomTagHandler());
        main.run(() -> mTitle.setText(content));
    }

    @NotInMain
    public void setSubtitle(String subtitle) {
        // Both setSubtitle and setPrice hold this lock through the wait and the rebuild, so
        // concurrent calls render one after the other.
        synchronized (mJoinedSubtitleLock) {
            mSubtitle = subtitle;
            setJoinedSubtitle();
        }
    }

    /**
     * Appends only non-blank strings, with the glue between them: (" | ", "A4", "") gives "A4",
     * and (" | ", "A4", "9,99") gives "A4 | 9,99". If no string is non-blank, the result is an
     * empty string.
     */
    private String joinNonBlankStrings(String glueString, String... strings) {
        StringBuilder stringBuilder = new StringBuilder();
        boolean firstString = true;
        for (String string : strings) {
            if (UtilText.isNotBlank(string)) {
                if (!firstString) {
                    stringBuilder.append(glueString);
                }
                stringBuilder.append(string);
                firstString = false;
            }
        }

        return stringBuilder.toString();
    }

    @NotInMain
    private void setJoinedSubtitle() {
        // Waits for inflation, because mJoinedSubtitle is assigned there.
        mLoaded.awaitUninterruptibly();

        final String joinedSubtitle = joinNonBlankStrings(" | ", mSubtitle, mPrice);

        CharSequence content = WDYHtml.fromHtml(joinedSubtitle, android.text.Html.FROM_HTML_MODE_COMPACT, null, new CustomTagHandler());


        main.run(() -> {
                    mJoinedSubtitle.setText(content);
                    // Visibility is decided by the joined plain string, not by the parsed HTML.
                    if (UtilText.isNotEmpty(joinedSubtitle)) {
                        mJoinedSubtitle.setVisibility(View.VISIBLE);
                    } else {
                        mJoinedSubtitle.setVisibility(View.GONE);
                    }
                }
        );

    }

    @NotInMain
    public void setPrice(String price) {
        synchronized (mJoinedSubtitleLock) {
            this.mPrice = price;
            setJoinedSubtitle();
        }

    }

    @NotInMain
    public void setImage(DataSourcePool poolId, Id blobId) {
        mLoaded.awaitUninterruptibly();

        // Only this pool/blob variant makes the tile visible and animates it; the resource variant
        // leaves visibility unchanged.
        main.run(() -> {
            setVisibility(View.VISIBLE);
            UtilAnimation.animateAppearance(this);
            ViewImage2 viewImage2 = new ViewImage2(getContext());
            // Transparent loading and error colours leave the frame blank while loading and on
            // failure.
            viewImage2.setLoadingColor(Color.TRANSPARENT);
            viewImage2.setErrorColor(Color.TRANSPARENT);
            viewImage2.setScaleTypeFitInside();
            viewImage2.setInfoButtonEnabled(true);
            viewImage2.setImageAsync(poolId, blobId);

            mImageFrame.removeAllViews();
            // Passing -1, -1 means MATCH_PARENT for both width and height.
            mImageFrame.addView(viewImage2, -1, -1);
        });
    }

    @NotInMain
    public void setImage(int id) {
        mLoaded.awaitUninterruptibly();

        main.run(() -> {
            ViewResourceImage viewResourceImage = new ViewResourceImage(getContext());
            viewResourceImage.setImageScaleType(ViewResourceImage.ScaleType.CENTER_CROP);
            viewResourceImage.setImageResource(id);
            mImageFrame.removeAllViews();
            mImageFrame.addView(viewResourceImage, -1, -1);
        });
    }

    public void setImagePadding(int left, int top, int right, int bottom) {
        mLoaded.awaitUninterruptibly();
        main.run(() -> mImageFrame.setPadding(left, top, right, bottom));
    }

    public void setInfoAction(Runnable action) {
        mInfoAction = action;

        mLoaded.awaitUninterruptibly();

        main.run(() -> {
            mInfoButton.setVisibility(View.VISIBLE);
            // The listener runs the action passed in, not the field, so each later call installs
            // its own listener.
            mInfoButton.setOnClickListener(view -> {
                action.run();
            });
        });

    }

    public Runnable getInfoAction() {
        return mInfoAction;
    }

    /**
     * Only this tile's inflation is awaited here.
     */
    @Override
    public void isLoaded() {
        mLoaded.awaitUninterruptibly();

    }

}
