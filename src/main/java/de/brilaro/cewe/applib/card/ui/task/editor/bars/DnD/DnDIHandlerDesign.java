/*
 * Accepts drops that carry a design id. It advertises only the design flavor defined by
 * DnDTransferableDesign, and on import it wraps the id in a DropDesign and passes it to the card
 * project engine controller as new content.
 */
package de.brilaro.cewe.applib.card.ui.task.editor.bars.DnD;

import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.android.core.ui.dnd.DragSource;
import de.brilaro.android.core.ui.dnd.DropTarget;
import de.brilaro.android.core.ui.dnd.ImportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.android.core.ui.dnd.UnsupportedFlavorException;
import de.brilaro.cewe.applib.card.ui.task.editor.engines.PrjEngineCtrlCard;

import java.io.IOException;

import std.datasource.abstractions.dao.Id;

public class DnDIHandlerDesign extends ImportHandler
{
	PrjEngineCtrlCard mPrjEngineCtrl;
	
	public DnDIHandlerDesign(PrjEngineCtrlCard prjEngineCtrl) {
		this.mPrjEngineCtrl = prjEngineCtrl;
	}

	@Override
	public DataFlavor[] getSupportedDataFlavors()
	{
		return new DataFlavor[]{DnDTransferableDesign.DESIGN_FLAVOR};
	}

	@Override
	public boolean importData(DragSource from, DropTarget to, Transferable t)
	{
		Id design;
		try{
			// The transferable returns its stored Id for this flavor, so the cast matches what
			// DnDTransferableDesign holds.
			design = (Id)t.getTransferData(DnDTransferableDesign.DESIGN_FLAVOR);
			mPrjEngineCtrl.setContent(new DropDesign(design));
			return true;

		}
		catch (UnsupportedFlavorException e) { e.printStackTrace(); }
		catch (IOException e) { e.printStackTrace(); }

		// This point is reached only when one of the two caught exceptions is thrown; the stack
		// trace is printed and the drop is reported as not imported.
		return false;
	}

	/**
	 * Holder that the engine controller receives through setContent, carrying the dropped design
	 * id unchanged.
	 */
	public static class DropDesign
	{
		public Id designId;

		public DropDesign(Id designId)
		{
			this.designId = designId;
		}

	}
}
