/*
 * Export handler for dragging a layout template from the layout bar. It takes the pressed position
 * and view from the bar's pressed handler and reuses one drag view and one transferable. The
 * adapter item is cast to Template. canExport always answers false.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import android.view.View;

import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.android.core.ui.dnd.DnDViewSimple;
import de.brilaro.android.core.ui.dnd.DragSource;
import de.brilaro.android.core.ui.dnd.DropTarget;
import de.brilaro.android.core.ui.dnd.ExportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.IBarDnD;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.core.log.Log;

public class DnDEHandlerViewLayoutbar extends ExportHandler
{
	// ------------------------------------------------------------------------
	final private IBarDnD 				mDndBar;
	/**
	 * Shared transferable, refilled on each export, so references returned earlier see the newest
	 * contents.
	 */
	final private DnDTransferableLayout  mTrans;

    private     DnDViewSimple mDnDView;


	public DnDEHandlerViewLayoutbar(IBarDnD pDndBar)
	{
		super(pDndBar.getView().getContext());
		mTrans = new DnDTransferableLayout();
		mDndBar = pDndBar;
	}

	// ------------------------------------------------------------------------
	@Override
	public boolean canExport(DragSource pDragSource, DropTarget pDropTarget)
	{
		return (false);
	}

	// ------------------------------------------------------------------------
	@Override
	public Transferable createTransferable(DragSource pSource)
	{
		Transferable ex = null;

		// Retrieve the pressed view & item from the pressed handler
		Integer itemPosition = mDndBar.getPressedHandler().getPressedItemPosition();
		View itemView = mDndBar.getPressedHandler().getPressedView();

		// A missing or negative position, or no pressed view, gives null and a debug log entry.
		if(itemPosition != null && itemPosition >= 0 && itemView != null)
		{
			// Share the selected item
            Object object = mDndBar.getAdapter().getItem(itemPosition);

            // A pressed view that is not drag-able leaves the previous drag view, or null, in
            // place.
            if (itemView instanceof DnDAbleView) {
                DnDAbleView view = (DnDAbleView) itemView;
                if (mDnDView == null) {
                    mDnDView = new DnDViewSimple(
                            mContext,
                            view);

                }
                else {
                    mDnDView.setDnDAble(view);
                }

            }
			// The cast throws ClassCastException if the adapter holds anything other than a
			// Template at that position.
			mTrans.set((Template) object, mDnDView);
			ex = mTrans;
		}
		else
		{
			Log.d(getClass(), "Something went wrong ... A transferable for Image Container Export Handler could not have been created");
		}

		return ex;
	}
}
