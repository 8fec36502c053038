/*
 * Project operations such as export, import, copy, upload and reorder, reported as analytics
 * action values.
 */
package de.brilaro.cewe.applib.core.analytics.actions;

public enum ProjectAction {
	EXPORT,
	IMPORT,
	RESTORE,
	COPY,
	UPLOAD,
	DOWNLOAD,
	REORDER,
	UPDATE_UP,
	UPDATE_DOWN,
	UPLOAD_MPS_ONLY,
	UPLOAD_HPS_ADDITIONAL
}
