/*
 * Keeps a persistent hash table in one file that maps node hashes to the pack file and index entry
 * holding them, and rebuilds it from a pack folder when needed. MasterIndex is the facade: open
 * picks an IndexEngine by storage mode, and the constructor loads it and falls back to rebuild
 * when the file is damaged or a pending-modification marker file remains. Writers bracket changes
 * with startModification and stopModification, which create and delete that marker. put hashes
 * into a slot, chains collisions by appending nodes at the end of the file, and on
 * DepletedException doubles both tables through rebalance and retries. get, getList, forEach and
 * getStats walk the same slots and chains, and resolve each node's file index through the pack
 * table read into memory.
 */
package com.brilaro.wiz.pack;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.VisitResult;
import com.brilaro.wiz.exception.CorruptedMasterIndexException;
import com.brilaro.wiz.node.NodeIndex;

import io.BufferedRandomAccess;
import io.Files;
import io.RandomAccess;
import io.RandomAccessArray;
import io.RandomAccessUninterruptible;
import io.Streams;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.ExceptionalFunction;
import std.Panic;
import std.ThreadSafe;
import std.concurrent.Progress;
import std.datasource.abstractions.dao.Path;

/**
 * A MasterIndex is a hash table persisted in a single file, a kind of mini database. Each record references
 * a pack file and an index entry within the NodeIndex.
 * <p>
 * Collisions are resolved by linked lists: additional nodes are appended at the end of the file and linked by their
 * absolute offset. Entries are never removed during normal operation.
 * <p>
 * File layout:
 * <pre>
 * [magic 4][version 4][transaction 8][transaction check 8][sizeNodes 8][sizeFiles 4][countNodes 8][countFiles 4]
 * [node table: sizeNodes entries][file table: sizeFiles offsets of 8 bytes][appended pack files and chained nodes]
 * </pre>
 */
public final class MasterIndex implements Destroyable {
	private static final int VERSION_1 = 1;
	/**
	 * Four-byte file signature checked by load and written by clear at offset 0.
	 */
	private static final byte[] MAGIC = {'w', 'i', 'd', 'x'};
	private final AccessEngine engine;
	private final Options options;
	/**
	 * Chooses how rebuild works: true rebuilds into a separate in-memory engine over the same file
	 * and reloads it, false clears and refills this engine in place.
	 */
	private boolean inMemoryRebuild;

	/**
	 * Opens and if necessary, rebuilds a master index.
	 *
	 * @param options
	 * @param engine       the engine accessing the index file
	 * @param folderToScan the folder, where all pack files lie, used for a rebuild
	 * @throws IOException if the underlying file could not be opened
	 */
	private MasterIndex(Options options, AccessEngine engine, File folderToScan, boolean performLoad, boolean performPendingCheck) throws IOException {
		this.engine = engine;
		this.options = options;
		this.inMemoryRebuild = options.isMasterIndexInMemoryRebuild();

		// The || short-circuits, so the pending marker is checked only when loading was skipped or
		// succeeded. A crash between startModification and stopModification leaves the marker
		// behind, and that alone forces a rebuild even if the file loads cleanly.
		if ((performLoad && engine.load() == LoadResult.Damaged) ||
				(performPendingCheck && engine.isPending())) {
			LoggerFactory.getLogger(getClass()).warn("failed to load index, rebuilding folder... {}", folderToScan);
			rebuild(folderToScan);
		}
	}

	/**
	 * Opens or otherwise creates a master index.
	 *
	 * @param options
	 * @param indexFile    the actual index file
	 * @param folderToScan
	 * @return a valid index, regardless if the given index could be opened or it has been rebuild or otherwise created
	 * @throws IOException if the index file cannot be created or opened for any reason
	 */
	public static MasterIndex open(Options options, File indexFile, File folderToScan) throws IOException {
		// Every mode uses the same engine and format and differs only in how the file is opened;
		// each variant loads the file and checks the pending marker.
		switch (options.getMasterIndexMode()) {
			case ON_DISK:
				return new MasterIndex(options, new IndexEngine(options, indexFile, file -> Streams.openRandomAccessFile

						(file, Streams.OpenMode.RWU)), folderToScan, true, true);
			case IN_MEMORY:
				return new MasterIndex(options, new IndexEngine(options, indexFile, file -> Streams.openRandomAccessFile

						(file, Streams.OpenMode.RWA)),
						folderToScan, true, true);
			case MMAP:
				return new MasterIndex(options, new IndexEngine(options, indexFile, file -> Streams.openRandomAccessFile

						(file, Streams.OpenMode.RWMP)), folderToScan, true, true);
			case ON_DISK_MEM_PAGING:
				// Same open mode as ON_DISK, but wrapped in a BufferedRandomAccess layer.
				return new MasterIndex(options, new IndexEngine(options, indexFile, file -> new BufferedRandomAccess

						(Streams.openRandomAccessFile(file, Streams.OpenMode.RWU))), folderToScan, true, true);
		}

		// Reached only when the mode matches none of the cases above.
		throw new Panic();
	}

	/**
	 * Must be called prior any modification access.
	 *
	 * @throws IOException if the underlying storage medium cannot be accessed for any reason
	 */
	public void startModification() throws IOException {
		// Brackets the engine call with the profiler; stop runs in finally, so the profiler is
		// balanced even if the call throws.
		options.getProfiler().start(getClass(), "startModification()");
		try {
			engine.startModification();
		} finally {
			options.getProfiler().stop();
		}
	}

	/**
	 * Must be called after any modification access.
	 *
	 * @throws IOException if the underlying storage medium cannot be accessed for any reason
	 */
	public void stopModification() throws IOException {
		engine.stopModification();
	}

	/**
	 * Rebuilds the index by discarding the current index and rebuilds it from the given folder.
	 *
	 * @param packages
	 * @throws IOException
	 */
	public void rebuild(@Nullable File packages) throws IOException {
		rebuild(packages, null);
	}

