/*
 * Migration step that opens the book through the versioned editor and reads the background held by
 * the cover production background area. It passes that background back to the editor's
 * setProductionBackgroundCover and then saves. Projects without that area are left unwritten, and
 * any exception is returned as an error result.
 */
package de.brilaro.cewe.book.migration;

import de.brilaro.cewe.book.migration.v20141215.BookEditorV20141215;
import de.brilaro.cewe.book.migration.v20141215.ProjectDocumentBookV20141215;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v20141215.Area;
import de.brilaro.cewe.wdyppm.v20141215.AreaProductionBackground;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.ProjectProcessor;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

/**
 * Sets the production background of the cover again from its current background, so that the editor adjusts it
 * anew.
 */
public class Migrate_4_5_backgroundNotExpectedSize implements ProjectProcessor<None> {

	private final CWResources mResources;

	public Migrate_4_5_backgroundNotExpectedSize(CWResources resources) {
		mResources = resources;
	}

	@Override
	public Result<None, DSErr> apply(DataSourceTransaction txn) {
		try {
			BookEditorV20141215 bookEditor = BookEditorV20141215.edit(mResources, txn);
			ProjectDocumentBookV20141215 projectDocument = bookEditor.getDocument();
			final Area coverProductionBackgroundArea;
			// hasArea is asked first so that getArea is only called for an id the document holds;
			// otherwise the area stays null.
			final boolean hasArea = projectDocument.hasArea("cover_production_background");
			if (hasArea) {
				coverProductionBackgroundArea = projectDocument.getArea("cover_production_background");
			} else {
				coverProductionBackgroundArea = null;
			}
			if (coverProductionBackgroundArea != null) {
				// The area is viewed through its production background abstraction to read the
				// background it currently stores.
				AreaProductionBackground productionBackground = coverProductionBackgroundArea.getAbstraction(AreaProductionBackground.class);
				bookEditor.setProductionBackgroundCover(productionBackground.getBackground());
				// Saving only here keeps projects without a cover production background unchanged.
				bookEditor.save(txn);
			}
			return Result.none();
		} catch (Throwable e) {
			return Result.err(DSErr.auto(e));
		}
	}

	@Override
	public JSONObject describe() {
		return new JSONObject();
	}
}
