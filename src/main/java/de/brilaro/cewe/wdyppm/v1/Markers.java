/*
 * Gives typed access to an area's markers. get returns a namespace's markers as a MarkerSet of
 * strings, and the enum overload returns the same namespace viewed as constants of an enum. The
 * nested enums provide the namespace ids and the constant sets used with those views, and AreaFlag
 * pairs each flag with an AreaFlagCategory.
 */
package de.brilaro.cewe.wdyppm.v1;

/**
 * The markers of an area: sets of strings per namespace (stored with the area as a JSON object).
 * Enum views give typed access to a namespace's markers by constant name.
 */
public interface Markers {

    /**
     * The markers of the namespace (created empty on first access).
     */
    MarkerSet<String> get(Namespace namespace);

    /**
     * Clears the markers of the namespace; false if it had none.
     */
    boolean remove(Namespace namespace);

    /**
     * The markers of the namespace as constants of the enum (a marker is the constant's name).
     */
    <M extends Enum<M>> MarkerSet<M> get(Namespace namespace, Class<M> enumType);

    /**
     * A sorted set of markers.
     */
    interface MarkerSet<E> extends Iterable<E> {
        int getSize();

        /**
         * For the plain view the element is a marker string; for an enum view it is a constant,
         * matched to the stored marker equal to its name.
         */
        boolean has(E e);

        boolean remove(E e);

        boolean put(E e);

        void removeAll();
    }

    enum Namespace {
        AREA_FLAGS("flags"),
        AREA_RESTRICTIONS("restrictions"),
        AREA_STATE("state"),
        AREA_SET_META("meta"),
        AREA_SET_ENTANGLED("entangled"),
        AREA_SUBTYPE("subtype"),
        AREA_ALTERNATIVE_PRODUCTION_CONTENT("altprod"),
        ADDONS("addons");

        /**
         * The short key for the namespace, which differs from the constant name; for example
         * AREA_SET_META has the id meta.
         */
        private final String id;

        Namespace(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * How bad an area flag is.
     */
    enum AreaFlagCategory {
        /**
         * Declared from least to most severe: INFO, WARNING, ERROR.
         */
        INFO,
        WARNING,
        ERROR
    }

    /**
     * Transient states of an area's content (loading, errors of the data source).
     */
    enum AreaFlag {
        LOADING(AreaFlagCategory.INFO),
        IMAGE_MATRIX_WRONG(AreaFlagCategory.WARNING),
        ENTRY_NOT_FOUND(AreaFlagCategory.ERROR),
        ACCESS_DENIED(AreaFlagCategory.ERROR),
        CHANNEL_ERROR(AreaFlagCategory.ERROR),
        SERVICE_ERROR(AreaFlagCategory.ERROR),
        NOT_DECODABLE(AreaFlagCategory.ERROR),
        UNKNOWN_ERROR(AreaFlagCategory.ERROR);

        /**
         * Fixed per constant: only LOADING is INFO, only IMAGE_MATRIX_WRONG is WARNING, and every
         * other flag is ERROR.
         */
        private final AreaFlagCategory category;

        AreaFlag(AreaFlagCategory category) {
            this.category = category;
        }

        public AreaFlagCategory getCategory() {
            return category;
        }
    }

    /**
     * What the user may not do with an area.
     */
    enum AreaRestrictionFlag {
        /**
         * Read through get(namespace, AreaRestrictionFlag.class), each constant matches the marker
         * string equal to its name, so renaming a constant changes which stored markers it finds.
         */
        FIXED_TOP_LEFT,
        FIXED_WIDTH_HEIGHT,
        FIXED_ASPECT_RATIO,
        FIXED_ROTATION,
        FIXED_AUTO_ROTATION,
        FIXED_Z,
        FIXED_REMOVAL_AREA,
        FIXED_REMOVAL_CONTENT,
        FIXED_CONTENT_SWAPPABLE,
        FIXED_CONTENT_VARIABLE_BACKGROUND,
        FIXED_BORDER,
        TEXT_SINGLE_LINE,
        SOLID,
        KEEP_OUT_ZONE,
        EDITOR_HINT
    }

    /**
     * The state of the area's resource; an area has exactly one.
     */
    enum AreaState {
        ALL_OK,
        ERR_RES_MISSING,
        ERR_RES_ONLY_IN_CACHE
    }
}
