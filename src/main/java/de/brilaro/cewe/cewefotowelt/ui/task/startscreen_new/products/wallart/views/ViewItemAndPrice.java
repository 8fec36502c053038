/*
 * A list row with an item text and a price text. Both come from the item_and_cost layout inflated
 * into the view and are filled through setContent. Checking is kept in a flag and copied into the
 * layout's selected state.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.brilaro.cewe.cewefotowelt.R;

import javax.annotation.Nullable;

/**
 * Checkable box showing an item text and a price text.
 */
public class ViewItemAndPrice extends FrameLayout implements Checkable
{
	private TextView mItem;
	private TextView mPrice;
	private ViewGroup mLayout;

	public ViewItemAndPrice(Context context)
	{
		super(context);
		// Inflating with this as root attaches the layout and returns the root, so mLayout is this
		// view itself.
		mLayout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_and_cost, this);
		mItem = (TextView) mLayout.findViewById(R.id.item_text);
		mPrice = (TextView) mLayout.findViewById(R.id.price_text);
	}

	void setContent(@Nullable CharSequence itemString, @Nullable CharSequence priceString)
	{
		mItem.setText(itemString);
		mPrice.setText(priceString);
	}

	/**
	 * Resolves the string resource and then delegates to the CharSequence overload.
	 */
	void setContent(int itemStringResId, @Nullable CharSequence priceString)
	{
		setContent(getContext().getResources().getString(itemStringResId), priceString);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void setChecked(boolean isChecked)
	{
		mIsChecked = isChecked;
		// On a ViewGroup, setSelected is also passed down to the children, so the texts can show
		// the checked state.
		mLayout.setSelected(isChecked);
	}

	private boolean mIsChecked = false;

	@Override
	public boolean isChecked()
	{
		return mIsChecked;
	}

	@Override
	public void toggle()
	{
		// Goes through setChecked so the flag and the selected state stay in step.
		setChecked(!mIsChecked);
	}
}
