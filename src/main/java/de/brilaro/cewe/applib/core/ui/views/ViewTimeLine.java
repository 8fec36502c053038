/*
 * Draws a horizontal timeline bar across the view's width, with evenly spaced dots, optional
 * titles above them and a progress overlay that animates from dot to dot. setDots must supply the
 * title resource ids before the first draw. onDraw recomputes the dot layout when needed, steps
 * the progress animation, then paints the background bar, the progress bar and the titles in that
 * order. Dot positions live in mEdgeSpace and mSpaceDots and are shared by all drawing methods.
 * The progress is a fraction of the width, carried as the alpha value of an AnimationAlpha.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

import de.brilaro.android.core.ui.Tileable;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.animation.AnimationAlpha;
import de.brilaro.cewe.applib.core.R;

/**
 * TimeLine bar with titled dots and an animated progress.
 */
public class ViewTimeLine extends View {

	/**
	 * String resource ids of the dot titles, one per dot; read on every layout and title draw.
	 */
	private int[]              mDots;
	private float              mTextSize;
	private Paint              mPaint = new Paint();
	private Paint              mFilterPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * Right edge of the progress as a fraction of the view width, read from the animation each
	 * frame; 0.5 on a 600 px view fills up to x = 300.
	 */
	private float              mProgress; 
	boolean                    mFirstTime = true; 
	/**
	 * mFirstTime forces the first draw to compute the layout. mChangeSettings is set by onMeasure
	 * on later passes and is cleared only in cutDotProgress, so onDraw recomputes the layout on
	 * every draw until a partly filled dot is drawn.
	 */
	boolean                    mChangeSettings = false;
	boolean                    mProgressSmoothlyChange;
	/**
	 * Target dot index, starting at 1; set by setProgressSmoothly and turned into a width fraction
	 * in onDraw.
	 */
	int                        mI;
	private int                mPadding;
	private boolean            mWriteDots;
	/**
	 * Distance from the left edge to the first dot's centre; mSpaceDots is the distance between
	 * neighbouring dot centres.
	 */
	int                        mEdgeSpace;
	int                        mSpaceDots;
	private boolean            isLandscapeMode;
	private Bitmap             mBmLeft;
	private Bitmap             mBmLeftProgress;
	private Bitmap             mBmMiddle;
	private Bitmap             mBmMiddleProgress;
	private Bitmap             mBmDot;
	private Bitmap             mBmDotProgress;
	private Bitmap             mBmRight;
	private Bitmap             mBmRightProgress;
	/**
	 * Scaled copy of the progress dot, kept for drawing partly filled dots.
	 */
	private Bitmap 			   mTmpCutDot;
	
	/**
	 * Reused for every animation sample taken in onDraw.
	 */
	private Transformation     mAnimTransf = new Transformation();
	private AnimationAlpha     mAnimation;

	public ViewTimeLine(Context context) {
		super(context);
		// The animation's alpha values serve as progress fractions; onDraw replaces both end
		// values when a new target arrives.
		mAnimation = new AnimationAlpha(0, 0);
		mAnimation.setDuration(UIProperties.GetAnimationDuration());
		mAnimation.setInterpolator(new DecelerateInterpolator());
		float		textSize;
		
		mBmLeft = BitmapFactory.decodeResource(getResources(), R.drawable.global_timeline_left);
		mBmLeftProgress =  BitmapFactory.decodeResource(getResources(), R.drawable.global_timeline_left_progress);
		mBmMiddle =  BitmapFactory.decodeResource(getResources(), R.drawable.global_timeline_middle);
	    mBmMiddleProgress = BitmapFactory.decodeResource(getResources(), R.drawable.global_timeline_middle_progress);
		mBmDot =  BitmapFactory.decodeResource(getResources(), R.drawable.global_timeline_dot);
		mBmDotProgress = BitmapFactory.decodeResource(getResources(), R.drawable.global_timeline_dot_progress);
		mBmRight = BitmapFactory.decodeResource(getResources(), R.drawable.global_timeline_right);
		mBmRightProgress = BitmapFactory.decodeResource(getResources(), R.drawable.global_timeline_right_progress);
		mPaint.setColor(Color.BLACK);
		// Title size in dip: 10 on smartphones, 12 on tablets, 14 otherwise. It is converted to
		// pixels here but only applied to mPaint in onMeasure.
		textSize = UIProperties.IsScreenSmarphone() ? 10 : UIProperties.IsScreenTablet() ? 12 : 14;
		mTextSize = UIProperties.dipToPix(textSize);
		mPaint.setAntiAlias(true);
		mPadding = UIProperties.dipToPix(0);
	}
	
