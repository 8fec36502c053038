/*
 * Provides a pen-width control: a seek bar, a text field and a sample button showing a circle
 * sized to the width, all bound to one PenSettings. The seek bar gives widths from MIN_WIDTH to
 * MAX_WIDTH, while the text field accepts any integer clamped to 1..MAX_WIDTH. Both write the
 * width to the pen and call update(), which refreshes all three widgets from the pen.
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
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.wacom.R;
import de.brilaro.wacom.model.PenSettings;

/** A width picker for a pen.
 * 
 */
public class DrawingToolWidthPicker implements ToolSettings {
	public static final int MIN_WIDTH = 5; 
	/**
	 * In pixels, converted from 32 dip, so it depends on the screen density.
	 */
	public static final int MAX_WIDTH = UIProperties.dipToPix(32); 
	ViewGroup mainLayout;
	SeekBar widthSeeker;
	TextView widthEdit;
	Button samplePoint;
	PenSettings pen;
	Bitmap backgroundBitmap;

	DrawingToolWidthPicker(final Context context, final PenSettings pen) {

		// init
		mainLayout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.drawing_tool_width_picker, null);

		// setup
		widthSeeker = (SeekBar) mainLayout.findViewById(R.id.width_seeker);
		widthEdit = (TextView) mainLayout.findViewById(R.id.width_edit);
		samplePoint = (Button) mainLayout.findViewById(R.id.sample_point);

		// Seek progress is offset by MIN_WIDTH: progress 0 means width 5, and the maximum progress
		// means MAX_WIDTH.
		widthSeeker.setMax(MAX_WIDTH - MIN_WIDTH);

		this.pen = pen;

		backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_checked);
		
		// events
		widthSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onProgressChanged(SeekBar seekBar, int pProgress, boolean fromUser) {
				// Ignores the setProgress calls made by update(), which would otherwise write the
				// width back again.
				if (fromUser) {
					int progress = seekBar.getProgress() + MIN_WIDTH;
					if (progress > MAX_WIDTH)
						progress = MAX_WIDTH;
					if (progress <= 0)
						progress = 1;
					DrawingToolWidthPicker.this.pen.setWidth(progress);
					update();
				}
			}

		});

		widthEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Non-numeric text makes parseInt throw; the catch below leaves the width
				// unchanged.
				String sWidth = v.getText().toString();

				try {
					int progress = Integer.parseInt(sWidth);

					// Typed values are clamped to 1..MAX_WIDTH, so widths below MIN_WIDTH are
					// accepted here.
					if (progress > MAX_WIDTH)
						progress = MAX_WIDTH;
					if (progress <= 0)
						progress = 1;
					DrawingToolWidthPicker.this.pen.setWidth(progress);
					update();
				} catch (Exception e) {
					// invalid input is ignored
				}
				// Returning false leaves the editor action unconsumed, so the system's default
				// handling still runs.
				return false;
			}
		});
		
		update();
	}

	// val
        @Override
	public void update() {

		// The width is truncated to int, then shifted by MIN_WIDTH to match the seek bar offset.
		widthSeeker.setProgress((int) pen.getWidth() - MIN_WIDTH);

		widthEdit.setText("" + (int) pen.getWidth());

		samplePoint.setBackgroundDrawable(new PointDraw((int) pen.getWidth()));
		
		samplePoint.postInvalidate();
		mainLayout.postInvalidate();
	}

	// ref
        @Override
	public ViewGroup getMainLayout() {
		return mainLayout;
	}

	// sub view
	class PointDraw extends Drawable {
		/**
		 * The width as it was when the drawable was made; update() replaces the drawable to show a
		 * new width.
		 */
		int penWidth;
		Paint paint;
		
		PointDraw(final int pWidth){
			penWidth = pWidth;
			paint = new Paint();
		}

		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			int w = bounds.right - bounds.left;
			int h = bounds.bottom - bounds.top;


			int boxSize = Math.min(w,h);
			// The radius is half the smaller side, scaled by width/MAX_WIDTH, and boxSize/2 is
			// integer division. Example: bounds 100x60 and penWidth = MAX_WIDTH/2 give a radius of
			// 15.
			float size = boxSize / 2 * (penWidth * 1f / MAX_WIDTH);
			// Insets centre the circle. With the example above, offsetX = 50-15 = 35 and offsetY =
			// 30-15 = 15, giving a 30-pixel circle.
			int offsetX = (int) (w / 2 - size);
			int offsetY = (int) (h / 2 - size);

			int color = pen.getColor();
			boolean fill = true;
			if (pen.isEraser()) {
				// use black color with transparent center
				color = Color.BLACK;
				paint.setStrokeWidth(1);
				paint.setStyle(Paint.Style.STROKE);
				// The eraser is drawn as an outlined circle rather than a filled one.
				fill = false;
			}
			paint.setColor(color);

			// draw with optional background
			if( backgroundBitmap!=null ) canvas.drawBitmap(	backgroundBitmap, new Rect(0, 0, canvas.getWidth(), backgroundBitmap.getHeight()), new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), new Paint());
			
			canvas.drawArc(	new RectF(bounds.left + offsetX, bounds.top + offsetY, bounds.right - offsetX, bounds.bottom - offsetY), 0, 360, fill, paint);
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
