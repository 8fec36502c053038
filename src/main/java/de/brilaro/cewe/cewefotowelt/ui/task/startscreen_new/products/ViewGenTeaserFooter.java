/*
 * Footer view that inflates its layout inside UIController.asyncViewInit, then adds it through
 * main.run and animates its appearance. An AtomicBoolean, used as a monitor, records when the
 * child views have been looked up. setText and setCenterTextHorizontally block in isLoaded until
 * then. During measure the text's needed height is recorded, and after each layout the text is
 * hidden if its last visible line would be cut off.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.UtilAnimation;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.IAsyncLoader;

import java.util.concurrent.atomic.AtomicBoolean;

public class ViewGenTeaserFooter extends FrameLayout implements IAsyncLoader {


    ViewGroup mMainLayout;
    RelativeLayout mTextLayout;
    AppCompatTextView mHtmlText;
    AppCompatImageView mArrow;
    int mMeasuredTextHeight;
    /**
     * Serves as both the loaded flag and the wait/notify monitor.
     */
    AtomicBoolean mLoaded = new AtomicBoolean();

    public ViewGenTeaserFooter(@NonNull final Context context) {
        this(context, null);
    }

    public ViewGenTeaserFooter(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewGenTeaserFooter(@NonNull final Context context, @Nullable final AttributeSet attrs, @AttrRes final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The views are inflated and looked up in the async block; adding them to this frame
        // happens only inside main.run.
        UIController.asyncViewInit(() -> {
            mMainLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.view_gen_teaser_footer, null);
            mTextLayout = (RelativeLayout) mMainLayout.findViewById(R.id.view_gen_teaser_footer_text_content_layout);
            mHtmlText = (AppCompatTextView) mMainLayout.findViewById(R.id.view_gen_teaser_footer_description);
            mArrow = (AppCompatImageView) mMainLayout.findViewById(R.id.view_gen_teaser_footer_down_arrow);
            main.run(() -> {
                // The inflated root's background is copied onto this frame so it shows behind the
                // footer.
                setBackground(mMainLayout.getBackground());
                setMinimumHeight(UIProperties.dipToPix(50F));
                addView(mMainLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                UtilAnimation.animateAppearance(ViewGenTeaserFooter.this);
            });
            // Set only after the child fields are assigned, so threads leaving isLoaded see
            // non-null views.
            synchronized (mLoaded) {
                mLoaded.set(true);
                mLoaded.notifyAll();
            }

        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        checkTextVisibility();
    }

    private void checkTextVisibility() {
        if (mMainLayout != null && mHtmlText != null) {
            // Finds the line at the bottom edge of the visible area. If that line's bottom lies
            // below the height recorded in onMeasure, the text does not fit and is hidden.
            int line = mHtmlText.getLayout().getLineForVertical(mHtmlText.getHeight() + mHtmlText.getScrollY());
            if (mMeasuredTextHeight < mHtmlText.getLayout().getLineBottom(line)) {
                if (!(mHtmlText.getVisibility() == GONE)) {
                    mHtmlText.setVisibility(GONE);
                }
            } else {
                if (!(mHtmlText.getVisibility() == VISIBLE)) {
                    mHtmlText.setVisibility(VISIBLE);
                }
            }
        }
    }

    @Override
    public void isLoaded() {
        synchronized (mLoaded) {
            // The loop guards against spurious wakeups, and an interrupt is swallowed so the wait
            // resumes; this returns only once the flag is set.
            while (!mLoaded.get()) {
                try {
                    mLoaded.wait();
                } catch (InterruptedException e) {
                    //no prob.. just wait again
                }
            }
        }

    }

    public void setText(final String text) {
        // Waits until mHtmlText exists; null or empty text hides it.
        isLoaded();
        if (text != null && !text.isEmpty()) {
            mHtmlText.setVisibility(VISIBLE);
        } else {
            mHtmlText.setVisibility(GONE);
        }
        mHtmlText.setText(text);
    }

    public void setCenterTextHorizontally(boolean centered) {
        isLoaded();
        if (centered) {
            mHtmlText.setGravity(Gravity.CENTER_HORIZONTAL);
            mTextLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        } else {
            mHtmlText.setGravity(Gravity.START);
            mTextLayout.setGravity(Gravity.START);
        }

    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        if (mHtmlText != null) {
            // Measures the text at the full width and at most 1000 px high, recording the height
            // it needs before the frame measures itself.
            mHtmlText.measure(
                    MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
            mMeasuredTextHeight = mHtmlText.getMeasuredHeight();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
