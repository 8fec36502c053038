package de.brilaro.cewe.wdyppm.v1;

/**
 * Unterscheidung in Inhalte, diese fuer den Editor update-freundlich und fertig gerastert sind und
 * Inhalten, welche der User selbst erstemal schneiden u.U. nachbearbeiten muss
 * 
 * 
 */
public enum SubGroupCategory {
    /**
     * Die Teile des ArtworkImages sind aufgeteilt, und die Gruppen koennen nicht verändert werden.
     * Sie koennen aber von Bildern verdeckt werden
     */
    UNMODIFIABLE,
    /**
     * Gruppen koennen verändert werden
     */
    EDITABLE;
}
