/*
 * Footer view with a text and a row of buttons kept by string id. Its layout is inflated in
 * UIController.asyncViewInitAtRuntime, mLoaded is signalled once the child fields are set, and the
 * root is added through main.runNow. setText waits for that signal, while the button methods hand
 * their work to mLoaded.then instead of blocking. A setter whose id has no button yet does
 * nothing. After each layout, text that does not fit is hidden and the button frame is stretched.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.IAsyncLoader;
import de.brilaro.core.concurrent.TriggerCondition;

import java.util.HashMap;
import java.util.Map;

public class ViewTeaserFooterButton extends FrameLayout implements IAsyncLoader {

    ViewGroup mMainLayout;
    AppCompatTextView mHtmlText;
    LinearLayout mButtonLayout;
    ViewGroup mButtonLayoutFrame;
    /**
     * Maps caller-chosen ids to buttons. A repeated id replaces the map entry, but the earlier
     * button stays in the layout.
     */
    Map<String, TextView> mButtonMap = new HashMap<>();

    /**
     * Given main::runNow, the same call that adds the root view.
     */
    TriggerCondition mLoaded = new TriggerCondition(main::runNow);

    public ViewTeaserFooterButton(@NonNull final Context context) {
        this(context, null);
    }

    public ViewTeaserFooterButton(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewTeaserFooterButton(@NonNull final Context context, @Nullable final AttributeSet attrs, @AttrRes final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        UIController.asyncViewInitAtRuntime(this, () -> {
            // Inflated with this as parent only to get layout params; the view is attached
            // separately through main.runNow.
            mMainLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.view_teaser_footer_button, this, false);

            mHtmlText = (AppCompatTextView) mMainLayout.findViewById(R.id.footer_description);
            mButtonLayout = (LinearLayout) mMainLayout.findViewById(R.id.footer_button_layout);
            mButtonLayoutFrame = (ViewGroup) mMainLayout.findViewById(R.id.footer_button_layoutframe);
            // Signalled before the root is added, once all three child fields are set.
            mLoaded.signal();

            main.runNow(() -> addView(mMainLayout));

        });
    }

    @Override
    public void isLoaded() {
        mLoaded.awaitUninterruptibly();
    }


    public void setText(final String text) {
        isLoaded();

        if (text != null && !text.isEmpty()) {
            mHtmlText.setVisibility(VISIBLE);
        } else {
            mHtmlText.setVisibility(GONE);
        }
        mHtmlText.setText(text);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        checkTextVisibility();
    }

    private void checkTextVisibility() {
        if (mMainLayout != null && mHtmlText != null) {
            Layout layout = mHtmlText.getLayout();
            if (layout != null) {
                int line = layout.getLineForVertical(
                        mHtmlText.getHeight() +
                                mHtmlText.getScrollY());
                // Unlike the other footer, this compares against the current height rather than a
                // measured one. When the line at the visible bottom reaches past it, the text is
                // hidden and the button frame takes the full height.
                if (mHtmlText.getHeight() < layout.getLineBottom(line)) {
                    mHtmlText.setVisibility(GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mButtonLayoutFrame.getLayoutParams();
                    params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    // The layout request is posted instead of made directly because this runs
                    // inside onLayout.
                    main.runLater(() -> mButtonLayoutFrame.requestLayout());
                } else {
                    mHtmlText.setVisibility(VISIBLE);
                }
            }
        }
    }

    public void addRaisedButton(final String id) {
        mLoaded.then(() -> {
            final Button button = (Button) LayoutInflater.from(getContext()).inflate(R.layout.raised_navigation_button, mButtonLayout, false);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Weight 30 gives raised buttons a share of spare row width; buttons from addButton
            // carry no weight.
            params.weight = 30;

            mButtonLayout.addView(button, params);
            mButtonMap.put(id, button);
        });
    }

    public void addButton(final String id) {
        mLoaded.then(() -> {
            // Gives 18 dp of horizontal padding; the height is at least the minClickSize dimension
            // so the link-coloured text is large enough to tap.
            final int dip6 = UIProperties.dipToPix(18);

            final TextView button = new TextView(getContext());
            button.setGravity(Gravity.CENTER);
            button.setTextColor(getResources().getColor(R.color.href));
            button.setTextSize(18);
            button.setPadding(dip6, 0, dip6, 0);
            button.setMinimumHeight(getContext().getResources().getDimensionPixelSize(R.dimen.minClickSize));

            mButtonLayout.addView(button);
            mButtonMap.put(id, button);
        });
    }

    public void setButtonText(final String id, final String text) {
        mLoaded.then(() -> {
            // Unknown ids are ignored here and in the other setters.
            final TextView button = mButtonMap.get(id);
            if (button != null) {
                button.setText(text);
            }
        });
    }

    public void setButtonEnabled(final String id, final boolean enabled) {
        mLoaded.then(() -> {
            final TextView button = mButtonMap.get(id);
            if (button != null) {
                button.setEnabled(enabled);
            }
        });
    }

    public void setButtonClickListener(final String id, final View.OnClickListener listener) {
        mLoaded.then(() -> {
            final TextView button = mButtonMap.get(id);
            if (button != null) {
                button.setOnClickListener(listener);
            }
        });

    }

}
