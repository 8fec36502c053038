/*
 * Shows a price table with two columns. A fixed title row holding a title and an optional subtitle
 * comes first, followed by rows built from two parallel lists of HTML strings. setContent does its
 * work inside UIController.asyncViewInit and posts every change to the view through main.run. Each
 * posted step carries the id of the setContent call that created it, and a step only runs while
 * that id is still the newest, so a later call stops earlier queued rows from being added. Child 0
 * is always the title row, and cleanTable relies on this when it removes the content rows.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new.pricelist_detail;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.FittingTextView;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;
import de.brilaro.core.text.UtilText;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static android.text.Html.FROM_HTML_MODE_COMPACT;

public class ViewPriceListTable extends TableLayout {
    /**
     * Incremented by every setContent call. Queued steps compare the id they captured with its
     * current value.
     */
    AtomicInteger mUpdateCounter = new AtomicInteger();
    /**
     * A 10 dip padding on the outer edges of the table. Cell padding between the columns uses the
     * smaller 3 dip value instead.
     */
    private int mPad;
    private UIController mController;
    private TableRow mTitleRow;
    private FittingTextView mTitle;
    private FittingTextView mSubTitle;

    public ViewPriceListTable(final UIController controller) {
        super(controller.getContext());
        mController = controller;

        setBackgroundColor(controller.getDefaultColorBackground());
        // With column 0 stretchable, the name column takes the spare width and pushes the values
        // to the right edge.
        setColumnStretchable(0, true);
        setGravity(Gravity.CENTER_HORIZONTAL);
        mPad = UIProperties.dipToPix(10f);
        mTitleRow = new TableRow(controller.getContext());
        mTitleRow.setBackgroundColor(mController.getDefaultColorBackground());
        mTitleRow.setGravity(Gravity.CENTER_VERTICAL);
        final LinearLayout titleAndSubtitleLayout = new LinearLayout(getContext());
        titleAndSubtitleLayout.setOrientation(LinearLayout.VERTICAL);

        mTitle = new FittingTextView(controller.getContext());
        mTitle.setPadding(mPad, mPad, mPad, 0);
        mTitle.setTextSize(20f);
        mTitle.setFontSize(14f, 20, 20);
        mTitle.setTextColor(mController.getContext().getResources().getColor(R.color.text_color_pricelist_light));
        titleAndSubtitleLayout.addView(mTitle);

        mSubTitle = new FittingTextView(controller.getContext());
        mSubTitle.setPadding(mPad, mPad, mPad, 0);
        mSubTitle.setTextColor(mController.getContext().getResources().getColor(R.color.text_color_pricelist_light));
        // Hidden until setSubTitleTable receives text that is not blank.
        mSubTitle.setVisibility(GONE);
        titleAndSubtitleLayout.addView(mSubTitle);

        final TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // A span of 2 lets the title block cover both content columns.
        params.span = 2;
        mTitleRow.addView(titleAndSubtitleLayout, params);
        addView(mTitleRow, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTitleTable(final String title) {
        // The text is set even when it is blank. A blank title hides the whole title row, and
        // because the subtitle lives inside that row, it disappears too.
        main.run(() -> {
            mTitle.setText(title);
            if (UtilText.isBlank(title)) {
                mTitleRow.setVisibility(View.GONE);
                mTitle.setVisibility(View.GONE);
            } else {
                mTitleRow.setVisibility(View.VISIBLE);
                mTitle.setVisibility(View.VISIBLE);
            }
            invalidate();
        });
    }


    /**
     * This only toggles the subtitle itself. If the title is blank, the row stays hidden even when
     * there is a subtitle.
     */
    public void setSubTitleTable(final String subTitle) {
        main.run(() -> {
            mSubTitle.setText(subTitle);
            if (UtilText.isBlank(subTitle)) {
                mSubTitle.setVisibility(View.GONE);
            } else {
                mSubTitle.setVisibility(View.VISIBLE);
            }
            invalidate();
        });
    }

    public void setContent(final List<String> mListLeft, final List<String> mListRight) {
        // rows of an outdated update are dropped
        final int updateId = mUpdateCounter.incrementAndGet();
        UIController.asyncViewInit(() -> {
            cleanTable();
            final Context context = getContext();
            main.run(() -> {
                if (updateId != mUpdateCounter.get()) {
                    return;
                }
                setColumnShrinkable(0, true);
                setColumnStretchable(0, true);
            });
            int mPadding = UIProperties.dipToPix(3f);
            // The loop runs over the left list's size, so the right list needs at least as many
            // entries, or get throws IndexOutOfBoundsException.
            for (int i = 0; i < mListLeft.size(); i++) {
                final TableRow priceListRow = new TableRow(context);
                final View finalRelTab = priceListRow;

                // Row colours alternate: rows 0, 2, 4 are white, and rows 1, 3 use the
                // controller's default background.
                if (i % 2 == 0) {
                    priceListRow.setBackgroundColor(Color.WHITE);
                } else {
                    priceListRow.setBackgroundColor(mController.getDefaultColorBackground());
                }

                TextView priceListName = new TextView(context);
                // Each cell parses its string as compact HTML through WDYHtml and its own
                // CustomTagHandler.
                priceListName.setText(WDYHtml.fromHtml(mListLeft.get(i), FROM_HTML_MODE_COMPACT, null, new CustomTagHandler()));
                priceListName.setTextColor(mController.getContext().getResources().getColor(R.color.text_color_pricelist_light));
                priceListName.setPadding(mPad, mPadding, mPadding, mPadding);
                priceListName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                priceListName.setSingleLine(false);
                priceListRow.addView(priceListName, new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                TextView priceListValue = new TextView(context);
                priceListValue.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                priceListValue.setTextColor(getContext().getResources().getColor(R.color.text_color_pricelist_very_light));
                priceListValue.setText(WDYHtml.fromHtml(mListRight.get(i), FROM_HTML_MODE_COMPACT, null, new CustomTagHandler()));
                priceListValue.setPadding(mPadding, mPadding, mPad, mPadding);
                priceListValue.setSingleLine(false);
                priceListRow.addView(priceListValue, new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));


                final TableRow.LayoutParams rowParameters = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

                // Each row is posted on its own and checked against the counter when it runs, so
                // the rows of an outdated update are skipped one at a time.
                main.run(() -> {
                    if (updateId != mUpdateCounter.get()) {
                        return;
                    }
                    final Animator animator = ObjectAnimator.ofFloat(finalRelTab, "alpha", 0.0f, 1.0f);
                    // The fade-in lasts three times the standard animation duration.
                    animator.setDuration(UIProperties.GetAnimationDuration() * 3L);
                    addView(finalRelTab, rowParameters);
                    animator.start();
                });
            }
        });
    }

    // removes all rows except the title row
    private void cleanTable() {
        // With only the title row present (c is 1), nothing is removed. This step is not tied to
        // an update id, so every setContent call clears the table.
        main.run(() -> {
            int c = getChildCount();
            if (c > 1) {
                removeViews(1, c - 1);
            }
        });
    }
}
