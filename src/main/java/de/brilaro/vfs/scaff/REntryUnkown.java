/*
 * An REntry known only by its id: create fills a new TreeMap with the given id and the type string
 * of EntryType.UNKOWN, and nothing else.
 */
package de.brilaro.vfs.scaff;

import java.util.Map;
import java.util.TreeMap;

@Deprecated
public class REntryUnkown extends REntry {

	private static final long serialVersionUID = -2312832647660916069L;

	protected REntryUnkown(Map<String, String> properties) {
		super(properties);
	}

	public static REntryUnkown create(String id) {
		Map<String, String> props = new TreeMap<>();
		props.put(ID, id);
		props.put(TYPE, EntryType.UNKOWN.getId());
		return new REntryUnkown(props);
	}

}
