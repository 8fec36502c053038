/*
 * Export handler for dragging content out of the project engine view. Every export is allowed, and
 * each transferable pairs the source object id from the area provider with a drag view built from
 * the view provider's current preview.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import android.content.Context;

import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.android.core.ui.dnd.DnDViewSimple;
import de.brilaro.android.core.ui.dnd.DragSource;
import de.brilaro.android.core.ui.dnd.DropTarget;
import de.brilaro.android.core.ui.dnd.ExportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;

public class DnDEHandlerPrjEngine extends ExportHandler implements IDnDViewProvider
{
	// ------------------------------------------------------------------------

	private final IDnDViewProvider	mDnDAbleViewProvider;
	private final IDnDAreaProvider	mDndSwapProvider;
    private DnDViewSimple mDnDView;

	// ------------------------------------------------------------------------
	public DnDEHandlerPrjEngine(Context pContext, IDnDViewProvider dndAbleViewProvider, IDnDAreaProvider dndSwapProvider)
	{
		super(pContext);
		mDnDAbleViewProvider = dndAbleViewProvider;
		mDndSwapProvider = dndSwapProvider;
	}

	// ------------------------------------------------------------------------
	@Override
	public boolean canExport(DragSource pDragSource, DropTarget pDropTarget)
	{
		return true;
	}

	// ------------------------------------------------------------------------
	@Override
	public Transferable createTransferable(DragSource pSource)
	{
        // One DnDViewSimple is created on the first drag and reused afterwards; only its preview
        // is swapped to whatever the provider returns at that moment.
        if(mDnDView == null) {
            mDnDView = new DnDViewSimple(mContext,
                                         mDnDAbleViewProvider.getDnDView());

        }
        else {
            mDnDView.setDnDAble(mDnDAbleViewProvider.getDnDView());
        }

        // A new transferable is made for each drag, and the source id is read at that time.
        DnDTransferableArea transferable = new DnDTransferableArea();
        transferable.set(mDndSwapProvider.getDnDObjIdSource(), mDnDView);

        return transferable;

	}

	@Override
	public DnDAbleView getDnDView() {
		// Returns null; this handler supplies no preview of its own.
		return null;
	}

}
