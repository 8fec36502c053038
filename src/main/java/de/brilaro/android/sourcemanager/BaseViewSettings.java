/*
 * Builds a one-row settings view for a source: its icon, its name and a login/logout button. The
 * button starts disabled and shows "..." until an online state arrives, first from the last known
 * value and then from an isOnline check; updateUi then sets the label and mIsOnline. A click runs
 * logout or login depending on mIsOnline, turns on loading in the SettingsOwner, and closes
 * settings when the task finishes, whatever its result. colorBitmap is a separate helper that
 * tints a drawable resource.
 */
package de.brilaro.android.sourcemanager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.filepicker.IconFactory;

import std.Result;
import std.concurrent.Exec;

public class BaseViewSettings extends LinearLayout {

	private Button mBtnLogInOut;
	/**
	 * Null until updateUi runs; the button stays disabled until then, so the click handler only
	 * unboxes it once a state is known.
	 */
	private Boolean mIsOnline;

	public BaseViewSettings(final ContextProvider provider,
	                        final ISourceManager.ISource source,
	                        final ISourceManager.SettingsOwner manager) {
		super(provider.getContext());
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		final ViewImage2 icon = new ViewImage2(provider.getContext());
		// Sources that allow coloring get a generated 40dp icon in the online color; the others
		// show the resource scaled to at most 40dp high.
		if (!source.isIconForbiddenToBeColored()) {
			int size = UIProperties.dipToPix(40);
			icon.setImage(
					IconFactory.createIconSimple(provider.getContext(), size,
							provider.getContext().getResources().getColor(R.color.filepicker_source_online),
							source.getResIdIcon())
			);
			icon.setMaxSize(size, size);
		} else {
			icon.setImageMaxHeightDIP(source.getResIdIcon(), 40);
		}
		icon.setBackgroundColor(Color.WHITE);
		LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		imageLayoutParams.weight = 0;
		addView(icon, imageLayoutParams);

		TextView name = new TextView(provider.getContext());
		name.setText(source.getResIdName());
		name.setTextSize(20);
		name.setTextColor(0xff4f4f4f);
		LinearLayout.LayoutParams nameLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		nameLayoutParams.leftMargin = UIProperties.GetMargin();
		// Weight 1 here, with weight 0 on the icon and button, lets the name take the remaining
		// width.
		nameLayoutParams.weight = 1;
		addView(name, nameLayoutParams);

		mBtnLogInOut = new Button(provider.getContext());
		mBtnLogInOut.setText("...");
		mBtnLogInOut.setEnabled(false);
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				UIProperties.dipToPix(40));
		buttonLayoutParams.leftMargin = UIProperties.GetMargin() * 2;
		buttonLayoutParams.weight = 0;

		buttonLayoutParams.topMargin = UIProperties.dipToPix(4);
		buttonLayoutParams.bottomMargin = UIProperties.dipToPix(4);
		addView(mBtnLogInOut, buttonLayoutParams);
		mBtnLogInOut.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// Ignores clicks while the owner is already loading, so repeated taps don't start
				// a second login or logout.
				if (manager.isLoadingEnabled()) {
					return;
				}
				manager.enabledLoading(true);

				if (mIsOnline) {
					source.logout(provider).whenDone(Exec.inMain(), result -> {
                        manager.closeSettings();
                        return Result.none();
                    }
                    );
				} else {
					source.login(provider).whenDone(Exec.inMain(), result -> {
                        manager.closeSettings();
                        return Result.none();
                    }
                    );
				}
			}
		});

		// Log in/out
		source.isOnlineLastKnown().onPresent(aBoolean -> updateUi(aBoolean));
		// Asks without forcing a new request; an error result leaves the button as it was.
		source.isOnline(provider, false).whenDone(Exec.inMain(), result -> {
			if (!result.isOk()) {
                return Result.none();
            }
			updateUi(result.get());
            return Result.none();
		});
	}

	public static Bitmap colorBitmap(Context ctx, int resId, int color) {
		Resources resources = ctx.getResources();
		Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
		// Copies the decoded resource into a new ARGB_8888 bitmap, recycles the original, then
		// multiplies the color over the copy, so white pixels take the color and black ones stay
		// black.
		Bitmap bitmap2 = Bitmap
				.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap2);
		canvas.drawBitmap(bitmap, 0, 0, null);
		bitmap.recycle();
		canvas.drawColor(color, PorterDuff.Mode.MULTIPLY);
		return bitmap2;
	}

	private void updateUi(boolean isOnline) {
		int title = isOnline ? R.string.sc_button_logout : R.string.button_login;
		mBtnLogInOut.setText(title);
		mBtnLogInOut.setEnabled(true);
		mIsOnline = isOnline;
		if (isOnline) {
			mBtnLogInOut.setBackgroundResource(R.drawable.btn_log_inout);
			mBtnLogInOut.setTextColor(getContext().getResources().getColor(R.color.text_on_cd_main));
		}
	}

}
