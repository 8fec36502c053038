/*
 * Shows the chosen page count, a price text and a next button, plus two popups that open and close
 * on clicks: the page count opens a NumPagesSlider bubble for fine adjustment, and the price opens
 * a DisclaimerPopup. Callers must set the range with setPageRange before setPageCount, because the
 * slider maps page counts to progress through the stored minimum and step. A user drag goes from
 * the seek bar listener through onPageCount into onConfigChanged, which notifies the
 * OnConfigChanged listener and updates the label. Both popups are dismissed when the view is
 * detached.
 */
package de.brilaro.cewe.applib_book.PhotoReduction;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daasuu.bl.ArrowDirection;
import com.daasuu.bl.BubbleLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.utils.UtilPopup;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.book.R2;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;

import std.annotations.InMain;

/*
 * Components to choose the number of pages. On
 * click on the number of pages a slider pops up for fine adjustment.
 * There is a price hint, a click on it displays a price disclaimer popup. Beside that is
 * a button to proceed.
 */
public class ViewPhotoReductionSliders extends LoadingFrame {
	/**
	 * The only caller in this class, onConfigChanged, passes 0 for qualityRating.
	 */
	public interface OnConfigChanged {
		/**
		 * @param fromUser determines if the user has interacted or this is an implicit change, triggered by programming
		 */
		void newConfig(int numPages,int qualityRating, boolean fromUser);
	}

	protected static class NumPagesSlider extends FrameLayout{

		private class MyOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener{

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags are reported, so the programmatic setProgress in setNumPages
				// never comes back as a config change. Progress maps back to pages: with min 26
				// and step 4, progress 5 gives 26 + 5*4 = 46.
				if(fromUser){
					int p = mMinPages + progress* mPageStep;
					onPageCount(p);
					setNumPagesText(p);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		}

		@BindView(R2.id.num_pages_slider)
		SeekBar mNumPagesSlider;

		@BindView(R2.id.num_pages)
		TextView mNumPagesView;

		@BindView(R2.id.min_pages)
		TextView mMinPagesView;

		@BindView(R2.id.max_pages)
		TextView mMaxPagesView;


		/**
		 * Set by setMinMaxPages. mPageStep must be non-zero, because both mappings divide by it.
		 */
		int mMinPages;
		int mMaxPages;
		int mPageStep;

		public NumPagesSlider(@NonNull Context context) {
			this(context, null);
		}

		public NumPagesSlider(@NonNull Context context, @Nullable AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public NumPagesSlider(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
			// Inflated without attaching, so the root keeps the size from its layout XML. That
			// size is copied onto this frame below, so the popup gets the bubble's size.
			View v = LayoutInflater.from(getContext()).inflate(R.layout.photoreduction_sliders_num_pages_bubble, this, false);
			// Binds against the inflated root, so the fields are resolved inside it before the
			// listener is attached.
			ButterKnife.bind(this, v);
			addView(v);
			setLayoutParams(new FrameLayout.LayoutParams(v.getLayoutParams().width, v.getLayoutParams().height));
			mNumPagesSlider.setOnSeekBarChangeListener(new MyOnSeekBarChangeListener());
		}


		public synchronized void setMinMaxPages(int minPages, int maxPages, int pageStep) {
			mMinPages = minPages;
			mMaxPages = maxPages;
			mPageStep = pageStep;
			// Integer division: min 20, max 30 and step 4 give a max progress of 2, so the slider
			// tops out at 28, not 30.
			final int mg = (mMaxPages-mMinPages)/mPageStep;

			// Only the widget updates go through main.run. The range fields are written directly,
			// so setNumPages can use them at once.
			main.run(() -> {
				mMinPagesView.setText(""+minPages);
				mMaxPagesView.setText(""+maxPages);
				mNumPagesSlider.setMax(mg);
			});

		}

		protected void onPageCount(int count){

		}

		protected void setNumPagesText(int p){
			mNumPagesView.setText(getContext().getResources().getString(R.string.x_pages, p));
		}

		public void setNumPages(int p) {
			// Inverse of the listener mapping: with min 26 and step 4, 46 pages gives progress 5.
			// Counts between steps are truncated.
			final int progress = (p - mMinPages) / mPageStep;
			main.run(() -> {
				mNumPagesSlider.setProgress(progress);
				setNumPagesText(p);
			});
		}
	}

	/**
	 * A bubble with a bottom arrow holding an HtmlTextView with the price disclaimer. The text is
	 * built once in the constructor and is not refreshed later.
	 */
	protected static class DisclaimerPopup extends BubbleLayout{

		TextView mText;

		public DisclaimerPopup(Context context) {
			this(context, null);
		}

		public DisclaimerPopup(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public DisclaimerPopup(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
			final int p = getContext().getResources().getDimensionPixelSize(R.dimen.defaultPadding);


			mText = new HtmlTextView(new ContextThemeWrapper(getContext(),R.style.href_flat_button_style));
			addView(mText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			mText.setPadding(p,p,p,p);
			setCornersRadius(UIProperties.dipToPix(10));
			setArrowDirection(ArrowDirection.BOTTOM);
			setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));

			String disclaimer = PriceDisclaimer.getPriceDisclaimer(AbsApplicationCewe.getCeweResourcesInMain(getContext()).getArticleProvider(),context, PriceDisclaimer.DisclaimerType.NORMAL,true,true,false);
			mText.setText(disclaimer);

		}
	}

	DisclaimerPopup mDisclaimerPopup;

	@BindView(R2.id.num_pages_text)
	TextView mNumPages;

