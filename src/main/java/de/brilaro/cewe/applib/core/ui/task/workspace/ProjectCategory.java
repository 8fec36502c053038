/*
 * Groups ProjectType values into workspace categories, with each constant holding its own types.
 * fromType returns the first category that lists a given type, or null when none does. DAMAGED
 * holds no types, so fromType never returns it.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;

public enum ProjectCategory {
    PUREBOOK(ProjectType.PUREBOOK),
    PHOTOBOOK(ProjectType.PHOTOBOOK),
    PHOTO(ProjectType.PHOTODESK_XTCI, ProjectType.PHOTODESK_OMS, ProjectType.PRINT_CREATIVE),
    PHOTOSCREEN(ProjectType.PHOTOSCREEN, ProjectType.POSTER, ProjectType.WALLDECO),
    CARD(ProjectType.CARD),
    POSTCARD(ProjectType.POSTCARD),
    CALENDAR(ProjectType.CALENDAR, ProjectType.ADVENT_CALENDAR),
    MOBILECASE(ProjectType.MOBILECASE),
    DAMAGED();

    /**
     * Cached because values() returns a new array on every call.
     */
    private static final ProjectCategory[] VALUES = values();
    private ProjectType[] types;

    ProjectCategory(ProjectType... types) {
        this.types = types;
    }

    public ProjectType[] getTypes() {
        return types;
    }

    public static ProjectCategory fromType(ProjectType type) {
        for (ProjectCategory category : VALUES) {
            for (ProjectType t : category.types) {
                if (t == type) {
                    return category;
                }
            }
        }
        return null;
    }
}
