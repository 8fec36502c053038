/*
 * Shows a border editor panel for the editor's selected area. It keeps its own settings object,
 * builds a content view for it, and reports preview changes, apply, remove and apply-type changes
 * to a listener. The inner layout stacks a header with title and loading icon, a line, the centred
 * content view, another line, and a footer frame. The footer holds an apply-type spinner plus
 * delete and apply buttons, and can be swapped for a view supplied by the content view. Through
 * MenuButtons the content view can also replace the button actions and later restore them. The
 * settings used last sit in a static field shared by all instances and are reused when setSettings
 * receives null.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.borders;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilaro.wdg.RectF;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.views.ViewIconTextFixedWidth;
import de.brilaro.android.views.ViewImage;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.UtilMenuBar;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.ViewMenuBar;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects.AbleToMatchParent;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.border.BorderFactory;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;
import de.brilaro.cewe.wdyppm.v1.border.BorderTemplate;
import de.brilaro.property.Properties;

import java.util.ArrayList;
import java.util.List;

/**
 * The BorderMenuBar sets a default BorderSettings and shows a view to
 * personalise the selected border template. The BorderMenuBar also has the
 * buttons apply and delete integrated. It works very similar like a
 * dialog.
 */
public class ViewMenuBorder extends ViewMenuBar {

    /**
     * Editor that supplies the project engine control, the project model and the recent-colour
     * controller used by this menu.
     */
    protected UIS_Editor mEditor;

    /**
     * Alpha for the hidden loading icon; 0 makes it fully transparent.
     */
    private static final float LOAD_BMP_ALPHA_DISABLE = 0.0f;

    /**
     * Usually we want to remember the settings used for the last time to put
     * them into the default settings. This variable stores the settings used
     * last.
     */
    private static BorderSettings mLastUsedBorderSettings;

    /**
     * These views are assigned inside the LayoutEffects constructor, so they are null until the
     * ViewMenuBorder constructor has added mEffectView.
     */
    protected TextView mTextTitle;
    private ViewImage mBmpLoading;
    private ViewBorderFrameLayout mContentView;
    private LayoutFrame mFooterFrameLayout;
    private LinearLayout mLFooter;
    /**
     * Positions 0, 1 and 2 of this spinner map to FOR_SELECTION, FOR_GROUP and FOR_ALL_GROUPS in
     * its item listener.
     */
    private Spinner mSpinnerTypeApply;
    private LinearLayout mViewLLSelection;
    private View mViewSplitter;
    private ViewIconTextFixedWidth mBtnApply;
    private ViewIconTextFixedWidth mBtnRemove;

    /**
     * Actions installed by MenuButtons.enableMenuButtons; while non-null, the apply and delete
     * buttons run them instead of notifying mListener.
     */
    private Runnable mMenuBtnRunApply;
    private Runnable mMenuBtnRunApplyAll;
    private Runnable mMenuBtnRunRemove;
    private Runnable mMenuBtnRunCancel;

    /**
     * Receives all callbacks; until it is set, dispatchTouchEvent returns false, so the whole menu
     * ignores touches.
     */
    private ListenerMenuBorder mListener;
    /**
     * Working settings given to the content view; the delete button sets it to null, and onHide
     * then reports null.
     */
    private BorderSettings mSettings;

    /**
     * Starts as FOR_SELECTION and changes only through the spinner listener; it is passed along
     * with every settings callback.
     */
    private ApplyType mApplyType = ApplyType.FOR_SELECTION;

    public enum ApplyType {
        FOR_SELECTION, FOR_GROUP, FOR_ALL_GROUPS
    };

    public interface ListenerMenuBorder {

        /**
         * Called on each property change in the content view, together with the apply type current
         * at that moment.
         */
        void onChangePreviewSettings(BorderSettings settings, ApplyType type);

        /**
         * Called from onHide with the final settings, which are null after the border was removed.
         */
        void onSetSettings(BorderSettings settings, ApplyType type);

        /**
         * The user pushed the apply button, which means the person accepts his
         * settings.
         */
        abstract void onApply();

        /**
         * The user pushed the delete button.
         */
        abstract void onRemove();

        /**
         * Called on every spinner selection with the current settings, even when the same position
         * is chosen again.
         */
        abstract void onChangeApplyType(BorderSettings settings, ApplyType type);

    }

    /**
     * Single child of this menu bar; it creates and positions all the other views.
     */
    private LayoutEffects mEffectView;

