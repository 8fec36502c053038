package de.brilaro.cewe.applib_book.autogenerator;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.android.filepicker.IFilePicker;
import de.brilaro.android.views.R;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewRaisedButtonBottomBar;
import de.brilaro.cewe.applib.core.utils.UtilOrientation;
import de.brilaro.cewe.applib_book.assistent.photobook.UIS_AssistentStylePB_V2;
import de.brilaro.cewe.applib_book.ui.task.assistent.Autogenerator;
import de.brilaro.cewe.applib_book.views.sliderbar.AdapterConfigurePages;
import de.brilaro.cewe.applib_book.views.sliderbar.ISliderBar;
import de.brilaro.cewe.applib_book.views.sliderbar.ViewSliderBar;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.ConstructionManualPhotobook;
import de.brilaro.cewe.wdyppm.v1.EditorSettings;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.FutureProgressCallback;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableFutureTask;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.i18n.Money;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import std.Optional;
import std.concurrent.FlatLock;
import std.datasource.abstractions.dao.Id;

/**
 * Draws nothing itself: the constructor inflates mLayout and adds it, and onMeasure and onLayout
 * hand the whole area to that layout.
 */
public class UIS_AutoGenConfigurePages extends AbsUIS {
	private ViewGroup mLayout;
	// -1 until a page count has been selected
	private int mLastSliderPosition = -1;

	/**
	 * Shows the selected photo count against the chosen page count, rebuilt by updateConfigText.
	 */
	private TextView mInfoText;

	// ViewSliderBar for choosing a number of pages
	private ViewSliderBar mPagesSelect;
	// ViewPleaseWait for Loading spinner
	private ViewPleaseWait mViewPleaseWait;
	private ImageView mPreview;

	private ViewRaisedButtonBottomBar mBottomBar;
	/**
	 * Visible only while the average photos per page exceeds the article's maximum.
	 */
	private TextView mWarnings;

	private LinearLayout mContentLinearLayout;
	/**
	 * Shared wizard settings; the chosen page count is written here, and the constructor may
	 * replace the passed object with one restored from the controller.
	 */
	private InfoAssistent mSettings;
	private Optional<IFilePicker.LocationSettings> mFilepickerUISettings;

	/**
	 * The preview generation that is running, or null; it is set and cleared inside blocks
	 * synchronized on mPreview.
	 */
	private ListenableFuture<Bitmap> mPreviewFuture;

	// The AdapterConfigurePages is needed for Generation of the SliderBar
	private AdapterConfigurePages mAdapterConfigurePages;
	/**
	 * Bumped on every page-count selection; preview callbacks compare the number they captured, so
	 * only the latest selection may touch the views.
	 */
	private AtomicInteger mPreviewSequence = new AtomicInteger();
	/**
	 * Held while the project is generated or a backward switch is pending, so repeated Next or
	 * back taps cannot start a second transition.
	 */
	private FlatLock mGoToNextLock = new FlatLock();
	private LayoutProvider.LayoutFilterRef mFilterRef;
	/**
	 * Autogeneration future; a back press while the lock is held cancels it.
	 */
	private ListenableFuture wizardFuture;
	/**
	 * Preview bitmaps keyed by total page count, so returning to an already previewed count shows
	 * it without regenerating.
	 */
	private HashMap<Integer, Bitmap> mBitmapCache;
	private Bitmap mBitmapLoading;

