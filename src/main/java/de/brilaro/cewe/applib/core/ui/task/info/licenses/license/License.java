/*
 * XML mapping of a bundle's library entries, held both directly and inside a nested parts element.
 */
package de.brilaro.cewe.applib.core.ui.task.info.licenses.license;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The libraries of a bundle, directly and in its parts.
 */
@Root(name = "license")
public class License {
	/**
	 * getEntries has no null fallback and returns this field as it is.
	 */
	@ElementList(entry = "entry")
	private List<Entry> entries = new ArrayList<>();
	@Element
	private Parts parts = new Parts();

	public List<Entry> getEntries() {
		return entries;
	}

	public Parts getParts() {
		// Null-safe like Bundle.getLicense: a null field gives a fresh empty Parts, which is not
		// kept.
		return parts == null ? new Parts() : parts;
	}

	/**
	 * Libraries of the bundle's parts.
	 */
	@Root(name = "parts")
	public static class Parts {
		@ElementList(entry = "entry")
		private List<Entry> entries = new ArrayList<>();

		public List<Entry> getEntries() {
			return entries;
		}
	}
}
