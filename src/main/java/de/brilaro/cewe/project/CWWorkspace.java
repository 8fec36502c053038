package de.brilaro.cewe.project;

import com.brilaro.wiz.Archive;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.cewe.ppm.migration.common.Migrate_RewriteUrisInVideoProperties;
import de.brilaro.cewe.ppm.migration.common.Migrate_RewriteVirtualFileSystemToDataSource;
import de.brilaro.cewe.project.mps2014.MPS_2014;
import de.brilaro.cewe.project.mps2016.MPS_2016;
import de.brilaro.cewe.project.mps2x.MPS_2x;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.Project;
import de.brilaro.projectmanager.ProjectProcessor;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.projectmanager.Workspace;
import de.brilaro.projectmanager.WorkspaceIndexBuilder;
import de.brilaro.projectmanager.Workspaces;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.zip64.DataSourceZip64;

import io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import javax.annotation.Nullable;

import net.lingala.zip4j.exception.ZipException;

import org.slf4j.LoggerFactory;

import std.ExceptionalFunction;
import std.None;
import std.Optional;
import std.Panic;
import std.RefInt;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Progress;
import std.concurrent.Task;
import std.concurrent.TaskWithProgress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathSubSet;
import std.datasource.abstractions.ds.DSTransactionTime;

/**
 * A workspace wraps the WizWorkspace and extends it with Meta-Data aware business features and Indices.
 */
public final class CWWorkspace {

	private static final int INDEX_VERSION = 1;

	public static final class MigrationException extends Exception {

		public MigrationException() {
			//empty ctor
		}

		public MigrationException(Throwable cause) {
			super(cause);
		}

		public MigrationException(String message) {
			super(message);
		}

		public MigrationException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Thrown if a project cannot be importet because the ProjectModelType is not supported/enabled.
	 */
	public class UnsupportedProjectTypeException extends Exception {

		public UnsupportedProjectTypeException() {
			//empty ctor
		}

		public UnsupportedProjectTypeException(String message) {
			super(message);
		}

		public UnsupportedProjectTypeException(String message, Throwable cause) {
			super(message, cause);
		}

		public UnsupportedProjectTypeException(Throwable cause) {
			super(cause);
		}

		public UnsupportedProjectTypeException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
			super(message, cause, enableSuppression, writableStackTrace);
		}
	}


	private DataSource mPoolCache;


	/**
	 * the data ds of a project
	 */
	final String DS_ID_PRJ_DATA_NAME = "data";

	// migrates projects during the import which have not been saved often
	private int mMaxRevisionsToMigrate = 5;

	/**
	 * root folder of the cw photoworld workspace
	 */
	private final File mRoot;
	private final File mImport;
	private final File mTmp;
	private final File mLegacy;
	private final Workspace mWorkspace;
	private final WorkspaceIndexBuilder.WorkspaceIndexDefinition mDefaultIndex;

	private Map<String, Class<? extends CWProject<?>>> mModelTypes;
	private Executor mAsyncExecutor;
	/**
	 * Pool which contains global data sources available for all projects
	 */
	private DataSourcePool mGlobalPool;
	private CWResources mCWResources;
	private String mDeviceId;

