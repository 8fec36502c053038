/*
 * Extends the base layout filters for calendar projects. A page-type filter chooses "fullcover"
 * when the cover group is active and "normalpage" for any other group. A style filter uses the
 * calendar document's design id.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.dndbars;

import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.LayoutFilterLayoutFilterDataProviderBase;
import de.brilaro.cewe.calendar.ProjectDocumentCalendar;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.layout.FilterEnum;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.List;

public class LayoutFilterDataProviderCalendar extends LayoutFilterLayoutFilterDataProviderBase {

	public LayoutFilterDataProviderCalendar(BarControllerCalendar absBarController) {
		super(absBarController);
	}

	@Override
	public List<LayoutProvider.Filter> createBaseFilter() {
		List<LayoutProvider.Filter> b = super.createBaseFilter();
		// Compares group ids by reference, so only the exact GroupId.Cover instance selects the
		// cover filter.
		if (absBarController.getPrjGrpId()==GroupId.Cover) {
			b.add(new LayoutProvider.Filter(FilterEnum.PageType, "fullcover"));
		} else {
			b.add(new LayoutProvider.Filter(FilterEnum.PageType, "normalpage"));
		}
		b.add(new LayoutProvider.Filter(FilterEnum.Style,((ProjectDocumentCalendar)absBarController.getEditor().getProject().getModel().get()).getSettings().getDesignId()));
		return b;
	}
}
