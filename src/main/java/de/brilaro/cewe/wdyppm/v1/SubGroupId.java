/*
 * Lists the ten sub-group layers a group can show, each with its order and its categories. is()
 * queries the categories, and BACKGROUND, USER, ARTWORK_FOREGROUND and USER_FOREGROUND name the
 * constants used for those roles. The constants are declared in order, so ordinal() equals
 * getOrder() for each of them.
 */
package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.collections.Collections;

import java.util.List;

/**
 * SubGroup ids, the index matches to the possible shown number for a specific group
 * 
 * 
 */
public enum SubGroupId {
    /**
     * Even orders are UNMODIFIABLE and odd orders EDITABLE; order equals the digit in the name, 0
     * to 9.
     */
    NOUSER_0(0, SubGroupCategory.UNMODIFIABLE), USER_1(1, SubGroupCategory.EDITABLE), NOUSER_2(2,
            SubGroupCategory.UNMODIFIABLE), USER_3(3,
            SubGroupCategory.EDITABLE), NOUSER_4(4, SubGroupCategory.UNMODIFIABLE), USER_5(5,
            SubGroupCategory.EDITABLE), NOUSER_6(6, SubGroupCategory.UNMODIFIABLE), USER_7(7,
            SubGroupCategory.EDITABLE), NOUSER_8(8,
            SubGroupCategory.UNMODIFIABLE), USER_9(9, SubGroupCategory.EDITABLE);
    /**
     * Fixed per constant when the enum is loaded.
     */
    private final List<SubGroupCategory> categories;
    private final int order;

    /**
     * Takes varargs so one id could belong to several categories; every constant here passes one.
     */
    SubGroupId(int order, SubGroupCategory... category) {
        this.categories = Collections.asUnmodifiableList(category);
        this.order = order;
    }

    public List<SubGroupCategory> getCategories() {
        return categories;
    }

    public int getOrder() {
        return order;
    }

    /**
     * Named roles map onto fixed ids; changing one moves that role's areas to another layer.
     */
    public static SubGroupId BACKGROUND() {
        // The roles sit at orders 1, 3, 4 and 5; ARTWORK_FOREGROUND is the only role on an
        // UNMODIFIABLE id.
        return SubGroupId.USER_1;
    }

    public static SubGroupId USER() {
        return SubGroupId.USER_3;
    }

    public static SubGroupId ARTWORK_FOREGROUND() {
        return SubGroupId.NOUSER_4;
    }

    public static SubGroupId USER_FOREGROUND() {
        return SubGroupId.USER_5;
    }

    /**
     * A membership check on the list: USER_3.is(EDITABLE) is true, and NOUSER_4.is(EDITABLE) is
     * false.
     */
    public boolean is(SubGroupCategory subGroupCategory) {
        return categories.contains(subGroupCategory);
    }
}
