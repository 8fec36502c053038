package de.brilaro.android.filelist;

import de.brilaro.android.filepicker.DTOContainer;

import std.datasource.DTO;
import std.datasource.abstractions.dao.Id;

public interface IFileList
{
	/**
	 * Receives notifications whenever the list's contents change.
	 */
	public interface FileListListener
	{
		/**
		 * The internal list was changed. So a view need to be refreshed
		 */
		public void onListChanged();
	}


	int getCount();

	/**
	 * @return never null but maybe error containing
	 */
	DTOContainer getDTO(int idx);

	/**
	 * Returns true if the entry at idx exists and has been loaded.
	 */
	boolean isEntryReady(int idx);

	FileListListener registerListener(FileListListener l);

	void unregisterListener(FileListListener l);

	void clearListener();

	/**
	 * Stops background work and releases registrations held by the list.
	 */
	void destroy();

	/**
	 * @return true if the list contained the needle and was replaced
	 */
	boolean updateItem(Id old, DTO replacement);

}
