/*
 * Kinds that a render object reports through getType.
 */
package de.brilaro.cewe.render.model;

/**
 * Kind of a render object.
 */
public enum RType {
    Image,
    HTML,
    SVG,
    Drawing,
    Group
}
