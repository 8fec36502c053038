/*
 * Draws an icon centred above a text label whose width is capped and whose height is reserved for
 * a fixed number of lines. Touches and setPressed switch the label colour and draw a pressed icon
 * over the normal one; on release the pressed icon fades out over 250 ms through an alpha
 * animation polled in onDraw. For drag and drop it reports itself as not draggable, offers the
 * normal icon as its image and hides both icons while dragging is shown.
 */
package de.brilaro.android.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDAbleView;

/**
 * Composite view of a bitmap (referring to an icon) and a text view.
 */
@Deprecated
public class ViewIconTextFixedWidth extends ViewGroup implements DnDAbleView {

	private int mMinimumWidth;
	private final int mPaddingInner;
	protected Bitmap mIconEnabled;
	protected Bitmap mIconPressed;
	private TextView mText;
	private final int mMaxTextWidth;
	/**
	 * Label colours for the two states; setTextColor replaces both.
	 */
	private int mTextColorPressed = 0xffbd0000;
	private int mTextColorEnabled = 0xff000000;
	private AlphaAnimation mAnimPressed;
	private Transformation mTransformation;
	private Paint mPaintPressed;
	private boolean mPressed = false;
	/**
	 * Set by setKeepPressed to keep the pressed icon drawn whatever the touch state.
	 */
	private boolean mKeepPressed = false;
	private int mMaxTextLines = 1;
	private boolean mShowDragging = false;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The context.
	 * @param iconEnabled
	 *            The bitmap to display for unpressed state.
	 * @param iconPressed
	 *            The bitmap to display for pressed state.
	 * @param maxTextWidth
	 *            The maximum width of the text.
	 * @param maxTextLines
	 *            The maximum number of text lines.
	 */
	public ViewIconTextFixedWidth(Context context, Bitmap iconEnabled,
			Bitmap iconPressed, int maxTextWidth, int maxTextLines) {
		super(context);
		mIconEnabled = iconEnabled;
		mIconPressed = iconPressed;
		mMaxTextWidth = maxTextWidth;
		mPaddingInner = UIProperties.dipToPix(2);
		mMaxTextLines = maxTextLines;
		setWillNotDraw(false);

		mText = new TextView(context);
		mText.setTextSize(12);
		mText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		mText.setTextColor(mTextColorEnabled);
		mText.setMaxLines(maxTextLines);
		addView(mText);

		mTransformation = new Transformation();
		mPaintPressed = new Paint();

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A disabled view does not take the touch, so it is left for the parent.
		if (!isEnabled())
			return false;

		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			setPressedState(true);
		} else if (ev.getAction() == MotionEvent.ACTION_UP
				|| ev.getAction() == MotionEvent.ACTION_CANCEL) {
			setPressedState(false);
		}

