package de.brilaro.android.core.ui.dnd;

import android.content.Context;
import android.view.View;

/**
 * The view shown under the finger while dragging; it reacts to the states of the drag.
 */
public abstract class DnDView extends View {
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_ENTER = 1;
    public static final int STATUS_SUCCESS = 2;
    public static final int STATUS_ERROR_AFTER_DROP = 3;

    protected int mState = STATUS_NORMAL;

    public DnDView(Context context) {
        super(context);
    }

    public abstract void switchState(int newState, boolean animated);
}
