/*
 * Lays out a snackbar's body as one padded FrameLayout in the snackbar colors, with the message on
 * the left and an optional action on the right, both as HtmlTextView children. Sizes come from
 * dimension resources read in the constructor. UtilSnackbar.make uses the constructor that takes a
 * SnackbarFrameView, which stores the frame so that dismiss can pass the slide-out to it.
 * onMeasure gives the action its width first and the message gets the rest.
 */
package de.brilaro.cewe.applib.core.utils.snackbar;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.view.ViewCompat;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;

public class SnackbarContentLayout extends FrameLayout
{
    int mMaxWidth;
    int mMinWidth;

    /**
     * Minimum height of both children and minimum width of the action, so that short text still
     * gives a touch target at least this large.
     */
    int mMinClickSize;

    HtmlTextView mText;
    HtmlTextView mActionButton;

    /**
     * Set only by the frame constructor, and dismiss relies on it; a layout built with the plain
     * Context constructor has no frame to dismiss.
     */
    UtilSnackbar.SnackbarFrameView mFrame;

    public SnackbarContentLayout(@NonNull final Context context)
    {
        super(context);
        mMaxWidth = (int) context.getResources().getDimension(R.dimen.snackbarMaxWidth);
        mMinWidth = (int) context.getResources().getDimension(R.dimen.snackbarMinWidth);
        final int padding = (int) context.getResources().getDimension(R.dimen.defaultPadding);

        setPadding(padding, padding, padding, padding);

        mMinClickSize = (int) context.getResources().getDimension(R.dimen.snackbarActionMinSize);

        setBackgroundColor(context.getResources().getColor(R.color.snackbarBackgroundColor));

        mText = new HtmlTextView(context);
        final FrameLayout.LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.LEFT;
        addView(mText, textParams);
        mText.setTextColor(getContext().getResources().getColor(R.color.snackbarTextColor));
        mText.setMinimumHeight(mMinClickSize);
        mText.setGravity(Gravity.CENTER_VERTICAL);

        mActionButton = new HtmlTextView(context);
        final LayoutParams actionParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        actionParams.gravity = Gravity.RIGHT;
        addView(mActionButton, actionParams);
        mActionButton.setTextColor(getContext().getResources().getColor(R.color.snackbarActionColor));
        mActionButton.setMinimumHeight(mMinClickSize);
        mActionButton.setMinimumWidth(mMinClickSize);
        mActionButton.setGravity(Gravity.CENTER);
    }

    public SnackbarContentLayout(final UtilSnackbar.SnackbarFrameView frame)
    {
        this(frame.getContext());

        mFrame = frame;
        // Elevation makes the layout cast a shadow over the content of the window below.
        ViewCompat.setElevation(this, getContext().getResources().getDimension(R.dimen.snackbarElevation));
    }

    public void dismiss()
    {
        // The frame starts its slide-out only when it is fully on screen, so a call made while it
        // is sliding in or out does nothing.
        this.mFrame.dismiss();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        final int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int nonTextMaxWidth = maxWidth - getPaddingLeft() - getPaddingRight();

        // The action is measured first against the full inner width, so it is never squeezed; the
        // message is then limited to the width that is left.
        mActionButton.measure(MeasureSpec.makeMeasureSpec(nonTextMaxWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
        mText.measure(MeasureSpec.makeMeasureSpec(nonTextMaxWidth - mActionButton.getMeasuredWidth(), MeasureSpec.AT_MOST), heightMeasureSpec);

        // The height fits the taller of the two children plus the vertical padding.
        final int height = getPaddingTop() + getPaddingBottom() + Math.max(mActionButton.getMeasuredHeight(), mText.getMeasuredHeight());
        // Unless the parent fixes the width, the layout wraps both children but is at least
        // mMinWidth wide. Example: padding 16 on each side, an action of 200 and text of 500 give
        // max(mMinWidth, 732); an EXACTLY spec of 1080 uses 1080 directly.
        final int width = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY ? Math.max(mMinWidth, getPaddingLeft() + getPaddingRight() + mActionButton.getMeasuredWidth() + mText.getMeasuredWidth()) : maxWidth;
        setMeasuredDimension(width, height);
    }

    public void setText(final CharSequence text)
    {
        mText.setText(text);
    }

    public void setAction(final CharSequence text, final View.OnClickListener onClickListener)
    {
        mActionButton.setText(text);
        mActionButton.setOnClickListener(onClickListener);
    }

    public void setAction(@StringRes final int resId, final View.OnClickListener onClickListener)
    {
        // Resolves the string resource and then wires the action the same way as the text
        // overload.
        setAction(getContext().getResources().getString(resId), onClickListener);
    }
}
