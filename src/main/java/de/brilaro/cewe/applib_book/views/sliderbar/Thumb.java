/*
 * A slider thumb: a vertical LinearLayout whose single image fills it, scaled to fit and centred
 * while keeping its aspect ratio.
 */
package de.brilaro.cewe.applib_book.views.sliderbar;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.brilaro.cewe.applib.book.R;

public class Thumb extends LinearLayout {

	public Thumb(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		ImageView iv =new ImageView(context);
		iv.setAdjustViewBounds(true);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setImageResource(R.drawable.global_sliderbar_thumb);
		addView(iv,new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

}
