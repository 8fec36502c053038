/*
 * A RelativeLayout with a row of a progress wheel and a bold message in its top-left corner, over
 * a full-size image switcher. updateText turns a progress fraction into the wheel's degrees and
 * sets the message. updateProgress swaps the preview, which slides in from the left while the old
 * one slides out to the right.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.ProgressWheel;

public class ViewProgress extends RelativeLayout
{
	private ProgressWheel mProgressWheel;
	private TextView mTextMessage;
	private ImageSwitcher mPreview;
	
	public ViewProgress(final Context context)
	{
		super(context);
		int padding = UIProperties.GetMargin();
		{
			LinearLayout layout = new LinearLayout(context);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The wheel is inflated from a layout resource and given a fixed 90dp square.
			mProgressWheel = (ProgressWheel) inflater.inflate(R.layout.progress_wheel, null);
			int size = UIProperties.dipToPix(90);
			layout.addView(mProgressWheel, new LinearLayout.LayoutParams(size, size));
			mTextMessage = new TextView(context);
			{
				mTextMessage.setTypeface(Typeface.DEFAULT_BOLD);
				mTextMessage.setTextSize(25);
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				p.gravity = Gravity.CENTER_VERTICAL;
				layout.addView(mTextMessage, p);
			}
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			addView(layout, lp);
		}
		{
			mPreview = new ImageSwitcher(context);
			// ImageSwitcher calls this factory for the two ImageViews it alternates between; each
			// fills the switcher and shows its image unscaled in the center.
			ViewSwitcher.ViewFactory factory = new ViewSwitcher.ViewFactory()
			{
				@Override
				public View makeView()
				{
					ImageView i = new ImageView(context);
					i.setScaleType(ImageView.ScaleType.CENTER);
					i.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					return i;
				}
			};
			mPreview.setFactory(factory);
			mPreview.setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left));
			mPreview.setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right));
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			// Index 0 makes the switcher the first child, so it is drawn beneath the wheel and
			// message row.
			addView(mPreview, 0, lp);
		}
		mProgressWheel.setText("");
	}
	
	public void updateText(String message,float progress)
	{
		// Turns a 0–1 fraction into degrees: 0.5 gives 50 × 360 / 100 = 180. Values above 360,
		// e.g. 1.2 giving 432, are cut to 360.
		int step = (int)((progress * 100) * 360 / 100);
		if(step > 360)
		{
			step = 360;
		}
		mProgressWheel.setText("");
		mProgressWheel.setProgress(step);
		mTextMessage.setText(message);
	}
	
	public void updateProgress(Bitmap bitmap)
	{
		// Each call wraps the bitmap in a new drawable and hands it to the switcher's other view,
		// which plays the slide animations.
		mPreview.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
	}

}
