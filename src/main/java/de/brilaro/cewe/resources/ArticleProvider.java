package de.brilaro.cewe.resources;

import de.brilaro.cewe.resources.internal.ImplArticleProvider;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.enums.TransferModel;
import de.brilaro.cewe.xtci.internal.ReloadableResourcesCache;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Country;
import de.brilaro.cewe.xtci.model.ServiceApiResource;
import de.brilaro.cewe.xtci.model.Transfer;
import de.brilaro.core.i18n.CountryCode;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import std.datasource.DataSource;

/**
 * Read-only catalogue of the articles, add-ons, prices, payment, delivery and shop data of one
 * shop; most lookups throw EntityNotFoundException instead of returning an empty result.
 */
public interface ArticleProvider {

    /**
     * The article with the id from the price list.
     */
    Article getArticleById(int articleId) throws EntityNotFoundException;

    /**
     * Lists every add-on that can be attached to the article with the given id.
     */
    List<AddOn> getAddOnByArticle(int articleID) throws EntityNotFoundException;

    /**
     * Returns the AddOn for the given id
     * @param addOnId the id of the Addon to fetch
     * @return the AddOn with the given extId or null if no Addon with this id exists
     */
    AddOn getAddOnById(int addOnId) throws EntityNotFoundException;

    /**
     * @return a List of all AddOn IDs
     */
    List<Integer> getAddOns() throws EntityNotFoundException;

    /**
     * @param addOnCategory the category to filter by; without a category use {@link #getAddOns} or {@link #getAddOnByArticle}
     * @return the AddOns containing addonCategory none are categorized with null
     */
    List<AddOn> getAddOnsByArticle(int articleId, AddonCategory addOnCategory) throws EntityNotFoundException;

    /**
     * Looks up the add-on category that holds the extra pages of the given article.
     */
    AddonCategory getAdditionalPagesAddonCategory(int articleId) throws EntityNotFoundException;

    /**
     * Only uses addon category names that are used for the given article
     * @param articleId the article ID to get the addon categories for
     * @return a set of categories
     */
    Set<AddonCategory> getAddonCategories(int articleId);

    /**
     * Narrows the add-on categories of the article to those passed as varargs.
     */
    Set<AddonCategory> getAddonCategories(int articleId, AddonCategory... categories) throws EntityNotFoundException;

    /**
     * get the price of an addon for an article with given quantity, pagecount and deliveryType
     * @param addOnId Addon id to get the price for
     * @param articleId article id
     * @param quantity quantity of articles
     * @param pages page count in the product
     * @param deliveryType delivery type
     * @return the addon price
     */
    Money getAddonPrice(int addOnId, int articleId, int quantity, int pages, DeliveryType deliveryType) throws EntityNotFoundException;

    /**
     * Variant without a page count; the overload that takes pages is the one to use.
     */
    @Deprecated
    Money getAddonPrice(int addOnId, int articleId, int quantity, DeliveryType deliveryType) throws EntityNotFoundException;

    /**
     * get the price of an article with given quantity and delivery type
     * @param articleId
     * @param quantity
     * @param deliveryType
     * @param addVat
     * @return the article price multiplied by the quantity
     */
    Money getArticlePriceMultipliedByQuantity(int articleId, int quantity, DeliveryType deliveryType, boolean addVat) throws EntityNotFoundException;

    /**
     * returns a list of prices and quantities which have an effect on price
     * In almost every case this will be a list with only one element.
     * @param articleId
     * @param quantity
     * @param deliveryType
     * @param addVat
     * @return
     * @throws EntityNotFoundException
     */
    List<ImplArticleProvider.PriceWithQuantity> getArticlePricesWithQuantity(int articleId, int quantity, DeliveryType deliveryType, boolean addVat) throws EntityNotFoundException;

    /**
     * Same as the overload above, with an optional input source that may be null.
     */
    List<ImplArticleProvider.PriceWithQuantity> getArticlePricesWithQuantity(int articleId, int quantity, DeliveryType deliveryType, boolean addVat, @Nullable InputSource inputSource) throws EntityNotFoundException;

    /**
     * Returns the cheapest possible price for articleId and quantity
     * If there is an articleSet available and quantity is more or equal to the article set quantity, that price is used,
     * if article set price is available but quantity is too low, the price without set is used
     * if no article set is available for that article, the normal price is used
     * @param articleId
     * @param quantity
     * @param deliveryType
     * @return
     * @throws EntityNotFoundException
     */
    Money getCheapestPossibleArticlePrice(int articleId, int quantity, DeliveryType deliveryType) throws EntityNotFoundException;

