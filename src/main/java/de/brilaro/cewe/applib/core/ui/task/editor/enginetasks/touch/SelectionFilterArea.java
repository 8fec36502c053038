/*
 * Selection filter that lists the area types that may be selected, whether empty placeholders are
 * allowed (true by default) and a set of blocked area ids. setIsEmptyPlaceholderAllowed returns
 * this so calls can be chained, and appliesTo accepts every area unless a subclass narrows it.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch;

import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaType;

import java.util.HashSet;

public class SelectionFilterArea implements ISelectionFilter{
    private boolean mEmptyPlaceholderAllowed = true;
    /**
     * Being a set, adding the same id twice keeps a single entry.
     */
    private HashSet<String> mBlockedIds = new HashSet<>();
    private final AreaType[] areaTypes;


    public SelectionFilterArea(AreaType... areaTypes) {
        // The varargs array is stored as passed, and getAreaTypes returns that same array. A call
        // with no arguments gives an empty array.
        this.areaTypes = areaTypes;
    }

    public final AreaType[] getAreaTypes() {
        return areaTypes;
    }

    public SelectionFilterArea setIsEmptyPlaceholderAllowed(boolean isEmptyPlaceholderAllowed){
        this.mEmptyPlaceholderAllowed = isEmptyPlaceholderAllowed;
        return this;
    }

    public boolean isEmptyPlaceholderAllowed(){
        return this.mEmptyPlaceholderAllowed;
    }

    public void addBlockedId(String id){
        this.mBlockedIds.add(id);
    }

    public boolean isIdBlocked(String id){
        return this.mBlockedIds.contains(id);
    }

    //Override this in child to further filter areas in order to apply the functionality filtered by this filter on some of those areas
    public boolean appliesTo(Area area){
        return true;
    }
}
