/*
 * Menu bar for image areas that offers only moving the area up or down and removing it; edit() is
 * empty, so an edit request on such an area does nothing.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars;

import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

public class MenuBarSVG extends AbsMenuBar<AreaImage> {
    public MenuBarSVG(UIS_Editor editor, CWProject<? extends ProjectDocument> prjCtrl) {
        super(editor, prjCtrl);

        addButtonAreaUp();
        addButtonAreaDown();
        addButtonRemArea();
    }

    @Override
    protected void edit() {
    }
}
