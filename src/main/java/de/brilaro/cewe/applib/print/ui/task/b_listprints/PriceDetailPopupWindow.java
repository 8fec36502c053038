/*
 * Shows a speech-bubble popup with HTML price details anchored to a view, and builds that HTML
 * from article summaries. The list-based show overloads build the text on a background thread via
 * Forked.fork, then call the string overload. That overload posts to main.runLater to set the text
 * and create the PopupWindow if none exists. The dismiss listener clears mPopupWindow, so the next
 * show creates a new window. getStringForPopup and getStringForPopupInParts compute similar
 * per-article lines and an int total; the second returns body, total and disclaimer separately
 * instead of one string.
 */
package de.brilaro.cewe.applib.print.ui.task.b_listprints;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.daasuu.bl.ArrowDirection;
import com.daasuu.bl.BubbleLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.utils.UtilPopup;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelArticleSummary;
import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;
import de.brilaro.cewe.resources.internal.ImplArticleProvider;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.i18n.Money;

import java.util.List;

import std.annotations.NotInMain;

public class PriceDetailPopupWindow {
	/**
	 * Non-null only while a popup exists: show assigns it and the dismiss listener resets it to
	 * null, and show creates a window only when it is null.
	 */
	private       PopupWindow     mPopupWindow;
	/**
	 * Fixed in the constructor and passed unchanged to UtilPopup.showCancelablePopup together with
	 * mContentGravity.
	 */
	private       int             mGravity;
	private       int             mContentGravity;
	/**
	 * One bubble view, created in the constructor and reused by every show; only its text changes
	 * between calls.
	 */
	private       PriceDetailPopup mPriceDetailPopup;
	/**
	 * Optional extra callback, run from the dismiss listener before mPopupWindow is cleared.
	 */
	private       Runnable        mOnDismiss;
	private       View.OnClickListener mOnClickListener;

	public PriceDetailPopupWindow(Context context) {
		mPriceDetailPopup = new PriceDetailPopup(context);
		mGravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		mContentGravity = Gravity.BOTTOM | Gravity.LEFT;
	}
	//---------------------------------------------------------------------------------------

	/**
	 * Der übergebene String muss als Startpunkt direkt hinter dem Icon liegen.
	 * Eine Verschiebung dass er direkt über dem Icon zu liegen kommt geschieht in {@link #show(View, String, int, int)}
	 */
	protected class PriceDetailPopup extends BubbleLayout {

		TextView mText;

		public PriceDetailPopup(Context context) {
			this(context, null);
		}

