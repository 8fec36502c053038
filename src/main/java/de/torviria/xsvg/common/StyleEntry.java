/*
 * A named style reference that pairs a title with a URI and can be used as a Map.Entry, with the
 * title as key and the href as value; it is also serializable and cloneable.
 */
package de.torviria.xsvg.common;

import de.brilaro.core.lang.Objects;

import java.io.Serializable;
import java.net.URI;
import java.util.Map;

public class StyleEntry implements Map.Entry<String, URI>, Serializable, Cloneable {
	private static final long serialVersionUID = -4591721483090671381L;
	private String title;
	private URI href;

	public StyleEntry(String title, URI href) {
		this.title = title;
		this.href = href;
	}

	@Override
	public String getKey() {
		return title;
	}

	@Override
	public URI getValue() {
		return href;
	}

	@Override
	public URI setValue(URI value) {
		this.href = value;
		return this.href;
	}

	@Override
	public int hashCode() {
		// Combines the key and value hashes by XOR, counting null as 0, which is the formula
		// Map.Entry specifies, so equal entries hash equally.
		return (title != null ? title.hashCode() : 0) ^ (href != null ? href.hashCode() : 0);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof StyleEntry)) {
			return false;
		}
		StyleEntry se = (StyleEntry) obj;
		return Objects.equals(title, se.title) && Objects.equals(href, se.href);
	}
	
	@Override
	public StyleEntry clone() {	
		try {
			// Shallow copy: the clone shares the same title String and URI objects, which are
			// immutable.
			return (StyleEntry) super.clone();
		}
		catch (CloneNotSupportedException e) {
			// should never reach here since implements Cloneable
			throw new IllegalStateException(e);
		}
	}

}
