package de.brilaro.android.views.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.android.core.ui.UIProperties;

/**
 * A row of the recently used colours; tapping one picks it. The current colour is shown first.
 */
public class FavoriteColorsListView extends View {
    public interface FavColorListener {
        void setColor(int position, int color);

        int getCurrentColor();

        void setCurrentColorViewVisibility(int visibility);
    }

    private final RecentColorController mController;
    private final FavColorListener mListener;
    private final Paint mPaint = new Paint();
    private final Paint mFrame = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Integer> mColors = new ArrayList<>();
    private int mCurrent;

    public FavoriteColorsListView(Context context, RecentColorController controller, FavColorListener listener) {
        super(context);
        mController = controller;
        mListener = listener;
        mFrame.setStyle(Paint.Style.STROKE);
        mFrame.setColor(Color.GRAY);
        mCurrent = listener != null ? listener.getCurrentColor() : Color.BLACK;
        reload();
    }

    private void reload() {
        mColors.clear();
        if (mController != null) {
            mColors.addAll(mController.getRecentColors());
        }
    }

    /**
     * Shows the colour as the current one.
     */
    public void updateColors(int currentColor) {
        mCurrent = currentColor;
        reload();
        invalidate();
    }

    private int cell() {
        return UIProperties.dipToPix(32);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int c = cell();
        int w = resolveSize(c * Math.max(1, mColors.size() + 1) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        setMeasuredDimension(w, resolveSize(c + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        int index = (int) ((event.getX() - getPaddingLeft()) / cell()) - 1;
        if (index >= 0 && index < mColors.size() && mListener != null) {
            mListener.setColor(index, mColors.get(index));
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int c = cell();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        mPaint.setColor(mCurrent);
        canvas.drawRect(x, y, x + c - 2, y + c - 2, mPaint);
        canvas.drawRect(x, y, x + c - 2, y + c - 2, mFrame);
        for (int color : mColors) {
            x += c;
            mPaint.setColor(color);
            canvas.drawRect(x, y, x + c - 2, y + c - 2, mPaint);
            canvas.drawRect(x, y, x + c - 2, y + c - 2, mFrame);
        }
    }
}