	@BindView(R2.id.num_pages)
	View mNumPagesFrame;

	@BindView(R2.id.price)
	View mPriceFrame;

	@BindView(R2.id.price_text)
	TextView mPriceText;

	@BindView(R2.id.next_button)
	TextView mButtonNext;

	/**
	 * Each field is non-null only while its popup is open. The dismiss listeners reset them, which
	 * is how the click handlers open and close the popups.
	 */
	PopupWindow mNumPagesTooltip;
	PopupWindow mDisclaimerWindow;

	protected NumPagesSlider mNumPagesSlider;
	protected Runnable mOnClickDisclaimer;
	protected int mPagesMin;
	protected int mPagesMax;
	protected int mPageStep;

	protected OnConfigChanged mOnConfigChanged;

	View mContent;

	public ViewPhotoReductionSliders(@NonNull Context context) {
		this(context, null);
	}

	public ViewPhotoReductionSliders(@NonNull Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ViewPhotoReductionSliders(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		final View v = LayoutInflater.from(getContext()).inflate(R.layout.photoreduction_sliders, this,false);
		mContent = v;
		ButterKnife.bind(this, v);
		// The content is shown through LoadingFrame's switchToView, queued via main.run, instead
		// of being added directly.
		main.run(() -> switchToView(v, null));

		// Inside this subclass, setNumPagesText refers to the slider's own bubble label.
		// onConfigChanged then notifies the listener and updates this view's label.
		mNumPagesSlider = new NumPagesSlider(getContext()) {
			@Override
			protected void onPageCount(int count) {
				setNumPagesText(count);
				ViewPhotoReductionSliders.this.onConfigChanged(count, true);
			}
		};
		mDisclaimerPopup = new DisclaimerPopup(getContext());
		mDisclaimerPopup.setOnClickListener((v2)-> onClickDisclaimer());
	}

	public void setOnConfigChanged(OnConfigChanged onConfigChanged){
		mOnConfigChanged = onConfigChanged;
	}

	@OnClick(R2.id.price)
	protected void onClickPrice(View v){
		// A click while the disclaimer is open closes it instead of opening a second one.
		if(mDisclaimerWindow!= null){
			mDisclaimerWindow.dismiss();
			return;
		}

		mDisclaimerWindow = UtilPopup.showCancelablePopup(v,
				Gravity.TOP | Gravity.CENTER_HORIZONTAL,
				mDisclaimerPopup,
				Gravity.BOTTOM | Gravity.LEFT);

		// Clearing the field on any dismiss lets the next click open the popup again.
		mDisclaimerWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mDisclaimerWindow = null;
			}
		});
	}

	public void setPriceText(CharSequence text){
		main.run(() -> {
			// Non-null text makes the price visible. Null clears the text but leaves the
			// visibility as it was.
			if(text!=null) {
				mPriceText.setVisibility(VISIBLE);
			}
			mPriceText.setText(text);
		});

	}

	/**
	 *
	 * @param runnable will be invoked if the disclaimer popup was clicked
	 */
	public void setOnClickDisclaimer(Runnable runnable){
		mOnClickDisclaimer = runnable;
	}

	protected void onClickDisclaimer(){
		if(mOnClickDisclaimer != null){
			mOnClickDisclaimer.run();
		}
	}

	public void setActionButtonEnabled(boolean enabled){
		main.run(() -> mButtonNext.setEnabled(enabled));
	}

	public void setOnClickActionButton(Runnable r){
		main.run(() -> {
			if(r!=null){
				mButtonNext.setOnClickListener((v)->r.run());
			} else {
				mButtonNext.setOnClickListener(null);
			}
		});
	}

	/**
	 * Must be called before setPageCount, since the slider's progress mapping uses this range.
	 */
	public void setPageRange(int minPages, int maxPages, int pageStep) {
		mPagesMin = minPages;
		mPagesMax = maxPages;
		mPageStep = pageStep;
		mNumPagesSlider.setMinMaxPages(minPages,maxPages,pageStep);
	}

	public void setPageCount(int p) {
		mNumPagesSlider.setNumPages(p);
		setNumPagesText(p);
	}

	protected void setNumPagesText(int p){
		main.run(() -> mNumPages.setText(""+p));
	}

	@OnClick(R2.id.num_pages)
	protected void onPageCountSelected(){
		if(mNumPagesTooltip != null){
			mNumPagesTooltip.dismiss();
			return;
		}
		// The same NumPagesSlider instance is reused each time, so its range and position carry
		// over between openings.
		mNumPagesTooltip = UtilPopup.showCancelablePopup(mNumPagesFrame,
			Gravity.TOP | Gravity.CENTER_HORIZONTAL,
			mNumPagesSlider,
			Gravity.BOTTOM|Gravity.LEFT);
		mNumPagesTooltip.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mNumPagesTooltip = null;
			}
		});
	}

	@InMain
	protected void onConfigChanged(int pageCount,boolean userInteraction){

		// Reads the listener once into a local, so the null check and the call see the same value.
		final OnConfigChanged configChanged = mOnConfigChanged;
		if(configChanged!=null){
			configChanged.newConfig(pageCount,0,userInteraction);
		}

		setNumPagesText(pageCount);

	}


	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Dismisses open popups so they do not stay on screen after this view is detached.
		if(mNumPagesTooltip != null){
			mNumPagesTooltip.dismiss();
			mNumPagesTooltip = null;
		}
		if(mDisclaimerWindow != null){
			mDisclaimerWindow.dismiss();
			mDisclaimerWindow = null;
		}
	}
}
