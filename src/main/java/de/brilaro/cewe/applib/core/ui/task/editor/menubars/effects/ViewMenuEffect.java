/*
 * Shows an editing bar for a stack of image filter settings, working on copies of the list passed
 * to setProperties. The inner LayoutEffects view stacks a header (title, spinning loading icon,
 * stack button), a content frame that edits the current filter, and a footer with delete, cancel
 * and apply buttons. Each edit sends the whole copied list to the EffectBarListener, and apply
 * hands it over again. The stack view picks which filter is current. setProperties must run before
 * removeEffect or any stack selection, since those read mListProperties, which stays null until
 * then.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilaro.wdg.RectF;
import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.views.ViewIconTextFixedWidth;
import de.brilaro.android.views.ViewImage;
import de.brilaro.android.views.colorpicker.RecentColorController;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.UtilMenuBar;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.ViewMenuBar;
import de.brilaro.cewe.wdyppm.v1.Area;

import java.util.ArrayList;
import java.util.List;

public class ViewMenuEffect extends ViewMenuBar {

	/**
	 * Callbacks from the bar. Every list passed is the bar's own copied list, not the one given to
	 * setProperties.
	 */
	public interface EffectBarListener {

		public void onChangeFilterSettings(List<FilterSettings> list);

		public void onChangeCurrentFilter(int index);

		/**
		 * indexWildcard is true when the removal left the list empty.
		 */
		public void onRemove(List<FilterSettings> properties, boolean indexWildcard);

		public void onApply(List<FilterSettings> properties);

		public void onCancel();
	}

	/**
	 * Lays out its children top to bottom: header, 1px line, content, 1px line, footer. Its width
	 * is always the fixed contentWidth, whatever width its parent offers.
	 */
	private class LayoutEffects extends ViewGroup {

		private final static int MARGIN_DIP = 5;
		private final static int SIZE_HEADER_DIP = 45;
		private final static int SIZE_BTN_DPI = 45;
		private final static int COLOR_LINE = 0xFF393C3F;
		private final int mHeaderHeight;
		private final int mSizeBtn;
		private final int mMargin;
		private View mViewLineTop;
		private View mViewLineBottom;

		private final int contentWidth;

		/**
		 * Header and button sizes shrink by 15dip on smartphones, so 45dip becomes 30dip.
		 */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public LayoutEffects(Context context, RecentColorController recentColorController) {
			super(context);

			// set the properties
			if (!UIProperties.IsScreenSmarphone()) {
				mHeaderHeight = UIProperties.dipToPix(SIZE_HEADER_DIP);
			} else {
				mHeaderHeight = UIProperties.dipToPix(SIZE_HEADER_DIP - 15);
			}

			if (!UIProperties.IsScreenSmarphone()) {
				mSizeBtn = UIProperties.dipToPix(SIZE_BTN_DPI);
			} else {
				mSizeBtn = UIProperties.dipToPix(SIZE_BTN_DPI - 15);
			}
			mMargin = UIProperties.dipToPix(MARGIN_DIP);

			contentWidth = UIProperties.dipToPix(450, 350, 225, 200);

			mTextTitle = new TextView(context);
			mTextTitle.setGravity(Gravity.CENTER);
			mTextTitle.setTextColor(Color.WHITE);

			addView(mTextTitle);

			mBmpLoading = new ViewImage(context);
			mBmpLoading.setBitmapMaxHeightDIP(R.drawable.global_ic_action_navigation_refresh_light, 20);
			addView(mBmpLoading);

			mBtnStack = new ImageButton(context);
			mBtnStack.setImageResource(R.drawable.global_ic_action_manager_stack_light);
			mBtnStack.setOnClickListener((View) -> {
				// Replaces the effect view with the stack list at a fixed width of 180dip.
				switchView(mStackView, new ViewGroup.LayoutParams(UIProperties.dipToPix(180), ViewGroup.LayoutParams.WRAP_CONTENT));
			});

			addView(mBtnStack);

			mContentView = new GenericFrameLayout(context, recentColorController);
			mContentView.setMaximumWidth(contentWidth);
			mContentView.setListener(new GenericFrameLayout.IEffectBarGenericFrameLayout() {

				@Override
				public void onInvalidate() {
				}

				@Override
				public void onChangeProperties(FilterSettings settings) {
					// Any property change reports the whole list, not just the changed settings.
					mListener.onChangeFilterSettings(mListProperties);
				}

				@Override
				public void onChangeFooterToSelectColor(View view) {
					// A null view restores the normal button footer. Any other view replaces it,
					// for example with a color selector.
					if (view == null) {
						mFooterFrameLayout.switchView(mLFooter);
					} else {
						mFooterFrameLayout.switchView(view);
					}

				}
			});

			addView(mContentView);

			mLFooter = new LinearLayout(context);
			mLFooter.setGravity(Gravity.CENTER);

			int padding = UIProperties.GetPadding();
			if (!UIProperties.IsScreenSmarphone()) {
				mLFooter.setPadding(padding, padding, padding, padding);
			} else {
				mLFooter.setPadding(padding / 2, padding / 2, padding / 2, padding / 2);
			}

			mFooterFrameLayout = new LayoutFrame(context);
			mFooterFrameLayout.addView(mLFooter);

			addView(mFooterFrameLayout);

			// Add Item delete
			ViewIconTextFixedWidth btnDelete = UtilMenuBar.createButton(context, R.drawable.uis_editor_discard_in_frame_layout, R.string.delete, 1);
			// Delete and apply reach the outer bar's state through the listener and list fields,
			// so they only work once a listener and properties are set.
			btnDelete.setOnClickListener((View v) -> {
				removeEffect();
			});

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.rightMargin = padding * 2;
			mLFooter.addView(btnDelete, lp);

			// Add Item cancel
			mBtnCancel = UtilMenuBar.createButton(context, de.brilaro.cewe.applib.core.R.drawable.icon_content_delete, R.string.cancel, 1);
			mBtnCancel.setOnClickListener((View) -> {
				if (mListener != null)
					mListener.onCancel();
			});
			// Add layout params
			lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.rightMargin = padding * 2;
			mLFooter.addView(mBtnCancel, lp);

			// Add Item apply
			ViewIconTextFixedWidth btnAccept = UtilMenuBar.createButton(context, de.brilaro.cewe.applib.core.R.drawable.icon_accept, R.string.button_apply, 1);
			btnAccept.setOnClickListener((View v) -> {
				if (mListener != null)
					mListener.onApply(mListProperties);
			});
			// Add layout params
			lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mLFooter.addView(btnAccept, lp);

			mViewLineTop = new View(context);
			mViewLineTop.setBackgroundColor(COLOR_LINE);
			addView(mViewLineTop);

			mViewLineBottom = new View(context);
			mViewLineBottom.setBackgroundColor(COLOR_LINE);
			addView(mViewLineBottom);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			final int width = getMeasuredWidth();

			// The title is measured at exactly mHeaderHeight, so top works out to 0 and the title
			// fills the header band.
			int top = mHeaderHeight / 2 - mTextTitle.getMeasuredHeight() / 2;
			int left = mMargin;

			mTextTitle.layout(left, top, left + mTextTitle.getMeasuredWidth(), top + mTextTitle.getMeasuredHeight());
			top = 0;
			left = width - mBtnStack.getMeasuredWidth();
			mBtnStack.layout(left, top, left + mBtnStack.getMeasuredWidth(), top + mBtnStack.getMeasuredHeight());

			// When the loading icon is GONE it is not laid out at all. Otherwise it sits
			// vertically centered just right of the title.
			if (mBmpLoading.getVisibility() == View.VISIBLE) {
				top = mHeaderHeight / 2 - mBmpLoading.getMeasuredHeight() / 2;
				left = mTextTitle.getMeasuredWidth() + mMargin * 2;

				mBmpLoading.layout(left, top, left + mBmpLoading.getMeasuredWidth(), top + mBmpLoading.getMeasuredHeight());
			}

			// Set layout in the line
			top = mTextTitle.getBottom();
			mViewLineTop.layout(0, top, width, top + mViewLineTop.getMeasuredHeight());

			// Set layout in the middle -> Content
			top = top + mViewLineTop.getMeasuredHeight();
			// Content and footer are centered horizontally, while the lines span the full width.
			left = width / 2 - mContentView.getMeasuredWidth() / 2;
			mContentView.layout(left, top, left + mContentView.getMeasuredWidth(), top + mContentView.getMeasuredHeight());

			// Set layout in the line
			top = mContentView.getBottom();
			mViewLineBottom.layout(0, top, width, top + mViewLineBottom.getMeasuredHeight());

			// Set layout in the middle -> Footer
			top = top + mViewLineBottom.getMeasuredHeight();
			left = width / 2 - mFooterFrameLayout.getMeasuredWidth() / 2;
			mFooterFrameLayout.layout(left, top, left + mFooterFrameLayout.getMeasuredWidth(), top + mFooterFrameLayout.getMeasuredHeight());
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Set the properties
			final int width = MeasureSpec.getSize(widthMeasureSpec);
			final int fullHeight = MeasureSpec.getSize(heightMeasureSpec);

			// Shrink needs to be set
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
			int heightMeasureSpec0 = MeasureSpec.makeMeasureSpec(mHeaderHeight, MeasureSpec.EXACTLY);
			mTextTitle.measure(widthMeasureSpec, heightMeasureSpec0);

			mBmpLoading.measure(widthMeasureSpec, widthMeasureSpec);

			// Pivots around the icon's measured center, one full turn per 500ms. The animation is
			// rebuilt on every measure pass.
			final RotateAnimation anim = new RotateAnimation(0.0f, 360, mBmpLoading.getMeasuredWidth() / 2, mBmpLoading.getMeasuredHeight() / 2);
			anim.setDuration(500);

			// Set it to repeat indefinitely
			anim.setRepeatCount(Animation.INFINITE);

			mBmpLoading.setAnimation(anim);

			heightMeasureSpec0 = MeasureSpec.makeMeasureSpec(mSizeBtn, MeasureSpec.EXACTLY);
			mBtnStack.measure(heightMeasureSpec0, heightMeasureSpec0);

			heightMeasureSpec0 = MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY);
			mViewLineTop.measure(widthMeasureSpec, heightMeasureSpec0);
			mViewLineBottom.measure(widthMeasureSpec, heightMeasureSpec0);

			// Measure the footer first, the content view gets the remaining height
			heightMeasureSpec0 = MeasureSpec.makeMeasureSpec(fullHeight, MeasureSpec.AT_MOST);
			mFooterFrameLayout.measure(widthMeasureSpec, heightMeasureSpec0);

			// The content gets whatever height is left. For example, with fullHeight 800, header
			// 90, footer 120 and two 1px lines, the content may use at most 588.
			heightMeasureSpec0 = MeasureSpec.makeMeasureSpec(fullHeight - mHeaderHeight - mFooterFrameLayout.getMeasuredHeight() - mViewLineTop.getMeasuredHeight()
					- mViewLineBottom.getMeasuredHeight(), MeasureSpec.AT_MOST);
			mContentView.measure(widthMeasureSpec, heightMeasureSpec0);

			// for the the vertical alignment
			// first the contentview_list takes all the rest of the space hence its wrap_content based
			// we try the same with the child and check if they want to become wider

			// check for matching parent with children
			int contentWidth = this.contentWidth;
			// If the wrapped content is narrower than contentWidth, the child is briefly set to
			// MATCH_PARENT and re-measured at exactly contentWidth and its current height, so it
			// stretches to the full width. Its layout params are then put back to WRAP_CONTENT so
			// the next pass starts from wrapped sizing again.
			final View child = mContentView.getChildAt(0);
			if (child != null) {
				if (contentWidth > mContentView.getMeasuredWidth()) {
					if (child instanceof AbleToMatchParent) {
						AbleToMatchParent vgp = (AbleToMatchParent) child;
						vgp.setMatchParent();
						child.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

						mContentView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec(mContentView.getMeasuredHeight(), MeasureSpec.EXACTLY));

						child.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						vgp.setWrapContent();

					} else {
						child.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						mContentView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec(mContentView.getMeasuredHeight(), MeasureSpec.EXACTLY));
						child.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					}
				}
			}

			// The total height is the sum of the stacked parts, matching the order used in
			// onLayout.
			setMeasuredDimension(contentWidth, mHeaderHeight + mContentView.getMeasuredHeight() + mFooterFrameLayout.getMeasuredHeight() + mViewLineTop.getMeasuredHeight()
					+ mViewLineBottom.getMeasuredHeight());
		}
	}

	protected TextView mTextTitle;

	private ViewImage mBmpLoading;

	// Copy of the given filter settings list
	private List<FilterSettings> mListProperties;

	// Currently selected filter settings
	private FilterSettings mProperties;

	private EffectBarListener mListener;

	// Editor
	protected UIS_Editor mEditor;

	/**
	 * Layout with the settings of the current effect
	 */
	private LayoutEffects mEffectView;

	/**
	 * Lists all filters of the stack. Picking one switches back to mEffectView.
	 */
	private StackEffects mStackView;

	private LinearLayout mLFooter;

	private GenericFrameLayout mContentView;

	private ViewIconTextFixedWidth mBtnCancel;

	/**
	 * Holds either mLFooter or a view supplied by the content frame.
	 */
	private LayoutFrame mFooterFrameLayout;

	private ImageButton mBtnStack;

	public ViewMenuEffect(Context context, RecentColorController recentColorController, UIS_Editor editor) {
		super(context);

		// Set editor
		mEditor = editor;

		mEffectView = new LayoutEffects(context, recentColorController);

		mStackView = new StackEffects(context);
		// On a pick, the footer is reset, the new index is reported, and the content and title are
		// rebuilt for the chosen settings.
		mStackView.setListener((setting, indexWildcard) -> {
			if (!mFooterFrameLayout.equals(mLFooter))
				mFooterFrameLayout.switchView(mLFooter);

			// indexOf works because the stack view was given the same copied objects held in
			// mListProperties.
			int index = mListProperties.indexOf(setting);
			mListener.onChangeCurrentFilter(index);
			mProperties = setting;
			mContentView.createContent(mProperties);
			changeHeader();

			switchView(mEffectView);
		});

		addView(mEffectView);
	}

	/**
	 * Set the btnCancel is visible
	 */
	public void setBtnCancelVisible(boolean value) {
		mBtnCancel.setVisibility(value ? View.VISIBLE : View.GONE);
	}

	/**
	 * Check if the btn is visible
	 */
	public boolean isBtnCancelVisible() {
		return mBtnCancel.getVisibility() == View.VISIBLE;
	}

	/**
	 * Center all preview
	 */
	public void centerOnPreview() {
		// Set center
		Area area = (Area) mEditor.getPrjEngineCtrl().getSelArea();
		// The selected area's engine bounds are the rectangle the view matrix is reset to.
		RectF original = mEditor.getPrjEngineCtrl().getEngineTouch().getBounds(area);

		// Get the nextFreeSpace
		float freeSpace = getMeasuredWidth();
		RectF mViewWindowBounds = mEditor.getPrjEngineCtrl().getSelAreaWindowBounds();
		boolean centerViewport = mEditor.getPrjEngineCtrl().getProjectOrientation().getRotationDegree() % 180 == 0 ? mViewWindowBounds.left + mViewWindowBounds.width() / 2 > mEditor.getPrjEngineCtrl()
				.getEngineTouch()
				.getViewportWidth() / 2 : mViewWindowBounds.left + mViewWindowBounds.width() / 2 > mEditor.getPrjEngineCtrl().getEngineTouch().getViewportWidth() / 2;
		if (centerViewport)
			freeSpace *= -1;

		mEditor.getPrjEngineCtrl().getEngineTouch().resetViewMatrix(true, original, 50.0f, freeSpace);
	}

	@Override
	protected void onShow() {
		setBtnCancelVisible(true);
	}

	@Override
	protected void onHide() {

	}

	/**
	 * set listener for the effects bar
	 */
	public void setListenerEffect(EffectBarListener listener) {
		mListener = listener;
	}

	/**
	 * Set properties
	 */
	public void setProperties(List<FilterSettings> properties) {

		// Any color selector left in the footer is replaced by the normal buttons before new data
		// is shown.
		if (!mFooterFrameLayout.equals(mLFooter))
			mFooterFrameLayout.switchView(mLFooter);

		// Create a copy
		mListProperties = getCloneList(properties);

		// Select the last element
		mProperties = mListProperties.get(mListProperties.size() - 1);

		// Check if list is there is not null
		if (mListProperties != null && mProperties != null) {
			mStackView.setListEffects(mListProperties, mProperties);
			changeHeader();
		}
	}

	private void changeHeader() {
		// The stack button and the "(n/m) " prefix appear only when there is more than one filter.
		boolean visibleStack = mListProperties.size() > 1 ? true : false;

		final boolean indexWildCard = visibleStack;
		// Content rebuilding is posted, so it runs on the UI thread after the current work
		// finishes.
		post(() -> mContentView.createContent(mProperties));

		// For example, with three filters and the current one at index 1, the title starts with
		// "(2/3) ".
		String strVal = indexWildCard ? "(" + (mListProperties.indexOf(mProperties) + 1) + "/" + mListProperties.size() + ") " : "";
		mTextTitle.setText(strVal + EffectsFactory.getStrEffect(getResources(), mProperties.filterId().get()));

		if (indexWildCard)
			mBtnStack.setVisibility(View.VISIBLE);
		else
			mBtnStack.setVisibility(View.GONE);
	}

	private List<FilterSettings> getCloneList(List<FilterSettings> mList) {
		// Create copy (of each effect's settings too: the bar's changes reach the image only by apply)
		List<FilterSettings> listProperties = new ArrayList<FilterSettings>(mList);
		listProperties.replaceAll(de.brilaro.property.Properties::mixedCopy);
		return listProperties;
	}

	/**
	 * Remove in the current effects
	 */
	public void removeEffect() {
		if (mListener != null) {

			// Remove the last used color
			removeColorFromFavorites();

			// The neighbour before the removed filter becomes current, clamped at 0. Removing
			// index 2 of three selects index 1, and removing index 0 selects the new index 0.
			int index = mListProperties.indexOf(mProperties);

			mListProperties.remove(mProperties);

			boolean hasNext = mListProperties.size() > 0 ? true : false;
			// If the list is now empty, the views are left as they are and only the listener hears
			// about it.
			if (hasNext) {

				// Change the index
				index--;

				// Check if it is not negative
				if (index < 0)
					index = 0;

				// Set the current Properties
				mProperties = mListProperties.get(index);

				mStackView.setListEffects(mListProperties, mProperties);
				changeHeader();

				switchView(mEffectView);
			}

			mListener.onRemove(mListProperties, !hasNext);
		}
	}

	/**
	 * Does nothing in this class. It is called before each removal.
	 */
	public void removeColorFromFavorites() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true keeps touches on the bar from reaching views beneath it.
		super.onTouchEvent(event);

		// Always consume the event
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Without a listener, touches pass straight through the bar. With one, every event is
		// consumed.
		if (mListener == null)
			return false;

		super.dispatchTouchEvent(event);
		return true;
	}

	/**
	 * Runs the runnable right away on the main thread; from any other thread it is posted to this
	 * view.
	 */
	void postIfNeeded(Runnable runnable) {
		if (Thread.currentThread().equals(Looper.getMainLooper().getThread()))
			runnable.run();
		else
			post(runnable);
	}

	/**
	 * Show or hide the loading icon
	 */
	public void setLoadingIconVisible(boolean value) {
		this.postIfNeeded(new Runnable() {
			public void run() {
				// Hiding uses GONE, so onLayout also skips placing the icon.
				if (value) {
					mBmpLoading.setVisibility(View.VISIBLE);
					mBmpLoading.setAlpha(1.0f);
				} else {
					mBmpLoading.setVisibility(View.GONE);
					mBmpLoading.setAlpha(0.0f);
				}
			}
		});
	}
}