    /**
     * mEditor must be set before LayoutEffects is built, because its constructor reads the
     * recent-colour controller from it. mMenuButtons, which the content view receives, is already
     * set: field initializers run before the constructor body.
     */
    public ViewMenuBorder(UIS_Editor context) {
        super(context.getContext());
        mEditor = context;
        mEffectView = new LayoutEffects(context.getContext());
        addView(mEffectView);
    }

    /**
     * Reports before remembering. When mSettings is null after a remove, mLastUsedBorderSettings
     * keeps the value the delete button stored.
     */
    @Override
    protected void onHide() {
        if (mListener != null)
            mListener.onSetSettings(mSettings, mApplyType);

        if (mSettings != null) {
            mLastUsedBorderSettings = mSettings;
        }
    }

    @Override
    protected void onShow() {
    }

    /**
     * Moves the preview so that the selected area lies beside this menu bar
     */
    public void centerOnPreview() {
        // Uses this menu's measured width as the horizontal offset, so the result is only
        // meaningful after a measure pass; before that the offset is 0.
        Area area = (Area) mEditor.getPrjEngineCtrl().getSelArea();
        RectF areaBounds = mEditor.getPrjEngineCtrl().getEngineTouch()
                .getBounds(area);
        float leftWidth = getMeasuredWidth();
        RectF selAreaWindowBounds = mEditor.getPrjEngineCtrl()
                .getSelAreaWindowBounds();

        // The two flags have complementary rotation conditions and the same centre test, so
        // together they mean that the area's centre lies right of the viewport's middle. Example:
        // viewport 1000, area left 600, width 200 gives centre 700 > 500, so the offset becomes
        // negative.
        boolean leftPortraitLayout = (mEditor.getPrjEngineCtrl()
                .getProjectOrientation().getRotationDegree() % 180 == 0)
                && (selAreaWindowBounds.left + selAreaWindowBounds.width()
                        / 2.0f > mEditor.getPrjEngineCtrl().getEngineTouch()
                        .getViewportWidth() / 2);
        boolean leftLandscapeLayout = (mEditor.getPrjEngineCtrl()
                .getProjectOrientation().getRotationDegree() % 180 != 0)
                && (selAreaWindowBounds.left + selAreaWindowBounds.width()
                        / 2.0f > mEditor.getPrjEngineCtrl().getEngineTouch()
                        .getViewportWidth() / 2);

        float xoff;
        // A negative offset shifts the area to the left and a positive one shifts it to the right,
        // away from the side the menu occupies.
        if (leftPortraitLayout || leftLandscapeLayout) {
            xoff = -1.0f * leftWidth;
        } else {
            xoff = leftWidth;
        }
        mEditor.getPrjEngineCtrl().getEngineTouch()
                .resetViewMatrix(true, areaBounds, 50f, xoff);
    }

    public void setListenerMenuBorder(ListenerMenuBorder listener) {
        mListener = listener;
    }

    /**
     * Always returns true, so touches on the menu's empty space are consumed and do not reach
     * views underneath.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
        return true;
    }

    /**
     * Children receive events only once a listener is set; after that every event is reported as
     * handled, whatever the children return.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mListener == null)
            return false;
        super.dispatchTouchEvent(ev);
        return true;
    }

    /**
     * Sets the settings of a border to create a content-View with the correct
     * content-view. When the user opens the BorderMenuBar for the first time,
     * there is no default-settings. If the settings are empty, the method takes
     * the settings used last and else the settings of the default template.
     * 
     * @param settings
     *            The current settings for creating the content-view.
     */
    public void setSettings(BorderSettings settings) {

        // Fallback order: the given settings, then the settings used last, then the modifiable
        // settings of the first template of the "bordercolorstroke" border.
        if (settings == null) {
            settings = mLastUsedBorderSettings;

            if (settings == null) {
                settings = ((BorderTemplate) BorderFactory
                        .getBorder("bordercolorstroke").getTemplates().get(0))
                        .modifiableSettings();
            }
        }
        // The result of Properties.mixedCopy, not the passed object, becomes mSettings and is what
        // the content view edits.
        mSettings = Properties.mixedCopy(settings);
        mContentView.createContent(mSettings);

        mTextTitle.setText(ViewBorderFactory.getName(mSettings,
                getResources()));

        // Rebuilds the spinner list for the current project. The all-pages entry is added only
        // when there is more than one group. With a single group the list has two items, so
        // FOR_ALL_GROUPS cannot be chosen.
        List<String> items = new ArrayList<String>();
        items.add(getContext().getString(R.string.apply_selection));
        items.add(getContext().getString(
                R.string.uiseditorcalendar_colorscheme_thispage));
        if (((ProjectDocument) mEditor.getProject().getModel().get())
                .getGroups().size() > 1)
            items.add(getContext().getString(
                    R.string.uiseditorcalendar_colorscheme_allpages));
        mSpinnerTypeApply.setAdapter(mEffectView.createAdapterTypeApply(items));
    }