	public UIS_AutoGenConfigurePages(UIController controller,
	                                 InfoAssistent info,
	                                 Optional<IFilePicker.LocationSettings> filepickerDefaultUISettings,
	                                 LayoutProvider.LayoutFilterRef filterRef, boolean saveState) throws SwitchingException {
		super(controller, UIS_AutoGenConfigurePages.class.getSimpleName());
		mSettings = info;
		mFilepickerUISettings = filepickerDefaultUISettings;
		// Restoring must happen before the adapter is built below, because the adapter is created
		// from whichever mSettings results.
		if (saveState) {
			loadLastState();
		} else {
			deleteLastState();
		}
		mAdapterConfigurePages = new AdapterConfigurePages(controller,
				mSettings);
		this.mFilterRef = filterRef;
		// With no filter passed in, the filters are loaded from the resources module's layout
		// provider.
		if (this.mFilterRef == null) {
			this.mFilterRef = controller.getCEWE().getModule(
					CWMResources.class).getFactory().getLayoutProvider().loadLayoutFilters();
		}
		mBitmapCache = new HashMap<>();
		if (mBitmapLoading == null) {
			mBitmapLoading = BitmapFactory.decodeResource(controller.getResources(), R.drawable.spinner_76_inner_holo);
		}
		// Copies the article's maximum and default photos per page into the settings. A missing
		// article ends construction with a RuntimeException.
		try {
			ConstructionManualPhotobook photobook = controller.getCEWE().getModule(CWMResources.class)
					.getFactory().getConstructionManualsProvider().getConstructionManualPhotobook(mSettings.getIdArticle());
			mSettings.setMaxPhotosPerPage(photobook.getDesign().getAssistent().getImagesPerPage().getMaxImages());
			mSettings.setDefaultPhotosPerPage(photobook.getDesign().getAssistent().getImagesPerPage().getDefaultImages());
		} catch (EntityNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// Must run after the photos-per-page values are set, because the suggestion and the
		// warning inside initUI divide by or compare with them.
		initUI();
		addView(mLayout);
		setBackgroundColor(controller.getContext().getResources()
				.getColor(de.brilaro.cewe.applib.book.R.color.light_background), false);
	}

	private void deleteLastState() {
		// Pops and discards any stored state, so a later restoring instance cannot pick up stale
		// settings.
		getController().popLastState(this);
	}

	private void loadLastState() {
		// Keys and value types must match saveLastState. With nothing stored, the constructor
		// arguments stay in use.
		Map<String, Object> lastState = (Map<String, Object>) getController()
				.popLastState(this);
		if (lastState != null) {
			mSettings = (InfoAssistent) lastState.get("infoAssistant");
			mFilepickerUISettings = (Optional<IFilePicker.LocationSettings>) lastState
					.get("filepickerSettings");
		}
	}

	/**
	 * Stores both objects under fixed keys on the controller; loadLastState reads them back when
	 * the screen is rebuilt with saveState.
	 */
	private void saveLastState(InfoAssistent info,
	                           Optional<IFilePicker.LocationSettings> filepickerDefaultUISettings) {
		Map<String, Object> state = new HashMap<String, Object>();
		state.put("infoAssistant", info);
		state.put("filepickerSettings", filepickerDefaultUISettings);
		getController().pushLastState(this, state);
	}

	@Override
	protected void onAppear() {
		super.onAppear();
		// A positive count comes from restored state or from setupPageCountSuggestion, which
		// always stores an adapter total. The loop keeps going after a match, so with duplicate
		// totals the last matching position is selected.
		if (mSettings.getNumTotalPages() > 0) {
			boolean breakLoop = false;
			for (int i = 0; i < mAdapterConfigurePages.getCount(); i++) {
				if (mAdapterConfigurePages.getTotalPages(i) == mSettings
						.getNumTotalPages()) {
					mPagesSelect.setPosition(i);
					selectPageCountNumber(i);

					breakLoop = true;
				}
			}
			// Reaching here means the stored count is not among the adapter's totals.
			if (!breakLoop) {
				throw new RuntimeException(
						"Impossible Page-Count"
								+ " - Not handling Article-Addons correctly?");
			}
		} else {
			// With no count set, the first slider position is selected.
			selectPageCountNumber(0);
		}

	}

	/**
	 * Builds two lines: the price line in normal style, then the disclaimer at 12 dip in gray. The
	 * offsets require the price to keep its length through HTML parsing and the break to become
	 * one character. Example: a 20-character price gets spans 0 to 20, and the disclaimer spans 21
	 * to the end.
	 */
	private Spanned getFormattedTextForBottomBar(String price, String mwst) {
		Spanned formatted = Html.fromHtml(String.format(
				"%s<br>%s",
				price,
				mwst));

		int lengthText = formatted.length();
		int lengthNumber = price.length();

		SpannableStringBuilder ssb = new SpannableStringBuilder(formatted);

		ssb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL),
				0, lengthNumber,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		ssb.setSpan(new StyleSpan(Typeface.NORMAL), 0, lengthNumber,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		ssb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL),
				lengthNumber + 1, lengthText,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		ssb.setSpan(
				new AbsoluteSizeSpan(UIProperties.dipToPix(12)),
				lengthNumber + 1, lengthText,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		ssb.setSpan(
				new ForegroundColorSpan(Color.GRAY),
				lengthNumber + 1, lengthText,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ssb;
	}

	/**
	 * Looks up the total and price for a slider position and hands them to selectPageCount.
	 */
	private void selectPageCountNumber(final int sliderBarPosition) {
		int total = mAdapterConfigurePages.getTotalPages(sliderBarPosition);
		Money price = mAdapterConfigurePages
				.getItem(sliderBarPosition).getPrice();
		selectPageCount(total, price, sliderBarPosition);
	}

	private void selectPageCount(final int pageCount, final Money price, final int sliderBarPosition) {
		// Recorded first because updateBottomBarText reads this position to build the price text.
		mLastSliderPosition = sliderBarPosition;
		updateConfigText(pageCount);

		// Set before updateWarnings, which divides the photo count by this value.
		mSettings.setNumTotalPages(pageCount);
		updateBottomBarText();
		updateWarnings();

		// Cache hit: any running generation is cancelled and the sequence bumped, so a late
		// callback from an earlier pick cannot overwrite the cached image.
		if (mBitmapCache.containsKey(pageCount)) {
			if (mPreviewFuture != null) {
				mPreviewFuture.cancel(true);
				mPreviewFuture = null;
			}
			mPreviewSequence.incrementAndGet();
			mViewPleaseWait.setVisibility(View.INVISIBLE);
			mPreview.setVisibility(View.VISIBLE);
			mPreview.setImageBitmap(mBitmapCache.get(pageCount));
			mPreview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		} else {
			// Cache miss: the previous future is cancelled here and replaced by the new one below.
			if (mPreviewFuture != null) {
				mPreviewFuture.cancel(true);
			}
			synchronized (mPreview) {
				final int seqNr = mPreviewSequence.incrementAndGet();
				DisplayMetrics dm = new DisplayMetrics();
				((WindowManager) getContext().getSystemService(
						Context.WINDOW_SERVICE)).getDefaultDisplay()
						.getMetrics(dm);

				// Square preview sized to the smaller display side; for example a 1080 by 1920
				// display asks for a 1080 by 1080 bitmap.
				int previewSize = Math.min(dm.widthPixels, dm.heightPixels);

				// The spinner and the preview share the same bounds, so only one is made visible
				// at a time.
				mViewPleaseWait.setVisibility(View.VISIBLE);
				mPreview.setVisibility(View.INVISIBLE);
				mViewPleaseWait.invalidate();
				mPreview.invalidate();

				mPreviewFuture = Autogenerator.generatePreview(getController(),
						mSettings, previewSize, previewSize);

				mPreviewFuture
						.addCallback(new PostFutureCallback<Bitmap>() {
							@Override
							protected void onCompleted(
									final Bitmap bitmap) {
								// Cached under the count captured for this request even if a newer
								// pick made it stale, so a later return to that count hits the
								// cache.
								mBitmapCache.put(pageCount, bitmap);
								// View changes are posted through the controller, and the sequence
								// check drops the result if the user has picked again meanwhile.
								getController().post(new Runnable() {
									@Override
									public void run() {
										if (seqNr != mPreviewSequence.get()) return;
										mViewPleaseWait.setVisibility(View.INVISIBLE);
										mPreview.setVisibility(View.VISIBLE);
										mPreview.setImageBitmap(bitmap);
										mPreview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
									}
								});


								// Cleared under the same lock that guards its assignment in
								// selectPageCount.
								synchronized (mPreview) {
									mPreviewFuture = null;
								}
							}

							@Override
							protected void onFailed(Throwable t) {
								super.onFailed(t);
								// Failure dialog: one action retries the same selection through
								// selectPageCount, and the other action and a positive dialog
								// click go back a step.
								DefaultFutureManager.showExceptionDialog(mContext, t, new Runnable() {
									@Override
									public void run() {
										selectPageCount(pageCount, price, sliderBarPosition);
									}
								}, new Runnable() {
									@Override
									public void run() {
										dispatchBackButtonClick();
									}
								}, new Dialog.DialogListener() {
									@Override
									public void onDialogFinished(Dialog dialog, boolean isPositiveClick) {
										if (isPositiveClick) {
											dispatchBackButtonClick();
										}
									}
								});
							}

							@Override
							public void onFinished() {
								super.onFinished();
							}

						});
				// Progress is only shown when the future is a ListenableFutureTask; otherwise the
				// spinner runs without a value.
				if (mPreviewFuture instanceof ListenableFutureTask) {
					mViewPleaseWait.setProgress(0.0f);
					((ListenableFutureTask) mPreviewFuture).addCallbackProgress(new FutureProgressCallback<Float, Bitmap>() {
						float lastValue = 0f;

						@Override
						public void onProgressUpdate(final Float value) {
							if (seqNr == mPreviewSequence.get()) {
								// Values are compared in steps of one tenth of a percent, so a
								// change from 0.4231 to 0.4238 (both 423) is skipped and the view
								// is not redrawn.
								int oldPercent = (int)(lastValue * 1000.0f);
								int newPercent = (int)(value * 1000.0f);
								if (newPercent == oldPercent) return;
								lastValue = value;
								mViewPleaseWait.setProgress(value);
							}
						}

						@Override
						public void onSuccess(Bitmap result) {

						}

						@Override
						public void onFailure(Throwable t) {

						}
					});
				}
			}
		}
	}

	private void updateBottomBarText() {
		// Nothing to show until a slider position has been selected.
		if (mLastSliderPosition == -1) return;
		int total = mAdapterConfigurePages.getTotalPages(mLastSliderPosition);
		Money price = mAdapterConfigurePages
				.getItem(mLastSliderPosition).getPrice();

		String mwst = PriceDisclaimer.getPriceDisclaimer(getController(),
				PriceDisclaimer.DisclaimerType.NORMAL, false);

		// Portrait uses the shorter disclaimer; onSizeChanged calls this method again, so the text
		// follows a rotation.
		if (mController.getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
			mwst = PriceDisclaimer.getShortDisclaimer(mController.getContext(),
					PriceDisclaimer.DisclaimerType.NORMAL, false);
		}

		// The first line reads as the page-count string, a dash and the formatted price of the
		// selected slider item.
		Spanned info = getFormattedTextForBottomBar(
				String.format(getContext().getResources().getString(
						de.brilaro.cewe.applib.book.R.string.x_pages), total)
						+ " – " + Formatter.formatMoney(mController.getContext(), price),
				mwst);

		mBottomBar.setPriceText(info);
	}

	protected void initUI() {

		// Inflated through the spinner theme wrapper, so the inflated views pick up that style.
		LayoutInflater mInflater = LayoutInflater.from(new ContextThemeWrapper(
				getContext(), de.brilaro.cewe.applib.book.R.style.SpinnerTheme));
		mLayout = (ViewGroup) mInflater
				.inflate(de.brilaro.cewe.applib.book.R.layout.uis_autogen_configure_pages, null);

		ScrollView content = ((ScrollView) mLayout
				.findViewById(de.brilaro.cewe.applib.book.R.id.content));

		content.setPadding(UIProperties.GetPadding(),
				UIProperties.GetPadding(),
				UIProperties.GetPadding(),
				UIProperties.GetPadding());

		float textSize1 = UIProperties.pt(10, 9, 7, 6);
		float textSize2 = UIProperties.pt(12, 11, 9, 8);

		/*
		 * mPagesSelect is responsible for choosing the number of pages
		 */
		mPagesSelect = new ViewSliderBar(mContext);

		FrameLayout fl = (FrameLayout) mLayout.findViewById(de.brilaro.cewe.applib.book.R.id.pages_select);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				mPagesSelect.getSolidSizeHeight());
		// The three-value helpers appear to give sizes graded by screen size; the slider margins
		// are reused as horizontal padding for the info text and the warning so that they line up.
		int horizontalPadding = UIProperties.dipToPix(100, 30, 5);
		int verticalPaddingTop = UIProperties.dipToPix(50, 30, 15);
		int verticalPaddingBottom = 0;
		params.setMargins(horizontalPadding, verticalPaddingTop, horizontalPadding, verticalPaddingBottom);
		fl.addView(mPagesSelect, params);

		mInfoText = (TextView) mLayout.findViewById(de.brilaro.cewe.applib.book.R.id.info_text);
		mInfoText.setTextSize(TypedValue.COMPLEX_UNIT_PT, textSize1);
		mInfoText.setPadding(horizontalPadding, UIProperties.dipToPix(25,
				10, 0), horizontalPadding, verticalPaddingBottom);

		mWarnings = (TextView) mLayout.findViewById(de.brilaro.cewe.applib.book.R.id.warnings);
		mWarnings.setPadding(horizontalPadding, UIProperties.GetPadding(), horizontalPadding, verticalPaddingBottom);
		mWarnings.setTextSize(TypedValue.COMPLEX_UNIT_PT, textSize1);
		mContentLinearLayout = (LinearLayout) mLayout
				.findViewById(de.brilaro.cewe.applib.book.R.id.content_linear_layout);

		TextView title = ((TextView) mLayout.findViewById(de.brilaro.cewe.applib.book.R.id.title));
		title.setTextSize(TypedValue.COMPLEX_UNIT_PT, textSize2);
		title.setPadding(UIProperties.dipToPix(10) + horizontalPadding, UIProperties.GetMargin(), UIProperties.dipToPix(10) + horizontalPadding, UIProperties.GetMargin());

		mViewPleaseWait = new ViewPleaseWait(mContext);

		ViewGroup imageContainer = (ViewGroup) mLayout.findViewById(de.brilaro.cewe.applib.book.R.id.preview);
		// Stacks the spinner and the preview image on the same bounds; selectPageCount toggles
		// which one is visible.
		ViewGroup vg = new ViewGroup(mContext) {
			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {
				mViewPleaseWait.layout(l, t, r, b);
				mPreview.layout(l, t, r, b);
			}

			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				mViewPleaseWait.measure(widthMeasureSpec, heightMeasureSpec);
				mPreview.measure(widthMeasureSpec, heightMeasureSpec);
				setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
			}
		};
		mPreview = new ImageView(getContext());
		mPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		vg.addView(mViewPleaseWait);
		vg.addView(mPreview);

		imageContainer.addView(vg);

		// Portrait centers the text and spinner column; landscape puts the content side by side.
		if (!UtilOrientation
				.isDeviceInLandscapeMode(getController())) {
			((LinearLayout) mLayout
					.findViewById(de.brilaro.cewe.applib.book.R.id.text_and_spinner_layout))
					.setGravity(Gravity.CENTER_HORIZONTAL);
		} else {
			mContentLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		}

		/*
		 * Add Bottom Bar Including Show price, Set on Basket and Next button
		 */

		ViewGroup bottomPanel = ((ViewGroup) mLayout
				.findViewById(de.brilaro.cewe.applib.book.R.id.bottom_panel));
		mBottomBar = new ViewRaisedButtonBottomBar(getContext());
		bottomPanel.addView(mBottomBar);

		mBottomBar.setPriceViewClickListener((v) ->
				ProjectSpecifics.switchToUISPriceList(
						UIStates.UIDirection.Forward,
						getController(),
						"",
						getController()
								.getPriceListCategoriesForStandardSideMenu(),
						PriceListCategories.PHOTOBOOK.getArticleCategories()[0],
						null));

		mBottomBar
				.setNextButtonClickListener((v) -> goToNextState());

		mBottomBar.setPriceText("");
		mBottomBar.show();
		// The extra bottom padding equals the bar height, so the content can scroll clear of the
		// bottom bar.
		mContentLinearLayout.setPadding(UIProperties.dipToPix(10),
				UIProperties.dipToPix(10),
				UIProperties.dipToPix(10),
				UIProperties.dipToPix(10) + mBottomBar.getBottomBarHeight());
		mPagesSelect.setOrientation(LinearLayout.HORIZONTAL);

		// Set the SliderBar adapter
		mPagesSelect.setAdapter(mAdapterConfigurePages);
		// Only moves that change the total reach selectPageCount, so setting the slider to the
		// current count does not regenerate the preview.
		mPagesSelect.setListener(new ISliderBar.ISliderBarListener() {

			@Override
			public void onSliderChanged(ISliderBar sliderBar,
			                            int oldPosition, int newPosition, boolean fromUser) {
				int totalPages = mAdapterConfigurePages.getTotalPages(newPosition);
				if (UIS_AutoGenConfigurePages.this.mSettings.getNumTotalPages() == totalPages) return;

				selectPageCount(totalPages, mAdapterConfigurePages
						.getItem(newPosition).getPrice(), newPosition);
			}

			@Override
			public void onSliderStartTrackingTouch(ISliderBar sliderBar) {
			}

			@Override
			public void onSliderStopTrackingTouch(ISliderBar sliderBar) {
			}
		});
		// Runs last because these calls write to mInfoText and mWarnings, which must already be
		// looked up.
		setActionBar();
		setupPageCountSuggestion();
		updateWarnings();
	}

