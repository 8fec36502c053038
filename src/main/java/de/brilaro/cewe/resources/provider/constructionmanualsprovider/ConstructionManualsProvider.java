/*
 * Declares lookups, each keyed by an integer article id, that return either a product's
 * construction manual or one of its print densities, and each may throw EntityNotFoundException
 * for that id. Ten methods each return the manual for one product type. Four return densities:
 * three as Scalar values in a density unit, and one, deprecated, as a core graphics Density.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider;

import com.brilaro.wdg.Scalar;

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
import de.brilaro.core.graphics.Density;

/**
 * Implementations receive only the article id, so the product type a caller expects is chosen by
 * which getter it calls, not by anything passed in.
 */
public interface ConstructionManualsProvider {

    public ConstructionManualDirectPostcard getConstructionManualDirectPostcard(int articleId)
            throws EntityNotFoundException;

    /**
     * Deprecated form of the production density that returns a Density object;
     * getProductionDensity below gives it as a Scalar with an explicit density unit.
     */
    @Deprecated
    public Density getProductionResolution(int articleId)
            throws EntityNotFoundException;

    public Scalar<Scalar.UnitDensity> getProductionDensity(int articleId)
            throws EntityNotFoundException;

    /**
     * Yellow and green densities come back in the same Scalar form as the production density, so
     * callers can compare them with units attached.
     */
    public Scalar<Scalar.UnitDensity> getYellowDensity(int articleId)
            throws EntityNotFoundException;

    public Scalar<Scalar.UnitDensity> getGreenDensity(int articleId)
            throws EntityNotFoundException;

    public ConstructionManualPrint getConstructionManualPrint(int articleId)
            throws EntityNotFoundException;

    public ConstructionManualCalendar getConstructionManualCalendar(int articleId)
            throws EntityNotFoundException;

    public ConstructionManualPhotobook getConstructionManualPhotobook(int articleId)
            throws EntityNotFoundException;

    public ConstructionManualMobileCase getConstructionManualMobileCase(int articleId)
            throws EntityNotFoundException;

    public ConstructionManualPoster getConstructionManualPoster(int articleId)
            throws EntityNotFoundException;

    public ConstructionManualAdventCalendar getConstructionManualAdventCalendar(int articleId)
            throws EntityNotFoundException;

    /**
     * These two getters use the plural getConstructionManuals prefix, unlike their neighbours, so
     * implementations and callers must match these exact names.
     */
    public ConstructionManualPrintCreative getConstructionManualsPrintCreative(int articleId)
            throws EntityNotFoundException;

    public ConstructionManualPhotoscreen getConstructionManualsPhotoscreen(int articleId)
            throws EntityNotFoundException;

    public ConstructionManualCard getConstructionManualCard(int articleId)
            throws EntityNotFoundException;
}
