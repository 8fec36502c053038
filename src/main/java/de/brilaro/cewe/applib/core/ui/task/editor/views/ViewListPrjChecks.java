/*
 * Builds a table listing project check results, one row per check, with the provider's message on
 * the left and a navigation button on the right. setPrjChecks turns each scrub result into a row
 * whose own drawing adds separator lines between neighbouring rows. Each button reports its check
 * to the listener registered with setListener. The listener is read at click time, so it may be
 * set before or after the rows are built.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Style;
import de.brilaro.cewe.project.CWPrjCheckResult;
import de.brilaro.cewe.project.CWProjectScrubResult;

import java.util.Iterator;
import java.util.List;

/**
 * Diese View stellt alle Probleme mit exakter Beschreibung dar
 *
 */
public class ViewListPrjChecks extends TableLayout
{
    /**
     * Supplies the display text for each check; fixed at construction and asked once per row in
     * setPrjChecks.
     */
    private final CheckMsgProvider mCheckMsgProvider;
    private Context                mContext;
    /**
     * May stay null; clicks are then ignored.
     */
    private IListWarning           mListener;

    public ViewListPrjChecks(Context context, CheckMsgProvider provider)
    {
        super(context);
        mContext = context;
        mCheckMsgProvider = provider;
    }

    /**
     * Appends one row per entry after any rows already in the table; an empty list adds nothing.
     * Example with three checks: the first row gets only a bottom line, the middle row both lines,
     * the last only a top line.
     */
    public void setPrjChecks(List<CWProjectScrubResult<CWPrjCheckResult>> checks)
    {
        int pad = UIProperties.GetMargin();
        int padding = UIProperties.GetPadding();
        boolean first;
        // An explicit iterator is used so that hasNext can tell whether another row follows, which
        // decides the bottom separator.
        Iterator<CWProjectScrubResult<CWPrjCheckResult>> iterator = checks.iterator();
        int index = 0;
        while(iterator.hasNext())
        {
            final CWPrjCheckResult check = iterator.next().getData();
            first = index++ == 0;
            // Copied into final locals because the anonymous row class below can only capture
            // effectively final values.
            final boolean isFirst = first;

            final boolean hasNext = iterator.hasNext();
            TableRow row = new TableRow(mContext)
            {
                private Paint mPaintSplitterTop = new Paint();
                private Paint mPaintSplitterBot;

                {
                    mPaintSplitterTop.setColor(Color.WHITE);
                    mPaintSplitterTop.setStrokeWidth(UIProperties.dipToPix(1));
                    mPaintSplitterBot = new Paint();
                    mPaintSplitterBot.setColor(Color.LTGRAY);
                    mPaintSplitterBot.setStrokeWidth(UIProperties.dipToPix(1));
                    // TableRow is a layout that skips onDraw by default; without this call the
                    // separator lines would never be drawn.
                    setWillNotDraw(false);
                }

                @Override
                protected void onDraw(Canvas canvas)
                {
                    super.onDraw(canvas);
                    float strokeWidth = mPaintSplitterBot.getStrokeWidth();
                    // Offsets the bottom line by its stroke width so it stays inside the row's
                    // bounds.
                    float y = getMeasuredHeight() - strokeWidth;
                    if(!isFirst)
                    {
                        canvas.drawLine(0, 0, getMeasuredWidth(), 0, mPaintSplitterTop);
                    }
                    if(hasNext)
                    {
                        canvas.drawLine(0, y, getMeasuredWidth(), y, mPaintSplitterBot);
                    }
                }
            };

            row.setPadding(padding, padding, padding, padding);
            row.setGravity(Gravity.CENTER_VERTICAL);

            TextView text = new TextView(mContext);
            // Long messages wrap to at most ten lines.
            text.setMaxLines(10);
            text.setText(mCheckMsgProvider.getMessage(check));
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            // Weight 1 gives the text all horizontal space left after the button, which has weight
            // 0 and keeps its wrapped width.
            layoutParams.weight = 1;
            row.addView(text, layoutParams);

            Button btn = new Button(getContext());
            // The button id is the check's hash code, so checks with equal hash codes share an id.
            btn.setId(check.hashCode());
            btn.setText(R.string.check_goto_first_page);
            btn.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources()
                    .getDrawable(R.drawable.global_ic_action_social_forward), null);
            Style.getIconTextButton().apply(btn);
            btn.setPadding(pad, 0, pad / 2, 0);
            btn.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(mListener != null)
                    {
                        // Passes the check captured for this row, not a row index.
                        mListener.onShowCheck(check);
                    }
                }
            });
            layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = pad;
            layoutParams.weight = 0;
            row.addView(btn, layoutParams);
            addView(row);
        }
    }

    public interface IListWarning
    {
        void onShowCheck(CWPrjCheckResult prjCheckResult);
    }

    public void setListener(IListWarning listener)
    {
        mListener = listener;
    }

    public interface CheckMsgProvider
    {
        String getMessage(CWPrjCheckResult check);
    }
}
