/*
 * Runs project operations for a project whose model is a PrintCollection of prints, each pointing
 * to a resource by Id. The model is loaded and saved through PrintsEditor inside a data source
 * transaction. Every call to save also writes the article index, built from the distinct article
 * ids by which the editor groups the prints. Export copies each print's resource into the
 * destination project and rewrites its Id before it saves the model there. check runs one check
 * per print through a ForkedCollector, and repair removes prints whose access error is not a
 * denial. check, repair and getPrints call getModel().get() without testing presence, so they need
 * a loaded model.
 */
package de.brilaro.cewe.prints;

import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.cart.XTCIPostprocessor;
import de.brilaro.cewe.prints.migration.MigrateV1ToV2;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintAccessIssue;
import de.brilaro.cewe.prints.model.PrintAspectRatio;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.prints.model.PrintLowResolutionIssue;
import de.brilaro.cewe.prints.model.ProjectResourceAccessAdapter;
import de.brilaro.cewe.prints.util.UtilPrintProduction;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.project.check.UtilAccess;
import de.brilaro.cewe.project.check.issues.ProjectEmptyIssue;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.CollectorCallback;
import de.brilaro.core.concurrent.ForkedCollector;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.Project;
import de.brilaro.projectmanager.Scrapers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Function;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.Progress;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;

/**
 * Base class for projects which consist of single print resources.
 * <p>
 * The persisted model is a {@link PrintCollection}, which is manipulated through a {@link PrintsEditor}.
 * The article index of the project is derived from {@link PrintsEditor#groupByArticleId()}.
 */
public abstract class CWProjectAbstractPrints extends CWProject<PrintCollection> {
	/**
	 * The logger is named after the runtime subclass. getArticleIds obtains its own logger with
	 * the same name instead of using this field.
	 */
	protected Logger mLogger = LoggerFactory.getLogger(getClass());

	/**
	 * Converts the grouped article ids to integers and drops, with a warning, any id that does not
	 * parse. For example, the ids "123" and "A5" give [123]. The order follows the key set
	 * returned by groupByArticleId.
	 */
	@Override
	@Deprecated
	public final List<Integer> getArticleIds() {
		List<Integer> articleIds = new ArrayList<>();
		for (String id : groupArticleIds()) {
			try {
				articleIds.add(Integer.parseInt(id));
			} catch (NumberFormatException ex) {
				LoggerFactory.getLogger(getClass()).warn("OMS/DFM does not support integer article ids like '{}'", id);
			}
		}

		return articleIds;

	}

	/**
	 * Returns the distinct article ids of the prints as a new mutable list, in key-set order, or
	 * an empty list when no model is loaded.
	 */
	public List<String> groupArticleIds() {
		if (getModel().isPresent()) {
			PrintsEditor printsEditor = PrintsEditor.wrap(getCWResources(), getModel().get());
			Map<String, List<Print>> map = printsEditor.groupByArticleId();
			return new ArrayList<>(map.keySet());
		}
		return new ArrayList<>();

	}

	@Override
	public final Class<PrintCollection> getProjectModelType() {
		return PrintCollection.class;
	}

	@Override
	protected List<Migration> getProjectMigrations() {
		List<Migration> migrations = new ArrayList<>();
		// MigrateV1ToV2 is the only registered migration.
		migrations.add(Migration.create(new MigrateV1ToV2(getCWResources()), 2017, 2, 22, 15, 35, "v1 (xml) -> v2 (json)"));
		return migrations;
	}

	@Override
	public Optional<PrintCollection> parseModel(DataSourceTransaction tx) {
		// A load failure is logged by logErr and then turned into none, so the error itself never
		// reaches the caller.
		Result<PrintCollection, DSErr> loadRes = PrintsEditor.load(getCWResources(), tx).ifOk(same -> Result.ok(same.getModel()));
		if (loadRes.logErr().isOk()) {
			return Optional.some(loadRes.get());
		}

		return Optional.none();
	}

	@Override
	public Result<None, DSErr> saveModel(Optional<PrintCollection> model, DataSourceTransaction tx) {
		// An absent model is not treated as an error: nothing is written, and an empty ok result
		// is returned.
		if (model.isPresent()) {
			return PrintsEditor.save(model.get(), tx).logErr();
		}

		return Result.none();
	}

