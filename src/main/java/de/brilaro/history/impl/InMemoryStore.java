/*
 * Keeps slots in a list in memory, oldest first, and measures its size as the sum of their
 * compressed byte arrays. createSlot refuses new slots once that total exceeds maxMemory. When a
 * slot's write stream closes, repairForMaximumSize drops the oldest slots until the rest fit, and
 * it passes each dropped id to the registered InMemoryStoreFeedback listeners so that a history
 * can update its own slot list.
 */
package de.brilaro.history.impl;

import de.brilaro.history.HistoryDescriptor;
import de.brilaro.history.HistorySlot;
import de.brilaro.history.HistoryStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class InMemoryStore implements HistoryStore {

	private List<InMemoryStoreFeedback> feedbacks = new ArrayList<InMemoryStoreFeedback>();

	private final long maxMemory;// maximal size
	private List<SimpleHistorySlot> data;

	public InMemoryStore(long memory) {
		this.maxMemory = memory;
		this.data = new ArrayList<SimpleHistorySlot>();
	}

	public long fetchSize() {
		long size = 0;
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i) instanceof SimpleHistorySlot) {
				size += data.get(i).getDataSize();
			}
		}
		return size;
	}

	@Override
	public HistorySlot createSlot(HistoryDescriptor d) throws OutOfMemoryError,
	IOException {
		// The limit is checked before the new slot is added, so the total can go past maxMemory by
		// the size of the newest slot until that slot's stream closes and triggers trimming.
		if (fetchSize() > this.maxMemory)
			throw new OutOfMemoryError(
			"The store doesn't have enough space to write new data.");
		SimpleHistorySlot s = new SimpleHistorySlot(d, this);
		data.add(s);
		return s;
	}

	@Override
	public void deleteSlot(HistorySlot slot) throws IOException {
		data.remove(slot);
	}

	public long getAvailableSize(){
		return maxMemory - fetchSize();
	}
	
	/**
	 * Walks from the newest slot backwards, keeps slots while they fit into the
	 * maximum size and drops the rest, notifying the listeners about each drop.
	 */
	public void repairForMaximumSize(){
		long diff=getAvailableSize();
		long dataSize=0;
		if(diff<0){
			List<SimpleHistorySlot> tempdata=new ArrayList<SimpleHistorySlot>();
			// Example with maxMemory 100 and slots of 30, 40 and 50 bytes, oldest first: the total
			// is 120, so trimming runs. Walking back gives running totals of 50 and 90, which are
			// kept, then 120, which drops the 30-byte slot. A running total equal to maxMemory is
			// also dropped.
			for(int i=data.size()-1;(i>=0);i--){
				dataSize+=data.get(i).getDataSize();
				if(dataSize<this.maxMemory){
					tempdata.add(0, data.get(i));
				}else{
					notifyAllAboutDelete(data.get(i).getDescriptor().getId());
				}
			}
			// tempdata holds the kept slots in their original order, oldest first.
			this.data=tempdata;
		}
	}
	
	private void notifyAllAboutDelete(long id){
		for(InMemoryStoreFeedback fb:feedbacks){
			fb.deleted(id);
		}
	}
	public void addFeedbackListener(InMemoryStoreFeedback listener){
		this.feedbacks.add(listener);
	}
}
