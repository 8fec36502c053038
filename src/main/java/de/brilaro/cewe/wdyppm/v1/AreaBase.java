/*
 * Declares the operations common to every area view: reaching the underlying Area, testing
 * emptiness, and setting position, size, stacking order and rotation.
 */
package de.brilaro.cewe.wdyppm.v1;

/**
 * Base interface for any area type.
 */
public interface AreaBase {
    /**
     * Returns the area behind this abstraction.
     *
     * @return
     */
    Area getArea();

    /**
     * Areas are used through these abstractions and are returned by Area.getAbstraction.
     */
    boolean isEmpty();

    void setLeft(float l);

    void setTop(float t);

    void setWidth(float w);

    void setHeight(float h);

    void setZ(int z);

    void setRotation(int rot);

}
