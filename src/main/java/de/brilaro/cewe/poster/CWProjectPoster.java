/*
 * Poster project type built on the PPM project base. The model is read from "project.ppm" inside a
 * data source transaction: the XML is unmarshalled into a ProjectDocumentPoster and scanned, and
 * any failure turns into an absent model. initEmpty creates a new document through PosterEditor
 * and then saves the project name and article index in one automatic save. Order export is exposed
 * through an order generator abstraction plus an OrderTxT converter and producer.
 */
package de.brilaro.cewe.poster;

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

public class CWProjectPoster extends CWProjectPPM<ProjectDocumentPoster> {

    private final static boolean DEBUG = true;

    /**
     * Model kind identifier returned by getProjectModelKind.
     */
    public final static String ID = "cwposter";


    // @formatter:off
    public static final int P20x100PPM =  7145;
    public static final int P20x100PPP =  7147;
    public static final int P20x100PPG =  7143;
    public static final int P20x80PPM =   7144;
    public static final int P20x80PPP =   7146;
    public static final int P20x80PPG =   7142;
    public static final int P30x90PPM =   7074;
    public static final int P30x90PPP =   7084;
    public static final int P30x90PPG =   7064;
    // @formatter:on

    @Override
    protected Optional<ProjectDocumentPoster> parseModel(DataSourceTransaction dataSource) {

        // Any Throwable, including IOException from parseProject, is printed and reported as an
        // absent model instead of being thrown.
        try {
            final ProjectDocumentPoster projectDocument = parseProject(dataSource, Path.create("project.ppm"));
            return Optional.some(projectDocument);
        } catch (Throwable e) {
            e.printStackTrace();
            return Optional.none();
        }
    }

    @Override
    protected List<Migration> getProjectMigrations() {
        // A new empty list on each call, so no migrations run for this project type.
        List<Migration> migrations = new ArrayList<>();
        return migrations;
    }

    @Override
    public <E> Optional<E> getAbstraction(Class<E> clazz) {
        // Each of the three class keys yields a new generator bound to this project's resources;
        // any other class gives none. The cast is unchecked.
        if (clazz.equals(PosterOrderModel.class) || clazz.equals(PosterOrderTxTModelGenerator.class) || clazz.equals
                (OrderTxTModelGenerator.class)) {
            return Optional.some((E) new PosterOrderTxTModelGenerator(getCWResources(), this));
        }
        return Optional.none();
    }

    @Override
    public List<Integer> getArticleIds() {
      // Requires a loaded model, since the Optional is read with get(); the result always holds
      // one article id.
      return Collections.asList(getModel().get().getArticleIdAsInt());
    }

    @Override
    public Class<ProjectDocumentPoster> getProjectModelType() {
        return ProjectDocumentPoster.class;
    }

	public void initEmpty(int articleId, String projectName, UtilWDYPPM.Orientation orientation) throws Exception
	{
		// The model must be set first, because getArticleIds reads it.
		setModel(PosterEditor.create(getCWResources(), articleId, orientation).getDocument());
		List<Integer> articleIds = getArticleIds();
		String[] aIds = new String[articleIds.size()];
		for (int i = 0; i < articleIds.size(); i++) {
			// Article ids are stored as strings, e.g. 7145 becomes "7145".
			aIds[i] = "" + articleIds.get(i);
		}
		final DTArticles.CWArticles cwa = DTArticles.CWArticles.create(aIds);
		final DTArticles ds = new DTArticles(cwa);
		// The articles are written only if writing the project name succeeded, and the first error
		// ends the save.
		final Result<None, DSErr> res = save(CWProject.SafeKind.Auto, dataSource -> Scrapers
				.writeProjectName(dataSource, projectName)
				.ifOk(none -> CWProjectIndex.writeProjectArticles(dataSource, ds)));
		if (!res.isOk()) {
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

    private ProjectDocumentPoster parseProject(final DataSourceTransaction transaction, final Path type)
            throws IOException {

        // Exceptions inside the reader are turned into a Result error, so DS.read gets a value in
        // every case.
        final Result<ProjectDocumentPoster, DSErr> result = DS.read(transaction, type, (is) -> {
            ProjectDocumentPoster projectDocument;
            try {
                Document doc = XMLHelper.load(is);
                XMLUnmarshaller unmarshaller = new XMLUnmarshaller();
                projectDocument = unmarshaller.unmarshal(doc.getDocumentElement(), ProjectDocumentPoster.class);
                // Scanned right after unmarshalling, before the document is handed back.
                projectDocument.scanDocument();
                return Result.ok(projectDocument);
            } catch (Throwable t) {
                return Result.err(DSErr.auto(t));
            }
        });
        if (result.isOk()) {
            return result.get();
        }
        // The read error is rethrown as IOException for parseModel to catch.
        throw new IOException(result.getErr().asException());
    }

    @Override
    public XTCIPostprocessor createXTCIPostprocessor() {
        // Returns null rather than a postprocessor, so callers must allow a null result.
        return null;
    }

    @Override
    public String getProjectModelKind() {
        return ID;
    }
}
