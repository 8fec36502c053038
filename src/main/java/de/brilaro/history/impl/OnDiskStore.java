/*
 * Stores each slot as a file in one folder, named by the descriptor id plus .history; the folder
 * is created if it is missing. createSlot refuses once the summed length of the .history files
 * exceeds maxmemory. deleteSlot builds the file name again from the slot's id.
 */
package de.brilaro.history.impl;

import de.brilaro.history.HistoryDescriptor;
import de.brilaro.history.HistorySlot;
import de.brilaro.history.HistoryStore;

import java.io.File;
import java.io.IOException;

public class OnDiskStore implements HistoryStore{
	private final String FILE_SUFFIX=".history";
	public final long maxmemory;
	public final File folder;
	public OnDiskStore(long maxFileDiskSpace,File folder){
		maxmemory = maxFileDiskSpace;
		if(!folder.exists()){
			folder.mkdirs();
		}
		// Fails when the path exists as a regular file or the folders could not be created.
		if(!folder.isDirectory())
			throw new IllegalArgumentException();
		this.folder = folder;
	}
	
	@Override
	public HistorySlot createSlot(HistoryDescriptor des)
		throws IOException {
		// The limit is checked before the file is created, so the folder can go past it by the
		// size of the last slot.
		if(getSize()>maxmemory){
			throw new IOException("No more files allowed");
		}
		File file=new File(folder,getFileNameByID(des.getId()));
		file.createNewFile();
		return new FileHistorySlot(file, des);
	}

	@Override
	public void deleteSlot(HistorySlot slot) throws IOException {
		long id=slot.getDescriptor().getId();
		File delFile=new File(folder,getFileNameByID(id));
		delFile.delete();
	}
	private String getFileNameByID(long id){
		return id+FILE_SUFFIX;
	}
	private long getSize(){
		File[] arr=folder.listFiles();
		long size=0;
		for(File file : arr){
			if(file.getName().endsWith(FILE_SUFFIX)){
				size+=file.length();
			}
		}
		return size;
	}

}
