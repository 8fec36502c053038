/*
 * Adapts Repack.SimpleSize.applyEntry to the ExceptionalFunction interface. All arguments except
 * the entry are captured at construction, and apply passes them along with the incoming object
 * cast to NodeIndex.IndexEntry. Any throwable, checked or not, leaves apply unchanged through
 * rethrow.
 */
package com.brilaro.wiz;

import com.brilaro.wiz.node.NodeIndex;
import com.brilaro.wiz.pack.PackFileReader;

import java.io.File;
import java.util.List;

import std.ExceptionalFunction;
import std.RefObject;

public final class SimpleSizeEntryFunction implements ExceptionalFunction {
	private final Repack.SimpleSize size;
	private final RefObject objectRef;
	private final List entries;
	private final Options options;
	private final File file;
	private final RefObject otherRef;
	private final PackFileReader reader;

	public SimpleSizeEntryFunction(final Repack.SimpleSize size, final RefObject objectRef, final List entries,
			final Options options, final File file, final RefObject otherRef, final PackFileReader reader) {
		this.size = size;
		this.objectRef = objectRef;
		this.entries = entries;
		this.options = options;
		this.file = file;
		this.otherRef = otherRef;
		this.reader = reader;
	}

	@Override
	public final Object apply(final Object entryPar) {
		try {
			return size.applyEntry(this.objectRef, this.entries, this.options,
					this.file, this.otherRef, this.reader,
					(NodeIndex.IndexEntry)entryPar);
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * The unchecked cast to the type variable T lets a checked exception be thrown without
	 * declaring it. The RuntimeException return type is never produced; it exists so callers can
	 * write "throw rethrow(t)" and the compiler treats the call as ending the method.
	 */
	private static <T extends Throwable> RuntimeException rethrow(
			Throwable throwable) throws T {
		throw (T)throwable;
	}
}
