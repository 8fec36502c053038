/*
 * Collects the fonts that a calendar design style needs and hands them to the shared dependency
 * download. The three `downloadCalendarDependencies` overloads chain into each other: project,
 * then its design id, then the resolved design style, then a fresh dependency set. That set is
 * filled by `addCalDependencies`, which walks every style, and `addStyleDependencies`, which adds
 * each style's cover and page font.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor;

import de.brilaro.cewe.applib.core.dlc.UtilDependencies;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.calendar.CWProjectCalendar;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarStyleV1;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarV1;
import de.brilaro.cewe.wdyppm.v1.DTDependencies;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.collections.Arrays;

import std.Err;

public class UtilCalenderDependencies {

    /**
     * Adds a font only when it is not already in the set, so a font used for both cover and page,
     * or by several styles, is listed once. For example, cover "X" and page "X" give one entry.
     */
    public static void addStyleDependencies(DS_CalendarStyleV1 calStyle, DTDependencies.CCWDependencies deps) {
        String[] strings = {calStyle.getFontFamilyCover(), calStyle.getFontFamilyPage()};
        for (String id : strings) {
            if (!Arrays.contains(deps.getFonts(), id)) {
                deps.addFonts(id);
            }
        }
    }

    public static void addCalDependencies(DS_CalendarV1 calDesignStyle, DTDependencies.CCWDependencies deps) {
        for (DS_CalendarStyleV1 calStyle : calDesignStyle.getAllStyles()) {
            addStyleDependencies(calStyle, deps);
        }
    }

    /**
     * Starts from an empty dependency set on each call, so only this design's fonts are passed to
     * the download.
     */
    public static void downloadCalendarDependencies(UIController uiCtrl, DS_CalendarV1 calDesignStyle) throws Err.ErrException, InterruptedException {
        DTDependencies.CCWDependencies deps = new DTDependencies.CCWDependencies();
        addCalDependencies(calDesignStyle, deps);
        UtilDependencies.downloadDependencies(uiCtrl, deps);
    }

    /**
     * The id is resolved through the resources module's style provider. An unknown id surfaces as
     * EntityNotFoundException before anything is downloaded.
     */
    public static void downloadCalendarDependencies(UIController uiCtrl, String designStyle) throws EntityNotFoundException, Err.ErrException, InterruptedException {
        CWMResources resources = uiCtrl.getCEWE().getModule(CWMResources.class);
        DS_CalendarV1 calStyle = resources.getFactory().getStyleProvider().getDesignStyleCalendar(designStyle);
        downloadCalendarDependencies(uiCtrl, calStyle);
    }

    public static void downloadCalendarDependencies(UIController uiCtrl, CWProjectCalendar prjCalendar) throws EntityNotFoundException, Err.ErrException, InterruptedException {

        // The design id is read from the settings of the project's current model, so the
        // downloaded fonts follow whatever design the project holds at call time.
        String designStyleId = prjCalendar.getModel().get().getSettings().getDesignId();
        downloadCalendarDependencies(uiCtrl, designStyleId);
    }
}
