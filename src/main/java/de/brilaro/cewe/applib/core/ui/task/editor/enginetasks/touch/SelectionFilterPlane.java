/*
 * Selection filter that holds only the plane types given at construction. getPlaneTypes returns
 * the stored varargs array itself, which is empty when no types were passed.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch;

import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

public class SelectionFilterPlane implements ISelectionFilter{
    private final PlaneType[] planeTypes;

    public SelectionFilterPlane(PlaneType... planeTypes) {
        this.planeTypes = planeTypes;
    }

    public final PlaneType[] getPlaneTypes() {
        return planeTypes;
    }
}