	@Override
	public Result<None, DSErr> save(SafeKind kind, CWProject.AdditionalSafeAction<None> safeAction) {
		// Wraps the caller's action so that the article index is written first, in the same
		// transaction. The caller's action runs only if that write succeeded, and a null action is
		// allowed.
		return super.save(kind, tx -> {
			return CWProjectIndex.writeProjectArticles(tx, getDTArticles()).ifOk(none -> {
				if (safeAction != null) {
					return safeAction.apply(tx);
				}

				return Result.none();
			});
		});

	}

	@Override
	public XTCIConverter createXTCIConverter() {
		return new PrintsConverter();
	}

	@Override
	public <E> Optional<E> getAbstraction(Class<E> cls) {
		// Each request for PrintsEditor wraps the current model in a new editor, and getEditor
		// throws Panic when no model is loaded. The ProjectResourceAccess branch calls
		// getModel().get() without checking presence.
		if (cls == PrintsEditor.class) {
			return Optional.some((E) getEditor());
		}
		if (cls.equals(ProjectResourceAccess.class)) {
			return Optional.some((E) new ProjectResourceAccessAdapter(getModel().get()));
		}
		return Optional.none();
	}

	@Override
	public Result<None, DSErr> exportProjectDocument(Project destProj, @Nullable Progress<Float> progress, @Nullable Collection<String> keepDataSources) {
		Optional<PrintCollection> projectModel = getModel();
		if(!projectModel.isPresent()) {
			return Result.none();
		}

		PrintCollection myModel = projectModel.get();

		Project srcProj = getProject();
		DataSourcePool srcPool = DataSourcePool.create(getDSPool(), srcProj.getData());
		DataSourcePool dstPool = DataSourcePool.create(getData(), destProj.getData());
		DataSourcePool srcVFSPool = getCWResources().getVFSPool();
		Function<String, Id> idMapper = createDefaultIdMapper();

		// All resource transfers and the model save run in one destination transaction. Each new
		// Id is written into this project's own model object, so after export that model refers to
		// the transferred Ids.
		return destProj.getData().execute(DataSource.IsolationLevel.Best, tx -> {
			for(Print p : myModel.prints()) {
				Id newId = transferVDO(p.resource().get(),srcPool,dstPool,srcVFSPool,tx,keepDataSources,idMapper);
				p.resource().set(newId);
			}

			return saveModel(projectModel, tx);
		});
	}

	/**
	 * Returns false only when no model is loaded. Otherwise it adds each data source id of the
	 * prints' resources once, after the optional mapping, and returns true. Prints without a
	 * resource and ids mapped to null are skipped.
	 */
	@Override
	public boolean gatherDataSourceIds(Collection<String> destDataSourceIds, Function<Id, Id> idMapper) {
		Optional<PrintCollection> projectModel = getModel();
		if(!projectModel.isPresent()) {
			return false;
		}

		PrintCollection myModel = projectModel.get();

		for(Print p : myModel.prints()) {
			if (p.resource().isPresent()) {

				Id id = p.resource().get();

				if (idMapper != null) {
					id = idMapper.apply(id);
				}

				if (id != null && !destDataSourceIds.contains(id.getDataSourceId())) {
					destDataSourceIds.add(id.getDataSourceId());
				}
			}
		}

		return true;
	}

	/**
	 * Access is checked first, and the density test runs only when access succeeded, so each print
	 * yields at most one issue. An IOException during the density test is reported as an access
	 * issue, not as low resolution.
	 */
	protected List<Issue> checkPrint(Print print) throws InterruptedException {
		List<Issue> issues = new ArrayList<>();
		Id id = print.resource().get();

		Result<None, DSErr> accessCheck = UtilAccess.checkAccess(getDSPool(), id);
		if (accessCheck.hasErr()) {
			issues.add(new PrintAccessIssue(print, accessCheck.getErr().asException()));
		} else {
			try {
				if (!UtilPrintProduction.isPrintResourceDensityOkay(SkiaGraphics.getInstance(), getCWResources(), getDSPool(), print)) {
					issues.add(new PrintLowResolutionIssue(print));
				}
			} catch (IOException e) {
				issues.add(new PrintAccessIssue(print, e));
			}
		}
		return issues;
	}
	/**
	 * An empty collection adds a ProjectEmptyIssue and queues no per-print tasks. Otherwise one
	 * checkPrint supplier is queued per print, and the collector reports progress and each result
	 * through the optional callbacks.
	 */
	@Override
	public List<Issue> check(@Nullable ProgressCallback<Float> progressCallback, @Nullable CollectorCallback<Issue> parallelResultCallback) throws InterruptedException {
		PrintCollection collection = getModel().get();

		ForkedCollector<Issue> collector = new ForkedCollector<>();
		if (collection.prints().isEmpty()) {
			collector.add(new ProjectEmptyIssue());
		}
		for (Print print : collection.prints()) {
			collector.addCollectionSupplier(() -> checkPrint(print));
		}

		return collector.collect(progressCallback, parallelResultCallback);

	}