	/**
	 * Rebuilds the MasterIndex from the given packages.
	 *
	 * @param packages
	 * @throws IOException
	 */
	public void rebuild(@Nullable File packages, @Nullable Progress<Float> progress) throws IOException {
		// Locks the engine object itself, which is a different monitor from the engine's internal
		// lock, so concurrent rebuilds on this instance run one at a time.
		synchronized (engine) {
			// Bracketed by the stopModification calls on each return path, so the pending marker
			// stays on disk for the whole rebuild.
			startModification();

			if (inMemoryRebuild) {
				if (packages == null) {
					// no packages folder given: just wipe out everything
					engine.clear(options.getIndexInitialNodes(), options.getIndexInitialFiles());
					stopModification();
					return;
				}

				// remember the table sizes of the current index for the rebuilt one

				long nodesSize;
				int filesSize;
				boolean errors = false;
				// A loaded engine passes its current table sizes on, so a previously rebalanced
				// index keeps its larger tables; if stats fail or nothing is loaded, the
				// configured initial sizes are used.
				if (engine.isReady()) {
					IndexStats stats = null;
					try {
						stats = engine.getStats();
					} catch (Exception e) {
						errors = true;
						LoggerFactory.getLogger(getClass()).warn("failed to determine stats for progress", e);
					}

					if (errors) {
						nodesSize = options.getIndexInitialNodes();
						filesSize = options.getIndexInitialFiles();
					} else {
						nodesSize = stats.nodesSize;
						filesSize = stats.filesSize;
					}
				} else {
					nodesSize = options.getIndexInitialNodes();
					filesSize = options.getIndexInitialFiles();
				}

				// Releases this engine's handle before a second engine opens and rewrites the same
				// file.
				engine.unload();

				// Opens the index file with the RWA mode, which open also uses for IN_MEMORY, and
				// builds the new table through this engine.
				IndexEngine engineRebuild = new IndexEngine(options, engine.getIndexFile(), file -> Streams

						.openRandomAccessFile(file, Streams.OpenMode.RWA));

				// Both flags are false, so the temporary index neither loads nor checks the
				// marker; the clear that follows formats it from scratch.
				MasterIndex rebuildIndex = new MasterIndex(options, engineRebuild, packages, false, false);
				rebuildIndex.startModification();
				rebuildIndex.engine.clear(nodesSize, filesSize);
				// Pack names are stored relative to the parent of the packages folder, so each
				// name starts with the packages folder's own name.
				File rootFolder = packages.getParentFile();
				List<File> files = Files.listRecursive(packages);
				for (int i = 0; i < files.size(); i++) {
					File ix = files.get(i);
					if (ix.isFile()) {
						FPack fPack = FPack.create(rootFolder, ix);
						try {
							for (NodeIndex.IndexEntry indexEntry : NodeIndex.read(options, ix)) {
								// Passes false because the surrounding modification bracket
								// already covers every put.
								rebuildIndex.put(fPack, indexEntry, false);
							}
						} catch (IOException e) {
							// A pack whose node index cannot be read is logged and skipped, so one
							// bad pack does not abort the rebuild.
							LoggerFactory.getLogger(getClass()).warn("failed to index pack file: {}. Reason: ",

									ix, e);
						}
					}

					if (progress != null) {
						// Published after each file and computed before the count moves on, so
						// with 4 files the values are 0, 0.25, 0.5 and 0.75.
						progress.publishProgress((float) i / (float) files.size());
					}
				}

				// Closing the temporary engine ends its use of the file before this engine reloads
				// it below.
				rebuildIndex.close();
				rebuildIndex.stopModification();

				// Reopens and parses the file the rebuild produced; anything other than Ok turns
				// into an IOException.
				LoadResult loadResult = engine.load();
				if (loadResult != LoadResult.Ok) {
					throw new IOException("failed to rebuild index");
				}

			} else {
				// Formats the file with the configured initial sizes, discarding every node and
				// pack reference.
				engine.clear(options.getIndexInitialNodes(), options.getIndexInitialFiles());

				if (packages == null) {
					stopModification();
					return;
				}
				File rootFolder = packages.getParentFile();
				List<File> files = Files.listRecursive(packages);
				for (int i = 0; i < files.size(); i++) {
					File ix = files.get(i);
					if (ix.isFile()) {
						FPack fPack = FPack.create(rootFolder, ix);
						try {
							for (NodeIndex.IndexEntry indexEntry : NodeIndex.read(options, ix)) {
								put(fPack, indexEntry, false);
							}
						} catch (IOException e) {
							LoggerFactory.getLogger(getClass()).warn("failed to index pack file: {}. Reason: ",

									ix, e);
						}
					}

					if (progress != null) {
						progress.publishProgress((float) i / (float) files.size());
					}
				}
			}

			stopModification();
		}
	}

	/**
	 * Puts the given entry into the index.
	 *
	 * @param pack
	 * @param entry
	 * @throws IOException if the underlying storage medium cannot be accessed for any reason
	 */
	public void put(FPack pack, NodeIndex.IndexEntry entry, boolean manualTransaction) throws IOException {
		// With manualTransaction false the caller must already hold a modification bracket; with
		// true this call opens and closes its own.
		options.getProfiler().start(getClass(), "put(FPack,IndexEntry,boolean)");
		try {
			if (manualTransaction) {
				startModification();
			}
			try {
				engine.put(entry, pack.getName(), pack.getSize());
			} catch (DepletedException e) {
				LoggerFactory.getLogger(getClass()).warn("MasterIndex depleted, need rebuild...");
				// Doubles both tables and retries through recursion until the entry fits.
				// rebalance rejects sizes that are not strictly larger, so a table size of 0 fails
				// here with an IOException.
				engine.rebalance(engine.getSizeNodesTable() * 2, engine.getSizeFilesTable() * 2);
				IndexStats index = getStats();
				LoggerFactory.getLogger(getClass()).warn("hashtable rebalanced ({}/{} nodes)", index.nodesCount,
						index.nodesSize);

				// The recursive call opens its own bracket when manualTransaction is true, so the
				// counter is raised twice and lowered twice.
				put(pack, entry, manualTransaction);
			}

			if (manualTransaction) {
				stopModification();
			}
		} finally {
			options.getProfiler().stop();
		}
	}

	/**
	 * Gets return the entry referenced by the given hash or null.
	 *
	 * @param hash
	 * @return
	 * @throws IOException if the underlying storage medium cannot be accessed for any reason
	 */
	@Nullable
	public FPackEntry get(Hash hash) throws IOException {
		// Returns the first node in the slot's chain whose hash matches, even when other packs
		// hold the same hash.
		HMapTableEntry entry = engine.get(hash);
		if (entry != null) {
			return new FPackEntry(engine.getFile(entry), entry.asEntry());
		}
		return null;
	}

