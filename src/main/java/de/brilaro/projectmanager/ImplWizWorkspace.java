/*
 * Manages a workspace folder whose "wiz" subfolder holds one store per project, next to shared
 * "tmp" and "index" folders, and keeps cached index data sources in step with the projects.
 * ImplProjects opens each project as a Wiz data source backed by a shared write pool and registers
 * a commit hook so that commits call ImplIndicies.updateProject, which rebuilds every cached index
 * for that project. A project is removed by first creating a sibling "<uuid>.rm" marker folder and
 * then deleting both folders. Every lookup treats a marked project as absent, so a deletion that
 * failed part way is hidden and is retried later. ImplIndicies guards its cache map with
 * synchronized blocks, and ImplProjects reports folder changes to it through QuickRefreshCallback.
 */
package de.brilaro.projectmanager;

import com.brilaro.wiz.ArrayPoolFactory;
import com.brilaro.wiz.Compression;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.connector.datasource.WIZDataSource;

import io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Function;
import std.None;
import std.Panic;
import std.Result;
import std.concurrent.Progress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.dao.Snapshot;
import std.datasource.abstractions.ds.DSPathSubSet;
import std.datasource.abstractions.ds.DSTransactionCommitHook;

class ImplWizWorkspace implements Workspace {
	private final static String DS_ID_PRJ_DATA_NAME = "data";
	private final static String DS_ID_PRJ_TMP_NAME = "tmp";
	/**
	 * When a folder named "<uuid>.rm" exists, that project is pending removal; has, getStats, get
	 * and getProjectsFolders each check for it before looking at the project folder itself.
	 */
	private final static String SUFFIX_REMOVED = ".rm";
	private final File mDirProjects;
	private final File mDirIndex;
	private final File mDirTmp;
	private final File mDirBase;

