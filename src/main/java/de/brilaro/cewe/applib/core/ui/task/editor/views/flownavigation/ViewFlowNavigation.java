/*
 * A container view that places the previous and next arrow buttons in the bottom corners, fills
 * the rest with the navigation page, and overlays a ViewHints view. Each IViewNavigation call is
 * forwarded to the navigation page. Touches pass through dispatchTouchEvent, which either leaves
 * the gesture to the editor engine or handles it here, and tells ListenerStoryboard when the
 * storyboard should move in front of the editor tools. The arrow buttons first try to switch a
 * subgroup through the ListenerNavBar, then the whole group. show() only sets a flag; the
 * navigation page itself is shown on the next onMeasure. Hint requests from the navigation page
 * are relayed to ViewHints.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views.flownavigation;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.brilaro.wdg.RectF;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IGroupPreviewEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.views.IViewNavigation;
import de.brilaro.cewe.wdyppm.v1.GroupId;

public class ViewFlowNavigation extends ViewGroup implements IViewNavigation {

	/**
	 * Decides per ACTION_DOWN whether the editor engine owns the touch; it is also handed to
	 * ViewHints for its drawing decisions.
	 */
	private final ViewFlowNavigationProvider mProvider;
	ListenerStoryboard mListenerStoryboard;
	private Button mBtnPrev;
	private Button mBtnNext;

	private int mBtnSize;
	private ViewAbsFlowNavPage mViewNavPage;
	private OnTouchListener mTouchListener;
	/**
	 * Set by show() and cleared by the first onMeasure that follows, which then shows the
	 * navigation page once.
	 */
	private boolean mShowNavOnNextMeasure = false;

	/**
	 * Passed with every ACTION_DOWN to the provider; it stays 0 until setStartOfViewTools is
	 * called.
	 */
	private int mStartOfViewTools = 0;

	private boolean mRespectInLayout = true;

	/**
	 * Last foreground state reported to ListenerStoryboard, kept so the listener is only called
	 * when the state changes.
	 */
	private boolean shouldBeInFrontOfEditorTools = false;
	private ViewHints mViewHints;

	public ViewFlowNavigation(UIController controller, UIS_Editor.IProjectNavigation projectNavigation, ViewFlowNavigationProvider provider,
			ListenerStoryboard listenerStoryboard) {
		super(controller.getContext());
		this.mProvider = provider;
		mListenerStoryboard = listenerStoryboard;

		AppCompatActivity activity = controller.getContext();

		// Both arrow buttons are measured to exactly this size, 40 dip in pixels.
		mBtnSize = UIProperties.dipToPix(40);

		mViewHints = new ViewHints(controller.getContext(), mProvider);
		addView(mViewHints);
		this.setFocusableInTouchMode(false);

		// The overlay stays GONE until the navigation page asks for a hint through the relay set
		// up below.
		mViewHints.setVisibility(GONE);

		mBtnPrev = new Button(activity);
		mBtnPrev.setBackgroundResource(R.drawable.btn_prev);
		// mViewNavPage is assigned further down; the lambda reads it only when clicked. If the
		// previous subgroup cannot be reached, the two next-subgroup attempts run before the whole
		// group is switched back.
		mBtnPrev.setOnClickListener(v -> {

			if (mViewNavPage.getListenerNavBar() != null && mViewNavPage.getListenerNavBar().trySwitchToPrevSubgroup(true, false)) {
				return;
			}

			if (mViewNavPage.getListenerNavBar() != null) {
				mViewNavPage.getListenerNavBar().trySwitchToNextSubgroup(false, false);
				mViewNavPage.getListenerNavBar().trySwitchToNextSubgroup(false, true);
			}

			mViewNavPage.switchToPreviousGroup();
		});
		addView(mBtnPrev);

		mBtnNext = new Button(activity);
		mBtnNext.setBackgroundResource(R.drawable.btn_next);
		// Mirror of the previous button: try the next subgroup first, else make the two
		// previous-subgroup attempts and switch to the next group.
		mBtnNext.setOnClickListener(v -> {

			if (mViewNavPage.getListenerNavBar() != null && mViewNavPage.getListenerNavBar().trySwitchToNextSubgroup(true, false)) {
				return;
			}

			if (mViewNavPage.getListenerNavBar() != null) {
				mViewNavPage.getListenerNavBar().trySwitchToPrevSubgroup(false, false);
				mViewNavPage.getListenerNavBar().trySwitchToPrevSubgroup(false, true);
			}

			mViewNavPage.switchToNextGroup();
		});
		addView(mBtnNext);

		mViewNavPage = new ViewFlowVectorNavPage(controller, projectNavigation);
		addView(mViewNavPage);

		this.setFocusableInTouchMode(false);
		setVisibility(GONE);

		// Relays every hint request from the navigation page straight to the overlay view.
		mViewNavPage.setListenerViewHints(new ViewHints.ListenerViewHints() {
			@Override
			public void showHintWithAllHelpLines() {
				mViewHints.showHintWithAllHelpLines();
			}

			@Override
			public void showHintWithDeleteLineOnly() {
				mViewHints.showHintWithDeleteLineOnly();
			}

			@Override
			public void showOnlyDarkBackground() {
				mViewHints.showOnlyDarkBackground();
			}

			@Override
			public void hideHints() {
				mViewHints.hideHints();
			}
		});
	}

	@Override
	public void setStartOfViewTools(int startOfViewTools) {
		mStartOfViewTools = startOfViewTools;
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handledByThisView = false;

		// A down touch outside the navigation page, or one the engine claims, returns false, so
		// the rest of that gesture is not sent here. If the storyboard was in front, it is sent
		// back, posted to run after this event.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (!mViewNavPage.isHit(ev) || mProvider.isTouchEventHandledByViewEngine(ev, mStartOfViewTools)) {
				if (shouldBeInFrontOfEditorTools) {
					shouldBeInFrontOfEditorTools = false;
					this.post(() -> mListenerStoryboard.moveStoryboardToForeground(shouldBeInFrontOfEditorTools));
				}

				return handledByThisView;
			}
		}

		Rect rh = new Rect();
		mBtnNext.getHitRect(rh);
		Rect rh2 = new Rect();
		mBtnPrev.getHitRect(rh2);

		// Moves over either button's hit rect count as handled. DOWN and UP are left out here, so
		// they still reach the buttons through super.dispatchTouchEvent below.
		handledByThisView |= rh.contains((int) ev.getX(), (int) ev.getY()) && ev.getAction() != MotionEvent.ACTION_DOWN && ev.getAction() != MotionEvent.ACTION_UP;
		handledByThisView |= rh2.contains((int) ev.getX(), (int) ev.getY()) && ev.getAction() != MotionEvent.ACTION_DOWN && ev.getAction() != MotionEvent.ACTION_UP;

		if (!handledByThisView) {
			// A navigation page hidden by setPageDotsVisible(false) never sees the touch.
			if (mViewNavPage.getVisibility() == View.VISIBLE) {
				handledByThisView = mViewNavPage.onTouch(ev);
			}
		}

		// Notifies the listener only on a change, so a run of handled MOVE events triggers one
		// call.
		if (handledByThisView != shouldBeInFrontOfEditorTools) {
			shouldBeInFrontOfEditorTools = handledByThisView;
			mListenerStoryboard.moveStoryboardToForeground(shouldBeInFrontOfEditorTools);
		}

		// The external listener and the children still receive the event even when it was already
		// handled.
		handledByThisView |= mTouchListener != null && mTouchListener.onTouch(this, ev);
		handledByThisView |= super.dispatchTouchEvent(ev);

		return handledByThisView;
	}

	/**
	 * Stores the listener instead of registering it with View; it is consulted only inside
	 * dispatchTouchEvent.
	 */
	@Override
	public void setOnTouchListener(OnTouchListener l) {
		this.mTouchListener = l;
	}

	@Override
	public void setListener(ListenerNavBar listener) {
		mViewNavPage.setListenerNavBar(listener);
	}

	@Override
	public synchronized void setGroupId(GroupId grpId) {
		mViewNavPage.setGrpId(grpId);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		int minNavigationPageLeft = UIProperties.GetPadding();
		// The buttons sit at the bottom, inset by the padding. With height 500, 40 px buttons and
		// padding 10, their top is 450.
		int navigationArrowsTop = height - mBtnPrev.getMeasuredHeight() - UIProperties.GetPadding();
		mBtnPrev.layout(minNavigationPageLeft, navigationArrowsTop, minNavigationPageLeft + mBtnPrev.getMeasuredWidth(), navigationArrowsTop + mBtnNext.getMeasuredHeight());

		mBtnNext.layout(width - UIProperties.GetPadding() - mBtnNext.getMeasuredWidth(), navigationArrowsTop, width - UIProperties.GetPadding(), navigationArrowsTop + mBtnNext.getMeasuredHeight());

		// align the storyboard view in the view tools.
		mViewNavPage.setStoryboardLeftOffset(UIProperties.GetPadding() + mBtnPrev.getMeasuredWidth() + UIProperties.GetMargin());

		int navPageTop = height - mViewNavPage.getMeasuredHeight() - UIProperties.GetPadding();
		// The navigation page spans from the top down to height minus padding. With height 500,
		// page height 120 and padding 10, it covers 0..490.
		mViewNavPage.layout(0, 0, width, navPageTop + mViewNavPage.getMeasuredHeight());

		navPageTop += UIProperties.GetPadding();
		// The overlay starts padding below navPageTop and uses the page's height, so in the
		// example above it covers 380..500.
		mViewHints.layout(0, navPageTop, width, navPageTop + mViewNavPage.getMeasuredHeight());
	}

	@SuppressWarnings("SuspiciousNameCombination")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int xNew = MeasureSpec.getSize(widthMeasureSpec);
		int yNew = MeasureSpec.getSize(heightMeasureSpec);

		int foo = MeasureSpec.makeMeasureSpec(mBtnSize, MeasureSpec.EXACTLY);

		mBtnPrev.measure(foo, foo);
		mBtnNext.measure(foo, foo);

		// The navigation page gets the total width minus both paddings, both button widths and two
		// margins. With 1080 width, no padding, 40 px buttons and a margin of 8, that is 984
		// exactly.
		foo = MeasureSpec.makeMeasureSpec(xNew - getPaddingLeft() - mBtnPrev.getMeasuredWidth() - UIProperties.GetMargin() - UIProperties.GetMargin() - mBtnNext.getMeasuredWidth() - getPaddingRight(),
				MeasureSpec.EXACTLY);

		int foo2 = MeasureSpec.makeMeasureSpec(yNew - mViewNavPage.getPaddingBottom(), MeasureSpec.AT_MOST);
		mViewNavPage.measure(foo, foo2);

		yNew = MeasureSpec.getSize(heightMeasureSpec);
		// This view reports the full height from the spec plus its own top and bottom padding.
		yNew += getPaddingTop() + getPaddingBottom();

		foo = widthMeasureSpec;
		foo2 = heightMeasureSpec;
		// The overlay is measured with this view's own unmodified specs.
		mViewHints.measure(foo, foo2);

		this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), yNew);

		// in case somebody has called show - we do it after a green measured
		// dimension
		if (mShowNavOnNextMeasure && mViewNavPage != null) {
			mShowNavOnNextMeasure = false;
			mViewNavPage.show();
		}
	}

	@Override
	public int getSolidHeight() {
		// Counts only the padding plus the navigation page's solid height, not the full measured
		// height.
		return getPaddingTop() + getPaddingBottom() + mViewNavPage.getSolidHeight();
	}

	@Override
	public void enableDnDMode() {
		mViewNavPage.enableDnDMode();
	}

	@Override
	public void disableDnDMode() {
		mViewNavPage.disableDnDMode();
	}

	@Override
	public void show() {
		// Showing the page waits for the measure pass that the change from GONE to VISIBLE brings
		// about.
		mShowNavOnNextMeasure = true;
		setVisibility(VISIBLE);
	}

	@Override
	public void hide() {
		setVisibility(GONE);
		// Unlike show(), the navigation page is hidden right away.
		mViewNavPage.hide();
	}

	@Override
	public boolean isVisible() {
		return getVisibility() == VISIBLE;
	}

	@Override
	public void updateGroupState(GroupId grpId) {
		mViewNavPage.updateGroupState(grpId);
	}

	@Override
	public void updateAllGroupStates() {
		mViewNavPage.updateAllGroupStates();
	}

	@Override
	public void onGroupAdded(GroupId grpId) {
		mViewNavPage.onGroupAdded(grpId);
	}

	@Override
	public void onGroupRemoved(GroupId grpId) {
		mViewNavPage.onGroupRemoved(grpId);
	}

	@Override
	public RectF getViewRectOfNavElement(GroupId grpId) {
		return mViewNavPage.getViewRectOfNavElement(grpId);
	}

	@Override
	public void destroy() {
		// Only detaches the preview engine from the navigation page; the child views stay in
		// place.
		mViewNavPage.setPreviewEngine(null);
	}

	@Override
	public void setPreviewEngine(IGroupPreviewEngine previewEngine) {
		mViewNavPage.setPreviewEngine(previewEngine);
	}

	@Override
	public boolean getRespectInLayout() {
		return mRespectInLayout;
	}

	@Override
	public void setRespectInLayout(boolean respectInLayout) {
		mRespectInLayout = respectInLayout;
	}

	@Override
	public void setPageDotsVisible(boolean bShow) {
		if (!bShow) {
			mViewNavPage.setVisibility(GONE);
		} else {
			mViewNavPage.setVisibility(VISIBLE);
		}
	}

	@Override
	public View getView() {
		return this;
	}

	/**
	 * Supplies the touch ownership decision and the flags that ViewHints reads while drawing.
	 */
	public interface ViewFlowNavigationProvider {

		boolean isTouchEventHandledByViewEngine(MotionEvent event, int startOfViewEngine);

		boolean shouldShowStoryboardHints();

		boolean isEmptyDoublePageAppendedAfterPageDelete();
	}

	/**
	 * Told whether the storyboard should be drawn in front of the editor tools.
	 */
	public interface ListenerStoryboard {

		void moveStoryboardToForeground(boolean foreground);
	}
}
