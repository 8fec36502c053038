/*
 * Keeps album and media item metadata as JSON files in a per-process temp directory, one file per
 * id under albums and items. put and get serialize through the shared Gson instance and treat
 * files older than 45 minutes as absent, including the pseudo auto-backup album. Any read or write
 * failure deletes the file, so a bad entry becomes a cache miss. Interrupts found in an
 * exception's trace resurface as InterruptedException.
 */
package de.brilaro.DataSourceGooglePhotos;

import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.log.Log;
import de.brilaro.google.GoogleClient;
import de.brilaro.googlephotos.rest.v1.Album;
import de.brilaro.googlephotos.rest.v1.MediaItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class DataSourceGooglePhotosCache {
	protected File cacheDir;
	protected File albumsDir;
	protected File itemsDir;
	
	public DataSourceGooglePhotosCache () throws IOException, InterruptedException {
		init();
	}
	
	protected void init () throws IOException, InterruptedException {
		// createTempFile only reserves a unique name; deleting the file frees that name so mkdirs
		// can create a directory there.
		cacheDir = File.createTempFile("google-photos-", "-tmp");
		cacheDir.delete();
		
		if (cacheDir.mkdirs()) {
			cacheDir.deleteOnExit();
			
			albumsDir = makeDir(cacheDir, "albums");
			itemsDir = makeDir(cacheDir, "items");
			
			/** create pseudo AutoBackup album */
			putAlbum(AutoBackup.makeAutoBackupAlbum());
			
			return;
		}
		
		throw new IOException();
	}
	
	public void putAlbum (Album album) throws InterruptedException {
		put(getAlbumFile(album.id), album);
	}
	
	public Album getAlbum (String id) throws InterruptedException {
		return get(getAlbumFile(id), Album.class);
	}
	
	public void putItem (MediaItem mediaItem) throws InterruptedException {
		put(getItemFile(mediaItem.id), mediaItem);
	}
	
	public MediaItem getItem (String id) throws InterruptedException {
		return get(getItemFile(id), MediaItem.class);
	}
	
	/**
	 * Rebuilds from scratch: the tree is removed and init makes a new temp directory, so cacheDir,
	 * albumsDir and itemsDir all change.
	 */
	public synchronized void clear () throws IOException, InterruptedException {
		UtilFile.deleteRecursive(cacheDir);
		init();
	}
	
	protected synchronized void put (File file, Object o) throws InterruptedException {
		FileWriter writer = null;
		try {
			writer = new FileWriter(file);
			
			writer.write(GoogleClient.gson().toJson(o));
		}
		catch (Exception e) {
			if (Interrupt.traceContainsInterrupt(e)) {
				throw new InterruptedException();
			}
			
			Log.e(getClass(), e);
			
			// Removes a partly written file so a later get sees a miss instead of truncated JSON.
			file.delete();
		}
		finally {
			if (writer != null) {
				try {
					writer.close();
				}
				catch (Throwable e) {
					if (Interrupt.traceContainsInterrupt(e)) {
						throw new InterruptedException();
					}
				}
			}
		}
	}
	
	protected synchronized <T> T get (File file, Class<T> clazz) throws InterruptedException {
		FileReader reader = null;
		try {
			/** expire after 45 minutes */
			if (file.lastModified() < System.currentTimeMillis() - 45 * 60 * 1000) {
				// A missing file reports lastModified 0, so it also takes this branch and returns
				// null without opening a reader; an entry written at minute 0 is served until
				// minute 45 (2,700,000 ms).
				file.delete();
				return null;
			}
			
			reader = new FileReader(file);
			
			return GoogleClient.gson().fromJson(reader, clazz);
		}
		catch (Exception e) {
			if (Interrupt.traceContainsInterrupt(e)) {
				throw new InterruptedException();
			}
			
			// A FileNotFoundException, for example from a file deleted between the age check and
			// the open, is an expected miss and is not logged.
			if (!(e instanceof FileNotFoundException)) {
				Log.e(getClass(), e);
			}
			
			file.delete();
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (Throwable e) {
					if (Interrupt.traceContainsInterrupt(e)) {
						throw new InterruptedException();
					}
				}
			}
		}
		return null;
	}
	
	protected File getItemFile (String itemId) {
		return makeFile(itemsDir, itemId);
	}
	
	protected File getAlbumFile (String albumId) {
		return makeFile(albumsDir, albumId);
	}
	
	protected File makeFile (File baseDir, String child) {
		File result = new File(baseDir, child);
		// deleteOnExit works in reverse registration order, so entry files registered after their
		// directories are removed first, leaving the directories empty for deletion.
		result.deleteOnExit();
		return result;
	}
	
	protected File makeDir (File baseDir, String child) throws IOException {
		File result = new File(baseDir, child);
		result.delete();
		
		if (result.mkdirs()) {
			result.deleteOnExit();
			return result;
		}
		
		throw new IOException();
	}
}
