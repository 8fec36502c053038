/*
 * Decides, while a template is applied, which image areas are cleared and what text replaces
 * template value ids. An image area whose id starts with an IGNORE prefix is never cleared; other
 * areas are cleared only in clearing mode. Text comes from the UI controller's string resources by
 * id, and one placeholder id is blanked in clearing mode.
 */
package de.brilaro.cewe.applib.postcard.ui.task.style;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.UID;

import org.slf4j.LoggerFactory;

public class TemplateWorkerPostcard implements CWProject.TemplateWorker {
    /**
     * Matching lowercases the area id and uses startsWith, so every entry must be lowercase; the
     * two UID constants are lowercased for that reason.
     */
    private static final String[] IGNORE = new String[]{
            UID.STAMP_USERAREA.toLowerCase(),
            UID.STAMP_BACKGROUND.toLowerCase(),
            "artwork", "production_background_", "separator_logo", "separator_text", "right_foreground", "reserved", "design",
            "4174ab2e-0a89-41d5-8f32-b5df9b09a942"

    };
    private boolean mClear;
    private UIController mController;


    public TemplateWorkerPostcard(UIController controller, boolean clearImages) {
        mClear = clearImages;
        mController = controller;
    }

    @Override
    public boolean clearImage(CWProject project, AreaImage areaImage) {
        for (String ignore : IGNORE) {
            if (areaImage.getArea().getId().toLowerCase().startsWith(ignore)) {
                // Returning false keeps the area's content.
                return false;
            }
        }
        return mClear;
    }

    @Override
    public String getValue(CWProject project, String id) {
        // In clearing mode this placeholder becomes an empty string, while preview mode shows the
        // resource text instead.
        if (mClear && id.equals("style_postcard_empty_yourtext")) {
            return "";
        }
        try {
            return mController.getStringResourceByName(id);
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).error("failed to get resource", e);
            // If the lookup fails, the id itself is returned, so the template still applies and
            // shows the raw id as its text.
            return id;
        }
    }
}
