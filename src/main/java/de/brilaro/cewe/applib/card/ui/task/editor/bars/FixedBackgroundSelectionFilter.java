/*
 * Area selection filter that accepts an area only when it carries the
 * FIXED_CONTENT_VARIABLE_BACKGROUND restriction.
 */
package de.brilaro.cewe.applib.card.ui.task.editor.bars;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Markers;

class FixedBackgroundSelectionFilter extends SelectionFilterArea
{
	final BarControllerCard barController;

	FixedBackgroundSelectionFilter(BarControllerCard controller, AreaType... areaTypes)
	{
		// The area types are passed to the base filter, but appliesTo below tests only the
		// restriction flag.
		super(areaTypes);
		barController = controller;
	}

	@Override
	public boolean appliesTo(Area area)
	{
		return area.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_CONTENT_VARIABLE_BACKGROUND);
	}

}
