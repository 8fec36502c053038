/*
 * Points image areas that reference one fixed asset path at a new path in the project document,
 * saving only when at least one area changed. A document that cannot be parsed is treated as
 * nothing to do.
 */
package de.brilaro.cewe.ppm.migration.common;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.internal.XMLDoc;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.projectmanager.ProjectProcessor;

import java.util.ArrayList;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

public class Migrate_ChangeQRCodeDirectoryToRAW implements ProjectProcessor<None> {

	private final CWProject<?> mProjectManager;

	public Migrate_ChangeQRCodeDirectoryToRAW(CWProject<?> projectManager) {
		this.mProjectManager = projectManager;
	}

	@Override
	public Result<None, DSErr> apply(DataSourceTransaction txn) {
		XMLDoc doc = XMLDoc.parse(txn);
		if (doc == null) {
			return Result.none();
		}
		boolean changed = false;
		ArrayList<XMLElement> imageAreas = new ArrayList<>();
		// Each image area with a data child is checked, and only an exact match of its file
		// attribute is rewritten.
		imageAreas.addAll(doc.match("//area[@type='Image']"));

		for (XMLElement mine : imageAreas) {
			if (mine.hasChildElement("data")) {
				XMLElement data = mine.getChildElement("data");
				if (data.getAttribute("file") != null && data.getAttribute("file").equals("vfs://assets/video/qrcode.png")) {
					data.setAttribute("file", "vfs://cewe-raw/qrcode.png");
					changed = true;
				}
			}
		}
		// Saving is skipped when no area matched, so untouched projects are not written back.
		if (changed) {
			return doc.save(txn);
		}
		return Result.none();
	}

	@Override
	public JSONObject describe() {
		return new JSONObject();
	}
}
