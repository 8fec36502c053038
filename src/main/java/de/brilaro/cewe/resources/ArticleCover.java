/*
 * Cover kinds that each keep a lower-case database name beside the constant name, with lookups by
 * either name.
 */
package de.brilaro.cewe.resources;

/**
 * The cover kinds of photo books; stored in the resource database's article_covers.type by their
 * lower case name.
 */
public enum ArticleCover {
    Hard("hard"),
    Soft("soft"),
    Booklet("booklet");

    /**
     * Distinct from name(): for Hard, name() gives "Hard" and this field gives "hard".
     */
    private final String name;

    ArticleCover(String name) {
        this.name = name;
    }

    /**
     * The name used in the resource database.
     */
    public String getName() {
        return name;
    }

    /**
     * The constant of the given constant name, or null.
     */
    public static ArticleCover fromString(String s) {
        for (ArticleCover c : values()) {
            // Exact, case-sensitive match on the constant name, so "hard" gives null and "Hard"
            // gives Hard.
            if (c.name().equals(s)) {
                return c;
            }
        }
        return null;
    }

    /**
     * The constant of the database name (any case), or null.
     */
    public static ArticleCover fromStringId(String s) {
        for (ArticleCover c : values()) {
            // equalsIgnoreCase returns false for null, so a null argument yields null rather than
            // throwing.
            if (c.name.equalsIgnoreCase(s)) {
                return c;
            }
        }
        return null;
    }
}
