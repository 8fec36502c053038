/*
 * Ties a print-creative project to its stored model and order pipeline. The model is read from
 * project.ppm inside a data-source transaction, unmarshalled from XML into
 * ProjectDocumentCreativePrint and scanned; any read or parse failure yields an empty Optional.
 * Order text comes from PrintCreativeOrderTxTModelGenerator, which getAbstraction hands out,
 * together with the OrderTxT converter and producer. initEmpty builds a fresh document and saves
 * the project name and its article list in one save. getArticleIds, and so initEmpty, need a
 * loaded model that declares at least one print.
 */
package de.brilaro.cewe.printcreative;

import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.cart.XTCIPostprocessor;
import de.brilaro.cewe.cart.XTCIProducer;
import de.brilaro.cewe.ordertxt.OrderTxTConverter;
import de.brilaro.cewe.ordertxt.OrderTxTMultipleModelGenerator;
import de.brilaro.cewe.ordertxt.OrderTxTProducer;
import de.brilaro.cewe.printcreative.migration.PP_RemoveContradictoryBackgrounds;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.core.collections.Collections;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

import std.ExceptionalFunction;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

/**
 * The CWPrintCreative indicates how to parse and where to find a printcreative project.
 */
public class CWProjectPrintCreative extends CWProjectPPM<ProjectDocumentCreativePrint> {
    private static final boolean DEBUG = true;
    public static final String ID = "cwprintcreative";

    @Override
    protected Optional<ProjectDocumentCreativePrint> parseModel(DataSourceTransaction tx) {
        try {
            // parseProject turns every read or parse problem into an IOException, so this catch
            // covers all failures reported through the read result.
            return Optional.some(parseProject(tx));
        } catch (IOException e) {
            return Optional.none();
        }
    }

    @Override
    protected List<Migration> getProjectMigrations() {
        List<Migration> l = new ArrayList<>(1);
        // Registers a single migration, which keeps only the latest background where a project
        // holds several.
        l.add(Migration.create(new PP_RemoveContradictoryBackgrounds(), 2015, 2, 16, 17, 1, "Some customers got multiple backgrounds, remove all but the latest"));
        return l;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <E> Optional<E> getAbstraction(Class<E> modelInterface) {
        // All three requested types are served by the same generator class, with a new instance
        // built on each call; any other type gives none.
        if (modelInterface.equals(OrderTxTMultipleModelGenerator.class) || modelInterface.equals(PrintCreativeOrderModel.class) || modelInterface.equals(PrintCreativeOrderTxTModelGenerator.class)) {
            return Optional.some((E) new PrintCreativeOrderTxTModelGenerator(getCWResources(), this));
        } else {
            return Optional.none();
        }
    }

    @Override
    public List<Integer> getArticleIds() {
        // Only one article is reported: the one of the first declared print, through
        // getArticleIdAsInt. This calls get() on the model, so a model must already be set.
        return Collections.asList(new Integer[]{getModel().get().getArticleIdAsInt()});
    }

    @Override
    public Class<ProjectDocumentCreativePrint> getProjectModelType() {
        return ProjectDocumentCreativePrint.class;
    }

    @Override
    public String getProjectModelKind() {
        // Same value as ID.
        return "cwprintcreative";
    }

    @Override
    public XTCIConverter createXTCIConverter() {
        return new OrderTxTConverter();
    }

    @Override
    public XTCIProducer createXTCIProducer() {
        return new OrderTxTProducer();
    }

    @Override
    public XTCIPostprocessor createXTCIPostprocessor() {
        return null;
    }

    public void initEmpty(String name) throws Exception {
        try {
            // The model must be set first, because getArticleIds below reads the first print of
            // this new document.
            setModel(PrintCreativeEditor.create(getCWResources()).getDocument());
            List<Integer> articleIds = getArticleIds();
            String[] sArticleIds = new String[articleIds.size()];
            for (int i = 0; i < articleIds.size(); i++) {
                // Article ids are passed on as decimal strings, so 42 becomes "42".
                sArticleIds[i] = articleIds.get(i) + "";
            }
            DTArticles.CWArticles cwArticles = DTArticles.CWArticles.create(sArticleIds);
            final DTArticles dtArticles = new DTArticles(cwArticles);

            Result<None, DSErr> err = save(CWProject.SafeKind.Auto, tx -> {
                // The articles are written only when writing the name succeeded; otherwise that
                // error becomes the transaction result.
                return Scrapers.writeProjectName(tx, name).ifOk(none -> CWProjectIndex.writeProjectArticles(tx, dtArticles));
            });

            if (!err.isOk()) {
                // A failed save becomes an exception, which the catch below wraps again like every
                // other failure.
                throw err.getErr().asException();
            }
        } catch (Throwable t) {
            throw new Exception(t);
        }
    }

    private ProjectDocumentCreativePrint parseProject(DataSourceTransaction tx) throws IOException {
        // The parse runs inside the read callback, so the stream is used only within DS.read;
        // errors come back as a DSErr result rather than being thrown.
        Result<ProjectDocumentCreativePrint, DSErr> res = DS.read(tx, Path.create("project.ppm"), new ExceptionalFunction<Result<ProjectDocumentCreativePrint, DSErr>, InputStream, IOException>() {
            @Override
            public Result<ProjectDocumentCreativePrint, DSErr> apply(InputStream in) throws IOException {
                try {
                    Document doc = XMLHelper.load(in);

                    XMLUnmarshaller unmarshaller = new XMLUnmarshaller();
                    ProjectDocumentCreativePrint doc2 = unmarshaller.unmarshal(doc.getDocumentElement(), ProjectDocumentCreativePrint.class);
                    // scanDocument runs right after unmarshalling, before the document is handed
                    // out.
                    doc2.scanDocument();
                    return Result.ok(doc2);
                } catch (Throwable t) {
                    return Result.err(DSErr.auto(t));
                }
            }
        });

        if (!res.isOk()) {
            throw new IOException(res.getErr().asException());
        } else {
            return res.get();
        }
    }



}
