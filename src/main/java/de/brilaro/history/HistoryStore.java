/*
 * Storage backend that creates a slot for a descriptor and deletes slots.
 */
package de.brilaro.history;

import java.io.IOException;

public interface HistoryStore {
	public HistorySlot createSlot(HistoryDescriptor descriptor)throws IOException;
	
	public void deleteSlot(HistorySlot slot)throws IOException;
}
