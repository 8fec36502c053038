/*
 * Tree that can be edited in place: entries are put into or removed from its sorted list, and
 * createSnapshot builds a separate Tree over a new list.
 */
package com.brilaro.wiz.tree;

import com.brilaro.wiz.Name;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import std.BinaryArrayList;

public final class WriteableTree extends Tree {

	/**
	 * Uses the given list directly, so edits made here change that list.
	 */
	public WriteableTree(BinaryArrayList<TreeEntry> entries) {
		super(entries);
	}

	public static WriteableTree createMutable(BinaryArrayList<TreeEntry> entries) {
		return new WriteableTree(entries);
	}

	public static WriteableTree createMutable(List<TreeEntry> entries) {
		return new WriteableTree(new BinaryArrayList<>(entries, ENTRY_COMPARATOR));
	}


	public static WriteableTree createMutable() {
		return new WriteableTree(new BinaryArrayList<>(new ArrayList<>(), ENTRY_COMPARATOR));
	}

	/**
	 * Hands the entry to putElement, which places it by the name comparator.
	 */
	public void putEntry(TreeEntry entry) {
		getEntriesInternal().putElement(entry);
	}

	@Nullable
	public TreeEntry remove(Name name) {
		return remove(TreeEntry.createDummy(name));
	}

	@Nullable
	public TreeEntry remove(TreeEntry entry) {
		return getEntriesInternal().removeElement(entry);
	}

	/**
	 * Creates a Tree from a new list holding the current entries.
	 */
	public Tree createSnapshot() {
		return new Tree(new BinaryArrayList<>(getEntriesInternal(), ENTRY_COMPARATOR));
	}
}
