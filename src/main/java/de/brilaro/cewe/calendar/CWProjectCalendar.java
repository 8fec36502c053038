/*
 * Ties a calendar project to its stored document. It parses "project.ppm" into the calendar model,
 * lists the migrations for older projects, and builds a new project from an article id. initEmpty
 * first runs the editor's calendar update in a data source transaction, then sets the model and
 * saves it together with the project name and article index; a failure in either step is rethrown
 * as an exception. Order export uses the order-text converter and producer, and getAbstraction
 * hands out the order model generator.
 */
package de.brilaro.cewe.calendar;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;

import de.brilaro.cewe.calendar.migration.Migrate_1_2_FixGroupBackgrounds;
import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.cart.XTCIPostprocessor;
import de.brilaro.cewe.cart.XTCIProducer;
import de.brilaro.cewe.ordertxt.OrderTxTConverter;
import de.brilaro.cewe.ordertxt.OrderTxTModelGenerator;
import de.brilaro.cewe.ordertxt.OrderTxTProducer;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.core.collections.Collections;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import std.ExceptionalFunction;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

public class CWProjectCalendar extends CWProjectPPM<ProjectDocumentCalendar> {
	public final static String          ID = "cwcalendar";

	@Override public Class<ProjectDocumentCalendar> getProjectModelType() {
		return ProjectDocumentCalendar.class;
	}

	@Override public String getProjectModelKind() {
		return ID;
	}

	/**
	 * Returns a one-element list holding the model's article id; getModel() is unwrapped with
	 * get(), so a model must already be loaded.
	 */
	@Override public List<Integer>     getArticleIds() {
		return Collections.asList(getModel().get().getArticleIdAsInt());
	}

	public Result<IBitmap, DecErr> getPreview(GroupId groupId) throws IOException {
		return loadPreviewImage(groupId + "_fixme.jpg");
	}

	/**
	 * Turns each article id into its decimal string, e.g. [4711] becomes ["4711"], for the project
	 * index written in initEmpty.
	 */
	private DTArticles getDTArticles() {
		List<Integer> articleIds = getArticleIds();
		String[] articleIdStrings = new String[articleIds.size()];
		for (int i = 0; i < articleIds.size(); i++) {
			articleIdStrings[i] = articleIds.get(i) + "";
		}

		DTArticles.CWArticles articles = DTArticles.CWArticles.create(articleIdStrings);
		return new DTArticles(articles);
	}

	public void initEmpty(int articleId, String projectName, String editorId, CalendariumSettings calendariumSettings, boolean compareLegacy)
		throws Exception {
		CalendarEditor editor = CalendarEditor.create(getCWResources(), articleId, editorId, calendariumSettings);
			// Runs at the best isolation level; any Throwable from the editor is turned into a
			// DSErr, so the lambda returns a Result instead of throwing.
			Result updateResult = getData().execute(DataSource.IsolationLevel.Best, (transaction) -> {
					try {
						editor.updateCalendar(transaction, editor.getDocument().getSettings(), true, compareLegacy);
						return Result.none();
					} catch (Throwable e) {
						return Result.err(DSErr.auto(e));
					}
				});

			if (!updateResult.isOk()) {
				throw ((DSErr) updateResult.getErr()).asException();
			}

			// Reached only after the update succeeded; getDTArticles, used in the save below,
			// reads its article id from this model, so the model has to be set first.
			setModel(editor.getDocument());
			// ifOk writes the article index only when writing the project name succeeded, and both
			// writes happen inside the same save.
			Result<None, DSErr> writeResult = save(CWProject.SafeKind.Auto, (transaction) ->
						Scrapers.writeProjectName(transaction, projectName)
						.ifOk(none -> CWProjectIndex.writeProjectArticles(transaction, getDTArticles()))
				);

			if (!writeResult.isOk()) {
				throw writeResult.getErr().asException();
			}
	}


	/**
	 * A read or parse failure is logged as a warning and yields none instead of propagating.
	 */
	@Override protected Optional<ProjectDocumentCalendar> parseModel(DataSourceTransaction dataSourceTransaction) {
		try {
			return Optional.some(parseCEWEData());
		} catch (IOException e) {
			LoggerFactory.getLogger(getClass()).warn("failed to parse project: ", e);
		}
		return Optional.none();
	}

	@Override protected List<Migration> getProjectMigrations() {
		List<Migration> migrations = new ArrayList<>();

		// Versions are explicit: version 1 imports the legacy mcf project into the ppm model, and
		// version 2 applies the group background fix using the resources.
		migrations.add(Migration.createFromExplicitVersion(new CalendarImportLegacy(this), 1, "mcf -> ppm"));
		migrations.add(Migration.createFromExplicitVersion(new Migrate_1_2_FixGroupBackgrounds(getCWResources()), 2, "?"));

		return migrations;
	}

	@Override public XTCIConverter createXTCIConverter() {
		return new OrderTxTConverter();
	}

	@Override public XTCIProducer createXTCIProducer() {
		return new OrderTxTProducer();
	}

	@Override public XTCIPostprocessor createXTCIPostprocessor() {
		return null;
	}

	@Override public <E> Optional<E> getAbstraction(Class<E> abstraction) {
		// All three requested types get a new generator built from the resources and this project;
		// the cast to E relies on the caller asking for one of these types.
		if (abstraction.equals(CalendarOrderModel.class) || abstraction == CalendarOrderTxtModelGenerator.class ||
			abstraction == OrderTxTModelGenerator.class) {
			return Optional.some((E) new CalendarOrderTxtModelGenerator(getCWResources(), this));
		}

		return Optional.none();
	}

	private ProjectDocumentCalendar parseCEWEData() throws IOException {
		// Any XML load or unmarshal error inside the stream callback is rethrown as an
		// IOException, so parseModel can catch it.
		Result<ProjectDocumentCalendar, DSErr> result = DS.read(getData(), Path.create("project.ppm"), new ExceptionalFunction<Result<ProjectDocumentCalendar, DSErr>, InputStream, IOException>() {
			@Override
			public Result<ProjectDocumentCalendar, DSErr> apply(InputStream stream) throws IOException {
				try {

					Document document = XMLHelper.load(stream);
					return Result.ok(new XMLUnmarshaller().unmarshal(document.getDocumentElement(), ProjectDocumentCalendar.class));
				} catch (Exception e) {
					throw new IOException(e);
				}
			}
		});

		return UtilCheck.unwrap(result);
	}
}
