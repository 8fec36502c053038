/*
 * Export handler for dragging an item out of the background bar. createTransferable reads the
 * pressed position and view from the bar's pressed handler and skips items marked IUnexportable.
 * For other items it fills one shared transferable with the adapter item and a reused drag view.
 * canExport always answers false.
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
import de.brilaro.core.log.Log;

public class DnDEHandlerViewBackgroundBar extends ExportHandler
{
	// ------------------------------------------------------------------------
	final private IBarDnD mDndBar;
	/**
	 * One transferable instance is refilled on every export, so an earlier return value changes
	 * when the next drag starts.
	 */
	private DnDTransferableBackground mTrans;
    private DnDViewSimple mDnDView;

	public DnDEHandlerViewBackgroundBar(IBarDnD pDndBar)
	{
		super(pDndBar.getView().getContext());
		mTrans = new DnDTransferableBackground();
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

		// A null or negative position, or no pressed view, yields null and only a debug log entry.
		if(itemPosition != null && itemPosition >= 0 && itemView != null)
		{
			// Share the selected item
			if (mDndBar.getAdapter().getItem(itemPosition) instanceof IUnexportable) {
				// Adapter items that implement the IUnexportable marker interface cannot be
				// dragged, so no transferable is made for them.
				return null;
			} else {
				Object object = mDndBar.getAdapter().getItem(itemPosition);

				// When the pressed view is not drag-able, the drag view from an earlier export, or
				// null before any export, is passed on unchanged.
				if (itemView instanceof DnDAbleView) {
					DnDAbleView view = (DnDAbleView) itemView;
					if (mDnDView == null) {
						mDnDView = new DnDViewSimple(
								mContext,
								view);

					} else {
						mDnDView.setDnDAble(view);
					}

				}


				mTrans.set(object, mDnDView);
				ex = mTrans;
			}
		}
		else
		{
			Log.d(getClass(), "Something went wrong ... A transferable for Image Container Export Handler could not have been created");
		}

		return ex;
	}

	// ------------------------------------------------------------------------
	public static interface IUnexportable
	{

	}
}
