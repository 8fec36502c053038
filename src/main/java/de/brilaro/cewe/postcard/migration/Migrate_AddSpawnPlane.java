/*
 * Migration step that appends a Spawn plane for the AddressSide group to a project XML document
 * and lists it in that group. apply parses the document from the transaction, leaves early when
 * the plane exists or an input is missing, computes the inset from the cut planes and the reserved
 * area with the helpers below, and saves through the same transaction; any exception becomes an
 * error result.
 */
package de.brilaro.cewe.postcard.migration;

import de.brilaro.cewe.resources.internal.XMLDoc;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.projectmanager.ProjectProcessor;

import java.util.List;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

/**
 * Adds the Spawn plane of the address side, where new content is placed: from the top-left
 * corner of the document's SinglePageCut plane to the left edge of its RightPageCut plane and
 * the top of the reserved (franking) area "RESERVED". This is the rectangle the postcard editor
 * creates for new projects. Documents that already have it, or lack one of the three inputs,
 * stay unchanged. Works on the XML of project.ppm, so it needs no resources.
 */
public class Migrate_AddSpawnPlane implements ProjectProcessor<None> {
	private static final String GROUP = "AddressSide";
	private static final String SPAWN = "Spawn";
	private static final String UID_RESERVED = "RESERVED";

	@Override
	public Result<None, DSErr> apply(DataSourceTransaction tx) {
		try {
			final XMLDoc xmlDoc = XMLDoc.parse(tx);
			if (xmlDoc == null) {
				return Result.none();
			}
			final XMLElement root = xmlDoc.getDocument().getDocumentElement();

			// Only a Spawn plane tagged with the AddressSide group counts as present; a Spawn
			// plane of another or of no group does not stop the migration.
			for (XMLElement plane : root.getChildElements("plane")) {
				if (SPAWN.equals(plane.getAttribute("id")) && GROUP.equals(plane.getAttribute("groupId"))) {
					return Result.none();
				}
			}

			final XMLElement cut = findPlane(root, "SinglePageCut");
			final XMLElement rightCut = findPlane(root, "RightPageCut");
			// Searches every area element anywhere in the document and takes the first whose id is
			// RESERVED.
			final XMLElement reserved = findArea(xmlDoc.match("//area"), UID_RESERVED);
			final XMLElement group = findGroup(root);
			if (cut == null || rightCut == null || reserved == null || group == null) {
				return Result.none();
			}
			final XMLElement cutInset = cut.getChildElement("inset");
			final XMLElement rightInset = rightCut.getChildElement("inset");
			if (cutInset == null || rightInset == null) {
				return Result.none();
			}

			// Missing or empty attributes count as 0. Example: SinglePageCut inset left 5 and top
			// 5, RightPageCut inset left 74 and reserved area top 40 give a Spawn inset of 5, 5,
			// 74, 40, written by Float.toString as 5.0, 5.0, 74.0 and 40.0.
			final float left = number(cutInset, "left");
			final float top = number(cutInset, "top");
			final float right = number(rightInset, "left");
			final float bottom = number(reserved, "top");

			final XMLElement spawn = root.createChildElement("plane");
			spawn.setAttribute("id", SPAWN);
			spawn.setAttribute("groupId", GROUP);
			final XMLElement inset = spawn.createChildElement("inset");
			inset.setAttribute("left", Float.toString(left));
			inset.setAttribute("top", Float.toString(top));
			inset.setAttribute("right", Float.toString(right));
			inset.setAttribute("bottom", Float.toString(bottom));

			// The group may already list a Spawn planeid even though the plane itself was missing;
			// this check keeps it from being listed twice.
			boolean connected = false;
			for (XMLElement id : group.getChildElements("planeid")) {
				if (SPAWN.equals(id.getValue())) {
					connected = true;
				}
			}
			if (!connected) {
				group.createChildElement("planeid").setValue(SPAWN);
			}
			return xmlDoc.save(tx);
		} catch (Throwable th) {
			return Result.err(DSErr.auto(th));
		}
	}

	/** The plane of the type for the address side, else the global one (no groupId). */
	private static XMLElement findPlane(XMLElement root, String type) {
		// Returns at the first AddressSide match; a plane with null or empty groupId is only kept
		// as fallback, and among several such global planes the last one wins.
		XMLElement global = null;
		for (XMLElement plane : root.getChildElements("plane")) {
			if (!type.equals(plane.getAttribute("id"))) {
				continue;
			}
			final String groupId = plane.getAttribute("groupId");
			if (GROUP.equals(groupId)) {
				return plane;
			}
			if (groupId == null || groupId.isEmpty()) {
				global = plane;
			}
		}
		return global;
	}

	private static XMLElement findGroup(XMLElement root) {
		for (XMLElement group : root.getChildElements("group")) {
			if (GROUP.equals(group.getAttribute("id"))) {
				return group;
			}
		}
		return null;
	}

	private static XMLElement findArea(List<XMLElement> areas, String uid) {
		for (XMLElement area : areas) {
			if (uid.equals(area.getAttribute("id"))) {
				return area;
			}
		}
		return null;
	}

	private static float number(XMLElement e, String attribute) {
		final String value = e.getAttribute(attribute);
		return value == null || value.isEmpty() ? 0f : Float.parseFloat(value);
	}

	@Override
	public JSONObject describe() {
		return new JSONObject();
	}
}
