/*
 * Carries a fixed set of configuration values, read through getters, that are put together by the
 * nested OptionsBuilder and handed to the private constructor in create(). A builder starts in one
 * of three ways: empty, where each field keeps Java's zero, false or null default; from
 * createDefaultV1, which fills every field with a preset; or as a copy of an existing Options
 * whose values can then be changed. Every field is final except the pack logger, which the builder
 * never sets or copies, so it stays null until setPackLogger is called on the built instance.
 */
package com.brilaro.wiz;

import com.brilaro.wiz.log.LogFactory;
import com.brilaro.wiz.log.PackLogger;
import com.brilaro.wiz.log.PackLoggerFactory;
import com.brilaro.wiz.node.ARC;
import com.brilaro.wiz.node.ARCFactory;
import com.brilaro.wiz.profiler.ProfilerFactory;

import java.util.concurrent.ExecutorService;

import std.HashCalculator.HashAlgorithm;

public class Options {

	/**
	 * One enum serves two settings, the master index mode and the stage mode, so both draw from
	 * the same four choices.
	 */
	public static enum DataAccessMode {
		ON_DISK, IN_MEMORY, MMAP, ON_DISK_MEM_PAGING
	}

	/**
	 * The only non-final field and absent from the constructor, so each new Options starts with it
	 * null, including one made from a copied builder.
	 */
	private PackLogger packLogger;
	private final ArrayPool arrayPool;
	private final boolean cacheText;
	private final HashAlgorithm hashAlgorithm;
	private final int maxBlockSize;
	private final boolean validateBlobChecksums;
	private final float autoCompressionThreshold;
	private final boolean embeddSingleBlock;
	private final Compression compression;
	private final boolean multithreaded;
	private final long indexInitialNodes;
	private final int indexInitialFiles;
	private final boolean lightWeightStageRead;
	private final int maxOpenPackFiles;
	private final ExecutorService threadPoolWrite;
	private final boolean repositoryPooling;
	private final DataAccessMode masterIndexMode;
	private final boolean fsync;
	private final boolean masterIndexInMemoryRebuild;
	private final ARC arc;
	private final DataAccessMode stageMode;
	private final Profiler profiler;
	private final boolean fullyBufferedNodeWrite;
	private final PackLoggerFactory packLoggerFactory;

	/**
	 * Private, so instances come only from OptionsBuilder.create(). Parameters are positional and
	 * many share a type (about a dozen booleans, several ints, two DataAccessMode values), so
	 * reordering them here without matching create() would compile and silently swap settings.
	 */
	private Options(ArrayPool arrayPool, boolean cacheText, HashAlgorithm hashAlgorithm, int maxBlockSize, boolean validateBlobChecksums,
			float autoCompressionThreshold, boolean embeddSingleBlock, Compression compression, boolean multithreaded, long indexInitialNodes,
			int indexInitialFiles, boolean lightWeightStageRead, int maxOpenPackFiles, ExecutorService threadPoolWrite, boolean repositoryPooling, DataAccessMode masterIndexMode, boolean fsync,
			boolean masterIndexInMemoryRebuild, ARC arc, DataAccessMode stageMode, Profiler profiler, boolean fullyBufferedNodeWrite, PackLoggerFactory packLoggerFactory) {
		this.arrayPool = arrayPool;
		this.cacheText = cacheText;
		this.hashAlgorithm = hashAlgorithm;
		this.maxBlockSize = maxBlockSize;
		this.validateBlobChecksums = validateBlobChecksums;
		this.autoCompressionThreshold = autoCompressionThreshold;
		this.embeddSingleBlock = embeddSingleBlock;
		this.compression = compression;
		this.multithreaded = multithreaded;
		this.indexInitialNodes = indexInitialNodes;
		this.indexInitialFiles = indexInitialFiles;
		this.lightWeightStageRead = lightWeightStageRead;
		this.maxOpenPackFiles = maxOpenPackFiles;
		this.threadPoolWrite = threadPoolWrite;
		this.repositoryPooling = repositoryPooling;
		this.masterIndexMode = masterIndexMode;
		this.fsync = fsync;
		this.masterIndexInMemoryRebuild = masterIndexInMemoryRebuild;
		this.arc = arc;
		this.stageMode = stageMode;
		this.profiler = profiler;
		this.fullyBufferedNodeWrite = fullyBufferedNodeWrite;
		this.packLoggerFactory = packLoggerFactory;
	}