	private CWWorkspace(File root, Workspace workspace, CWResources resources, DataSourcePool globalPool, String deviceId) {
		mRoot = root;
		mImport = new File(mRoot, "import");
		mTmp = new File(mRoot, "tmp");
		mLegacy = new File(mRoot, "legacy");
		mWorkspace = workspace;
		// The default index is the one defined for mps-1. Both getIndex and getIndexAsync resolve
		// it.
		mDefaultIndex = CWProjectIndex.getDefaultIndex("mps-1");
		mModelTypes = new HashMap<>();
		mAsyncExecutor = Exec.inLimitedBackground();
		mGlobalPool = globalPool;
		mCWResources = resources;
		mDeviceId = deviceId;
		// The legacy, tmp and import folders are created on construction. A failure throws Panic
		// out of open() instead of returning an error Result.
		try {
			Files.mkdirs(mLegacy);
			Files.mkdirs(mTmp);
			Files.mkdirs(mImport);
		} catch (IOException ex) {
			throw new Panic(ex);
		}
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	/**
	 * Returns all resources which are available for a project
	 * @return may be null, if never explicitly initialized.
	 */
	public CWResources getCWResources() {
		return mCWResources;
	}

	public void setCWResources(CWResources resources) {
		mCWResources = resources;
	}

	Executor getAsyncExecutor(){
		return mAsyncExecutor;
	}

	public void setGlobalPool(DataSourcePool globalPool){
		mGlobalPool = globalPool;
	}

	/**
	 * return the global datasource pool which contains sources available for all projects
	 * @return
	 */
	public DataSourcePool getGlobalPool(){
		return mGlobalPool;
	}

	public void setDataSourcePoolCache(DataSource cache){
		mPoolCache = cache;
	}

	/**
	 * Opens the workspace located in the given root directory.
	 *
	 * @param root the root directory of the workspace.
	 * @param resources
	 * @param globalPool the pool of resources which will be included in all projects during the lifetime of the workspace
	 * @param deviceId this device's id
	 * @return the opened workspace
	 */
	public static Result<CWWorkspace, DSErr> open(File root, CWResources resources, DataSourcePool globalPool, String deviceId) {
		return Workspaces.fromDirectory(root).ifOk(workspace -> Result.ok(new CWWorkspace(root, workspace, resources, globalPool, deviceId)));
	}

	/**
	 * The default index contains all available Projects and builds them if
	 * necessary.
	 *
	 * @return an Task which refers to the default index.
	 */
	public TaskWithProgress<DataSource, Float> getIndexAsync() {
		return TaskWithProgress.create(mAsyncExecutor, Float.class, (context) -> {
			return mWorkspace.getIndices().get(mDefaultIndex, context);
		});
	}

	/**
	 * Returns a datasource which virtually contains a directory for each
	 * available project and meta-data which this workspace can use.
	 *
	 * @return a Datasource which refers to the default index.
	 */
	public Result<DataSource, DSErr> getIndex() {
		return mWorkspace.getIndices().get(mDefaultIndex);
	}


	public void addProjectModelKinds(Class<? extends CWProject<?>>... types) {
		Map<String, Class<? extends CWProject<?>>> map = new HashMap<>();
		for (Class<? extends CWProject<?>> c : types) {
			// Each class is instantiated once here, and mModelTypes is replaced as a whole, not
			// extended. A later call drops the kinds that were registered earlier.
			CWProject<?> p = newInstance(c);
			map.put(p.getProjectModelKind(), c);
		}
		mModelTypes = map;

		// check if each type is enumerated
		for (Class<? extends CWProject<?>> cwType : types) {
			String id;
			try {
				// This second instantiation uses plain reflection and skips onPreCreate. A type
				// whose kind cannot be read this way is not checked against the enum.
				id = (String) cwType.getMethod("getProjectModelKind").invoke(cwType.newInstance());
			} catch(Exception e) {
				continue;
			}

			// if a new model type is invented but not added to the enum we cannot distinguish this
			// malpractice later on; therefore defensive programming is needed to ensure that
			// PhotoworldProjectType is always up to date
			boolean available = false;
			PhotoworldProjectType[] enums = PhotoworldProjectType.values();
			for (PhotoworldProjectType t : enums) {
				if (t.getId().equals(id)) {
					available = true;
					break;
				}
			}

			// A kind missing from PhotoworldProjectType ends the process. On the main executor, a
			// thread is started that prints the stack trace over and over. The main task waits
			// until that thread is running, sleeps 10 seconds, and then calls System.exit(1).
			if (!available) {
				final String finalId = id;
				Task.create(Exec.inMain(), () -> {

					Object lock = new Object();

					synchronized (lock) {
						try {
							throw new RuntimeException("Projecttype " + finalId +
							                           " is not enumerated in 'PhotoworldProjectType'! Aborting. Fix This!");
						} catch (Throwable t) {
							// The notify happens under the same lock, so it can only reach the
							// waiter once wait() has released that lock.
							new Thread(() -> {
								synchronized (lock) {
									lock.notifyAll();
								}
								while (true) {
									t.printStackTrace();
								}
							}).start();
						} finally {
							try {
								lock.wait();
								Thread.sleep(10000);
							} catch (InterruptedException e) {
								//too bad
							}
							System.exit(1);
						}
					}

					return Result.none();
				}
				);
			}
		}
	}

	/**
	 * Returns all registered project model kinds.
	 *
	 * @see #addProjectModelKinds(Class[])
	 * @return a new map copy which contains the exact mapping of currently added modelKinds.
	 */
	public Map<String, Class<? extends CWProject<?>>> getProjectModelKinds() {
		return new HashMap<>(mModelTypes);
	}

	/**
	 * Checks and potentially creates a directory for the given customID.
	 * <p>
	 * This is only necessary if a project is created which is not located
	 * inside the cw-workspace, e.g. for restore operations.
	 * <p>
	 * A remove marker will be created. Remove the marker after project
	 * initialisation. Open the created project and call updateIndex().
	 *
	 * @param customID id assigned by the developer
	 * @return the path to the meta folder (wiz foldername)
	 * @throws IOException
	 * @throws InvalidProjectId
	 */
	public File startCustomProject(String customID, boolean newProject) throws IOException, InvalidProjectId {

		// Custom projects live in root/wiz/<customID>. For an existing project (newProject false)
		// the call only adds the remove marker.
		File dir = new File(new File(mRoot, "wiz"), customID);

		if (newProject && dir.exists()) {
			throw new InvalidProjectId(customID);
		} else if (!newProject && !dir.exists()) {
			throw new InvalidProjectId(customID);
		} else {
			Files.mkdirs(dir);
			// The marker is a sibling folder named <customID>.rm. stopCustomProject deletes it and
			// then updates the index.
			Files.mkdirs(new File(dir.getParentFile(), dir.getName() + ".rm"));
			return dir;
		}
	}

	/**
	 * Removes a remove marker for project creation.
	 * <p>
	 * Update the project index, if a new project is created.
	 *
	 * @param customID id assigned by the developer
	 */
	public void stopCustomProject(String customID) throws IOException, InvalidProjectId {
		File dir = new File(new File(mRoot, "wiz"), customID);


		if (dir.exists()) {
			File rm = new File(dir.getParentFile(), dir.getName() + ".rm");
			Files.delete(rm);
			// An index error is rethrown as an IOException. The marker is deleted before the
			// update, so it is already gone when this throws.
			Result<None, DSErr> updateIndex = mWorkspace.getProjects().updateIndex(customID);
			if (updateIndex.hasErr()) {
				throw new IOException(updateIndex.getErr().asException());
			}
		} else {
			throw new InvalidProjectId(customID);
		}
	}

	/**
	 * Update the index of a project, after working with it.
	 *
	 * @param id projectID known from this workspace
	 * @return errors
	 */
	public Result<None, DSErr> updateIndex(String id) {
		return mWorkspace.getProjects().updateIndex(id);
	}

	/**
	 * Creates a new Project as a copy of an existing one.
	 *
	 * @param existingProjectId
	 * @return
	 */
	public Result<? extends CWProject<?>, DSErr> createCopy(String existingProjectId) {
		Result<? extends CWProject<?>, DSErr> load = load(existingProjectId);
		// The copy is created from the loaded project's raw Project. Both rewrite migrations get
		// the source project as their argument. The source and the intermediate handle are then
		// destroyed, and the copy is loaded fresh.
		return load.ifOk(p -> mWorkspace.getProjects().create(p.getProject()))
				.ifOk(p -> {
					      p.run(new Migrate_RewriteVirtualFileSystemToDataSource(load.get()));
					      p.run(new Migrate_RewriteUrisInVideoProperties(load.get()));
					      p.destroy();
					      load.get().destroy();
					      return load(p.getId());
				      }
				);
	}

	/**
	 * Create a new Project in this Workspace.
	 */
	public <Prj extends CWProject> Result<Prj, DSErr> create(final Class<Prj> projectClass, final String projectName, DTProjectStatus.ProjectStatus status) {
		// saveInit writes the type, version, creation time, status and name. Its Result is not
		// checked here. The handle is destroyed, and the project is then reopened through load so
		// that migration and the version check apply.
		Result<Project, DSErr> newproject = mWorkspace.getProjects().create();
		newproject.ifOk(p -> saveInit(projectClass, p, projectName, status));
		if (newproject.isOk()) {
			newproject.get().destroy();
		}
		Result<Prj, DSErr> result = newproject.ifOk(p -> load(projectClass, p.getId()));
		// This returns the same Result whether it holds a value or an error.
		return result.ifOk(aVoid -> result);
	}

	<Prj extends CWProject> Result<None, DSErr> saveInit(final Class<Prj> projectClass, Project p, String projectName, DTProjectStatus.ProjectStatus status) {
		final CWProject emptyPrj = newInstance(projectClass);
		return p.run(new ProjectProcessor<None>() {

			@Override
			public Result<None, DSErr> apply(DataSourceTransaction dataSourceTransaction) {
				return Scrapers.writeProjectType(dataSourceTransaction, emptyPrj.getProjectModelKind())
						.ifOk(aVoid -> Scrapers.writeProjectVersion(dataSourceTransaction, emptyPrj.getModelVersion()))
						.ifOk(aVoid -> Scrapers.writeProjectCreatedAt(dataSourceTransaction, System.currentTimeMillis()))
						.ifOk(aVoid -> Scrapers.writeProjectStatus(dataSourceTransaction, status))
						.ifOk(aVoid -> Scrapers.writeProjectName(dataSourceTransaction, projectName));
			}

			@Override
			public JSONObject describe() {
				//TODO i18n
				return new JSONObject();
			}
		});
	}

	/**
	 * Creates a new, empty project with the given name.
	 * @param projectClass the CWProject which will be empty afterwards
	 * @param projectName name of the project
	 * @return a Task which is computed asynchronously. take care of errors!
	 */
	public <Prj extends CWProject> Task<Prj> asyncCreate(final Class<Prj> projectClass, final String projectName, DTProjectStatus.ProjectStatus status) {
		return Task.create(mAsyncExecutor, () -> {
			return create(projectClass, projectName, status);
		});
	}

	/**
	 * Create a new Project asynchronously as a copy of an existing one.
	 *
	 * @param prjId
	 * @return
	 */
	public Task<? extends CWProject<?>> asyncCreateCopy(final String prjId) {
		return Task.create(mAsyncExecutor, () -> {
			return createCopy(prjId);
		});
	}

	/**
	 * Create a new instance of the given type and fail fast if not available.
	 *
	 * @param clazz
	 * @param <Prj>
	 * @return
	 * @throws Panic
	 */
	public <Prj extends CWProject> Prj newInstance(final Class<Prj> clazz) throws Panic {
		try {
			// The class must have a public no-argument constructor. onPreCreate runs before the
			// instance is returned.
			Prj prj = clazz.newInstance();
			prj.onPreCreate(this);
			return prj;
		} catch (Exception e) {
			throw new Panic("A CWProject needs to provide an empty and public constructor", e);
		}
	}

	/**
	 * Same as {@link #loadProjectDataSource(String, boolean)} and lock wil be set to true.
	 * @param projectId
	 * @return
	 */
	public Result<DataSource, DSErr> loadProjectDataSource(String projectId){
		return loadProjectDataSource(projectId, true);
	}

	/**
	 * Loads the project and returns its data source.
	 * @param projectId
	 * @param lock whether to lock the Project or not. should be lock=true when working on the datasource
	 * @return
	 */
	public Result<DataSource, DSErr> loadProjectDataSource(String projectId, boolean lock) {
		return mWorkspace.getProjects().get(projectId, lock).ifOk(p -> Result.ok(p.getData()));
	}

	/**
	 * Opens the given project and reinitializes the type and version counter.
	 * Call {@link CWProject#destroy()} after usage.
	 *
	 * @param projectID is the project's id as provided by createNew()
	 * @return a Result which will provide one of the projectible types which declares it's kind and model version
	 */
	public Result<? extends CWProject<?>, DSErr> load(String projectID) {
		Result<Project, DSErr> projectRes = mWorkspace.getProjects().get(projectID);
		Result<String, DSErr> projectType = projectRes
				.ifOk(project -> project.getData().execute(DataSource.IsolationLevel.Best, Scrapers::readProjectType));

		// The raw handle is only used to read the project type. It is destroyed on every path
		// where it was opened, before or after the typed load.
		if(projectRes.hasErr()) {
			return Result.castErr(projectType);
		} else if (projectType.hasErr()) {
			projectRes.get().destroy();
			return Result.castErr(projectType);
		} else {
			return projectType.ifOk(modelKind -> {
				Class<? extends CWProject<?>> typeClass = mModelTypes.get(modelKind);
				// An unknown model kind returns ResourceNotFound with an
				// UnsupportedProjectTypeException as its cause.
				if(typeClass == null) {
					return Result.err(new DSErr(
							DSErr.DSErrType.ResourceNotFound,
							"modelKind " + modelKind + " is not supported",
							new UnsupportedProjectTypeException()));
				} else {
					Result<? extends CWProject<?>, DSErr> loadResult = load(typeClass, projectID);
					projectRes.get().destroy();
					return loadResult;
				}
			});
		}
	}

	/**
	 * Opens the given project with a fixed Photoworld Project type and migration level respectively.
	 * Therefore this method will automatically migrate up, but only for the desired project.
	 * Call {@link CWProject#destroy()} after usage.
	 *
	 * @param projectClass is a CWProject derivation with getProjectModelVersion() is available
	 * @param projectID    is the project's id as provided by createNew()
	 * @return a Result which will provide one of the projectible types which declares it's kind and model version
	 * @see #load(String)
	 * @see #loadInternal(Class, Project)
	 */
	public <Prj extends CWProject> Result<Prj, DSErr> load(final Class<Prj> projectClass, String projectID) {
		Prj project = newInstance(projectClass);
		Result<Project, DSErr> projectRes = mWorkspace.getProjects().get(projectID);
		if(projectRes.isOk()) {
			// The project is first initialised from the raw handle so that getMigrations() can be
			// asked. The handle is then reopened with those migrations applied, and the raw handle
			// is destroyed.
			project.onCreate(projectRes.get(), createPool(projectRes.get()), false);
			project.onPostCreate();
			Result<Project, DSErr> migratedProRes = mWorkspace.getProjects().get(projectID, project.getMigrations());
			projectRes.get().destroy();
			return migratedProRes.ifOk(p -> loadInternal(project, p));
		} else {
			return Result.castErr(projectRes);
		}
	}

	/**
	 * Same as {@link #loadInternal(CWProject, Project)} but with a new instance of the given projectClass.
	 * @param projectClass
	 * @param projectHandle
	 * @param <Prj>
	 * @return
	 */
	private <Prj extends CWProject> Result<Prj, DSErr> loadInternal(Class<Prj> projectClass, Project projectHandle) {
		return loadInternal(newInstance(projectClass), projectHandle);
	}

	/**
	 * As soon the ModelVersion is matching the projectHandle's version, we are confident to finish creation.
	 *
	 * @param readyProject the project which should be loaded
	 * @return loaded project or an error
	 */
	private <Prj extends CWProject> Result<Prj, DSErr> loadInternal(Prj readyProject, Project projectHandle) {
		DataSource dataSource = projectHandle.getData();
		Result<Long, DSErr> version = dataSource.execute(DataSource.IsolationLevel.Best, Scrapers::readProjectVersion);
		if (version.hasErr()) {
			projectHandle.destroy();
			return Result.castErr(version);
		}
		// onCreate runs before the version check, so a refused project has already been
		// initialised on a handle that is destroyed just after.
		readyProject.onCreate(projectHandle, createPool(projectHandle), true);
		// as migration is already executed, we need to ensure, that this project is the highest version
		if (version.get() != readyProject.getModelVersion()) {
			projectHandle.destroy();
			return Result.err(new DSErr(DSErr.DSErrType.UnsupportedProtocolVersion, "the highest available model is " + readyProject.getModelVersion() + " but current is " + version.get()));
		}
		readyProject.onPostCreate();
		return Result.ok(readyProject);
	}

	/**
	 * Removes the given project unsynchronized from this workspace
	 *
	 * @param projectID the project id which should be removed
	 * @return if something went wrong during remove
	 */
	public Result<None, DSErr> remove(String projectID) {
		return mWorkspace.getProjects().remove(projectID);
	}

	/**
	 * Returns true if the given project ID was created within this workspace.
	 *
	 * @param projectID
	 * @return true if this contains a project with the given ID, false otherwise or an error.
	 */
	public Result<Boolean, DSErr> has(String projectID) {
		return mWorkspace.getProjects().has(projectID);
	}

	/**
	 * Create a DataSourcePool for the given projectHandle which contains all necessary (annex) DataSources and
	 * adds the DS for this project as well.
	 * @param projectHandle
	 * @return
	 */
	DataSourcePool createPool(Project projectHandle){
		// Pools are merged in this order: the global pool from setGlobalPool, then the pool from
		// the resources, then the project's own data and tmp. A null mCWResources throws here.
		DataSourcePool globalPool = mCWResources.getVFSPool();
		DataSourcePool tmpPool = DataSourcePool.create(projectHandle.getData(), projectHandle.getTmp());
		DataSourcePool result = DataSourcePool.merge(mGlobalPool, globalPool, tmpPool);
		// Every pool shares the single cache from setDataSourcePoolCache. That cache may be null.
		result.setCache(mPoolCache);
		return result;
	}

	/**
	 * Loads the given project asynchronously and migrates it, if needed.
	 * For return type see {@link #load(Class, String)}.
     */
	public <E, Prj extends CWProject<E>> Task<Prj> asyncLoad(final Class<Prj> projectClass, final String projectID) {
		return Task.create(mAsyncExecutor, () -> {
			return load(projectClass, projectID);
		});
	}

	/**
	 * Loads the given project asynchronously and migrates it, if needed.
	 * For return type see {@link #load(String)}.
	 */

	public Task<? extends CWProject<?>> asyncLoad(final String projectID) {
		return Task.create(mAsyncExecutor, () -> {
			return load(projectID);
		});
	}

	/**
	 * Clear the workspace by removing all indices and then all projects.
	 */
	public Result<None, DSErr> clear() {
		return mWorkspace.getProjects().clear();
	}

	/**
	 * Import an existing project into this workspace.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public <Prj extends CWProject> Result<Prj, DSErr> importProject(Project foreign) {
		// The new handle is destroyed first, and only its id is kept for the following load.
		Result<Project, DSErr> nu = mWorkspace.getProjects().create(foreign);
		if (nu.isOk()) {
			nu.get().destroy();
			// the caller names the project class it expects; a different kind fails on use
			return (Result<Prj, DSErr>) (Result) load(nu.get().getId());
		} else {
			return Result.castErr(nu);
		}
	}


	/**
	 * Export the given project with version 1 of the awiz protocol as a zip to the given file.
	 * on failure, the destination file will NOT exist.
	 *
	 * The given file should have the ending awiz, so it is easy to associate.
	 *
	 * @param projectID the id of the project which should be packaged
	 * @param dstFile the desired and desirable file, which should end with awiz.
	 * @param progress a progress which is notified
	 * @return an error, if the export failed
	 */
	public Result<None, DSErr> exportProject(final String projectID, final File dstFile, final Progress<Float> progress, @Nullable final Collection<String> tags) {
		class PGDispatcher implements Progress<Float> {
			private float start = 0;
			private float end = 1;

			PGDispatcher interval(float start, float end) {
				this.start = start;
				this.end = end;
				return this;
			}

			/**
			 * Indicates the progress of this task
			 *
			 * @param value a value between 0 (inclusive) and 1 (inclusive)
			 */
			@Override
			public void publishProgress(Float value) {
				// The sub-range value is mapped linearly onto the outer progress. In the interval
				// 0.2 to 1, a value of 0.5 is published as 0.6.
				progress.publishProgress(start + value * (end - start));
			}

			/**
			 * @return whether the current progress has been cancelled or not.
			 */
			@Override
			public boolean isInterrupted() {
				return progress.isInterrupted();
			}
		}
		;

		PGDispatcher pgdisp = new PGDispatcher();
		Options options = Options.OptionsBuilder.createDefaultV1().create();
		// The working folder is placed beside dstFile so that the final move stays on the same
		// file system. It is removed on every exit from the try block.
		File tmpFile = new File(dstFile.getParentFile(), UUID.randomUUID().toString());

		// open the project so that the project index is up2date

		try (ClosingWiz closingWiz = new ClosingWiz(Wiz.createOrOpen(options, new File(mRoot, "wiz/" + projectID)))) { // wild assuming that no synchronization will take place...
			final Wiz wiz = closingWiz.wiz;
			pgdisp.interval(0, 0.2f).publishProgress(0.5f);
			Files.mkdirs(tmpFile);
			// The intermediate archive sits in dstFile's folder, named pack.awiz.<uuid>.
			File intermediateArchive = new File(tmpFile.getParentFile(), "pack.awiz." + tmpFile.getName());
			//we need to create the archive in a new location, because we don't want to export the tmp fs as well

			Archive.asArchive(wiz, intermediateArchive); //this does not make any changes on the original wiz
			//now open the archive again as wiz
			Archive.asWiz(options, intermediateArchive, tmpFile, Archive.ConvertOption.MoveOrCopy); //TODO why are we doing this? not performant
			pgdisp.interval(0, 0.2f).publishProgress(1f);

			// The export works on a detached reopened copy, so removing tags and exporting the
			// document never change the workspace project.
			Result<Project, DSErr> openExportOriginal = openProjectFromDetachedFolder(tmpFile.getName(), tmpFile);
			if (openExportOriginal.hasErr()) {
				return Result.castErr(openExportOriginal);
			}

			try {
				//create a copy of the tags
				WIZDataSource wizDataSource = (WIZDataSource) openExportOriginal.get().getData();
				// Tags present before the export are removed after a successful export. Only tags
				// added by exportProjectDocument stay in the archive.
				List<String> tagCpy = wizDataSource.getWiz().getTags();

				//now we can let the project export it's final archive
				Result<? extends CWProject<?>, DSErr> loadRes = load(projectID);
				// If the workspace project fails to load, no document is exported, and the
				// untouched copy is still archived and moved to dstFile.
				if (loadRes.isOk()) {
					Result<None, DSErr> exportRes;
					try {
						exportRes = loadRes.get().exportProjectDocument(openExportOriginal.get(), pgdisp.interval(0.2f, 1), tags);
					} finally {
						loadRes.get().destroy();
					}

					if (exportRes == null) {
						throw new Panic(loadRes.get() + ".exportProjectDocument has violated it's contract and returned 'null'");
					}

					// and remove the additional tags, so the export contains no test tags or tags written
					// from the cw5 or tags written from customers on legacy projects (mps-1 wiz files)
					if (!exportRes.hasErr()) {
						for (String t : tagCpy) {
							wizDataSource.getWiz().removeTag(t);
						}
					} else {
						return Result.castErr(exportRes);
					}
				}

			} finally {
				openExportOriginal.get().destroy();
			}

			//now, the operation was successful, so copy the tmp destination to the desired location
			Files.move(Archive.asArchiveInPlace(options, tmpFile), dstFile, Files.MoveOption.MoveOrReplace);
			Files.delete(tmpFile);

			return Result.none();
		} catch (IOException ex) {
			DSErr err = DSErr.auto(ex);
			try {
				Files.delete(tmpFile);
			} catch (Files.AccessDeniedException ex2) {
				err.addSuppressed(ex2);
			}
			return Result.err(err);
		}
	}

	/**
	 * Exports down converted rcwx files from cw5 projects. The rcwx is simple a zip with the extension changed to rcwx.
	 * The rcwx needs to contain the meta, previews, project.ppm and prints.xml blobs.
	 * On error dstFile will not exist, or it's not wise to use it's data!
	 * @param projectID
	 * @param dstFile final file get's overwritten in case of success
	 */
	public Result<None, DSErr> exportRCWX(final String projectID, final File dstFile) {
		String [] directories = {"meta", "previews"};
		String [] files = {"project.ppm", "prints.xml"};

		Options options = Options.OptionsBuilder.createDefaultV1().create();
		File tmpFile = new File(dstFile.getParentFile(), UUID.randomUUID().toString());

		try {
			File src = new File(mRoot, "wiz/" + projectID);
			Files.mkdirs(tmpFile);
			// Both data sources get ids built from the uuid of the working folder, so exports
			// running in parallel get different ids.
			Result<WIZDataSource, DSErr> srcWiz = WIZDataSource.createOrOpen("dataorig" + tmpFile.getName(),
					Options.OptionsBuilder.createDefaultV1().create(), src, "master");

			Result<WIZDataSource, DSErr> tmpWiz = WIZDataSource.createOrOpen("data" + tmpFile.getName(),
					Options.OptionsBuilder.createDefaultV1().create(), tmpFile, "master");

			// Missing directories or blobs are skipped, and copy errors are ignored. The archive
			// holds whichever of these entries copied successfully.
			for (String directory : directories){
				Result<Boolean, DSErr> exists = DS.exists(srcWiz.get(), Path.create(directory));
				if(exists.isOk() && exists.get()){
					Result<Long, DSErr> cpDir = DS.copyDirectory(srcWiz.get(), Path.create(directory), tmpWiz.get(), Path.create(directory), null);
					if(cpDir.isOk()){
						cpDir.get();
					}
				}
			}
			for(String file : files){
				Result<Boolean, DSErr> exists = DS.exists(srcWiz.get(), Path.create(file));
				if(exists.isOk() && exists.get()){
					Result<Long, DSErr> cpDir = DS.copyBlob(srcWiz.get(), Path.create(file), tmpWiz.get(), Path.create(file));
					if(cpDir.isOk()){
						cpDir.get();
					}
				}
			}

			//now, the operation was successful, so copy the tmp destination to the desired location
			Files.move(Archive.asArchiveInPlace(options, tmpFile), dstFile, Files.MoveOption.MoveOrReplace);
			Files.delete(tmpFile);

			return Result.none();
		} catch (IOException ex) {
			DSErr err = DSErr.auto(ex);
			try {
				Files.delete(tmpFile);
			} catch (Files.AccessDeniedException ex2) {
				err.addSuppressed(ex2);
			}
			return Result.err(err);
		}
	}

	/**
	 * Export the given project with version 0 of the awiz protocol as a zip to the given file.
	 * on failure, the destination file will NOT exist.
	 *
	 * @param projectID the id of the project which should be packaged
	 * @param dstFile   the desired and desireable file, which should end with awiz.
	 * @param progress  a progress which is notified
	 * @return an error, if the export failed
	 * @deprecated this old wiz format is no longer recognised by cw5 and that pack is not used any more
	 */
	@Deprecated
	private Result<None, DSErr> exportProjectInZip(final String projectID, final File dstFile, final Progress<Float> progress, @Nullable final Collection<String> tags) {
		class PGDispatcher implements Progress<Float> {
			private float max = 3;
			private float cur = 0;

			/**
			 * Indicates the progress of this task
			 *
			 * @param value a value between 0 (inclusive) and 1 (inclusive)
			 */
			@Override
			public void publishProgress(Float value) {
				// The progress is split into three equal steps. The value in the current step is
				// offset by cur and divided by 3, so 0.5 in the second step (cur = 1) gives 0.5.
				progress.publishProgress((value + cur) / max);
			}

			/**
			 * @return whether the current progress has been cancelled or not.
			 */
			@Override
			public boolean isInterrupted() {
				return progress.isInterrupted();
			}

			/**
			 * Each next() call moves to the following step and publishes its start. After three
			 * calls, 1 has been published.
			 */
			void next() {
				cur += 1;
				publishProgress(0f);
			}
		}
		;

		PGDispatcher dispatcher = new PGDispatcher();

		return load(projectID).ifOk(p ->

				                            //open project
				                            mWorkspace.getProjects().getStats(projectID).ifOk(stats -> {
					                                                                              File tmpDir = new File(mTmp, UUID.randomUUID().toString());

					                                                                              try {
						                                                                              DataSource src = VFS.subDataSource("rawSrc_" + projectID, stats.getFolder()).assertOk().get();
						                                                                              DataSource dst = VFS.subDataSource("rawDst_" + projectID, tmpDir).assertOk().get();

						                                                                              Result<Long, DSErr> longDSErrResult = DS.copyDirectory(src, Path.getRoot(), dst, Path.getRoot(), dispatcher);
						                                                                              dispatcher.next();
						                                                                              if (longDSErrResult.hasErr()) {
							                                                                              return Result.castErr(longDSErrResult);
						                                                                              }

						                                                                              //now the new project seems to be created, we need to load it and let the project subclass do it's export operation
						                                                                              Result<Project, DSErr> openExportOriginal = openProjectFromDetachedFolder(tmpDir.getName(), tmpDir);
						                                                                              if (openExportOriginal.hasErr()) {
							                                                                              return Result.castErr(openExportOriginal);
						                                                                              }

						                                                                              try {
							                                                                              //create a copy of the tags
							                                                                              WIZDataSource wizDataSource = (WIZDataSource) openExportOriginal.get().getData();
							                                                                              List<String> tagCpy = wizDataSource.getWiz().getTags();
							                                                                              //now we can let the project export it's final archive
							                                                                              Result<None, DSErr> exportRes = p.exportProjectDocument(openExportOriginal.get(), dispatcher, tags);

							                                                                              if (exportRes == null) {
								                                                                              throw new Panic(p + ".exportProjectDocument has violated it's contract and returned 'null'");
							                                                                              }

							                                                                              dispatcher.next();
							                                                                              if (exportRes.hasErr()) {
								                                                                              return Result.castErr(exportRes);
							                                                                              }

							                                                                              // and remove the additional tags, so the export contains
							                                                                              // no test tags or tags written
							                                                                              // from the cw5 or tags written from customers on legacy projects (mps-1 wiz files)
							                                                                              for (String t : tagCpy) {
								                                                                              wizDataSource.getWiz().removeTag(t);
							                                                                              }

						                                                                              } finally {
							                                                                              openExportOriginal.get().destroy();
						                                                                              }

						                                                                              //now, the operation was successful, so copy the tmp project to the desired location
						                                                                              DataSourceZip64 zipDst = new DataSourceZip64(dstFile);
						                                                                              Result<Long, DSErr> zipRes = DS.copyDirectory(dst, Path.getRoot(), zipDst, Path.getRoot(), dispatcher);
						                                                                              dispatcher.next();

						                                                                              if (zipRes.hasErr()) {
							                                                                              return Result.castErr(zipRes);
						                                                                              }
						                                                                              return Result.none();
					                                                                              } catch (IOException | ZipException ex) {

						                                                                              return Result.err(DSErr.auto(ex));
					                                                                              } finally {
						                                                                              // The loaded project and the temporary copy are
						                                                                              // released on every path. A failed delete replaces
						                                                                              // the result with an error.
						                                                                              p.destroy();
						                                                                              try {
							                                                                              Files.delete(tmpDir);
						                                                                              } catch (Files.AccessDeniedException ex) {
							                                                                              return Result.err(DSErr.auto(ex));
						                                                                              }
					                                                                              }
				                                                                              }
		                                                                              )
		);
	}


	/**
	 * Opens a project from a external folder.
	 * The returned project requires the caller to destroy().
	 *
	 * @param name the name of the project, used as its id and for the data source ids
	 * @param externalWizDirectory the external wiz directory in cewe photoworld format
	 * @return the Loaded project for further processing, e.g. copy or just inspect
	 */
	private Result<Project, DSErr> openProjectFromDetachedFolder(String name, File externalWizDirectory) {

		{
			//mount the tmp folder to the vfs
			DataSource tmpDS = VFS.getDefault().execute(DataSource.IsolationLevel.None, t -> {
				// Project tmp data goes to a subset of the workspace tmp folder, named tmp<name>.
				// The data wiz gets the id data<name>.
				return t.getAbstraction(DSPathSubSet.class).ifOk(p -> p.subset("tmp" + name, Path.fromFile(mTmp)));
			}).assertOk().get();

			//and now open the project's data as wiz
			Result<WIZDataSource, DSErr> dataWiz = WIZDataSource.createOrOpen("data" + name, Options.OptionsBuilder.createDefaultV1().create(), externalWizDirectory, "master");
			if (dataWiz.isOk()) {
				return Result.ok(Project.create(name, dataWiz.get(), tmpDS));
			}
			return Result.castErr(dataWiz);
		}
	}


	/**
	 * Checks the given folder for compatible photoworld libraries (e.g. *.mpl, upload* of mps) and indexes the found projects inside an cw-mobile workspace.
	 * @param workspace import from CWX or MPS 2014/2x
	 * @param folder       the path to scan for legacy workspace projects
	 * @return a list with the id of all imported projects, maybe empty if no importable projects were found.
	 */
	public Result<List<String>, DSErr> importWorkspace(Progress<Float> progress, LegacyWorkspace workspace, File folder) {
		ArrayList<File> folders = new ArrayList<>();
		folders.add(folder);
		return workspace.importWorkspace(progress, this, folders);
	}

	/**
	 * Checks whether or not there are projects which should be imported from the old legacy workspace.
	 * @param workspace
	 * @param folder root path of old MPS 2.x/ CWX 2
	 * @return false if the src is already imported so no need for progress.
	 */
	public boolean doesWorkspaceNeedImport(LegacyWorkspace workspace, File folder){
		ArrayList<File> folders = new ArrayList<>();
		folders.add(folder);
		return workspace.doesWorkspaceNeedImport(folders);
	}

	public void clearIndexCache() {
		mWorkspace.getIndices().clear(Workspace.CacheLevel.MEMORY);
	}

	/**
	 * Returns all files inside the import folder, which are offered for project import.
	 *
	 * @return
	 */
	public List<File> getImportableArchives() {
		// listFiles returns null when the import folder is missing or unreadable, and an empty
		// list is returned in that case. Subdirectories are left out.
		File[] files = mImport.listFiles();
		List<File> result = new ArrayList<>();
		if (files == null) {
			return result;
		}

		for (File f : files) {
			if (f.isFile()) {
				result.add(f);
			}
		}
		return result;
	}

	/**
	 * Imports a cewe photoworld archive. This may be a .cwx2 or .awiz file or a legacy archive.
	 *
	 * @param archive
	 * @return a list with the internal CWProject ID's, which can be loaded via load(id) or asyncLoad(id).
	 * The returned List may be empty, if no CWProject has been imported.
	 */
	public List<String> importArchive(File archive) {

		List<CWWorkspaceMigration> migrations = new ArrayList<>();
		migrations.add(new MPS_2014());
		migrations.add(new MPS_2x());

		// A CWX2 or AWIZ archive is unpacked into a new UUID folder under tmp and then moved into
		// the wiz folder. The UUID becomes the project id. Both variants return at most one id.
		if (MPS_2016.isCWX2(archive)) {
			File dst = new File(mTmp, UUID.randomUUID().toString());

			try {
				Files.mkdirs(dst);
				List<String> importedProjects = new ArrayList<>();

				if (MPS_2016.unzip(archive, dst).isOk()) {
					Files.move(dst, new File(mRoot, "wiz/" + dst.getName()), Files.MoveOption.MoveOrDiscard);
					Result<? extends CWProject<?>, DSErr> res0 = load(dst.getName());
					// Each rewrite migration runs against the project as it was first loaded, and
					// the project is then loaded again so the returned instance reflects the
					// rewritten data. The first loaded instance is destroyed before the reload.
					Result<? extends CWProject<?>, DSErr> res = res0.ifOk(p -> {
						p.getProject().run(new Migrate_RewriteVirtualFileSystemToDataSource(res0.get()));
						p.getProject().run(new Migrate_RewriteUrisInVideoProperties(res0.get()));
						p.destroy();
						return load(p.getId());
					});
					if (res.isOk()) {
						importedProjects.add(res.get().getId());
						res.get().destroy();
					}
				}

				return importedProjects;
			} catch (IOException e) {
				LoggerFactory.getLogger(getClass()).warn("failed to import project: ", e);
				return new ArrayList<>();
			}

		} else if (MPS_2016.isAWIZ(archive)) {
			File dst = new File(mTmp, UUID.randomUUID().toString());

			try {
				Files.mkdirs(dst);
				List<String> importedProjects = new ArrayList<>();

				Options opts = Options.OptionsBuilder.createDefaultV1().create();
				Archive.asWiz(opts, archive, dst, Archive.ConvertOption.MoveOrCopy);

				Files.move(dst, new File(mRoot, "wiz/" + dst.getName()), Files.MoveOption.MoveOrDiscard);
				Result<? extends CWProject<?>, DSErr> res0 = load(dst.getName());
				Result<? extends CWProject<?>, DSErr> res = res0.ifOk(p -> {
					p.getProject().run(new Migrate_RewriteVirtualFileSystemToDataSource(res0.get()));
					p.getProject().run(new Migrate_RewriteUrisInVideoProperties(res0.get()));
					p.destroy();
					return load(p.getId());
				});
				if (res.isOk()) {
					importedProjects.add(res.get().getId());
					res.get().destroy();
				}

				return importedProjects;
			} catch (IOException e) {
				LoggerFactory.getLogger(getClass()).warn("failed to import project: ", e);
				return new ArrayList<>();
			}
		}

		List<String> importedProjects = new ArrayList<>();

		for (CWWorkspaceMigration migration : migrations) {
			List<CWDetachedProject> scannedProjects = migration.scanArchive(archive);
			List<String> importedProjectsThisStep = importDetachedProjects(null, scannedProjects);
			importedProjects.addAll(importedProjectsThisStep);
			// The migrations are tried in order, MPS_2014 first and then MPS_2x. The loop stops at
			// the first one that recognises any project in the archive, even if none of those
			// projects could be imported.
			if (scannedProjects.size() > 0) {
				break;
			}
		}

		return importedProjects;
	}

	/**
	 * The body of the import task of one project in {@link #importDetachedProjects} (called by
	 * {@link ImportDetachedProjectsCallable}).
	 */
	@SuppressWarnings("unchecked")
	final String importDetachedProject(CWDetachedProject md, List projects, RefInt count, Progress progress, List futures) throws Exception {
		long t0 = System.currentTimeMillis();
		String v = performImport(md);
		LoggerFactory.getLogger(getClass()).info("needed {}ms to import {}", (System.currentTimeMillis() - t0), md);
		synchronized (futures) {
			count.inc();
			if (progress != null) {
				progress.publishProgress((count.get() - 1) / (float) projects.size());
			}
			return v;
		}
	}

	/**
	 * Iterate through the list of every given migrated project.
	 * @param progress a memory based progress, which naturally will not require any progress labels, e.g. new RefFloat();
	 * @param projects migrated projects which has already been scanned.
	 * @return
	 */
	private List<String> importDetachedProjects(@Nullable Progress<Float> progress, List<CWDetachedProject> projects) {
		List<String> result = new ArrayList<>();

		// An empty list returns at once, so no thread pool is created and the trade-off setting is
		// left untouched.
		if (projects.size() < 1) {
			return result; // nothing to do when there were no projects
		}

		RefInt count = new RefInt();

		try {
			// The speed trade-off applies only while this batch runs. The finally block resets it
			// to null even when a worker panics.
			mWorkspace.getProjects().setTradeOff(Workspace.TradeOff.MoreSpeed);
			long start = System.currentTimeMillis();
			List<Future<String>> futures = new ArrayList<>();
			// The pool has twice as many threads as there are processors. Each thread is named
			// WorkspaceImport_<n>, where n counts up from 0 in the order the threads are created.
			ExecutorService threadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2, new ThreadFactory() {
				private int count = 0;

				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r);
					thread.setName("WorkspaceImport_" + count);
					count++;
					return thread;
				}
			});
			try {
				for (CWDetachedProject md : projects) {
					Future<String> future = threadPool.submit(() -> {
						long t0 = System.currentTimeMillis();
						String v = performImport(md);
						LoggerFactory.getLogger(getClass()).info("needed {}ms to import {}", (System.currentTimeMillis() - t0), md);
						//ui issue: be fast and therefore sychronized
						synchronized (futures) {
							count.inc();

							if (progress != null) {
								// Progress is published as (count - 1) / size, so the first
								// finished project reports 0 and the last reports (size - 1) /
								// size; with 4 projects the values are 0, 0.25, 0.5, 0.75, and 1
								// is never published here.
								progress.publishProgress((count.get() - 1) / (float) projects.size());
							}
							return v;
						}
					});
					futures.add(future);
				}
			} finally {
				// shutdown() stops new submissions but lets the queued imports finish. The f.get()
				// calls below block until each import is done.
				threadPool.shutdown();
			}

