/*
 * Builds an advertisement panel in code: a header image at the top, then a scroll view holding a
 * title, an HTML description with clickable links, and a horizontal row of two raised buttons, no
 * on the left and yes on the right. The constructor creates every child and then sets
 * orientation-dependent margins on the title, description and button row once. Callers fill the
 * texts and attach both click listeners through the setters; the yes button shows "..." until its
 * text is set.
 */
package de.brilaro.cewe.applib.core.ui.task.ordersuccess;

import android.content.res.Configuration;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.layouts.LayoutLinear;
import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;

public class ViewAdvertisementCMP extends LinearLayout
{
	protected UIController mController;
	protected TextView mTitle;
	protected TextView mDescription;
	private LinearLayout mButtonLayout;
	private Button mButtonYes;
	private Button mButtonNo;
	private ImageView mHeaderView;

	public ViewAdvertisementCMP(UIController controller)
	{
		super(controller.getContext());

		mController = controller;

		createGUI();

		arrangeLayoutAccordingToOrientation();
	}

	private void createGUI()
	{
		setOrientation(VERTICAL);

		// Zero weight, so title and description take only their wrapped height inside the scroll
		// content.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, 0f);

		LayoutParams lpHeaderImage = new LayoutParams(LayoutParams.WRAP_CONTENT, UIProperties.dipToPix(40), 1f);

		mHeaderView = new AppCompatImageView(mController.getContext());
		mHeaderView.setImageResource(R.drawable.uis_advertisement_cmp_header);
		mHeaderView.setPadding(-1, 0, 0, 0);
		mHeaderView.setAdjustViewBounds(true);
		LayoutParams lpHeader = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Leaves 30 dp between the header image and the scrolling content.
		lpHeader.setMargins(0, 0, 0, UIProperties.dipToPix(30));
		addView(mHeaderView, lpHeader);

		ScrollView scrollView = new ScrollView(getContext());
		LinearLayout linearLayout = new LinearLayout(getContext());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setGravity(Gravity.LEFT);

		// title
		mTitle = new TextView(mController.getContext());
		mTitle.setGravity(Gravity.CENTER_VERTICAL);
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		mTitle.setTextColor(mController.getContext().getResources().getColor(R.color.photodesk_text_color));
		linearLayout.addView(mTitle, lp);

		// description
		mDescription = new TextView(mController.getContext());
		mDescription.setGravity(Gravity.CENTER_VERTICAL);
		mDescription.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		mDescription.setTextColor(mController.getContext().getResources().getColor(R.color.photodesk_text_color));
		mDescription.setLinkTextColor(getContext().getResources().getColor(R.color.href));
		// LinkMovementMethod makes the links in the HTML description clickable.
		mDescription.setMovementMethod(LinkMovementMethod.getInstance());
		mDescription.setPadding(UIProperties.GetPadding() * 2, UIProperties.GetPadding(), UIProperties.GetPadding() * 2,
				UIProperties.GetPadding());
		linearLayout.addView(mDescription, lp);

		// Button layout
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, 1f);
		// The row gets weight 1 and match-parent width; its two buttons share that width by
		// weight.
		mButtonLayout = new LinearLayout(getContext());
		mButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
		mButtonLayout.setPadding(0, 0, 0, 0);
		linearLayout.addView(mButtonLayout, buttonParams);

		LayoutLinear.LayoutParams svlp = new LayoutLinear.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		scrollView.addView(linearLayout, svlp);
		addView(scrollView, new LayoutLinear.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Inflated with a null parent, so layout attributes on the button layout's root are not
		// applied; explicit LayoutParams are given when the button is added.
		mButtonNo = (Button) LayoutInflater.from(getContext()).inflate(R.layout.raised_button, null);
		mButtonNo.setText(R.string.cmp_advertisement_button_no);
		mButtonNo.setGravity(Gravity.CENTER);
		mButtonNo.setTextColor(Color.WHITE);
		// Long labels wrap to at most two lines.
		mButtonNo.setMaxLines(2);
		mButtonNo.setPadding(UIProperties.GetPadding() * 2, UIProperties.GetPadding(), UIProperties.GetPadding() * 2,
				UIProperties.GetPadding());
		// A 2 px base width plus weight 0.5 on both buttons splits the leftover space evenly: in a
		// 1000 px row each gets 2 + 996 / 2 = 500 px.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(2, ViewGroup.LayoutParams.MATCH_PARENT);
		param.weight = 0.5f;
		mButtonLayout.addView(mButtonNo, param);

		mButtonYes = (Button) LayoutInflater.from(getContext()).inflate(R.layout.raised_button, null);
		mButtonYes.setText("...");
		mButtonYes.setGravity(Gravity.CENTER);
		mButtonYes.setTextColor(Color.WHITE);
		mButtonYes.setMaxLines(2);
		mButtonYes.setPadding(UIProperties.GetPadding() * 2, UIProperties.GetPadding(), UIProperties.GetPadding() * 2,
				UIProperties.GetPadding());
		LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(2, ViewGroup.LayoutParams.MATCH_PARENT);
		param2.weight = 0.5f;
		mButtonLayout.addView(mButtonYes, param2);
	}

	public void setTitleText(String text)
	{
		mTitle.setText(text);
	}

	public void setButtonYesText(int id)
	{
		mButtonYes.setText(id);
	}

	public void setButtonYesText(String text)
	{
		mButtonYes.setText(text);
	}

	public void setDescription(String descriptionText)
	{
		// Parses the text as HTML with flag value 63 and CustomTagHandler; links in it become
		// clickable through the movement method set in createGUI.
		mDescription.setText(WDYHtml.fromHtml(descriptionText, 63, null, new CustomTagHandler()));
	}

	public void setButtonYesListener(OnClickListener listener)
	{
		mButtonYes.setOnClickListener(listener);
	}

	public void setButtonNoListener(OnClickListener listener)
	{
		mButtonNo.setOnClickListener(listener);
	}

	/**
	 * Runs only from the constructor, so the margins reflect the orientation at creation.
	 * Portrait: the bottom margin is width / 24 and the side margin the standard padding;
	 * landscape: bottom is height / 24 and sides are height / 12, e.g. 1080 px high gives 45 and
	 * 90.
	 */
	private void arrangeLayoutAccordingToOrientation()
	{
		int bottomMargin;
		int sideMargin;

		if (mController.getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT)
		{
			bottomMargin = mController.getWidth() / 24;
			sideMargin = UIProperties.GetPadding();
		}
		else
		{
			bottomMargin = mController.getHeight() / 24;
			sideMargin = mController.getHeight() / 12;
		}

		// The three views were already added with LinearLayout params, which are margin params, so
		// the margins take effect.
		ViewAdvertisementCMP.setMargins(sideMargin, 0, sideMargin, bottomMargin, mTitle, mDescription, mButtonLayout);
	}


	public static void setMargins(int left, int top, int right, int bottom, View... views)
	{
		// Applies the same margins to each view in turn; an empty argument list does nothing.
		for (View v : views)
		{
			setMargin(v, left, top, right, bottom);
		}
	}

	public static void setMargin(View view, int left, int top, int right, int bottom)
	{
		// Views whose layout params are not margin params, or are null because the view is not
		// attached yet, are skipped silently; requestLayout makes the change take effect.
		if (view.getLayoutParams() instanceof MarginLayoutParams)
		{
			((MarginLayoutParams) view.getLayoutParams()).setMargins(left, top, right, bottom);
			view.requestLayout();
		}
	}
}
