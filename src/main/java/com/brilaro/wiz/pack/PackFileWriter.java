/*
 * Writes nodes of any kind one after another into a single random-access pack file, and keeps an
 * in-memory index of hash, type, offset and deleted flag for each node, which the same object also
 * uses to answer reads. Each write records the current end offset, lets FactoryNodes serialize the
 * node there, moves fileOffset to the new file position, then adds the index entry and chains the
 * node hash into PackFileHashCalculator. close writes the index, tagged with that chained hash,
 * after which checked calls fail. append reopens a finished file and drops its old index on the
 * first checked call.
 */
package com.brilaro.wiz.pack;

import com.brilaro.wiz.Compression;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeReader;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.NodeWriter;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.VisitResult;
import com.brilaro.wiz.exception.ChecksumMismatchException;
import com.brilaro.wiz.node.BufferedNode;
import com.brilaro.wiz.node.FactoryNodes;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeBlock;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeHashList;
import com.brilaro.wiz.node.NodeIndex;
import com.brilaro.wiz.node.NodeTree;
import com.brilaro.wiz.node.NodeWizMeta;
import com.brilaro.wiz.node.RawNode;
import com.brilaro.wiz.node.StatNode;
import com.brilaro.wiz.tree.Tree;

import io.RandomAccess;
import io.Streams;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import std.BinaryArrayList;
import std.ExceptionalFunction;
import std.HashCalculator;
import std.Lang;

/**
 * The PackFileWriter can be used to dump many objects/files/trees/commits at once into a single pack file.
 * Entries can be marked as deleted (see {@link #setDeleted(Hash, boolean)}), which only flags the index entry.
 */
public final class PackFileWriter implements NodeWriter, NodeReader {
	/**
	 * Written directly after MAGIC by create.
	 */
	static final int VERSION = 1;
	/**
	 * Four bytes that open every file made by create, so the first node starts only after them and
	 * the version int.
	 */
	static final byte[] MAGIC = new byte[]{(byte) 'p', (byte) 'a', (byte) 'c', (byte) 'k'};
	/**
	 * #index are RAM stored for ordinary use cases
	 */
	private final BinaryArrayList<NodeIndex.IndexEntry> index;
	/**
	 * the last offset where new data can be written
	 */
	private long fileOffset;
	/**
	 * True only for a writer made by append, and only until the first checked call, which uses it
	 * to cut the old index off the end of the file.
	 */
	private boolean append;
	private final FactoryNodes nodes;
	/**
	 * Shared by writes and reads; reads move its position and put it back to fileOffset so the
	 * next write still lands at the end.
	 */
	private final RandomAccess file;
	private final Options options;
	/**
	 * Seeded fresh by create, or from the stored entries hash by append; every index entry added
	 * is chained into it in write order.
	 */
	private final PackFileHashCalculator packFileHashCalculator;
	/**
	 * Set once the index has been written; after that checkWriteStatus rejects every checked call,
	 * including reads and a second close.
	 */
	private boolean finished;

	/**
	 * fileOffset starts at the current file position, which is just after the version for create
	 * and one byte before the old index for append.
	 */
	private PackFileWriter(Options options, RandomAccess ra, PackFileHashCalculator packFileHashCalculator, @Nullable BinaryArrayList<NodeIndex.IndexEntry> indexes) throws IOException {
		this.options = options;
		this.file = ra;
		if (indexes == null) {
			this.index = NodeIndex.createEmpty();
		} else {
			this.index = indexes;
		}
		this.append = indexes != null;
		this.nodes = new FactoryNodes(options);
		this.fileOffset = ra.getPosition();
		this.packFileHashCalculator = packFileHashCalculator;
	}

	/**
	 * Counts index entries, including ones flagged deleted; gives the same value as getNodeCount.
	 */
	public long getCount() {
		return index.size();
	}

	/**
	 * Before close this is the end of the last written node, not including any index; close moves
	 * it past the index.
	 */
	public long getSize() {
		return fileOffset;
	}

	public static PackFileWriter create(Options options, File file) throws IOException {
		return create(options, file, Streams.OpenMode.RW);
	}

