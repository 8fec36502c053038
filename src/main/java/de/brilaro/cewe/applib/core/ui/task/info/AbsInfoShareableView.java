/*
 * Adds a share action to info pages: subclasses implement share, and createShareButton wires a new
 * image button to it on each call.
 */
package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import de.brilaro.cewe.applib.core.R;

/**
 * An info page whose text can be shared (as an HTML file) through a share button.
 */
public abstract class AbsInfoShareableView extends AbsInfoView {
	public AbsInfoShareableView(Context context) {
		super(context);
	}

	/**
	 * Shares the page's text.
	 */
	public abstract void share();

	/**
	 * @return a button that calls {@link #share()}
	 */
	public View createShareButton() {
		ImageButton button = new ImageButton(getContext());
		button.setImageResource(R.drawable.ic_share_white_48dp);
		// Colour 0 is fully transparent ARGB, so only the icon shows.
		button.setBackgroundColor(0);
		button.setContentDescription("Share");
		button.setOnClickListener(v -> share());
		return button;
	}
}
