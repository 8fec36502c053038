package de.brilaro.vfs.scaff;

import de.brilaro.core.collections.Collections;

import java.io.Serializable;
import java.util.Map;

/**
 * A legacy entry backed by a string property map; identity, name and type are all read from that
 * map.
 */
@Deprecated
public abstract class REntry implements Serializable, Comparable<REntry> {

	/**
	 * This property contains the unique identifier for the entry
	 */
	public static final String ID = "id";

	/**
	 * This property contains the (display) name property for the entry
	 */
	public static final String NAME = "name";

	/**
	 * This property contains the internal entry type for this object. See {@link EntryType} for details on what types are
	 * recognized.
	 */
	public static final String TYPE = "type";
	private static final long serialVersionUID = -2085396263185086508L;

	/**
	 * The underlying property table used to store the properties.
	 */
	protected final Map<String, String> mProperties;

	/**
	 * Creates a new entry using the specified properties. This should only create the
	 * entry once, as modification of the stored properties is undefined behaviour.
	 *
	 * @param properties
	 *            The properties describing the entry
	 */
	protected REntry(Map<String, String> properties) {
		this.mProperties = properties;
	}

	/**
	 * The unique identifier for this entry. This is a runtime identification and is not intended to be unique across
	 * sessions.
	 * 
	 * @return The unique identifier for this entry
	 */
	public String getId() {
		return getValue(ID);
	}

	/**
	 * The (display) name of this entry.
	 * 
	 * @return the name of this entry
	 */
	public String getName() {
		return getValue(NAME);
	}

	/**
	 * Gets the type of this entry.
	 * 
	 * @return the type of the entry or null if the type is not included in the properties
	 */
	public EntryType getType() {
		return EntryType.fromString(getValue(TYPE));
	}

	/**
	 * Gets the value for the specified property key as a string
	 * 
	 * @param key
	 *            the key of the property
	 * @return the value of the property or null if not contained
	 */
	public String getValue(String key) {
		return mProperties.get(key);
	}

	/**
	 * Gets the value for the specified property key as a boolean
	 * 
	 * @param key
	 *            the key of the property
	 * @param def
	 *            the default value
	 * @return the value of the property or the default value if not contained or could not be cast
	 */
	public Boolean getBoolean(String key, Boolean def) {
		// Boolean.parseBoolean never throws; any value other than "true", ignoring case, gives
		// false.
		try {
			String value = getValue(key);
			return value == null ? def : Boolean.parseBoolean(value);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Gets the value for the specified property key as a long
	 * 
	 * @param key
	 *            the key of the property
	 * @param def
	 *            the default value
	 * @return the value of the property or the default value if not contained or could not be cast
	 */
	public Long getLong(String key, Long def) {
		// A missing or non-numeric value makes parseLong throw, so def is returned, for example
		// "12x" gives def.
		try {
			return Long.parseLong(getValue(key));
		} catch (Exception e) {
			return def;
		}
	}

	@Override
	public String toString() {
		return "REntry [mProperties=" + mProperties + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the map's own hash, so it stays consistent with equals only while valuesEquals
		// agrees with Map equality.
		result = prime * result + ((mProperties == null) ? 0 : mProperties.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match: an REntryUnkown never equals another subclass, even when the
		// properties are the same.
		if (getClass() != obj.getClass())
			return false;
		REntry other = (REntry) obj;
		if (mProperties == null) {
			if (other.mProperties != null)
				return false;
		} else if (!Collections.valuesEquals(mProperties, other.mProperties))
			return false;
		return true;
	}

	@Override
	public int compareTo(REntry o) {
		// Orders entries by id; an entry without an ID property throws a NullPointerException.
		return getId().compareTo(o.getId());
	}

	public static enum EntryType {
		FILE("file"),
		FOLDER("folder"),
		FOLDER_WITH_CHILDREN("folder_with_children"),
		FILE_THUMB("thumb"),
		UNKOWN("unkown");

		/**
		 * Cached once, because values() returns a new array on every call.
		 */
		private static final EntryType[] VALUES = values();

		private final String mType;

		private EntryType(String str) {
			this.mType = str;
		}

		public String getId() {
			return mType;
		}

		/**
		 * Returns null for an unknown or null string; the match is exact and case-sensitive, for
		 * example "File" gives null.
		 */
		public static EntryType fromString(String s) {
			for (EntryType type : VALUES) {
				if (type.mType.equals(s)) {
					return type;
				}
			}
			return null;
		}
	}

}
