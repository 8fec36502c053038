package de.brilaro.vfs.scaff;

import de.brilaro.core.io.UtilHash;
import de.brilaro.vfs.CancelledByUserException;
import de.brilaro.vfs.VFSURI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.LoggerFactory;

/**
 * Implements a strategy for storing memory, each store is bound
 * to a base folder (our home). This cache resides here without any change
 * detection, depending on the accesses it get smaller or larger over time. 
 * There is a property for the limit of the sum of the files in bytes. 
 * We do not simply discard all contents or an maximum number of files. 
 */
@Deprecated
class StupidFileStore
{
	private AtomicLong mCounter = new AtomicLong();
	private File mBase;
	private long mMaxNumBytes;
	private AtomicLong mStoreSize;

	private StupidFileStore(File base, long maxNumBytes)
	{
		this.mBase = base;
		if (!mBase.exists())
		{
			mBase.mkdirs();
		}
		this.mStoreSize = new AtomicLong();

		mMaxNumBytes = maxNumBytes;
		// With an unlimited size, no size is tracked and garbage collection never runs.
		if (maxNumBytes != Long.MAX_VALUE)
		{
			// compute current size
			File[] files = base.listFiles();
			if (files != null)
			{
				int len = files.length;
				for (int i = 0; i < len; i++)
				{
					File f = files[i];
					mStoreSize.addAndGet(f.length());
				}
			}
		}
	}

	/**
	 * The size is recounted from the files on disk, then a cleanup runs against the new limit.
	 */
	public void setCacheSize(long cacheSize)
	{
		synchronized (mBase)
		{
			mMaxNumBytes = cacheSize;
			mStoreSize.set(0L);

			File[] files = mBase.listFiles();
			if (files != null)
			{
				for (File f : files
				)
				{
					mStoreSize.addAndGet(f.length());
				}
			}
		}

		performGC(null);
	}

	private void performGC(File justCreated)
	{
		// check if the limit has been exceeded
		if (mMaxNumBytes == Long.MAX_VALUE)
		{
			return;
		}

		if (mMaxNumBytes >= mStoreSize.get())
		{
			return;
		}

		// delete the oldest file if we have exceeded the limit and continue as
		// long as the size is reached
		File[] files = mBase.listFiles();

		if (files != null)
		{
			// Files are ordered oldest first by last-modified time, so the least recently written
			// files are purged first.
			Arrays.sort(files, new Comparator<File>()
			{
				@Override
				public int compare(File a, File b)
				{
					return Long.compare(a.lastModified(), b.lastModified());
				}
			});

			synchronized (mBase)
			{
				int len = files.length;
				int idx = 0;
				// The loop stops once the limit is met or no files are left. If only the new file
				// remains, the store may stay above the limit.
				while (mStoreSize.get() > mMaxNumBytes && idx < len)
				{
					// never purge the file which has just been written
					if (justCreated == null || !justCreated.equals(files[idx])) {
						LoggerFactory.getLogger(getClass()).error("purge: {}",files[idx]);
						// The file's length is read before it is deleted, because a deleted file
						// reports a length of 0.
						mStoreSize.addAndGet(-files[idx].length());
						files[idx].delete();
					}
					idx++;
				}
				// reinit required if any foreign file has been added
				mStoreSize.set(0);
				// After deletion, the recount adds 0 for each purged file.
				for (File f : files
				)
				{
					mStoreSize.addAndGet(f.length());
				}
			}
		}
		else
		{
			// reinit required if all was deleted somehow
			mStoreSize.set(0);
			// A missing base folder is recreated so that later writes can still succeed.
			mBase.mkdirs();
			LoggerFactory.getLogger(getClass()).error("not accessible: {}",mBase);
		}

	}

	public static StupidFileStore open(File file, long maxNumBytes)
	{
		return new StupidFileStore(file, maxNumBytes);
	}

	public CancellableOutputstream writeCache(VFSURI uri, RFile file, ServiceFrontend endpoint) throws FileNotFoundException
	{
		File dest = new File(mBase, getHash(file));
		// Data is first written to a unique temporary name from the counter, so readers never see
		// a partially written cache file.
		File tmp = new File(mBase, "" + mCounter.getAndIncrement());

		return new CancellableOutputstream(uri, tmp, dest, file, endpoint);
	}

	public File getCacheFile(RFile file)
	{
		return new File(mBase, getHash(file));
	}

	public InputStream readCache(RFile file) throws FileNotFoundException
	{

		synchronized (mBase)
		{

			File dest = new File(mBase, getHash(file));
			if (!dest.exists())
			{
				return null;
			}

			// we simply return the file but we have to consider, that the user
			// might call this concurrently too!
			FileInputStream in = new FileInputStream(dest);
			return in;
		}
	}

