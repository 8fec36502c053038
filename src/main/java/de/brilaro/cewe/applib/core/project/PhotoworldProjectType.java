package de.brilaro.cewe.applib.core.project;

/**
 * Supported Photoworld projects
 */
public enum PhotoworldProjectType {
	PHOTODESK_XTCI("PHOTO_DESK_XTCI"),
	PHOTODESK_OMS("PHOTO_DESK_OMS"),
	CALENDAR("cwcalendar"),
	POSTCARD("cwpostcard"),
	PHOTOBOOK("cwbook"),
	PUREBOOK("cwpurebook"),
	MOBILECASE("cwmobilecase"),
	POSTER("cwposter"),
	PRINTCREATIVE("cwprintcreative"),
	PHOTOSCREEN("cwphotoscreen"),
	GREETING_CARD("cwcard"),
	ADVENT_CALENDAR("cwadventcalendar"),
	WALLDECO("cwwalldeco");


	private final String id;

	PhotoworldProjectType(String id) {
		this.id = id;
	}

	/**
	 * @return String representation of this project type
	 */
	public String getId() {
		return id;
	}

	/**
	 * Returns the enumeration object for the given id
	 * @param id String representation of project type
	 * @return Enumeration object
	 */
	public static PhotoworldProjectType fromId(String id) {
		// Linear scan over all constants; ids are compared case-sensitively, so "CWBOOK" does not
		// match PHOTOBOOK.
		for (PhotoworldProjectType type : values()) {
			if (type.getId().equals(id)) {
				return type;
			}
		}
		// An unknown or null id yields null rather than an exception, so callers have to check the
		// result.
		return null;
	}
}
