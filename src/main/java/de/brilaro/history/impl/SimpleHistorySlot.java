/*
 * Slot whose data is a GZIP-compressed byte array held in memory. Closing the write stream stores
 * the bytes and then has the owning InMemoryStore trim to its limit, which can drop older slots or
 * this one.
 */
package de.brilaro.history.impl;

import de.brilaro.history.HistoryDescriptor;
import de.brilaro.history.HistorySlot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class SimpleHistorySlot implements HistorySlot{
	/**
	 * Starts empty, so a read before the first write is closed fails on the missing GZIP header
	 * and returns null. getDataSize counts compressed bytes.
	 */
	private byte[] data=new byte[0];
	private HistoryDescriptor descriptor;
	private InMemoryStore store;
	public SimpleHistorySlot(HistoryDescriptor d, InMemoryStore store){
		descriptor=d;
		this.store=store;
	}

	int getDataSize(){
		return data.length;
	}
	@Override
	public HistoryDescriptor getDescriptor() {
		return descriptor;
	}

	@Override
	public InputStream read() {
		try {
			return new GZIPInputStream(new ByteArrayInputStream(this.data));
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public OutputStream write() {
		// on close the written bytes become the slot data and the store trims itself
		ByteArrayOutputStream outputstream = new ByteArrayOutputStream(){
			@Override
			public void close()throws IOException{
				super.close();
				data=this.toByteArray();
				if(store!=null){
					store.repairForMaximumSize();
				}
			}
		};
		try{
			return new GZIPOutputStream(outputstream);
		} catch (IOException e){
			e.printStackTrace();
		}
		return null;
	}

}
