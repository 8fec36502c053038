/*
 * Stages a transaction's file changes in a private temporary folder and applies them to the real
 * files only on commit. The manager hands out transactions and gives each one a distinct
 * sub-folder name from its shared counter. A transaction opens files in one of three modes,
 * records deletions, and turns closed written files into pending replacements. Commit closes open
 * files, then, holding a lock on the manager, replaces originals and deletes marked files;
 * rollback discards the temporary folder. A transaction works only on the thread that created it,
 * and only until commit or rollback.
 */
package de.brilaro.core.transaction.file;

import de.brilaro.core.io.files.Filesystem;
import de.brilaro.core.transaction.TransactionFailedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TransactionableFileManager {

	private File tmpFolder;
	/**
	 * incrementAndGet yields 1, 2, 3 and so on, so successive transactions create folders 1_tx,
	 * 2_tx and so on under the manager's tmp folder.
	 */
	private AtomicInteger sequence = new AtomicInteger();

	public TransactionableFileManager(File tmp) {
		this.tmpFolder = tmp;
	}

	public IFileTransaction transactionStart() throws IOException {
		return createTransaction(tmpFolder);
	}

	public void transactionCommit(IFileTransaction tx) throws IOException {
		tx.commit();
	}

	public void transactionRollback(IFileTransaction tx) throws IOException {
		tx.rollback();
	}

	/**
	 * transactionStart passes the manager's tmp folder, which becomes the base folder under which
	 * the transaction makes its own sub-folder.
	 */
	protected IFileTransaction createTransaction(File tmp) {
		return new ImplTransaction(tmp);
	}

	/** file open mode management class */
	private static class FOpen {
		File src;
		File tmp;
		/**
		 * 0 writes a fresh temp file, 1 reads src in place, and 2 edits a temp copy of src; any
		 * other value makes open and close throw.
		 */
		int mode;

		public FOpen(File src, File tmp, int mode) {
			this.src = src;
			this.tmp = tmp;
			this.mode = mode;
		}

		public void open() {
			switch (mode) {
				case 1:
					// Modes 0 and 2 lock only the temp file, not src.
					Filesystem.getInstance().lockRead(src);
					break;
				case 0:
				case 2:
					Filesystem.getInstance().lockWrite(tmp);
					break;
				default: {
					throw new IllegalArgumentException("mode unkown " + mode);
				}
			}
		}

		public void close() {
			switch (mode) {
				case 1:
					Filesystem.getInstance().unlockRead(src);
					break;
				case 0:
				case 2:
					Filesystem.getInstance().unlockWrite(tmp);
					break;
				default: {
					throw new IllegalArgumentException("mode unkown " + mode);
				}
			}
		}

	}

	protected class ImplTransaction implements IFileTransaction {
		/**
		 * The original file maps to its currently open entry; this map and the two below are
		 * created lazily, so null means empty.
		 */
		private HashMap<File, FOpen> fOpen;
		/**
		 * Used as a set: keys are files to delete at commit.
		 */
		private HashMap<File, Void> fDeletes;
		private HashMap<File, FOpen> fWrites;

		/**
		 * Only the constructing thread sees true, so checkThread fails on any other thread and
		 * after commit or rollback clear the value.
		 */
		private ThreadLocal<Boolean> transactionValidForThread;
		private int isolationLevel = 1;

		private File baseFolder;
		private File tmpFolder;
		/**
		 * Per-transaction counter giving temp file names 1.tmp, 2.tmp and so on.
		 */
		private int fSeq;

		public ImplTransaction(File baseFolder) {
			this.baseFolder = baseFolder;
			transactionValidForThread = new ThreadLocal<Boolean>();
			transactionValidForThread.set(true);
		}

		@Override
		public void delete(File file) throws IOException {
			checkThread();
			if (fOpen != null && fOpen.containsKey(file)) {
				throw new IOException("cannot delete open file " + file);
			}

			if (fDeletes == null) {
				fDeletes = new HashMap<File, Void>();
			}
			fDeletes.put(file, null);
			if (fWrites != null) {
				// Dropping an earlier closed write stops commit from putting the file back after
				// the delete.
				fWrites.remove(file);
			}
		}

		/**
		 * The folder name comes from the manager-wide counter, so transactions on one manager get
		 * distinct folders; the counter is created together with the manager.
		 */
		private void ensureTmpFolder() {
			if (tmpFolder == null) {
				tmpFolder = new File(baseFolder, sequence.incrementAndGet()
						+ "_tx");
				Filesystem.getInstance().mkDirs(tmpFolder);
			}
		}

		/**
		 * Creates a tmp file. Will create a tmp dir if none exists
		 */
		private File createTmpFile() {
			ensureTmpFolder();

			fSeq++;
			return new File(tmpFolder, fSeq + ".tmp");

		}

		@Override
		public boolean exists(File file) throws IOException {
			checkThread();
			// A file marked for deletion reports absent although it stays on disk until commit; a
			// file written only to a temp file still reports the real file's state.
			if (fDeletes == null || !fDeletes.containsKey(file)) {
				return Filesystem.getInstance().exists(file);
			}
			return false;
		}

		@Override
		public File open(File file, int mode) throws IOException {
			checkThread();
			// Any open mode blocks a second open of the same file in this transaction.
			if (fOpen != null && fOpen.containsKey(file)) {
				throw new IllegalStateException(
						"for deadlock protection, this implementation does not allows you to open a single file multiple times per transaction. File is "
								+ file);
			}
			if (fOpen == null) {
				fOpen = new HashMap<File, TransactionableFileManager.FOpen>();
			}

			switch (mode) {
				case 0: {
					// write into an empty tmp file
					if (fDeletes != null) {
						// Reopening for writing cancels an earlier delete of the same file.
						fDeletes.remove(file);
					}
					FOpen m = fOpen.get(file);
					if (m != null && m.mode == mode) {
						return m.tmp;
					}

					m = new FOpen(file, createTmpFile(), mode);
					fOpen.put(file, m);
					m.open();
					return m.tmp;
				}
				case 1: {
					// read the original file in place
					if (!exists(file)) {
						throw new FileNotFoundException(file.toString());
					}
					FOpen m = new FOpen(file, null, mode);
					fOpen.put(file, m);
					m.open();
					return file;
				}
				case 2: {
					// work on a tmp copy of the original file
					if (fDeletes != null) {
						fDeletes.remove(file);
					}
					FOpen m = fOpen.get(file);
					if (m != null && m.mode == mode) {
						return m.tmp;
					}

					File tmp = createTmpFile();

					Filesystem.getInstance().copyFile(file, tmp);

					m = new FOpen(file, tmp, mode);
					this.fOpen.put(file, m);
					m.open();
					return m.tmp;
				}
				default: {
					throw new IllegalArgumentException("unkown mode " + mode);
				}
			}

		}

		@Override
		public void close(File file) throws IOException {
			if (fOpen == null || fOpen != null && !fOpen.containsKey(file)) {
				throw new IllegalStateException(
						"your are trying close a file which is not open: "
								+ fOpen);
			}
			FOpen m = fOpen.remove(file);
			// Releases the lock before recording the write; mode 1 records nothing.
			m.close();
			switch (m.mode) {
				case 1: {
					return;
				}
				case 0:
				case 2: {
					if (fWrites == null) {
						fWrites = new HashMap<File, TransactionableFileManager.FOpen>();
					}
					// Closing a second write of the same file replaces the entry, so the last
					// closed temp file wins at commit.
					fWrites.put(file, m);
					return;
				}
				default: {
					throw new IllegalArgumentException("mode unkown " + m.mode);
				}
			}
		}

		@Override
		public void commit() throws IOException {
			checkThread();
			// Still-open write files must become fWrites entries before hasOnlyRead decides
			// whether anything is applied.
			closeAll();

			// we only need to commit if there has been any change
			if (!hasOnlyRead()) {

				// in order to make the filesystem access atomic, we
				// synchronize the commit
				synchronized (TransactionableFileManager.this) {

					// rename
					if (fWrites != null) {
						for (FOpen w : fWrites.values()) {
							// Replacements run before deletes, all inside one lock on the manager.
							Filesystem.getInstance().replace(w.tmp, w.src);
						}
					}

					// delete
					if (fDeletes != null) {
						for (File d : fDeletes.keySet()) {
							Filesystem.getInstance().delete(d);
						}
					}
				}
			}

			// clean up tmp folder
			if (tmpFolder != null) {
				// Runs for read-only transactions too, once any temp file has been created.
				Filesystem.getInstance().deleteRecursive(tmpFolder);
			}

			// Any further call on this transaction now fails in checkThread.
			transactionValidForThread.set(null);
		}

		@Override
		public void rollback() throws IOException {
			// note: the tmp folder only exists if a tmp file has been created
			checkThread();
			// Closing releases the locks; the fWrites entries this produces are never applied, and
			// the folder deletion below discards their temp files.
			closeAll();

			// clean up tmp folder
			if (tmpFolder != null) {
				Filesystem.getInstance().deleteRecursive(tmpFolder);
			}
			tmpFolder = null;
			transactionValidForThread.set(null);
		}

		private void checkThread() {
			if (transactionValidForThread.get() == null) {
				throw new TransactionFailedException(
						"the current transaction is not valid for the calling thread. You can only use a transaction from within the same. This can also happen if transaction has been already committed or rolled back.");
			}
		}

		private void closeAll() throws IOException {
			if (fOpen != null) {
				// iterate over a copy, close() removes entries from fOpen
				for (File f : new ArrayList<File>(fOpen.keySet())) {
					close(f);
				}
			}
		}

		@Override
		public int getIsolationLevel() {
			// The field is never changed, so this always returns 1.
			return isolationLevel;
		}

		/**
		 * Open files are not counted, which is why commit closes them first.
		 */
		protected boolean hasOnlyRead() {
			return (fWrites == null || fWrites.size() == 0)
					&& (fDeletes == null || fDeletes.size() == 0);
		}

	}
}
