package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ImageViewCompat;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.RippleUtil;
import de.brilaro.cewe.applib.core.R;

/**
 * Icon of a shopping cart consisting of a cart with the number of items written on top of it.
 */
public class ViewIconShoppingCart extends AppCompatImageView {

    private Paint mTextPaint = new Paint();
    private Rect mTextRect = new Rect();
    private String mText = "";

    /**
     * Text center as a fraction of the padded content area, placing the count over the cart body.
     */
    private float mTextPercentCenterX = 0.5625f;
    private float mTextPercentCenterY = 0.4675f;

    public ViewIconShoppingCart(Context context) {
        this(context, null);
    }

    public ViewIconShoppingCart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewIconShoppingCart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        int paddingHorizontal = UIProperties.dipToPix(12);
        int paddingVertical = UIProperties.dipToPix(6);
        setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

        ColorStateList colorStateList = AppCompatResources.getColorStateList(context,
                R.color.actionbar_icon_color);

        ImageViewCompat.setImageTintList(this, colorStateList);
        setImageResource(R.drawable.global_icon_cart);
        setBackground(RippleUtil.getAdaptiveRippleDrawable(getContext(), Color.WHITE));
        setAdjustViewBounds(true);

        // The text takes the enabled tint once, so it does not follow later theme or state
        // changes.
        mTextPaint.setColor(colorStateList.getColorForState(ENABLED_STATE_SET,
                colorStateList.getDefaultColor()));
        mTextPaint.setTextSize(UIProperties.dipToPix(10));
    }

    /**
     * Sets the number of items written on top of the actual icon as well as enables/disables this
     * view.
     *
     * The view will be disabled in case of 0 items and enabled in all other cases.
     *
     * @param amount Number of items within the shopping cart.
     */
    public void setNumberOfItems(int amount) {
        mText = "" + amount;
        // A count of zero or less disables the view, and onDraw then shows no number.
        setEnabled(amount > 0);
        // setEnabled redraws only when the state changes; a new count is drawn either way.
        invalidate();
    }

    /**
     * Draws text centered at the given position.
     *
     * @param canvas   Canvas to draw on.
     * @param paint    Paint instance describing the text drawing.
     * @param r        Temporary rectangle object required for text measurement. Shared instance to
     *                 avoid creation of a lot of garbage if the method is called often. The previous
     *                 value of the object will be overwritten and has therefore no relevance.
     * @param centerX  Center x-coordinate of the text.
     * @param centerY  Center y-coordinate of the text.
     * @param text     Text to draw.
     */
    private static void drawTextCentered(Canvas canvas, Paint paint, Rect r, float centerX,
            float centerY, String text) {
        paint.getTextBounds(text, 0, text.length(), r);
        // Subtracting the bounds' left and bottom offsets centers the glyphs themselves rather
        // than the baseline origin. For a 10×8 box this gives x = cx − 5 − left and y = cy + 4 −
        // bottom.
        canvas.drawText(text, centerX - r.width() / 2f - r.left,
                centerY + r.height() / 2f - r.bottom, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isEnabled()) {
            // Uses the canvas size as the view size. The result is wrong if the canvas is larger
            // than the view, for example a shared layer.
            int remainingWidth = canvas.getWidth() - getPaddingLeft() - getPaddingRight();
            int remainingHeight = canvas.getHeight() - getPaddingTop() - getPaddingBottom();
            int centerX = getPaddingLeft() + (int) (remainingWidth * mTextPercentCenterX);
            int centerY = getPaddingTop() + (int) (remainingHeight * mTextPercentCenterY);
            drawTextCentered(canvas, mTextPaint, mTextRect, centerX, centerY, mText);
        }
    }
}
