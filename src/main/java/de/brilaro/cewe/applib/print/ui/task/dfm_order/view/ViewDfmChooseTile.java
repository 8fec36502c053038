/*
 * A tile view with an icon, headline, info text, action button and optional note, filled from XML
 * attributes or setters. The layout is inflated through UIController.asyncViewInitAtRuntime, and
 * mLoaded is signalled only after every child view field is assigned. Each setter wraps its work
 * in mLoaded.then, and the code relies on this to defer the work until after that signal, so
 * setters may be called before the views exist. Disabling the tile draws it through a filtered
 * hardware layer and shows the disabled variant of the note text.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.Runnables;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.core.concurrent.TriggerCondition;

public class ViewDfmChooseTile extends FrameLayout {

    /**
     * Used as the layer paint while the tile is disabled; init() gives it its colour filter.
     */
    private final Paint grayscalePaint = new Paint();
    private ImageView    mIcon;
    private TextView     mHeadlineText, mInfoText, mActionButton, mActionNote;
    /**
     * Both raw note texts are kept so that updateActionNoteTextInternal can choose between them
     * again whenever the enabled state changes.
     */
    private CharSequence mActionNoteText, mActionNoteDisabledText;
    /**
     * Gates all child-view access: then() callbacks are queued behind signal() in the inflation
     * callback, and main::runNow is passed as the runner.
     */
    TriggerCondition mLoaded = new TriggerCondition(main::runNow);

    public ViewDfmChooseTile(@NonNull Context context, @Nullable AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Calling the setters here, before init(), is allowed because each one only queues its
        // work on mLoaded.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ViewDfmChooseTile, 0, 0);
        setIcon(a.getDrawable(R.styleable.ViewDfmChooseTile_headlineIcon));
        setHeadlineText(a.getText(R.styleable.ViewDfmChooseTile_headlineText));
        setInfoText(a.getText(R.styleable.ViewDfmChooseTile_infoText));
        setActionButtonText(a.getText(R.styleable.ViewDfmChooseTile_actionButtonText));
        setActionNoteText(a.getText(R.styleable.ViewDfmChooseTile_actionNoteText));
        setActionNoteDisabledText(a.getText(R.styleable.ViewDfmChooseTile_actionNoteDisabledText));
        // The drawable and texts were read out before recycling, so the queued lambdas hold those
        // values and not the TypedArray.
        a.recycle();

        init();
    }

    public ViewDfmChooseTile(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewDfmChooseTile(@NonNull Context context) {
        this(context, null);
    }

    private void init() {
        // SRC_ATOP with an opaque colour turns each drawn pixel flat light gray and keeps that
        // pixel's alpha, so the disabled tile shows as a gray silhouette.
        grayscalePaint.setColorFilter(
                new PorterDuffColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP));

        UIController.asyncViewInitAtRuntime(this, () -> {
            // Inflated without attaching; the view is added to this tile afterwards, through
            // main.runNow.
            ViewGroup content = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.dfm_choose_tile, this, false);
            mIcon = (ImageView) content.findViewById(R.id.tile_headline_icon);
            mHeadlineText = (TextView) content.findViewById(R.id.tile_headline_text);
            mInfoText = (TextView) content.findViewById(R.id.tile_info_text);
            mActionButton = (TextView) content.findViewById(R.id.tile_action_button);
            mActionNote = (TextView) content.findViewById(R.id.tile_action_note);
            // Signalled once all five fields are set, which releases the setters queued from the
            // constructor.
            mLoaded.signal();

            main.runNow(() -> addView(content));
        });
    }

    public void setIcon(Drawable icon) {
        mLoaded.then(() -> mIcon.setImageDrawable(icon));
    }

    public void setHeadlineText(CharSequence text) {
        mLoaded.then(() -> mHeadlineText.setText(text));
    }

    public void setInfoText(CharSequence text) {
        mLoaded.then(() -> mInfoText.setText(text));
    }

    public void setActionButtonText(CharSequence text) {
        mLoaded.then(() -> mActionButton.setText(text));
    }

    public void setAction(final Runnable action) {
        mLoaded.then(() -> mActionButton.setOnClickListener(view -> Runnables.runIfNotNull(action)));
    }

    /**
     * Reads mActionNote, so it is only called from inside mLoaded.then blocks. Example: enabled
     * with note "free" shows "(free)"; disabled with a null disabled text hides the note.
     */
    private void updateActionNoteTextInternal() {
        final CharSequence txt = isEnabled() ? mActionNoteText : mActionNoteDisabledText;
        if (txt == null || txt.length() == 0) {
            // The empty or null text is still set so that a previous note does not remain in the
            // hidden view.
            mActionNote.setText(txt);
            mActionNote.setVisibility(View.GONE);
        } else {
            mActionNote.setVisibility(View.VISIBLE);
            mActionNote.setText(String.format("(%s)", txt));
        }
    }

    public void setActionNoteText(final CharSequence text) {
        mLoaded.then(() -> {
            mActionNoteText = text;
            updateActionNoteTextInternal();
        });
    }

    public void setActionNoteDisabledText(final CharSequence text) {
        mLoaded.then(() -> {
            mActionNoteDisabledText = text;
            updateActionNoteTextInternal();
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // The layer is dropped when enabled, so the gray filter costs nothing in the normal state.
        if (enabled)
            setLayerType(View.LAYER_TYPE_NONE, null);
        else
            setLayerType(View.LAYER_TYPE_HARDWARE, grayscalePaint);

        // The button state and note update wait on mLoaded, while the layer change above applies
        // at once.
        mLoaded.then(() -> {
            mActionButton.setEnabled(enabled);
            updateActionNoteTextInternal();
        });
    }
}