	private String getHash(RFile file)
	{
		// The cache key includes the version, so a new version of a file maps to a different cache
		// file.
		String entryid = file.getId() + file.getVersion();
		return UtilHash.getSHA1(entryid);
	}

	/**
	 * If opening fails, the base folder is recreated once and the open is retried; a second
	 * failure propagates.
	 */
	private FileOutputStream getOut(File file) throws FileNotFoundException
	{
		try
		{
			return new FileOutputStream(file);
		}
		catch (FileNotFoundException e)
		{
			// something really bad happened, probably the cache has been
			// removed
			LoggerFactory.getLogger(StupidFileStore.class).warn("Probably cache has been removed, recreate folders and try again...", e);
			mBase.mkdirs();
			return new FileOutputStream(file);
		}
	}

	public void clear()
	{
		synchronized (mBase)
		{
			File[] files = mBase.listFiles();
			if (files != null)
			{
				for (File f : files
				)
				{
					f.delete();
				}
			}
			mStoreSize.set(0);
		}
	}

	class CancellableOutputstream extends ServiceOutputStream
	{

		private File tmp;
		private File target;
		private long bytes;
		private ServiceFrontend endpoint;
		private float lastNotifiedProgress = -2f;
		private REntry entry;
		private ServiceFrontend.Progress progress;
		private VFSURI uri;
		private boolean closed;

		protected CancellableOutputstream(VFSURI uri, File tmp, File target, RFile entry, ServiceFrontend endpoint) throws FileNotFoundException
		{
			super(getOut(tmp));
			this.tmp = tmp;
			this.target = target;
			this.endpoint = endpoint;
			this.entry = entry;
			this.progress = new ServiceFrontend.Progress(uri, entry, ServiceFrontend.TransferType.READ_CONTENT);
			this.uri = uri;
			progress.setProgressBegin();
			endpoint.onProgress(progress);
		}

		@Override
		public void close() throws IOException
		{
			if (closed)
			{
				return;
			}
			closed = true;
			super.close();
			// here we move the file or remove it
			synchronized (mBase)
			{
				// The old target is removed first because renameTo may not overwrite an existing
				// file on every platform.
				target.delete();
				if (tmp.renameTo(target))
				{
					// Only the new file's length is added. The length of a replaced target is not
					// subtracted here, which leaves it to the recount in performGC.
					mStoreSize.addAndGet(target.length());
				}
				else
				{
					throw new IOException("not able to overwrite " + target + " with data from " + tmp);
				}
			}

			// The file that was just written is passed along so the cleanup never deletes it.
			performGC(target);
			progress.setProgressEnd();
			endpoint.onProgress(progress);
		}

		@Override
		public void write(byte[] b) throws IOException
		{
			super.write(b);
			bytes += b.length;
			notifyProgress();
		}

		/**
		 * Notifies the external call listener about changed progress. Might
		 * throw a CancelledByUserException.
		 */
		private void notifyProgress()
		{
			// With an unknown total of -1 the ratio is negative, giving indeterminate progress. A
			// total of 0 gives Infinity or NaN, which the clamp turns into 1 or 0.
			float progCurr = (float) bytes / (float) getExpectedTotalBytes();
			if (progCurr < 0)
			{
				progCurr = -1;
			}
			// Repeated identical values are not reported, which avoids flooding the frontend with
			// notifications.
			if (progCurr == lastNotifiedProgress)
			{
				// to prevent unneccessary flood
				if (progress.isInterrupted())
				{
					throw new CancelledByUserException("got canceled by frontend");
				}
				return;
			}
			if (progCurr < 0)
			{
				progress.setProgressIndeterminate();
				endpoint.onProgress(progress);
			}
			else
			{
				progress.setProgressChanged(progCurr);
				endpoint.onProgress(progress);
			}

			// The check runs after notifying, so the frontend can interrupt in response to the
			// notification itself.
			if (progress.isInterrupted())
			{
				throw new CancelledByUserException("got canceled by frontend");
			}

			// A cancellation throws before this line, so the last notified value is not updated in
			// that case.
			lastNotifiedProgress = progCurr;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			super.write(b, off, len);
			bytes += len;
			notifyProgress();
		}

		@Override
		public void write(int b) throws IOException
		{
			super.write(b);
			bytes++;
			notifyProgress();
		}

		public long getTransferredBytes()
		{
			return bytes;
		}

		/**
		 * Closes the stream and discards the temporary file. The target is not touched, and the
		 * end of progress is still reported.
		 */
		public void cancel() throws IOException
		{
			super.close();
			tmp.delete();
			progress.setProgressEnd();
			endpoint.onProgress(progress);
		}

	}

}
