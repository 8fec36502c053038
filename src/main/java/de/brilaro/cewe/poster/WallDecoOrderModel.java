package de.brilaro.cewe.poster;

/**
 * Order model abstraction of a wall decoration project (see the project's getAbstraction); served by the
 * project's order generator.
 */
public interface WallDecoOrderModel {
}
