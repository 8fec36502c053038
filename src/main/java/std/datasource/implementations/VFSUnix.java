/*
 * Stores and reads entries on the local file system and exposes them as a data source. execute
 * sends None and Default isolation to one shared transaction object and Serializable to a separate
 * transaction handler; any other level is answered with an error. The static helpers do the actual
 * file work and turn java.io outcomes into Result/DSErr values. Those helpers are recursive
 * delete, mkdirs, read, a rename-based move, and a write that syncs a temporary file and renames
 * it over the target. Registered callbacks and transaction roots sit in concurrent lists that the
 * transaction objects reach through the instance they are given. FileAdapter converts a File into
 * a DTO with path, ids, type, timestamps, size and a revision string.
 */
package std.datasource.implementations;

import io.Streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdCreate;
import std.datasource.abstractions.ds.DSIdDelete;
import std.datasource.abstractions.ds.DSIdMkDir;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathId;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathMove;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathTransactionRoot;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.abstractions.ds.DSPathWriteFSync;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;

/**
 * Local filesystem with support for transactions and streaming, using
 * a copy on write protocol for existing files.
 * <p>
 * New files are written to a temporary file and renamed into place.
 * Only existing files have to be backed up.
 */
public class VFSUnix implements DataSource {

	/**
	 * Also used as the source id in the error values the static helpers build.
	 */
	public final static String ID = "local-fs";
	/**
	 * When true, write commits by renaming the synced temp file over the target, first moving any
	 * existing target aside under a backup name.
	 */
	private final static boolean COW_SINGLE_FILE = true;
	/**
	 * When true, streams passed to consumers ignore close(), so the helpers themselves decide when
	 * the real stream is flushed, synced and closed.
	 */
	private final static boolean PROTECT_STREAM_CLOSE = true;
	/**
	 * A copy-on-write list lets callbacks be added or removed while other threads iterate it,
	 * without locking.
	 */
	private final List<VFSUnixCallback>  mCallbacks = new CopyOnWriteArrayList<>();
	private final VFSUnixNoneVFSTransaction mNoneTransaction;
	private final VFSUnixSerializableVFSTransaction mSerializableTransaction;
	/**
	 * Per the declared capabilities, Serializable isolation only applies to transactions that lie
	 * within one of these roots.
	 */
	protected final List<Path> mTransactionsRoots;
	private final Capabilities mCapabilities;