		public PriceDetailPopup(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public PriceDetailPopup(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
			// The print module's default padding goes on all four sides of the text, so the text
			// keeps clear of the rounded bubble edge.
			int padding = getContext().getResources().getDimensionPixelSize(de.brilaro.cewe.applib.print.R.dimen.defaultPadding);
			// An HtmlTextView is used so the <b> and <br> markup produced by getStringForPopup
			// renders instead of showing as raw tags.
			mText = new HtmlTextView(getContext());
			addView(mText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mText.setPadding(padding, padding, padding, padding);

			setCornersRadius(UIProperties.dipToPix(10f));
			// With the arrow at the bottom, the bubble sits above the anchor and points down at
			// it.
			setArrowDirection(ArrowDirection.BOTTOM);

			// Wrap-content on both axes lets the bubble size itself to the current text.
			super.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			mText.setText("");
		}

		public void setText(String text) {
			mText.setText(text);
		}

		public void setText(@StringRes int id) {
			mText.setText(id);
		}
	}

	public void show(View anchor, String text, int offsetX, int offsetY) {
		// Moves the popup so the arrow's centre lands at offsetX; e.g. offsetX 40, arrow position
		// 20 and arrow width 10 give 40 - (20 + 5) = 15. The value is computed on the calling
		// thread from the bubble's current arrow geometry.
		int arrowMove = offsetX - (int) (mPriceDetailPopup.getArrowPosition() + mPriceDetailPopup.getArrowWidth() / 2);

		// The text is set and the window is created on the main thread, because the list-based
		// overloads reach this method from a forked background thread.
		main.runLater(() -> {
			mPriceDetailPopup.setText(text);

			// Only the first call creates the window; a call made while it is showing just
			// replaces the text, and its offsets are ignored.
			if (mPopupWindow == null) {
				mPopupWindow = UtilPopup.showCancelablePopup(anchor, mGravity, mPriceDetailPopup, mContentGravity,
						arrowMove, offsetY);

				// Resetting the field here lets a later show build a fresh window after any kind
				// of dismissal.
				mPopupWindow.setOnDismissListener(() -> {
					if (mOnDismiss != null)
						mOnDismiss.run();
					mPopupWindow = null;
				});

			}
		});
	}

	public void show(View anchor, String text) {
		show(anchor, text, 0, 0);
	}

	public void show(Context context, View anchor, List<ModelArticleSummary> articles, int offsetX, int offsetY) {
		Forked.fork(() -> {
			String s = getStringForPopup(context, articles);
			show(anchor, s, offsetX, offsetY);
		});
	}

	public void show(Context context, View anchor, List<ModelArticleSummary> articles) {
		show(context, anchor, articles, 0, 0);
	}

	/**
	 * Does nothing when no popup is currently shown.
	 */
	public void dismiss() {
		if (mPopupWindow != null)
			mPopupWindow.dismiss();
	}

	public boolean popupIsShowing() {
		if (mPopupWindow == null)
			return false;
		else
			return mPopupWindow.isShowing();
	}

	/**
	 * Versteckt das Popup bevor es an den Listener weitergegeben wird.
	 */
	public void setOnClick(View.OnClickListener l) {
		mPriceDetailPopup.setOnClickListener((view) -> {
			mPopupWindow.dismiss();
			l.onClick(view);
		});
	}

	/**
	 * Kept until replaced, so it runs on every later dismissal, not just the next one.
	 */
	public void setOnDismissExtra(Runnable r) {
		this.mOnDismiss = r;
	}

	/**
	 * Builds one HTML string: per article, a bold heading and one line per price entry followed by
	 * a blank line, then the bold total and the disclaimer. articles must be non-empty and each
	 * must have at least one price, because get(0) is used; the total takes its currency from the
	 * first article's first price.
	 */
	@NonNull
	@NotInMain
	public static String getStringForPopup(Context context, List<ModelArticleSummary> articles) {
		StringBuilder builder = new StringBuilder();

		// Running int total of price times quantity over every counted line, e.g. a line priced 12
		// with quantity 3 adds 36.
		int sum = 0;
		for (ModelArticleSummary articleSummary : articles) {
			List<ImplArticleProvider.PriceWithQuantity> prices = articleSummary.getPriceWithQuantities();
			String articleName = prices.get(0).getName();

			// A non-null type on the first entry selects the typed layout with one line per entry;
			// otherwise only the first entry is shown and counted.
			if (prices.get(0).getPrice().getType() != null) {
				builder.append("<b>" + articleSummary.getQuantity() + "× " + articleName + "</b><br>");

				for (ImplArticleProvider.PriceWithQuantity product : prices) {
					String priceType = product.getPrice().getType();
					String priceString = Formatter.formatMoney(context, Money.moneyOf(product.getCurrency(), product.getPrice().getPrice()), Asterisks.LEVEL_NONE);

					String s;
					//Wenn es ein Paketpreis ist steht nicht 1x davor da es nicht nur einen sondern alle Fotos betrifft
					if (priceType.equals(DiscountType.PHOTO_BASE_PRICE.getId())) {
						// The base price line shows the package size rather than an "n×" prefix,
						// but its quantity is still multiplied into sum below.
						s = context.getString(de.brilaro.cewe.applib.core.R.string.basic_price_x_photos_for, "" + product.getBasePackageSize(), priceString);
					} else {
						builder.append(product.getQuantity() + "× ");
						if (priceType.equals(DiscountType.PHOTO_ADDITIONAL_PRICE.getId())) {
							s = context.getString(de.brilaro.cewe.applib.core.R.string.each_additional_photo) + " " + priceString;
						} else {
							s = context.getString(de.brilaro.cewe.applib.core.R.string.every_photo_price, priceString);
						}
					}

					builder.append(s);
					builder.append("<br>");

					// Every typed entry, including the base package, counts toward the total.
					sum += product.getPrice().getPrice() * product.getQuantity();
				}

			} else {
				// In the untyped branch, entries after the first are neither listed nor summed.
				ImplArticleProvider.PriceWithQuantity product = prices.get(0);
				String priceString = Formatter.formatMoney(context, Money.moneyOf(product.getCurrency(), product.getPrice().getPrice()), Asterisks.LEVEL_NONE);
				builder.append("<b>" + articleName + "</b><br>");
				builder.append(product.getQuantity() + "× ");
				builder.append(context.getString(R.string.every_photo_price, priceString));
				builder.append("<br>");

				sum += product.getQuantity() * product.getPrice().getPrice();
			}

			builder.append("<br>");
		}

		// The total is formatted with Asterisks.LEVEL_ONE, while the single lines use LEVEL_NONE.
		String price = Formatter.formatMoney(context, Money.moneyOf(articles.get(0).getPriceWithQuantities().get(0).getCurrency(), sum), Asterisks.LEVEL_ONE);
		builder.append("<br><b>" + price + "</b><br><br>");

		// The disclaimer comes last, after the bold total and two line breaks.
		builder.append(PriceDisclaimer.getPriceDisclaimer(AbsApplicationCewe.getCeweResourcesInMain(context).getArticleProvider(), context, PriceDisclaimer.DisclaimerType.NORMAL, true, true, false));
		return builder.toString();
	}

	@NotInMain
	public static String[] getStringForPopupInParts(Context context, List<ModelArticleSummary> articles) {
		// Index 0 is the HTML body, 1 the formatted total and 2 the disclaimer; unlike
		// getStringForPopup, the total carries no bold markup.
		String[] parts = new String[3];
		StringBuilder builder = new StringBuilder();

		int sum = 0;
		for (ModelArticleSummary articleSummary : articles) {

			List<ImplArticleProvider.PriceWithQuantity> prices = articleSummary.getPriceWithQuantities();
			String articleName = prices.get(0).getName();

			// The first entry decides the layout and is the only one used in the untyped branch.
			ImplArticleProvider.PriceWithQuantity product = prices.get(0);
			if (product.getPrice().getType() != null) {
				builder.append("<b>" + articleSummary.getQuantity() + "× " + articleName + "</b><br>");

				for (ImplArticleProvider.PriceWithQuantity product2 : prices) {
					String priceType = product2.getPrice().getType();
					String priceString = Formatter.formatMoney(context, Money.moneyOf(product2.getCurrency(), product2.getPrice().getPrice()), Asterisks.LEVEL_NONE);

					String s;
					//Wenn es ein Paketpreis ist steht nicht 1x davor da es nicht nur einen sondern alle Fotos betrifft
					if (priceType.equals(DiscountType.PHOTO_BASE_PRICE.getId())) {
						s = context.getString(de.brilaro.cewe.applib.core.R.string.basic_price_x_photos_for, "" + product2.getBasePackageSize(), priceString);
					} else {
						builder.append(product2.getQuantity() + "× ");
						if (priceType.equals(DiscountType.PHOTO_ADDITIONAL_PRICE.getId())) {
							s = context.getString(de.brilaro.cewe.applib.core.R.string.each_additional_photo) + " " + priceString;
						} else {
							s = context.getString(de.brilaro.cewe.applib.core.R.string.every_photo_price, priceString);
						}
					}

					builder.append(s);
					builder.append("<br>");

					sum += product2.getPrice().getPrice() * product2.getQuantity();
				}

			} else {
				builder.append("<b>" + articleName + "</b><br>");
				String priceString = Formatter.formatMoney(context, Money.moneyOf(product.getCurrency(), product.getPrice().getPrice()), Asterisks.LEVEL_NONE);
				// Unlike getStringForPopup, the untyped line has no quantity prefix, although the
				// quantity is still multiplied into sum.
				builder.append(context.getString(R.string.every_photo_price, priceString));
				builder.append("<br>");

				sum += product.getQuantity() * product.getPrice().getPrice();
			}

			builder.append("<br>");
		}

		parts[1] = Formatter.formatMoney(context, Money.moneyOf(articles.get(0).getPriceWithQuantities().get(0).getCurrency(), sum), Asterisks.LEVEL_ONE);
		parts[2] = PriceDisclaimer.getPriceDisclaimer(AbsApplicationCewe.getCeweResourcesInMain(context).getArticleProvider(), context, PriceDisclaimer.DisclaimerType.NORMAL, true, true, false);
		// The body is read only after the loop has appended every article.
		parts[0] = builder.toString();

		return parts;
	}

}