	// reuse a pool between all projects
	private final ExecutorService mConcurrentWritePool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new ThreadFactory() {
		// The pool is created once per workspace with one thread per available processor, and
		// every opened project's Wiz options point at it, so all projects share these writer
		// threads.
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setName("ImplWizWorkspace_writeAccelerator");
			return t;
		}
	});

	/**
	 * The anonymous callback reads mIndicies only when refresh is called, not when it is created,
	 * so declaring mProjects before mIndicies is fine as long as nothing triggers a refresh during
	 * construction.
	 */
	private final ImplProjects mProjects = new ImplProjects(new QuickRefreshCallback() {
		@Override
		public void refresh(final List<File> projectsFolders) {
			mIndicies.quickRefreshIndex(projectsFolders);
		}
	});

	private final ImplIndicies mIndicies = new ImplIndicies();

	/**
	 * Creates the "wiz", "tmp" and "index" subfolders under dir and fails with IOException if any
	 * of them cannot be made and does not already exist.
	 */
	ImplWizWorkspace(File dir) throws IOException {
		mDirBase = dir;
		mDirProjects = new File(mDirBase, "wiz");
		mDirTmp = new File(mDirBase, "tmp");
		mDirIndex = new File(mDirBase, "index");
		ensureDir(mDirProjects);
		ensureDir(mDirTmp);
		ensureDir(mDirIndex);
	}

	private void ensureDir(File dir) throws IOException {
		// mkdirs returns false both on failure and when the folder already exists, so the
		// isDirectory check tells the two apart; a plain file at that path still fails.
		if (!dir.mkdirs() && !dir.isDirectory()) {
			throw new IOException("unable to access directory " + dir);
		}
	}

	File getDirIndex() {
		return mDirIndex;
	}

	File getDirProjects() {
		return mDirProjects;
	}

	@Override
	public ImplProjects getProjects() {
		return mProjects;
	}

	@Override
	public ImplIndicies getIndices() {
		return mIndicies;
	}

	public interface QuickRefreshCallback {
		void refresh(final List<File> projectsFolders);
	}

	class ImplProjects implements Workspace.Projects {
		private QuickRefreshCallback mRefreshCallback;

		ImplProjects(QuickRefreshCallback callback) {
			mRefreshCallback = callback;
		}

		@Nullable
		private TradeOff mTradeOff;

		/**
		 * The value is read only when a project is opened in get, so a change affects projects
		 * opened afterwards, not ones already open.
		 */
		@Override
		public void setTradeOff(@Nullable TradeOff tradeOff) {
			mTradeOff = tradeOff;
		}

		@Override
		public Result<Boolean, DSErr> has(String uuid) {
			File dir = new File(mDirProjects, uuid);
			// The marker takes priority, so a project whose folder still exists but has a marker
			// reports false.
			if (new File(mDirProjects, uuid + SUFFIX_REMOVED).exists()) {
				return Result.ok(false);
			}

			return Result.ok(dir.isDirectory());
		}

		/**
		 * Get some statistics about the project with the given uuid.
		 * If the project is marked as removed, ResourceNotFound is returned.
		 */
		@Override
		public Result<ProjectStats, DSErr> getStats(String uuid) {
			File dir = new File(mDirProjects, uuid);
			if (new File(mDirProjects, uuid + SUFFIX_REMOVED).exists()) {
				return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
			}

			List<File> files = Files.listRecursive(dir);

			int files_ = 0;
			long bytes = 0;
			for (File file : files) {
				// Every listed entry adds its length to bytes, but only regular files are counted,
				// so the two totals are not taken over the same set.
				bytes += file.length();
				if (file.isFile()) {
					files_++;
				}
			}

			return Result.ok(new ProjectStats(files_, bytes, dir));
		}

		List<File> getProjectsFolders() {
			File[] files = mDirProjects.listFiles();
			// listFiles returns null when the path is not a readable directory; callers then get
			// an empty list instead.
			if (files == null) {
				return new ArrayList<>();
			}
			List<File> res = new ArrayList<>(files.length);
			for (File dir : files) {
				// Skips the marker folders themselves and also any project that has a marker, so
				// only live projects are returned.
				if (dir.isDirectory() && !dir.getName().endsWith(SUFFIX_REMOVED)) {
					if (new File(dir.getParentFile(), dir.getName() + SUFFIX_REMOVED).exists()) {
						continue;
					}
					res.add(dir);
				}
			}
			return res;
		}

		@Override
		public Result<Project, DSErr> get(String uuid, List<Migration> migrations) {
			// Opens the project and reads its stored version. Any read error is treated as an
			// uninitialised project, so version 0 is written. Migrations are then applied in
			// sorted order, each one with a version above the running value. Example: stored
			// version 2 with migrations at 1, 3 and 4 runs 3 and then 4 and ends at 4. The first
			// failing migration stops the loop and its error is returned.
			Result<Project, DSErr> res = get(uuid);
			if (res.isOk()) {
				Result<Long, DSErr> projectVersion = res.get().getData().execute(DataSource.IsolationLevel.None, new Function<Result<Long, DSErr>, DataSourceTransaction>() {
					@Override
					public Result<Long, DSErr> apply(DataSourceTransaction tx) {
						return Scrapers.readProjectVersion(tx);
					}
				});

				if(projectVersion.hasErr()){
					// initialize the version
					Result<None, DSErr> run = res.get().getData().execute(DataSource.IsolationLevel.None, new Function<Result<None, DSErr>, DataSourceTransaction>() {
						@Override
						public Result<None, DSErr> apply(DataSourceTransaction tx) {
								return writeZeroVersion(tx);
						}
					});
					if(run.hasErr()){
						return Result.castErr(run);
					}
					projectVersion= Result.ok(0L);
				}


				// Sorts the caller's list in place using Migration's own ordering; the loop only
				// compares getVersion with the running value.
				Collections.sort(migrations);

				for (int i = 0; i < migrations.size(); i++) {
					Migration migration = migrations.get(i);
					if (migration.getVersion() > projectVersion.get()) {
						Result<None, DSErr> run = res.get().run(migration);
						if (run.hasErr()) {
							return Result.castErr(run);
						}

						projectVersion = Result.ok(migration.getVersion());
					}
				}
			}
			return res;
		}

		private Result writeZeroVersion(DataSourceTransaction tx) {
			return Scrapers.writeProjectVersion(tx, 0);
		}

		@Override
		public Result<Project, DSErr> get(String uuid) {
			return get(uuid, true);
		}

		@Override
		public Result<Project, DSErr> get(String uuid, boolean withIndexAndIO) {
			// A null or blank id is rejected before any path is built from it.
			if (uuid == null || uuid.trim().isEmpty()) {
				return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "the project id is invalid '" + uuid + "'"));
			}
			File dirProject = new File(mDirProjects, uuid);
			File dirProjectTmp = new File(dirProject, "prjTmp");
			File dirProjectToDel = new File(mDirProjects, uuid + SUFFIX_REMOVED);
			// A missing folder or a marked one both give ResourceNotFound; for a marked project,
			// deleting the folder and then the marker is tried again first, and failures are only
			// logged.
			if (!dirProject.exists() || dirProjectToDel.exists()) {
				if (dirProjectToDel.exists()) {
					try {
						Files.delete(dirProject);
						Files.delete(dirProjectToDel);
					} catch (IOException e) {
						LoggerFactory.getLogger(getClass()).warn("failed to delete project which is pending for removal: ", e);
					}
				}
				return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, uuid));
			}

			// Builds a per-project scratch data source as a subset of the default VFS rooted at
			// "prjTmp" inside the project folder, with id "tmp" followed by the uuid; assertOk
			// fails hard if the subset cannot be made.
			DataSource workspaceLocalDS = VFS.getDefault()
					.execute(DataSource.IsolationLevel.None, new Function<Result<DataSource, DSErr>, DataSourceTransaction>() {
						@Override
						public Result<DataSource, DSErr> apply(DataSourceTransaction tx) {
							return tmpSubset(uuid, dirProjectTmp, tx);
						}
					}).assertOk().get();

			final Options.OptionsBuilder optionsBuilder = Options.OptionsBuilder.createDefaultV1();
			optionsBuilder.setThreadPoolWrite(mConcurrentWritePool);
			optionsBuilder.setRepositoryPooling(true);

			// Without index and I/O the project opens without an array pool and keeps its master
			// index on disk.
			if (!withIndexAndIO) {
				optionsBuilder.setArrayPool(ArrayPoolFactory.noPool());
				optionsBuilder.setMasterIndexMode(Options.DataAccessMode.ON_DISK);
			}

			// A null trade-off leaves the default compression; an enum value not listed here
			// raises Panic.
			if (mTradeOff != null) {
				switch (mTradeOff) {
					case LessProjectSize:
						optionsBuilder.setCompression(Compression.AutoGZIP);
						break;
					case MoreSpeed:
						optionsBuilder.setCompression(Compression.None);
						break;
					default:
						throw new Panic();
				}
			}
			Result<WIZDataSource, DSErr> dprj = WIZDataSource.createOrOpen(DS_ID_PRJ_DATA_NAME + uuid, optionsBuilder.create(), dirProject, "master");

			if (dprj.isOk()) {
				Project p = Project.create(uuid, dprj.get(), workspaceLocalDS);
				// If the commit hook cannot be added, the error is only logged and the project is
				// still returned, just without index updates on commit.
				p.getData().execute(DataSource.IsolationLevel.None, new Function<Result<None, DSErr>, DataSourceTransaction>() {
					@Override
					public Result<None, DSErr> apply(DataSourceTransaction tx) {
						return tx.getAbstraction(DSTransactionCommitHook.class).ifOk(new Function<Result<None, DSErr>, DSTransactionCommitHook>() {
							@Override
							public Result<None, DSErr> apply(DSTransactionCommitHook hook) {
								return hook.add(new DSTransactionCommitHook.CommitHook() {
									@Override
									public void onCommit(Snapshot snapshot) {
										getIndices().updateProject(p);
									}
								});
							}
						});
					}
				}).logErr();


				return Result.ok(p);
			}

			return Result.castErr(dprj);
		}

		private Result tmpSubset(final String uuid, final File dirProjectTmp, final DataSourceTransaction tx) {
			return tx.getAbstraction(DSPathSubSet.class).ifOk(new Function<Result<DataSource, DSErr>, DSPathSubSet>() {
				@Override
				public Result<DataSource, DSErr> apply(DSPathSubSet abstration) {
					return abstration.subset(DS_ID_PRJ_TMP_NAME + uuid, Path.fromFile(dirProjectTmp));
				}
			});
		}

		@Override
		public Result<Project, DSErr> create() {
			File dir = null;
			// Draws random UUIDs until one names a folder that does not exist yet.
			while (true) {
				dir = new File(mDirProjects, UUID.randomUUID().toString());
				if (!dir.exists()) {
					break;
				}
			}

			// The exists check also accepts the case where the folder appeared between the check
			// above and mkdirs.
			if (dir.mkdirs() || dir.exists()) {
				return get(dir.getName());
			}

			return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "cannot create " + dir));
		}

		@Override
		public Result<Project, DSErr> create(final Project toClone, final Progress<Float> progress) {
			// Makes an empty project and then copies the whole tree from the source root to the
			// new root inside two nested transactions with Best isolation, the source one outside.
			// The new project is returned only if the copy succeeds; progress may be null when
			// called through create(toClone).
			Result<Project, DSErr> p = create();
			return p.ifOk(new Function<Result<Project, DSErr>, Project>() {
				@Override
				public Result<Project, DSErr> apply(final Project newPrj) {
					Result<Long, DSErr> cpy = toClone.getData().execute(DataSource.IsolationLevel.Best, new Function<Result<Long, DSErr>, DataSourceTransaction>() {
						@Override
						public Result<Long, DSErr> apply(final DataSourceTransaction source) {
							return newPrj.getData().execute(DataSource.IsolationLevel.Best, new Function<Result<Long, DSErr>, DataSourceTransaction>() {
								@Override
								public Result<Long, DSErr> apply(DataSourceTransaction sink) {
									return DS.copyDirectory(source, Path.getRoot(), sink, Path.getRoot(), progress);
								}
							});
						}
					});

					return cpy.ifOk(new Function<Result<Project, DSErr>, Long>() {
						@Override
						public Result<Project, DSErr> apply(Long copied) {
							return Result.ok(newPrj);
						}
					});
				}
			});

		}

		@Override
		public Result<Project, DSErr> create(final Project toClone) {
			return create(toClone, null);
		}

		@Override
		public Result<None, DSErr> remove(String uuid) {
			// An unknown id returns none. Otherwise the steps run in this order: force-close,
			// marker, index entries, project folder, marker. If a delete throws, the marker stays
			// and later lookups treat the project as gone and retry the deletion.
			File f = new File(mDirProjects, uuid);
			if (f.exists()) {
				// first: force-close the project's data source
				try {
					Wiz.forceClose(f);
				} catch (IOException e) {
					LoggerFactory.getLogger(getClass()).warn("failed to forceClose {} -> {}", f, e);
				}

				// then mark the folder as removed
				File toDel = new File(mDirProjects, uuid + SUFFIX_REMOVED);
				// If the marker cannot be made, PermissionDenied is returned before the index or
				// any files are touched.
				if (!toDel.mkdirs() && !toDel.exists()) {
					return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "failed to mark as deleted " + toDel));
				}


				// then try to delete it in a rec fashion
				try {
					List<String> ids = new ArrayList<>();
					ids.add(uuid);
					mIndicies.deleteIdsFromIndex(ids);
					Files.delete(f);
					Files.delete(toDel);
				} catch (IOException e) {
					LoggerFactory.getLogger(getClass()).warn("failed to delete project which is pending for removal: ", e);
				}

			}
			return Result.none();
		}

		@Override
		public Result<None, DSErr> clear() {
			// Works over a snapshot of the live project folders. Unlike remove, it neither
			// force-closes projects nor removes their index entries one by one; a single quick
			// refresh with the remaining folders follows instead. A marker failure returns at once
			// and leaves later projects untouched.
			for (File f : getProjectsFolders()) {
				String uuid = f.getName();
				// then mark the folder as removed
				File toDel = new File(mDirProjects, uuid + SUFFIX_REMOVED);
				if (!toDel.mkdirs() && !toDel.exists()) {
					return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "failed to mark as deleted " + toDel));
				}


				// then try to delete it in a rec fashion
				try {
					Files.delete(f);
					Files.delete(toDel);
				} catch (IOException e) {
					LoggerFactory.getLogger(getClass()).warn("failed to delete project which is pending for removal: ", e);
				}

			}

			// refresh the indices for the projects that are still left
			mRefreshCallback.refresh(getProjectsFolders());

			return Result.none();
		}

		@Override
		public Result<None, DSErr> updateIndex(String uuid) {
			// The project is opened only to rebuild the indices, and the finally block destroys it
			// even when updateProject throws.
			Result<Project, DSErr> project = get(uuid);
			if (project.isOk()) {
				try {
					return mIndicies.updateProject(project.get());
				} finally {
					project.get().destroy();
				}
			}

			return Result.castErr(project);
		}
	}


	class ImplIndicies implements Workspace.Indices {
		/**
		 * Maps an index definition id to its index data source; every access is synchronized on
		 * the map itself.
		 */
		private final Map<String, ImplIndexDatasource> mCache = new HashMap<>();

		@Override
		public Result<DataSource, DSErr> get(final WorkspaceIndexBuilder.WorkspaceIndexDefinition def, final Progress<Float> progress) {
			// Holding the lock while refresh runs makes concurrent callers for any definition
			// wait. A new index is cached only if its refresh succeeds, so a failed one is built
			// again on the next call.
			synchronized (mCache) {
				ImplIndexDatasource ds = mCache.get(def.getId());
				if (ds != null) {
					return Result.ok(ds);
				}

				ImplIndexDatasource myDS = new ImplIndexDatasource(ImplWizWorkspace.this, def);

				return myDS.refresh().ifOk(new Function<Result<DataSource, DSErr>, ImplIndexDatasource>() {
					@Override
					public Result<DataSource, DSErr> apply(ImplIndexDatasource ds) {
						mCache.put(def.getId(), ds);
						return Result.ok(ds);
					}
				});
			}

		}


		/**
		 * Will rebuild all cached indicies for the given project, in case the project was modified or just loaded.
		 */
		Result<None, DSErr> updateProject(Project project) {
			// Returns none whatever rebuild produces for each cached index.
			synchronized (mCache) {
				for (ImplIndexDatasource indexDS : mCache.values()) {
					indexDS.rebuild(project);
				}
			}
			return Result.none();
		}

		/**
		 * Will refresh the parts of the indicies of  a bunch of projects.
		 */
		Result<None, DSErr> quickRefreshIndex(final List<File> projectsFolders) {
			synchronized (mCache) {
				for (ImplIndexDatasource indexDS : mCache.values()) {
					// Asks each cached index to refresh only the given project folders, passing
					// false as the second flag.
					indexDS.selectiveRefresh(projectsFolders, false);
				}
			}
			return Result.none();
		}

		Result<None, DSErr> deleteIdsFromIndex(final List<String> ids) {
			synchronized (mCache) {
				for (ImplIndexDatasource indexDS : mCache.values()) {
					indexDS.deleteIdsFromIndex(ids);
				}
			}
			return Result.none();
		}


		@Override
		public Result<DataSource, DSErr> get(final WorkspaceIndexBuilder.WorkspaceIndexDefinition def) {
			// Supplies a progress sink that drops updates and never reports an interruption.
			return get(def, new Progress<Float>() {
				@Override
				public void publishProgress(Float aFloat) {

				}

				@Override
				public boolean isInterrupted() {
					return false;
				}
			});
		}


		@Override
		public void clear(final CacheLevel cacheLevel) {
			// MEMORY drops all cached index data sources, so the next get builds and refreshes
			// them again; ONDISK and any other value end in Panic.
			switch (cacheLevel) {
				case MEMORY:
					synchronized (mCache) {
						mCache.clear();
					}
					return;
				case ONDISK:
					throw new Panic("not yet implemented");

			}

			throw new Panic();

		}
	}
}