	/**
	 * Creates a new pack file writer, replacing any existing file. The magic and the version are written
	 * immediately; the index is written when the writer is closed.
	 */
	public static PackFileWriter create(Options options, File file, final Streams.OpenMode accessMode) throws IOException {
		// A false result from delete is only an error if the file still exists afterwards; a
		// missing file simply goes on to be opened.
		if (!file.delete()) {
			// hmm, maybe file does not exist
			if (file.exists()) {
				throw new IOException("file cannot be overwritten: " + file);
			}
		}

		RandomAccess ra = Streams.openRandomAccessFile(file, accessMode);
		try {
			ra.write(MAGIC);
			ra.writeInt(VERSION);

			return new PackFileWriter(options, ra, PackFileHashCalculator.createPack(options), null);
		} catch (IOException e) {
			ra.close();
			throw e;
		}
	}

	/**
	 * Opens an existing pack file to continue writing after its last node. The existing index is
	 * overwritten by the next write.
	 */
	public static PackFileWriter append(Options options, File file) throws IOException {
		RandomAccess ra = Streams.openRandomAccessFile(file, Streams.OpenMode.RW);
		try {
			// The whole old index is loaded and becomes this writer's index, so old and new
			// entries are written out together on close.
			NodeIndex index = NodeIndex.read(options, ra);
			NodeIndex.seekToStartOfIndex(options, ra);
			ra.seek(-1, RandomAccess.Origin.SEEK_CUR); // step back one byte before the index to continue writing

			// Seeding from the stored entries hash makes new entries extend the old chain instead
			// of starting a new one.
			PackFileHashCalculator packFileHashCalculator = PackFileHashCalculator.continuePack(options, index.getEntriesHash());
			return new PackFileWriter(options, ra, packFileHashCalculator, index.asList());
		} catch (IOException e) {
			ra.close();
			throw e;
		}
	}

	/**
	 * Each new entry starts as not deleted; the node hash is both the index key and the next link
	 * of the pack hash chain.
	 */
	private void addIndex(Node node, long offset) {
		index.putElement(new NodeIndex.IndexEntry(node.getHash(), node.getType(), offset, false));
		packFileHashCalculator.add(node.getHash());
	}

	private void addIndex(byte[] hash, NodeType type, long offset) {
		// Used for raw nodes, whose hash arrives as bytes; the same Hash object goes into the
		// index entry and the hash chain.
		Hash hsh = Hash.copy(hash);
		index.putElement(new NodeIndex.IndexEntry(hsh, type, offset, false));
		packFileHashCalculator.add(hsh);
	}

	/**
	 * Called first by forEach, by each write, read and lookup method, by setDeleted and by
	 * writeIndex. On an appended file even a first read therefore truncates the old index, and the
	 * index is back on disk only after close.
	 */
	private void checkWriteStatus() throws IOException {
		if (finished) {
			throw new IOException("already finished");
		}
		if (append) {
			// No write has moved the position yet, so it is still the spot chosen by append, one
			// byte before the old index.
			file.truncate(file.getPosition());
			append = false;
		}
	}

	/**
	 * Visits entries in the index list's own order, deleted ones included, and stops early when fn
	 * returns Terminate.
	 */
	public void forEach(ExceptionalFunction<VisitResult, NodeIndex.IndexEntry, IOException> fn) throws IOException {
		checkWriteStatus();
		Iterator<NodeIndex.IndexEntry> it = index.iterator();
		while (it.hasNext()) {
			if (fn.apply(it.next()) == VisitResult.Terminate) {
				return;
			}
		}
	}

	public long getNodeCount() {
		return index.size();
	}

	/**
	 * Unlike the other writes, this returns the node that was passed in, not the one FactoryNodes
	 * produced.
	 */
	public Node write(Node node) throws IOException, ChecksumMismatchException {
		checkWriteStatus();
		// Every write keeps this order: remember the start offset, serialize, move fileOffset to
		// the new end, then index the node under the remembered start.
		long idxOffset = fileOffset;
		Hash expectedHash = node.getHash();
		Node wri = nodes.writeNode(file, node);
		fileOffset = file.getPosition();
		// With validation on, a mismatch throws after the bytes are written and fileOffset has
		// moved, but before any index entry or chain link is added, so that data stays in the file
		// without an entry.
		if (options.isValidateBlobChecksums()) {
			if (!wri.getHash().equals(expectedHash)) {
				throw new ChecksumMismatchException(expectedHash, wri.getHash());
			}
		}
		addIndex(node, idxOffset);

		return node;
	}

