package de.brilaro.android.core.ui.dnd;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.core.log.Log;

import java.util.ArrayList;

/**
 * This class represents the drag-and-drop context.<br>
 *
 * On the android-architecture the desktop is our "topmost" view in the MainActivity.<br>
 * We consider the desktop as the app-specific desktop, not the $OS desktop.
 *
 */
public class DnDContext {

    /**
     * If set, a drag start is ignored while another drag is still pending.
     * Keep this disabled; a pending drag is reset instead.
     */
    private final static boolean IGNORE_SUBSEQUENT_DRAGSTARTS = false;
    private DragSource mCurrentDragSource;
    private ArrayList<DragSource> mDragSources;
    private DnDEvent mEvent;
    private Transferable mCurrentTransferable;

    private boolean mCompleted;
    private boolean mCompletedSuccess;
    private boolean mAccepted;
    private boolean mDragStarted;
    private boolean mRejected;

    private ExportHandler mCurrentExportHandler;
    private DropTarget mCurrentDropTarget;

    private ArrayList<DropTarget> mDragTargets;

    public DnDContext() {
        mDragSources = new ArrayList<DragSource>();
        mDragTargets = new ArrayList<DropTarget>();
        mEvent = new DnDEvent(this);
    }

    /**
     * Draws the preview of the current drag source, if a drag is running.
     */
    public void dispatchDnDPreviewDraw(Canvas canvas) {
        // The preview is drawn only while a drag source is set, a motion event is known and the
        // drop has not finished.
        if (mCurrentDragSource != null && mEvent.getMotionEvent() != null && !mCompleted) {
            mCurrentDragSource.getPreviewRenderer().draw(canvas, mEvent);
        }
    }


    protected boolean wasAccepted() {
        return mAccepted;
    }


    protected boolean wasCompleted() {
        return mCompleted;
    }


    protected boolean wasCompletedSuccessful() {
        return mCompletedSuccess;
    }


    protected boolean wasRejected() {
        return mRejected;
    }