	/**
	 * Collects all occurrences of the given hash.
	 *
	 * @param hash
	 * @return
	 * @throws IOException if the underlying storage medium cannot be accessed for any reason
	 */
	public List<FPackEntry> getList(Hash hash) throws IOException {
		// Each match is resolved to its pack through the engine's in-memory file table.
		List<HMapTableEntry> entries = engine.getList(hash);
		List<FPackEntry> res = new ArrayList<>(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			HMapTableEntry e = entries.get(i);
			res.add(new FPackEntry(engine.getFile(e), e.asEntry()));
		}

		return res;
	}
	
	/**
	 * Visits all entries without order.
	 *
	 * @throws IOException
	 */
	public void forEach(ExceptionalFunction<VisitResult, FPackEntry, IOException> f) throws IOException {
		// Entries reach the visitor in slot order, each followed by its collision chain, and stop
		// as soon as the visitor returns Terminate.
		engine.visit(f);
	}

	public void close() throws IOException {
		engine.close();
	}

	public IndexStats getStats() throws IOException {
		return engine.getStats();
	}

	@Override
	public void destroy() {
		// Close failures are only logged, because destroy cannot throw checked exceptions.
		try {
			close();
		} catch (IOException e) {
			LoggerFactory.getLogger(getClass()).warn("failed to destroy: ", e);
		}
	}

	enum LoadResult {
		Ok,
		Damaged
	}

	/**
	 * Names a pack file by its path relative to the root folder and records its length; the
	 * file-table records in the index are written and read through write and read.
	 */
	public static final class FPack {
		private final String fname;
		private final long fsize;


		public FPack(String fname, long fsize) {

			this.fname = fname;
			this.fsize = fsize;
		}


		public static FPack create(File rootFolder, File file) {

			Path fname = Path.fromFile(rootFolder);
			Path path = Path.fromFile(file).relativeTo(fname);


			// The size is the file length at indexing time; a missing file gives 0 from
			// File.length.
			return new FPack(path.toString(), file.length());
		}

		public void write(DataOutput writer) throws IOException {
			// writeUTF stores a two-byte length before the modified UTF-8 bytes, so a record takes
			// 2 + name bytes + 8 bytes.
			writer.writeUTF(fname);
			writer.writeLong(fsize);
		}

		public static FPack read(DataInput reader) throws IOException {
			return new FPack(reader.readUTF(), reader.readLong());
		}

		public long getSize() {
			return fsize;
		}

		public String getName() {
			return fname;
		}


	}


	/**
	 * The TableEntry has the following layout:
	 * <pre>
	 * |active 1 byte|hash n bytes|NodeType 1 byte|flags 1 byte|offset 8 byte|fileIndex 4 byte|nextNode 8 byte|
	 * </pre>
	 * the size is: HashSizeInBytes + 1 + 1 + 1 + 8 + 4 + 8
	 */
	static final class HMapTableEntry {
		private final byte EMPTY_FLAGS = 0;
		private final int FLAG_DELETED = 0;
		/**
		 * The hash value, which identifies this node
		 */
		final Hash hash;
		/**
		 * The type of the node
		 */
		final NodeType type;
		/**
		 * private flags of this module only
		 */
		final byte flags;
		/**
		 * The relative offset, where the payload lies
		 */
		final long offset;
		/**
		 * Index into the file table of the pack file.
		 */
		final int fileIndex;
		/**
		 * the absolute offset where the next node in the chain lies or 0x 00 bytes for nothing.
		 */
		final long nextNodeOffset;
		/**
		 * Written as 1 for any non-negative file index and 0 otherwise; read treats 0 as an empty
		 * slot, and a zero-filled slot from clear reads as empty.
		 */
		final byte active;

		private HMapTableEntry(Hash hash, NodeType type, long offset, byte flags, int fileIndex, long nextNodeOffset) {
			this.hash = hash;
			this.type = type;
			this.flags = flags;
			this.offset = offset;
			this.fileIndex = fileIndex;
			this.nextNodeOffset = nextNodeOffset;
			// Derived from the file index instead of being passed in, so read rebuilds it the same
			// way from the stored index.
			active = (byte) (fileIndex >= 0 ? 1 : 0);
		}

		public HMapTableEntry(NodeIndex.IndexEntry entry, int fileIndex, long nextNodeOffset) {
			hash = entry.getHash();
			type = entry.getType();
			offset = entry.getOffset();
			flags = entry.getFlags();
			this.fileIndex = fileIndex;
			this.nextNodeOffset = nextNodeOffset;
			active = (byte) (fileIndex >= 0 ? 1 : 0);
		}

		public boolean isDeleted() {
			// FLAG_DELETED is the bit position, so this tests bit 0 of flags.
			return getFlag(flags, FLAG_DELETED) == 1;
		}

		public Hash getHash() {
			return hash;
		}

		public long getOffset() {
			return offset;
		}

		public NodeType getType() {
			return type;
		}

		HMapTableEntry setNextNodeOffset(long nextNodeOffset) {
			return new HMapTableEntry(hash, type, offset, flags, fileIndex, nextNodeOffset);
		}

		long getNextNodeOffset() {
			return nextNodeOffset;
		}

		int getFileIndex() {
			return fileIndex;
		}

		public void write(DataOutput writer) throws IOException {
			// Field order must match read and the slot size from getBytesPerTableEntry: 1 + hash +
			// 1 + 1 + 8 + 4 + 8 bytes, 43 bytes for a 20-byte hash.
			writer.writeByte(active);
			Streams.writeBytes(writer, hash);
			writer.writeByte(type.getId());
			writer.writeByte(flags);
			writer.writeLong(offset);
			writer.writeInt(fileIndex);
			writer.writeLong(nextNodeOffset);
		}

		/**
		 * Reads an [HMapTableEntry] and return Null, if it's empty.
		 *
		 * @param reader
		 * @return
		 * @throws IOException
		 */
		@Nullable
		public static HMapTableEntry read(Options options, DataInput reader) throws IOException {
			byte empty = reader.readByte();
			if (empty == (byte) 0x0) {
				// Skips the remaining slot bytes without decoding them, so the stream lands on the
				// next slot either way; this lets visit and getStats scan the table sequentially.
				reader.skipBytes(options.getHashAlgorithm().getSize() + 1 + 1 + 8 + 4 + 8);
				return null;
			}

			byte[] hashData = new byte[options.getHashAlgorithm().getSize()];
			reader.readFully(hashData);
			NodeType type = NodeType.fromId(reader.readByte());
			byte flags = reader.readByte();
			long offset = reader.readLong();
			int fileIndex = reader.readInt();
			long nextNodeOffset = reader.readLong();
			// Flags come before the offset on disk, while the constructor takes the offset first.
			return new HMapTableEntry(new Hash(hashData), type, offset, flags, fileIndex, nextNodeOffset);
		}

