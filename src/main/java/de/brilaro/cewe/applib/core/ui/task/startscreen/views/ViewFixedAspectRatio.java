package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.R;

/**
 * A view which sets a view height / width with fixed aspect ratio.
 * You can set which axis is fixed.
 */
public class ViewFixedAspectRatio extends FrameLayout {

    public static final int FIXED_AXIS_UNKNOWN = 0;
    public static final int FIXED_AXIS_WIDTH = 1;
    public static final int FIXED_AXIS_HEIGHT = 2;


    /** Width divided by height. */
    private float mAspectRatio;

    private int mFixedAxis;

    public ViewFixedAspectRatio(@NonNull final Context context) {
        this(context, null);
    }

    public ViewFixedAspectRatio(
            @NonNull final Context context,
            @Nullable final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewFixedAspectRatio(
            @NonNull final Context context,
            @Nullable final AttributeSet attrs,
            @AttrRes final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewFixedAspectRatio, 0, 0);

        try {
            // Defaults to 1 (square). Unlike setAspectRatio, a value from XML is not checked here,
            // so zero or a negative value can reach onMeasure.
            mAspectRatio = a.getFloat(R.styleable.ViewFixedAspectRatio_aspectRatio, 1f);
            mFixedAxis = a.getInteger(R.styleable.ViewFixedAspectRatio_fixedAxis, FIXED_AXIS_UNKNOWN);
        } finally {
            a.recycle();
        }

    }


    public float getAspectRatio() {
        return mAspectRatio;

    }

    /**
     * @param aspectRatio must be greater than 0.
     */
    public void setAspectRatio(float aspectRatio) {
        if(aspectRatio <= 0){
            throw new IllegalArgumentException(String.format("Aspect Ratio (%f) must not be zero or smaller.", aspectRatio));
        }
        this.mAspectRatio = aspectRatio;
        // requestLayout is needed because the measured size depends on the ratio; invalidate alone
        // would not resize the view.
        this.invalidate();
        this.requestLayout();
    }

    public int getFixedAxis() {
        return mFixedAxis;
    }

    /**
     * Takes any value without checking it; see onMeasure for how unknown values are treated.
     */
    public void setFixedAxis(final int fixedAxis) {
        mFixedAxis = fixedAxis;
        this.invalidate();
        this.requestLayout();
    }


    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int mw, mh;
        final float aspectRatio = mAspectRatio;
        // Both candidate sizes are worked out up front from the parent's sizes; with ratio 1.5,
        // width 300 and height 400 give mw = 600 and mh = 200.
        mw = (int) (heightSize * aspectRatio);
        mh = (int) (widthSize / aspectRatio);


        if(mFixedAxis != FIXED_AXIS_UNKNOWN){
            switch (mFixedAxis){
                case FIXED_AXIS_WIDTH:
                    if(widthMode != MeasureSpec.UNSPECIFIED){
                        super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mh, MeasureSpec.EXACTLY));
                        return;
                    }
                    // width is not determined, so fall back to the height.
                case FIXED_AXIS_HEIGHT:
                    if(heightMode != MeasureSpec.UNSPECIFIED){
                        super.onMeasure(MeasureSpec.makeMeasureSpec(mw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                        return;
                    }
                    // fixed axis is not determined, so continue as without a fixed axis.
                    break;
                // Any fixedAxis value other than the three constants keeps the parent's specs
                // unchanged and ignores the ratio.
                default:
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
            }
        }

        // parent has not determined properties.
        if(widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        } else {
            // parent has not determined height of "this" so we define it by aspect ratio and given width.
            if (heightMode == MeasureSpec.UNSPECIFIED) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mh, MeasureSpec.EXACTLY));
                return;
                // parent has not determined width of "this" so we define it by aspect ratio and given height.
            } else if (widthMode == MeasureSpec.UNSPECIFIED) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(mw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                return;
            } else {
                // if both are known decide which one fits best to parent.
                // use the full width if the resulting height fits, otherwise the full height.
                if (mh <= heightSize) {
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mh, MeasureSpec.EXACTLY));
                } else if (mw <= widthSize){
                    super.onMeasure(MeasureSpec.makeMeasureSpec(mw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                } else {
                    // Neither derived size fits, so the parent's specs are passed through and the
                    // ratio is not kept.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        }
    }
}
