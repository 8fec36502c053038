package de.brilaro.cewe.applib.core.ui.help;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

/**
 * 
 * This view contains all components that are part of the DynamicHelp "info" like the
 * text view and the buttons.
 *
 */
public class DynamicHelpInfoView extends ViewGroup {


    private DynamicHelpView mParent;
    private DynamicHelp.DynamicHelpPageInfoProvider mInfoProvider;

    private TextView mTextView;

    private Button mBtnPrev;
    private Button mBtnNext;
    private Button mBtnClose;

    private int mBtnSize;

    private DynamicHelpDotNavigation mNavigation;

    private int minTextViewHeight;
    private OnHelpDismissListener mHelpDismissListener;


    public DynamicHelpInfoView(Context context, DynamicHelp.DynamicHelpPageInfoProvider infoProvider, DynamicHelpView parent) {
        super(context);
        // ViewGroup skips onDraw by default. Clearing the flag lets this view draw itself and
        // makes invalidate() in update() take effect.
        super.setWillNotDraw(false);

        mInfoProvider = infoProvider;

        mBtnSize = UIProperties.dipToPix(40);

        mParent = parent;

        initUIComponents(context);
    }

    /**
     * Initializes the UI components of the info view; the TextView, the navigation buttons and the dot
     * navigation.
     * 
     * @param context The Context the view is running in.
     */
    private void initUIComponents(Context context) {
        mBtnPrev = new Button(context);
        mBtnPrev.setBackgroundDrawable(createStateDrawable(context, R.drawable.uis_editor_help_left, R.drawable.transparent_tile_enabled, R.drawable.transparent_tile_pressed, UIProperties.dipToPix(4)));
        addView(mBtnPrev);

        mBtnNext = new Button(context);
        mBtnNext.setBackgroundDrawable(createStateDrawable(context, R.drawable.uis_editor_help_right, R.drawable.transparent_tile_enabled, R.drawable.transparent_tile_pressed, UIProperties.dipToPix(4)));
        addView(mBtnNext);

        mBtnClose = new Button(context);
        mBtnClose.setBackgroundDrawable(createStateDrawable(context, R.drawable.uis_editor_help_close, R.drawable.transparent_tile_enabled, R.drawable.transparent_tile_pressed, UIProperties.dipToPix(8)));
        mBtnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DynamicHelpInfoView.this.close();
            }
        });
        addView(mBtnClose);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        mTextView = new TextView(context);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setTextColor(Color.BLACK);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        mTextView.setPadding(UIProperties.GetPadding(), 0, UIProperties.GetPadding(), 0);
        mTextView.setLayoutParams(params);
        addView(mTextView);

        mNavigation = new DynamicHelpDotNavigation(context);
        addView(mNavigation);

        // The buttons, text view and dot navigation must all exist before this runs, because
        // update() writes to every one of them.
        update();
    }

    /**
     * 
     * Close the view.
     * 
     */
    void close() {
        if (mHelpDismissListener != null) {
            // The listener gets the page that was active when the help closed. It is called before
            // the parent is hidden.
            mHelpDismissListener.onDismiss(mInfoProvider.getActivePageNr());
        }
        // Closing hides the whole parent help view, not just this info panel.
        mParent.setVisibility(GONE);
        mParent.update();
    }

    /**
     * 
     * Set the navigation button listener that loads the next page when clicked.
     * 
     * @param nextListener The listener for the next button
     */
    void setButtonNextListener(OnClickListener nextListener) {
        mBtnNext.setOnClickListener(nextListener);
    }

    /**
     * 
     * Set the navigation button listener that loads the previous page when clicked.
     * 
     * @param prevListener The listener for the previous button
     */
    void setButtonPreviousListener(OnClickListener prevListener) {
        mBtnPrev.setOnClickListener(prevListener);
    }


    void setOnDismissListener(OnHelpDismissListener listener) {
        mHelpDismissListener = listener;
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        //Place the text view.
        mTextView.layout(width / 2 - mTextView.getMeasuredWidth() / 2, height / 2 - mTextView.getMeasuredHeight() / 2, width / 2 + mTextView.getMeasuredWidth() / 2, height / 2 + mTextView.getMeasuredHeight() / 2);

        //Place the next and previous button
        int btnPrevLeft = UIProperties.GetPadding();
        // The bottom button row sits one padding above the bottom edge. Both side buttons share
        // this top.
        int topPadding = (height - mBtnPrev.getMeasuredHeight() - UIProperties.GetPadding());
        mBtnPrev.layout(btnPrevLeft, topPadding, btnPrevLeft + mBtnPrev.getMeasuredWidth(), topPadding + mBtnNext.getMeasuredHeight());
        int btnNextLeft = width - UIProperties.GetPadding() - mBtnNext.getMeasuredWidth();
        mBtnNext.layout(btnNextLeft, topPadding, btnNextLeft + mBtnNext.getMeasuredWidth(), topPadding + mBtnNext.getMeasuredHeight());

        //Place the close button
        int btnCloseLeft = width - UIProperties.GetPadding() - mBtnClose.getMeasuredWidth();
        mBtnClose.layout(btnCloseLeft, UIProperties.GetPadding(), btnCloseLeft + mBtnClose.getMeasuredWidth(), UIProperties.GetPadding() + mBtnClose.getMeasuredHeight());

        //Place the dot navigation
        int nSidePadding = UIProperties.GetPadding() + UIProperties.GetPadding() + mBtnPrev.getMeasuredWidth();
        // The dots are centred vertically on the bottom button row and start just right of the
        // previous button's slot. They keep that start even when the previous button is GONE.
        int yPos = height - mBtnPrev.getMeasuredHeight() / 2 - UIProperties.GetPadding() - mNavigation.getMeasuredHeight() / 2;
        mNavigation.layout(nSidePadding, yPos, nSidePadding + mNavigation.getMeasuredWidth(), yPos + mNavigation.getMeasuredHeight());
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The same EXACTLY spec is used for both axes, so every button is a square of 40 dip.
        int heightSpec = MeasureSpec.makeMeasureSpec(mBtnSize, MeasureSpec.EXACTLY);
        mBtnPrev.measure(heightSpec, heightSpec);
        mBtnNext.measure(heightSpec, heightSpec);
        mBtnClose.measure(heightSpec, heightSpec);

        // Available height minus two buttons and the paddings
        int height = MeasureSpec.getSize(heightMeasureSpec) - (mBtnSize * 2 + UIProperties.GetPadding() * 4);
        int widthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) - UIProperties.GetPadding() * 4, MeasureSpec.EXACTLY);
        heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        // This first pass exists only so that getLineCount() below reflects the available width.
        // Without it the line count would come from the previous layout.
        mTextView.measure(widthSpec, heightSpec);

        Paint p = new Paint();
        p.setTypeface(mTextView.getTypeface());
        p.setTextSize(mTextView.getTextSize());
        // The floor is one bottom descent plus one top ascent per line and one extra, so a 2-line
        // text with top -14 and bottom 4 gets 4 + 14 * 3 = 46 px. Because the second measure
        // forces this height exactly, the text view always grows or shrinks to its line count, not
        // to the space left.
        minTextViewHeight = (int) ((Math.abs(p.getFontMetrics().bottom)) + ((Math.abs(p.getFontMetrics().top)) * (mTextView.getLineCount() + 1)));
        heightSpec = MeasureSpec.makeMeasureSpec(minTextViewHeight, MeasureSpec.EXACTLY);
        mTextView.measure(widthSpec, heightSpec);

        //Set wit to minimum width (- navigation buttons) and height to mBtnSize,
        //that way the actual change of size is the width. The dot navigation is
        //measured after the next and previous buttons are measured to get the
        //width of the dot navigation
        int wNavigation = MeasureSpec.getSize(widthMeasureSpec) - (mBtnSize * 2 + UIProperties.GetPadding() * 4);
        int hNavigation = MeasureSpec.makeMeasureSpec(mBtnSize, MeasureSpec.EXACTLY);
        // AT_MOST lets the dot navigation take less than the space between the previous and next
        // buttons. Its height is fixed to the button size so that only the width varies.
        wNavigation = MeasureSpec.makeMeasureSpec(wNavigation, MeasureSpec.AT_MOST);
        mNavigation.measure(wNavigation, hNavigation);

        // The total height is two button rows, three paddings and the final text height. The
        // incoming width spec is passed straight on as the measured width, so the parent's spec
        // size is used.
        setMeasuredDimension(widthMeasureSpec, MeasureSpec.makeMeasureSpec((mBtnSize * 2 + UIProperties.GetPadding() * 3) + mTextView.getMeasuredHeight(), MeasureSpec.EXACTLY));
    }


    /**
     * 
     * Updates the complete view.
     * The following might have changed:
     * - Visibility of next and previous button
     * - Helptext of page
     * - Number of pages
     * - Currently active page
     */
    public void update() {
        // -1 marks the minimum text height as stale until the next onMeasure recomputes it from
        // the new text.
        minTextViewHeight = -1;
        if (mInfoProvider.isPreviousButtonPresent()) {
            mBtnPrev.setVisibility(VISIBLE);
        } else {
            mBtnPrev.setVisibility(GONE);
        }

        if (mInfoProvider.isNextButtonPresent()) {
            mBtnNext.setVisibility(VISIBLE);
        } else {
            mBtnNext.setVisibility(GONE);
        }
        // The page text is a resource id, so the provider must return a page with a valid string
        // resource.
        mTextView.setText(mInfoProvider.getPageInfo().getHelpTextRes());
        mNavigation.setDotCount(mInfoProvider.getNumberOfPages());
        mNavigation.setActiveDot(mInfoProvider.getActivePageNr());
        invalidate();
    }

    /**
     * Create a drawable with a foreground defined by icon and
     * different backgrounds for enabled and pressed state. In both states
     * the icon is inset by the given thickness so the background shows
     * around it.
     *
     * @param context             The context that is used to get access to resources
     * @param icon                ID of the icon resource
     * @param enabledBackground   ID of the background resource for the enabled state
     * @param pressedBackground   ID of the background resource for the pressed state
     * @param dotPressedThickness Inset of the icon on every side
     * @return The created state drawable
     */
    protected DrawableContainer createStateDrawable(Context context, int icon, int enabledBackground, int pressedBackground, int dotPressedThickness) {
        // The state order matters because StateListDrawable uses the first matching entry. Pressed
        // must come before enabled, since a pressed button is usually also enabled. The wild card
        // covers disabled buttons.
        StateListDrawable stateDrawable = new StateListDrawable();

        // Both layer lists share one BitmapDrawable for the icon, so changing it in one state
        // changes it in both.
        BitmapDrawable icondrawable = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), icon));
        Drawable[] layersPressed = new Drawable[2];
        layersPressed[0] = context.getResources().getDrawable(pressedBackground);
        layersPressed[1] = icondrawable;
        LayerDrawable layerListDrawablePressed = new LayerDrawable(layersPressed);
        // Layer 1 is the icon, so the inset shrinks it on all sides and lets the background show
        // around it.
        layerListDrawablePressed.setLayerInset(1, dotPressedThickness, dotPressedThickness, dotPressedThickness, dotPressedThickness);
        Drawable[] layersEnabled = new Drawable[2];
        layersEnabled[0] = context.getResources().getDrawable(enabledBackground);
        layersEnabled[1] = icondrawable;
        LayerDrawable layerListDrawableEnabled = new LayerDrawable(layersEnabled);
        layerListDrawableEnabled.setLayerInset(1, dotPressedThickness, dotPressedThickness, dotPressedThickness, dotPressedThickness);

        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, layerListDrawablePressed);
        stateDrawable.addState(new int[]{android.R.attr.state_enabled}, layerListDrawableEnabled);
        stateDrawable.addState(StateSet.WILD_CARD, layerListDrawableEnabled);
        return stateDrawable;
    }
}