	public VFSUnix (IProviderLocalChildren pProviderChildren) {
		// Both transaction objects receive this instance, which is how they reach the callbacks
		// and transaction roots.
		mNoneTransaction = new VFSUnixNoneVFSTransaction(this, pProviderChildren);
		mSerializableTransaction = new VFSUnixSerializableVFSTransaction(this);
		mTransactionsRoots = new CopyOnWriteArrayList<>();
		// Declared once and never rebuilt. Serializable is listed as optional, with its condition,
		// while None is guaranteed.
		mCapabilities = Capabilities.CapabilitiesBuilder.declare()
		                                                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
		                                                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
		                                                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPath.class)))
		                                                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPathChildren.class)))
		                                                .addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.None))
		                                                .addIsolation(Capabilities.Cap.optional(IsolationLevel.Serializable, "only if you have configured a transaction root and your transaction is within that root"))
		                                                .addAbstraction(Capabilities.Cap.guaranteed(DSPathRead.class))
		                                                .addAbstraction(Capabilities.Cap.guaranteed(DSPathMkDir.class))
		                                                .addAbstraction(Capabilities.Cap.guaranteed(DSPathDelete.class))
		                                                .addAbstraction(Capabilities.Cap.guaranteed(DSPathMove.class))
		                                                .addAbstraction(Capabilities.Cap.guaranteed(DSPathId.class))
		                                                .addAbstraction(Capabilities.Cap.guaranteed(DSPathWrite.class))
		                                                .addAbstraction(Capabilities.Cap.guaranteed(DSPathWriteFSync.class))
		                                                .addAbstraction(Capabilities.Cap.guaranteed(DSPathTransactionRoot.class))
		                                                .addAbstraction(Capabilities.Cap.guaranteed(DSIdCreate.class))
		                                                .addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
		                                                .addAbstraction(Capabilities.Cap.guaranteed(DSIdWrite.class))
		                                                .addAbstraction(Capabilities.Cap.guaranteed(DSIdDelete.class))
		                                                .addAbstraction(Capabilities.Cap.guaranteed(DSIdMkDir.class))
		                                                .addProjection(Capabilities.Cap.guaranteed(DTId.class))
		                                                .addProjection(Capabilities.Cap.guaranteed(DTParentId.class))
		                                                .addProjection(Capabilities.Cap.guaranteed(DTPath.class))
		                                                .addProjection(Capabilities.Cap.guaranteed(DTParentPath.class))
		                                                .addProjection(Capabilities.Cap.guaranteed(DTLastMod.class))
		                                                .addProjection(Capabilities.Cap.guaranteed(DTEntryType.class))
		                                                .addProjection(Capabilities.Cap.guaranteed(DTRevision.class))
		                                                .addProjection(Capabilities.Cap.guaranteed(DTDisplayName.class))
		                                                .addProjection(Capabilities.Cap.guaranteed(DTLocalFile.class))
		                                                .addProjection(Capabilities.Cap.guaranteed(DTBlobSize.class))
		                                                .create();
	}

	public VFSUnix () {
		this(new ProviderLocalChildrenVFSUnix());
	}

	List<VFSUnixCallback> getCallbacks () {
		return mCallbacks;
	}

	public void addCallback (VFSUnixCallback pCallback) {
		mCallbacks.add(pCallback);
	}

	public void removeCallback (VFSUnixCallback pCallback) {
		mCallbacks.remove(pCallback);
	}

	/**
	 * Walks from the file up through getParentFile and prepends each non-empty name, so the parts
	 * end up ordered from the root down. For /home/u/x.txt the unnamed root is skipped, giving
	 * "home","u","x.txt". A file with no named parts yields an empty Id. Relative files are not
	 * resolved against the working directory.
	 */
	public static Id createFromFile (String pSrcId, File pFile) {
		List<String> names = new LinkedList<>();
		File next = pFile;
		while ( next != null ) {
			if ( next.getName().length() > 0 ) {
				names.add(0, next.getName());
			}
			next = next.getParentFile();
		}
		if ( names.size() == 0 ) {
			return Id.createEmpty(pSrcId);
		} else {
			// Copies the list into an array for Id.create.
			String[] parts = new String[names.size()];
			for ( int i = 0; i < names.size(); i++ ) {
				parts[i] = names.get(i);
			}
			return Id.create(pSrcId, parts);
		}
	}

	/**
	 * A missing file counts as success. Directories are emptied recursively before their own
	 * delete, and the results of the child deletes are ignored. Any failure below surfaces because
	 * the final exists check then reports the parent as ResourceLocked.
	 */
	public static Result<None, DSErr> delete (File pFile) {
		if ( !pFile.exists() ) {
			return Result.none();
		} else {
			if ( pFile.isDirectory() ) {
				File[] files = pFile.listFiles();
				if ( files != null ) {
					for ( File elem : files ) {
						delete(elem);
					}
				}
				pFile.delete();
			} else {
				pFile.delete();
			}
			if ( pFile.exists() ) {
				return Result.err(new DSErr(DSErr.DSErrType.ResourceLocked, "unable to delete " + pFile));
			}
			return Result.none();
		}
	}

	/**
	 * An existing directory is accepted as is. Anything else at the path, such as a regular file,
	 * is deleted first, then the directory chain is created. Failing to remove is reported as
	 * ResourceLocked, and failing to create as PermissionDenied.
	 */
	public static Result<None, DSErr> mkdirs (File pFile) {
		if ( pFile.isDirectory() ) {
			return Result.none();
		} else {
			pFile.delete();
			if ( pFile.exists() ) {
				return Result.err(new DSErr(DSErr.DSErrType.ResourceLocked, "unable to delete " + pFile));
			}
			pFile.mkdirs();
			if ( !pFile.exists() ) {
				return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "unable to create " + pFile));
			}
			return Result.none();
		}
	}

	private static InputStream protect (InputStream pStream) {
		if ( PROTECT_STREAM_CLOSE ) {
			return new Streams.DelegatedInputStream(pStream) {
				@Override
				public void close () throws IOException {
					// left empty
				}
			};
		}
		return pStream;
	}

	private static OutputStream protect (OutputStream pStream) {
		if ( PROTECT_STREAM_CLOSE ) {
			return new Streams.DelegatedOutputStream(pStream) {
				@Override
				public void close () throws IOException {
					// left empty
				}
			};
		}
		return pStream;
	}

	/**
	 * A directory sitting at the target is removed first, with its result ignored, and missing
	 * parents are created. Data goes to a random-UUID file in the same directory, so the final
	 * rename stays within one directory.
	 */
	public static <Res> Result<Res, DSErr> write (File pFile, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> pConsumer) {
		if ( pFile.isDirectory() ) {
			delete(pFile);
		}
		File parentFile = pFile.getParentFile();
		if ( !parentFile.exists() ) {
			parentFile.mkdirs();
		}

		File tmp = new File(parentFile, UUID.randomUUID().toString());
		try {
			FileOutputStream out = new FileOutputStream(tmp);
			try {
				Result<Res, DSErr> res = pConsumer.apply(protect(out));
				out.flush();
				// Syncing before the rename means the file that takes the target's name already
				// has its bytes on disk.
				out.getFD().sync();
				out.close();
				if ( COW_SINGLE_FILE ) {
					File backup = new File(parentFile, UUID.randomUUID().toString());
					boolean fileExisted = pFile.exists();
					if ( fileExisted && !pFile.renameTo(backup) ) {
						// reverting not possible: ignore state
						return Result.err(DSErr.channelIoErrOther("COW: unable pseudo-delete dst: " + pFile + "->" + backup, ID, Path.fromFile(pFile)));
					}
					// If the temp cannot take the target's name, the temp is removed and the
					// backup is renamed back, so the previous content returns under its own name.
					if ( !tmp.renameTo(pFile) ) {
						// revert
						tmp.delete();
						backup.renameTo(pFile);
						return Result.err(DSErr.channelIoErrOther("COW: unable to complete: " + tmp + "->" + pFile, ID, Path.fromFile(pFile)));
					}
					// The old content is discarded only after the new file is in place.
					backup.delete(); // ok if this fails
				}
				return res;
			} catch ( IOException e ) {
				try {
					out.close();
				} catch ( IOException ignored ) {
					// the consumer's error is reported instead
				}
				tmp.delete();
				return Result.err(DSErr.channelIoErr("the consumer failed to apply", e, ID, Path.fromFile(pFile)));
			}
		} catch ( IOException e ) {
			tmp.delete();
			return Result.err(DS.mapDSErr(e, "failed to write data: " + pFile, ID, Path.fromFile(pFile)));
		}
	}

	/**
	 * Only regular files are readable. The consumer gets a close-proof view, and the finally block
	 * closes the real stream; an IOException from that close lands in the outer catch and replaces
	 * the consumer's result.
	 */
	public static <Res> Result<Res, DSErr> read (File pFile, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> pConsumer) {
		if ( !pFile.isFile() ) {
			return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "not a file: " + pFile.toString()));
		}
		try {
			FileInputStream input = new FileInputStream(pFile);
			try {
				return pConsumer.apply(protect(input));
			} catch ( IOException e ) {
				return Result.err(DSErr.channelIoErr("the consumer failed to apply", e, ID, Path.fromFile(pFile)));
			} finally {
				input.close();
			}
		} catch ( IOException e ) {
			return Result.err(DS.mapDSErr(e, "failed to read data: " + pFile.getAbsolutePath(), ID, Path.fromFile(pFile)));
		}
	}

	/**
	 * A single File.renameTo; any failure is reported as PermissionDenied whatever its cause.
	 */
	public static Result<None, DSErr> move (File pSrc, File pDest, DSPathMove.CopyOption... pOptions) {
		if ( pSrc.renameTo(pDest) ) {
			return Result.none();
		}
		return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied,
		                            "unable to rename/move " + pSrc.toPath().toString() + " to " + pDest.toPath().toString()));
	}

	public static Path createFromFile (File pFile) {
		// Builds the Id with the fixed source id "none" and keeps only its path.
		return createFromFile("none", pFile).toPath();
	}

	Capabilities getCapabilities () {
		return mCapabilities;
	}

	@Override
	public <T> Result<T, DSErr> execute (IsolationLevel pIsolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> pTransaction) {
		if ( pIsolationLevel == IsolationLevel.None ) {
			return pTransaction.apply(mNoneTransaction);
		} else if ( pIsolationLevel == IsolationLevel.Serializable ) {
			return mSerializableTransaction.execute(pTransaction);
		} else if ( pIsolationLevel == IsolationLevel.Default ) {
			return pTransaction.apply(mNoneTransaction);
		} else {
			return Result.err(DSErr.invalidIsolationLevel(pIsolationLevel));
		}
	}

	@Override
	public String getId () {
		return ID;
	}

	/**
	 * Hooks keyed by the affected path, fired after a delete, write or read.
	 */
	public interface VFSUnixCallback {
		void onAfterDelete (Path pPath);

		void onAfterWrite (Path pPath);

		void onAfterRead (Path pPath);
	}

	/**
	 * Synchronous FS adapter
	 */
	static class FileAdapter {

		private final DTO mDTO;

		/**
		 * The path must have a parent, because getParent().get() is called directly; for example,
		 * a file whose Id has no name parts fails here.
		 */
		public FileAdapter (DataSource src, File pFile) {
			Path path = VFSUnix.createFromFile(src.getId(), pFile).toPath();
			DTOBuilder DTOBuilder = DTO.define(src.getId());
			DTOBuilder.put(DTPath.class, new DTPath(path));
			DTOBuilder.put(DTParentPath.class, new DTParentPath(path.getParent().get()));
			DTOBuilder.put(DTParentId.class, new DTParentId(Id.create(src.getId(), path.getParent().get())));
			DTOBuilder.put(DTLocalFile.class, new DTLocalFile(pFile));
			DTOBuilder.put(DTEntryType.class, DTEntryType.fromFile(pFile));
			DTOBuilder.put(DTLastMod.class, new DTLastMod(pFile.lastModified()));
			DTOBuilder.put(DTId.class, new DTId(Id.create(src.getId(), path)));
			DTOBuilder.put(DTDisplayName.class, new DTDisplayName(pFile.getName()));
			DTOBuilder.put(DTBlobSize.class, new DTBlobSize(pFile.length()));
			// The revision folds each 64-bit value by XOR-ing in its upper half, combines them as
			// mtime*31+length, and hex-encodes the result. For example, mtime 0 and length 10 give
			// 10, which is "a", and mtime 1 and length 0 give 31, which is "1f". A change in
			// either value usually changes the revision.
			long lastModified = pFile.lastModified();
			long length = pFile.length();
			DTOBuilder.put(DTRevision.class, new DTRevision(Long.toHexString(
					(lastModified ^ (lastModified >>> 32)) * 31L + (length ^ (length >>> 32))
			)));
			mDTO = DTOBuilder.create();
		}

		DTO getDTO () {
			return mDTO;
		}
	}

}