    /**
     * Use this to register drag-sources which may start drag and drop.<br>
     * @param dragSource
     */
    public void registerDragSource(final DragSource dragSource) {
        mDragSources.add(dragSource);

        dragSource.addOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent p_Event) {
                // Only the press starts a drag; every other action returns false so the view still
                // handles it.
                if (p_Event.getAction()==MotionEvent.ACTION_DOWN) {
                    startAsDrag(dragSource, p_Event);
                } else {
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * bypasses the prepared dragSources and starts immediately a drag operation.<br>
     * A dragsource has the knowledge what and how a drag may work.<br>
     * We still want to do all the drag-work at one place (this class), so it could be a better idea to
     * to wrap your sources as fake-dragsources without an dragstartlistener to call this method to get
     * the DnD also.
     *
     * @param src
     * @param p_FirstEvent
     *
     * @return if drag mode started
     */
    public boolean startAsDrag(final DragSource src, MotionEvent p_FirstEvent) {
        // With the flag off, a second start logs a warning and falls through to reset, dropping
        // the pending drag without any listener callbacks.
        if(mDragStarted){
            Log.w(getClass(), "a drag is already pending, startAsDrag again");
            if(IGNORE_SUBSEQUENT_DRAGSTARTS){
                return false;
            }
        }
        reset();

        final boolean canExport = src.canExport();
        if (canExport) {
            mCurrentExportHandler = src.getExportHandler();

            if (mCurrentExportHandler == null) {
                throw new IllegalStateException("The dragsource " + src + " wanted to export a drag but delievered a null-transferhandler.");
            }

            mCurrentDragSource = src;
            mCurrentTransferable = mCurrentExportHandler.createTransferable(mCurrentDragSource);

            // The event is filled before the null check, so the source listener sees the first
            // motion event and the transferable in dragStart.
            updateEvent(p_FirstEvent);
            if (mCurrentTransferable == null) {
                Log.w(getClass(), "WHAT? I should transfer a null-transferable, no way, cancelling...");
                // Reset also clears the source and handler set above, so isDragging reports false
                // after a refused start.
                reset();
                return false;
            }

            mCurrentDragSource.getDragSourceListener().dragStart(mEvent);
            // onTouch ignores all events until this flag is set, so it must follow a successful
            // dragStart.
            mDragStarted=true;
            return true;

        }else{
        	return false;
        }



    }

    public boolean isDragging() {
        return mCurrentDragSource != null;
    }

    /**
     * Use this to register drop-targets which may import a drag and drop.<br>
     * @param target
     */
    public void registerDropTarget(DropTarget target) {
        mDragTargets.add(target);
    }

    /**
     * search for a drop target which can import
     * and accepts the move over event.
     *
     * the order in which the drop targets were added
     * decides the priority
     *
     *
     */
    private final DropTarget findDropTarget(MotionEvent p_Event) {
        // At most 8 hovered targets are collected; later targets in registration order are never
        // considered, even if they match a flavor.
        final int ALLOWED_DROPTARGETS_FOR_AUTOPICKUP = 8;

        int z_founds = 0;
        int z_i = 0;
        int z_size = mDragTargets.size();
        DropTarget[] z_Founds = new DropTarget[ALLOWED_DROPTARGETS_FOR_AUTOPICKUP];
        while (z_i < z_size) {
            DropTarget target = mDragTargets.get(z_i);

            if (target.canImport() && target.movedOver(p_Event)) {
            	z_Founds[z_founds] = target;
            	z_founds++;

            	if (z_founds==ALLOWED_DROPTARGETS_FOR_AUTOPICKUP) {
            		// stop collecting once the candidate array is full
            		break;
            	}
            }


            z_i++;
        }

        return extractMostAppropriate(z_founds, z_Founds);
    }

    private DropTarget extractMostAppropriate(int p_Founds, DropTarget[] p_Targets) {
        // With several candidates, the first whose import handler lists a flavor the transferable
        // supports wins; if none does, the first registered hit wins anyway.
        switch (p_Founds) {
            case 0 :
                return null;
            case 1 :
                return p_Targets[0];
            default :
                /*
                 * pick the first target supporting one of the flavors
                 * of the current transferable
                 */
                for(int z_i=0;z_i<p_Founds;z_i++){
                    DataFlavor[] z_FlavorsToPaste = p_Targets[z_i].getImportHandler().getSupportedDataFlavors();
                    for(DataFlavor z_Flavor : z_FlavorsToPaste){
                        final boolean z_PasteSupported = mEvent.getTransferable().isDataFlavorSupported(z_Flavor);
                        if(z_PasteSupported){
                            return p_Targets[z_i];
                        }
                    }
                }

                /*
                 * this is the priority when autochoosing now:
                 */
                return p_Targets[0];
        }
    }

    private void userReleased(MotionEvent p_Event) {
        mCompleted = true;
        // A drop happens only on an accepted, not rejected target; otherwise mCompletedSuccess
        // stays false.
        if (mAccepted && !mRejected) {
            mCompletedSuccess = mCurrentDropTarget.getDropTargetListener().drop(updateEvent(p_Event));
        }

        // dragExit reaches both sides even after a successful drop, and dragDropRejected comes
        // before dragDropEnd.
        if (mCurrentDropTarget != null) {
            mCurrentDropTarget.getDropTargetListener().dragExit(mEvent);
        }

        if (mCurrentDragSource != null) {
            mCurrentDragSource.getDragSourceListener().dragExit(mEvent);
            if (mRejected) {
                mCurrentDragSource.getDragSourceListener().dragDropRejected(mEvent);
            }
            mCurrentDragSource.getDragSourceListener().dragDropEnd(updateEvent(p_Event));
        }

        /*
         * reset is done at the very end, so listeners get valid objects.
         */
        reset();
    }

    /**
     *
     * @param p_Event
     */
    private synchronized void userMoved(MotionEvent p_Event) {
        updateEvent(p_Event);

        // A move that arrives after completion only clears state and notifies nobody.
        if (mCompleted) {
            reset();
            return;
        }

        if (mCurrentDragSource == null) {
            return;
        }

        mCurrentDragSource.getDragSourceListener().onDrag(mEvent);

        // Staying over the same target keeps the earlier accept decision; accepts is asked again
        // only when the target changes.
        if (mCurrentDropTarget != null && mCurrentDropTarget.movedOver(p_Event)) {

            if (mAccepted) {
                mCurrentDropTarget.getDropTargetListener().dragOver(mEvent);
                mCurrentDragSource.getDragSourceListener().dragOver(mEvent);
            }

        } else {

            // Exit is sent only if enter was sent, which happens only for an accepted target.
            if (mCurrentDropTarget != null && mAccepted) {
                mCurrentDropTarget.getDropTargetListener().dragExit(mEvent);
                mCurrentDragSource.getDragSourceListener().dragExit(mEvent);
            }

            // A new target is searched each time the pointer leaves the current one, which may
            // pick the same target again on the next move.
            mCurrentDropTarget = findDropTarget(p_Event);
            mAccepted = false;

            if (mCurrentDropTarget != null) {

                mAccepted = mCurrentDropTarget.getDropTargetListener().accepts(mEvent);

                if (mAccepted) {
                    mCurrentDropTarget.getDropTargetListener().dragEnter(mEvent);
                    mCurrentDragSource.getDragSourceListener().dragEnter(mEvent);
                }

            }
        }

    }


    /**
     * Feeds touch events into a running drag operation.
     *
     * @param p_Event
     */
    public void onTouch(MotionEvent p_Event) {
        if (getCurrentDragSource() == null){
            //no drag running
            return;
        }else if (!mDragStarted){
        	//drag was not started
            return;
        }
        
        switch (p_Event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                /*
                 * press events are not intercepted and not passed to the
                 * drag-source listener
                 */
                return;

            case MotionEvent.ACTION_UP:
                userReleased(p_Event);
                break;

            case MotionEvent.ACTION_MOVE:
                userMoved(p_Event);
                break;

            // A cancelled gesture goes through reject, so the listeners get dragDropRejected and
            // dragDropEnd instead of a drop.
            case MotionEvent.ACTION_CANCEL:
                updateEvent(p_Event);
                reject();
                break;

            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_SCROLL:
            case MotionEvent.ACTION_HOVER_EXIT:
            case MotionEvent.ACTION_HOVER_MOVE:
            case MotionEvent.ACTION_HOVER_ENTER:
            default:
                break;
        }
    }

    /**
     * unset all state variables related to dragndrop
     *
     */
    private synchronized void reset() {
        mCurrentDragSource = null;
        mCurrentDropTarget = null;
        mCurrentExportHandler = null;
        mCurrentTransferable = null;
        mAccepted = false;
        mCompleted = false;
        // Clearing the started flag makes onTouch ignore events until the next startAsDrag.
        mDragStarted=false;
        mCompletedSuccess = false;
        mRejected = false;

        // The event keeps its object but loses its motion event and transferable, so the preview
        // stops drawing.
        updateEvent(null);
    }

    /**
     * The existing dndable view selected somehow by it's area to trigger a drag event
     * decides to reject the drop.<br>
     * Like an undropable mousepointer going back to start, the view had no other
     * choice but to cancel the drag itself.<br>
     *
     * So no drop is performed, but the drop-cancelling event occours.<br>
     *
     *
     */
    public void reject() {
        mRejected = true;
        // The last motion event is reused because reject may be called outside a touch callback.
        userReleased(mEvent.getMotionEvent());
    }

    private final DnDEvent updateEvent(MotionEvent p_Event) {
        // The single shared event object is updated in place; listeners should not keep it past a
        // callback.
        mEvent.reset(p_Event, mCurrentTransferable);
        return mEvent;
    }

    public DragSource getCurrentDragSource() {
        return mCurrentDragSource;
    }

    public DropTarget getCurrentDropTarget() {
        return mCurrentDropTarget;
    }

}
