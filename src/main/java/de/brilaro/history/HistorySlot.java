package de.brilaro.history;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A HistorySlot is representing a data slot of a dedicated History. It is responsible to
 * either read or write to a certain data slot of a history. There is no guarantee to read
 * from a slot if it was opened for writing access and vice versa.
 */
public interface HistorySlot {
	/**
	 * Return a descriptor which identifies this slot.
	 * @return the slots descriptor
	 */
	public HistoryDescriptor getDescriptor();

	/**
	 * Reads the slot data from the stored resource.
	 * Note, that closing the returned stream is required. 
	 * Do not use any buffer implementations, cause the store may
	 * need to provide a more efficient buffer, than you would.
	 *
	 * @return the InputStream delivering the raw data
	 */
	public InputStream read();

	/**
	 * Writes the slot data to the store backed resource.
	 * Note, that closing the returned stream is required. 
	 * Do not use any buffer implementations, cause the store may
	 * need to provide a more efficient buffer, than you would.
	 *
	 * @return the OutputStream receiving the raw data
	 */
	public OutputStream write();


}
