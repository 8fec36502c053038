/*
 * Slot backed by a single file that is GZIP-compressed on write and decompressed on read. Each
 * call opens a new stream on the file, and the caller must close it.
 */
package de.brilaro.history.impl;

import de.brilaro.history.HistoryDescriptor;
import de.brilaro.history.HistorySlot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class FileHistorySlot implements HistorySlot{
	private File file;
	private HistoryDescriptor descriptor;
	
	public FileHistorySlot(File file, HistoryDescriptor descriptor){
		this.file=file;
		this.descriptor=descriptor;
	}

	@Override
	public HistoryDescriptor getDescriptor() {
		return descriptor;
	}

	@Override
	public InputStream read() {
		try {
			FileInputStream in=new FileInputStream(file);
			// GZIPInputStream reads the header as soon as it is constructed, so an empty or
			// unwritten file fails here and null is returned.
			return new GZIPInputStream(in);
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public OutputStream write() {
		try {
			// FileOutputStream truncates the file, so each write replaces the earlier contents of
			// the slot.
			FileOutputStream out=new FileOutputStream(file);
			return new GZIPOutputStream(out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

}
