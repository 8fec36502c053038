/*
 * Builds a scrollable two-column price table, with a header row of explanation labels followed by
 * one row per article showing its product name and lowest price. The header is added at once on
 * the calling thread. The article rows come from a forked thread, which computes each price and
 * name there and adds each row through main.runNow, placing a gray divider before every row except
 * the first.
 */
package de.brilaro.cewe.applib.print.ui.task.store_picker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.util.UtilPrintInfo;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.core.concurrent.Forked;

import java.util.List;

public class ViewInstantPrintCosts extends RelativeLayout {
	ScrollView mScrollView;
	TableLayout mTableLayout;

	public ViewInstantPrintCosts(Context context, List<Article> articles, ArticleProvider articleProvider) {
		super(context);
		setupUI(articles, articleProvider);
	}


	void setupUI(List<Article> articles, ArticleProvider articleProvider) {

		// Clears existing children so that a repeated setupUI call starts from an empty layout.
		this.removeAllViews();
		int padding = UIProperties.dipToPix(20);
		// Scrollview
		mScrollView = new ScrollView(getContext());
		// The scroll view spans the full width, wraps its content height and is centered
		// horizontally.
		LayoutParams scrollLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		scrollLayoutParams.addRule(CENTER_HORIZONTAL);
		addView(mScrollView, scrollLayoutParams);

		// TableLayout innerhalb der Scrollview
		mTableLayout = new TableLayout(getContext());
		// The table has no bottom padding, so the last row's own bottom padding ends the list.
		mTableLayout.setPadding(padding, padding, padding, 0);
		mScrollView.addView(mTableLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Erklärungstabelle
		String pricePerPage, vatString;
		pricePerPage = getContext().getResources().getString(R.string.st_tile_instantprint_format_price);
		vatString = getContext().getResources().getString(R.string.st_tile_instantprint_format_price_vat);
		// The header is built with dominant set to true, which gives its value column the footnote
		// style. Because addEntryView sets its own padding, the header's background and padding
		// are changed afterwards to give it twice the standard bottom padding.
		final TableRow explanationRow = createView(pricePerPage, vatString, true);
		addEntryView(mTableLayout, explanationRow);
		explanationRow.setBackgroundColor(Color.TRANSPARENT);
		explanationRow.setPadding(UIProperties.GetPadding(), 0, UIProperties.GetPadding(), UIProperties.GetPadding() * 2);

		// Example with three articles: the table gets the header, then row, divider, row, divider,
		// row. The first flag suppresses only the leading divider.
		Forked.fork(() -> {
			boolean first = true;
			for (Article a : articles) {
				if (!first) {
					// delimiter
					main.runNow(() -> {
						View view = new View(getContext());
						view.setBackgroundColor(Color.LTGRAY);
						// The divider is a full-width gray view 2dp high, added directly to the
						// table and not wrapped in a TableRow.
						mTableLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								UIProperties.dipToPix(2)));
					});
				}
				first = false;
				final String productPrice = UtilProductInfo
						.getLowestPrice(a, articleProvider, getContext(), false, true);
				// The shown name comes from the print type resolved from the article id, not from
				// the article itself.
				final PrintType printType = PrintType.fromArticleId(getContext(), a.getId());
				final String productName = UtilPrintInfo.getProductName(getContext(), printType);
				main.runNow(() -> {
					// The row is created and added on the main thread, using the strings already
					// computed in the background.
					TableRow row = createView(productName, productPrice, false);
					addEntryView(mTableLayout, row);
				});

			}
		});


	}


	/**
	 * Column 0 holds the label in a vertical LinearLayout with weight 1 and a minimum width of
	 * 250dp, so it takes the remaining width. Column 1 holds the value with weight 0, aligned to
	 * the bottom right.
	 */
	TableRow createView(String label, String value, boolean dominant) {
		TableRow row = new TableRow(getContext());

		LinearLayout linearLayout = new LinearLayout(getContext());
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		TextView labelTextView = new TextView(getContext());
		labelTextView.setTextAppearance(getContext(), de.brilaro.cewe.applib.core.R.style.TextAppearance_SmallGray);

		TableRow.LayoutParams labelLayoutParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		labelLayoutParams.column = 0;
		labelLayoutParams.weight = 1;
		linearLayout.addView(labelTextView);
		row.addView(linearLayout, labelLayoutParams);

		labelTextView.setMinimumWidth(UIProperties.dipToPix(250));
		labelTextView.setText(label);
		// spacing between cost and text
		labelTextView.setPadding(0, 0, UIProperties.GetPadding() * 2, 0);

		TextView valueTextView = new TextView(getContext());
		TableRow.LayoutParams valueLayoutParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		valueLayoutParams.column = 1;
		valueLayoutParams.weight = 0;
		row.addView(valueTextView, valueLayoutParams);
		valueTextView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		// Article rows show the value in small bold text, and the header row shows it in the
		// footnote style.
		if (!dominant) {
			valueTextView.setTextAppearance(getContext(), de.brilaro.cewe.applib.core.R.style.TextAppearance_Small);
			valueTextView.setTypeface(null, Typeface.BOLD);
		}
		else {
			valueTextView.setTextAppearance(getContext(), de.brilaro.cewe.applib.core.R.style.TextAppearance_Footnote);
		}
		valueTextView.setText(value);


		return row;
	}

	/**
	 * Fügt dem Table Layout einen neuen View hinzu
	 */
	private void addEntryView(TableLayout tableLayout, TableRow row) {
		// paddings links und rechts
		row.setPadding(UIProperties.GetPadding(), 0, UIProperties.GetPadding(), UIProperties.GetPadding());
		// The row's left, right and bottom padding is set before it is added, so a caller that
		// wants other padding must override it afterwards, as the header row does.
		TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		tableLayout.addView(row, layoutParams);
	}


}
