/*
 * Linear undo/redo history over a HistoryStore. objects holds the slots oldest first, and pointer
 * is the index of the current one, -1 when there is none. pushVersion discards every slot after
 * the pointer, then creates and serializes a new slot. undo and redo only move the pointer and
 * never touch the store. deleted removes slots that the store dropped and shifts the pointer so it
 * stays on the same version.
 */
package de.brilaro.history.impl;

import de.brilaro.history.History;
import de.brilaro.history.HistoryDescriptor;
import de.brilaro.history.HistoryException;
import de.brilaro.history.HistoryObjectSerializer;
import de.brilaro.history.HistorySlot;
import de.brilaro.history.HistoryStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class SimpleHistory implements History,InMemoryStoreFeedback{

	private List<HistorySlot> objects;
	/**
	 * Ids start at 0 and go up by one on every push, including a push that then fails.
	 */
	private long idIncrement=0;
	private final HistoryObjectSerializer serializer;
	private HistoryStore store;
	private volatile int pointer;

	public SimpleHistory(HistoryObjectSerializer serializer,HistoryStore store){
		objects=new ArrayList<HistorySlot>();
		this.serializer=serializer;
		this.store=store;
		this.pointer=-1;//default pointer position -1
	}
	@Override
	public HistoryDescriptor pushVersion(Object object, String message)
		throws HistoryException {
		// The order is the index the slot will get, because after truncation the new slot is
		// appended at pointer+1.
		HistoryDescriptor descriptor=new HistoryDescriptor(
			idIncrement, 
			message, 
			new Date().getTime(),
			this.pointer+1L);
		idIncrement++;
		// drop every slot after the current pointer before appending the new one
		if(objects.isEmpty() == false){
			List<HistorySlot> temp=new ArrayList<HistorySlot>();
			for(int i=0;i<objects.size();i++){
				// Example: with slots at indices 0 to 4 and pointer 2 after two undos, slots 3 and
				// 4 are deleted from the store and the new slot becomes index 3.
				if(i>this.pointer){
					try {
						store.deleteSlot(objects.get(i));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else{
					temp.add(objects.get(i));
				}
			}
			objects=temp;
		}
		HistorySlot slot = null;
		try {
			slot = store.createSlot(descriptor);
			serializer.serialize(slot, object);
		} catch (Exception e) {
			e.printStackTrace();
			throw new HistoryException();
		}
		// If slot creation or serialization fails, a HistoryException is thrown and no slot is
		// added, so the pointer does not advance.
		objects.add(slot);
		this.pointer++;//increase pointer by 1
		return descriptor;
	}

	@Override
	public Object readVersion(HistoryDescriptor descriptor)
		throws HistoryException {
		// Matching uses equals, which HistoryDescriptor does not override, so only the instance
		// returned by pushVersion or getVersions finds its slot. If deserialization throws, the
		// loop goes on and null is returned.
		for(int i=0;i<objects.size();i++){
			if(descriptor.equals(objects.get(i).getDescriptor())){
				HistorySlot slot=objects.get(i);
				try {
					return serializer.deserialize(slot);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}
		return null;
	}

	@Override
	public List<HistoryDescriptor> getVersions() throws HistoryException {
		List<HistoryDescriptor> temp=new LinkedList<HistoryDescriptor>();
		for(HistorySlot slot:objects){
			temp.add(slot.getDescriptor());
		}
		   return Collections.unmodifiableList(temp);
	}

	@Override
	public HistoryDescriptor getCurrent() throws HistoryException {
		// Throws when the history is empty or when deletions have moved the pointer below 0.
		if(this.pointer>=objects.size() || this.pointer<0){
			throw new HistoryException();
		}else{
			return objects.get(this.pointer).getDescriptor();
		}
	}

	@Override
	public boolean canUndo() throws HistoryException {
		return (this.pointer-1>=0)?true:false;
	}

	@Override
	public HistoryDescriptor undo() throws HistoryException {

		if(this.pointer<0){
			return null;
		}else{
			// An undo from index 0 moves the pointer to -1 and returns null; a later redo comes
			// back to index 0.
			this.pointer--;
			if(this.pointer<0){
				return null;
			}else{
				try{
					return objects.get(this.pointer).getDescriptor();
				}catch(Exception e){
					throw new HistoryException();
				}
			}
		}
	}

	@Override
	public boolean canRedo() throws HistoryException {
		return (this.pointer+1<this.objects.size())?true:false;
	}

	@Override
	public HistoryDescriptor redo() throws HistoryException {
		if(this.pointer+1>=objects.size()){
			return null;
		}else{
			this.pointer++;
			// Redo at the last slot returns null and leaves the pointer on the last slot.
			if(this.pointer>=this.objects.size()){
				return null;
			}else{
				try{
					return objects.get(this.pointer).getDescriptor();
				}catch(Exception e){
					throw new HistoryException();
				}
			}
			
		}
	}

	@Override
	public long getSize() throws HistoryException {
			return 0;
	}
	@Override
	public void deleted(long id) {
		// Example: ids 5, 6 and 7 with pointer 2. Deleting id 6 at index 1 leaves 5 and 7 with
		// pointer 1, still on id 7. Deleting a slot after the pointer leaves the pointer
		// unchanged.
		List<HistorySlot> temp=new ArrayList<HistorySlot>();
		int intPointer=this.pointer;
		for(int i=0;i<objects.size();i++){
			long currentID=objects.get(i).getDescriptor().getId();
			// A removal before the pointer shifts it left, so the pointer stays on the same
			// version; removing the current slot moves the pointer to the previous version.
			if(currentID==id && i<=this.pointer){
				intPointer--;
			}else if(currentID!=id){
				temp.add(objects.get(i));
			}
		}
		this.pointer=intPointer;
		this.objects=temp;
	}
	
	
}
