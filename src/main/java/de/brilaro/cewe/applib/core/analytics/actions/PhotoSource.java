/*
 * Photo origins for analytics, derivable from a data-source Id through getById.
 */
package de.brilaro.cewe.applib.core.analytics.actions;

import std.datasource.abstractions.dao.Id;

public enum PhotoSource {

	GALLERY, CAMERAROLL, FILE, SHARED,

	CMP, DROPBOX, SMB, AMAZON, GOOGLE_PHOTOS;

	public static PhotoSource getById(Id id) {
		// A null Id or an Id with no segments has no data source to read, so it maps to null.
		if (id == null||id.getSegmentCount()==0) {
			return null;
		}


		// Only the data-source id string is matched, so "mediastore" gives GALLERY and unknown ids
		// give null. CAMERAROLL and SHARED are never returned by this method.
		switch (id.getDataSourceId()) {
			case "mediastore":
				return GALLERY;
			case "local-fs":
				return FILE;
			case "cwcloud":
				return CMP;
			case "dropbox":
				return DROPBOX;
			case "cifs":
				return SMB;
			case "acd":
				return AMAZON;
			case "picasa":
				return GOOGLE_PHOTOS;

		}

		return null;
	}
}