		public NodeIndex.IndexEntry asEntry() {
			return new NodeIndex.IndexEntry(hash, type, offset, flags);
		}

		/**
		 * The same bit layout as getFlag: flag is a bit position, so flag 0 clears the lowest bit.
		 */
		private static byte clearFlag(byte field, int flag) {
			return (byte) (field & ~(1 << flag));
		}

		private byte getFlag(byte binaryOption, int flagId) {
			return (byte) ((binaryOption >> flagId) & 1);
		}

		private static byte setFlag(byte field, int flag) {
			return (byte) (field | (1 << flag));
		}

	}


	public static final class FPackEntry {
		private final FPack pack;
		private final NodeIndex.IndexEntry entry;

		public FPackEntry(FPack pack, NodeIndex.IndexEntry entry) {
			this.pack = pack;
			this.entry = entry;
		}

		public FPack getPack() {
			return pack;
		}

		public NodeIndex.IndexEntry getEntry() {
			return entry;
		}
	}

	private interface AccessEngine extends ThreadSafe {
		/**
		 * Returns the underlying index file.
		 *
		 * @return
		 */
		File getIndexFile();

		/**
		 * Frees all resources necessary to hold a storage lock but leaves everything of the engine persisted.
		 *
		 * @throws IOException
		 */
		void unload() throws IOException;

		void close() throws IOException;

		/**
		 * Opens the index file, checks the general integrity and readies the engine.
		 */
		LoadResult load() throws IOException;

		void rebalance(long nodes, int files) throws IOException;

		/**
		 * Visits all hash slots, however terminates early, if the visitor returns {@link VisitResult#Terminate}.
		 *
		 * @param visitor
		 * @throws IOException
		 */
		void visit(ExceptionalFunction<VisitResult, FPackEntry, IOException> visitor) throws IOException;

		IndexStats getStats() throws IOException;

		boolean isPending() throws IOException;

		void startModification() throws IOException;

		void stopModification() throws IOException;

		void clear(long sizeNodes, int sizeFiles) throws IOException;

		/**
		 * Ensures, that changes are persisted on the physical disk. No-op if options {@link Options#isFsync()} hints,
		 * that there is no physical disk behind to be considered.
		 *
		 * @throws IOException
		 */
		void sync() throws IOException;

		List<HMapTableEntry> getList(Hash hash) throws IOException;

		@Nullable
		HMapTableEntry get(Hash hash) throws IOException;

		FPack getFile(HMapTableEntry e) throws IOException;

		HMapTableEntry put(NodeIndex.IndexEntry entry, String name, long size) throws DepletedException, IOException;

		int getSizeFilesTable();

		long getSizeNodesTable();

		boolean isReady();
	}

	/**
	 * Keeps the open file handle, the header values and the pack table in memory; all reads and
	 * writes of the index file go through this class and its lock.
	 */
	static class IndexEngine implements AccessEngine {
		/**
		 * Header length: magic 4 + version 4 + generation 8 + generation check 8 + sizeNodes 8 +
		 * sizeFiles 4 + countNodes 8 + countFiles 4 = 48 bytes.
		 */
		private static final int CONSTANT_HEAD_SIZE = 48;
		/**
		 * Offset just past magic, version and the first generation value (4 + 4 + 8 = 16); the
		 * header count writers measure from here.
		 */
		private static final int GEN_AFTER = 16;
		private static final int GEN_BEFORE = 8;
		private final File dst;
		private final File dstParent;
		/**
		 * The pending marker, a sibling file named after the index plus ".pending"; its existence
		 * is what isPending reports.
		 */
		private final File transactionFlag;
		private final Options options;
		private final int bytesPerHash;
		private final int bytesPerTableEntry;
		private final int bytesPerFileTableEntry;
		/**
		 * Monitor for every engine method that touches the file or the cached state, because reads
		 * reposition the shared file handle.
		 */
		private final Object lock;
		private boolean loaded;
		/**
		 * Nesting depth of modification brackets; the marker file is created at 0→1 and deleted at
		 * 1→0.
		 */
		private long transactionBalanceCounter;
		/**
		 * Counts startModification calls since this engine was created; it is reported by getStats
		 * but never written to the file.
		 */
		private long transactionCount;
		/**
		 * Absolute offset where the next pack record or chained node is appended; it starts at the
		 * file length on load and at the end of the tables after clear.
		 */
		private long endOfData;
		private boolean destroyed;

		private long offsetNodes;
		private long sizeNodes;
		private long countNodes;
		private long offsetFiles;
		private int sizeFiles;
		private int countFiles;
		/**
		 * Produces the RandomAccess for the index path; rebalance reuses it for the temporary file
		 * so the copy is opened with the same mode.
		 */
		private ExceptionalFunction<RandomAccess, File, IOException> openFunction;
		private RandomAccess file;
		private final byte[] tmpBuffer;
		/**
		 * Pack table indexed by file index and sized to sizeFiles; fileCache maps each pack name
		 * back to its index so a pack is stored only once.
		 */
		private FPack[] files;
		private Map<String, Integer> fileCache;

		private IndexEngine(Options options, File dst, ExceptionalFunction<RandomAccess, File, IOException>
						openFunction)
				throws IOException {

			this.dst = dst;
			this.dstParent = dst.getParentFile();
			transactionFlag = new File(dstParent, dst.getName() + ".pending");
			this.openFunction = openFunction;
			this.options = options;
			bytesPerHash = options.getHashAlgorithm().getSize();
			bytesPerTableEntry = getBytesPerTableEntry(options);
			bytesPerFileTableEntry = 8;

			// Zero-filled and written in slices by clear, one slot or one file-table offset at a
			// time.
			tmpBuffer = new byte[65545];
			lock = new Object();
		}

		private static int getBytesPerTableEntry(Options options) {
			return options.getHashAlgorithm().getSize() + 1 + 1 + 1 + 8 + 4 + 8;
		}

		/**
		 * Guards operations that need parsed header offsets and an open handle.
		 */
		private void check() {
			if (!loaded) {
				throw new IllegalStateException("not yet loaded");
			}

			if (destroyed) {
				throw new IllegalStateException("already destroyed");
			}
		}

