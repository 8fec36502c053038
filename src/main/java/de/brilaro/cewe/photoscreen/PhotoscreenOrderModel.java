package de.brilaro.cewe.photoscreen;

/**
 * Order model abstraction of a photoscreen project (see the project's getAbstraction); served by the
 * project's order generator.
 */
public interface PhotoscreenOrderModel {
}
