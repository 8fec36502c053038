/*
 * Exposes a vfs FileSystem as a data source. The constructor fixes the declared capabilities once.
 * Each call to execute hands the caller a fresh FileSystemTransaction, which reaches back here for
 * the shared FileSystem, the id, the optional Android context and the capabilities. The static
 * helpers auto and parse are shared with the transaction and iterator classes: auto turns vfs
 * exceptions into DSErr values, and parse turns joined path strings back into Path objects.
 */
package de.brilaro.go.datasource;

import android.content.Context;

import androidx.annotation.Nullable;

import de.brilaro.cewe.vfs.FileSystem;
import de.brilaro.cewe.vfs.Vfs;

import std.Function;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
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
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdCreate;
import std.datasource.abstractions.ds.DSIdDelete;
import std.datasource.abstractions.ds.DSIdMkDir;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathId;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathMove;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathTransactionRoot;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.abstractions.ds.DSPathWriteFSync;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.Capabilities.Cap;
import std.datasource.cts.Capabilities.CapabilitiesBuilder;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;

/**
 * A file system data source backed by a de.brilaro.cewe.vfs.FileSystem.
 */
public class FileSystemDataSource implements DataSource, DSRemote {
	/**
	 * Optional Android context, read directly by transactions and passed into every DTOIterator
	 * they build; it stays null until setContext is called and may be set back to null at any
	 * time.
	 */
	@Nullable Context context;
	private final Capabilities capabilities;
	/**
	 * A single FileSystem instance shared by every transaction of this source, so closing it
	 * through one transaction's destroy affects all the others.
	 */
	private final FileSystem fileSystem;
	/**
	 * Returned by getId and handed to every DTOIterator as the owning source's identifier.
	 */
	private final String id;


	public FileSystemDataSource(FileSystem fileSystem, String id) {
		this.fileSystem = fileSystem;
		this.id = id;
		// Built once and never replaced; getCapabilities here and in every transaction returns
		// this same object. None is the only guaranteed isolation level, while Serializable is
		// declared optional.
		this.capabilities = CapabilitiesBuilder.declare()
				.addQuery(Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
				.addQuery(Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
				.addQuery(Cap.guaranteed(Queries.getMaster(QueryByFilterPath.class)))
				.addQuery(Cap.guaranteed(Queries.getMaster(QueryByFilterPathChildren.class)))
				.addIsolation(Cap.guaranteed(IsolationLevel.None))
				.addIsolation(Cap.optional(IsolationLevel.Serializable, "only if you have configured a transaction root and your transaction is within that root"))
				.addAbstraction(Cap.guaranteed(DSPathRead.class))
				.addAbstraction(Cap.guaranteed(DSPathMkDir.class))
				.addAbstraction(Cap.guaranteed(DSPathDelete.class))
				.addAbstraction(Cap.guaranteed(DSPathMove.class))
				.addAbstraction(Cap.guaranteed(DSPathId.class))
				.addAbstraction(Cap.guaranteed(DSPathWrite.class))
				.addAbstraction(Cap.guaranteed(DSPathWriteFSync.class))
				.addAbstraction(Cap.guaranteed(DSPathTransactionRoot.class))
				.addAbstraction(Cap.guaranteed(DSIdCreate.class))
				.addAbstraction(Cap.guaranteed(DSIdRead.class))
				.addAbstraction(Cap.guaranteed(DSIdWrite.class))
				.addAbstraction(Cap.guaranteed(DSIdDelete.class))
				.addAbstraction(Cap.guaranteed(DSIdMkDir.class))
				.addAbstraction(Cap.guaranteed(DSRemote.class))
				.addAbstraction(Cap.guaranteed(DSImageThumbnails.class))
				.addProjection(Cap.guaranteed(DTId.class))
				.addProjection(Cap.guaranteed(DTParentId.class))
				.addProjection(Cap.guaranteed(DTPath.class))
				.addProjection(Cap.guaranteed(DTParentPath.class))
				.addProjection(Cap.guaranteed(DTLastMod.class))
				.addProjection(Cap.guaranteed(DTEntryType.class))
				.addProjection(Cap.guaranteed(DTRevision.class))
				.addProjection(Cap.guaranteed(DTDisplayName.class))
				.addProjection(Cap.guaranteed(DTLocalFile.class))
				.addProjection(Cap.guaranteed(DTBlobSize.class)).create();
	}

	public void setContext(@Nullable Context context) {
		this.context = context;
	}

	@Override public String getId() {
		return id;
	}

	/**
	 * The requested isolation level is not read here: every call creates a new transaction bound
	 * to this source and returns whatever the runnable returns, with no commit or rollback step
	 * around it.
	 */
	@Override public <T> Result<T, DSErr> execute(IsolationLevel level, Function<Result<T, DSErr>, DataSourceTransaction> runnable) {
		FileSystemTransaction transaction = new FileSystemTransaction(this);

		return runnable.apply(transaction);
	}


	/**
	 * Returns the raw vfs access which is currently configured as the parent filesystem for this transaction.
	 *
	 * @return the actual vfs filesystem implementation.
	 */
	public FileSystem getFileSystem() {
		return fileSystem;
	}

	public Capabilities getCapabilities() {
		return capabilities;
	}

	/**
	 * Transactions and PagedEntryIterator route every caught exception through this method, so a
	 * failed authentication is reported as AuthenticationDenied everywhere; all other codes fall
	 * back to DSErr.auto.
	 */
	public static DSErr auto(Exception e) {
		// vfs error code 253 signals a failed authentication
		if ((int) Vfs.getErrCode(e) == 253) {
			return new DSErr(DSErr.DSErrType.AuthenticationDenied, e);
		}
		return DSErr.auto(e);
	}

	static Path parse(String s) {
		// Checked before Path.parse so that both spellings of the root map to Path.getRoot()
		// without depending on the parser.
		if (s.isEmpty() || s.equals("/")) {
			return Path.getRoot();
		}
		Optional<Path> opt = Path.parse(s);
		if (opt.isPresent()) {
			return opt.get();
		}
		// A string the parser rejects is thrown unchecked instead of being returned as a DSErr;
		// getLocalPathChildren calls this inside its try block, so there the exception is still
		// caught and mapped by auto.
		throw new RuntimeException("unsupported path format: " + s);
	}
}