		@Override
		public boolean isReady() {
			return !destroyed && loaded;
		}

		@Override
		public File getIndexFile() {
			return dst;
		}

		@Override
		public void close() throws IOException {
			// Marking destroyed after closing makes later calls return early or throw, and makes
			// repeated close calls no-ops.
			synchronized (lock) {
				if (destroyed) {
					return;
				}
				try {
					if (options.isFsync()) {
						sync();
					}
				} finally {
					// Runs even when sync throws, so the handle is released in both cases.
					if (file != null) {
						file.close();
					}
				}

				destroyed = true;
			}
		}

		@Override
		public void unload() throws IOException {
			// Unlike close, this leaves destroyed false, so load or clear can reopen the same
			// engine later.
			if (file != null) {
				file.close();
				file = null;
			}

			loaded = false;
		}

		@Override
		public LoadResult load() {
			// An existing handle is closed before reopening, so load can run repeatedly on one
			// engine.
			try {
				if (file != null) {
					file.close();
				}
				file = openFunction.apply(dst);
			} catch (IOException e) {
				return LoadResult.Damaged;
			}
			return load(file);
		}

		private LoadResult load(RandomAccess file) {
			try {
				synchronized (lock) {
					if (destroyed) {
						throw new IllegalStateException("already destroyed");
					}
					loaded = false;

					// The file size is measured first because every later check compares against
					// it.
					file.seek(0, RandomAccess.Origin.SEEK_END);
					long fileSize = file.getPosition();
					file.setPosition(0);
					// A file no longer than the 48-byte header cannot contain any table, not even
					// an empty one.
					if (fileSize <= CONSTANT_HEAD_SIZE) {
						return LoadResult.Damaged;
					}

					//check for magic header
					byte[] tmp = new byte[MAGIC.length];
					file.readFully(tmp);
					if (!Arrays.equals(tmp, MAGIC)) {
						LoggerFactory.getLogger(getClass()).warn("Fail: magic header not found");
						return LoadResult.Damaged;
					}

					int version = file.readInt();
					if (version != VERSION_1) {
						LoggerFactory.getLogger(getClass()).warn("Fail: compatible version: expected {}, actual " +
								"{}", VERSION_1, version);
						return LoadResult.Damaged;
					}


					long transGen1 = file.readLong();
					long transGen2 = file.readLong();
					// Both generation values are written together by clear; different values mark
					// the header as inconsistent.
					if (transGen2 != transGen1) {
						LoggerFactory.getLogger(getClass()).warn("Fail: detected broken transaction: expected {}, " +
								"actual {}", transGen1, transGen2);
						return LoadResult.Damaged;
					}

					long sizeNodes = file.readLong();
					int sizeFiles = file.readInt();
					long countNodes = file.readLong();
					int countFiles = file.readInt();

					// The node table starts right after the header, at offset 48.
					long offsetNodes = file.getPosition();

					// skip the node table
					file.seek(bytesPerTableEntry * sizeNodes, RandomAccess.Origin.SEEK_CUR);
					long offsetFiles = file.getPosition();

					// For 10 slots of 43 bytes and 4 file entries, the file must be at least 48 +
					// 430 + 32 = 510 bytes; chained nodes and pack records lie beyond that.
					long checkSize = CONSTANT_HEAD_SIZE + (bytesPerTableEntry * sizeNodes) + (sizeFiles * 8);
					if (fileSize < checkSize) {
						LoggerFactory.getLogger(getClass()).warn("Fail: index file to small: expected {}, actual" +
										" " +
										"{}",
								checkSize, fileSize);
						return LoadResult.Damaged;
					}

					// all correct, populate the engine

					this.offsetNodes = offsetNodes;
					this.sizeNodes = sizeNodes;
					this.countNodes = countNodes;
					this.offsetFiles = offsetFiles;
					this.sizeFiles = sizeFiles;
					this.countFiles = countFiles;
					// Appending continues at the current end of the file, after the last chained
					// node or pack record.
					this.endOfData = fileSize;
					fileCache = new TreeMap<>();
					this.files = new FPack[this.sizeFiles];

					// and populate the tables accordingly
					file.setPosition(offsetFiles);
					// The file table holds absolute offsets of pack records; only the first
					// countFiles entries are used, and the rest stay zero.
					long[] offsets = new long[countFiles];
					for (int i = 0; i < countFiles; i++) {
						offsets[i] = file.readLong();
					}

					for (int i = 0; i < countFiles; i++) {
						file.setPosition(offsets[i]);
						files[i] = FPack.read(file);
						// Rebuilds the name-to-index map so getFileIndex finds packs that are
						// already known instead of appending them again.
						fileCache.put(files[i].fname, i);
					}
					handleInterrupt();

					loaded = true;
					return LoadResult.Ok;
				}
			} catch (IOException e) {
				LoggerFactory.getLogger(getClass()).error("failed to load index: ", e);
				return LoadResult.Damaged;
			}

		}

