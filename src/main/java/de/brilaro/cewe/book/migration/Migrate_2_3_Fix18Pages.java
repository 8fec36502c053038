/*
 * Migration step that opens the book through the versioned editor and, when it has exactly 18
 * single pages, calls addPages(true) and saves; any other page count leaves the project unwritten,
 * and every failure comes back as an error result.
 */
package de.brilaro.cewe.book.migration;

import de.brilaro.cewe.book.migration.v20141215.BookEditorV20141215;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.ProjectProcessor;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

public class Migrate_2_3_Fix18Pages implements ProjectProcessor<None> {

	private final CWResources mResources;

	public Migrate_2_3_Fix18Pages(CWResources resources) {
		mResources = resources;
	}

	@Override
	public Result<None, DSErr> apply(DataSourceTransaction txn) {
		try {
			BookEditorV20141215 bookEditor = BookEditorV20141215.edit(mResources, txn);
			// books with 18 single pages get additional pages
			if (bookEditor.getSinglePages() == 18) {
				bookEditor.addPages(true);
				// Saving only inside the branch leaves books with other page counts untouched.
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
