/*
 * Forwards slot creation and deletion to an inner store that can be replaced, so holders of this
 * store keep one reference while the backend changes.
 */
package de.brilaro.history.impl;

import de.brilaro.history.HistoryDescriptor;
import de.brilaro.history.HistorySlot;
import de.brilaro.history.HistoryStore;

import java.io.IOException;

public class DelegateStore implements HistoryStore{
	
	private HistoryStore delegate;
	public DelegateStore(HistoryStore store){
		delegate=store;
	}
	@Override
	public HistorySlot createSlot(HistoryDescriptor descriptor)
		throws IOException {
		return delegate.createSlot(descriptor);
	}

	@Override
	public void deleteSlot(HistorySlot slot) throws IOException {
		delegate.deleteSlot(slot);
	}
	
	/**
	 * Calls to createSlot and deleteSlot made after this go to the new delegate.
	 */
	public void setDelegate(HistoryStore delegate){
		this.delegate=delegate;
	}
}
