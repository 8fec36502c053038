/*
 * Loads, creates and describes photoscreen projects for the project framework. An existing project
 * is read from "project.ppm" inside a data-source transaction, unmarshalled from XML into a
 * ProjectDocumentPhotoscreen and scanned. A new project is built by PhotoscreenEditor in
 * initEmpty, installed as the model, and then saved with its name and article list. The class also
 * supplies the order-text converter, producer and model generator used downstream. getArticleIds
 * reads the current model, so a model must be parsed or set before it is called.
 */
package de.brilaro.cewe.photoscreen;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;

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
 * Wraps photoscreens
 */
public class CWProjectPhotoscreen extends CWProjectPPM<ProjectDocumentPhotoscreen> {

    private static final boolean DEBUG = true;
    public static final String ID = "cwphotoscreen";

    /**
     * An IOException from parseProject is printed and turned into none, so callers see an absent
     * model instead of an exception.
     */
    @Override
    protected Optional<ProjectDocumentPhotoscreen> parseModel(DataSourceTransaction transaction) {
        try {
            return Optional.some(parseProject(transaction, Path.create("project.ppm")));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Optional.none();
    }

    @Override
    public XTCIConverter createXTCIConverter() {
        return new OrderTxTConverter();
    }

    @Override
    public XTCIPostprocessor createXTCIPostprocessor() {
          return null;
    }

    @Override
    public XTCIProducer createXTCIProducer() {
        return new OrderTxTProducer();
    }

    @Override
    protected List<Migration> getProjectMigrations() {
        return new ArrayList<>();
    }

    /**
     * Each of the three listed types gets a fresh PhotoscreenOrderTxTModelGenerator bound to this
     * project, and any other type gets none. The cast to E is unchecked.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <E > Optional<E> getAbstraction(Class<E> type) {
        if (type.equals(PhotoscreenOrderModel.class)
                || type.equals(OrderTxTModelGenerator.class)
                || type.equals(PhotoscreenOrderTxTModelGenerator.class)) {
            return Optional.some((E) new PhotoscreenOrderTxTModelGenerator(getCWResources(), this));
        }
        return Optional.none();
    }

    /**
     * The list holds exactly one element, the model's article id. It calls get() on the model, so
     * a model must already be present.
     */
    @Override
    public List<Integer> getArticleIds() {
        return Collections.asList(new Integer[]{getModel().get().getArticleIdAsInt()});
    }

    @Override
    public Class<ProjectDocumentPhotoscreen> getProjectModelType() {
        return ProjectDocumentPhotoscreen.class;
    }

    /**
     * The preview file name is the group id's string form followed by a fixed suffix. A decode
     * error is rethrown wrapped in an IOException.
     */
    public IBitmap getPreview(GroupId groupId) throws IOException {
        Result<IBitmap,DecErr> img = loadPreviewImage(groupId + "_fixme.jpg");
        if (!img.isOk()) {
            throw new IOException(img.getErr().asException());
        }
        return img.get();
    }

    /**
     * setModel must run before getArticleIds, because the ids are read from the model the editor
     * just built. The ids are then turned into strings for DTArticles.
     */
    public void initEmpty(int articleId, String name, UtilWDYPPM.Orientation layout) throws Exception {
        PhotoscreenEditor photoScreenEditor = PhotoscreenEditor.create(getCWResources(), articleId, layout);

        setModel(photoScreenEditor.getDocument());

        List<Integer> articleIds = getArticleIds();
        String[] strArticleIds = new String[articleIds.size()];
        for (int i = 0; i < articleIds.size(); i++) {
            strArticleIds[i] = "" + articleIds.get(i);
        }

        DTArticles.CWArticles cwAprojectArticles = DTArticles.CWArticles.create(strArticleIds);
        DTArticles cwAprojectArticle = new DTArticles(cwAprojectArticles);
        // Inside one Auto save, the project name is written first. The article list is written
        // only if that write succeeded, and the first error is the one returned.
        Result<None,DSErr> res = save(CWProject.SafeKind.Auto,err->{
            Result<None,DSErr> tmp = Scrapers.writeProjectName(err,name);

            tmp = tmp.ifOk(ok-> CWProjectIndex.writeProjectArticles(err,cwAprojectArticle));

            return tmp;
        });

        // A failed save surfaces as a checked Exception that wraps the data-source error.
        if (!res.isOk()) {
            throw new Exception(res.getErr().asException());
        }
    }

    /**
     * Every Throwable from loading, unmarshalling or scanning is caught inside the read callback
     * and returned as a DSErr. Only the final result check throws, as an IOException. scanDocument
     * runs on the unmarshalled document before it is handed back.
     */
    private ProjectDocumentPhotoscreen parseProject(DataSourceTransaction transaction, Path path) throws IOException {
        Result<ProjectDocumentPhotoscreen,DSErr> res = DS.read(transaction, path, inputStream -> {
            try {
                Document doc = XMLHelper.load(inputStream);
                XMLUnmarshaller xmlUnmarshaller = new XMLUnmarshaller();
                ProjectDocumentPhotoscreen parsedXml = xmlUnmarshaller.unmarshal(doc.getDocumentElement(), ProjectDocumentPhotoscreen.class);
                parsedXml.scanDocument();
                return Result.ok(parsedXml);
            }catch (Throwable e){
                return Result.err(DSErr.auto(e));
            }
        });
        if (!res.isOk()){
            throw new IOException(res.getErr().asException());
        }
        return res.get();
    }

    @Override
    public String getProjectModelKind() {
        return ID;
    }
}
