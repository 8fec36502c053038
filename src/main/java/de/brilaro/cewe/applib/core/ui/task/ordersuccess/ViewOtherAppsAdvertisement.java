/*
 * Lays out a header of fixed height, the controller height divided by 2.5, whose single image view
 * fills it, above a footer holding a centered text view for a link that stays hidden until
 * setLinkText runs. setLinkText renders the HTML with underline-free link spans and makes the view
 * visible; setLinkClickListener then drops the movement method so a tap anywhere on the text goes
 * to the given listener instead of the link spans.
 */
package de.brilaro.cewe.applib.core.ui.task.ordersuccess;

import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;

public class ViewOtherAppsAdvertisement extends LinearLayout
{
	private UIController mController;
	private ViewGroup mHeaderView;
	private ViewImage2 mHeaderViewImageForeground;
	private LinearLayout mFooterView;
	private TextView mLinkToOtherAppView;

	public ViewOtherAppsAdvertisement(UIController controller)
	{
		super(controller.getContext());
		mController = controller;
		setBackgroundColor(controller.getContext().getResources().getColor(R.color.light_background));

		float textSize = UIProperties.pt(12, 9, 8, 7);
		// Padding base for the link view: with a controller height of 1000 px it is 100, giving 50
		// px left, top and right and 100 px below.
		int spaceSmallerMargin = controller.getHeight() / 10;

		setOrientation(VERTICAL);

		// Custom group that lays its only child over its full bounds, so the image fills the
		// header.
		mHeaderView = new ViewGroup(getContext())
		{
			@Override
			protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
			{
				mHeaderViewImageForeground.layout(l, t, r, b);
			}

			@Override
			protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
			{
				mHeaderViewImageForeground.measure(widthMeasureSpec, heightMeasureSpec);
				setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
			}
		};
		// Added before the image view is created; the image is only touched in this group's
		// measure and layout passes, which run after construction.
		addView(mHeaderView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, getHeaderViewHeight()));

		mHeaderViewImageForeground = new ViewImage2(getContext());
		mHeaderViewImageForeground.setScaleTypeFitInside();
		mHeaderView.addView(mHeaderViewImageForeground);

		// footer holding the link to the other app
		mFooterView = new LinearLayout(getContext());
		mFooterView.setOrientation(VERTICAL);
		addView(mFooterView);

		mLinkToOtherAppView = new AppCompatTextView(getContext());
		mLinkToOtherAppView.setGravity(Gravity.CENTER);
		mLinkToOtherAppView.setTextSize(TypedValue.COMPLEX_UNIT_PT, textSize);

		mLinkToOtherAppView.setTextColor(getContext().getResources().getColor(R.color.photodesk_text_color));
		mLinkToOtherAppView.setLinkTextColor(getContext().getResources().getColor(R.color.href));
		mLinkToOtherAppView.setMovementMethod(LinkMovementMethod.getInstance());
		mFooterView.addView(mLinkToOtherAppView);

		// hidden until a link text is set
		mLinkToOtherAppView.setPadding(spaceSmallerMargin / 2, spaceSmallerMargin / 2,
				spaceSmallerMargin / 2, spaceSmallerMargin);
		mLinkToOtherAppView.setVisibility(GONE);
	}

	public int getHeaderViewHeight()
	{
		// Integer part of height / 2.5, e.g. 1000 px gives 400 px; the header's layout height is
		// fixed from this value at construction.
		return (int) (mController.getHeight() / 2.5f);
	}

	public void setHeaderViewImageForegroundPadding(int leftPadding, int topPadding, int rightPadding,
			int bottomPadding)
	{
		if (mHeaderViewImageForeground != null)
		{
			mHeaderViewImageForeground
					.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
		}
	}

	public void setHeaderImageForeground(int resId)
	{
		if (mHeaderViewImageForeground != null)
		{
			mHeaderViewImageForeground.setImage(resId);
		}
	}

	public void setLinkText(final String linkText)
	{
		if (mLinkToOtherAppView != null)
		{
			// The cast to Spannable is needed for setSpan; a parse result that is not spannable
			// would throw ClassCastException.
			Spannable htmlWithoutColorAndLink = (Spannable) WDYHtml
					.fromHtml(linkText, 63, null, new CustomTagHandler());
			// Collects every link span in the parsed text.
			URLSpan[] urlSpans = htmlWithoutColorAndLink.getSpans(0, htmlWithoutColorAndLink.length(), URLSpan.class);
			for (URLSpan urlSpan : urlSpans)
			{
				//Overide to remove underline for link
				URLSpan noUnderlineURLSpan = new URLSpan(urlSpan.getURL())
				{
					@Override
					public void updateDrawState(TextPaint ds)
					{
						ds.setUnderlineText(false);
					}
				};
				// Adds an underline-free span with the same URL over each link's range, leaving
				// the characters themselves unchanged.
				htmlWithoutColorAndLink.setSpan(noUnderlineURLSpan, htmlWithoutColorAndLink.getSpanStart(urlSpan),
						htmlWithoutColorAndLink.getSpanEnd(urlSpan), 0);
			}
			mLinkToOtherAppView.setText(htmlWithoutColorAndLink);
			// DIRTY hack - view has to be marked as visible after adding linktext!!
			mLinkToOtherAppView.setVisibility(VISIBLE);
		}
	}

	public void setLinkClickListener(OnClickListener clickListener)
	{
		if (mLinkToOtherAppView != null)
		{
			// Removing the movement method stops link spans from handling taps, so clicks anywhere
			// on the view reach the listener.
			mLinkToOtherAppView.setMovementMethod(null);
			mLinkToOtherAppView.setOnClickListener(clickListener);
		}
	}
}
