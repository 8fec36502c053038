/*
 * Writes primitive values to a file through a DataOutputStream over a FileOutputStream, optionally
 * holding a write lock from the Filesystem singleton from construction until close. Opening with
 * FileOutputStream replaces any existing file content. flush pushes buffered bytes to the file,
 * and sync also forces them onto the storage device. Callers must call close to release the lock.
 */
package de.brilaro.core.io;

import de.brilaro.core.io.files.Filesystem;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes data to a file.
 * 
 */
public class FileDataOutputStream implements DataOutput {
	private final File file;
	private DataOutputStream dout;
	private FileOutputStream fout;
	private boolean mLocking;

	public FileDataOutputStream(File file) throws IOException {
		this(file, true);
	}

	public FileDataOutputStream(File file, boolean locking) throws IOException {
		this.file = file;
		this.mLocking = locking;
		if (mLocking) {
			Filesystem.getInstance().lockWrite(this.file);
		}
		// A failed open still goes through close so the write lock taken above is released; dout
		// is null then, so only the unlock runs.
		try {
			fout = new FileOutputStream(this.file);
			dout = new DataOutputStream(fout);
		} catch (IOException ex) {
			close();
			throw ex;
		} catch (Throwable th) {
			close();
			throw new RuntimeException(th);
		}
	}

	public void close() throws IOException {
		if (dout != null) {
			dout.close();
		}
		if (mLocking) {
			Filesystem.getInstance().unlockWrite(file);
		}
	}

	/**
	 * The data wrapper is flushed first so its bytes reach the file stream before that stream is
	 * flushed.
	 */
	public void flush() throws IOException {
		dout.flush();
		fout.flush();
	}

	/**
	 * Flushing must come before FileDescriptor.sync, which only forces onto the device the bytes
	 * the operating system already holds.
	 */
	public void sync() throws IOException {
		flush();
		FileDescriptor fd = fout.getFD();
		fd.sync();
	}

	public void write(int oneByte) throws IOException {
		dout.write(oneByte);
	}

	public void write(byte[] buffer) throws IOException {
		dout.write(buffer);
	}

	public void write(byte[] buffer, int offset, int count) throws IOException {
		dout.write(buffer, offset, count);
	}

	public void writeBoolean(boolean val) throws IOException {
		dout.writeBoolean(val);
	}

	public void writeByte(int val) throws IOException {
		dout.writeByte(val);
	}

	public void writeShort(int val) throws IOException {
		dout.writeShort(val);
	}

	public void writeChar(int val) throws IOException {
		dout.writeChar(val);
	}

	public void writeInt(int val) throws IOException {
		dout.writeInt(val);
	}

	public void writeLong(long val) throws IOException {
		dout.writeLong(val);
	}

	public void writeFloat(float val) throws IOException {
		dout.writeFloat(val);
	}

	public void writeDouble(double val) throws IOException {
		dout.writeDouble(val);
	}

	public void writeBytes(String str) throws IOException {
		dout.writeBytes(str);
	}

	public void writeChars(String str) throws IOException {
		dout.writeChars(str);
	}

	public void writeUTF(String str) throws IOException {
		dout.writeUTF(str);
	}

}
