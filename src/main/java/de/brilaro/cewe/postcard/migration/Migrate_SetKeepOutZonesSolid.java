/*
 * Migration step that parses the project XML from the transaction, rewrites the JSON marker text
 * of each area's m child so every restriction list containing KEEP_OUT_ZONE also contains SOLID,
 * and saves only when some area changed. Any exception, including marker text that is not valid
 * JSON, fails the whole document with an error result.
 */
package de.brilaro.cewe.postcard.migration;

import de.brilaro.cewe.resources.internal.XMLDoc;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.projectmanager.ProjectProcessor;

import java.util.Iterator;
import java.util.List;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

/**
 * Keep-out zones became solid: every area whose restriction markers hold KEEP_OUT_ZONE also gets
 * SOLID in the same restriction list. Works on the XML of project.ppm, so it needs no resources.
 * The restriction list is found under any namespace key holding KEEP_OUT_ZONE ("r" as written by
 * the flags-to-markers migration, or "restrictions").
 */
public class Migrate_SetKeepOutZonesSolid implements ProjectProcessor<None> {
	static final String KEEP_OUT_ZONE = "KEEP_OUT_ZONE";
	static final String SOLID = "SOLID";

	@Override
	public Result<None, DSErr> apply(DataSourceTransaction tx) {
		try {
			final XMLDoc xmlDoc = XMLDoc.parse(tx);
			if (xmlDoc == null) {
				return Result.none();
			}
			boolean dirty = false;
			final List<XMLElement> areas = xmlDoc.match("//area");
			for (XMLElement area : areas) {
				final XMLElement m = area.getChildElement("m");
				if (m == null) {
					continue;
				}
				final String text = m.getValue();
				if (text == null || text.trim().isEmpty()) {
					continue;
				}
				final JSONObject markers = new JSONObject(text);
				boolean changed = false;
				// Every key is checked, so {"r":["KEEP_OUT_ZONE"],"x":["A"]} becomes
				// {"r":["KEEP_OUT_ZONE","SOLID"],"x":["A"]}; a list already holding SOLID is left
				// alone, so running the step twice adds nothing.
				for (Iterator<String> keys = markers.keys(); keys.hasNext(); ) {
					final JSONArray list = markers.optJSONArray(keys.next());
					if (list != null && contains(list, KEEP_OUT_ZONE) && !contains(list, SOLID)) {
						list.put(SOLID);
						changed = true;
					}
				}
				if (changed) {
					m.setValue(markers.toString());
					dirty = true;
				}
			}
			// Unchanged documents are not written back.
			return dirty ? xmlDoc.save(tx) : Result.none();
		} catch (Throwable th) {
			return Result.err(DSErr.auto(th));
		}
	}

	/**
	 * Linear scan comparing the value with the optString of each entry; used both to find
	 * KEEP_OUT_ZONE and to avoid a second SOLID.
	 */
	static boolean contains(JSONArray list, String value) {
		for (int i = 0; i < list.length(); i++) {
			if (value.equals(list.optString(i))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public JSONObject describe() {
		return new JSONObject();
	}
}
