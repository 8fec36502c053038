/*
 * Picks the project id out of a workspace Id by its data source: a source id starting with the
 * online-only prefix gives segment 0, any other source, or a null one, gives the last segment.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import std.datasource.abstractions.dao.Id;

/**
 * The primary project id inside a workspace id: for ids of the "cmp-only-project" data source
 * (online projects) the first path segment, for all other sources the last one.
 */
final class WorkspaceProjectId {
	private static final String ONLINE_ONLY_SOURCE = "cmp-only-project";

	private WorkspaceProjectId() {
	}

	static String getPrimaryId(Id id) {
		final String ds = id.getDataSourceId();
		if (ds != null && ds.startsWith(ONLINE_ONLY_SOURCE)) {
			return id.getSegment(0);
		}
		return id.getLastSegment();
	}
}
