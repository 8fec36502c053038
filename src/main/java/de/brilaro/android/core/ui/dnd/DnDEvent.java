package de.brilaro.android.core.ui.dnd;

import android.view.MotionEvent;

/**
 * The state of the running drag and drop, handed to the listeners. One instance per {@link DnDContext}, reset on every move.
 */
public class DnDEvent {
    public static final int STATE_NONE = 0;
    public static final int STATE_DRAG = 1;
    public static final int STATE_ACCEPTED = 2;
    public static final int STATE_COMPLETED = 3;
    public static final int STATE_REJECTED = 4;

    private final DnDContext mContext;
    private MotionEvent mMotionEvent;
    private Transferable mTransferable;

    public DnDEvent(DnDContext context) {
        mContext = context;
    }

    void reset(MotionEvent motionEvent, Transferable transferable) {
        mMotionEvent = motionEvent;
        mTransferable = transferable;
    }

    public DnDContext getDnDContext() {
        return mContext;
    }

    public MotionEvent getMotionEvent() {
        return mMotionEvent;
    }

    public Transferable getTransferable() {
        return mTransferable;
    }

    public DragSource getSource() {
        return mContext.getCurrentDragSource();
    }

    public DropTarget getTarget() {
        return mContext.getCurrentDropTarget();
    }

    /**
     * Rejects the running drag: it ends without a drop.
     */
    public void rejectDrag() {
        mContext.reject();
    }

    public boolean wasDropSuccessful() {
        return mContext.wasCompletedSuccessful();
    }

    public int getCurrentDragState() {
        if (mContext.wasRejected()) return STATE_REJECTED;
        if (mContext.wasCompleted()) return STATE_COMPLETED;
        if (mContext.wasAccepted()) return STATE_ACCEPTED;
        if (mContext.isDragging()) return STATE_DRAG;
        return STATE_NONE;
    }
}
