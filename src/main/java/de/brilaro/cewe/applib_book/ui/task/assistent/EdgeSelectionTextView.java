/*
 * Text view that, while selected, paints a filled triangle in its lower right corner with a white
 * check icon over it. Every constructor runs init, which turns the check vector into a bitmap once
 * and prepares the paints, so onDraw only sets rectangles and draws. Selection comes from the
 * standard view selected flag, and the marker is drawn after the text so it sits on top.
 */
package de.brilaro.cewe.applib_book.ui.task.assistent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import de.brilaro.cewe.applib.book.R;

public class EdgeSelectionTextView extends AppCompatTextView{

    private Bitmap blueCheckEdge;
    private Paint mCheckPaint;
    private Paint mTrianglePaint;
    private Path mTriangle;
    private Rect mDstRect;
    private Rect mSrcRect;

    public EdgeSelectionTextView(Context context) {
        super(context);
        init();
    }

    public EdgeSelectionTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EdgeSelectionTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        // Clears the skip-drawing flag so the framework calls onDraw for this view.
        setWillNotDraw(false);
        blueCheckEdge = getBitmapFromVectorDrawable(getContext(), R.drawable.ico_common_check);
        mCheckPaint = new Paint();
        mCheckPaint.setAntiAlias(true);
        mCheckPaint.setFilterBitmap(true);
        mTrianglePaint = new Paint();
        mTrianglePaint.setAntiAlias(true);
        mTrianglePaint.setFilterBitmap(true);
        mTrianglePaint.setColor(getContext().getResources().getColor(R.color.filepicker_selection_counter_color));
        mTrianglePaint.setStyle(Paint.Style.FILL);
        mDstRect = new Rect();
        mSrcRect = new Rect();
    }

    private Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // Before Lollipop the drawable is wrapped for tint support and mutated, so the white tint
        // does not change other users of the same drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = (DrawableCompat.wrap(drawable)).mutate();
        }

        DrawableCompat.setTint(drawable, context.getResources().getColor(R.color.white));

        // The bitmap takes the drawable's intrinsic pixel size; the destination rect in onDraw
        // scales it into the corner.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isSelected() && blueCheckEdge != null) {
            // Marker size comes from the measured height: a height of 100 gives a half-height of
            // 50 and a width of (50/5)*6 = 60, with integer division dropping the remainder first.
            int height = getMeasuredHeight() / 2;
            int width = ((height / 5)) * 6;
            if (mTriangle == null){
                mTriangle = new Path();
                mTriangle.moveTo(getMeasuredWidth() - width, getMeasuredHeight());
                mTriangle.lineTo(getMeasuredWidth(), height);
                mTriangle.lineTo(getMeasuredWidth(), getMeasuredHeight());
                mTriangle.lineTo(getMeasuredWidth() - width, getMeasuredHeight());
            }

            canvas.drawPath(mTriangle, mTrianglePaint);

            mSrcRect.set(0,0,blueCheckEdge.getWidth(), blueCheckEdge.getHeight());
            // The check icon fills a corner box of width/1.5 by height/1.5; with width 60 and
            // half-height 50 on a 200 by 100 view, that box runs from left 160 and top 67 to the
            // bottom right corner.
            mDstRect.set(getMeasuredWidth() - ((int)((width/1.5f))), getMeasuredHeight() - ((int) (height/1.5f)), getMeasuredWidth(), getMeasuredHeight());

            canvas.drawBitmap(blueCheckEdge, mSrcRect,mDstRect, mCheckPaint);
        }
    }
}
