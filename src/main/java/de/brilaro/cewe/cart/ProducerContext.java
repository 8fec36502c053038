/*
 * Holds the settings and shared state of one production run: the output directory, resources,
 * project, production cache, output hints and a merged data source pool. Progress reports and
 * interruption are passed straight on to the delegate given at construction. New output files are
 * named from an atomic counter that starts at the number of entries already in the base directory,
 * and each newFile or split chunk takes the next value. reuseFile instead names a file after the
 * SHA-1 of its content, so equal content maps to the same path.
 */
package de.brilaro.cewe.cart;

import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.ordertxt.model.TxTObject;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.model.Split;
import de.brilaro.cewe.xtci.model.Splits;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.io.UtilHash;
import de.brilaro.core.lang.Interruptable;
import de.brilaro.core.lang.ProgressCallback;

import io.Streams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import std.Result;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.Id;

public class ProducerContext implements Interruptable, ProgressCallback<XTCIFulfillmentProcessor.FulfillmentProgress> {
	public static enum FileType {
	    PNG(".png"), JPG(".jpg"), PDF(".pdf"), SVG(".svg"), RCWX(".rcwx");

		private String ext;

	    private FileType(String ext) {
			this.ext = ext;
		}

		public String getExtension() {
			return ext;
		}

	    /**
	     * Compares the lowercased name with the extension, so `photo.JPG` is JPG, while
	     * `photo.jpeg` matches no type.
	     */
	    public boolean isType(String name) {
	        if (name == null) {
	            return false;
	        }
	        return name.toLowerCase().endsWith(ext);
	    }

	    /**
	     * Tries the types in declared order and returns null for a null name or an unknown
	     * extension.
	     */
	    public static FileType detectType(String name) {
	        for (FileType type : FileType.values()) {
	            if (type.isType(name)) {
	                return type;
	            }
	        }

	        return null;
	    }
	}

	private int mHintCompressionQuality;

	private FileType mHintFileType;

	private float mHintOverscale;

	private AtomicInteger mCounter;

	private File mBase;

	private CWResources mCWResources;

	private CWProject<?> mProject;

	private ProgressCallback<XTCIFulfillmentProcessor.FulfillmentProgress> mProgressDelegate;

	private Map<String, TxTObject> mProductionCache;

	private Scalar<Scalar.UnitDensity> mProductionDensity;

	private boolean mProduceTextAsPDF;

	private DataSourcePool pool;

	public ProducerContext(CWResources cwResources, Map<String, TxTObject> productionCache, CWProject<?> project, File base, float pHintOverscale,
						   FileType pHintFileType, int pHintCompressionQuality, ProgressCallback<XTCIFulfillmentProcessor.FulfillmentProgress> progressDelegate, boolean produceTextAsPDF) {
		mBase = base;
		// File.list() returns null when base is not a readable directory, which gives a start of
		// 0; with three existing entries the first new file is numbered 4, because the counter is
		// incremented before use.
		int startIndex = base.list() == null ? 0 : base.list().length;
		mCounter = new AtomicInteger(startIndex);
		mHintOverscale = pHintOverscale;
		mHintFileType = pHintFileType;
		mHintCompressionQuality = pHintCompressionQuality;
		mCWResources = cwResources;
		mProject = project;
		mProgressDelegate = progressDelegate;
		mProductionCache = productionCache;
		mProduceTextAsPDF = produceTextAsPDF;

		// The project's pools are merged and given the VFS cache; every read in this class goes
		// through this pool.
		pool = DataSourcePool.merge(project.getDSPool());
		pool.setCache(VFS.getCache());
	}

	public boolean isProduceTextAsPDF() {
		return mProduceTextAsPDF;
	}

	public CWResources getCWResources() {
		return mCWResources;
	}

	public DataSourcePool getVFSPool() {
		return pool;
	}

	public CWProject<?> getProject() {
		return mProject;
	}

	public Scalar<Scalar.UnitDensity> getProductionDensity() {
		return mProductionDensity;
	}

	public void setProductionDensity(Scalar<Scalar.UnitDensity> pProductionDensity) {
		mProductionDensity = pProductionDensity;
	}

	public Map<String, TxTObject> getProductionCache() {
		return mProductionCache;
	}

	@Override
	public void notifyProgress(XTCIFulfillmentProcessor.FulfillmentProgress m) {
		mProgressDelegate.notifyProgress(m);
	}

