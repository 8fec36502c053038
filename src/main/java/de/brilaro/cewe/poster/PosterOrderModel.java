package de.brilaro.cewe.poster;

/**
 * Order model abstraction of a poster project (see the project's getAbstraction); served by the
 * project's order generator.
 */
public interface PosterOrderModel {
}
