/*
 * Shows one set of print settings (format, aspect ratio and quantity) applied to all photos of a
 * print project, with a price line and a preview whose hatched bars and labelled arrows show the
 * chosen shape. The constructor inflates and binds the layout off the UI thread, then adds the
 * HatchingAndArrows overlay on main and signals loaded; view work elsewhere waits for that through
 * loaded.then. setData sorts the formats, reads the last-used defaults, feeds them to the panel
 * and the three bottom sheets and calls onDataChanged, as does each selection callback.
 * onDataChanged recomputes the price in a background thread and animates targetAspect and the
 * padding through ObjectAnimator property setters. onMeasure and onLayout stack a top preview
 * frame over a bottom frame sized for the tallest sheet.
 */
package de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.drawables.ArrowDrawable;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CEWECartManager;
import de.brilaro.cewe.applib.core.ui.task.locfinder.UtilStoreLocation;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelArticleSummary;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.AbsViewRaisedButtonBar;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewRaisedButtonBottomBar;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.R2;
import de.brilaro.cewe.applib.print.drawables.PrintEditorDrawable;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.PriceDetailPopupWindow;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewBottomSheet;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewBottomSheetAspectRatio;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewBottomSheetFormat;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewBottomSheetPhotoCount;
import de.brilaro.cewe.applib.print.util.UtilPrintInfo;
import de.brilaro.cewe.applib.print.util.UtilPrintTypes;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.CWProjectOMSPrints;
import de.brilaro.cewe.prints.CWProjectXTCIPrints;
import de.brilaro.cewe.prints.model.LastUsedSettings;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintAspectRatio;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.internal.ImplArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.TriggerCondition;
import de.brilaro.core.i18n.Money;
import de.brilaro.dsError.UtilDSError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Hosts the edit-settings panel, three bottom sheets and the preview overlay, and receives
 * callbacks from all of them.
 */
