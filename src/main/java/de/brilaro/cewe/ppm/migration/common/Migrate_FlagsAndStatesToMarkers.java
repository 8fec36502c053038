/*
 * Converts each area's pipe-separated "flags" attribute into a marker child so that its
 * restrictions use the new marker names. apply parses the transaction's XML document and passes
 * every area's flags through getAreaRestrictionFlags. Each area that yields at least one
 * restriction gets a new "m" child holding a JSON object with the list under key "r". The document
 * is saved only when at least one area gained a marker.
 */
package de.brilaro.cewe.ppm.migration.common;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.internal.XMLDoc;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.text.UtilText;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.projectmanager.ProjectProcessor;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

public class Migrate_FlagsAndStatesToMarkers implements ProjectProcessor<None> {
	private final CWProject<?> mProjectManager;

	public Migrate_FlagsAndStatesToMarkers(CWProject<?> projectManager) {
		mProjectManager = projectManager;
	}

	@Override
	public Result<None, DSErr> apply(DataSourceTransaction tx) {

		// A null parse result means there is no document to migrate, so the method returns without
		// writing anything.
		final XMLDoc xmlDoc = XMLDoc.parse(tx);
		if (null == xmlDoc) {
			return Result.none();
		}

		final List<XMLElement> allAreas = xmlDoc.match("//area");

		boolean dirty = false;
		for (final XMLElement area : allAreas) {

			final String flags = area.getAttribute("flags");

			final List<String> newFlags = getAreaRestrictionFlags(flags);

			// Areas whose flags map to nothing get no "m" child: an absent or empty attribute,
			// only "warnings", or only unknown names.
			if (newFlags.size() > 0) {
				final JSONObject json = new JSONObject();
				// Example: flags "fixedZ|fixedRotation" put the list FIXED_Z, FIXED_ROTATION under
				// key "r". The old flags attribute is left on the area.
				json.put("r", newFlags);

				area.createChildElement("m").setValue(json.toString());
				dirty = true;
			}

        }

		// Saving only on change keeps projects without mappable flags from being rewritten.
		if (dirty) {
			return xmlDoc.save(tx);
		} else {
			return Result.none();
		}

	}

	private static final String FLAG_FIXED_TOP_LEFT = "fixedTopLeft";
	private static final String FLAG_FIXED_WIDTH_HEIGHT = "fixedWidthHeight";
	private static final String FLAG_FIXED_Z = "fixedZ";
	private static final String FLAG_FIXED_ROTATION = "fixedRotation";
	private static final String FLAG_FIXED_CONTENT = "fixedContent";
	private static final String FLAG_FIXED_REMOVAL = "fixedRemoval";
	private static final String FLAG_FIXED_CONTENT_SWAPPABLE = "fixedContentSwappable";
	private static final String FLAG_FIXED_AUTO_ROTATION = "fixedAutoRotation";
	private static final String FLAG_IS_KEEP_OUT_ZONE = "keepOutZone";
	private static final String FLAG_HAS_WARNINGS = "warnings";

	/**
	 * Splits on '|' and maps each known old name to its marker name, keeping input order. A null
	 * or empty string yields an empty list, and a name that appears twice is added twice.
	 */
	private List<String> getAreaRestrictionFlags(String flags) {
		if (flags == null || flags.length() == 0) {
			return new ArrayList<>(0);
		}

		final String[] splitflags = UtilText.split(flags, '|');
		final ArrayList<String> newFlags = new ArrayList<>();
		for (String flag : splitflags) {
			switch (flag) {
				case FLAG_FIXED_TOP_LEFT:
					newFlags.add("FIXED_TOP_LEFT");
					break;
				case FLAG_FIXED_WIDTH_HEIGHT:
					newFlags.add("FIXED_WIDTH_HEIGHT");
					break;
				case FLAG_FIXED_Z:
					newFlags.add("FIXED_Z");
					break;
				case FLAG_FIXED_ROTATION:
					newFlags.add("FIXED_ROTATION");
					break;
				// Two names are not kept as they are: fixedContent becomes FIXED_REMOVAL_CONTENT,
				// and fixedRemoval becomes FIXED_REMOVAL_AREA.
				case FLAG_FIXED_CONTENT:
					newFlags.add("FIXED_REMOVAL_CONTENT");
					break;
				case FLAG_FIXED_REMOVAL:
					newFlags.add("FIXED_REMOVAL_AREA");
					break;
				case FLAG_FIXED_CONTENT_SWAPPABLE:
					newFlags.add("FIXED_CONTENT_SWAPPABLE");
					break;
				case FLAG_FIXED_AUTO_ROTATION:
					newFlags.add("FIXED_AUTO_ROTATION");
					break;
				case FLAG_IS_KEEP_OUT_ZONE:
					newFlags.add("KEEP_OUT_ZONE");
					break;
				// "warnings" is dropped and, unlike unknown names, it is not logged.
				case FLAG_HAS_WARNINGS:

					break;
				default:
					// Unknown names are skipped and logged at debug level, so they never reach the
					// marker.
					LoggerFactory.getLogger(getClass()).debug("ignoring flag {}", flag);
			}
		}

		return newFlags;
	}

	@Override
	public JSONObject describe() {
		return new JSONObject();
	}
}
