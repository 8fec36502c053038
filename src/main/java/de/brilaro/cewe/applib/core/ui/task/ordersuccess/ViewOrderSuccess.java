/*
 * Inflates the order-success layout, looks up its parts, and shows the raised button bar with its
 * action disabled. A push-configuration check runs in the block handed to ThreadUtils; when push
 * is enabled, a divider and a push-notification view are appended to the content through
 * mThreads.main. setModel fills the mail text and the order-number list from the order ids, and
 * addExtraLayout appends further sections padded like the information tile.
 */
package de.brilaro.cewe.applib.core.ui.task.ordersuccess;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.ViewTG;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.AbsViewRaisedButtonBar;
import de.brilaro.cewe.applib.core.utils.push.TradingPartnerPushConfig;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.text.UtilText;

import java.util.List;

public class ViewOrderSuccess extends FrameLayout
{
	private LinearLayout mContent;
	private ViewGroup mTileInformation;

	private TextView mDescriptionHeadline;
	private TextView mDescriptionMailText;

	private TextView mOrderNumberHeadline;
	private TextView mOrderNumberText;

	private AbsViewRaisedButtonBar mRaisedButtonBar;

	private ViewTG mThreads = new ViewTG(this);
	private Thread mPushQueryThread;

	public ViewOrderSuccess(Context context)
	{
		super(context);

		inflate(context, R.layout.order_success, this);

		mContent = (LinearLayout) findViewById(R.id.vcs_content);
		mTileInformation = (ViewGroup) findViewById(R.id.vcs_tile_information);

		mDescriptionHeadline = (TextView) findViewById(R.id.vcs_description_headline);
		mDescriptionMailText = (TextView) findViewById(R.id.vcs_description_mail_text);

		mOrderNumberHeadline = (TextView) findViewById(R.id.vcs_order_number_headline);
		mOrderNumberText = (TextView) findViewById(R.id.vcs_order_number_text);

		mRaisedButtonBar = (AbsViewRaisedButtonBar) findViewById(R.id.vcs_raised_button_bar);
		mRaisedButtonBar.setPriceViewTextColor(R.color.href);
		// The action button starts disabled; getRaisedButtonBar lets the owner change that later.
		mRaisedButtonBar.setActionButtonEnabled(false);

		mRaisedButtonBar.show();
		mPushQueryThread = ThreadUtils.switchThreadIgnoreInterrupt(mThreads, mPushQueryThread, () ->
		{
			// Only the push check runs directly in this block; the view changes below are posted
			// through mThreads.main because they modify the view hierarchy.
			if (TradingPartnerPushConfig.isPushEnabled(getContext()))
			{
				mThreads.main(() ->
				{
					final View view = addDivider();
					final ViewPushNotification vpn = new ViewPushNotification(getContext());
					// Keeps the divider's visibility in step with the push view, so a hidden push
					// view leaves no stray divider.
					vpn.initView(() -> view.setVisibility(vpn.getVisibility()));
					addExtraLayout(vpn);
				});
			}
		});
	}

	public AbsViewRaisedButtonBar getRaisedButtonBar()
	{
		return mRaisedButtonBar;
	}

	public void setModel(List<String> model)
	{
		// The list size picks the plural form; e.g. ["A", "B"] gives count 2 and shows A and B on
		// separate lines. An empty list gives count 0 and an empty order-number text.
		int orderCount = model.size();

		mDescriptionHeadline.setText(R.string.ec_order_finish_information_title);
		mDescriptionMailText.setText(
				getContext().getResources().getQuantityString(R.plurals.ec_order_finish_information_mail_x, orderCount,
						orderCount));

		mOrderNumberHeadline.setText(getContext().getResources()
				.getQuantityString(R.plurals.ec_order_finish_information_order_number_x, orderCount, ""));
		mOrderNumberText.setText(UtilText.join(model, "\n"));
	}

	public View addDivider()
	{
		// Appends a 1 dp line to the content and returns it so the caller can toggle its
		// visibility.
		View divider = new View(getContext());
		divider.setBackgroundColor(getContext().getResources().getColor(R.color.black_10percent_opaque));
		mContent.addView(divider,
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, UIProperties.dipToPix(1)));
		return divider;
	}

	public void addExtraLayout(ViewGroup layout)
	{
		// Copies the information tile's padding so extra sections line up with it, replacing any
		// padding the layout had.
		layout.setPadding(mTileInformation.getPaddingLeft(), mTileInformation.getPaddingTop(),
				mTileInformation.getPaddingRight(), mTileInformation.getPaddingBottom());
		mContent.addView(layout,
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
}
