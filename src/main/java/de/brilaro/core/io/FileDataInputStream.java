/*
 * Reads primitive values from a file through a DataInputStream over a FileInputStream, optionally
 * holding a read lock from the Filesystem singleton. The lock is taken before the file is opened
 * and released only in close, so callers must call close after use. Every read method simply
 * delegates to the wrapped stream.
 */
package de.brilaro.core.io;

import de.brilaro.core.io.files.Filesystem;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads data from a file.
 * 
 */
public class FileDataInputStream implements DataInput {
	private final File file;
	private DataInputStream dout;
	private FileInputStream fout;
	/**
	 * Records whether a lock was taken, so close only releases a lock that this instance acquired.
	 */
	private boolean mLocking;

	public FileDataInputStream(File file) throws IOException {
		this(file, true);
	}

	public FileDataInputStream(File file, boolean locking) throws IOException {
		this.file = file;
		this.mLocking = locking;
		if (mLocking) {
			Filesystem.getInstance().lockRead(this.file);
		}
		// If opening fails, close still releases the lock taken above; dout is null at that point,
		// so only the unlock runs.
		try {
			fout = new FileInputStream(this.file);
			dout = new DataInputStream(fout);
		} catch (IOException ex) {
			close();
			throw ex;
		} catch (Throwable th) {
			close();
			throw new RuntimeException(th);
		}
	}

	/**
	 * Closing dout also closes the underlying FileInputStream, so fout needs no separate close.
	 */
	public void close() throws IOException {
		if (dout != null) {
			dout.close();
		}
		if (mLocking) {
			Filesystem.getInstance().unlockRead(file);
		}
	}

	public void readFully(byte[] buffer) throws IOException {
		dout.readFully(buffer);
	}

	public void readFully(byte[] buffer, int off, int count) throws IOException {
		dout.readFully(buffer, off, count);
	}

	public int skipBytes(int count) throws IOException {
		return dout.skipBytes(count);
	}

	public boolean readBoolean() throws IOException {
		return dout.readBoolean();
	}

	public byte readByte() throws IOException {
		return dout.readByte();
	}

	public int readUnsignedByte() throws IOException {
		return dout.readUnsignedByte();
	}

	public short readShort() throws IOException {
		return dout.readShort();
	}

	public int readUnsignedShort() throws IOException {
		return dout.readUnsignedShort();
	}

	public char readChar() throws IOException {
		return dout.readChar();
	}

	public int readInt() throws IOException {
		return dout.readInt();
	}

	public long readLong() throws IOException {
		return dout.readLong();
	}

	public float readFloat() throws IOException {
		return dout.readFloat();
	}

	public double readDouble() throws IOException {
		return dout.readDouble();
	}

	public String readLine() throws IOException {
		return dout.readLine();
	}

	public String readUTF() throws IOException {
		return dout.readUTF();
	}

}
