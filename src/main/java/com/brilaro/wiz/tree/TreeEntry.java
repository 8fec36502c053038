/*
 * Immutable tree entry made of a name, a kind, the hash of its content and optional attribute and
 * fork hashes, with a binary form exchanged by read and write. One byte packs the kind together
 * with a ContentEncoding that records which optional hashes follow. write derives the encoding
 * from which fields are null, and read uses it to know how many hashes to read. Placeholder
 * entries carry only a name and exist for lookups.
 */
package com.brilaro.wiz.tree;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Name;
import com.brilaro.wiz.Options;

import io.Streams;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.annotation.Nullable;

import std.Nibble;
import std.Panic;

/**
 * TreeEntry binary format:
 * name-len (2 bytes) + name + type/encoding (1 byte, two nibbles) + object hash + optional attributes hash +
 * optional forks hash
 */
public final class TreeEntry {

	private final Hash mAttributes;
	private final Name mName;
	private final TreeEntryType mType;
	private final Hash mObject;
	private final Hash mForks;
	/**
	 * Set only for lookup keys; write refuses such entries, and equals and hashCode ignore the
	 * flag.
	 */
	private final boolean mPlaceholder;

	/**
	 * Create a new TreeEntry instance. Attributes and forks can be null.
	 * A placeholder is only used for lookups and cannot be written.
	 */
	TreeEntry(Name name, TreeEntryType type, Hash object, Hash attributes, Hash forks, boolean placeholder) {
		mAttributes = attributes;
		mName = name;
		mType = type;
		mObject = object;
		mForks = forks;
		mPlaceholder = placeholder;
	}

	public static TreeEntry createBlob(Name name, Hash object, @Nullable Hash attributes, @Nullable Hash forks) {
		return new TreeEntry(name, TreeEntryType.Blob, object, attributes, forks, false);
	}

	public static TreeEntry createTree(Name name, Hash object, @Nullable Hash attributes, @Nullable Hash forks) {
		return new TreeEntry(name, TreeEntryType.Tree, object, attributes, forks, false);
	}

	@Override
	public String toString() {
		return mType + "->" + mName;
	}

	public Hash getObject() {
		return mObject;
	}

	@Nullable
	public Hash getAttributes() {
		return mAttributes;
	}

	@Nullable
	public Hash getForks() {
		return mForks;
	}

	public Name getName() {
		return mName;
	}

	public TreeEntryType getType() {
		return mType;
	}

	void write(DataOutput o) throws IOException {
		if (mPlaceholder) {
			throw new Panic("cannot write a placeholder");
		}
		// the name length, the name
		// one byte with type and content encoding
		// the object, then attributes and forks (if present)
		if (mName.size() > 65535L) {
			throw new Panic("only supporting names with max 64k bytes");
		}
		// Casting to short keeps the low 16 bits, and writeShort writes them big-endian, so a
		// 40000-byte name is written as 0x9C40 and read back as 40000.
		o.writeShort((short) (int) mName.size());
		Streams.writeBytes(o, mName);
		ContentEncoding enc = getEncoding();
		// read takes the type id from the low nibble and the encoding ordinal from the high nibble
		// of this byte.
		o.write(Nibble.createByte(getType().getId(), enc.ordinal()));
		// Hashes are written raw with no length prefix; read relies on each one having the size
		// given by the options' hash algorithm.
		switch (enc) {
			case OBJ:
				Streams.writeBytes(o, mObject);
				break;
			case OBJ_ATTR:
				Streams.writeBytes(o, mObject);
				Streams.writeBytes(o, mAttributes);
				break;
			case OBJ_FORK:
				Streams.writeBytes(o, mObject);
				Streams.writeBytes(o, mForks);
				break;
			case OBJ_ATTR_FORK:
				Streams.writeBytes(o, mObject);
				Streams.writeBytes(o, mAttributes);
				Streams.writeBytes(o, mForks);
				break;
			default:
				throw new Panic();
		}
	}