	/**
	 * Suggest the smallest available page count that holds the selected photos
	 * at the default number of photos per page. If no page count is big enough,
	 * the suggestion is the biggest available page count.
	 */
	private void setupPageCountSuggestion() {
		// Example: 60 photos at a default of 4 per page gives 15, and with totals 24, 26, and so
		// on the loop picks 24 as the first total of at least 15.
		float averagePhotosPerPage = mSettings.getSelectedPhotos().size()
				/ mSettings.getDefaultPhotosPerPage();
		int bigEnough = Integer.MAX_VALUE;
		for (int i = 0; i < mAdapterConfigurePages.getCount(); ++i) {
			int possiblePagesCount = mAdapterConfigurePages.getTotalPages(i);
			if (possiblePagesCount >= averagePhotosPerPage) {
				bigEnough = possiblePagesCount;
				break;
			}
		}
		// Caps the result at the last adapter total. Example: 1000 photos at 4 per page needs 250;
		// if the largest total is 200, 200 is suggested. The adapter needs at least one item here.
		bigEnough = Math.min(bigEnough, mAdapterConfigurePages.getTotalPages(mAdapterConfigurePages.getCount() -1));

		// Only use the suggestion if no page count has been set yet.
		if (mSettings.getNumTotalPages() <= 0) {
			mSettings.setNumTotalPages(bigEnough);
		}
		// The text shows the suggestion even when a restored count is kept; onAppear rewrites it
		// with the selected count.
		updateConfigText(bigEnough);
	}

