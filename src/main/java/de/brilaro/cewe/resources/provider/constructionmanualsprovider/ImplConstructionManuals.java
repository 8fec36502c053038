/*
 * Loads construction manuals for articles. A prepared SQL query finds the article's row in
 * production_definitions, whose xmlData column holds a path in the "cw" data source. The XML at
 * that path is unmarshalled into the requested class. getGeneric serves the typed manual getters
 * and getConstructionManualJustDensity serves the density getters, each with its own per-article
 * cache. Both loaders are synchronized on the provider and share the one prepared statement and
 * unmarshaller. The photobook getter also aligns the cached manual's page step with the article
 * record.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider;

import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.ConstructionManualJustDensity;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.adventcalendar.ConstructionManualAdventCalendar;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.ConstructionManualPhotobook;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.calendar.ConstructionManualCalendar;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.card.ConstructionManualCard;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.directpostcard.ConstructionManualDirectPostcard;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.mobilecase.ConstructionManualMobileCase;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.photoscreen.ConstructionManualPhotoscreen;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.poster.ConstructionManualPoster;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.print.ConstructionManualPrint;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.printcreative.ConstructionManualPrintCreative;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.core.graphics.Density;
import de.brilaro.core.log.Log;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Path;

public class ImplConstructionManuals implements ConstructionManualsProvider {

    /**
     * One unmarshaller is reused for every load, and it is used only inside the two synchronized
     * loaders.
     */
    private final XMLUnmarshaller unmarshaller = new XMLUnmarshaller();
    /**
     * Full manuals keyed by article id, holding whichever manual type was loaded last for that id;
     * nothing removes entries, so the map grows with each distinct id requested.
     */
    private final Map<Integer, Object> cache = new HashMap<>();
    /**
     * Density-only views are kept apart from cache, so loading a density for an article does not
     * displace its full manual, and the reverse.
     */
    private final Map<Integer, ConstructionManualJustDensity> densityCache = new HashMap<>();
    private final CWResourcesFactory resources;
    /**
     * Prepared once and shared by both loaders, which set its parameter on every call; the
     * synchronized loaders keep two lookups from interleaving on it.
     */
    private final PreparedStatement query;
    private final DataSourcePool vfsArticles;

    /**
     * The statement is bound to db, so that connection must stay open for as long as this provider
     * is used; a failure to prepare surfaces here as SQLException.
     */
    public ImplConstructionManuals(CWResourcesFactory resources, Connection db, DataSourcePool vfsArticles) throws SQLException {
        this.resources = resources;
        final String query = "SELECT * FROM production_definitions WHERE articleId=?";
        this.query = db.prepareStatement(query);
        this.vfsArticles = vfsArticles;
    }

    @Override
    public ConstructionManualDirectPostcard getConstructionManualDirectPostcard(int articleId)
            throws EntityNotFoundException {
        // Each typed getter passes its manual class to getGeneric, and that class decides how the
        // stored XML is unmarshalled.
        return getGeneric(articleId, ConstructionManualDirectPostcard.class);
    }

    /**
     * Results are cached per articleId in one map shared by every manual type; a cached entry of
     * another type is read again and replaced. The method is synchronized because all callers
     * share the single prepared statement and the unsynchronized HashMap.
     */
    private synchronized <E> E getGeneric(int articleId, Class<E> clazz) throws EntityNotFoundException {
        // A missing entry gives null, which isInstance rejects, so a first request falls through
        // to the database load.
        Object cachedObj = cache.get(articleId);
        if (clazz.isInstance(cachedObj)) {
            return clazz.cast(cachedObj);
        }
        try {
            query.setInt(1, articleId);

            ResultSet rs = query.executeQuery();
            try {
                // Only the first matching row is read; with no row, control drops to the not-found
                // exception below.
                if (rs.next()) {
                    String vfsXmlData = rs.getString("xmlData");
                    // The stored value is a slash-separated path whose first character is dropped
                    // before splitting; for example "/manuals/123.xml" becomes the segments
                    // manuals and 123.xml.
                    Path path = Path.create(vfsXmlData.substring(1).split("/"));
                    Result<E, DSErr> res = DS.read(vfsArticles.getDataSource("cw").get(),
                            path, inputStream -> {
                                // Parse and unmarshal failures are returned as an error Result
                                // rather than thrown, so they reach the isOk check below as a
                                // value.
                                try {
                                    Document doc = XMLHelper.load(inputStream);
                                    return Result.<E, DSErr>ok(unmarshaller.unmarshal(doc.getDocumentElement(), clazz));
                                } catch (Exception e) {
                                    return Result.err(DSErr.auto(e));
                                }
                            });

                    // A failed read or parse becomes EntityNotFoundException carrying the data
                    // source error as its cause.
                    if (!res.isOk()) {
                        throw new EntityNotFoundException(res.getErr().asException());
                    }
                    E e = res.get();
                    // Only successful loads are cached, so an article that fails is queried and
                    // read again on every request.
                    cache.put(articleId, e);
                    return e;
                }
                throw new EntityNotFoundException("entity " + articleId);
            } finally {
                // Closes the result set on every path out of the block, including the return and
                // each thrown exception.
                rs.close();
            }
        } catch (Exception e) {
            // Every exception raised inside, including the EntityNotFoundException thrown just
            // above, is wrapped again with the article id, so callers always get this one type and
            // find the detail in its cause.
            throw new EntityNotFoundException("entity " + articleId, e);
        }
    }

    /**
     * Repeats the getGeneric lookup but always unmarshals into ConstructionManualJustDensity and
     * caches the result in densityCache. A non-null entry is returned directly, with no type
     * check, because this map holds only that class.
     */
    private synchronized ConstructionManualJustDensity getConstructionManualJustDensity(int articleId) throws EntityNotFoundException {
        ConstructionManualJustDensity cachedObj = densityCache.get(articleId);
        if (cachedObj != null) {
            return cachedObj;
        }
        try {
            query.setInt(1, articleId);

            ResultSet rs = query.executeQuery();
            try {
                if (rs.next()) {
                    String vfsXmlData = rs.getString("xmlData");
                    Path path = Path.create(vfsXmlData.substring(1).split("/"));
                    Result<ConstructionManualJustDensity, DSErr> res = DS.read(vfsArticles.getDataSource("cw").get(),
                            path, inputStream -> {
                                try {
                                    Document doc = XMLHelper.load(inputStream);
                                    return Result.<ConstructionManualJustDensity, DSErr>ok(unmarshaller.unmarshal(doc.getDocumentElement(), ConstructionManualJustDensity.class));
                                } catch (Exception e) {
                                    return Result.err(DSErr.auto(e));
                                }
                            });

                    if (!res.isOk()) {
                        throw new EntityNotFoundException(res.getErr().asException());
                    }
                    ConstructionManualJustDensity e = res.get();
                    densityCache.put(articleId, e);
                    return e;
                }
                throw new EntityNotFoundException("entity " + articleId);
            } finally {
                rs.close();
            }
        } catch (Exception e) {
            throw new EntityNotFoundException("entity " + articleId, e);
        }
    }

    @Override
    public ConstructionManualPrint getConstructionManualPrint(int articleId)
            throws EntityNotFoundException {
        return getGeneric(articleId, ConstructionManualPrint.class);
    }

    @Deprecated
    @Override
    public Density getProductionResolution(int articleId) throws EntityNotFoundException {
        // Returns the stored production Density object with no unit conversion.
        return getConstructionManualJustDensity(articleId).getProductionDensity();
    }

    @Override
    public Scalar<Scalar.UnitDensity> getProductionDensity(int articleId) throws EntityNotFoundException {
        // Converts the stored production density to dots per millimeter and builds the Scalar in
        // that same unit, carrying the value from the Density type into a Scalar.
        return Scalar.UnitDensity.density(getConstructionManualJustDensity(articleId).getProductionDensity().getAs(Density.UnitDensity.DotsPerMillimeter), Scalar.UnitDensity.DotsPerMillimeter);
    }

    @Override
    public Scalar<Scalar.UnitDensity> getYellowDensity(int articleId) throws EntityNotFoundException {
        // Yellow is taken from the manual's yellow-above density and, unlike production, is
        // carried across in dots per inch.
        return Scalar.UnitDensity.density(getConstructionManualJustDensity(articleId).getYellowAboveDensity().getAs(Density.UnitDensity.DotsPerInch), Scalar.UnitDensity.DotsPerInch);
    }

    @Override
    public Scalar<Scalar.UnitDensity> getGreenDensity(int articleId) throws EntityNotFoundException {
        // Green density is carried across in dots per inch, the same way as yellow.
        return Scalar.UnitDensity.density(getConstructionManualJustDensity(articleId).getGreenDensity().getAs(Density.UnitDensity.DotsPerInch), Scalar.UnitDensity.DotsPerInch);
    }

    @Override
    public ConstructionManualCalendar getConstructionManualCalendar(int articleId)
            throws EntityNotFoundException {
        return getGeneric(articleId, ConstructionManualCalendar.class);
    }

    @Override
    public ConstructionManualPhotobook getConstructionManualPhotobook(int articleId)
            throws EntityNotFoundException {
        // Comes from the shared cache, so other callers may hold this same instance. A failure
        // here propagates; only the article lookup below is allowed to fail.
        ConstructionManualPhotobook constructionManualPhotobook = getGeneric(articleId, ConstructionManualPhotobook.class);
        try {
            Article article = resources.getArticleProvider().getArticleById(articleId);
            // Locks the manual object itself because the cached instance is shared across callers
            // and is updated in this block.
            synchronized (constructionManualPhotobook) {
                // Page step is reapplied when the spine is not yet adjusted or when the article's
                // page step differs from the manual's single-page step count. For example, an
                // article step of 2 against a stored 4 triggers setPageStep, while a matching step
                // on an adjusted manual skips it.
                if (!constructionManualPhotobook.isSpineAdjusted() || article.getPageStep() != constructionManualPhotobook.getProduction().getPages().getStepsSinglePages()) {
                    constructionManualPhotobook.setPageStep(article);
                }
            }
        } catch (EntityNotFoundException e) {
            // Without an article record, the manual is returned as loaded and only a warning is
            // logged.
            Log.w(getClass(), String.format("No xtci-blob found for %s - using default page-step and spine-widths", "" + articleId));
        }
        return constructionManualPhotobook;
    }

    @Override
    public ConstructionManualMobileCase getConstructionManualMobileCase(int articleId)
            throws EntityNotFoundException {
        return getGeneric(articleId, ConstructionManualMobileCase.class);
    }

    @Override
    public ConstructionManualPoster getConstructionManualPoster(int articleId)
            throws EntityNotFoundException {
        return getGeneric(articleId, ConstructionManualPoster.class);
    }

    @Override
    public ConstructionManualAdventCalendar getConstructionManualAdventCalendar(int articleId)
            throws EntityNotFoundException {
        return getGeneric(articleId, ConstructionManualAdventCalendar.class);
    }

    @Override
    public ConstructionManualPrintCreative getConstructionManualsPrintCreative(int articleId)
            throws EntityNotFoundException {
        return getGeneric(articleId, ConstructionManualPrintCreative.class);
    }

    @Override
    public ConstructionManualPhotoscreen getConstructionManualsPhotoscreen(int articleId)
            throws EntityNotFoundException {
        return getGeneric(articleId, ConstructionManualPhotoscreen.class);
    }

    @Override
    public ConstructionManualCard getConstructionManualCard(int articleId)
            throws EntityNotFoundException {
        return getGeneric(articleId, ConstructionManualCard.class);
    }
}
