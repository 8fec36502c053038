package de.brilaro.cewe.render.model;

import java.util.List;

/**
 * A group (page/spread) of render objects.
 */
public interface RGroup extends RObject {

    /**
     * @return the render objects of the group in paint order; areas that cannot be rendered are
     * left out
     */
    List<RObject> getChildren();
}