	public boolean isFullyBufferedNodeWrite() {
		return fullyBufferedNodeWrite;
	}

	public Profiler getProfiler() {
		return profiler;
	}

	public DataAccessMode getStageMode() {
		return stageMode;
	}

	public ARC getARC() {
		return arc;
	}

	public DataAccessMode getMasterIndexMode() {
		return masterIndexMode;
	}

	public boolean isFsync() {
		return fsync;
	}

	public boolean isMasterIndexInMemoryRebuild() {
		return masterIndexInMemoryRebuild;
	}

	public boolean isRepositoryPooling() {
		return repositoryPooling;
	}

	public ExecutorService getThreadPoolWrite() {
		return threadPoolWrite;
	}

	public int getMaxOpenPackFiles() {
		return maxOpenPackFiles;
	}

	public boolean isLightWeightStageRead() {
		return lightWeightStageRead;
	}

	public int getIndexInitialFiles() {
		return indexInitialFiles;
	}

	public long getIndexInitialNodes() {
		return indexInitialNodes;
	}

	public ArrayPool getArrayPool() {
		return arrayPool;
	}

	public float getAutoCompressionThreshold() {
		return autoCompressionThreshold;
	}

	public boolean isCacheText() {
		return cacheText;
	}

	public Compression getCompression() {
		return compression;
	}

	public boolean isEmbeddSingleBlock() {
		return embeddSingleBlock;
	}

	public HashAlgorithm getHashAlgorithm() {
		return hashAlgorithm;
	}

	public int getMaxBlockSize() {
		return maxBlockSize;
	}

	public boolean isValidateBlobChecksums() {
		return validateBlobChecksums;
	}

	public boolean isMultithreaded() {
		return multithreaded;
	}

	public PackLoggerFactory getPackLoggerFactory() {
		return packLoggerFactory;
	}
	
	/**
	 * Replaces the logger on this instance only; a builder made from this Options will not see it,
	 * since the copy constructor reads only the final fields.
	 */
	public void setPackLogger(PackLogger packLogger) {
		this.packLogger = packLogger;
	}

	public PackLogger getPackLogger() {
		return packLogger;
	}

	/**
	 * Mutable holder for every Options value except the pack logger. Each setter stores its
	 * argument unchecked and returns this, so calls chain until create().
	 */
	public static final class OptionsBuilder {

		private DataAccessMode stageMode;
		private ExecutorService threadPoolWrite;
		private boolean cacheText;
		private HashAlgorithm hashAlgorithm;
		private int maxBlockSize;
		private ArrayPool arrayPool;
		private boolean validateBlobChecksums;
		private float autoCompressionThreshold;
		private boolean embeddSingleBlock;
		private Compression compression;
		private boolean multithreaded;
		private int indexInitialFiles;
		private long indexInitialNodes;
		/**
		 * Holds the lightWeightStageRead option under a shorter name; setLightWeightStageRead
		 * writes here and create() passes it in that parameter's position.
		 */
		private boolean lightWeightRead;
		private int maxOpenPackFiles;
		private boolean repositoryPooling;
		private DataAccessMode masterIndexMode;
		private boolean fsync;
		private boolean masterIndexInMemoryRebuild;
		private ARC arc;
		private Profiler profiler;
		private boolean fullyBufferedNodeWrite;

		private PackLoggerFactory packLoggerFactory;

		/**
		 * Leaves all fields at Java defaults, so an Options built straight from here has null
		 * references (compression, hash algorithm, ARC, profiler and others), zero sizes and false
		 * flags.
		 */
		public OptionsBuilder() {
		}

