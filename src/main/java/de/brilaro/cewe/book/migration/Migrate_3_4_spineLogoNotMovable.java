/*
 * Migration step that loads the book through the versioned editor, finds the spine logo area and
 * sets all six of its fixed flags to true. It saves only when such an area was found, and
 * exceptions are caught and returned as an error result.
 */
package de.brilaro.cewe.book.migration;

import de.brilaro.cewe.book.migration.v20141215.BookEditorV20141215;
import de.brilaro.cewe.book.migration.v20141215.ProjectDocumentBookV20141215;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v20141215.Area;
import de.brilaro.cewe.wdyppm.v20141215.UID;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.ProjectProcessor;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

/**
 * Locks the spine logo area of a book project, if present, so that it can no longer be moved, resized, rotated or
 * changed.
 */
public class Migrate_3_4_spineLogoNotMovable implements ProjectProcessor<None> {

	private final CWResources mResources;

	public Migrate_3_4_spineLogoNotMovable(CWResources resources) {
		mResources = resources;
	}

	@Override
	public Result<None, DSErr> apply(DataSourceTransaction txn) {
		try {
			BookEditorV20141215 bookEditor = BookEditorV20141215.edit(mResources, txn);
			ProjectDocumentBookV20141215 projectDocument = bookEditor.getDocument();
			// Books without a spine logo finish successfully here without writing anything.
			final boolean hasArea = projectDocument.hasArea(UID.SPINE_LOGO);
			if (!hasArea) {
				return Result.none();
			}
			Area area = projectDocument.getArea(UID.SPINE_LOGO);
			// The result of getArea is checked again for null, so a present id that yields no area
			// also skips the save.
			if (area != null) {
				area.setFixedContent(true);
				area.setFixedContentSwappable(true);
				area.setFixedRotation(true);
				area.setFixedTopLeft(true);
				area.setFixedWidthHeight(true);
				area.setFixedZ(true);
				bookEditor.save(txn);
			}
			return Result.none();
		} catch (Throwable e) {
			// Any throwable, including one from editing or saving, becomes a DSErr result.
			return Result.err(DSErr.auto(e));
		}
	}

	@Override
	public JSONObject describe() {
		return new JSONObject();
	}
}