public class ViewSettingsForAllPhotos extends LoadingFrame
		implements
		ViewEditPrintSettings.OnDataChanged,
		ViewBottomSheetAspectRatio.OnAspectRatioSelected,
		ViewBottomSheetFormat.OnFormatSelected,
		ViewBottomSheetPhotoCount.OnChangeAmount,
		ViewBottomSheet.OnCloseSheet,
		ViewEditPrintSettings.OnViewAction {
	/**
	 * Width-to-height ratio of the unhatched preview region, read by HatchingAndArrows.onDraw and
	 * animated through setTargetAspect; at its start value 0 the two hatched bars each cover half
	 * the width, so the whole preview is hatched until the first data arrives.
	 */
	float targetAspect = 0f;

	@BindView(R2.id.settings_for_all_photos_bottom_frame)
	CoordinatorLayout bottomFrame;

	@BindView(R2.id.settings_for_all_photos_top_frame)
	View topFrame;

	@BindView(R2.id.settings_for_all_photos_placeholder_image)
	ImageView placeholderImage;

	@BindView(R2.id.settings_for_all_photos_price_text)
	TextView priceText;

	@BindView(R2.id.view_bottom_bar)
	AbsViewRaisedButtonBar bottomBar;

	@BindView(R2.id.view_bottom_bar_info_icon)
	ImageView bottom_bar_info_icon;

	ViewRaisedButtonBottomBar bottom_bar_cast;

	@BindView(R2.id.edit_print_settings)
	ViewEditPrintSettings editPrintSettings;

	/**
	 * The three sheets are created in the constructor's background init and are null until it
	 * runs, so measurement and layout touch them only after loaded is signalled.
	 */
	ViewBottomSheetFormat formatSheet;
	ViewBottomSheetAspectRatio aspectRatioSheet;
	ViewBottomSheetPhotoCount photoCountSheet;

	/**
	 * Set by setData; updatePriceText reads it to count prints, so price updates must not run
	 * before setData.
	 */
	CWProjectAbstractPrints project;

	/**
	 * Background work (view init, setData, price updates) runs in this group, which
	 * onDetachedFromWindow interrupts as a whole.
	 */
	ThreadGroup threads = new ThreadGroup(ViewSettingsForAllPhotos.class.getName());
	/**
	 * Signalled once the views are bound and the overlay is added; callbacks queued with
	 * loaded.then are handed to main::runNow.
	 */
	TriggerCondition loaded = new TriggerCondition(main::runNow);

	/**
	 * Last price worker, passed back to ThreadUtils.switchThreadIgnoreInterrupt on the next
	 * update.
	 */
	Thread updatePriceText;

	Runnable onClickNext;

	/**
	 * Copy of the formats from setData, sorted ascending by size.y; also the scale reference in
	 * determineSizeIndicatingPadding.
	 */
	List<PrintType> availablePrints;

	HatchingAndArrows hatchingAndArrows;

	int[] sizeVisPadding = new int[]{0, 0}; //Padding from TopFrame Corner before hatching lines.
											// length 2, with [0] - to left and right; [1] - to top and bottom.

	ObjectAnimator aspectAnimator = null;
	/**
	 * The three animators are kept so a new onDataChanged can cancel running ones before starting
	 * new ones from the current values.
	 */
	ObjectAnimator paddingAnimatorX = null;
	ObjectAnimator paddingAnimatorY = null;

	/**
	 * Guards the single delayed re-apply of data in onLayout.
	 */
	boolean isFirstLayout = true;

	/**
	 * Cached price list; once non-null, getPriceListToUse returns it unchanged for every later
	 * price update.
	 */
	PricelistResponse priceListToUse;

	PriceDetailPopupWindow mPriceDetailPopupWindow;

	/**
	 * Forwarded from the popup's click handler set in initPopup; may stay null.
	 */
	View.OnClickListener popupClickListener;

	public ViewSettingsForAllPhotos(@NonNull Context context) {
		this(context, null);
	}

	public ViewSettingsForAllPhotos(@NonNull Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ViewSettingsForAllPhotos(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Inflation and binding run in threads off the UI thread; only adding the overlay and
		// signalling loaded are posted to main, so anything using bound views must wait on loaded.
		UIController.asyncViewInit(threads, () -> {
			ViewGroup contents = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.settings_for_all_photos, this, false);
			ButterKnife.bind(this, contents);
			bottomBar.show();
			editPrintSettings.setOnViewAction(this);

			hatchingAndArrows = new HatchingAndArrows(getContext());

			// On tablets the preview image wraps its width and fills the available height.
			if (UIProperties.IsScreenTablet()) {
				placeholderImage.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
				placeholderImage.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			}

			// All three sheets share the light bottom-sheet theme and are added to bottomFrame
			// with the same parameters.
			ContextThemeWrapper contextTheme = new ContextThemeWrapper(getContext(), R.style.PhotoPrintBottomSheetLight);
			formatSheet = new ViewBottomSheetFormat(contextTheme);
			addBottomSheet(bottomFrame, formatSheet, CoordinatorLayout.LayoutParams.MATCH_PARENT);

			photoCountSheet = new ViewBottomSheetPhotoCount(contextTheme);
			addBottomSheet(bottomFrame, photoCountSheet, CoordinatorLayout.LayoutParams.MATCH_PARENT);

			aspectRatioSheet = new ViewBottomSheetAspectRatio(contextTheme);
			addBottomSheet(bottomFrame, aspectRatioSheet, CoordinatorLayout.LayoutParams.MATCH_PARENT);

			aspectRatioSheet.setOnAspectRatioSelectedListener(this);
			formatSheet.setOnFormatSelectedListener(this);
			photoCountSheet.setListenerOnChangeAmount(this);

			switchToView(contents, null);
			// Signalling after addView means loaded.then callbacks find hatchingAndArrows already
			// attached.
			main.run(() -> {
				addView(hatchingAndArrows);
				loaded.signal();
			});
		});
	}

	/**
	 * Creates the popup only once but reassigns its handlers on each call; the dismiss handler
	 * turns off the bottom bar's info state, and clicks read popupClickListener at click time, so
	 * setOnPopupClick may be called before or after.
	 */
	public void initPopup() {
		if (mPriceDetailPopupWindow == null) {
			mPriceDetailPopupWindow = new PriceDetailPopupWindow(getContext());
		}

		mPriceDetailPopupWindow.setOnDismissExtra(() -> bottomBar.toggleInfo(false));

		mPriceDetailPopupWindow.setOnClick(view -> {
			if (popupClickListener != null) {
				popupClickListener.onClick(view);
			}
		});

		bottomBar.showInfoIcon();
	}

	public void setOnPopupClick(View.OnClickListener clickListener) {
		popupClickListener = clickListener;
	}

	// IMPORTANT - call only from non-UI thread
	public ViewEditPrintSettings.Data getData() throws InterruptedException {
		// Blocks until loaded is signalled, which happens in the task the constructor hands to
		// main.run; waiting here on the UI thread could hold up that very task.
		loaded.await();
		return editPrintSettings.getData();
	}

	/**
	 * Returns the given list unchanged when non-null. Otherwise it loads prices only for an OMS
	 * project that has a store location, through UtilDSError's error handling; an interrupt, a
	 * missing store location or any other project type yields null, and updatePriceText then falls
	 * back to the article provider.
	 */
	protected PricelistResponse getPriceListToUse(CWProjectAbstractPrints project, PricelistResponse priceListResponse) throws InterruptedException {
		if (priceListResponse != null) {
			return priceListResponse;
		} else {
			XTCIService service = AbsApplicationCewe.getXtciService(getContext());

			if (project instanceof CWProjectOMSPrints) {
				StoreLocation storeLocation = UtilStoreLocation.getStoreLocation(project);

				if (storeLocation != null) {
					try {
						return UtilDSError.handleErrorsOrInterrupt(
								getContext(),
								() -> UtilPrintTypes.getPrices(getContext(), storeLocation, service));
					} catch (InterruptedException e) {
						return null;
					}
				} else {
					return null;
				}
			}
		}
		return null;
	}

	public void setData(CWProjectAbstractPrints project, List<PrintType> availablePrints) {
		// Runs off the UI thread; all view updates are queued on loaded.
		Forked.forkInto(threads, () -> {
			this.availablePrints = new ArrayList<>(availablePrints);
			Collections.sort(this.availablePrints, new Comparator<PrintType>() {
				@Override
				public int compare(PrintType lhs, PrintType rhs) {
					// The negated Float.compare(B, A) equals Float.compare(A, B), so the list ends
					// up ascending by size.y: heights 15, 10, 13 become 10, 13, 15.
					float A = Float.valueOf(lhs.getSize().y);
					float B = Float.valueOf(rhs.getSize().y);
					return -Float.compare(B, A);
				}
			});
			// Local reference captured by the deferred lambda below.
			List<PrintType> _availablePrints = this.availablePrints;

			this.project = project;
			LastUsedSettings settings = project.getModel().get().lastUsedSettings().get();
			boolean isXTCI = project instanceof CWProjectXTCIPrints;

			// With no stored default, the first entry of the sorted list, the one with the
			// smallest size.y, is written back into the last-used settings.
			if (settings.defaultArticleId().get() == null || settings.defaultArticleId().get().isEmpty()) {
				settings.defaultArticleId().set(_availablePrints.get(0).getId());
			}

			// the default settings
			ViewEditPrintSettings.Data data = new ViewEditPrintSettings.Data(
					PrintType.fromId(getContext(), settings.defaultArticleId().get()),
					settings.defaultAspectRatio().get(),
					settings.defaultQuantity().get());

			// Seeds the overlay's bubble sizes, the sheets and the panel with the defaults, then
			// runs onDataChanged to draw the preview and the price.
			loaded.then(() -> {
				hatchingAndArrows.setPrintTypes(_availablePrints);
				setAvailableFormats(this.availablePrints);
				editPrintSettings.setData(data);
				// The aspect ratio control is shown only for XTCI projects.
				editPrintSettings.setAspectRatioVisible(isXTCI);
				aspectRatioSheet.selectAspectRatio(data.aspectRatio);
				formatSheet.selectFormat(data.format);
				photoCountSheet.setAmount(data.quantity);

				onDataChanged(data);
			});
		});

	}

	protected void setAvailableFormats(List<PrintType> formats) {
		formatSheet.setAvailableFormats(formats);
	}

	/**
	 * synchronized keeps concurrent callers from racing on the updatePriceText field.
	 */
	protected synchronized void updatePriceText(ViewEditPrintSettings.Data data) {
		updatePriceText = ThreadUtils.switchThreadIgnoreInterrupt(threads, updatePriceText, () -> {
			String priceTextString;

			Money price;

			CWResources resources = AbsApplicationCewe.getCeweResources(getContext());
			int amountOfCopies;

			// Counts the project's prints; each one counts as a single design.
			Iterator<Print> printIterator = project.getModel().get().prints().iterator();
			int designs = 0;
			while (printIterator.hasNext()) {
				Print next = printIterator.next();
				designs++;
			}

			// Each design is ordered data.quantity times: 12 prints at quantity 3 give 36 copies.
			amountOfCopies = designs * data.quantity;

			priceListToUse = getPriceListToUse(project, priceListToUse);

			if (priceListToUse != null) {
				price = null;
				// Price-list path: finds the article whose id equals the format's article id and
				// takes its first base price with a non-null value; that unit price is then
				// multiplied by the copy count.
				Iterator<Article> articleIterator = priceListToUse.getContent().getArticles().getArticles().iterator();
				while (articleIterator.hasNext()) {
					Article article = articleIterator.next();

					if (article.getId() != data.format.getArticleId()) {
						continue;
					}

					Iterator<Price> priceIterator = article.getBasePrices().getPrices().iterator();
					while (priceIterator.hasNext()) {
						Price nextPrice = priceIterator.next();
						if (nextPrice.getPriceNullable() == null) {
							continue;
						}

						try {
							price = Money.moneyOf(resources.getArticleProvider().getCurrency(), nextPrice.getPrice());
						} catch (EntityNotFoundException e) {
							throw new RuntimeException(e);
						}

						break;
					}

					if (price == null) {
						continue;
					}

					break;
				}

				// No matching article or no usable base price ends the worker with an exception,
				// and the price text is not updated.
				if (price == null) {
					throw new RuntimeException("no price found for article " + data.format.getArticleId());
				}

				price = price.mul(amountOfCopies);

			} else {
				// Provider path: the total for the copy count with the default delivery type, plus
				// a per-quantity breakdown for the info popup.
				final int articleID;
				try {
					articleID = data.format.getArticleId();

					price = resources.getArticleProvider().getArticlePriceMultipliedByQuantity(
							articleID, amountOfCopies,
							CEWECartManager.getDefaultDeliveryType(resources), true);

					List<ImplArticleProvider.PriceWithQuantity> articlePrices =
							resources.getArticleProvider().
									getArticlePricesWithQuantity(articleID, amountOfCopies, CEWECartManager.getDefaultDeliveryType(resources), true);

					List<ModelArticleSummary> items = Arrays.toList(new ModelArticleSummary(articleID, amountOfCopies, articlePrices));
					// The info icon's listener shows the breakdown for this update's article and
					// copy count.
					loaded.then(() -> {
						initPopup();
						bottomBar.setInfoClickListener(view -> {
							mPriceDetailPopupWindow.show(getContext(), view, items);
						});
					});

				} catch (EntityNotFoundException e) {
					throw new RuntimeException(e);
				}
			}

			priceTextString = Formatter.formatMoney(getContext(), price);
			// Joins the copy count, worded by the plural resource, and the formatted price with an
			// en dash.
			final String priceStringToShow = String.format(
					"%s \u2013 %s",
					getContext().getResources().getQuantityString(R.plurals.copies_x, amountOfCopies, amountOfCopies),
					priceTextString
			);

			// Posted through loaded because the TextView must be touched on the UI thread and only
			// after binding.
			loaded.then(() -> {
				priceText.setText(priceStringToShow);
			});
		});
	}

	public void setOnClickNext(Runnable onClickNext) {
		this.onClickNext = onClickNext;
	}

	public void onPressedBack() {
		if (mPriceDetailPopupWindow != null) {
			mPriceDetailPopupWindow.dismiss();
		}
	}

	/**
	 * Closes the price popup first so it does not stay open over the next step.
	 */
	@OnClick(R2.id.view_bottom_bar_positive_btn)
	protected void onClickNext() {
		if (mPriceDetailPopupWindow != null) {
			mPriceDetailPopupWindow.dismiss();
		}

		if (onClickNext != null) {
			onClickNext.run();
		}
	}

	/**
	 * Imperial formats get inches with a double-prime mark, others centimetres; both are formatted
	 * with a 0.1 step argument.
	 */
	protected String getLengthString(Resources res, PrintType size, float length) {
		String ret;
		if (UtilPrintInfo.useImperialSystem(getContext(), size)) {
			ret = String.format("%s\u2033", UtilPrintInfo.formatInInch(getContext(), length, 0.1f));
		} else {
			ret = String.format("%s cm", UtilPrintInfo.formatInCm(getContext(), length, 0.1f));
		}
		return ret;
	}

	/**
	 * Largest by size.y; on ties the earlier entry wins, and an empty list yields null.
	 */
	PrintType getLargestType(List<PrintType> types) {
		PrintType ret = null;

		for (PrintType type : types) {
			if (ret == null || ret.getSize().y < type.getSize().y) {
				ret = type;
			}
		}

		return ret;
	}

	/**
	 * Scales a 16:9 box inside placeholderImage by the format's height relative to the largest
	 * format's and returns half the leftover width and height as padding. With a 1600x900 image,
	 * size.y 10 and largest 20, the factor is 0.5, the box is 800x450 and the result is {400,
	 * 225}. Needs availablePrints from setData and a laid-out placeholderImage.
	 */
	int[] determineSizeIndicatingPadding(PrintType format) {
		float targetAspect = 1.7777779f;
		// Both heights are multiplied by the same constant, so factperc is just the ratio of the
		// two heights.
		float aspect = format.getSize().y * 1.7777779f;

		float maxres = getLargestType(availablePrints).getSize().y * 1.7777779f;
		float factperc = aspect / maxres;

		int tw = (int) (Math.min(placeholderImage.getWidth(), placeholderImage.getHeight() * targetAspect) * factperc);

		int w = tw;

		int dhf = placeholderImage.getWidth() - w;
		int dhs = (int) (placeholderImage.getHeight() - w / targetAspect);

		return new int[]{dhf / 2, dhs / 2};
	}

	public float getTargetAspect() {
		return targetAspect;
	}

	/**
	 * Called by aspectAnimator through the property name "targetAspect", so renaming this
	 * getter/setter pair would stop the animation. The children are asked for layout only once
	 * they are bound.
	 */
	public void setTargetAspect(float targetAspect) {
		this.targetAspect = targetAspect;

		requestLayout();

		if (loaded.isSignaled()) {
			bottomFrame.requestLayout();
			hatchingAndArrows.requestLayout();
		}
	}

	public int[] getSizeVisPadding() {
		return sizeVisPadding;
	}

	/**
	 * Keeps only the first two entries (x, y), applies them symmetrically to placeholderImage's
	 * padding and moves the overlay into the new content area.
	 */
	public void setSizeVisPadding(int[] sizeVisPadding) {
		this.sizeVisPadding = java.util.Arrays.copyOf(sizeVisPadding, 2);
		loaded.then(() -> {
			placeholderImage.setPadding(sizeVisPadding[0], sizeVisPadding[1], sizeVisPadding[0], sizeVisPadding[1]);
			layoutArrows();
			requestLayout();
		});
	}

	public void setSizeVisPadding(int paddingX, int paddingY) {
		setSizeVisPadding(new int[]{paddingX, paddingY});
	}

	public int getSizeVisPaddingX() {
		return sizeVisPadding[0];
	}

	public int getSizeVisPaddingY() {
		return sizeVisPadding[1];
	}

	/**
	 * These X and Y setters are the targets of paddingAnimatorX and paddingAnimatorY via
	 * "sizeVisPaddingX" and "sizeVisPaddingY"; each keeps the other axis as it is.
	 */
	public void setSizeVisPaddingX(int paddingX) {
		setSizeVisPadding(paddingX, sizeVisPadding[1]);
	}

	public void setSizeVisPaddingY(int paddingY) {
		setSizeVisPadding(sizeVisPadding[0], paddingY);
	}

	/**
	 * Starts a price update, then, if a format is set, animates the preview toward the new shape.
	 * Classic uses the format's x/y ratio (15 by 10 gives 1.5) and labels both arrows with
	 * lengths; any other ratio fixes the preview at 16:9 and labels the horizontal arrow with the
	 * variable-length text.
	 */
	@Override
	public void onDataChanged(ViewEditPrintSettings.Data data) {
		updatePriceText(data);

		if (data.format != null) {
			final float aspect;
			final String arrowTopBottom;
			final String arrowRightLeft;

			if (data.aspectRatio == PrintAspectRatio.CLASSIC) {
				aspect = data.format.getSize().x / data.format.getSize().y;
				arrowTopBottom = getLengthString(getContext().getResources(), data.format, data.format.getSize().y);
				arrowRightLeft = getLengthString(getContext().getResources(), data.format, data.format.getSize().x);
			} else {
				arrowTopBottom = getLengthString(getContext().getResources(), data.format, data.format.getSize().y);
				arrowRightLeft = getContext().getResources().getString(R.string.variable_length);
				aspect = 1.7777779f;
			}

			loaded.then(() -> {

				// cancel any running animation
				if (paddingAnimatorX != null) {
					paddingAnimatorX.cancel();
				}
				if (paddingAnimatorY != null) {
					paddingAnimatorY.cancel();
				}
				if (aspectAnimator != null) {
					aspectAnimator.cancel();
				}

				// Target padding depends on the format alone; the animations start from the
				// current targetAspect and padding, so a cancelled animation is continued from
				// where it stopped.
				int[] padding;
				padding = determineSizeIndicatingPadding(data.getFormat());

				aspectAnimator = ObjectAnimator.ofFloat(this, "targetAspect", targetAspect, aspect);
				aspectAnimator.setDuration(500);
				aspectAnimator.start();

				paddingAnimatorX = ObjectAnimator.ofInt(this, "sizeVisPaddingX", sizeVisPadding[0], padding[0]);
				paddingAnimatorX.setDuration(500);
				paddingAnimatorX.start();

				paddingAnimatorY = ObjectAnimator.ofInt(this, "sizeVisPaddingY", sizeVisPadding[1], padding[1]);
				paddingAnimatorY.setDuration(500);
				paddingAnimatorY.start();

				// First argument labels the vertical arrow, second the horizontal one.
				hatchingAndArrows.setArrowTexts(arrowTopBottom, arrowRightLeft);
				hatchingAndArrows.invalidate();

				requestLayout();
			});
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Interrupts init, setData and price workers still running in the group.
		threads.interrupt();
	}

	/**
	 * Takes the full given size, then, once bound, sizes the bottom frame to the tallest sheet
	 * plus the bottom bar and gives the top frame the rest: with 1000 px height, sheets up to 400
	 * and a 100 px bar, the bottom frame gets 500 and the top frame 500.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);

		if (loaded.isSignaled()) {
			int wspec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);

			int sheetHeight = 0;
			for (View sheet : new View[]{formatSheet, aspectRatioSheet, photoCountSheet}) {
				sheet.measure(wspec, MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
				sheetHeight = Math.max(sheet.getMeasuredHeight(), sheetHeight);
			}

			bottomBar.measure(wspec, MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));

			int maxBottomFrameHeight = sheetHeight + bottomBar.getMeasuredHeight();
			bottomFrame.measure(wspec, MeasureSpec.makeMeasureSpec(maxBottomFrameHeight, MeasureSpec.EXACTLY));

			topFrame.measure(wspec, MeasureSpec.makeMeasureSpec(getMeasuredHeight() - maxBottomFrameHeight, MeasureSpec.EXACTLY));

			// The overlay is measured to placeholderImage's size minus its padding, the same area
			// layoutArrows later gives it.
			hatchingAndArrows.measure(MeasureSpec.makeMeasureSpec(
					placeholderImage.getMeasuredWidth() - placeholderImage.getPaddingLeft() - placeholderImage.getPaddingRight(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
					placeholderImage.getMeasuredHeight() - placeholderImage.getPaddingTop() - placeholderImage.getPaddingBottom(), MeasureSpec.EXACTLY));
		}
	}

	/**
	 * Sets the bounds directly, without running measure or layout for that view.
	 */
	void setViewBounds(View view, int left, int top, int right, int bottom) {
		view.setLeft(left);
		view.setTop(top);
		view.setRight(right);
		view.setBottom(bottom);
	}

	/**
	 * Overlay drawn over the preview image: two hatched bars mark the width lying outside
	 * targetAspect, and two arrows label height and width.
	 */
	protected class HatchingAndArrows extends View {
		ArrowDrawable rightLeft;
		ArrowDrawable topBottom;
		Paint hatchingPaint;

		public HatchingAndArrows(Context context) {
			super(context);
			Bitmap bmHatching = PrintEditorDrawable.createSlantMaskWithColor(getContext().getResources().getColor(R.color.black_70percent_opaque));
			Shader shaderHatching = new BitmapShader(bmHatching, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

			hatchingPaint = new Paint();
			hatchingPaint.setStyle(Paint.Style.FILL);
			// Fill is black at alpha 76 of 255.
			hatchingPaint.setColor(Color.argb(76, 0, 0, 0));

			// rightLeft spans horizontally and labels the width; topBottom spans vertically and
			// labels the height.
			rightLeft = new ArrowDrawable(Gravity.RIGHT, Gravity.LEFT);
			topBottom = new ArrowDrawable(Gravity.TOP, Gravity.BOTTOM);

			for (ArrowDrawable arrow : new ArrowDrawable[]{rightLeft, topBottom}) {
				arrow.setStrokeWidth(UIProperties.dipToPix(2));
				arrow.setTextColor(Color.BLACK);
				arrow.setLineColor(Color.WHITE);
				arrow.setTextSize(UIProperties.dipToPix(15));
				arrow.setTipSize(UIProperties.dipToPix(10));
				arrow.setTextBubbleDrawable(getContext().getResources().getDrawable(R.drawable.arrow_drawable_bubble));
			}

			// Labels stay empty until setPrintTypes or setArrowTexts.
			rightLeft.setText("");
			topBottom.setText("");
		}

		@SuppressLint("DrawAllocation")
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int pad = getContext().getResources().getDimensionPixelSize(R.dimen.defaultPadding);

			// calculate out-of-aspect space and draw if needed
			final float outOfAspect = Math.max(0f, getWidth() - (targetAspect * (float) getHeight())) / 2f;
			// Each bar is half the width left beyond targetAspect times height: 800x400 at 1.5
			// gives (800 - 600) / 2 = 100 px per side; when the view is narrower than that aspect,
			// no bars are drawn.
			Rect sideFrameLeft = new Rect(0, 0, (int) outOfAspect, getHeight());
			Rect sideFrameRight = new Rect((int) (getWidth() - outOfAspect), 0, getWidth(), getHeight());

			if (outOfAspect > 0) {
				canvas.drawRect(sideFrameLeft, hatchingPaint);
				canvas.drawRect(sideFrameRight, hatchingPaint);
			}

			// calculate and draw arrows
			{
				// The horizontal arrow sits one bubble half-height plus defaultPadding above the
				// bottom and spans only the unhatched width; the vertical arrow sits one bubble
				// half-width plus padding right of the left bar and spans the full height. Both
				// get 1 px thick bounds.
				Rect rl = rightLeft.measureBubble();
				int limitBottom = getHeight() - rl.height() / 2 - pad;
				Rect rightLeftRect = new Rect(sideFrameLeft.right, limitBottom, sideFrameRight.left, limitBottom + 1);

				Rect tb = topBottom.measureBubble();
				int limitRight = tb.width() / 2 + pad + sideFrameLeft.right;
				Rect topBottomRect = new Rect(limitRight, 0, limitRight + 1, getHeight());

				rightLeft.setBounds(rightLeftRect);
				topBottom.setBounds(topBottomRect);

				rightLeft.draw(canvas);
				topBottom.draw(canvas);
			}
		}

		/**
		 * Also invalidates the arrow drawables so their text and geometry are redrawn with the
		 * view.
		 */
		@Override
		public void invalidate() {
			super.invalidate();

			rightLeft.invalidateSelf();
			topBottom.invalidateSelf();
		}

		public void setArrowTexts(String bottomText, String rightText) {
			topBottom.setText(bottomText);
			rightLeft.setText(rightText);
		}

		/**
		 * Returns the wider rectangle; b on ties or when a is null.
		 */
		protected Rect maxRect(Rect a, Rect b) {
			if (a == null) {
				return b;
			}
			return a.width() > b.width() ? a : b;
		}

		/**
		 * Fixes bubble sizes up front so they stay the same when the format changes: the vertical
		 * bubble fits the widest height label over all types, the horizontal one the
		 * variable-length text. The labels left here are replaced by setArrowTexts.
		 */
		public void setPrintTypes(List<PrintType> types) {
			rightLeft.setText(getContext().getResources().getString(R.string.variable_length));
			Rect rightLeftBubbles = rightLeft.measureText();
			Rect topBubbles = null;

			for (PrintType type : types) {
				topBottom.setText(getLengthString(getResources(), type, type.getSize().y));
				topBubbles = maxRect(topBubbles, topBottom.measureText());
			}

			topBottom.setFixedBubbleSize(topBubbles);
			rightLeft.setFixedBubbleSize(rightLeftBubbles);
		}
	}

	/**
	 * Places the overlay over placeholderImage's content area, inside the padding set by
	 * setSizeVisPadding.
	 */
	protected void layoutArrows() {
		setViewBounds(hatchingAndArrows,
				placeholderImage.getLeft() + placeholderImage.getPaddingLeft(),
				placeholderImage.getTop() + placeholderImage.getPaddingTop(),
				placeholderImage.getRight() - placeholderImage.getPaddingRight(),
				placeholderImage.getBottom() - placeholderImage.getPaddingBottom());
	}

	/**
	 * Re-measures with the current size, then stacks topFrame above bottomFrame and stretches
	 * placeholderImage over topFrame's content area. Until loaded, only the superclass layout
	 * runs.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (loaded.isSignaled()) {
			measure(
					MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));

			topFrame.layout(0, 0, topFrame.getMeasuredWidth(), topFrame.getMeasuredHeight());
			bottomFrame.layout(0, topFrame.getBottom(), bottomFrame.getMeasuredWidth(), topFrame.getBottom() + bottomFrame.getMeasuredHeight());

			setViewBounds(placeholderImage,
					topFrame.getLeft() + topFrame.getPaddingLeft(),
					topFrame.getTop() + topFrame.getPaddingTop(),
					topFrame.getRight() - topFrame.getPaddingRight(),
					topFrame.getBottom() - topFrame.getPaddingBottom());

			layoutArrows();

			// on the first layout, re-apply the current data once so the visualisation reflects it
			if (isFirstLayout && editPrintSettings.getData() != null) {
				isFirstLayout = false;
				// The padding is computed from placeholderImage's width and height, which this
				// layout sets, so the data is re-applied 50 ms later on main; clearing the flag
				// first keeps this to one time.
				main.runDelayed(50, () -> {
					onDataChanged(new ViewEditPrintSettings.Data(editPrintSettings.getData()));
					requestLayout();
				});

			}
		}
	}

	/**
	 * The sheet opened through openSheet, or null when none is open; onCloseSheet clears it.
	 */
	ViewBottomSheet activeSheet = null;

	/**
	 * Opening the already open sheet does nothing; otherwise every sheet is collapsed before the
	 * new one is toggled, so at most one is open. A null argument only collapses all.
	 */
	protected void openSheet(View sheet) {
		if (sheet == activeSheet) {
			return;
		}

		for (ViewBottomSheet _sheet : new ViewBottomSheet[]{aspectRatioSheet, formatSheet, photoCountSheet}) {
			_sheet.collapseBottomSheet();
		}

		activeSheet = (ViewBottomSheet) sheet;

		if (activeSheet != null) {
			activeSheet.toggleBottomSheet();
		}
	}

	/**
	 * Add a bottom sheet to the view
	 *
	 * @param parent  the parent to add the bottom sheet to
	 * @param sheet   the bottom sheet view
	 * @param heightPx the height in pixel, e.g. CoordinatorLayout.LayoutParams.MATCH_PARENT
	 */
	protected void addBottomSheet(ViewGroup parent, ViewBottomSheet sheet, int heightPx) {
		// Full width, the given height, bottom gravity and a fresh BottomSheetBehavior; the close
		// callback lets activeSheet follow sheets the user closes.
		CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, heightPx);
		lp.gravity = Gravity.BOTTOM;
		lp.setBehavior(new BottomSheetBehavior());
		parent.addView(sheet, lp);
		sheet.setOnCloseSheet(this);
	}

	@Override
	public void onCloseSheet(ViewBottomSheet frame) {
		// Clearing it lets openSheet open this sheet again next time.
		if (frame == activeSheet) {
			activeSheet = null;
		}
	}

	@Override
	public void onClickFormat() {
		openSheet(formatSheet);
	}

	@Override
	public void onClickAspectRatio() {
		openSheet(aspectRatioSheet);
	}

	@Override
	public void onClickQuantity() {
		openSheet(photoCountSheet);
	}

	/**
	 * The selection is written into the panel's data, then passed on as a new Data built from it.
	 */
	@Override
	public void onAspectRatioSelected(PrintAspectRatio ratio) {
		ViewEditPrintSettings.Data data = editPrintSettings.getData();
		data.aspectRatio = ratio;
		editPrintSettings.setData(data);
		onDataChanged(new ViewEditPrintSettings.Data(data));
	}

	@Override
	public void onFormatSelected(PrintType type) {
		ViewEditPrintSettings.Data data = editPrintSettings.getData();
		data.format = type;
		editPrintSettings.setData(data);
		onDataChanged(new ViewEditPrintSettings.Data(data));
	}

	/**
	 * The quantity set here becomes the per-design count used for the copy total in
	 * updatePriceText.
	 */
	@Override
	public void onChangeAmount(int quantity) {
		ViewEditPrintSettings.Data data = editPrintSettings.getData();
		data.quantity = quantity;
		editPrintSettings.setData(data);
		onDataChanged(data);
	}
}