    /**
     * Lays out the title, the content view and the footer with the buttons.
     */
    private class LayoutEffects extends ViewGroup {

        /**
         * Opaque dark grey used for the header, footer and splitter lines.
         */
        private static final int COLOR_LINE = 0xFF393C3F;

        /**
         * Header height in dp; on smartphones it is divided by 1.5, giving 30 dp.
         */
        private static final int SIZE_HEADER_DIP = 45;
        private static final int MARGIN_DIP = 5;

        private final int mHeaderHeight;

        private final int mMargin;
        /**
         * 300, 400 or 500 dp depending on screen class. onMeasure also uses it as the width of the
         * whole layout, whatever width the parent offers.
         */
        private final int contentWidth;

        private View mViewLineTop;
        private View mViewLineBottom;

        /**
         * Creates the header, content and footer views.
         * 
         * @param context
         */
        @TargetApi(11)
        public LayoutEffects(Context context) {
            super(context);
            if (!UIProperties.IsScreenSmarphone()) {
                mHeaderHeight = UIProperties.dipToPix(SIZE_HEADER_DIP);
            } else {
                mHeaderHeight = UIProperties.dipToPix(SIZE_HEADER_DIP / 1.5f);
            }
            mMargin = UIProperties.dipToPix(MARGIN_DIP);
            contentWidth = UIProperties.dipToPix(UIProperties
                    .IsScreenSmarphone() ? 300
                    : UIProperties.IsScreenTabletSmall() ? 400 : 500);

            // Assigns fields of the outer class, so these views are shared with setSettings,
            // onLayout and the MenuButtons implementation.
            mTextTitle = new TextView(context);
            mTextTitle.setGravity(Gravity.CENTER);
            mTextTitle.setTextColor(Color.WHITE);
            addView(mTextTitle);

            mBmpLoading = new ViewImage(context);
            mBmpLoading.setBitmapMaxHeightDIP(
                    R.drawable.global_ic_action_navigation_refresh_light, 20);
            // Only the alpha hides the icon at first; its visibility is left unchanged.
            mBmpLoading.setAlpha(LOAD_BMP_ALPHA_DISABLE);
            addView(mBmpLoading);

            // Passes mMenuButtons so the content view can take over the footer buttons.
            mContentView = new ViewBorderFrameLayout(context, mMenuButtons,
                    mEditor.getRecentColorController());
            mContentView.setMaximumWidth(contentWidth);
            mContentView
                    .setListener(new ViewBorderFrameLayout.ViewBorderFrameLayoutListener() {
                        @Override
                        public void onInvalidate() {
                        }

                        @Override
                        public void onChangeProperties(BorderSettings settings) {
                            mListener.onChangePreviewSettings(settings,
                                    mApplyType);
                        }

                        @Override
                        public void onChangeFooterToSelectColor(View view) {
                            // A null view restores the default footer with the spinner and
                            // buttons; any other view replaces it inside the footer frame.
                            if (view == null)
                                mFooterFrameLayout.switchView(mLFooter);
                            else
                                mFooterFrameLayout.switchView(view);
                        }
                    });
            addView(mContentView);

            mLFooter = new LinearLayout(context);
            mLFooter.setGravity(Gravity.CENTER);
            // On smartphones the footer padding is halved on every side.
            int margin = UIProperties.GetPadding();
            if (!UIProperties.IsScreenSmarphone())
                mLFooter.setPadding(margin, margin, margin, margin);
            else
                mLFooter.setPadding(margin / 2, margin / 2, margin / 2,
                        margin / 2);

            mFooterFrameLayout = new LayoutFrame(context);
            mFooterFrameLayout.addView(mLFooter);
            addView(mFooterFrameLayout);

            // Apply type selection
            mViewLLSelection = new LinearLayout(getContext());
            mViewLLSelection.setOrientation(LinearLayout.VERTICAL);
            mViewLLSelection.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lpLLSelection = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lpLLSelection.rightMargin = margin * 2;
            mLFooter.addView(mViewLLSelection, lpLLSelection);

            TextView text = new TextView(context);
            text.setGravity(Gravity.LEFT);
            text.setTextColor(Color.WHITE);
            text.setText(R.string.apply_on);
            LinearLayout.LayoutParams lpText = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            mViewLLSelection.addView(text, lpText);

            // The first list always has three entries; setSettings replaces it with one sized to
            // the project.
            List<String> items = new ArrayList<String>();
            items.add(getContext().getString(R.string.apply_selection));
            items.add(getContext().getString(
                    R.string.uiseditorcalendar_colorscheme_thispage));
            items.add(getContext().getString(
                    R.string.uiseditorcalendar_colorscheme_allpages));
            AdapterTypeApply spinnerList = createAdapterTypeApply(items);
            mSpinnerTypeApply = new Spinner(getContext());
            mSpinnerTypeApply
                    .setBackgroundResource(R.drawable.global_spinner_default_holo_dark);
            mSpinnerTypeApply.setAdapter(spinnerList);
            LinearLayout.LayoutParams lpSpinner = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            mViewLLSelection.addView(mSpinnerTypeApply, lpSpinner);
            mSpinnerTypeApply
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent,
                                View view, int position, long id) {
                            // Positions outside 0 to 2 leave mApplyType unchanged, but the
                            // listener is still notified.
                            switch (position) {
                            case 1:
                                mApplyType = ApplyType.FOR_GROUP;
                                break;

                            case 2:
                                mApplyType = ApplyType.FOR_ALL_GROUPS;
                                break;

                            case 0:
                                mApplyType = ApplyType.FOR_SELECTION;
                                break;
                            }
                            if (mListener != null)
                                mListener.onChangeApplyType(mSettings,
                                        mApplyType);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

            // Footer spilt line
            mViewSplitter = new View(context);
            mViewSplitter.setBackgroundColor(COLOR_LINE);
            LinearLayout.LayoutParams lpSplitter = new LinearLayout.LayoutParams(
                    UIProperties.dipToPix(1), LayoutParams.MATCH_PARENT);
            lpSplitter.rightMargin = margin * 2;
            lpSplitter.topMargin = margin;
            lpSplitter.bottomMargin = margin;
            mLFooter.addView(mViewSplitter, lpSplitter);

            mBtnRemove = UtilMenuBar
                    .createButton(
                            context,
                            R.drawable.uis_editor_discard_in_frame_layout,
                            R.string.delete, 1);
            mBtnRemove
                    .setOnClickListener(v -> {
                        // An action from the content view takes precedence. Otherwise the border
                        // is removed: the current settings are remembered as last used, and
                        // mSettings is cleared so onHide reports null.
                        if (mMenuBtnRunRemove != null)
                            mMenuBtnRunRemove.run();
                        else {
                            // Border removed, remember last used settings
                            mLastUsedBorderSettings = mSettings;
                            mSettings = null;
                            if (mListener != null) {
                                mListener.onRemove();
                            }
                        }
                    });

            LinearLayout.LayoutParams lpDelete = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lpDelete.rightMargin = margin * 2;
            mLFooter.addView(mBtnRemove, lpDelete);

            mBtnApply = UtilMenuBar.createButton(context, R.drawable.icon_accept, R.string.button_apply, 1);
            // Same precedence as delete: an installed action runs instead of notifying the
            // listener.
            mBtnApply.setOnClickListener(v -> {
                if (mMenuBtnRunApply != null)
                    mMenuBtnRunApply.run();
                else if (mListener != null)
                    mListener.onApply();

            });

            LinearLayout.LayoutParams lpApply = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mLFooter.addView(mBtnApply, lpApply);

            // Header and footer seperatorlines
            mViewLineTop = new View(context);
            mViewLineTop.setBackgroundColor(COLOR_LINE);
            addView(mViewLineTop);

            mViewLineBottom = new View(context);
            mViewLineBottom.setBackgroundColor(COLOR_LINE);
            addView(mViewLineBottom);
        }

