/*
 * Placeholder shown when a project list has no entries: a vertical layout holding one centered
 * message, with online or local text chosen by view mode. It widens an AT_MOST width to EXACTLY,
 * so it spans all the width it is offered.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

public class ViewProjectsEmpty extends LinearLayout {
	private static final int DIP_PAD = 15;
	private ViewModel mModel;

	public ViewProjectsEmpty(Context context, AdapterProjects.ViewMode viewMode) {
		super(context);
		setOrientation(VERTICAL);

		TextView warningText = new AppCompatTextView(getContext());
		if (viewMode == AdapterProjects.ViewMode.ONLINE) {
			warningText.setText(R.string.sc_onlineproject_isempty);
		} else {
			warningText.setText(R.string.sc_openproject_isempty);
		}
		warningText.setGravity(Gravity.CENTER);
		warningText.setMaxWidth(UIProperties.dipToPix(200.f));
		warningText.setTextAppearance(context, R.style.TextAppearance_Small);
		// The top and bottom margins are twice this value, and the side margins equal it.
		int leftPadding = UIProperties.dipToPix(45, 30, 15);
		LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(
				leftPadding,
				leftPadding * 2,
				leftPadding,
				leftPadding * 2);
		layoutParams.gravity = Gravity.CENTER;
		addView(warningText, layoutParams);
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// AT_MOST becomes EXACTLY at the same size, so the centered text sits in the middle of the
		// full width. UNSPECIFIED falls through unchanged.
		switch (widthMode) {
            case MeasureSpec.AT_MOST: {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
			}
			break;
			case MeasureSpec.EXACTLY: {
				// nothing to do
			}
			break;
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setModel(ViewModel v) {
		mModel = v;
	}

}
