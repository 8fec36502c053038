/*
 * Carries one design id and its source drag view through a drag-and-drop operation. It offers
 * exactly one flavor, keyed on this class, and hands out the id only when a caller asks for that
 * flavor.
 */
package de.brilaro.cewe.applib.card.ui.task.editor.bars.DnD;

import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.android.core.ui.dnd.DnDView;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.android.core.ui.dnd.UnsupportedFlavorException;

import java.io.IOException;

import std.datasource.abstractions.dao.Id;

public class DnDTransferableDesign implements Transferable
{
	/**
	 * Shared with DnDIHandlerDesign, which asks for exactly this flavor, so both sides must use
	 * this same constant.
	 */
	public static final DataFlavor DESIGN_FLAVOR = new DataFlavor(DnDTransferableDesign.class);
	private static DataFlavor[] dataFlavors  = new DataFlavor[] { DESIGN_FLAVOR };

	private Id mDesign;
	private DnDView mDnDView;

	public DnDTransferableDesign(DnDView dndView, Id design)
	{
		mDnDView = dndView;
		mDesign = design;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		return dataFlavors;
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		for (DataFlavor f : dataFlavors){
			// Matching here compares getFlavor() values. getTransferData instead uses equals on
			// the DataFlavor objects.
			if (flavor.getFlavor().equals( f.getFlavor() ))
				return true;
		}
		return false;
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
	{
		if ( flavor.equals(DESIGN_FLAVOR) )
			return mDesign;

		// Any other flavor returns null rather than throwing UnsupportedFlavorException.
		return null;
	}

	@Override
	public DnDView getDnDView()
	{
		return mDnDView;
	}
}