	/**
	 * Returns false if more than one dot title is wider than the space between two dots.
	 */
	private boolean shallWriteDots(int width) {
		// Counts titles wider than the gap between dot centres. One such title is tolerated; the
		// second makes the method return false, and then no titles are drawn. mSpaceDots and the
		// paint's text size must already be set, which onDraw and onMeasure do first.
		boolean twoValuedCapital = false;
		
		for (int i : mDots) {
			String text = getResources().getString(i);
			if (mPaint.measureText(text) > mSpaceDots) {
				if (twoValuedCapital)
					return false;
				twoValuedCapital = true;
			}
		}
		return true;
	}

	/**
	 * @param dots - string resource ids of the dot titles
	 */
	public void setDots(int[] dots) {
		mDots = dots;
	}

	/**
	 * Description: change this colour, when you change your background 
	 * @param color the text colour
	 */
	public void setTextColor(int color) {
		mPaint.setColor(color);
	}

	/**
	 * Description: set the position to which the bar shall animate to.
	 * @param index - number of the tab to which the bar shall animate to, 
	 * starting with 1 - mDot.length  
	 */
	public void setProgressSmoothly(int index) {
		// Only the index is stored, because the pixel target depends on the layout; onDraw
		// converts it on the next frame.
		mI = index;
		mProgressSmoothlyChange = true;
		invalidate();
	}
	
