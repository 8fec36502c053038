/*
 * Presents another data source as if a fixed root path were its top level. The constructor checks
 * that the delegate guarantees path and parent-path projections. It then builds a piped data
 * source that merges mRoot onto path fields coming in and makes outgoing path fields relative to
 * mRoot. Path-based operations (mkdir, delete, move, read, write, transaction roots and local file
 * lookup) are rewrapped so each merges mRoot onto its path arguments before calling the delegate's
 * own implementation. execute hands every transaction to that piped source, so callers only ever
 * work in sub-path coordinates.
 */
package std.datasource.implementations;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathMove;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathTransactionRoot;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.cts.Capabilities;

@Deprecated
public class VFSSubPath implements DataSource {

	private final DataSource mSubPathDelegate;
	private final Path mRoot;
	private final String mDelegateId;

	private final String mId;

	public VFSSubPath (String pId, DataSource pDelegate, Path pRoot) {
		// The capabilities are read straight from the Result, so the delegate must be able to
		// report them before any wrapping happens.
		Result<Capabilities, DSErr> dsCapabilities = DS.getCapabilities(pDelegate);
		Capabilities capabilities = dsCapabilities.get();
		// Both projections must be guaranteed, not merely optional, because the field pipes below
		// rewrite these two fields on every DTO; otherwise construction fails with
		// IllegalArgumentException.
		if ( !capabilities.hasProjection(Capabilities.AvailabilityCategory.Guaranteed, DTPath.class) ||
				!capabilities.hasProjection(Capabilities.AvailabilityCategory.Guaranteed, DTParentPath.class) ) {
			throw new IllegalArgumentException("the given datasource does not support path or parentPath: " + pDelegate);
		}

		mDelegateId = pDelegate.getId();
		mId = pId;
		mRoot = pRoot;

		PipedDataSourceBuilder pipedDataSourceBuilder = PipedDataSourceBuilder.createPipe(pDelegate);
		// The lambdas read mRoot when they run, not when they are created, which is why mRoot is
		// assigned above before the pipe is built.
		pipedDataSourceBuilder.pipeInField(DTPath.class, in -> Path.merge(mRoot, in));
		// Outgoing values are made relative to mRoot, so paths in query results match the form
		// callers passed in.
		pipedDataSourceBuilder.pipeOutField(DTPath.class, out -> out.relativeTo(mRoot));
		pipedDataSourceBuilder.pipeInField(DTParentPath.class, in -> Path.merge(mRoot, in));
		pipedDataSourceBuilder.pipeOutField(DTParentPath.class, out -> out.relativeTo(mRoot));
		pipedDataSourceBuilder.pipeAbstraction(DSPathMkDir.class, relOrig -> new DSPathMkDir() {
			@Override
			public Result<None, DSErr> createDirectory (Path pPath) {
				return relOrig.createDirectory(Path.merge(mRoot, pPath));
			}
		});
		pipedDataSourceBuilder.pipeAbstraction(DSPathDelete.class, relOrig -> new DSPathDelete() {
			@Override
			public Result<None, DSErr> delete (Path pPath) {
				return relOrig.delete(Path.merge(mRoot, pPath));
			}
		});
		pipedDataSourceBuilder.pipeAbstraction(DSPathMove.class, relOrig -> new DSPathMove() {
			@Override
			public Result<None, DSErr> move (Path src, Path dst, CopyOption... pOptions) {
				// Both source and destination are translated, so a move is expressed entirely in
				// sub-path terms and reaches the delegate as two merged paths.
				return relOrig.move(Path.merge(mRoot, src), Path.merge(mRoot, dst), pOptions);
			}
		});
		pipedDataSourceBuilder.pipeAbstraction(DSPathRead.class, relOrig -> new DSPathRead() {
			@Override
			public <Res> Result<Res, DSErr> read (Path pPath, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
				return relOrig.read(Path.merge(mRoot, pPath), consumer);
			}
		});
		pipedDataSourceBuilder.pipeAbstraction(DSPathWrite.class, relOrig -> new DSPathWrite() {
			@Override
			public <Res> Result<Res, DSErr> write (Path pPath, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> consumer) {
				return relOrig.write(Path.merge(mRoot, pPath), consumer);
			}
		});
		pipedDataSourceBuilder.pipeAbstraction(DSPathTransactionRoot.class, root -> {
			// A transaction root registered through this view is stored on the delegate under its
			// merged path, so the delegate's root checks compare like with like.
			return path -> root.addRoot(Path.merge(mRoot, path));
		});
		pipedDataSourceBuilder.pipeAbstraction(DSPathMirroredLocalFileSystem.class, pipe -> new DSPathMirroredLocalFileSystem() {
			@Override
			public Result<File, DSErr> getLocalFile (Path path) {
				return pipe.getLocalFile(Path.merge(mRoot, path));
			}
		});
		// The piped source is built once here and shared by every later execute call.
		mSubPathDelegate = pipedDataSourceBuilder.create();
	}

	public Path getRoot () {
		return mRoot;
	}

	@Override
	public String getId () {
		return mId;
	}

	@Override
	public <T> Result<T, DSErr> execute (IsolationLevel pIsolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> pTransaction) {
		return mSubPathDelegate.execute(pIsolationLevel, pTransaction);
	}
}