		/**
		 * Copies each final field of the given Options so values can be changed without touching
		 * it. References such as the ARC, array pool, executor, profiler and logger factory are
		 * shared with the source, not duplicated, and the pack logger is not carried over.
		 */
		public OptionsBuilder(Options options) {
			super();
			this.stageMode = options.stageMode;
			this.threadPoolWrite = options.threadPoolWrite;
			this.cacheText = options.cacheText;
			this.hashAlgorithm = options.hashAlgorithm;
			this.maxBlockSize = options.maxBlockSize;
			this.arrayPool = options.arrayPool;
			this.validateBlobChecksums = options.validateBlobChecksums;
			this.autoCompressionThreshold = options.autoCompressionThreshold;
			this.embeddSingleBlock = options.embeddSingleBlock;
			this.compression = options.compression;
			this.multithreaded = options.multithreaded;
			this.indexInitialFiles = options.indexInitialFiles;
			this.indexInitialNodes = options.indexInitialNodes;
			this.lightWeightRead = options.lightWeightStageRead;
			this.maxOpenPackFiles = options.maxOpenPackFiles;
			this.repositoryPooling = options.repositoryPooling;
			this.masterIndexMode = options.masterIndexMode;
			this.fsync = options.fsync;
			this.masterIndexInMemoryRebuild = options.masterIndexInMemoryRebuild;
			this.arc = options.arc;
			this.profiler = options.profiler;
			this.fullyBufferedNodeWrite = options.fullyBufferedNodeWrite;
			this.packLoggerFactory = options.packLoggerFactory;

		}

		/**
		 * Sets every builder field to a preset and returns the builder rather than an Options, so
		 * callers can still override single values before create().
		 */
		public static OptionsBuilder createDefaultV1() {
			OptionsBuilder b = new OptionsBuilder();
			b.setCacheText(false);
			b.setHashAlgorithm(HashAlgorithm.SHA256);
			// 128 * 1024 gives 131072.
			b.setMaxBlockSize(128 * 1024);
			b.setArrayPool(ArrayPoolFactory.createDefaultPool());
			b.setValidateBlobChecksums(false);
			b.setAutoCompressionThreshold(0.7f);
			b.setEmbeddSingleBlock(true);
			b.setCompression(Compression.SNAPPY);
			b.setMultithreaded(false);
			b.setIndexInitialNodes(1000);
			b.setIndexInitialFiles(500);
			b.setLightWeightStageRead(true);
			b.setMaxOpenPackFiles(32);
			// The preset sets no write executor, so getThreadPoolWrite returns null for Options
			// built from it unless a pool is set afterwards.
			b.setThreadPoolWrite(null);
			b.setRepositoryPooling(true);
			b.setMasterIndexMode(DataAccessMode.ON_DISK_MEM_PAGING);
			b.setFsync(true);
			b.setMasterIndexInMemoryRebuild(true);
			// The two sizes go to the factory exactly as given; builders made by the copy
			// constructor reuse the source's cache instead of calling the factory again.
			b.setARC(ARCFactory.createPartionedCache(2621440, 655360));
			b.setStageMode(DataAccessMode.ON_DISK);
			// The preset gets its profiler from ProfilerFactory.getEmptyProfiler(), so getProfiler
			// is not null unless a caller sets it.
			b.setProfiler(ProfilerFactory.getEmptyProfiler());
			b.setFullyBufferedNodeWrite(true);
			b.setPackLoggerFactory(LogFactory.createDefault());
			return b;
		}

		public OptionsBuilder setPackLoggerFactory(PackLoggerFactory packLoggerFactory) {
			this.packLoggerFactory = packLoggerFactory;
			return this;
		}
		
		public OptionsBuilder setFullyBufferedNodeWrite(boolean fullyBufferedNodeWrite) {
			this.fullyBufferedNodeWrite = fullyBufferedNodeWrite;
			return this;
		}

		public OptionsBuilder setProfiler(Profiler profiler) {
			this.profiler = profiler;
			return this;
		}

