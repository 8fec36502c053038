/*
 * Kinds of project, each bound to a string id. fromId maps an id back to its constant.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

public enum ProjectType {
	PRINT_CREATIVE("cwprintcreative"),
	PHOTODESK_XTCI("PHOTO_DESK_XTCI"),
	PHOTODESK_OMS("PHOTO_DESK_OMS"),
	CALENDAR("cwcalendar"),
	POSTCARD("cwpostcard"),
	PHOTOBOOK("cwbook"),
	PUREBOOK("cwpurebook"),
	MOBILECASE("cwmobilecase"),
	POSTER("cwposter"),
	PHOTOSCREEN("cwphotoscreen"),
	CARD("cwcard"),
	ADVENT_CALENDAR("cwadventcalendar"),
	WALLDECO("cwwalldeco"),
	DAMAGED("damaged");
	/**
	 * Caches values() so that fromId does not create a new array on every lookup.
	 */
	private static final ProjectType[] VALUES = ProjectType.values();

	private final String id;

	ProjectType(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * Linear, case-sensitive search that returns null for an unknown or null id. For example,
	 * "cwbook" gives PHOTOBOOK, while "CWBOOK" finds nothing.
	 */
	public static ProjectType fromId(String id) {
		for (ProjectType type : VALUES) {
			if (type.getId().equals(id)) {
				return type;
			}
		}

		return null;
	}
}
