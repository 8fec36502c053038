/*
 * Base render-model interface extended by the typed views; getType reports the RType kind of an
 * instance, and the remaining getters give its placement.
 */
package de.brilaro.cewe.render.model;

/**
 * A renderable element: an id, a type and its placement (left, top, width, height, rotation in
 * degrees) in document units.
 */
public interface RObject {

    RType getType();

    String getId();

    boolean isEmpty();

    float getLeft();

    float getTop();

    float getWidth();

    float getHeight();

    float getRotation();

    /**
     * Whether the element keeps its rotation fixed against automatic rotation.
     */
    boolean isFixedAutoRotation();
}
