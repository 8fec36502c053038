/*
 * Opens the shared project-check issue dialog with a calendar-specific view, and passes the
 * project, the issue list and the three callbacks through unchanged.
 */
package de.brilaro.cewe.applib.calendar.ui.task.prjcheck;

import de.brilaro.cewe.applib.calendar.ui.task.prjcheck.view.ViewProjectCheckCalendar;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.ProjectCheckDialogPPM;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.check.issues.base.Issue;

import java.util.List;

import std.Procedure;

public class ProjectCheckDialogCalendar {
    public static void showIssues(UIController controller, CWProject prj,
            List<Issue> issues,
            Procedure<List<Issue>> onInsert,
            Runnable onAddCover,
            Runnable onDone) {
        // The calendar view supplies its own page adapter, so the listed issues are labelled with
        // calendar page names such as the cover and months.
        ProjectCheckDialogPPM.showIssuesInCustomView(
                controller,
                new ViewProjectCheckCalendar(controller.getContext()),
                prj,
                issues,
                onInsert,
                onAddCover,
                onDone
        );
    }
}
