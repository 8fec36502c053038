/*
 * Project-check view for calendars that differs from the shared ViewProjectCheck only in the page
 * adapter it creates. The three constructors pass straight through to the base view for creation
 * from code or from XML.
 */
package de.brilaro.cewe.applib.calendar.ui.task.prjcheck.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.ui.task.prjcheck.model.PageModel;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.PageModelAdapter;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.ViewProjectCheck;
import de.brilaro.cewe.project.CWProject;

import java.util.List;

public class ViewProjectCheckCalendar extends ViewProjectCheck {
    public ViewProjectCheckCalendar(Context context) {
        super(context);
    }

    public ViewProjectCheckCalendar(@NonNull Context context,
            @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewProjectCheckCalendar(@NonNull Context context,
            @Nullable AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected PageModelAdapter createPageModelAdapter(CWProject prj,
            List<PageModel> pageModels) {
        // The base view calls this hook with the project and page models; the returned adapter
        // labels pages with the cover and month names.
        return new PageModelAdapterCalendar(getContext(), prj, pageModels);
    }
}
