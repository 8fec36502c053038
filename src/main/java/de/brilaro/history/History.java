package de.brilaro.history;

import java.util.List;

/**
 * A history is a contiguous list of data slices in time order
 */
public interface History {

	/**
	 * Pushes a new version slot with the given message
	 * @param object the object to store in the new version
	 * @param message a human indicator
	 * @return the descriptor of the new version
	 */
	HistoryDescriptor pushVersion(Object object, String message) throws HistoryException;
	
	/**
	 * Reads and returns the data from the slot associated with the given descriptor or
	 * null if the given descriptor represents an invalid slot
	 * @param descriptor the descriptor of the slot to read
	 * @return the data of the slot or null
	 */
	Object readVersion(HistoryDescriptor descriptor)throws HistoryException;
	
	/**
	 * Returns all available history descriptors of this history store. The result is not sorted
	 * @return all available history descriptors
	 */

	List<HistoryDescriptor> getVersions() throws HistoryException;

	/**
	 * Returns the descriptor of the current version
	 * @return the descriptor of the current version
	 */
	HistoryDescriptor getCurrent() throws HistoryException;

	/**
	 * Returns true if undo is available
	 * @return true if undo is available
	 */
	boolean canUndo()throws HistoryException;

	/**
	 * Reverts the latest change and returns the next given descriptor or null if no further undo is available anymore
	 * @return the next given descriptor or null if no further undo is available anymore
	 */
	HistoryDescriptor undo() throws HistoryException;
	

	/**
	 * Returns true if redo is available
	 * @return true if redo is available
	 */
	boolean canRedo()throws HistoryException;

	/**
	 * Reapply the next change and returns the next given descriptor or null if no further redo is available anymore
	 * @return the next given descriptor or null if no further redo is available anymore
	 */
	HistoryDescriptor redo() throws HistoryException;

	/**
	 * Returns the current size of the history. May differ from the given memory or storage size
	 * @return the current size of the history
	 */
	long getSize()throws HistoryException;
}