		return super.onTouchEvent(ev);
	}




	public void setTextSize(float size) {
		mText.setTextSize(size);
	}

	public void setText(String text) {
		mText.setText(text);
	}

	public void setText(int resId) {
		mText.setText(resId);
	}

	public void setIcon(Bitmap enabled, Bitmap pressed) {
		mIconEnabled = enabled;
		mIconPressed = pressed;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int w = getWidth();
		int h = getHeight();

		int xCentered = w / 2;

		int s = mText.getMeasuredHeight();
		// Bottom of the icons: the top of the label, which onLayout places at the bottom edge,
		// minus the inner padding.
		int y = h - s - mPaddingInner;

		if (!mShowDragging) {

			canvas.drawBitmap(mIconEnabled, xCentered - mIconEnabled.getWidth() / 2, 
					y - mIconEnabled.getHeight(), null);

			// The pressed icon is drawn on top of the enabled one rather than in its place.
			if (isPressed() || mKeepPressed) {
				canvas.drawBitmap(mIconPressed, xCentered - mIconPressed.getWidth() / 2, 
						y - mIconPressed.getHeight(), null);
			} else {
				// After release the fading copy is drawn with the animation's current alpha, and
				// invalidate requests another frame until the animation ends.
				if (mAnimPressed != null && !mAnimPressed.hasEnded()) {
					mAnimPressed.getTransformation(
							AnimationUtils.currentAnimationTimeMillis(),
							mTransformation);
					mPaintPressed.setAlpha((int) mTransformation.getAlpha());
					canvas.drawBitmap(mIconPressed,
							xCentered - mIconPressed.getWidth() / 2, 
							y - mIconPressed.getHeight(),
							mPaintPressed);
					invalidate();
				}
			}
		}
	}

	public void setKeepPressed(boolean keepPressed) {
		mKeepPressed = keepPressed;
	}

	private void setPressedState(boolean pressed) {

		if (!pressed) {
			if (mPressed) {
				// A fade only starts on a change from pressed to released; the animation is built
				// once, then reset and restarted for each release.
				if (mAnimPressed == null) {
					// The animation's alpha runs from 255 to 0 and is cast straight to a Paint
					// alpha, so no scaling is applied.
					mAnimPressed = new AlphaAnimation(255, 0);
					mAnimPressed.setDuration(250);
				}
				mAnimPressed.reset();
				mAnimPressed.startNow();
			}
			mText.setTextColor(mTextColorEnabled);
			mPressed = false;
		} else {
			mText.setTextColor(mTextColorPressed);
			mPressed = true;
		}
		invalidate();
	}


	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		// Pressing from code also goes through setPressedState, so the colour changes and the fade
		// starts there too.
		setPressedState(pressed);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int h = getHeight();
		
		
		
		// Centres the label horizontally and puts its bottom on the view's bottom edge.
		int x = getWidth() / 2 - mText.getMeasuredWidth() / 2;

		mText.layout(x, h - mText.getMeasuredHeight(),
				x + mText.getMeasuredWidth(), h);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is capped at mMaxTextWidth and height fixed at line height times lines plus 0.2,
		// e.g. 20 px lines and 2 lines give 44 px.
		int wSpec = MeasureSpec.makeMeasureSpec(mMaxTextWidth, MeasureSpec.AT_MOST);
		//the more lines we request, more text can be stuffed into the label
		int hSpec = MeasureSpec.makeMeasureSpec((int) (mText.getLineHeight() * (mMaxTextLines + 0.2f) ),
				MeasureSpec.EXACTLY);
		mText.measure(wSpec, hSpec);

		// Own width is the widest of label, icon and minimum width; height stacks icon, inner
		// padding and label, so the enabled icon must be set before measuring.
		setMeasuredDimension(
				Math.max(
						Math.max(mText.getMeasuredWidth(),
								mIconEnabled.getWidth()), mMinimumWidth),
				mIconEnabled.getHeight() + mPaddingInner + mText
						.getMeasuredHeight());
	}

	@Override
	public void setMinimumWidth(int minWidth) {
		// Kept locally because onMeasure applies the minimum itself.
		mMinimumWidth = minWidth;
		super.setMinimumWidth(minWidth);
	}

	@Override
	public boolean isDragable() {
		// Not draggable; the other drag methods describe the enabled icon as the drag image, drawn
		// at the origin at its own size.
		return false;
	}
	
	
	@Override
	public void drawDnD(Canvas canvas) {
		canvas.drawBitmap(mIconEnabled, 0, 0, null);
	}

	@Override
	public int getDnDWidth() {
		return mIconEnabled.getWidth();
	}

	@Override
	public int getDnDHeight() {
		return mIconEnabled.getHeight();
	}

	public void setTextColor(int textColorEnabled, int textColorPressed) {
		mText.setTextColor(textColorEnabled);
		mTextColorEnabled = textColorEnabled;
		mTextColorPressed = textColorPressed;

	}

	@Override
	public void setDraggingVisible(boolean enabled) {
		if (enabled == mShowDragging)
			return;
		// While dragging is shown, onDraw skips both icons; the label is a child view and still
		// draws.
		mShowDragging = enabled;
		invalidate();
	}
	
	@Override
	@SuppressLint("NewApi")
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// View alpha exists from Honeycomb on, so older versions show no dimming when disabled.
		if(API.isHoneycomb()) {
			setAlpha(enabled ? 1f : 0.25f);
		}
	}

}
