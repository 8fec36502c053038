package de.brilaro.cewe.applib.core.ui.task.assistent;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.android.core.ui.UIProperties;

/**
 * Base frame for assistant screens; holds the listener that moves on to the next step and the
 * padding subclasses use between tiles.
 */
public abstract class AS_Basic extends FrameLayout {

    protected IListernerAssistent mListernerAssistent;

    protected int mPaddingBetweenTiles = UIProperties.GetPadding();


    public interface IListernerAssistent{
        void goToNext(View view);
    }

    public AS_Basic(Context context) {
        super(context);
    }

    /**
     * This onTouch will be called just when the view is enabled
     *
     * @param ev
     *            current event
     *
     * @return true if it was handled for any of the childs, otherwise false
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A disabled assistant view swallows nothing and passes no touches to its children, so the
        // whole subtree becomes inert while disabled.
        if (!isEnabled()) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Sets the listernerAssistent.
     *
     * @param pListernerAssistent
     *            the mListernerAssistent to set
     */
    public void setListernerAssistent(final IListernerAssistent pListernerAssistent) {
        mListernerAssistent = pListernerAssistent;
    }
}
