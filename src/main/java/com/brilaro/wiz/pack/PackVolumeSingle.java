/*
 * Collects every write of a staging session in one file named pack inside the base folder, opened
 * in a mode chosen by the stage mode option. Reads and writes are passed to that single
 * PackFileWriter, while blob writing also sees the caller's reader through a combined reader.
 * close writes the index, then deletes the file if it has no entries or renames it to the pack's
 * chained hash, which getPacks then reports. After close, the read and write calls fail with
 * IllegalStateException.
 */
package com.brilaro.wiz.pack;

import com.brilaro.wiz.BlobReader;
import com.brilaro.wiz.BlobWriter;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeReader;
import com.brilaro.wiz.NodeReaderDelegate;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.node.BufferedNode;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeTree;
import com.brilaro.wiz.node.RawNode;
import com.brilaro.wiz.node.StatNode;
import com.brilaro.wiz.tree.Tree;

import io.Files;
import io.Streams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.ExceptionalFunction;
import std.Panic;

public final class PackVolumeSingle implements VolumeLocal, Destroyable {
	private final File base;
	private final File root;
	private final Options options;
	private final PackFileWriter pack;
	/**
	 * Combines the caller's reader with this pack; only putBlob uses it.
	 */
	private final NodeReader existingNodes;
	private final File packFile;
	private boolean closed;
	/**
	 * Set by close only when the pack has entries; stays null after an empty pack is deleted.
	 */
	private File dstFile;

	public PackVolumeSingle(Options options, NodeReader nodeReader, File base) throws IOException {
		this.base = base;
		this.root = base;
		Files.mkdirs(this.root);
		this.options = options;
		this.packFile = new File(base, "pack");
		// Each stage mode maps to one open mode; an unknown mode panics before any pack is
		// created.
		switch (options.getStageMode()) {
			case ON_DISK:
				this.pack = PackFileWriter.create(options, packFile, Streams.OpenMode.RW);
				break;
			case IN_MEMORY:
				this.pack = PackFileWriter.create(options, packFile, Streams.OpenMode.RWA);
				break;
			case MMAP:
				this.pack = PackFileWriter.create(options, packFile, Streams.OpenMode.RWMP);
				break;
			default:
				throw new Panic();
		}
		this.existingNodes = NodeReaderDelegate.create(nodeReader, pack);
	}

	private void checkState() {
		if (closed) {
			throw new IllegalStateException("already closed");
		}
	}

	@Override
	public List<File> getPacks() {
		// Throws until close has renamed the pack, and also after an empty pack was closed.
		if (dstFile == null) {
			throw new Panic("not yet completed");
		}
		List<File> packs = new ArrayList<>(1);
		packs.add(dstFile);
		return packs;
	}

	@Override
	public File getFolder() {
		return base;
	}

	@Override
	public <R> BlobWriter.StreamInfo<R> putBlob(ExceptionalFunction<R, OutputStream, IOException> fn) throws IOException {
		checkState();
		return new BlobWriter(options, existingNodes, pack).writeStream(fn);
	}

	@Override
	public boolean deleteBlob(Hash hash) throws IOException {
		checkState();
		// Only flags the index entry; returns false when the hash was never written to this pack.
		return pack.setDeleted(hash, true) != null;
	}

	@Override
	public NodeCommit writeCommit(NodeCommit.Commit commit) throws IOException {
		checkState();
		return pack.writeCommit(commit);
	}

	@Override
	public NodeTree writeTree(Tree tree) throws IOException {
		checkState();
		return pack.writeTree(tree);
	}

	@Override
	public <N extends Node> N writeNode(BufferedNode<N> node) throws IOException {
		checkState();
		return pack.writeNode(node);
	}

	@Nullable
	@Override
	public <R> BlobWriter.StreamInfo<R> getBlob(Hash hash, ExceptionalFunction<R, InputStream, IOException> fn) throws IOException {
		checkState();
		// Reads only from this pack, unlike putBlob, which also sees the outer reader.
		return new BlobReader(options, pack).readStream(hash, fn);
	}

	@Nullable
	@Override
	public NodeType getType(Hash hash) throws IOException {
		checkState();
		return pack.getType(hash);
	}

	@Nullable
	@Override
	public Node readNode(Hash hash) throws IOException {
		checkState();
		return pack.readNode(hash);
	}

	@Nullable
	@Override
	public StatNode readStat(Hash hash, @Nullable StatNode stat) throws IOException {
		checkState();
		return pack.readStat(hash, stat);
	}

	@Nullable
	@Override
	public RawNode readRaw(Hash hash, @Nullable RawNode raw) throws IOException {
		checkState();
		return pack.readRaw(hash, raw);
	}

	@Override
	public void notifyChanges(List<File> files) {
		// intentionally left blank, nothing to update
	}

	@Override
	public void destroy() {
		try {
			close();
		} catch (IOException e) {
			// destroy logs a close failure and swallows it, so its callers never see the
			// exception.
			LoggerFactory.getLogger(getClass()).warn("failed to close: ", e);
		}
	}

	@Override
	public void close() throws IOException {
		options.getProfiler().start(getClass(), "close()");
		try {
			if (closed) {
				return;
			}

			// Taken before pack.close; writing the index adds no link, so this matches the tag
			// stored with the index.
			Hash hash = pack.getCurrentHash();
			// closed is set before the pack is closed, so a failing pack.close is not retried by a
			// later close or destroy.
			closed = true;
			// Counts index entries, so a pack whose only entries are flagged deleted is still
			// kept.
			boolean discard = pack.getNodeCount() == 0;
			pack.close();

			if (discard) {
				// an empty pack is not kept
				if (!packFile.delete()) {
					Files.delete(packFile);
				}
			} else {
				// The final name is the chained hash string, placed directly in base without
				// fanout.
				File dst = new File(base, hash.toString());
				Files.move(packFile, dst, Files.MoveOption.MoveOrDiscard);
				dstFile = dst;
			}
		} finally {
			options.getProfiler().stop();
		}
	}

	@Override
	public void flush() throws IOException {
		// intentionally left blank
	}
}
