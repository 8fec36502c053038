/*
 * Adapts an Android View to the drag-and-drop API as a drag source. Drags start either from the
 * touch-down listener that DnDContext.registerDragSource installs through addOnTouchListener, or,
 * when the view implements DnDDragStartable, from that view's own callback. movedOver hit-tests
 * the raw touch point against the view's on-screen rectangle with hysteresis. The first contact
 * must land inside a rectangle shrunk by the active region, while later moves count inside one
 * grown by it. destroy unhooks both listeners and releases the view.
 */
package de.brilaro.android.core.ui.dnd;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.core.graphics.RectF;

/**
 *
 * This class provides a unified dnd interface for listeners on android views.
 * It can be seen as a drop and drag view for the dnd-API <br>
 *
 *
 */
public abstract class DnDViewWrapper extends DnDWrapper {

    private View _view;

    /**
     * Counts consecutive movedOver calls, and is reset to 0 on a miss.
     */
    private int _dndActivity;


    /**
     * With a threshold of 1, only the first call of a run uses the shrunk rectangle.
     */
    private static final int DND_ACTIVITY_THRESHOLD = 1;
    /**
     * Margin in pixels, converted once from the dip value given to the constructor.
     */
    private final int DND_ACTIVE_REGION;

    /**
     * Reused buffer for getLocationOnScreen, so no array is allocated on each move.
     */
    private int[] _absCoords = new int[2];

    private DnDDragStartable _dragStartable;

    /**
     * Forwards drag starts from a DnDDragStartable view into the context, with this wrapper as the
     * drag source.
     */
    private DnDOnDragStartListener mDndStartCB = new DnDOnDragStartListener() {

        @Override
        public void startAsDrag(MotionEvent event) {
            getDnDContext().startAsDrag(DnDViewWrapper.this, event);
        }
    };

    private boolean mOntouchSet;


    public DnDViewWrapper(View view, DnDContext dndCtx, boolean registerInDnDCtx, float pDragActiveRegionInDip) {
        super(dndCtx, registerInDnDCtx);
        _view = view;

        DND_ACTIVE_REGION = UIProperties.dipToPix(pDragActiveRegionInDip);

        if (_view instanceof DnDDragStartable) {
            _dragStartable = (DnDDragStartable)view;
            _dragStartable.registerOnDragStartListener(mDndStartCB);
        }

        if (registerInDnDCtx) {
            getDnDContext().registerDragSource(this);
        }
    }


    public void destroy() {
        if (_dragStartable != null) {
            _dragStartable.unRegisterOnDragStartListener(mDndStartCB);
            _dragStartable = null;
        }

        // Clears the touch listener only if this wrapper installed one through addOnTouchListener.
        if (mOntouchSet && _view != null) {
            _view.setOnTouchListener(null);
        }

        _view = null;
    }


    /**
     * The dwd parameter is not used; the rectangle always comes from the wrapped view.
     */
    protected void getHitRectOnScreen(View dwd, RectF rectOut) {
        _view.getLocationOnScreen(_absCoords);

        rectOut.left = _absCoords[0];
        rectOut.top = _absCoords[1];
        rectOut.right = _absCoords[0] + _view.getWidth();
        rectOut.bottom = _absCoords[1] + _view.getHeight();
    }


    @Override
    public boolean movedOver(MotionEvent p_Event) {
        _dndActivity++;

        // Refreshes the screen size on every call, so the clamp below uses the current display
        // metrics.
        onConfigChanged();

        RectF hitRectOnScreen = new RectF();
        getHitRectOnScreen(_view, hitRectOnScreen);

        // on first contact the hit region shrinks, afterwards it grows (hysteresis)
        if (_dndActivity <= DND_ACTIVITY_THRESHOLD) {
            hitRectOnScreen.left += DND_ACTIVE_REGION;
            hitRectOnScreen.top += DND_ACTIVE_REGION;
            hitRectOnScreen.right -= DND_ACTIVE_REGION;
            hitRectOnScreen.bottom -= DND_ACTIVE_REGION;
        } else {
            hitRectOnScreen.left -= DND_ACTIVE_REGION;
            hitRectOnScreen.top -= DND_ACTIVE_REGION;
            hitRectOnScreen.right += DND_ACTIVE_REGION;
            hitRectOnScreen.bottom += DND_ACTIVE_REGION;
        }

        // Raw screen coordinates are clamped into the range 0 to the screen size before the hit
        // test.
        float x = Math.min(Math.max(0, p_Event.getRawX()), _screenWidth);
        float y = Math.min(Math.max(0, p_Event.getRawY()), _screenHeight);

        // Example: a 100x100 view at screen (0,0) with a 10 px region first hits only for x and y
        // in 10..90; after that, moves count anywhere in -10..110.
        boolean hit = hitRectOnScreen.left <= x && hitRectOnScreen.right >= x &&
                hitRectOnScreen.top <= y && hitRectOnScreen.bottom >= y;

        // A miss restarts the count, so re-entering the view again needs the shrunk rectangle.
        if (!hit) {
            _dndActivity = 0;
        }

        return hit;
    }


    /**
     * Records the install so destroy can remove the listener; once destroy has released the view,
     * the call does nothing.
     */
    @Override
    public void addOnTouchListener(View.OnTouchListener listener) {
        if (_view == null) {
            return;
        }

        mOntouchSet = true;
        _view.setOnTouchListener(listener);
    }


    /**
     * Stores the sizes into the inherited _screenHeight and _screenWidth fields that movedOver
     * clamps against.
     */
    @Override
    public void onConfigChanged() {
        final Resources displaymetrics = _view.getContext().getResources();
        _screenHeight = displaymetrics.getDisplayMetrics().heightPixels;
        _screenWidth = displaymetrics.getDisplayMetrics().widthPixels;
    }
}
