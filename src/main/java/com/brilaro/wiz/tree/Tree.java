/*
 * Holds directory entries in a BinaryArrayList ordered by comparing names byte by byte, and moves
 * them to and from one binary layout. Lookups go through a placeholder entry that carries only a
 * name, which works because the comparator reads nothing else. mutate hands the entries to a
 * WriteableTree built on a new list, and read rebuilds a Tree from the stream that write produced.
 */
package com.brilaro.wiz.tree;

import com.brilaro.wiz.Name;
import com.brilaro.wiz.Options;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import std.BinaryArrayList;
import std.Function;
import std.Lang;
import std.Optional;

/**
 * A Tree is essentially a sorted list of TreeEntries. The idea maps to a filesystem based directory,
 * which normally is filled by concrete file or folder entries.
 */
public class Tree {

	/**
	 * Orders entries by raw name bytes via memcmp, so two entries with the same name compare equal
	 * whatever their type or hashes.
	 */
	protected final static Comparator<TreeEntry> ENTRY_COMPARATOR = (treeEntry, t1) ->
			Lang.memcmp(treeEntry.getName(), t1.getName());
	private BinaryArrayList<TreeEntry> mEntries;

	Tree(BinaryArrayList<TreeEntry> entries) {
		mEntries = entries;
	}

	public static Tree createImmutable(List<TreeEntry> entries) {
		return new Tree(new BinaryArrayList<>(entries, ENTRY_COMPARATOR));
	}

	protected BinaryArrayList<TreeEntry> getEntriesInternal() {
		return mEntries;
	}

	/**
	 * Looks up by name alone through a placeholder entry.
	 */
	public Optional<TreeEntry> get(Name name) {
		return Optional.some(get(TreeEntry.createDummy(name)));
	}

	@Nullable
	protected TreeEntry get(TreeEntry dummy) {
		return mEntries.getElement(dummy);
	}

	public void visit(Function<Boolean, TreeEntry> fn) {
		for (TreeEntry entry : mEntries) {
			if (!fn.apply(entry)) {
				return;
			}
		}
	}

	public long size() {
		return mEntries.size();
	}

	public WriteableTree mutate() {
		return new WriteableTree(new BinaryArrayList<>(mEntries, ENTRY_COMPARATOR));
	}

	/**
	 * Encoding:
	 * | 8 byte entry count | 8 byte offset per entry | ... |
	 * | entry 0 | ... | entry N |
	 */
	public void write(DataOutput out) throws IOException {
		// The count is stored as a long, followed by one long per entry and then the entries
		// themselves. The running offset starts past the count and the table, so with 3 entries it
		// begins at 32, and each table value adds that entry's object hash size plus 2.
		final int len = Lang.castInt(size());
		out.writeLong(len);

		long offset = 0;
		offset += len * 8 + 8;

		for (TreeEntry entry : mEntries) {
			offset += entry.getObject().size() + 2L;
			out.writeLong(offset);
		}

		// now the entries
		for (TreeEntry entry : mEntries) {
			entry.write(out);
		}
	}


	public static Tree read(Options opts, DataInput in) throws IOException {
		int size = Lang.castInt(in.readLong());

		// A negative count is rejected as invalid input, and a count of zero returns an empty tree
		// without reading further.
		if (size < 0) {
			throw new IOException("invalid entry count: " + size);
		}

		if (size == 0) {
			return new Tree(new BinaryArrayList<>(Collections.emptyList(), ENTRY_COMPARATOR));
		}

		ArrayList<TreeEntry> entries = new ArrayList<>();

		// the offset table is not used for reading
		int skipLen = Lang.castInt(size * 8L);
		// skipBytes may skip fewer bytes than asked when the input ends, and that case is reported
		// as EOFException.
		if (in.skipBytes(skipLen) != skipLen) {
			throw new EOFException();
		}

		// Entries are read back in stream order, which write produced by iterating the sorted
		// list.
		for (int i = 0; i < size; i++) {
			entries.add(TreeEntry.read(opts, in));
		}

		return new Tree(BinaryArrayList.wrap(entries, ENTRY_COMPARATOR));
	}
}
