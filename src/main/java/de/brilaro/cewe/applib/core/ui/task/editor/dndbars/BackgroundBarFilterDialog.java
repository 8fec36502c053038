/*
 * Shows a cancelable dialog in which the user picks between showing all backgrounds or only some,
 * and reports the pick. show builds a ContentView, presets its radio buttons from the given flag,
 * pads it and sets it as the dialog content. Only the OK button passes the checked state to the
 * callback, so cancelling reports nothing. ContentView's click handlers each set both buttons,
 * which keeps exactly one of them checked.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.R;

public class BackgroundBarFilterDialog {

	public static void show(final Context context, final boolean showAll,
	                        final OnChoice onChoice) {
		final ContentView cv = new ContentView(context);
		cv.setShowAll(showAll);
		// The padding is four times the default padding dimension, so a default of 8 px gives 32
		// px on each side.
		final int padding = context.getResources().getDimensionPixelSize(R.dimen.defaultPadding) * 4;
		cv.setPadding(padding, padding, padding, padding);
		Dlg.buildContent(context)
		   .setTitle(R.string.backgrounds)
		   .setContent(cv)
		   .addButtonOk(new de.brilaro.android.core.ui.dialogs.OnClickListener() {
			   @Override
			   public void onClick(final Dialog dialog) {
				   // The callback is optional, and the dialog is dismissed whether or not one was
				   // given.
				   if (onChoice != null) {
					   onChoice.onChoice(cv.isShowAll());
				   }
				   dialog.dismiss();
			   }
		   })

		   .setCancelable(true)
		   .create()
		   .show();
	}

	static class ContentView extends FrameLayout {
		@BindView(R.id.background_filter_show_style_backgrounds)
		RadioButton mShowSome;
		@BindView(R.id.background_filter_show_all_backgrounds)
		RadioButton mShowAll;

		View mMainLayout;

		public ContentView(final Context context) {
			super(context);
			// Inflating with attachToRoot true makes the layout's views children of this view, so
			// the bind call below can find them and must come after this line.
			mMainLayout = LayoutInflater.from(context).inflate(R.layout.background_filter_view, this, true);
			ButterKnife.bind(this);
		}

		@OnClick(R.id.background_filter_show_style_backgrounds)
		protected void onClickShowSome() {
			setShowAll(false);
		}

		@OnClick(R.id.background_filter_show_all_backgrounds)
		protected void onClickShowAll() {
			setShowAll(true);
		}

		/**
		 * Both buttons are set together, so any call leaves exactly one checked.
		 */
		public void setShowAll(boolean showAll) {
			mShowAll.setChecked(showAll);
			mShowSome.setChecked(!showAll);
		}

		public boolean isShowAll() {
			// Only mShowAll is read, which is enough because setShowAll keeps mShowSome its
			// opposite.
			return mShowAll.isChecked();
		}
	}

	public interface OnChoice {
		/**
		 * Contains the choice to show all backgrounds or not.
		 *
		 * @param showAll is true, if to show all backgrounds
		 */
		void onChoice(boolean showAll);
	}
}