	public int getProgressIndex() {
		return mI;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Worked example, width 600 with 3 dots: spaces = 150, mEdgeSpace = 75 and mSpaceDots =
		// 450 / 2 = 225. Dot centres fall at 75, 300 and 525, leaving 75 px on each side.
		if (mFirstTime || mChangeSettings) {
			mFirstTime = false;
			int spaces = getWidth() / (mDots.length + 1);
			mEdgeSpace = spaces / 2;
			mSpaceDots = (getWidth() - spaces) / (mDots.length - 1);
			mWriteDots = shallWriteDots(getWidth());
		}

		if (mProgressSmoothlyChange) {
			// Fraction of the width at the target dot's centre; with the layout above, index 2
			// gives (75 + 225) / 600 = 0.5.
			float newProgress = (mEdgeSpace + (mSpaceDots * (mI - 1))) / (float) getWidth();
			// Samples the animation at the current time, so the new run starts from the value
			// shown now. A new target can therefore interrupt a running animation without a jump.
			mAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mAnimTransf);
			mAnimation.set(mAnimTransf.getAlpha(), newProgress);
			mAnimation.start();
			mProgressSmoothlyChange = false;
			invalidate();
		}
		// While the animation runs, each frame takes its alpha as the progress and requests
		// another frame, so drawing repeats until the animation ends.
		if (!mAnimation.hasEnded()) {
			mAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mAnimTransf);
			mProgress = mAnimTransf.getAlpha();
			invalidate();
		}

		// The progress is painted over the background, and the titles over both.
		drawBackground(canvas);
		drawProgress(canvas);
		if (mWriteDots)
			drawTitleDot(canvas);
	}

	/**
	 * Draws the title of each dot centered above it.
	 * @param canvas
	 */
	private void drawTitleDot(Canvas canvas) {
		int i = 0;
		// Title baseline is a sixth of the height plus a third of the text size: height 60 and
		// text size 12 give y = 10 + 4 = 14. That is above the bar, which starts at a third of the
		// height when titles are shown.
		int offset = getHeight() / 3;
		offset = offset / 2;
		
		int centerBarToTextCenter = (int) (offset + (mPaint.getTextSize() / 3));

		for (int d : mDots) {
			String text = getResources().getString(d);
			// Left x of the text, so that it is centred on dot i's centre.
			float textXCenter = mEdgeSpace + (i * mSpaceDots) - (mPaint.measureText(text) / 2);
			canvas.drawText(text, textXCenter, centerBarToTextCenter, mPaint);
			i++;
		}
	}

	private static int multipleWithScale(int value, float scale) {
		return Math.round(value * scale);
	}
	/**
	 * Calculate the scale beforehand and pass this value to every single drawing method, to
	 * position every single element in the right place. 
	 * 
	 * @param canvas
	 */
	private void drawBackground(Canvas canvas) {
		// Without titles the bar starts at a tenth of the height, and the reference height counts
		// that gap twice. With titles it starts at a third. Height 60 and a 20 px dot give scale
		// 60 / 32 = 1.875 without titles and 60 / 40 = 1.5 with them.
		int linePositionYAxis, rectHeightWithoutText, lineHeightWithText;
		if(!mWriteDots) {
			
			linePositionYAxis = getHeight() / 10;
			rectHeightWithoutText = getHeight() - mPadding;
			lineHeightWithText = ((linePositionYAxis * 2) + mBmDot.getHeight());
		} else {
			linePositionYAxis = getHeight() / 3;
			rectHeightWithoutText = getHeight() - mPadding;
			lineHeightWithText = linePositionYAxis + mBmDot.getHeight() ;
		}
		
		float scale = rectHeightWithoutText / ((float)lineHeightWithText);
		canvas.save();
		
		int left = 0;
		// Scaled width of the left cap, which starts at x = 0.
		int right = multipleWithScale(mBmLeft.getWidth(), scale);
		
		Tileable.stretchHorStretchVer(mBmLeft, canvas, left, linePositionYAxis, left + right, linePositionYAxis + multipleWithScale(mBmLeft.getHeight(), scale), mFilterPaint);
		
		left = right;
		// The middle piece ends at the first dot's left edge, half a dot width left of its centre.
		right = mEdgeSpace - multipleWithScale((mBmDot.getWidth() / 2), scale);
		Tileable.stretchHorStretchVer(mBmMiddle, canvas, left, linePositionYAxis, right, linePositionYAxis + multipleWithScale(mBmMiddle.getHeight(), scale), mFilterPaint);

		// Each pass draws one dot, then the middle piece up to the next dot's left edge. After the
		// last dot, the piece runs mEdgeSpace minus one scaled dot width past the dot's right
		// edge.
		for (int i = 0; i < mDots.length; i++) {
			left = right;
			right += multipleWithScale(mBmDot.getWidth(), scale);
			Tileable.stretchHorStretchVer(mBmDot, canvas, left, linePositionYAxis, right, linePositionYAxis + multipleWithScale((mBmDot.getHeight()), scale), mFilterPaint);
			
			left += multipleWithScale((mBmDot.getWidth()), scale);
			
			//there isn't any space after the last dot
			if (i < (mDots.length - 1)) 
				right = left + mSpaceDots - multipleWithScale(mBmDot.getWidth(), scale);
			else
				right = left +  mEdgeSpace - multipleWithScale((mBmDot.getWidth()), scale);
			Tileable.stretchHorStretchVer(mBmMiddle, canvas, left, linePositionYAxis, right, linePositionYAxis + multipleWithScale(mBmMiddle.getHeight(), scale), mFilterPaint);
		}
		
		left = right;
		// Here right holds the cap's width, not an x coordinate.
		right =  multipleWithScale(mBmRight.getWidth(), scale);
		
		Tileable.stretchHorStretchVer(mBmRight, canvas, left, linePositionYAxis, left + right, linePositionYAxis + multipleWithScale(mBmRight.getHeight(), scale), mFilterPaint);
		canvas.restore();
	}

	/**
	 * Draws the progress part of the bar up to the current progress.
	 * @param canvas
	 */
	private void drawProgress(Canvas canvas) {
		int linePositionYAxis, rectHeightWithoutText, lineHeightWithText;
		if(!mWriteDots) {
			linePositionYAxis = getHeight() / 10;
			rectHeightWithoutText = getHeight() - mPadding;
			lineHeightWithText = ((linePositionYAxis * 2) + mBmDot.getHeight());
		} else {
			linePositionYAxis = getHeight() / 3;
			rectHeightWithoutText = getHeight() - mPadding;
			lineHeightWithText = linePositionYAxis + mBmDot.getHeight() ;
		}
		float scale = rectHeightWithoutText / ((float)lineHeightWithText);
		
		canvas.save();
		
		int left = 0;
		int right = multipleWithScale(mBmLeft.getWidth(), scale);
		// Progress edge in pixels, e.g. 0.5 * 600 = 300.
		float progressRightEdge = getWidth() * mProgress;
		
		// Nothing is drawn until the progress edge passes the unscaled width of the left progress
		// cap.
		if(progressRightEdge > mBmLeftProgress.getWidth()) {
			Tileable.stretchHorStretchVer(mBmLeftProgress, canvas, left, linePositionYAxis, left + right, linePositionYAxis + multipleWithScale(mBmLeftProgress.getHeight(), scale), mFilterPaint);
			
			left = right;
			right = mEdgeSpace - multipleWithScale((mBmDot.getWidth() / 2), scale);
			
			// If the edge has not reached the first dot, the else branch draws only a middle piece
			// clipped at the edge.
			if (progressRightEdge > right) {
				Tileable.stretchHorStretchVer(mBmMiddleProgress, canvas, left, linePositionYAxis, right, linePositionYAxis + multipleWithScale(mBmMiddle.getHeight(), scale), mFilterPaint);
		        for (int i = 0; i < mDots.length; i++) {
		        	left = right;
		        	// A dot is drawn whole only when the edge is past its scaled right side.
		        	// Otherwise cutDotProgress draws the covered part and drawing stops.
		        	if (progressRightEdge > left + multipleWithScale(mBmDotProgress.getWidth(), scale)) {
		        		Tileable.stretchHorStretchVer(mBmDotProgress, canvas, left, linePositionYAxis, left + multipleWithScale(mBmDotProgress.getWidth(), scale), linePositionYAxis + multipleWithScale(mBmDotProgress.getHeight(), scale), mFilterPaint);
		        		left += multipleWithScale(mBmDotProgress.getWidth(), scale);
		        		//there isn't any space after the last dot
		        		if (i < (mDots.length - 1)) 
		        			right = left + mSpaceDots - multipleWithScale(mBmDotProgress.getWidth(), scale);
		        		else
		        			right = left + mEdgeSpace - multipleWithScale(mBmDotProgress.getWidth(), scale);
		        		// The gap after a dot is filled fully, or clipped at the progress edge; in
		        		// the clipped case later dots and the right cap are skipped.
		        		if (progressRightEdge > right) {
		        			Tileable.stretchHorStretchVer(mBmMiddleProgress, canvas, left, linePositionYAxis, right, linePositionYAxis + multipleWithScale(mBmMiddleProgress.getHeight(), scale), mFilterPaint);
		        		} else {
			        		Tileable.stretchHorStretchVer(mBmMiddleProgress, canvas, left, linePositionYAxis, (int) progressRightEdge, linePositionYAxis + multipleWithScale(mBmMiddleProgress.getHeight(), scale), mFilterPaint);
			        		return;
			        	}
		        	} else {
		        		// cutWidth is at most the scaled dot width here, since the edge passed
		        		// this dot's left side but not its right side.
		        		cutDotProgress(canvas, left, linePositionYAxis, (int) (progressRightEdge - left), mBmDotProgress, scale);
		        		return;
		        	}
		        }
		        left = right;
		        right =  multipleWithScale(mBmRight.getWidth(), scale);
		        // The right cap is drawn only once the edge passes its left x.
		        if (progressRightEdge > left) {
		        	Tileable.stretchHorStretchVer(mBmRightProgress, canvas, left, linePositionYAxis, left + right, linePositionYAxis + multipleWithScale(mBmRightProgress.getHeight(), scale), mFilterPaint);
		        	canvas.restore();
		        }
			} else {
				Tileable.stretchHorStretchVer(mBmMiddleProgress, canvas, left, linePositionYAxis, (int)progressRightEdge, linePositionYAxis + multipleWithScale(mBmMiddle.getHeight(), scale), mFilterPaint);
			}
		}
	}	
	
	/**
	 * Draws the left part of the scaled dot up to the given width.
	 * @param canvas
	 * @param x start on x axis
	 * @param y start on y axis
	 * @param cutWidth width wished
	 * @param orig the original bitmap
	 * @param scale scale applied to the original bitmap
	 */
	private void cutDotProgress(Canvas canvas, int x, int y, int cutWidth, Bitmap orig, float scale) {
		// The scaled copy is rebuilt only when absent or after a re-measure. Clearing
		// mChangeSettings here also stops onDraw from recomputing the layout.
		if(mTmpCutDot == null || mChangeSettings) {
			mChangeSettings = false;
			mTmpCutDot = Bitmap.createScaledBitmap(orig, multipleWithScale(orig.getWidth(), scale), multipleWithScale(orig.getHeight(), scale), true);
		}

		// The source rectangle keeps the left cutWidth pixels of the cached dot. The destination
		// has the same size, so nothing is scaled again.
		canvas.drawBitmap(mTmpCutDot, new Rect(0, 0, cutWidth, mTmpCutDot.getHeight()), new Rect(x, y, cutWidth + x, y + mTmpCutDot.getHeight()) , mFilterPaint);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the offered sizes whatever the measure spec mode.
		int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
		// A re-measure after the first draw marks the layout and the cached dot as stale. Before
		// the first draw, onDraw computes the layout anyway.
		mChangeSettings = mFirstTime ? false : true;
		// The text size is applied here, before the next draw measures or paints titles.
		mPaint.setTextSize(mTextSize);
		
		setMeasuredDimension(desiredWidth, desiredHeight);
	}
}