        /**
         * Used by both the constructor and setSettings, so both spinner lists get the same item
         * and drop-down layouts.
         */
        AdapterTypeApply createAdapterTypeApply(final List<String> items) {
            AdapterTypeApply adapter = new AdapterTypeApply(getContext(),
                    android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            return adapter;
        }

        /**
         * Positions children top to bottom: title and loading icon in the header row, top line,
         * horizontally centred content, bottom line, centred footer.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = getMeasuredWidth();

            // Title layout
            int left = 0;
            // The title is measured with exactly the header height, so this works out to 0 and the
            // top line starts at mHeaderHeight.
            int top = mHeaderHeight / 2
                    - mTextTitle.getMeasuredHeight()
                    / 2;
            int right = mMargin + mTextTitle.getMeasuredWidth();
            int bottom = top + mTextTitle.getMeasuredHeight();

            mTextTitle.layout(mMargin, top, right, bottom);

            // The icon follows the title after a second margin and is centred vertically in the
            // header.
            left = mMargin + mMargin + mTextTitle.getMeasuredWidth();
            top = mHeaderHeight / 2 - mBmpLoading.getMeasuredHeight() / 2;

            right = left + mBmpLoading.getMeasuredWidth();
            bottom = top + mBmpLoading.getMeasuredHeight();

            mBmpLoading.layout(left, top, right, bottom);

            left = 0;
            top = mTextTitle.getBottom();
            right = width;
            bottom = top + mViewLineTop.getMeasuredHeight();

            mViewLineTop.layout(left, top, right, bottom);

            // Centres the content. Example: width 500 and content 400 give left = 50.
            left = width / 2 - mContentView.getMeasuredWidth() / 2;
            top = mViewLineTop.getBottom();
            right = left + mContentView.getMeasuredWidth();
            bottom = top + mContentView.getMeasuredHeight();

            mContentView.layout(left, top, right, bottom);

            left = 0;
            top = mContentView.getBottom();
            right = width;
            bottom = top + mViewLineBottom.getMeasuredHeight();

            mViewLineBottom.layout(left, top, right, bottom);

            // Footer layout
            left = width / 2 - mFooterFrameLayout.getMeasuredWidth() / 2;
            top = mViewLineBottom.getBottom();

            right = left + mFooterFrameLayout.getMeasuredWidth();
            bottom = top + mFooterFrameLayout.getMeasuredHeight();

            mFooterFrameLayout.layout(left, top, right, bottom);
        }

        /**
         * Order matters: header, lines and footer are measured first so the content can receive
         * the remaining height.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            int wrapContentWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    width, MeasureSpec.AT_MOST);
            int exactlyHeighthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    mHeaderHeight, MeasureSpec.EXACTLY);
            // Measure title
            mTextTitle.measure(wrapContentWidthMeasureSpec,
                    exactlyHeighthMeasureSpec);

            // Measure loading icon
            mBmpLoading.measure(wrapContentWidthMeasureSpec,
                    wrapContentWidthMeasureSpec);

            // Measure seperator
            int exactlyLineHeightSpec = MeasureSpec.makeMeasureSpec(1,
                    MeasureSpec.EXACTLY);
            mViewLineTop.measure(wrapContentWidthMeasureSpec,
                    exactlyLineHeightSpec);
            mViewLineBottom.measure(wrapContentWidthMeasureSpec,
                    exactlyLineHeightSpec);

            // Measure footer menu bar
            mFooterFrameLayout.measure(wrapContentWidthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));

            // Measure content. Use the remaining space.
            int mContentHeight = height - mHeaderHeight
                    - mFooterFrameLayout.getMeasuredHeight()
                    - mViewLineTop.getMeasuredHeight()
                    - mViewLineBottom.getMeasuredHeight();
            int contentHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    mContentHeight, MeasureSpec.AT_MOST);
            mContentView.measure(wrapContentWidthMeasureSpec,
                    contentHeightMeasureSpec);

            // When the content's first child is narrower than contentWidth, it temporarily gets
            // MATCH_PARENT (and setMatchParent if it supports that). The content is then
            // re-measured at exactly contentWidth and its current height, and the child is set
            // back to WRAP_CONTENT so the next pass starts again from its natural size.
            int desiredWidth = contentWidth;
            View v = mContentView.getChildAt(0);
            boolean isAbleToFillParent = v != null
                    && v instanceof AbleToMatchParent;
            boolean resized = false;
            if (v != null && desiredWidth > mContentView.getMeasuredWidth()) {
                if (isAbleToFillParent) {
                    ((AbleToMatchParent) v).setMatchParent();
                    v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    resized = true;
                } else {
                    v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    resized = true;
                }
                // resized is set in both branches, so the re-measure always runs once the width
                // check passes.
                if (resized) {
                    int wSpec = MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY);
                    int hSpec = MeasureSpec.makeMeasureSpec(mContentView.getMeasuredHeight(), MeasureSpec.EXACTLY);
                    mContentView.measure(wSpec, hSpec);

                    v.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                    if (isAbleToFillParent) {
                        ((AbleToMatchParent) v).setWrapContent();
                    }
                }
            }

            // The width is always contentWidth; the height is the sum of header, content, footer
            // and both lines.
            setMeasuredDimension(desiredWidth,
                    mHeaderHeight + mContentView.getMeasuredHeight()
                            + mFooterFrameLayout.getMeasuredHeight()
                            + mViewLineTop.getMeasuredHeight()
                            + mViewLineBottom.getMeasuredHeight());

        }

        /**
         * Spinner adapter that draws white text on the dark menu and gives drop-down rows a fixed
         * style.
         */
        class AdapterTypeApply extends ArrayAdapter<String> {

            /**
             * Minimum drop-down row height in dp.
             */
            private static final int HEIGHT_DPI = 48;
            private final int mHeight;

            public AdapterTypeApply(Context context, int resource, List<String> items) {
                super(context, resource, items);
                mHeight = UIProperties.dipToPix(HEIGHT_DPI);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView;
                // Styling is applied only to new views; reused views keep the style they were
                // given when created and only get new text.
                if (convertView == null) {
                    textView = new TextView(getContext());
                    textView.setTextColor(Color.WHITE);
                } else {
                    textView = (TextView) convertView;
                }
                textView.setText(getItem(position));
                return textView;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView textView;
                if (convertView == null) {
                    textView = new TextView(getContext());
                    textView.setTextColor(Color.WHITE);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(18);
                    textView.setMinHeight(mHeight);
                    textView.setBackgroundColor(0xFF303030);
                    textView.setPadding(UIProperties.GetMargin(),
                            textView.getPaddingTop(),
                            UIProperties.GetMargin(),
                            textView.getPaddingBottom());
                } else {
                    textView = (TextView) convertView;
                }
                textView.setText(getItem(position));
                // Turns off the vertical scrollbar of the drop-down list each time a row is
                // requested.
                parent.setVerticalScrollBarEnabled(false);
                return textView;
            }
        }
    }

