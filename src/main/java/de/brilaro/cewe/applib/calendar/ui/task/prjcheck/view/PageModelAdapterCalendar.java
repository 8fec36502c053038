/*
 * Names the pages of a calendar project in the project-check list. The cover gets a fixed label,
 * and each month page gets a month name derived from the calendar's start month and the page's
 * logical number. Other page types get no text.
 */
package de.brilaro.cewe.applib.calendar.ui.task.prjcheck.view;

import android.content.Context;

import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.model.PageModel;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.PageModelAdapter;
import de.brilaro.cewe.calendar.ProjectDocumentCalendar;
import de.brilaro.cewe.project.CWProject;

import java.util.List;

public class PageModelAdapterCalendar extends PageModelAdapter {

    /**
     * Calendar document taken from the project's model when the adapter is built; its settings
     * supply the start month used for every month label.
     */
    protected ProjectDocumentCalendar mDocument;

    public PageModelAdapterCalendar(Context context,
            CWProject prj,
            List<PageModel> pageModels) {
        super(context, prj, pageModels);
        // The cast assumes the project's model holds a calendar document; any other document type
        // fails here with a ClassCastException.
        mDocument = (ProjectDocumentCalendar) prj.getModel().get();
    }

    @Override
    public String getPageText(PageModel pageModel) {
        switch (pageModel.getGroupPageType()) {
            case COVER:
                return getContext().getString(R.string.calendar_cover);
            case CALENDAR_MONTH:
                // Offsets the start month id by the logical page number minus one and wraps it
                // into the twelve entries. For example, start id 10 and logical page 5 give (10 +
                // 5 - 1) % 12 = 2, which selects R.string.calendar_month_3.
                int logicalMonth = (mDocument.getSettings().getStartMonth().getId() + pageModel.getGroupId().getLogicalPageNumber() - 1) % 12;
                int[] monthTextRes = new int[] {
                        R.string.calendar_month_1,
                        R.string.calendar_month_2,
                        R.string.calendar_month_3,
                        R.string.calendar_month_4,
                        R.string.calendar_month_5,
                        R.string.calendar_month_6,
                        R.string.calendar_month_7,
                        R.string.calendar_month_8,
                        R.string.calendar_month_9,
                        R.string.calendar_month_10,
                        R.string.calendar_month_11,
                        R.string.calendar_month_12
                };
                return getContext().getString(monthTextRes[logicalMonth]);
        }
        // Any group type other than cover or month page falls out of the switch and yields no
        // text.
        return null;
    }
}