    /**
     * Returns the cheapest possible price for articleId and quantity
     * If there is an articleSet available and quantity is more or equal to the article set quantity, that price is used,
     * if article set price is available but quantity is too low, the price without set is used
     * if no article set is available for that article, the normal price is used
     * @param articleId
     * @param quantity
     * @param deliveryType
     * @param inputSource
     * @return
     * @throws EntityNotFoundException
     */
    Money getCheapestPossibleArticlePrice(int articleId, int quantity, DeliveryType deliveryType, @Nullable InputSource inputSource) throws EntityNotFoundException;

    /**
     * Easy method to get the single article from category and paper that matches cover
     * if there are multiple matching articles, the first will be used
     * if there are non matching article, an exception will be thrown
     * @param category
     * @param cover
     * @param paper
     * @return
     */
    Article getArticle(ArticleCategory category, ArticleCover cover, ArticlePaper paper) throws EntityNotFoundException;

    /**
     * Lowest base price over the articles matching both the category and the paper.
     */
    Money getCheapestArticleBasePrice(ArticleCategory category, ArticlePaper paper) throws EntityNotFoundException;

    /**
     * Lowest base price over the articles of any of the given categories.
     */
    Money getCheapestArticleBasePrice(ArticleCategory... categories) throws EntityNotFoundException;

    /**
     * Base price of one article, without quantity or delivery type applied.
     */
    Money getArticleBasePrice(int articleId) throws EntityNotFoundException;

    /**
     * Ids of every article this provider knows.
     */
    List<Integer> getArticles();

    /**
     * Ids of the articles that match both the category and the paper.
     */
    List<Integer> getArticles(ArticleCategory category, ArticlePaper paper);

    /**
     * @param category List containing the user chosen category
     * @param preferredCategories List containing the preferred category/ies
     * @return
     */
    List<Integer> getPreferredArticles(ArticleCategory category, ArticleCategory... preferredCategories);

    /**
     * @param category the category to check the article for
     * @return true if this provider contains an article with the provided category
     */
    boolean hasArticleWithCategories(ArticleCategory... category);

    /**
     * Ids of the articles in the given categories.
     */
    List<Integer> getArticles(ArticleCategory... categories);

    /**
     * Ids of the articles in the given categories, looked up by category.
     */
    List<Integer> getArticlesByCategories(ArticleCategory... categories);

    /**
     * True if an add-on with this id exists.
     */
    boolean hasAddon(int addonID);

    /**
     * True if an article with this id exists.
     */
    boolean hasArticle(int articleID);

    /**
     * returns true if articlecategory exists
     * @param articlecategory
     * @return
     */
    boolean hasCategory(ArticleCategory articlecategory);

    /**
     * return all articlecategories
     * @return
     */
    List<ArticleCategory> getArticleCategories();

    /**
     * returns the Category for a given Article ID
     * @param articleid
     * @return
     */
    List<ArticleCategory> getArticleCategories(int articleid) throws EntityNotFoundException;

    /**
     * returns article id by given article type
     * @param articletype
     * @return
     */
    int getArticleByType(String articletype) throws EntityNotFoundException;

    /**
     * return name for Shipment Method
     * @return
     */
    String getNameForShipmentMethod(ShipmentMethod shipmentMethod) throws EntityNotFoundException;

    /**
     * return online payment method name
     * @return
     */
    String getOnlineTransferMethodName(OnlineTransferMethod onlineTransferMethod) throws EntityNotFoundException;

    /**
     * return credit card name if filled
     * @return
     */
    String getCreditCardName(CreditCard creditCard) throws EntityNotFoundException;

    /**
     * return payment method name if filled
     * @return
     */
    String getPaymentName(PaymentMethod paymentMethod) throws EntityNotFoundException;

    /**
     * Name in the language with the given id.
     */
    String getName(int languageid) throws EntityNotFoundException;

    /**
     * Time these resources were last updated.
     */
    Date getLastUpdated() throws EntityNotFoundException;

    /**
     * return if an cmp is supported for this shop
     * @return
     */
    boolean isSupportedCMP();

    /**
     * Shipping group that the article is assigned to.
     */
    int getShippingGroupOfArticle(int articleId) throws EntityNotFoundException;

    /**
     * Delivery types offered for the given categories.
     */
    List<DeliveryType> getDeliveryTypes(ArticleCategory ...articleCategories) throws EntityNotFoundException;

    /**
     * Delivery types offered for one article.
     */
    List<DeliveryType> getDeliveryTypes(int articleId) throws EntityNotFoundException;

    /**
     * Delivery types offered by the shop as a whole.
     */
    List<DeliveryType> getDeliveryTypes() throws EntityNotFoundException;

    /**
     * Server URL configured for the shop.
     */
    String getServerUrl() throws EntityNotFoundException;

    /**
     * Locale of the shop.
     */
    Locale getLocale() throws EntityNotFoundException;

    /**
     * get the list of countries
     * @return
     */
    List<Country> getCountries() throws EntityNotFoundException;

