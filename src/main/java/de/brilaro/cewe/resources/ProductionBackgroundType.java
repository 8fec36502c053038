/*
 * One-constant enum, Unkown, stored under id 0.
 */
package de.brilaro.cewe.resources;

/**
 * The kinds of production backgrounds in the resource database (table production_backgrounds).
 */
public enum ProductionBackgroundType {
    Unkown(0);

    /**
     * The number written to the database, not the ordinal.
     */
    private final int id;

    ProductionBackgroundType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