	@Override
	public List<Issue> repair(List<Issue> issues) throws InterruptedException {
		PrintCollection collection = getModel().get();

		// prints whose resource cannot be accessed for reasons other than denied access are removed
		List<Issue> newList = Collections.filter(issues, issue -> {
			if (issue instanceof PrintAccessIssue) {
				PrintAccessIssue accessIssue = (PrintAccessIssue) issue;

				// An access-denied issue stays in the list and its print is kept. Any other access
				// error removes the print from the model and drops the issue. Issues of other
				// types pass through unchanged.
				if (UtilAccess.isAccessDeniedError(accessIssue.getAccessError())) {
					return true;
				} else {
					collection.prints().remove(accessIssue.getPrint());
					return false;
				}
			}
			return true;
		});

		// For example, a single print with a non-denial access issue shrinks the list from 1 to 0.
		// The collection is then empty, so the result is [ProjectEmptyIssue].
		if (newList.size() < issues.size()) {
			// this means, that some issues were repaired, by removing prints
			// but if the project is now empty, we should alert about this
			if (collection.prints().isEmpty()) {
				newList.add(new ProjectEmptyIssue());
			}
		}

		return newList;
	}

	/**
	 * Returns a new PrintsEditor over the current model on every call, or throws Panic when no
	 * model is loaded.
	 */
	public PrintsEditor getEditor() {
		if (getModel().isPresent()) {
			return PrintsEditor.wrap(getCWResources(), getModel().get());
		}

		throw new Panic("no model available");
	}

	/**
	 * Compute the projects meta index.
	 *
	 * @return the articles of this project
	 */
	private DTArticles getDTArticles() {
		List<String> allIds = groupArticleIds();

		// The grouped ids become the array passed to CWArticles.create. With no model loaded, this
		// array is empty.
		DTArticles.CWArticles articles = DTArticles.CWArticles.create(allIds.toArray(new String[allIds.size()]));

		return new DTArticles(articles);
	}

	/**
	 * Calls get() on both the model and the prints container, so a model must be loaded.
	 */
	public List<Print> getPrints() {
		return getModel().get().prints().get();
	}


	/**
	 * Initializes a new, empty project.
	 * @param projectTitle the name of the project
	 * @param resources the print resources
	 * @param productNumericIdentifier the article id of the product
	 * @throws Exception
	 */
	public abstract void initEmpty(String projectTitle, List<Id> resources, String productNumericIdentifier) throws Exception;

	/**
	 * Builds a new model from the resources, article id and aspect ratio, installs it, then saves
	 * it. The project name and article index are written in that same transaction. Any failure,
	 * including a save error turned into an exception, is rethrown wrapped in a plain Exception.
	 */
	public void initEmpty(String projectTitle, List<Id> resources, String productNumericIdentifier, PrintAspectRatio aspectRatio) throws Exception {
		try {
			PrintsEditor editor = PrintsEditor.createNew(getCWResources(), resources, productNumericIdentifier, aspectRatio);
			setModel(editor.getModel());
			Result<None, DSErr> result = save(SafeKind.Auto,tx -> Scrapers.writeProjectName(tx, projectTitle).ifOk(same -> CWProjectIndex.writeProjectArticles(tx, getDTArticles())));
			if(result.hasErr()) {
				throw result.getErr().asException();
			}

		} catch(Throwable e) {
			throw new Exception(e);
		}
	}

	@Override
	public XTCIPostprocessor createXTCIPostprocessor() {
		// This project kind supplies no postprocessor, so callers receive null.
		return null;
	}
}
