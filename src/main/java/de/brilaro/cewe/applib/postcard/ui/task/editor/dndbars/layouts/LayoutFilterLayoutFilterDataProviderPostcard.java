/*
 * Adds a postcard-specific IntendedAlignment filter to the shared base filter list, chosen from
 * the project group that the bar controller reports.
 */
package de.brilaro.cewe.applib.postcard.ui.task.editor.dndbars.layouts;

import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.LayoutFilterLayoutFilterDataProviderBase;
import de.brilaro.cewe.applib.postcard.ui.task.editor.dndbars.BarControllerPostcard;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.layout.FilterEnum;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.List;

public class LayoutFilterLayoutFilterDataProviderPostcard extends LayoutFilterLayoutFilterDataProviderBase {

	public LayoutFilterLayoutFilterDataProviderPostcard( BarControllerPostcard barController ) {
		super( barController );
	}

	@Override
	public List<LayoutProvider.Filter> createBaseFilter() {
		List<LayoutProvider.Filter> retlist = super.createBaseFilter();
		// The image side requests BOTTOM layouts and any other group requests TOP. The entry is
		// appended to the list the base class returns, so that list must be mutable.
		retlist.add( new LayoutProvider.Filter( FilterEnum.IntendedAlignment, absBarController.getPrjGrpId().equals( GroupId.ImageSide ) ? "BOTTOM" : "TOP" ) );
		return retlist;
	}
}