		public OptionsBuilder setStageMode(DataAccessMode stageMode) {
			this.stageMode = stageMode;
			return this;
		}

		public OptionsBuilder setARC(ARC arc) {
			this.arc = arc;
			return this;
		}

		public OptionsBuilder setMasterIndexInMemoryRebuild(boolean masterIndexInMemoryRebuild) {
			this.masterIndexInMemoryRebuild = masterIndexInMemoryRebuild;
			return this;
		}

		public OptionsBuilder setFsync(boolean fsync) {
			this.fsync = fsync;
			return this;
		}

		public OptionsBuilder setMasterIndexMode(DataAccessMode masterIndexMode) {
			this.masterIndexMode = masterIndexMode;
			return this;
		}

		public OptionsBuilder setRepositoryPooling(boolean repositoryPooling) {
			this.repositoryPooling = repositoryPooling;
			return this;
		}

		public OptionsBuilder setThreadPoolWrite(ExecutorService threadPoolWrite) {
			this.threadPoolWrite = threadPoolWrite;
			return this;
		}

		/**
		 * No range check: zero or negative values reach Options as given.
		 */
		public OptionsBuilder setMaxOpenPackFiles(int maxOpenPackFiles) {
			this.maxOpenPackFiles = maxOpenPackFiles;
			return this;
		}

		public OptionsBuilder setIndexInitialFiles(int indexInitialFiles) {
			this.indexInitialFiles = indexInitialFiles;
			return this;
		}

		public OptionsBuilder setIndexInitialNodes(long indexInitialNodes) {
			this.indexInitialNodes = indexInitialNodes;
			return this;
		}

		/**
		 * The parameter name differs from the option; the value lands in lightWeightRead.
		 */
		public OptionsBuilder setLightWeightStageRead(boolean lightWeightRead) {
			this.lightWeightRead = lightWeightRead;
			return this;
		}

		public OptionsBuilder setMultithreaded(boolean multithreaded) {
			this.multithreaded = multithreaded;
			return this;
		}

		public OptionsBuilder setArrayPool(ArrayPool arrayPool) {
			this.arrayPool = arrayPool;
			return this;
		}

		/**
		 * Stored as given with no range check; the V1 preset uses 0.7.
		 */
		public OptionsBuilder setAutoCompressionThreshold(float autoCompressionThreshold) {
			this.autoCompressionThreshold = autoCompressionThreshold;
			return this;
		}

		public OptionsBuilder setCacheText(boolean cacheText) {
			this.cacheText = cacheText;
			return this;
		}

		public OptionsBuilder setCompression(Compression compression) {
			this.compression = compression;
			return this;
		}

		public OptionsBuilder setEmbeddSingleBlock(boolean embeddSingleBlock) {
			this.embeddSingleBlock = embeddSingleBlock;
			return this;
		}

		public OptionsBuilder setHashAlgorithm(HashAlgorithm hashAlgorithm) {
			this.hashAlgorithm = hashAlgorithm;
			return this;
		}

		/**
		 * Not validated, so zero or negative sizes pass straight to Options.
		 */
		public OptionsBuilder setMaxBlockSize(int maxBlockSize) {
			this.maxBlockSize = maxBlockSize;
			return this;
		}

		public OptionsBuilder setValidateBlobChecksums(boolean validateBlobChecksums) {
			this.validateBlobChecksums = validateBlobChecksums;
			return this;
		}

		/**
		 * Can be called more than once; each call makes a separate Options from the builder's
		 * current values, so later setter calls do not affect instances already created.
		 */
		public Options create() {
			return new Options(arrayPool, cacheText, hashAlgorithm, maxBlockSize, validateBlobChecksums, autoCompressionThreshold, embeddSingleBlock, compression, multithreaded, indexInitialNodes,
					indexInitialFiles, lightWeightRead, maxOpenPackFiles, threadPoolWrite, repositoryPooling, masterIndexMode, fsync, masterIndexInMemoryRebuild, arc, stageMode, profiler,
					fullyBufferedNodeWrite, packLoggerFactory);
		}

	}

}
