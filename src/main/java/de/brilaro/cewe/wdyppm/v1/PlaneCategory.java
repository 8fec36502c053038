package de.brilaro.cewe.wdyppm.v1;

/**
 * Categories are combined in PlaneType: one of CUT, BLEED, SAFE with one placement such as LEFT or
 * FULL.
 */
public enum PlaneCategory {
    /**
     * The cut
     */
    CUT,
    /**
     * The bleed
     */
    BLEED,
    /**
     * The area the user sees as "safe/harmless"
     */
    SAFE,
    /**
     * Apply to planes only on the left page
     */
    LEFT,
    /**
     * Apply to planes only on the right page
     */
    RIGHT,
    /**
     * The plane spans both pages left and right
     */
    FULL,
    
    /**
     * The plane only belongs to a specified part of a page
     */
    PARTIAL,
    
}