	@Override
	public <N extends Node> N writeNode(BufferedNode<N> node) throws IOException {
		checkWriteStatus();
		long idxOffset = fileOffset;
		// The buffered node serializes itself; its known node supplies the hash and type for the
		// index.
		node.writeTo(file);
		fileOffset = file.getPosition();
		addIndex(node.getNode(), idxOffset);
		return node.getNode();
	}

	@Override
	public NodeBlob writeBlob(byte[] array, int offset, int length) throws IOException {
		checkWriteStatus();
		long idxOffset = fileOffset;
		// Embedded blobs carry their bytes inside the pack, while writeBlobReference below records
		// only the given hashes and size.
		NodeBlob blob = nodes.writeBlobEmbedded(file, array, offset, length);
		fileOffset = file.getPosition();
		addIndex(blob, idxOffset);
		return blob;
	}

	@Override
	public NodeBlob writeBlob(Hash blobHash, long size, Hash contentHash) throws IOException {
		checkWriteStatus();
		long idxOffset = fileOffset;
		NodeBlob blob = nodes.writeBlobReference(file, blobHash, size, contentHash);
		fileOffset = file.getPosition();
		addIndex(blob, idxOffset);
		return blob;
	}

	@Override
	public NodeHashList writeHashList(List<Hash> hashList) throws IOException {
		checkWriteStatus();
		long idxOffset = fileOffset;
		NodeHashList list = nodes.writeHashList(file, hashList);
		fileOffset = file.getPosition();
		addIndex(list, idxOffset);

		return list;
	}

	@Override
	public NodeCommit writeCommit(NodeCommit.Commit commit) throws IOException {
		checkWriteStatus();
		long idxOffset = fileOffset;
		NodeCommit cmt = nodes.writeCommit(file, commit);
		fileOffset = file.getPosition();
		addIndex(cmt, idxOffset);

		return cmt;
	}

	@Override
	public NodeTree writeTree(Tree tree) throws IOException {
		checkWriteStatus();
		long idxOffset = fileOffset;
		NodeTree node = nodes.writeTree(file, tree);
		fileOffset = file.getPosition();
		addIndex(node, idxOffset);
		return node;
	}

	@Override
	public NodeBlock writeBlock(Compression cmp, byte[] arr) throws IOException {
		checkWriteStatus();
		long idxOffset = fileOffset;
		NodeBlock block = nodes.writeBlock(file, cmp, arr, FactoryNodes.ArrayOption.Copy);
		fileOffset = file.getPosition();
		addIndex(block, idxOffset);

		return block;
	}

	@Override
	public void writeRaw(RawNode value) throws IOException {
		checkWriteStatus();
		long idxOffset = fileOffset;
		// The raw value is written as it is, so hash and type come from the value itself rather
		// than from a parsed node.
		nodes.writeRaw(file, value);
		fileOffset = file.getPosition();
		addIndex(value.getHash(), value.getType(), idxOffset);
	}

	@Override
	public NodeWizMeta writeWizMeta(NodeWizMeta.WizMeta wizMeta) throws IOException {
		checkWriteStatus();
		long idxOffset = fileOffset;
		NodeWizMeta node = nodes.writeWizMeta(file, wizMeta);
		fileOffset = file.getPosition();
		addIndex(node, idxOffset);
		return node;
	}

	@Override
	@Nullable
	public NodeType getType(Hash hash) throws IOException {
		checkWriteStatus();
		// The query entry carries only the hash; deleted entries are still found, because the flag
		// is not checked here.
		NodeIndex.IndexEntry entry = index.getElement(NodeIndex.IndexEntry.query(hash));
		if (entry == null) {
			return null;
		}
		return entry.getType();
	}

	@Nullable
	@Override
	public Node readNode(Hash hash) throws IOException {
		checkWriteStatus();
		NodeIndex.IndexEntry entry = index.getElement(NodeIndex.IndexEntry.query(hash));
		if (entry == null) {
			return null;
		}
		// fileOffset is restored rather than the position before the call, because that is where
		// the next write must go.
		long beginFileOffset = fileOffset;
		try {
			file.setPosition(entry.getOffset());
			return nodes.parse(file);
		} finally {
			file.setPosition(beginFileOffset);
		}
	}

	@Nullable
	@Override
	public StatNode readStat(Hash hash, @Nullable StatNode stat) throws IOException {
		checkWriteStatus();
		NodeIndex.IndexEntry entry = index.getElement(NodeIndex.IndexEntry.query(hash));
		if (entry == null) {
			return null;
		}
		long beginFileOffset = fileOffset;
		try {
			// Same seek, parse and restore pattern as readNode, passing the caller's stat through
			// to parseStat.
			file.setPosition(entry.getOffset());
			return nodes.parseStat(file, stat);
		} finally {
			file.setPosition(beginFileOffset);
		}
	}