    /**
     * Transfer models the shop offers.
     */
    List<TransferModel> getTransferModels() throws EntityNotFoundException;

    /**
     * Transfers configured for the shop.
     */
    List<Transfer> getTransfers() throws EntityNotFoundException;

    /**
     * get papers with matching articles for the given category
     * @param articleCategory
     * @return
     */
    Map<ArticlePaper, Integer> getCheapestPapers(ArticleCategory articleCategory) throws EntityNotFoundException;

    /**
     * get Map of Papers with all articleids for the same  category
     * @param articleCategory
     * @return
     */
    Map<ArticlePaper, List<Integer>> getPapers(ArticleCategory articleCategory) throws EntityNotFoundException;

    /**
     * get all Papers to the given category
     * @param articleCategory
     * @return
     */
    Map<ArticlePaper, Integer> getPapers(ArticleCategory articleCategory, ArticleCover articleCover) throws EntityNotFoundException;

    /**
     * get all covers for the given category
     * @param articleCategory
     * @return
     */
    Map<ArticleCover, Integer> getCovers(ArticleCategory articleCategory) throws EntityNotFoundException;

    /**
     * get all covers for the given category and paper
     * @param articleCategory
     * @return
     */
    Map<ArticleCover, Integer> getCovers(ArticleCategory articleCategory, ArticlePaper articlePaper) throws EntityNotFoundException;

    /**
     * get paper by id
     * @param id
     * @return
     */
    ArticlePaper getPaper(int id) throws EntityNotFoundException;

    /**
     * get cover by id
     * @param id
     * @return
     */
    ArticleCover getCover(int id);

    /**
     * Step by which the page count of the article can grow.
     */
    int getPageStep(int articleId) throws EntityNotFoundException;

    /**
     * get if the prices includes VAT
     * @return
     */
    boolean pricesIncludesVAT() throws EntityNotFoundException;

    /**
     * get the vat share
     * @return the vat share
     */
    double getVATShare() throws EntityNotFoundException;

    /**
     * Service API resources configured for the shop.
     */
    List<ServiceApiResource> getServiceApiResources() throws EntityNotFoundException;

    /**
     * get the currency code of the current shop
     * @return
     */
    CurrencyCode getCurrency() throws EntityNotFoundException;

    /**
     * get primary (base) country code of the current shop
     * @return
     * @throws EntityNotFoundException
     */
    CountryCode getPrimaryCountry() throws EntityNotFoundException;

    /**
     * list discount type for voucher
     * @return
     */
    List<DiscountType> getDiscountTypes() throws EntityNotFoundException;

    /**
     * get additional price for payment
     * @param paymentMethod
     * @return
     * @throws EntityNotFoundException
     */
    Money getPaymentPrice(PaymentMethod paymentMethod) throws EntityNotFoundException;

    /**
     * true if vouchers are handled at backend
     * @return
     */
    boolean hasPhotosSofort();

    /**
     * check if dlc articles wont show if key account has blocked the dlc
     * @return list of blocked articles
     */
    List<String> getBlockedArticles() throws EntityNotFoundException;

    /**
     * get the input source, use keyaccount from context
     * @return
     */
    InputSource getInputSource() throws EntityNotFoundException;

    /**
     * Returns the keyaccount id from the keyaccount from the context
     * @return
     */
    int getKeyaccount() throws EntityNotFoundException;

    /**
     * Returns the international postage for postcards
     * @return
     */
    Integer getInternationalPostcardPostage();

    /**
     * finds all logo's and stores them into ResKa
     * @param ds
     * @param xtci
     * @param db
     * @param cache
     */
    void updateKeyaccountLogos(DataSource ds, XTCIService xtci, Connection db, ReloadableResourcesCache cache);

    /**
     * set the names of every address type
     * @param db
     * @param xtci
     * @throws SQLException
     * @throws XTCIException
     * @throws XTCIServiceException
     */
    void updateName(Connection db, XTCIService xtci) throws SQLException, XTCIException, XTCIServiceException;

    /**
     * Sets the xtci for one time use
     * @param xtci
     */
    void setXTCI(CWMXTCIService xtci);

    /**
     * The fee of the standard delivery for the delivery type and input source, from the price
     * list; null when the price list has no shipment fees.
     */
    Money getShipmentFees(DeliveryType deliveryType, int inputSource) throws EntityNotFoundException;

    /**
     * The fee of the shipment method for the delivery type and input source, from the price list;
     * null when the price list has no shipment fees.
     */
    Money getShipmentFees(ShipmentMethod shipmentMethod, DeliveryType deliveryType, int inputSource) throws EntityNotFoundException;

    /**
     * The shipment methods of the price list.
     */
    java.util.List<de.brilaro.cewe.xtci.model.ShipmentMethod> getShipmentMethods() throws EntityNotFoundException;
}
