/*
 * Stores each written tree, commit, node or blob stream as its own small pack file under an
 * objects folder, named after the resulting hash. A write creates a pack in the tmp folder under a
 * fresh UUID name, closes it so the index is written, then moves it to a two-level fanout path
 * derived from the hash. Reads compute the same path, then open and close a PackFileReader for
 * that one file on each call. The only state kept between calls is the list of blob packs, so
 * flush, close and notifyChanges do nothing.
 */
package com.brilaro.wiz.pack;

import com.brilaro.wiz.BlobReader;
import com.brilaro.wiz.BlobWriter;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.node.BufferedNode;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeTree;
import com.brilaro.wiz.node.RawNode;
import com.brilaro.wiz.node.StatNode;
import com.brilaro.wiz.tree.Tree;

import io.Files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import std.ExceptionalFunction;

/**
 * A PackVolumeLoose writes each node into its own pack file.
 */
public final class PackVolumeLoose implements VolumeLocal {
	private final File root;
	private final File tmp;
	private final Options options;
	/**
	 * Filled only by putBlob, in the order blobs were stored; getPacks returns this live list.
	 */
	private final List<File> packs;

	public PackVolumeLoose(Options options, File root) throws Files.AccessDeniedException {
		// objects holds finished packs and tmp holds packs still being written; both folders are
		// created up front.
		this.root = new File(root, "objects");
		this.tmp = new File(root, "tmp");
		Files.mkdirs(this.root);
		Files.mkdirs(this.tmp);
		this.options = options;

		this.packs = new ArrayList<>();

	}

	/**
	 * Returns the pack files written by putBlob
	 */
	@Override
	public List<File> getPacks() {
		return packs;
	}


	@Override
	public <R> BlobWriter.StreamInfo<R> putBlob(ExceptionalFunction<R, OutputStream, IOException> fn) throws IOException {
		File tmpFile = nextTmp();
		BlobWriter.StreamInfo<R> info;
		PackFileWriter pfw = PackFileWriter.create(options, tmpFile);
		try {
			// The same temp pack is passed to BlobWriter as both the reader and the writer.
			BlobWriter blobWriter = new BlobWriter(options, pfw, pfw);
			info = blobWriter.writeStream(fn);

		} finally {
			// Closing writes the index and runs even when the stream fails; in that case the move
			// below is skipped and the temp file stays in tmp.
			pfw.close();
		}

		// The file is named after the blob node's hash, so putBlob and getBlob with that hash
		// resolve to the same path.
		File dst = getFanoutFile(root, info.getNode().getHash().toString());
		Files.move(tmpFile, dst, Files.MoveOption.MoveOrDiscard);

		packs.add(dst);

		return info;
	}

	@Nullable
	@Override
	public <R> BlobWriter.StreamInfo<R> getBlob(Hash hash, ExceptionalFunction<R, InputStream, IOException> fn) throws IOException {
		// Only the file named after this hash is consulted, so a hash stored inside some other
		// node's pack is not found here.
		File src = getFanoutFile(root, hash.toString());
		if (!src.exists()) {
			return null;
		}
		PackFileReader pfr = PackFileReader.open(options, src);
		try {
			BlobReader blobReader = new BlobReader(options, pfr);
			return blobReader.readStream(hash, fn);
		} finally {
			pfr.close();
		}
	}

	@Override
	public NodeTree writeTree(Tree tree) throws IOException {
		NodeTree node;
		File tmpFile = nextTmp();
		PackFileWriter pfw = PackFileWriter.create(options, tmpFile);
		try {
			node = pfw.writeTree(tree);
		} finally {
			pfw.close();
		}
		File dst = getFanoutFile(root, node.getHash().toString());
		Files.move(tmpFile, dst, Files.MoveOption.MoveOrDiscard);

		return node;
	}

	@Override
	public <N extends Node> N writeNode(BufferedNode<N> node) throws IOException {
		N n;
		File tmpFile = nextTmp();
		PackFileWriter pfw = PackFileWriter.create(options, tmpFile);
		try {
			n = pfw.writeNode(node);
		} finally {
			pfw.close();
		}
		File dst = getFanoutFile(root, n.getHash().toString());
		Files.move(tmpFile, dst, Files.MoveOption.MoveOrDiscard);

		return n;
	}

	@Override
	public NodeCommit writeCommit(NodeCommit.Commit commit) throws IOException {
		NodeCommit node;
		File tmpFile = nextTmp();
		PackFileWriter pfw = PackFileWriter.create(options, tmpFile);
		try {
			node = pfw.writeCommit(commit);
		} finally {
			pfw.close();
		}
		File dst = getFanoutFile(root, node.getHash().toString());
		Files.move(tmpFile, dst, Files.MoveOption.MoveOrDiscard);

		return node;
	}

	@Override
	public boolean deleteBlob(Hash hash) throws IOException {
		// Returns true whenever Files.delete does not throw; the whole pack file for that hash is
		// removed.
		Files.delete(getFanoutFile(root, hash.toString()));
		return true;
	}

	/**
	 * Example: the hash string abcdef maps to root/ab/cdef; strings shorter than two characters
	 * make substring throw.
	 */
	static File getFanoutFile(File root, String hash) {
		File dir = new File(root, hash.substring(0, 2));
		return new File(dir, hash.substring(2));
	}

	@Override
	public File getFolder() {
		return root;
	}

	/**
	 * Loops until a random UUID name is unused in tmp; the first pass always runs because next
	 * starts as null.
	 */
	private File nextTmp() {
		File next = null;
		while (next == null || next.exists()) {
			next = new File(tmp, UUID.randomUUID().toString());
		}

		return next;
	}

	@Nullable
	@Override
	public Node readNode(Hash hash) throws IOException {
		// Each read opens and closes the pack file, so repeated reads pay the opening cost every
		// time.
		File src = getFanoutFile(root, hash.toString());
		if (!src.exists()) {
			return null;
		}
		PackFileReader pfr = PackFileReader.open(options, src);
		try {
			BlobReader blobReader = new BlobReader(options, pfr);
			return pfr.readNode(hash);
		} finally {
			pfr.close();
		}
	}

	@Nullable
	@Override
	public StatNode readStat(Hash hash, @Nullable StatNode stat) throws IOException {
		File src = getFanoutFile(root, hash.toString());
		if (!src.exists()) {
			return null;
		}
		PackFileReader pfr = PackFileReader.open(options, src);
		try {
			BlobReader blobReader = new BlobReader(options, pfr);
			return pfr.readStat(hash, stat);
		} finally {
			pfr.close();
		}
	}

	@Nullable
	@Override
	public RawNode readRaw(Hash hash, @Nullable RawNode raw) throws IOException {
		File src = getFanoutFile(root, hash.toString());
		if (!src.exists()) {
			return null;
		}
		PackFileReader pfr = PackFileReader.open(options, src);
		try {
			BlobReader blobReader = new BlobReader(options, pfr);
			return pfr.readRaw(hash, raw);
		} finally {
			pfr.close();
		}
	}

	@Nullable
	@Override
	public NodeType getType(Hash hash) throws IOException {
		// The type comes from parsing the whole node, unlike PackFileWriter, which takes it from
		// its index.
		Node node = readNode(hash);
		if (node == null) {
			return null;
		}
		return node.getType();
	}

	@Override
	public void notifyChanges(List<File> files) {
		// intentionally left blank, we have no index to update
	}

	@Override
	public void close() throws IOException {
		// intentionally left blank, we have nothing to close
	}

	@Override
	public void flush() throws IOException {
		// intentionally left blank, we have nothing to flush
	}
}
