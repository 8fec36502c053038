/*
 * Provides the text-box adapter for the calendar editor. It takes the font colour from the
 * calendar design style that is assigned to the group currently being edited, and it marks that
 * colour as unchangeable. The constructor resolves the design style once. If the design is
 * missing, it only logs a warning and leaves `mDesignStyle` null, and then `getFontColor` falls
 * back to the parent's colour.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.adapter;

import com.brilaro.wdg.Color;

import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterTextboxes;
import de.brilaro.cewe.calendar.ProjectDocumentCalendar;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarStyleV1;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarV1;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import org.slf4j.LoggerFactory;

public class AdapterCalendarTextboxes extends AdapterTextboxes {

    private DS_CalendarV1 mDesignStyle;

    public AdapterCalendarTextboxes(UIS_Editor editor, String designId) {
        super(editor);
        try {
            final CWMResources module =
                    editor.getController().getCEWE().getModule(CWMResources.class);
            mDesignStyle = module.getFactory().getStyleProvider().getDesignStyleCalendar(designId);
        } catch (EntityNotFoundException e) {
            LoggerFactory.getLogger(AdapterCalendarTextboxes.class).warn("failed to retrieve photobook design style for id: " + designId, e);
        }

        setupFonts();
    }

    /**
     * Works out the colour from the current group id, then the style id in the project settings,
     * then the design style whose name matches it. That style's text colour is returned if set,
     * and opaque black otherwise. The parent's colour is used when there is no design style, no
     * engine controller, or no matching style.
     */
    @Override
    protected int getFontColor() {
        // defined by design style
        if (mDesignStyle == null || mEditor.getPrjEngineCtrl() == null) {
            return super.getFontColor();
        }
        // Both casts assume the editor is working on a calendar project.
        GroupId currentPrjGrpId = (GroupId) mEditor.getPrjEngineCtrl().getCurrentPrjGrpId();

        ProjectDocumentCalendar projectModel = (ProjectDocumentCalendar) mEditor.getProject().getModel().get();
        String styleId = projectModel.getSettings().getDesignStyle(currentPrjGrpId).getStyleId();
        DS_CalendarStyleV1 styleById = getStyleById(mDesignStyle, styleId);
        if (styleById != null) {
            if (styleById.getColorText1() != null) {
                return Color.parseColor(styleById.getColorText1());
            } else {
                // opaque black
                return 0xFF000000;
            }
        } else {
            return super.getFontColor();
        }
    }

    /**
     * Compares the given id with each style's name, not with any other field. The first match wins
     * and null means none matched. A null id would throw on the equals call.
     */
    private DS_CalendarStyleV1 getStyleById(DS_CalendarV1 designStyleModel, String id) {
        for (DS_CalendarStyleV1 style : designStyleModel.getStyles().getStyles()) {
            if (id.equals(style.getName())) {
                return style;
            }
        }
        return null;
    }

    /**
     * Returning true tells the parent that the colour from `getFontColor` cannot be changed.
     */
    @Override
    protected boolean isColorFinal() {
        // cant be changed
        return true;
    }
}
