/*
 * Builds the fixed pseudo album under a reserved id, read-only and with an unknown item count of
 * -1; the cache stores it on each init.
 */
package de.brilaro.DataSourceGooglePhotos;

import de.brilaro.googlephotos.rest.v1.Album;

public class AutoBackup {
	public final static String AUTOBACKUP_ALBUMID = "%%auto-backup%%";
	
	public static Album makeAutoBackupAlbum () {
		Album abAlbum = new Album();
		
		abAlbum.id = AUTOBACKUP_ALBUMID;
		abAlbum.title = "Auto-Backup";
		abAlbum.coverPhotoMediaItemId = null;
		abAlbum.coverPhotoMediaItemId = null;
		abAlbum.isWriteable = false;
		abAlbum.shareInfo = null;
		abAlbum.mediaItemsCount = -1;
		
		return abAlbum;
	}
}
