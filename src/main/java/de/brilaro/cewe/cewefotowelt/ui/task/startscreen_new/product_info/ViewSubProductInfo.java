/*
 * Shows a single sub-product row with a title, a price and an info text. The constructor hands
 * layout inflation to UIController.asyncViewInit, which looks up the three text views and signals
 * mLoaded once they are assigned. setSubProductInfo builds its strings on the calling thread,
 * waits on mLoaded, and then posts the text updates to the main looper.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.AdapterSubProductInfo;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.SubProductInfo;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.core.concurrent.SimpleCondition;

import std.annotations.NotInMain;

public class ViewSubProductInfo extends FrameLayout
{
	SimpleCondition mLoaded = new SimpleCondition();
	ViewGroup mMainLayout;
	TextView mTitle;
	TextView mPrice;
	TextView mInfoText;
	Handler mMainHandler = null;

	public ViewSubProductInfo(@NonNull final Context context)
	{
		this(context, null);
	}

	public ViewSubProductInfo(@NonNull final Context context, @Nullable AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ViewSubProductInfo(@NonNull final Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		UIController.asyncViewInit(() ->
		{
			mMainLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.view_subproduct_info, null);
			mTitle = (TextView) mMainLayout.findViewById(R.id.subproduct_title);
			mPrice = (TextView) mMainLayout.findViewById(R.id.subproduct_price);
			mInfoText = (TextView) mMainLayout.findViewById(R.id.subproduct_infotext);
			// Attaching the layout goes through this class's own handler queue, the same queue
			// setSubProductInfo posts to. Because this post is queued before mLoaded is signalled,
			// the text updates always run after addView.
			post(() ->
			{
				addView(mMainLayout);
				forceLayout();
			});
			// The signal comes after every field is assigned, so a waiter in setSubProductInfo
			// never reads a null TextView.
			mLoaded.signal();
		});
	}
	/**
	 * mLoaded.await() blocks until the asynchronous init has signalled, which is why this method
	 * is marked as not to be called on the main thread.
	 */
	@NotInMain
	public void setSubProductInfo(SubProductInfo subProductInfo) throws InterruptedException
	{
		final String subProductTitle = UtilProductInfo.replaceStringForPaper(
				UtilProductInfo.replaceStringForCover(subProductInfo.getTitle(), getContext()), getContext());
		String infoText;
		// Picks the info text in a fixed order. If maxPages is non-zero and a delivery time is
		// known, it uses the combined pages-and-delivery string. If maxPages is 0 but a delivery
		// time is known, it uses only the delivery string. Otherwise it falls back to the
		// subtitle, which may be null.
		if(subProductInfo.getMaxPages() != 0 && subProductInfo.getDeliveryInDays() != null)
		{
			infoText = AdapterSubProductInfo.getPagesAndDeliveryString(subProductInfo.getMaxPages(), subProductInfo.getDeliveryInDays(), getContext());
		}
		else if(subProductInfo.getDeliveryInDays() != null)
		{
			infoText = AdapterSubProductInfo.getDeliveryString(subProductInfo.getDeliveryInDays(), getContext());
		}
		else
		{
			infoText = subProductInfo.getSubTitle() != null ? subProductInfo.getSubTitle() : null;
		}
		// The values are copied into final locals so the posted lambda can capture them.
		final String subtitleCopy = infoText;
		final String priceCopy = subProductInfo.getPrice();
		mLoaded.await();
		post(() ->
		{
			mTitle.setText(subProductTitle);
			mInfoText.setText(subtitleCopy);
			mPrice.setText(priceCopy);
		});
	}

	/**
	 * The handler is created lazily on the main looper, so posted work runs on the main thread
	 * even when the view is not attached.
	 */
	public boolean post(Runnable r)
	{
		if(mMainHandler == null)
		{
			mMainHandler = new Handler(Looper.getMainLooper());
		}
		return mMainHandler.post(r);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
	}
}
