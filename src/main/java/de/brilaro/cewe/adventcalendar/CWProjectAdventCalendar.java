/*
 * Project type for advent calendars, identified by ID. The model is loaded from project.ppm by XML
 * unmarshalling followed by scanDocument. One migration is registered, and requests for the order
 * abstractions yield a fresh AdventCalendarOrderTxTModelGenerator. initEmpty builds a new document
 * through AdventCalendarEditor.create, then writes the project name and article index in one
 * automatic save.
 */
package de.brilaro.cewe.adventcalendar;

import de.brilaro.cewe.adventcalendar.migration.Migrate_ChangeSmallAdventCalendarIds;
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
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.core.collections.Collections;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

/**
 * Project for an Advent calendar.
 *
 */
public class CWProjectAdventCalendar extends CWProjectPPM<ProjectDocumentAdventCalendar> {

	private final static boolean					DEBUG				= true;
	/**
	 * Eindeutige id dieses Projekttyps ohne whitespaces
	 */
	public static final String						ID					= "cwadventcalendar";

	public static final int				ADV4	= 9417;
	public static final int				ADV10	= 7564;
	public static final int				ADV12	= 7576;
	
	public static final int				ADV13	= 7723;
	public static final int				ADV14	= 7724;
	public static final int				ADV15	= 7725;

	public static final int				ADV18	= 7789;
	public static final int				ADV19	= 7790;
	public static final int				ADV20	= 7793;
	public static final int				ADV21	= 7792;
	public static final int				ADV22	= 7791;

	@Override
	protected Optional<ProjectDocumentAdventCalendar> parseModel(DataSourceTransaction tx) {
		try {
			return Optional.some(parseProject(tx, Path.create("project.ppm")));
		} catch(Throwable t) {
			t.printStackTrace();
		}
		return Optional.none();
	}

	@Override
	protected List<Migration> getProjectMigrations() {
		List<Migration> l = new ArrayList<>();

		l.add(Migration.create(new Migrate_ChangeSmallAdventCalendarIds(), 2017, 9, 13, 11, 20, "Migrating old advent calendars to new ones."));

		return l;
	}

	@Override
	public <E> Optional<E> getAbstraction(Class<E> clazz) {
		if(clazz.equals(AdventCalendarOrderModel.class)
				|| clazz.equals(AdventCalendarOrderTxTModelGenerator.class)
				|| clazz.equals(OrderTxTModelGenerator.class)) {
			return Optional.some((E) new AdventCalendarOrderTxTModelGenerator(getCWResources(), this));
		}


		return Optional.none();
	}

	@Override
	public List<Integer> getArticleIds() {
		return Collections.asList(getModel().get().getArticleIdAsInt());
	}

	@Override
	public Class<ProjectDocumentAdventCalendar> getProjectModelType() {
		return ProjectDocumentAdventCalendar.class;
	}

	@Override
	public String getProjectModelKind() {
		return ID;
	}

	/**
	 * The model is set first because getArticleIds reads it. The article index is written only if
	 * writing the project name succeeded, and a failed save is rethrown as a plain Exception
	 * wrapping the data source error.
	 */
	public void initEmpty(int articleId, String projectName, UtilWDYPPM.Orientation orientation) throws Exception {
		setModel(AdventCalendarEditor.create(getCWResources(), articleId, orientation).getDocument());

		List<Integer> articleIds = getArticleIds();
		String[] articleIdsStrings = new String[articleIds.size()];
		for(int i = 0; i < articleIds.size(); ++i) {
			articleIdsStrings[i] = "" + articleIds.get(i);
		}

		DTArticles dtArticles = new DTArticles(DTArticles.CWArticles.create(articleIdsStrings));

		Result<None, DSErr> res = save(CWProject.SafeKind.Auto, tx -> {
			return Scrapers.writeProjectName(tx, projectName).ifOk(none -> {
				return CWProjectIndex.writeProjectArticles(tx, dtArticles);
			});
		});

		if(!res.isOk()) {
			throw new Exception(res.getErr().asException());
		}
	}

	@Override
	public XTCIConverter createXTCIConverter() {
		return new OrderTxTConverter();
	}

	@Override
	public XTCIProducer createXTCIProducer() {
		return new OrderTxTProducer();
	}

	private ProjectDocumentAdventCalendar parseProject(DataSourceTransaction tx, Path file) throws IOException {
		// Parse errors inside the reader become a DSErr result, which is then rethrown as
		// IOException; scanDocument runs on each successfully unmarshalled document.
		Result<ProjectDocumentAdventCalendar, DSErr> result = DS.read(tx, file, is -> {
			try {
				final Document loadDocument = XMLHelper.load(is);
				XMLUnmarshaller unmarshaller = new XMLUnmarshaller();
				ProjectDocumentAdventCalendar document = unmarshaller.unmarshal(loadDocument.getDocumentElement(), ProjectDocumentAdventCalendar.class);

				document.scanDocument();
				return Result.ok(document);
			} catch(Throwable t) {
				return Result.err(DSErr.auto(t));
			}
		});
		if(!result.isOk()) {
			throw new IOException(result.getErr().asException());
		}
		return result.get();
	}

	@Override
	public XTCIPostprocessor createXTCIPostprocessor() {
		return null;
	}

}
