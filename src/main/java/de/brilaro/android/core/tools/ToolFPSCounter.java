/*
 * Measures and shows a frames-per-second figure: callers call tick once per frame and draw to
 * paint the latest text. A runnable on the main looper wakes about once a second and turns the
 * ticks since its last run into a rate. It folds that rate into 5- and 10-second averages,
 * rebuilds the shared text buffer and schedules itself again.
 */
package de.brilaro.android.core.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.AnimationUtils;

import de.brilaro.android.core.ui.UIProperties;

public class ToolFPSCounter {
	
	private static final int PADDING_LEFT_DIP = 20;
	private static final int PADDING_TOP_DIP = 50;
	private static final int UPDATE_DELAY = 1000;
	
	private Runnable mRunUpdateText = new Runnable() {
		
		@Override
		public void run() {
			
			
			long now = AnimationUtils.currentAnimationTimeMillis();
			long time = now-mMeasureTime;
			// Scales by the real elapsed time rather than assuming 1000 ms, e.g. 30 ticks over
			// 1200 ms gives 30 * (1000/1200) = 25.
			float ticks = mTickCounter * (1000F/time);
			
			mTickCounter=0;
			mMeasureTime=now;
			
			counter5+=ticks;
			secondsCounter5++;
			// On the fifth run, the five one-second rates are averaged and the window count
			// restarts at 0; the 10-second block below works the same way.
			if(secondsCounter5>4){
				secondsCounter5=0;
				
				//5 secs reached
				elapsedTicks5 = counter5/5;
				counter5=0;
			}
			
			counter10+=ticks;
			secondsCounter10++;
			if(secondsCounter10>9){
				secondsCounter10=0;
				
				//10 secs reached
				elapsedTicks10 = counter10/10;
				counter10=0;
			}
			
			mSb.setLength(0);
			mSb.append("FPS: ").append(ticks);
			// The bracketed number counts the runs left until the next 5- or 10-second average.
			mSb.append("\nFP5S: ").append(elapsedTicks5).append("   ("+(5-secondsCounter5)+")");
			mSb.append("\nFP10S: ").append(elapsedTicks10).append("   ("+(10-secondsCounter10)+")");
			mMainHandler.postDelayed(mRunUpdateText, UPDATE_DELAY);
		}

	};

	private Paint mTextPaint;
	private int mPaddingLeft;
	private int mPaddingTop;

	private Handler mMainHandler;

	private int mTickCounter = 0;
	private long mMeasureTime;
	private float elapsedTicks5;
	private float counter5;
	private int secondsCounter5;
	private float elapsedTicks10;
	private float counter10;
	private int secondsCounter10;

	private StringBuilder mSb = new StringBuilder();

	public ToolFPSCounter(Context ctx) {
		mPaddingLeft = UIProperties.dipToPix(PADDING_LEFT_DIP);
		mPaddingTop = UIProperties.dipToPix(PADDING_TOP_DIP);
		mMainHandler = new Handler( /* UI Thread */Looper.getMainLooper());
		mMeasureTime = AnimationUtils.currentAnimationTimeMillis();
		// The first update fires one second after construction; until then draw paints empty text.
		mMainHandler.postDelayed(mRunUpdateText, UPDATE_DELAY);

		mTextPaint = new Paint();
		mTextPaint.setTextSize(14F);
		mTextPaint.setColor(Color.GREEN);
	}

	public void tick() {
		mTickCounter++;
	}

	public void draw(Canvas canvas) {
		canvas.drawText(mSb.toString(), mPaddingLeft, mPaddingTop, mTextPaint);
	}
}