	/**
	 * Creates a placeholder entry which only carries a name, to compare against.
	 */
	static TreeEntry createDummy(Name name) {
		// Type and object are null, so getEncoding panics on such an entry; only the name matters
		// to the name comparator.
		return new TreeEntry(name, null, null, null, null, true);
	}

	static TreeEntry read(Options opts, DataInput in) throws IOException {
		// readChar returns the two length bytes as an unsigned value from 0 to 65535.
		int nameLen = in.readChar();
		Name name = new Name(read(in, nameLen), opts.isCacheText());
		byte ord = in.readByte();

		// fromId throws for an id past the declared types, and an encoding nibble above 3 falls
		// outside VALUES and throws ArrayIndexOutOfBoundsException.
		TreeEntryType type = TreeEntryType.fromId(Nibble.low(ord));
		ContentEncoding enc = ContentEncoding.VALUES[Nibble.high(ord)];
		int hashLen = opts.getHashAlgorithm().getSize();
		Hash object;
		Hash attr;
		Hash fork;
		switch (enc) {
			case OBJ:
				object = new Hash(read(in, hashLen));
				attr = null;
				fork = null;
				break;
			case OBJ_ATTR:
				object = new Hash(read(in, hashLen));
				attr = new Hash(read(in, hashLen));
				fork = null;
				break;
			case OBJ_FORK:
				object = new Hash(read(in, hashLen));
				attr = null;
				fork = new Hash(read(in, hashLen));
				break;
			case OBJ_ATTR_FORK:
				object = new Hash(read(in, hashLen));
				attr = new Hash(read(in, hashLen));
				fork = new Hash(read(in, hashLen));
				break;
			default:
				throw new Panic();
		}

		return new TreeEntry(name, type, object, attr, fork, false);
	}

	/**
	 * Reads exactly the given number of bytes and is used for both the name and each hash;
	 * readFully throws EOFException if the input is shorter.
	 */
	private static byte[] read(DataInput in, int hashLen) throws IOException {
		byte[] b = new byte[hashLen];
		in.readFully(b);
		return b;
	}

	ContentEncoding getEncoding() {
		return ContentEncoding.fromEntry(this);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		TreeEntry treeEntry = (TreeEntry) o;

		// Compares every field except the placeholder flag; a null attributes or forks hash equals
		// only null.
		if (!mName.equals(treeEntry.mName)) return false;
		if (mType != treeEntry.mType) return false;
		if (!mObject.equals(treeEntry.mObject)) return false;
		if (mAttributes != null ? !mAttributes.equals(treeEntry.mAttributes) : treeEntry.mAttributes != null)
			return false;
		return mForks != null ? mForks.equals(treeEntry.mForks) : treeEntry.mForks == null;

	}

	@Override
	public int hashCode() {
		int result = mName.hashCode();
		result = 31 * result + mType.hashCode();
		result = 31 * result + mObject.hashCode();
		result = 31 * result + (mAttributes != null ? mAttributes.hashCode() : 0);
		result = 31 * result + (mForks != null ? mForks.hashCode() : 0);
		return result;
	}

	/**
	 * Ordinals are stored in the entry byte, so reordering or inserting constants would change how
	 * existing data is read.
	 */
	private enum ContentEncoding {
		OBJ,
		OBJ_ATTR,
		OBJ_FORK,
		OBJ_ATTR_FORK;

		private static ContentEncoding[] VALUES = values();

		static ContentEncoding fromEntry(TreeEntry entry) {
			// Every written entry must have an object hash.
			if (entry.mObject == null) {
				throw new Panic();
			}

			// No attributes and no forks gives OBJ, attributes only gives OBJ_ATTR, forks only
			// gives OBJ_FORK, and both give OBJ_ATTR_FORK.
			if (entry.mAttributes == null && entry.mForks == null) {
				return ContentEncoding.OBJ;
			} else if (entry.mAttributes != null && entry.mForks == null) {
				return ContentEncoding.OBJ_ATTR;
			} else if (entry.mAttributes == null) {
				return ContentEncoding.OBJ_FORK;
			}
			return ContentEncoding.OBJ_ATTR_FORK;
		}
	}
}