	@Override
	public boolean isInterrupted() {
		return mProgressDelegate.isInterrupted();
	}

	@Override
	public void interrupt() {
		mProgressDelegate.interrupt();
	}

	/**
	 * Picks the file type from the URI's last segment, so a null URI or an unknown extension fails
	 * before any file is made; the content is then copied into a fresh numbered file.
	 */
	public File newFile(Id uri) throws IOException {
        if (uri == null) {
            throw new IllegalArgumentException("cannot create a new file based on a null-uri");
        }
        String sname = uri.getLastSegment();
        FileType not = FileType.detectType(sname);
        if (not == null) {
            throw new RuntimeException("cannot detect type " + sname);
        }
        File f = newFile(not);
		UtilCheck.unwrap(DS.read(getVFSPool(), uri, iStream -> {
			return Streams.writeFile(f, outStream -> {
				return Result.ok(Streams.transfer(iStream, outStream));
			});
		}));
        return f;
    }

    public File newFile(FileType type) {
		return new File(mBase, mCounter.incrementAndGet() + type.getExtension());
	}

	/**
	 * The extension is appended as given, so it must include its dot: ".txt" with counter 6 gives
	 * `7.txt`.
	 */
	public File newFile(String ext) {
		return new File(mBase, mCounter.incrementAndGet() + ext);
	}

	/**
	 * Copies the blob into chunk files of whatever size each read returns, up to 1 MiB, and lists
	 * them in order in the returned Splits.
	 */
	public Splits newSplitFile(Id uri, XTCIFulfillmentProcessor.ProducerProgress reporter) throws IOException {
        String suffix = UtilFile.getExt(getName(uri));

		DTO dto = UtilCheck.unwrap(DS.get(getVFSPool(), uri));

        final Splits ret = new Splits();
        ret.setSplits(new ArrayList<Split>());

        final long total;
        if (reporter != null) {
            long blobSize = dto.get(DTBlobSize.class, -1L);
            // When the size is unknown or not positive, total is 1, so the reported value becomes
            // bytes read times 100.
            total = blobSize > 0 ? blobSize : 1;
        } else {
            total = 1;
        }
		return UtilCheck.unwrap(DS.read(getVFSPool(), uri, iStream -> {
			final byte[] buf = new byte[1024 * 1024];
			int i = 0;
			long numRead = 0;
			int r;
			while ((r = iStream.read(buf)) != -1) {
				// Checked after each read: the chunk just read is dropped, and the chunks written
				// so far are returned as a normal result.
				if(isInterrupted()){
					return Result.ok(ret);
				}
				numRead += r;
				// The counter advances for each chunk, so with a counter at 5 the chunks are
				// `6_0`, `7_1` and so on, each followed by the suffix.
				File out = new File(mBase, mCounter.incrementAndGet() + "_" + i + suffix);
				final FileOutputStream os = new FileOutputStream(out);
				try {
					os.write(buf, 0, r);
				} finally {
					os.close();
				}

				Split split = new Split();
				split.setFilename(out.getAbsolutePath());
				split.setNo(i);
				split.setFilesize(r);
				ret.getSplits().add(split);

				if (reporter != null) {
					final float progress = (float) numRead / total * 100f;
					notifyProgress(reporter.setProgress(progress));
				}
				i++;
			}
			return Result.ok(ret);
		}));
	}

    /**
     * Uses the display name stored for the URI, or the URI's last segment when none is set.
     */
    public String getName(Id uri) throws IOException {
		DTO dto = UtilCheck.unwrap(DS.get(getVFSPool(), uri));
        String name = dto.get(DTDisplayName.class, null);
        return name != null ? name : uri.getLastSegment();
    }

    /**
     * Treats null content as empty and only builds the path, without creating or checking the
     * file; getBytes() uses the platform charset, so the hash of non-ASCII text depends on it.
     */
    public File reuseFile(String content, FileType type) {
        if (content == null) {
            content = "";
        }

        String sha1 = UtilHash.getSHA1(content.getBytes());
        return new File(mBase, sha1 + type.getExtension());
    }

	public float getHintOverscale() {
		return mHintOverscale;
	}

	public FileType getHintFileType() {
		return mHintFileType;
	}

	public int getHintCompressionQuality() {
		return mHintCompressionQuality;
	}
}
