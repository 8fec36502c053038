package de.brilaro.android.views.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;

/**
 * Shows the colour being picked as a filled square with a frame in the text colour.
 */
public class NewCurrentColorView extends View {
    private final Paint mFill = new Paint();
    private final Paint mFrame = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mColor;

    public NewCurrentColorView(Context context, int color, int textColor) {
        super(context);
        mColor = color;
        mFrame.setStyle(Paint.Style.STROKE);
        mFrame.setStrokeWidth(UIProperties.dipToPix(1));
        mFrame.setColor(textColor);
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = UIProperties.dipToPix(48);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mFill.setColor(mColor);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mFill);
        canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, mFrame);
    }
}
