/*
 * Entry kinds with stable one-byte ids; fromId indexes by declaration order, so each id must equal
 * its position.
 */
package com.brilaro.wiz.tree;

public enum TreeEntryType{
	Blob((byte)0),
	Tree((byte)1),
	SymbolicLink((byte) 2);

	private static final TreeEntryType[] VALUES = TreeEntryType.values();
	private final byte mId;

	TreeEntryType(int id) {
		mId = (byte) id;
	}

	public byte getId() {
		return mId;
	}

	public static TreeEntryType fromId(int id) throws IndexOutOfBoundsException {
		return VALUES[id];
	}
}