		private void handleInterrupt() throws IOException {
			try {
				// Delegates to RandomAccessUninterruptible.handleInterrupt when the handle is one,
				// and wraps an InterruptedException from it in an IOException, so callers deal
				// only with IOException.
				if (file instanceof RandomAccessUninterruptible) {
					((RandomAccessUninterruptible) file).handleInterrupt();
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}

		@Override
		public void rebalance(long nodes, int files) throws IOException {
			synchronized (lock) {
				check();
				// Both new sizes must be strictly larger than the current ones, and either check
				// failing leaves the index untouched.
				if (nodes <= sizeNodes) {
					throw new IOException("new node table size is to small: expected >" + sizeNodes + " but is " +
							nodes);
				}

				if (files <= sizeFiles) {
					throw new IOException("new file table size is to small: expected >" + sizeFiles + " but is " +
							files);
				}

				// rebuild via a temporary file, unless an in-memory rebuild of a non in-memory index is requested
				if (!options.isMasterIndexInMemoryRebuild() || file instanceof RandomAccessArray) {
					File tmpIndexFile = new File(dst.getParentFile(), UUID.randomUUID().toString());
					IndexEngine tmp = new IndexEngine(options, tmpIndexFile, openFunction);
					try {
						tmp.clear(nodes, files);
						// Each entry is inserted again with its pack name and size, so the copy
						// gets fresh slot positions, chains and file indices for the new table
						// sizes.
						this.visit(entry -> {
							try {
								tmp.put(entry.getEntry(), entry.getPack().getName(), entry.getPack().getSize());
							} catch (DepletedException e) {
								// The new tables are larger than the ones being copied, so a
								// DepletedException here is turned into a Panic.
								throw new Panic(e);
							}

							return VisitResult.Continue;
						});
					} finally {
						// Closing the temporary engine syncs it when fsync is enabled and releases
						// its handle before the move.
						tmp.close();
					}

					// cleanly release and remove old, replace with tmp, reopen
					file.close();
					// Closing our own handle first allows the move to replace the index file.
					Files.move(tmpIndexFile, dst, Files.MoveOption.MoveOrReplace);
				} else {
					// otherwise, load the existing index as an in-memory version and rebalance that one
					file.close();
					IndexEngine inMemoryIndex =
							new IndexEngine(options, dst,
									file0 -> Streams.openRandomAccessFile(file0, Streams.OpenMode.RWA)
							);
					LoadResult res = inMemoryIndex.load();
					if (res != LoadResult.Ok) {
						throw new IOException("failed to rebalance because existing index cannot be loaded, which " +
								"is unexpected");
					}
					inMemoryIndex.rebalance(nodes, files);
					inMemoryIndex.close();
				}
				// load() closes this handle again and reopens it, then parses the new header and
				// tables.
				file = openFunction.apply(dst);
				LoadResult loadResult = load();
				if (loadResult != LoadResult.Ok) {
					throw new IOException("cannot load rebalanced index");
				}

				if (options.isFsync()) {
					// Fsyncing the directory persists the rename of the replaced file.
					Files.fsync(dstParent);
				}

				handleInterrupt();
			}
		}

		@Override
		public void visit(ExceptionalFunction<VisitResult, FPackEntry, IOException> visitor) throws IOException {
			synchronized (lock) {
				check();

				// Scans the table sequentially; read consumes one slot at a time, so the position
				// after each read is the next slot.
				file.setPosition(offsetNodes);
				for (long i = 0; i < sizeNodes; i++) {
					handleInterrupt();
					HMapTableEntry entry = HMapTableEntry.read(options, file);
					if (entry != null) {
						VisitResult visitResult = visitor.apply(new FPackEntry(getFile(entry), entry.asEntry()));
						if (visitResult == VisitResult.Terminate) {
							break;
						}
						if (entry.getNextNodeOffset() != 0) {
							// Saves the table scan position, follows the chain through its
							// absolute offsets, then restores the position so the scan continues
							// with the next slot.
							long pos = file.getPosition();
							do {
								file.setPosition(entry.getNextNodeOffset());
								entry = HMapTableEntry.read(options, file);
								if (entry != null) {
									visitResult = visitor.apply(new FPackEntry(getFile(entry), entry.asEntry()));
									if (visitResult == VisitResult.Terminate) {
										return;
									}
									if (entry.getNextNodeOffset() == 0) {
										entry = null;
									}
								}
							} while (entry != null);
							file.setPosition(pos);
						}
					}
				}
			}
		}

		@Override
		public IndexStats getStats() throws IOException {
			synchronized (lock) {
				check();
				// Counts and sizes come from memory; size and occupations are measured from the
				// file.
				final IndexStats status = new IndexStats();
				status.nodesCount = countNodes;
				status.nodesSize = sizeNodes;
				status.filesCount = countFiles;
				status.filesSize = sizeFiles;
				status.transaction = transactionCount;

				file.seek(0, RandomAccess.Origin.SEEK_END);
				status.size = file.getPosition();

				file.setPosition(offsetNodes);
				for (long i = 0; i < sizeNodes; i++) {
					handleInterrupt();
					HMapTableEntry entry = HMapTableEntry.read(options, file);
					if (entry == null) {
						// an empty slot
						status.occupations.put(file.getPosition(), 0);
					} else {
						// a slot with a single entry so far
						status.occupations.put(file.getPosition(), 1);

						// check for linked list: because we dont remove, this shall only be an increment
						if (entry.getNextNodeOffset() != 0) {
							// Each chained node adds one to the count of the slot it hangs from,
							// so a slot with two chained nodes reports 3.
							long pos = file.getPosition();
							do {
								file.setPosition(entry.getNextNodeOffset());
								entry = HMapTableEntry.read(options, file);
								if (entry != null) {
									Integer bucket = status.occupations.get(pos);
									if (bucket == null) {
										throw new Panic("cannot happen in linked list");
									}
									status.occupations.put(pos, bucket + 1);

									if (entry.getNextNodeOffset() == 0) {
										entry = null;
									}
								}
							} while (entry != null);
							file.setPosition(pos);
						}
					}
				}

				return status;
			}
		}

		@Override
		public boolean isPending() throws IOException {
			// Only checks the marker file; it does not need the index to be loaded.
			if (transactionFlag.exists()) {
				LoggerFactory.getLogger(getClass()).warn("Fail: pending flag is set, index corrupted");
				return true;
			}

			return false;
		}


		@Override
		public void startModification() throws IOException {
			synchronized (lock) {
				transactionBalanceCounter++;
				transactionCount++;
				if (transactionBalanceCounter == 1) {
					// Only the outermost bracket creates the marker, so nested brackets from put,
					// clear and rebuild share one marker.
					transactionFlag.createNewFile();
					if (options.isFsync()) {
						// Fsyncing the folder persists the creation of the marker before any data
						// changes are written.
						Files.fsync(dstParent);
					}
				}
			}
		}


		@Override
		public void stopModification() throws IOException {
			synchronized (lock) {
				transactionBalanceCounter--;
				// More stop calls than start calls indicates a programming error rather than an
				// I/O failure, so it raises a Panic.
				if (transactionBalanceCounter < 0) {
					throw new Panic("detected unbalanced transactions onStop");
				}

				if (transactionBalanceCounter == 0) {
					// A failed delete is an error only if the marker still exists afterwards.
					if (!transactionFlag.delete() && transactionFlag.exists()) {
						throw new Files.AccessDeniedException("cannot delete " + transactionFlag);
					}
				}
			}
		}

		@Override
		public void clear(long sizeNodes, int sizeFiles) throws IOException {
			synchronized (lock) {
				if (destroyed) {
					throw new IllegalStateException("already destroyed");
				}
				// clear may run inside an outer bracket, as rebuild does; then the counter only
				// goes up and down and the marker stays.
				startModification();

				// A closed or never-opened engine gets a fresh handle, so clear also creates a new
				// index file.
				if (file == null) {
					file = openFunction.apply(dst);
				}

				loaded = false;

				file.seek(0, RandomAccess.Origin.SEEK_SET);
				file.write(MAGIC);
				// Both generation values are 0, so load's comparison succeeds on a freshly cleared
				// file.
				file.writeInt(1);

				file.writeLong(0);//transaction generation
				file.writeLong(0);//transaction generation check

				file.writeLong(sizeNodes);
				file.writeInt(sizeFiles);
				file.writeLong(0);
				file.writeInt(0);

				// zero the nodes
				long offsetNodes = file.getPosition();
				Arrays.fill(tmpBuffer, (byte) 0);
				for (long i = 0; i < sizeNodes; i++) {
					file.write(tmpBuffer, 0, bytesPerTableEntry);
				}

				long offsetFiles = file.getPosition();
				for (int i = 0; i < sizeFiles; i++) {
					file.write(tmpBuffer, 0, bytesPerFileTableEntry);
				}

				endOfData = file.getPosition();
				// Truncating removes old chained nodes and pack records, which would otherwise sit
				// beyond endOfData and be overwritten unpredictably.
				file.truncate(endOfData);

				// Set before sync; sync only checks destroyed, so the order does not depend on
				// check.
				loaded = true;
				sync();

				this.offsetNodes = offsetNodes;
				this.sizeNodes = sizeNodes;
				this.countNodes = 0;
				this.offsetFiles = offsetFiles;
				this.sizeFiles = sizeFiles;
				this.countFiles = 0;
				fileCache = new TreeMap<>();
				files = new FPack[this.sizeFiles];
				stopModification();
				handleInterrupt();
			}
		}

		@Override
		public void sync() throws IOException {
			synchronized (lock) {
				if (destroyed) {
					return;
				}
				// Without fsync enabled, this only gives an uninterruptible handle a chance to
				// report an interrupt.
				if (options.isFsync()) {
					file.sync();
				}
				handleInterrupt();
			}
		}

		@Override
		public List<HMapTableEntry> getList(Hash hash) throws IOException {
			synchronized (lock) {
				List<HMapTableEntry> res = new ArrayList<>();
				check();
				// The int hash code is widened to long and reduced modulo the table size; with
				// hashCode -7 and 5 slots, -7 % 5 = -2, which becomes bucket 2.
				long bucket = hash.hashCode() % sizeNodes;
				if (bucket < 0) {
					bucket = -bucket;
				}

				long offset = offsetNodes + (bucket * bytesPerTableEntry);
				file.setPosition(offset);

				HMapTableEntry entry;
				do {
					handleInterrupt();
					entry = HMapTableEntry.read(options, file);
					// An empty slot ends the search at once; chained nodes are always written
					// active, so in practice this stops only at an empty first slot.
					if (entry == null) {
						break;
					}

					// Collects every node in the chain with this hash, one for each pack that
					// holds it.
					if (entry.getHash().equals(hash)) {
						res.add(entry);
					}
					if (entry.getNextNodeOffset() == 0) {
						entry = null;
					} else {
						file.setPosition(entry.getNextNodeOffset());
					}
				} while (entry != null);

				return res;
			}
		}

		@Override
		public HMapTableEntry get(Hash hash) throws IOException {
			synchronized (lock) {
				check();
				// Must pick the bucket exactly as put and getList do, or entries would be searched
				// in the wrong slot.
				long bucket = hash.hashCode() % sizeNodes;
				if (bucket < 0) {
					bucket = -bucket;
				}

				long offset = offsetNodes + (bucket * bytesPerTableEntry);
				file.setPosition(offset);

				HMapTableEntry entry;
				do {
					handleInterrupt();
					entry = HMapTableEntry.read(options, file);
					if (entry == null) {
						return null;
					}

					if (entry.getHash().equals(hash)) {
						return entry;
					}
					if (entry.getNextNodeOffset() == 0) {
						entry = null;
					} else {
						file.setPosition(entry.getNextNodeOffset());
					}
				} while (entry != null);

				return null;
			}
		}

		@Override
		public FPack getFile(HMapTableEntry e) throws IOException, CorruptedMasterIndexException {
			synchronized (lock) {
				check();
				// The in-memory pack table must already contain the index stored in the node; a
				// null slot means the node refers to a pack whose record was never loaded.
				FPack ref = files[e.getFileIndex()];
				if (ref == null) {
					throw new CorruptedMasterIndexException(e.getHash() + " refers to pack " + e.getFileIndex() + "" + " which is missing");
				}
				return ref;
			}
		}

		/**
		 * Either gets the index or returns a new one.
		 *
		 * @param name
		 * @return
		 */
		private int getFileIndex(String name, long size) throws IOException {
			synchronized (lock) {
				Integer index = fileCache.get(name);
				if (index == null) {
					// The caller's position in the node table is saved and restored at the end,
					// because put continues reading its slot right after this call.
					long prevPos = file.getPosition();
					startTransaction();
					FPack fPack = new FPack(name, size);

					long fpos = endOfData;
					// Pack indices are assigned densely, so the next index is the current count.
					int findex = countFiles; //number of entries equals the last index + 1
					file.setPosition(endOfData);

					// The record is appended at endOfData, and endOfData then moves past it, so
					// chained nodes and pack records share the appended area.
					fPack.write(file);
					endOfData = file.getPosition();
					fileCache.put(name, findex);
					files[findex] = fPack;
					countFiles++;
					// Stores the record's absolute offset in the file-table slot; for index 3 that
					// is offsetFiles + 24.
					file.setPosition(offsetFiles + findex * 8); //mark offset
					file.writeLong(fpos);                        //write offset
					// Persisting the new count lets load find the pack, because load reads only
					// countFiles offsets.
					writeFileCount(countFiles);
					stopTransaction();
					file.setPosition(prevPos);
					return findex;
				}
				return index;
			}
		}

		private void writeFileCount(int count) throws IOException {
			// Offset 16 + 8 (generation check) + 8 (sizeNodes) + 4 (sizeFiles) + 8 (countNodes) =
			// 44, the countFiles field.
			file.setPosition(GEN_AFTER + 8 + 8 + 4 + 8); //generation+sizeNodes+sizeFiles+countNodes = countFiles
			file.writeInt(count);
		}

		private void writeNodeCount(long count) throws IOException {
			// Offset 16 + 8 (generation check) + 4 (sizeFiles) + 8 (sizeNodes) = 36, the
			// countNodes field.
			file.setPosition(GEN_AFTER + 8 + 4 + 8); //generation+sizeNodes+sizeFiles = countNodes
			file.writeLong(count);
		}

		@Override
		public HMapTableEntry put(NodeIndex.IndexEntry entry, String name, long size) throws DepletedException, 
				IOException {
			synchronized (lock) {

				check();
				// With 100 slots the insert is refused once countNodes reaches 76, since 76 >
				// 75.0; the check sees the count before this insert, and even a duplicate is
				// refused.
				if (countNodes > sizeNodes * 0.75f) {
					throw new DepletedException("hash table size exceeds 75%, contains already " + countNodes + "/" + sizeNodes);
				}

				// This check runs before the name lookup, so a full file table raises
				// DepletedException even when the pack is already known.
				if (countFiles == sizeFiles) {
					throw new DepletedException("file table size exceeds 100%, contains already " + countFiles + "/" + sizeFiles);
				}
				startTransaction();

				long bucket = entry.getHash().hashCode() % sizeNodes;
				if (bucket < 0) {
					bucket = -bucket;
				}

				// write the node and check that there is not yet inserted something
				long offset = offsetNodes + (bucket * bytesPerTableEntry);
				file.setPosition(offset);

				HMapTableEntry result = null;
				// Resolved before walking the chain, because the duplicate test compares file
				// indices and a new pack record must already be written.
				int fileIndex = getFileIndex(name, size);
				do {
					HMapTableEntry existingEntry = HMapTableEntry.read(options, file);
					if (existingEntry == null) {
						result = new HMapTableEntry(entry, fileIndex, 0);
						// The read moved past the slot, so the position is reset to the empty
						// slot's offset before writing; only a first slot can be empty here.
						file.setPosition(offset);
						result.write(file);
					} else {
						// Only the same hash in the same pack counts as a duplicate; it is
						// returned unchanged and countNodes stays the same.
						if (existingEntry.getHash().equals(entry.getHash()) && existingEntry.getFileIndex() == fileIndex) {
							result = existingEntry;
							stopTransaction();
							return result;
						} else {
							if (existingEntry.getNextNodeOffset() == 0) {
								// end of the chain: link a new node appended at the end of the data
								HMapTableEntry prev = existingEntry.setNextNodeOffset(endOfData);
								// Moves back over the entry just read to rewrite it with the link
								// to the new node.
								file.seek(-bytesPerTableEntry, RandomAccess.Origin.SEEK_CUR);
								prev.write(file);

								// only add a new entry
								result = new HMapTableEntry(entry, fileIndex, 0);
								file.setPosition(endOfData);
								result.write(file);
								// The new node is appended where any pack record written by
								// getFileIndex during this call ended, since both advance
								// endOfData.
								endOfData += bytesPerTableEntry;
							} else {
								// iterate forwards
								file.setPosition(existingEntry.getNextNodeOffset());
							}

						}
					}
				} while (result == null);
				// Counts every node, whether it went into a slot or onto a chain; the 75% limit
				// compares this count with the slot count.
				countNodes++;
				writeNodeCount(countNodes);
				stopTransaction();
				handleInterrupt();
				return result;
			}
		}
		
		

		@Override
		public int getSizeFilesTable() {
			check();
			return sizeFiles;
		}

		@Override
		public long getSizeNodesTable() {
			check();
			return sizeNodes;
		}

		private void startTransaction() {
		}

		private void stopTransaction() {
		}
	}

	/**
	 * Snapshot built by getStats; toString turns the per-slot occupations into a histogram of
	 * chain lengths.
	 */
	public static final class IndexStats {
		private int filesCount;
		private int filesSize;
		private long nodesCount;
		private long nodesSize;
		private long size;
		private long transaction;

		/**
		 * Maps each slot position to the number of entries stored at it, including its chained nodes.
		 */
		private Map<Long, Integer> occupations = new TreeMap<>();

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("version: 1\n")
					.append("size: ")
					.append(size)
					.append(" byte").append(" (")
					.append(size / 1024.0f / 1024.0f)
					.append(" MiB)\n")
					.append("transaction: ").append(transaction).append("\n")
					.append("nodesSize: ").append(nodesSize).append("\n")
					.append("nodesCount: ").append(nodesCount).append("\n")
					.append("filesSize: ").append(filesSize).append("\n")
					.append("filesCount: ").append(filesCount).append("\n");

			sb.append("table incidents:\n");

			Map<Integer, Integer> slotIncidentHistogram = new TreeMap<>();
			// Counts how many slots hold each number of entries; for 4 slots holding 0, 1, 1 and 2
			// entries this gives {0:1, 1:2, 2:1}.
			for (Map.Entry<Long, Integer> e : occupations.entrySet()) {
				Integer nodesAtSlotCount = slotIncidentHistogram.get(e.getValue());
				if (nodesAtSlotCount == null) {
					slotIncidentHistogram.put(e.getValue(), 1);
				} else {
					slotIncidentHistogram.put(e.getValue(), nodesAtSlotCount + 1);
				}
			}
			List<Integer> keys = new ArrayList<>(slotIncidentHistogram.keySet());
			Collections.sort(keys);
			int collisions = 0;
			for (Integer nIndicents : keys) {
				sb.append(nIndicents).append(" entries: ").append(slotIncidentHistogram.get(nIndicents)).append("x ");
				if (nIndicents == 0) {
					sb.append("[empty]");
				} else if (nIndicents == 1) {
					sb.append("[perfect]");
				} else {
					sb.append("[collision]");
					collisions += slotIncidentHistogram.get(nIndicents);
				}

				// Each percentage is relative to the number of slots, not to the number of
				// entries; in that example the 2-entry row shows 25%.
				sb.append(" -> ").append(((float) slotIncidentHistogram.get(nIndicents) / (float) nodesSize) * 100).append("%").append(" \n");
			}

			// Counts slots with more than one entry, so 1 of 4 slots gives 25%.
			sb.append("total collisions: ").append(((float) collisions / (float) nodesSize) * 100).append("%").append
					("\n");

			return sb.toString();
		}
	}

	/**
	 * Thrown by the engine's put when the node table is past 75% or the file table is full;
	 * MasterIndex.put catches it to rebalance.
	 */
	private static class DepletedException extends Exception {
		public DepletedException(String s) {
			super(s);
		}
	}
}
