/*
 * Builds the pen-settings panel: an inflated layout with a colour button, an alpha seek bar and an
 * embedded width picker, all reading and writing one shared PenSettings object. The colour button
 * opens a colour-picker dialog, and its OK button stores the chosen colour and records it as a
 * recent colour. The seek bar rewrites only the alpha channel of the stored colour. After each
 * change, update() pushes the settings back into the widgets, including the width picker, and
 * redraws the button as a swatch over a checkered bitmap.
 */
package de.brilaro.wacom.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.views.colorpicker.RecentColorController;
import de.brilaro.android.views.colorpicker.ViewColorPicker;
import de.brilaro.wacom.R;
import de.brilaro.wacom.model.PenSettings;

/** The settings for the pen tool.
 * 
 */
class DrawingToolPenSettings implements ToolSettings {

	/**
	 * Shared with the width picker, so width and colour changes land on the same settings object.
	 */
	PenSettings penSettings;
	ViewGroup mainLayout;
	Button penColor;
	SeekBar penAlpha;
	Bitmap backgroundBitmap;
	ViewGroup widthPickerArea;
	DrawingToolWidthPicker widthPicker;
 

	DrawingToolPenSettings(final Context context, final PenSettings penSettings, final RecentColorController recentColorController) {
		// init
		this.penSettings = penSettings;

		mainLayout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.drawing_pensettings_layout, null);

		// setup
		penColor = (Button) mainLayout.findViewById(R.id.pen_color);

		penAlpha = (SeekBar) mainLayout.findViewById(R.id.pen_alpha);
		// Progress 0..254 maps to alpha 1..255 by adding one, so the slider never reaches fully
		// transparent.
		penAlpha.setMax(255 - 1);

		// The checkered image drawn behind the colour swatch, so translucent colours show as
		// partly see-through.
		backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_checked);

		widthPickerArea = (ViewGroup) mainLayout.findViewById(R.id.pen_width);
		// The width picker gets the same PenSettings, and update() below refreshes it as well.
		widthPicker = new DrawingToolWidthPicker(context, penSettings);
		widthPickerArea.addView(widthPicker.getMainLayout());

		// events
		penColor.setOnClickListener(new View.OnClickListener() {

			// color changed
			public void onClick(View v) {

				int color = DrawingToolPenSettings.this.penSettings.getColor();
				// The picker starts at the pen's current colour, including its alpha.
				final ViewColorPicker colorPicker = new ViewColorPicker(context, recentColorController, color, Color.BLACK, true);

				Dlg.buildContent(context).setSizeSpec(DialogBuilderContent.SizeSpecDlg.contentMaxHeight(UIProperties.dipToPix(500))).setTitle(R.string.pb_button_effects_change_color)
						.addButtonCancel(new OnClickListener() {
							// Cancel stores nothing; update() just redraws the controls from the
							// unchanged settings.
							public void onClick(Dialog dialog) {
								update();
								dialog.dismiss();
							}
						}).addButtonOk(new OnClickListener() {
							public void onClick(Dialog dialog) {
								// The chosen colour replaces the whole stored colour, alpha
								// included, and the seek bar is then resynced by update().
								int c = colorPicker.getColor();
								DrawingToolPenSettings.this.penSettings.setColor(c);
								recentColorController.addColor(c);
								update();
								dialog.dismiss();
							}
						}).setContent(colorPicker).disableScrollView().create().show();

			}
		});

		penAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			// alpha changed
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// update() calls setProgress itself, so changes that did not come from the user
				// are ignored here, which avoids a loop.
				if (fromUser) {
                                    int argbC = DrawingToolPenSettings.this.penSettings.getColor();

                                    // Example: progress 127 gives alpha 128, and the RGB of the
                                    // current colour is kept.
                                    int a = seekBar.getProgress() + 1;
                                    int newC = alphaColor(a, argbC);
                                    DrawingToolPenSettings.this.penSettings.setColor(newC);
                                    update();
				}

			}
		});
                
		update();
	}

        /** @return The given RGB encoded as ARGB with given alpha value. */
        static int alphaColor(int a, int argbC) {
            // extend to ARGB color 
            int r = Color.red(argbC);
            int g = Color.green(argbC);
            int b = Color.blue(argbC);
            return Color.argb(a, r, g, b);
        }
        
	// val
        @Override
	public void update() {
		// A new swatch drawable is set each time, so the button shows the current colour and
		// eraser state.
		penColor.setBackgroundDrawable(new BackgroundDraw());

		// Reverses the +1 mapping used by the seek bar: alpha 255 gives progress 254.
		penAlpha.setProgress(Color.alpha(penSettings.getColor()) - 1);

		widthPicker.update();

		mainLayout.postInvalidate();
	}

	// ref
        @Override
	public ViewGroup getMainLayout() {
		return mainLayout;
	}

	// sub view
	class BackgroundDraw extends Drawable {
		Paint paint = new Paint();

		public void draw(Canvas canvas) {

			int color = penSettings.getColor();
			if (penSettings.isEraser()) {
				// use black color for the eraser
				color = Color.BLACK;
				paint.setStrokeWidth(1);
				paint.setStyle(Paint.Style.STROKE);
			}
			paint.setColor(color);
			
			// The source width is the canvas width and the source height is the bitmap's height,
			// so that strip is stretched over the whole canvas.
			if( backgroundBitmap!=null ) canvas.drawBitmap(	backgroundBitmap, new Rect(0, 0, canvas.getWidth(), backgroundBitmap.getHeight()), new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), new Paint());
			
			// drawColor blends the colour over the checkered bitmap by its alpha, and the eraser
			// shows as black.
			canvas.drawColor(color);
		}

		public int getOpacity() {
			return 0;
		}

		public void setAlpha(int alpha) {

		}

		public void setColorFilter(ColorFilter cf) {

		}
	}
}