	@Nullable
	@Override
	public RawNode readRaw(Hash hash, @Nullable RawNode raw) throws IOException {
		checkWriteStatus();
		NodeIndex.IndexEntry entry = index.getElement(NodeIndex.IndexEntry.query(hash));
		if (entry == null) {
			return null;
		}
		long beginFileOffset = fileOffset;
		try {
			file.setPosition(entry.getOffset());
			return nodes.parseRaw(file, raw);
		} finally {
			file.setPosition(beginFileOffset);
		}
	}

	@Nullable
	public NodeIndex.IndexEntry setDeleted(Hash hash, boolean deleted) throws IOException {
		checkWriteStatus();
		NodeIndex.IndexEntry entry = index.getElement(NodeIndex.IndexEntry.query(hash));
		if (entry == null) {
			return null;
		}

		entry = entry.setDeleted(deleted);
		// The updated entry is stored back under the same hash through putElement.
		index.putElement(entry);
		return entry;
	}

	/**
	 * The index goes at the current position, directly after the last node or over the old index
	 * after append, and is tagged with the chained hash.
	 */
	private void writeIndex() throws IOException {
		checkWriteStatus();
		Hash fileHash = packFileHashCalculator.getCurrentHash();
		nodes.writeIndex(file, fileHash, index, FactoryNodes.ArrayOption.Reference);
		finished = true;
	}

	public Hash getCurrentHash() {
		return packFileHashCalculator.getCurrentHash();
	}

	/**
	 * Closing a PackFileWriter will write the index/hash itself and then close the underlying resource.
	 * If the caller wants to sync, the appropriate option must be set
	 */
	public void close() throws IOException {
		// Because writeIndex runs checkWriteStatus, a second close throws already finished; the
		// finally block still calls file.close.
		options.getProfiler().start(getClass(), "close()");
		try {
			writeIndex();
			if (options.isFsync()) {
				file.sync();
			}
			fileOffset = file.getPosition();
		} finally {
			options.getProfiler().stop();
			file.close();
		}
	}

	/**
	 * PackFileHashCalculator calculates a hash value based on the pack file index's hash values itself,
	 * chaining each added node hash onto the previous result.
	 */
	public static final class PackFileHashCalculator {
		/**
		 * Reused for every link: each add feeds in the previous link, then the node hash, and
		 * takes the digest as the new link.
		 */
		private final HashCalculator hc;
		private byte[] lastHash;

		private PackFileHashCalculator(Options options, byte[] lashHash) {
			this.hc = Lang.getHashCalculator(options.getHashAlgorithm());
			this.lastHash = lashHash;
		}

		/**
		 * This method of creating will start a new file.
		 */
		public static PackFileHashCalculator createPack(Options options) {
			HashCalculator hc = Lang.getHashCalculator(options.getHashAlgorithm());
			// The seed is the digest of no input, so a pack with no entries carries that digest.
			byte[] hash = hc.getHashBytes();
			return new PackFileHashCalculator(options, hash);
		}

		/**
		 * This method of creating will continue an existing file.
		 *
		 * @param oldHash the hash of the previously stored pack file (without considering this one)
		 */
		public static PackFileHashCalculator continuePack(Options options, Hash oldHash) {
			// Copies the stored hash byte by byte into a new array that becomes the first link.
			byte[] arr = new byte[Lang.castInt(oldHash.size())];
			for (int i = 0; i < arr.length; i++) {
				arr[i] = oldHash.get(i);
			}
			return new PackFileHashCalculator(options, arr);
		}

		/**
		 * Example: with seed S, adding A then B gives H(H(S,A),B); changing the order or adding a
		 * hash twice changes the result, while setDeleted does not.
		 */
		public void add(Hash nodeHash) {
			hc.update(lastHash);
			hc.update(nodeHash);
			lastHash = hc.getHashBytes();
		}

		/**
		 * Returns the current hash, which is {@code hash(firstHash,...,lastHash)}
		 */
		public Hash getCurrentHash() {
			// close uses this value as the index tag, and PackVolumeSingle uses it as the final
			// file name.
			return new Hash(lastHash);
		}
	}
}