			// Results keep the order of the input projects, not the order in which they finished.
			// A null entry is added for every project that performImport skipped.
			for (Future<String> f : futures) {
				try {
					result.add(f.get());
				} catch (Exception e) {
					// Any worker exception becomes a Panic, which ends the whole batch. Results
					// collected so far are discarded.
					throw new Panic(e);
				}
			}

			LoggerFactory.getLogger(getClass()).info("needed {}ms to import all projects", (System.currentTimeMillis() - start));
		} finally {
			mWorkspace.getProjects().setTradeOff(null);
		}

		return result;
	}

	/**
	 * @param detached a detached project  migrated project which has already been scanned.
	 * @return the id of the new project or null, if nothing has been imported
	 */
	@Nullable
	private String performImport(CWDetachedProject detached) {
		List<String> revisions = detached.getRevisions();
		if (revisions.size() == 0) {
			return null; //this project has no possibility to migrate
		}

		// Only the newest mMaxRevisionsToMigrate revisions are kept, and the oldest are dropped
		// from the front. With 8 revisions and the default 5, the first 3 are skipped. This
		// changes the list returned by getRevisions(), so the detached project sees the shortened
		// list too.
		while (revisions.size() > mMaxRevisionsToMigrate) {
			String skipped = revisions.remove(0); //skip the oldes revision
			LoggerFactory.getLogger(getClass()).info("skipping revision {}", skipped);
		}

		// The latest revision decides the project type and display name for the whole import. If
		// it cannot be loaded, the project is skipped, even when older revisions are readable.
		Optional<CWDetachedProjectRevision> latestOpt = detached.getRevision(revisions.get(revisions.size() - 1));
		if (!latestOpt.isPresent()) {
			LoggerFactory.getLogger(getClass()).warn("latest revision failed, ignoring entire project: {}", detached);
			return null; //latest revision failed to load
		}
		PhotoworldProjectType type = latestOpt.get().getProjectModelKind();

		//uh, oh, this type is not supported
		if (type == null) {
			return null;
		}

		Class<? extends CWProject<?>> projectClass = mModelTypes.get(type.getId());

		if (projectClass == null) {
			LoggerFactory.getLogger(getClass()).warn("cannot import {} because no class is configured. Please use addProjectModelKinds()", type.getId());
			return null;
		}

		Result<? extends CWProject<?>, DSErr> newProject = create(projectClass, latestOpt.get().getDisplayName(), DTProjectStatus.ProjectStatus.Normal);
		// The result stays null until the import is complete, so every early return reports that
		// nothing was imported.
		String result = null;
		try {

			if (newProject.hasErr()) {
				LoggerFactory.getLogger(getClass()).warn("failed to allocate new empty project: {}", newProject.getErr());
				// A failed create is raised as an OutOfMemoryError. The finally block only
				// destroys a project whose create succeeded.
				throw new OutOfMemoryError("cannot create a new and empty project");
			}

			// rev only advances for revisions that were found, so the step index written by
			// ArchiveProcessor counts the revisions actually imported. totalRevisions still counts
			// every kept revision id.
			int rev = 0;
			int successfullyRestored = 0;
			for (String revision : revisions) {
				Optional<CWDetachedProjectRevision> rev1 = detached.getRevision(revision);
				if (rev1.isPresent()) {
					CWDetachedProjectRevision r = rev1.get();

					// Each revision is applied in its own project transaction, in list order from
					// oldest to newest. A failure removes the new project and returns null, so no
					// partly imported project is left behind.
					Result<None, DSErr> importResult = newProject.get().getProject()
							.run(new ArchiveProcessor(r, rev, revisions.size(), revision, detached),
									true);

					if (importResult.hasErr()) {
						LoggerFactory.getLogger(getClass()).warn("failed to import at step {} due to: {}", rev + "/" + revisions.size(), importResult.getErr());
						remove(newProject.get().getId()).logErr();
						LoggerFactory.getLogger(getClass()).warn("deleting partially imported project: {}", newProject.get().getId());
						remove(newProject.get().getId()).logErr();
						return null;
					} else {
						successfullyRestored++;
						LoggerFactory.getLogger(getClass()).warn("project revision import success {}", r);
					}
				} else {
					LoggerFactory.getLogger(getClass()).warn("revision not available {}", revision);
					continue;
				}

				rev++;
			}
			// If every revision was missing, the empty project made by create() is removed again.
			if (successfullyRestored == 0) {
				//no revisions migrated, so delete the new empty project
				LoggerFactory.getLogger(getClass()).warn("failed to migrate any data {}", detached);
				LoggerFactory.getLogger(getClass()).warn("deleting unused new project {}", newProject.get().getId());
				remove(newProject.get().getId()).logErr();
				return null;
			}

			LoggerFactory.getLogger(getClass()).warn("project import complete {}", detached);

			result = newProject.get().getId();

			//if this has been a local file project (directory), then it is surely ok, to move or delete the archive
			if (detached.getLocalFile().isPresent() && detached.getLocalFile().get().isDirectory()) {
				File srcFile = detached.getLocalFile().get();
				File dstFile = new File(mLegacy, srcFile.getName());

				int c = 0;
				// An existing name in the legacy folder gets a counter suffix: "x" is tried first,
				// then "x_0", "x_1", and so on until a free name is found.
				while (dstFile.exists()) {
					dstFile = new File(mLegacy, srcFile.getName() + "_" + c);
					c++;
				}
				if (!srcFile.renameTo(dstFile)) {
					LoggerFactory.getLogger(getClass()).warn("failed to move project {} -> {}", srcFile, dstFile);
				} else {
					LoggerFactory.getLogger(getClass()).warn("moved migrated project: {} -> {}", srcFile, dstFile);
				}
			}
		} finally {

			// destroy() always runs for a project that was created, on both the success path and
			// the failure path. A removed project is also destroyed here.
			if (newProject.isOk()) {
				newProject.get().destroy();
			}
		}

		return result;
	}

	/**
	 * Imports a single revision of a detached project within one project transaction. The transaction time,
	 * last modified date, version and articles of the revision are written before the revision's data is inserted.
	 */
	private static class ArchiveProcessor implements ProjectProcessor<None> {

		private CWDetachedProjectRevision mRevision;
		private int mRev = -1;
		private int mTotalRevisions = 0;
		private String mRevisionStr;
		private CWDetachedProject detached;


		/**
		 * @param revision The revision which should introduce a new state of the project
		 * @param rev the index of the revision starting from 0 going up to totalRevisions -1
		 * @param totalRevisions total number of revisions which will be imported
		 * @param revisionStr the log id of the revision
		 * @param detached the project the revision belongs to
		 */
		public ArchiveProcessor(CWDetachedProjectRevision revision, int rev, int totalRevisions, String revisionStr, CWDetachedProject detached) {
			mRevision = revision;
			mRev = rev;
			mTotalRevisions = totalRevisions;
			mRevisionStr = revisionStr;
			this.detached = detached;
		}

		@Override
		public Result<None, DSErr> apply(DataSourceTransaction t) {
			//make a time traveling using our restored last modified date (progressive strategy)
			t.getAbstraction(DSTransactionTime.class).ifOk(sw -> sw.setTime(mRevision.getLastModified()));
			Scrapers.writeProjectLastMod(t, mRevision.getLastModified());
			Scrapers.writeProjectVersion(t, mRevision.getVersion());
			CWProjectIndex.writeProjectArticles(t, new DTArticles(mRevision.getArticles()));
			try {
				mRevision.insert(t);
			} catch (Exception e) {
				LoggerFactory.getLogger(getClass()).warn("revision insert failed " + mRevisionStr + ": ", e);
				return Result.err(DSErr.auto(e));
			}

			return Result.none();
		}

		@Override
		public JSONObject describe() {
			JSONObject obj = new JSONObject();
			obj.put("action", "archiveImport");

			if (detached.getLocalFile().isPresent()) {
				obj.put("source", detached.getLocalFile().get().getAbsolutePath());
			}
			obj.put("type", mRevision.getClass().getName());
			obj.put("version", mRevision.getVersion());

			obj.put("step", mRev + "/" + mTotalRevisions);
			return obj;
		}
	}

	/**
	 * This is a well defined enumeration for all project models currently available on CWPhotoworld
	 */
	public enum PhotoworldProjectType {

		/**
		 * encoding of a supported project type
		 */
		PHOTODESK_XTCI("PHOTO_DESK_XTCI"),
		/** encoding of a supported project type
		 */
		PHOTODESK_OMS("PHOTO_DESK_OMS"),
		/**
		 * encoding of a supported project type
		 */
		CALENDAR("cwcalendar"),
		/**
		 * encoding of a supported project type
		 */
		POSTCARD("cwpostcard"),
		/**
		 * encoding of a supported project type
		 */
		PHOTOBOOK("cwbook"),
		/**
		 * encoding of a supported project type
		 */
		PUREBOOK("cwpurebook"),
		/**
		 * encoding of a supported project type
		 */
		MOBILECASE("cwmobilecase"),
		/**
		 * encoding of a supported project type
		 */
		POSTER("cwposter"),
		/**
		 * encoding of a supported project type
		 */
		PRINTCREATIVE("cwprintcreative"),
		/**
		 * encoding of a supported project type
		 */
		PHOTOSCREEN("cwphotoscreen"),
		/**
		 * encoding of a supported project type
		 */
		GREETING_CARD("cwcard"),
		/**
		 * encoding of a supported project type
		 */
		ADVENT_CALENDAR("cwadventcalendar"),
		/**
		 * encoding of a supported project type
		 */
		WALLDECO("cwwalldeco");

		/**
		 * Identifier which is used as the ProjectModelType indicator on Photoworld as well.
		 */
		private final String id;

		PhotoworldProjectType(String id) {
			this.id = id;
		}

		/**
		 * Returns the constant identifier string of this type.
		 *
		 * @return non null id which is assigned to this ProjectModelType.
		 */
		public String getId() {
			return id;
		}

		/**
		 * Resolves a ProjectModelType by a the given id
		 *
		 * @param id the type's id
		 * @return the resolved type or null, if id is unknown.
		 */
		@Nullable
		public static PhotoworldProjectType fromId(String id) {
			// The lookup is case sensitive and compares the stored id, not the constant name. An
			// unknown id or null gives null.
			for (PhotoworldProjectType t : PhotoworldProjectType.values()) {
				if (t.getId().equals(id)) {
					return t;
				}
			}

			return null;
		}
	}


	/**
	 * An abstraction of all known legacy projects which have the same model type and will be imported into
	 * a new optimal CW mobile project.
	 */
	public static interface CWDetachedProject {

		List<String> getRevisions();

		/**
		 * @return potentially the revision or empty, if revisionID is unknown (corrupted)
		 */
		Optional<CWDetachedProjectRevision> getRevision(String revisionID);

		/**
		 * True if this is a local project with a file.
		 * If the returned Optional is present the project should be able to be deleted from the original library WITHOUT DATALOSS!
		 * @return
         */
		Optional<File> getLocalFile();

		/**
		 * the estimation of actually needed free space inside the root folder of the new CW Mobile workspace to import this project
		 * @return
         */
		Optional<Long> estimateBytes();
	}

	/**
	 * A cw project can be modeled as a git/svn repository with incremental or stateful changes.
	 * An abstraction of a historical revision. Stateful projects only get imported from the latest revision.
	 * If you provide a stateful revision in the list make sure to return exactly one revision.
	 */
	public interface CWDetachedProjectRevision {
		String getDisplayName();

		long getLastModified();

		PhotoworldProjectType getProjectModelKind();

		long getVersion();

		DTArticles.CWArticles getArticles();

		/**
		 * Inserts the data of this revision, e.g. legacy photoworld revisions, into the given transaction.
		 * @param transaction
		 */
		void insert(DataSourceTransaction transaction) throws Exception, MigrationException;
	}

	interface CWWorkspaceMigrationContext {
		Result<None, DSErr> add(long version, ExceptionalFunction<DataSourceTransaction, Result<None, DSErr>, IOException> insert);

		File getSource();
	}

	/**
	 * an opaque wrapper interface for supported migrations
	 */
	public interface CWWorkspaceMigration {

		/**
		 * A pre-check if there is something to migrate
		 *
		 * @param path
		 * @return false if the src is already imported so no need for progress.
		 */
		boolean isWorkspaceImportNeeded(List<File> path);

		/**
		 * Scan the given archive (*.zip or *.awiz) whether it contains something to import
		 *
		 * @param archive
		 * @return
		 */
		List<CWDetachedProject> scanArchive(File archive);

		/**
		 * Scan the given legacy paths for importable projects
		 *
		 * @param path the legacy wiz path from photoworld
		 * @return the scan project importable information data
		 */
		List<CWDetachedProject> scanPaths(List<File> path);
	}


	/**
	 * An enumeration of all old workspaces known for the migration to CW Mobile.
	 */
	public enum LegacyWorkspace {
		/**
		 * CW Mobile Workspace
		 */
		MPS_2x {
			@Override
			Result<List<String>, DSErr> importWorkspace(Progress<Float> progress, CWWorkspace workspace, List<File> folder) {
				return checkFreeSpaceAndImport(progress, workspace, folder, new MPS_2x().scanPaths(folder));
			}

			@Override
			public boolean doesWorkspaceNeedImport(List<File> src) {
				return new MPS_2x().isWorkspaceImportNeeded(src);
			}
		},
		/**
		 * Photodesk, MPS, MPS 2, MPS 2014
		 */
		MPS_2014 {
			@Override
			Result<List<String>, DSErr> importWorkspace(Progress<Float> progress, CWWorkspace workspace, List<File> src) {
				return checkFreeSpaceAndImport(progress, workspace, src, new MPS_2014().scanPaths(src));
			}

			@Override
			boolean doesWorkspaceNeedImport(List<File> src) {
				return new MPS_2014().isWorkspaceImportNeeded(src);
			}
		},
		/**
		 * CW Pro
		 */
		MPS_2016 {
			@Override
			Result<List<String>, DSErr> importWorkspace(Progress<Float> progress, CWWorkspace workspace, List<File> src) {
				return checkFreeSpaceAndImport(progress, workspace, src, new MPS_2016().scanPaths(src));
			}

			@Override
			boolean doesWorkspaceNeedImport(List<File> src) {
				return new MPS_2016().isWorkspaceImportNeeded(src);
			}
		};

		abstract Result<List<String>, DSErr> importWorkspace(Progress<Float> progress, CWWorkspace workspace, List<File> src);

		abstract boolean doesWorkspaceNeedImport(List<File> src);

		private static Result<List<String>, DSErr> checkFreeSpaceAndImport(Progress<Float> progress, CWWorkspace workspace, List<File> src, List<CWDetachedProject> detached) {
			//make sure that we got some space left

			long bytesNeeded = 0;
			for (CWDetachedProject d : detached) {
				Optional<Long> len = d.estimateBytes();
				if (len.isPresent()) {
					//summarization should be harmless
					bytesNeeded += len.get();
				}
			}

			// The sum of all estimates gets a fixed reserve of 100 * 1024 * 1024 = 104857600
			// bytes. Projects without an estimate count as 0 bytes.
			bytesNeeded += 100 * 1024 * 1024; // reserve another 100mb just in case

			//folder within the workspace
			long bytesAvailable = src.get(0).getFreeSpace();

			if (bytesNeeded > bytesAvailable) {
				return Result.err(new DSErr(DSErr.DSErrType.NoSpaceLeft, "needed: " + toMegabyte(bytesNeeded) + ", free: " + toMegabyte(bytesAvailable)));
			} else {
				return Result.ok(workspace.importDetachedProjects(progress, detached));
			}
		}

		private static float toMegabyte(long bytes) {
			if (bytes == 0) {
				return 0;
			}
			// The value is converted with binary megabytes. For example, 104857600 bytes gives
			// 100.0.
			return (bytes / 1024.0f) / 1024.0f;
		}
	}

	/**
	 * Thrown if a custom project id cannot be used for the requested operation.
	 */
	public static class InvalidProjectId extends IOException {

		public InvalidProjectId(String message) {
			super(message);
		}
	}


	/**
	 * Closes a Wiz (which is no AutoCloseable) at the end of a try-with-resources block.
	 */
	private static final class ClosingWiz implements java.io.Closeable {
		final Wiz wiz;

		ClosingWiz(Wiz wiz) {
			this.wiz = wiz;
		}

		@Override
		public void close() throws IOException {
			wiz.close();
		}
	}
}
