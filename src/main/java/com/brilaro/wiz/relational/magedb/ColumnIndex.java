/*
 * Keeps an ordered table of column-name byte arrays, where a name's position is its column number,
 * and moves that table to and from the columns.bin blob below a given path. Lookups compare arrays
 * by content, and put appends an unknown name at position size. The stream format is a version
 * byte of 1, an int count, then each array as written by Struct.writeArray.
 */
package com.brilaro.wiz.relational.magedb;

import com.brilaro.wiz.BlobWriter;
import com.brilaro.wiz.Name;
import com.brilaro.wiz.NamePath;
import com.brilaro.wiz.pack.UnionStage;
import com.brilaro.wiz.ser.Struct;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A column index stores the byte representations of strings related to the field names.
 */
class ColumnIndex {
	/**
	 * Has a fixed 1024 slots; the slots at size and above stay null.
	 */
	private byte[][] index;
	private int      size;

	private ColumnIndex(byte[][] index, int size) {
		this.index = index;
		this.size = size;
	}


	public static ColumnIndex createEmpty() {
		return new ColumnIndex(new byte[1024][], 0);
	}

	public static ColumnIndex parse(DataInput in) throws IOException {
		byte ver = in.readByte();
		if (ver != 1) {
			throw new IOException("unsupported version " + ver);
		}
		// A stored count above 1024 overflows this array with ArrayIndexOutOfBoundsException.
		byte[][] backing = new byte[1024][];
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			backing[i] = Struct.readArray(in);
		}

		return new ColumnIndex(backing, n);
	}

	public static ColumnIndex parse(NamePath namePath, UnionStage stage) throws IOException {
		// A null StreamInfo from the stage becomes an IOException naming the path.
		BlobWriter.StreamInfo<ColumnIndex> info = stage.read(namePath.getChild(Name.create("columns.bin")), (in) -> parse(new DataInputStream(in)));
		if (info == null) {
			throw new IOException("cannot load column index " + namePath);
		}

		return info.getValue();
	}

	/**
	 * returns the index of the given key, adding it if it is not yet known
	 */
	public int put(String key) {
		return put(Struct.bytesOf(key));
	}

	/**
	 * returns the index of the given key or -1
	 */
	public int get(String key) {
		return get(Struct.bytesOf(key));
	}

	public int get(byte[] column) {
		// Scans every slot, not only the first size; the null slots never equal a non-null column.
		for (int i = 0; i < index.length; i++) {
			if (Arrays.equals(column, index[i])) {
				return i;
			}
		}
		return -1;
	}

	public int put(byte[] column) {
		for (int i = 0; i < index.length; i++) {
			if (Arrays.equals(column, index[i])) {
				return i;
			}
		}


		// New keys take the next free slot, so numbers are handed out 0, 1, 2 in insertion order;
		// a 1025th distinct key throws ArrayIndexOutOfBoundsException on the store below.
		int n = size;
		index[n] = column;
		size++;
		return n;
	}

	public void write(DataOutput output) throws IOException {
		output.writeByte(1);
		output.writeInt(size);
		for (int i = 0; i < size; i++) {
			Struct.writeArray(index[i], 0, index[i].length, output);
		}
	}

	public void write(NamePath path, UnionStage stage) throws IOException {
		stage.write(path.getChild(Name.create("columns.bin")), (out) -> {
			DataOutputStream dout = new DataOutputStream(out);
			write(dout);
			dout.flush();
			return null;
		});
	}
}