    public interface MenuButtons {
        /**
         * Removes the client actions and restores the default buttons
         */
        void disableMenuButtons();

        /**
         * A null runnable hides its button, and a non-null one shows the button and runs instead
         * of the listener callback.
         */
        void enableMenuButtons(Runnable apply, Runnable delete);
    }

    /**
     * Saves the button visibilities before overriding them and restores them on disable. While the
     * override is active, the splitter and the apply-type column are hidden.
     */
    private MenuButtons mMenuButtons = new MenuButtons() {

        int btnVisApply;
        int btnVisApplyAll;
        int btnVisRemove;
        int btnVisCancel;
        boolean enabledBefore = false;

        @Override
        public void enableMenuButtons(Runnable apply, Runnable delete) {
            mMenuBtnRunApply = apply;
            mMenuBtnRunRemove = delete;

            btnVisApply = mBtnApply.getVisibility();
            btnVisRemove = mBtnRemove.getVisibility();

            mBtnApply.setVisibility(apply == null ? GONE : VISIBLE);
            mBtnRemove.setVisibility(delete == null ? GONE : VISIBLE);

            mViewSplitter.setVisibility(GONE);
            mViewLLSelection.setVisibility(GONE);
            enabledBefore = true;
        }

        @Override
        public void disableMenuButtons() {
            // Without a preceding enable, nothing is restored, so the saved visibilities are never
            // applied while still uninitialised.
            if (!enabledBefore)
                return;
            enabledBefore = false;

            mMenuBtnRunApply = null;
            mMenuBtnRunApplyAll = null;
            mMenuBtnRunRemove = null;
            mMenuBtnRunCancel = null;

            mBtnApply.setVisibility(btnVisApply);
            mBtnRemove.setVisibility(btnVisRemove);

            mViewSplitter.setVisibility(VISIBLE);
            mViewLLSelection.setVisibility(VISIBLE);
        }
    };

    /**
     * Shows or hides the loading icon on the UI thread.
     */
    public void setLoadingIconVisible(final boolean visible) {
        // Posted to the view's queue so callers on any thread can use it; hiding sets both GONE
        // and zero alpha, and showing sets both back.
        post(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    mBmpLoading.setVisibility(View.VISIBLE);
                    mBmpLoading.setAlpha(1f);
                } else {
                    mBmpLoading.setVisibility(View.GONE);
                    mBmpLoading.setAlpha(LOAD_BMP_ALPHA_DISABLE);
                }
            }
        });
    }

}