	private void updateConfigText(int currentPageCount) {
		String totalText = String.format(getContext().getResources().getString(
				de.brilaro.cewe.applib.book.R.string.book_page_count_suggestion),
				mSettings.getSelectedPhotos().size(), currentPageCount);
		// Float division. Example: 30 photos over 24 pages gives 1.25 and appends the
		// photos-per-page text, while 20 photos over 24 pages gives 0.83, meaning some pages stay
		// empty.
		float photosPerPage = (float) mSettings
				.getSelectedPhotos().size() / currentPageCount;
		if (photosPerPage >= 1.0f) {
			totalText += getContext().getResources().getString(
					de.brilaro.cewe.applib.book.R.string.photos_per_page, photosPerPage);
		} else {
			totalText += getContext().getResources().getString(
					de.brilaro.cewe.applib.book.R.string.not_all_pages_filled);
		}
		mInfoText.setText(totalText);
	}

	private void updateWarnings() {
		// Float division. Example: 120 photos over 24 pages is 5.0, which shows the warning when
		// the maximum is 4. The page count must be set first, as initUI and selectPageCount
		// ensure.
		float averagePhotosPerPage = (float) mSettings
				.getSelectedPhotos().size()
				/ mSettings.getNumTotalPages();
		if (averagePhotosPerPage > mSettings.getMaxPhotosPerPage()) {
			mWarnings.setText(String.format( getContext().getResources().getString(de.brilaro.cewe.applib.book.R.string.book_warning_too_much_photos_per_page), mSettings.getMaxPhotosPerPage()));
			mWarnings.setVisibility(View.VISIBLE);
		} else {
			mWarnings.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		mLayout.layout(l, t, r, b);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mLayout.measure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void release() {
		super.release();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape mode
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mContentLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
			((LinearLayout) mLayout
					.findViewById(de.brilaro.cewe.applib.book.R.id.text_and_spinner_layout))
					.setGravity(Gravity.CENTER);
		} else {
			mContentLinearLayout.setOrientation(LinearLayout.VERTICAL);
			((LinearLayout) mLayout
					.findViewById(de.brilaro.cewe.applib.book.R.id.text_and_spinner_layout))
					.setGravity(Gravity.CENTER_HORIZONTAL);
		}
	}

	@Override
	protected boolean releasePriorStateChange(Runnable callback) {
		// Stops preview work before leaving and stores the settings, so a rebuild of this screen
		// with saveState restores the selection.
		if (mPreviewFuture != null) {
			mPreviewFuture.cancel(true);
			mPreviewFuture = null;
		}
		saveLastState(mSettings, mFilepickerUISettings);
		return false;
	}

	private void setActionBar() {
		getActionbarConfigurator().clear();
		// The up arrow takes the same path as the back button.
		getActionbarConfigurator().setHierarchyUpAction(
				(MenuItem mItem) -> dispatchBackButtonClick());
		getActionbarConfigurator()
				.setTitle(getContext().getResources().getString(de.brilaro.cewe.applib.book.R.string.number_of_pages))
				.apply();
	}

	@Override
	public boolean dispatchBackButtonClick() {
		// While generation holds the lock, back cancels it; onCancelled and onFinished then
		// release the lock, and this press does not navigate.
		if (mGoToNextLock.isLocked()) {
			if (wizardFuture != null) {
				wizardFuture.cancel(true);
				wizardFuture = null;

			}
			return false; // ignore
		}

		// Taking the lock blocks Next until the backward switch runs; switchState releases it when
		// it builds the style step.
		if (!mGoToNextLock.tryLock()) return false;

		setGoingBackward(new AbsUserInterfaceState.OnSwitchState() {
			@Override
			public AbsUserInterfaceState switchState() throws SwitchingException {
				mGoToNextLock.unlock();
				return new UIS_AssistentStylePB_V2(getController(), "autogenerator", mSettings, mFilepickerUISettings,
						mFilterRef);
			}
		});
		return true;
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Refreshes the price text, whose disclaimer length depends on the current orientation.
		updateBottomBarText();
	}

	private void goToNextState() {
		// Returns at once if a generation or backward switch already holds the lock.
		if (!mGoToNextLock.tryLock()) return;

		try {
			wizardFuture = Autogenerator.autoGenerateProject(getController(),
					mSettings);
			UIController uiController = getController();
			// Runs the future with a cancelable progress display and no delay; the callbacks below
			// release the lock on every outcome.
			uiController.getFutureManager().prepare(wizardFuture).setCancelable(true).setMessageObject(de.brilaro.cewe.applib.book.R.string.load_image_infos)
					.setProgressDelay(0).attach().addCallback(new PostFutureCallback<CWProjectBook>() {
				@Override
				protected void onCompleted(CWProjectBook book) {
					wizardFuture = null;
					// No book means nothing was generated; the lock is released and the screen
					// stays.
					if (book == null) {
						mGoToNextLock.unlock();
						return;
					}
					getController().getCEWE().getModule(
							CWMAnalytics.class).getAnalytics()
							.eventCreateProject(getController()
											.getCEWE().getModule(CWMResources.class)
									.getFactory(),
									book);
					// Copies the file picker's source, directory and first visible file into the
					// new project's editor settings, so the editor's picker opens at the same
					// place.
					if (mFilepickerUISettings.isPresent()) {
						IFilePicker.LocationSettings ls = mFilepickerUISettings.get();
						ProjectDocumentBook doc = book.getModel().get();
						EditorSettings set = doc.getEditorSettings();
						set.setFilePickerSourceId(ls.getSourceId());
						set.setFilePickerDirectory(ls.getDirectory()
								.asNullable());
						set.setFilePickerFirstVisibleFile(ls
								.getFirstVisibleFile().asNullable());
					}
					ProjectSpecifics
							.switchToUISPhotobook(UIStates.UIDirection.Forward,
									uiController, "clicking on bastelmenu",
									book, true);
				}

				@Override
				protected void onCancelled(CWProjectBook result) {
					super.onCancelled(result);
					mGoToNextLock.unlock();
					// A project that was created before cancellation is removed from the workspace
					// again.
					if (result != null) {
						uiController.getCEWE().getModule(CWMWorkspace.class).getWorkspace().remove(result.getId());
					}
				}

				@Override
				public void onFinished() {
					super.onFinished();
					mGoToNextLock.unlock();
				}
			});
		} catch (EntityNotFoundException e) {
			e.printStackTrace();
			mGoToNextLock.unlock();
		}
	}
}
