/*
 * Wraps a Markers object and reads or writes three of its namespaces, each as a typed MarkerSet
 * fetched anew on every call: area restrictions as one boolean per AreaRestrictionFlag, area flags
 * tested singly or by category, and the area state. The helper holds only the Markers reference.
 * changeStateTo keeps the state set to at most one entry and stores ALL_OK as an empty set, which
 * hasState reads back as ALL_OK.
 */
package de.brilaro.cewe.wdyppm.v1;

/**
 * Typed access to the markers of an area: its restrictions (what the user may not change), its
 * flags (loading, errors) and the state of its resource.
 */
public class MarkerHelper {
    private final Markers markers;

    public MarkerHelper(Markers markers) {
        this.markers = markers;
    }

    public Markers.MarkerSet<Markers.AreaRestrictionFlag> getRestrictions() {
        // Asks markers for the restriction namespace on every call, typed to AreaRestrictionFlag;
        // nothing is cached in the helper.
        return markers.get(Markers.Namespace.AREA_RESTRICTIONS, Markers.AreaRestrictionFlag.class);
    }

    public Markers.MarkerSet<Markers.AreaFlag> getAreaFlags() {
        return markers.get(Markers.Namespace.AREA_FLAGS, Markers.AreaFlag.class);
    }

    /**
     * Presence of the restriction flag in the set is the boolean; a false is never stored.
     */
    private boolean is(Markers.AreaRestrictionFlag flag) {
        return getRestrictions().has(flag);
    }

    /**
     * Every public restriction setter below goes through here, so true puts the restriction and
     * false removes it; the getters use is.
     */
    private void set(Markers.AreaRestrictionFlag flag, boolean value) {
        if (value) {
            getRestrictions().put(flag);
        } else {
            getRestrictions().remove(flag);
        }
    }

    public boolean isFixedTopLeft() {
        return is(Markers.AreaRestrictionFlag.FIXED_TOP_LEFT);
    }

    public void setFixedTopLeft(boolean value) {
        set(Markers.AreaRestrictionFlag.FIXED_TOP_LEFT, value);
    }

    public boolean isFixedWidthHeight() {
        return is(Markers.AreaRestrictionFlag.FIXED_WIDTH_HEIGHT);
    }

    public void setFixedWidthHeight(boolean value) {
        set(Markers.AreaRestrictionFlag.FIXED_WIDTH_HEIGHT, value);
    }

    public boolean isFixedRotation() {
        return is(Markers.AreaRestrictionFlag.FIXED_ROTATION);
    }

    public void setFixedRotation(boolean value) {
        set(Markers.AreaRestrictionFlag.FIXED_ROTATION, value);
    }

    public boolean isFixedAutoRotation() {
        return is(Markers.AreaRestrictionFlag.FIXED_AUTO_ROTATION);
    }

    public void setFixedAutoRotation(boolean value) {
        set(Markers.AreaRestrictionFlag.FIXED_AUTO_ROTATION, value);
    }

    public boolean isFixedZ() {
        return is(Markers.AreaRestrictionFlag.FIXED_Z);
    }

    public void setFixedZ(boolean value) {
        set(Markers.AreaRestrictionFlag.FIXED_Z, value);
    }

    public boolean isFixedRemovalArea() {
        return is(Markers.AreaRestrictionFlag.FIXED_REMOVAL_AREA);
    }

    public void setFixedRemovalArea(boolean value) {
        set(Markers.AreaRestrictionFlag.FIXED_REMOVAL_AREA, value);
    }

    public boolean isFixedRemovalContent() {
        return is(Markers.AreaRestrictionFlag.FIXED_REMOVAL_CONTENT);
    }

    public void setFixedRemovalContent(boolean value) {
        set(Markers.AreaRestrictionFlag.FIXED_REMOVAL_CONTENT, value);
    }

    public boolean isFixedContentSwappable() {
        return is(Markers.AreaRestrictionFlag.FIXED_CONTENT_SWAPPABLE);
    }

    public void setFixedContentSwappable(boolean value) {
        set(Markers.AreaRestrictionFlag.FIXED_CONTENT_SWAPPABLE, value);
    }

    public boolean isFixedBorder() {
        return is(Markers.AreaRestrictionFlag.FIXED_BORDER);
    }

    public void setFixedBorder(boolean value) {
        set(Markers.AreaRestrictionFlag.FIXED_BORDER, value);
    }

    public boolean isSolid() {
        return is(Markers.AreaRestrictionFlag.SOLID);
    }

    public void setIsSolid(boolean value) {
        set(Markers.AreaRestrictionFlag.SOLID, value);
    }

    public boolean isKeepOutZone() {
        return is(Markers.AreaRestrictionFlag.KEEP_OUT_ZONE);
    }

    public void setKeepOutZone(boolean value) {
        set(Markers.AreaRestrictionFlag.KEEP_OUT_ZONE, value);
    }

    public void setEditorHint(boolean value) {
        set(Markers.AreaRestrictionFlag.EDITOR_HINT, value);
    }

    public boolean isEditorHint() {
        return is(Markers.AreaRestrictionFlag.EDITOR_HINT);
    }

    /**
     * Puts (value true) or removes (false) the area flag.
     */
    public void setAreaFlag(Markers.AreaFlag flag, boolean value) {
        if (value) {
            putAreaFlag(flag);
        } else {
            removeAreaFlag(flag);
        }
    }

    public boolean hasAreaFlag(Markers.AreaFlag flag) {
        return getAreaFlags().has(flag);
    }

    public void putAreaFlag(Markers.AreaFlag flag) {
        getAreaFlags().put(flag);
    }

    public void removeAreaFlag(Markers.AreaFlag flag) {
        getAreaFlags().remove(flag);
    }

    public void clearAreaFlags() {
        getAreaFlags().removeAll();
    }

    /**
     * True if any flag of the category is set.
     */
    public boolean hasAreaFlagCategory(Markers.AreaFlagCategory category) {
        // Scans the set area flags and stops at the first whose category is the given one; with no
        // flags set it returns false.
        for (Markers.AreaFlag flag : getAreaFlags()) {
            if (flag.getCategory() == category) {
                return true;
            }
        }
        return false;
    }

    /**
     * Private, so within this helper the state set changes only through changeStateTo.
     */
    private Markers.MarkerSet<Markers.AreaState> states() {
        return markers.get(Markers.Namespace.AREA_STATE, Markers.AreaState.class);
    }

    /**
     * An area without a stored state is ALL_OK.
     */
    public boolean hasState(Markers.AreaState state) {
        // Example: after changeStateTo(ALL_OK) the set is empty, so hasState(ALL_OK) is true and
        // every other state is false; after changeStateTo of another state, only that state is
        // reported.
        Markers.MarkerSet<Markers.AreaState> s = states();
        return s.getSize() == 0 ? state == Markers.AreaState.ALL_OK : s.has(state);
    }

    public void changeStateTo(Markers.AreaState state) {
        Markers.MarkerSet<Markers.AreaState> s = states();
        // Clearing first keeps at most one state in the set, so changing from one state to another
        // leaves nothing of the old one.
        s.removeAll();
        // ALL_OK is never stored; the empty set stands for it, as hasState expects.
        if (state != Markers.AreaState.ALL_OK) {
            s.put(state);
        }
    }
}
