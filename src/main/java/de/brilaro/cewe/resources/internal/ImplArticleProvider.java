/*
 * Serves articles, add-ons, transfers, prices, shipment and payment data, keyaccount logos, design
 * styles and layout templates from SQL tables in a ConnectionPool and from marshalled objects in
 * the "cw" data source of a DataSourcePool. The update methods fetch a price list and ordering
 * details from an XTCI service, clear and refill the tables so each xmldata column holds a path
 * under "cw", write the objects to those paths and then drop the EntityCache. Reads go through
 * getCache(), whose EntityCache resolves rows to paths, unmarshalls the entities and memoizes them
 * until the next update. Template queries filter layouts by layout metas, by generated SQL or by a
 * wiz DB query.
 */
package de.brilaro.cewe.resources.internal;

import com.brilaro.wdg.RuntimeContext;
import com.brilaro.wdg.skia.Canvas;
import com.brilaro.wdg.skia.ImageBitmap;
import com.brilaro.wdg.skia.ImageEncoder;
import com.brilaro.wdg.skia.ImageFormat;
import com.brilaro.wdg.skia.Paint;
import com.brilaro.wiz.connector.datasource.DSWizDB;
import com.brilaro.wiz.connector.datasource.WIZDataSource;
import com.brilaro.wiz.relational.WizDBTransaction;

import de.brilaro.algo.Accumulate;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.FeaturesResources;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.ServiceProvider;
import de.brilaro.cewe.resources.StyleProvider;
import de.brilaro.cewe.resources.designstyle.DesignStyle;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarV1;
import de.brilaro.cewe.resources.designstyle.calendar.DS_MetaCatalog;
import de.brilaro.cewe.resources.designstyle.calendar.DS_MetaData;
import de.brilaro.cewe.resources.layout.FilterEnum;
import de.brilaro.cewe.resources.layout.LayoutMeta;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.ImplKeyaccountGroupProvider;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.enums.KeyaccountsVisibility;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.cewe.xtci.enums.TransferModel;
import de.brilaro.cewe.xtci.internal.ReloadableResourcesCache;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Country;
import de.brilaro.cewe.xtci.model.GenericKeyaccountsResponse;
import de.brilaro.cewe.xtci.model.Group;
import de.brilaro.cewe.xtci.model.IDObject;
import de.brilaro.cewe.xtci.model.InnerElementInt;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.cewe.xtci.model.Keyaccount;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.PayMethod;
import de.brilaro.cewe.xtci.model.PaymethodFee;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.PricelistResponseContent;
import de.brilaro.cewe.xtci.model.Prices;
import de.brilaro.cewe.xtci.model.ServiceApiResource;
import de.brilaro.cewe.xtci.model.ShipmentMethodFee;
import de.brilaro.cewe.xtci.model.Transfer;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.concurrent.ConditionalValue;
import de.brilaro.core.i18n.CountryCode;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.i18n.UtilI8N;
import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.core.io.UtilIO;
import de.brilaro.core.jdbc.ConnectionPool;
import de.brilaro.core.lang.RefInt;
import de.brilaro.core.log.Log;
import de.brilaro.core.text.UtilText;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import io.Streams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Optional;
import std.Result;
import std.annotations.NotInMain;
import std.datasource.AccessPath;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathWrite;

public class ImplArticleProvider implements ArticleProvider, ServiceProvider, StyleProvider, LayoutProvider {
	/**
	 * Compiled in the static block below. isKnownSubCategory uses matches(), so the whole sub
	 * category must be one of the six alternatives: "tilted" passes, while "tilted2" or "Lax" do
	 * not.
	 */
	static Pattern sKnownSubCategory;
	private Logger                 logger = LoggerFactory.getLogger(getClass());
	/**
	 * Built lazily by getCache() and set back to null under the same monitor at the end of a
	 * successful update(...). The next read then builds a fresh EntityCache over the new table
	 * contents instead of serving entities loaded before the update.
	 */
	private       EntityCache                cache;
	private       ConnectionPool             pool;
	private       File                       dataDirectory;
	private       TypedMap                   configuration;
	/**
	 * Bit mask of the logo types whose stored file has been seen, one bit per type at 1 <<
	 * LogoType.ordinal(). For example, the value 5 means the types with ordinals 0 and 2 are
	 * known. getKeyaccountLogo sets bits and also synchronizes on this object, and setXTCI clears
	 * the whole mask.
	 */
	private       AtomicInteger              logosUpdated   = new AtomicInteger(0);
	/**
	 * Holds the service passed to setXTCI. insertArticles reads the client input source through
	 * it, and getKeyaccountLogo uses it to refresh missing logos.
	 */
	private       ConditionalValue<CWMXTCIService> xtciService = new ConditionalValue<>();
	/**
	 * When true, getTemplateIds and getTemplates_h2 filter the loaded layout metas in memory and
	 * never build the SQL statement from makeStatement.
	 */
	protected boolean mUseLayoutMetas = true;
	
	/**
	 * Supplies the "cw" data source for every blob read and write. When it is null, the
	 * constructor leaves mLoadedLayouts null, and internalUpdate clears the tables without
	 * refilling them.
	 */
	DataSourcePool vfsArticles;
	private File             calendarStyleCatalog;
	/**
	 * Article categories that have general templates. When filterGeneralTemplates is true, an
	 * ArticleCategory filter whose category is not in this set is dropped before the query, so it
	 * no longer narrows the result.
	 */
	private static final HashSet<ArticleCategory> mTemplateArticleCategories = new HashSet<>();
	static {
		mTemplateArticleCategories.add(ArticleCategory.Calendar);
		mTemplateArticleCategories.add(ArticleCategory.Card);
		mTemplateArticleCategories.add(ArticleCategory.CardXL);
		mTemplateArticleCategories.add(ArticleCategory.Landscape);
		mTemplateArticleCategories.add(ArticleCategory.Portrait);
		mTemplateArticleCategories.add(ArticleCategory.Quadratic);
		mTemplateArticleCategories.add(ArticleCategory.P20x100);
		mTemplateArticleCategories.add(ArticleCategory.P20x80);
		mTemplateArticleCategories.add(ArticleCategory.P30x90);
		mTemplateArticleCategories.add(ArticleCategory.P20x60);
		mTemplateArticleCategories.add(ArticleCategory.PrintCreative);
		mTemplateArticleCategories.add(ArticleCategory.P9er);
		mTemplateArticleCategories.add(ArticleCategory.P10er);
		mTemplateArticleCategories.add(ArticleCategory.P11er);
		mTemplateArticleCategories.add(ArticleCategory.P13er);
		mTemplateArticleCategories.add(ArticleCategory.Photoscreen1to2);
		mTemplateArticleCategories.add(ArticleCategory.Photoscreen2to3);
		mTemplateArticleCategories.add(ArticleCategory.Photoscreen3to4);
		mTemplateArticleCategories.add(ArticleCategory.PhotoscreenQuadratic);
		mTemplateArticleCategories.add(ArticleCategory.PhotoscreenSpecial);
		mTemplateArticleCategories.add(ArticleCategory.PH_SCREEN20x60);
		mTemplateArticleCategories.add(ArticleCategory.PH_SCREEN20x80);
		mTemplateArticleCategories.add(ArticleCategory.PH_SCREEN30x90);
		mTemplateArticleCategories.add(ArticleCategory.PosterQuadratic);
		mTemplateArticleCategories.add(ArticleCategory.Poster2to3);
		mTemplateArticleCategories.add(ArticleCategory.EventCard);
		mTemplateArticleCategories.add(ArticleCategory.EventCardXL);
		mTemplateArticleCategories.add(ArticleCategory.SquareCard);
		mTemplateArticleCategories.add(ArticleCategory.LongFold);
		mTemplateArticleCategories.add(ArticleCategory.ShortFold);
		mTemplateArticleCategories.add(ArticleCategory.WallDeco1to2);
		mTemplateArticleCategories.add(ArticleCategory.WallDeco2to3);
		mTemplateArticleCategories.add(ArticleCategory.WallDeco3to4);
		mTemplateArticleCategories.add(ArticleCategory.WallDeco20x60);
		mTemplateArticleCategories.add(ArticleCategory.WallDeco20x80);
		mTemplateArticleCategories.add(ArticleCategory.WallDeco30x90);
		mTemplateArticleCategories.add(ArticleCategory.WallDecoQuadradic);
		sKnownSubCategory = Pattern.compile("(lax|fancy|tilted|lap|full|large)");
	}
	/**
	 * Tracks loaded layout sets for loadLayoutFilters and setLayouts. It is created only when the
	 * constructor gets a non-null vfsArticles.
	 */
	LayoutRefs.LoadedLayouts mLoadedLayouts;

	/**
	 * Each of these three ids serves three purposes: the name column of an xtci_blobs_responses
	 * row, the last segment of the blob path under cw/xtci_blobs_responses, and the root name
	 * passed to ImplUtil.marshall.
	 */
	private static final String ID_ORDERDETAILS = "orderdetails";

	private static final String ID_PRICELIST = "pricelist";
	private static final String ID_PARAMS = "params";

	/**
	 * Without the config argument, configuration stays null, so fetchDeactivatedArticles adds only
	 * the hard coded article ids during an update.
	 */
	public ImplArticleProvider(ConnectionPool pool, DataSourcePool vfsArticles) {
		this.pool = pool;
		this.vfsArticles = vfsArticles;
		if(vfsArticles != null) {
			mLoadedLayouts = new LayoutRefs.LoadedLayouts(vfsArticles.getDataSource("cw").get());
		}
	}

	public ImplArticleProvider(ConnectionPool connectionPool, TypedMap config, DataSourcePool vfsArticles) {
		this(connectionPool, vfsArticles);
		configuration = config;
	}

	public TypedMap getConfiguration() {
		return configuration;
	}

	/**
	 * Requests the price list for every TransferModel value and stores the shipping groups
	 * reported by the service, then delegates to the five-argument update.
	 */
	public void update(Connection connection, XTCIService xtci, List<DiscountType> discountTypes) throws SQLException, XTCIException, XTCIServiceException {
		List<TransferModel> transferModels = Collections.unmodifiableList(Arrays.asList(TransferModel.values()));
		List<ShippingGroup> shippingGroups = xtci.getShippingGroups();
		update(connection, xtci, discountTypes, transferModels, shippingGroups);
	}

	/**
	 * Rewrites only the ordering details blob and its row. The cache is not reset here, so an
	 * EntityCache that already holds ordering details keeps returning the earlier object until the
	 * next full update.
	 */
	public void update(Connection connection, OrderingDetailsResponse ordetDetails) throws SQLException {
		updateOrderingDetails(connection, ordetDetails);
	}

	/**
	 * Retrieves the XTCI data and stores it in the DB and blob-storage.
	 *
	 * @param connection     A SQL connection
	 * @param xtci           XTCI service, provides the actual data
	 * @param discountTypes  Selects the discount this shall be used for the products query
	 * @param transferModels Selects the transfer models used for the products query
	 * @param shippingGroups Shipping groups stored with the parameters
	 * @throws SQLException
	 */
	public void update(Connection connection, XTCIService xtci, List<DiscountType> discountTypes, List<TransferModel> transferModels, List<ShippingGroup> shippingGroups) throws SQLException {
		// The caller's auto commit mode is restored in the finally block, whether the update
		// commits or rolls back.
		boolean orgAutoCommit = connection.getAutoCommit();

		connection.setAutoCommit(false);

		try {
			// Besides the JDBC flag, auto commit is also switched off with a SQL statement on the
			// same connection before any DELETE runs. The deletes and inserts of internalUpdate
			// therefore form one transaction.
			connection.createStatement().execute("SET AUTOCOMMIT FALSE");
			internalUpdate(connection, xtci, discountTypes, transferModels, shippingGroups);

			// Reached only when internalUpdate returned normally; any exception skips the commit
			// and goes to the rollback.
			connection.commit();
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception undoes every DELETE and INSERT of this run on the connection, then is
			// rethrown wrapped in a RuntimeException. This includes XTCI service failures and
			// unchecked exceptions.
			connection.rollback();

			throw new RuntimeException(e);
		} finally {
			connection.setAutoCommit(orgAutoCommit);
		}

		// Runs only after the commit, because the catch block rethrows. After a failed update, the
		// old cache keeps serving the previous entities.
		synchronized (this) {
			cache = null;
		}
	}

	/**
	 * The six DELETE statements come first and run inside the caller's transaction, so if fetching
	 * the price list fails, the rollback in update restores the deleted rows. The properties and
	 * article_addon tables are cleared too, because insertProperties and insertAddons refill them
	 * from scratch.
	 */
	private void internalUpdate(Connection connection, XTCIService xtci, List<DiscountType> discountTypes, List<TransferModel> transferModels, List<ShippingGroup> shippingGroups) throws SQLException, XTCIException, XTCIServiceException, EntityNotFoundException {
		//First we clear all tables
		connection.createStatement().execute("DELETE FROM xtci_blobs_article");
		connection.createStatement().execute("DELETE FROM xtci_blobs_addon");
		connection.createStatement().execute("DELETE FROM xtci_blobs_transfer");
		connection.createStatement().execute("DELETE FROM xtci_blobs_responses");
		connection.createStatement().execute("DELETE FROM properties");
		connection.createStatement().execute("DELETE FROM article_addon");
		//Now go get articles and all stuff
		PricelistResponse pricelistArtIds = xtci.getPricelistArtIds(transferModels, discountTypes, getSupportedArticleIds());
		
		// Articles whose shipping group has no transfer are removed from the response here.
		// Because this happens before insertArticles and insertBlobs see the response, neither the
		// article rows nor the stored price list contain them.
		validateXTCI(pricelistArtIds.getContent());
		
		// Read once before the inserts, because both insertArticles and the stored XtciParameters
		// use the same list.
		List<String> deactivatedArticles = fetchDeactivatedArticles(configuration);

		// With no data source pool, nothing below runs, so the tables stay empty after the deletes
		// above.
		if (vfsArticles != null) {
			// Articles, add-ons and transfers are written inside one data source transaction. An
			// SQLException inside the lambda becomes an error Result, which is turned back into an
			// SQLException below so that update rolls back the SQL side.
			Result result = vfsArticles.execute(Id.createEmpty("cw"), (transaction) -> {
				try {
					insertArticles(connection, pricelistArtIds, deactivatedArticles, transaction);
					insertAddons(connection, pricelistArtIds, transaction);
					insertTransfers(connection, pricelistArtIds, transaction);
				} catch (SQLException e) {
					return Result.err(DSErr.auto(e));
				}
				return Result.none();
			});
			if (result.hasErr()) {
				throw new SQLException(((DSErr) result.getErr()).asException());
			}

			// Runs after the article transaction and opens its own data source transaction for the
			// price list, ordering details and parameter blobs.
			insertBlobs(connection, xtci, pricelistArtIds, discountTypes, transferModels, shippingGroups, deactivatedArticles);
			//update other parameters
			insertProperties(connection, xtci);

		}
	}

	/**
	 * Collects articleId from every production_definitions row. The price list request in
	 * internalUpdate asks for exactly these ids.
	 */
	public List<Integer> getSupportedArticleIds() throws EntityNotFoundException {
		List<Integer> ids = new ArrayList<>();
		try (Connection connection = pool.getConnection()) {
			PreparedStatement prepareStatement = connection.prepareStatement("SELECT * FROM production_definitions");
			ResultSet resultSet = null;
			try {
				resultSet = prepareStatement.executeQuery();
				while (resultSet.next()) {
					ids.add(resultSet.getInt("articleId"));
				}
			} finally {
				if (resultSet != null) {
					resultSet.close();
				}
			}
		} catch (SQLException e) {
			// An SQL failure is logged and the ids gathered so far are returned, possibly an empty
			// list, instead of raising an error.
			LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
		}
		return ids;
	}
	
	/**
	 * Splits the "disabledArticles" configuration value on commas and removes all spaces from each
	 * part, so " 101, 2 02" gives "101" and "202". A null configuration or a null value
	 * contributes nothing.
	 */
	public static List<String> fetchDeactivatedArticles(TypedMap configuration) {
		List<String> deactivatedArticles = new ArrayList<>();
		if(configuration != null) {
			String value = configuration.getEntry("disabledArticles").getDerivedValue();
			if(value !=null) {
				String[] split = UtilText.split(value, ',');
				for(String oneArticleId:split) {
					deactivatedArticles.add(oneArticleId.replace(" ", ""));
				}
			}
		}
		//Hard coded deactivated articles
		deactivatedArticles.add("9015");
		deactivatedArticles.add("9016");
		deactivatedArticles.add("9400");
		deactivatedArticles.add("9401");
		
		// The hard coded ids are appended after the configured ones without a duplicate check, so
		// an id listed in both appears twice. The contains() check in insertArticles is unaffected
		// by the duplicate.
		return deactivatedArticles;
	}
	
	/**
	 * Keeps only articles whose shipping group equals the group of at least one transfer. For
	 * example, with transfers in groups 1 and 4, an article in group 4 stays and one in group 7 is
	 * removed. The response content is changed in place.
	 */
	private void validateXTCI(PricelistResponseContent pricelist) {
		List<Article> illegarArticles = new ArrayList<>();
		for(Article article:pricelist.getArticles().getArticles()) {
			int shippingGroup = article.getGroup();
			boolean found = false;
			for(Transfer transfer:pricelist.getTransfers().getTransfers()) {
				//Its found if there exist a corresponding transfer
				if(shippingGroup==transfer.getGroup()){
					found = true;
					break;
				}	
			}
			if(!found) {
				illegarArticles.add(article);
			}	
		}
		
		// Removal happens in a second loop because removing from the list during the for-each
		// above would break that iteration for standard list types.
		for(Article article:illegarArticles) {
			pricelist.getArticles().getArticles().remove(article);
		}
	}

	/**
	 * Stores a single properties row holding the client locale's toString() form. getLocale parses
	 * it back with UtilI8N.getLocaleFromString.
	 */
	private void insertProperties(Connection connection, XTCIService xtci) throws SQLException, XTCIException, XTCIServiceException {
		PreparedStatement ps = connection.prepareStatement("INSERT INTO properties (key,value) VALUES (?,?)");
		ps.setString(1, PROPERTY_XTCI_CLIENT_LOCALE);
		ps.setString(2, xtci.getClientData().getLocale().toString());
		ps.execute();
	}

	public static final String PROPERTY_XTCI_CLIENT_LOCALE = "XTCI_CLIENT_LOCALE";

	/**
	 * Writes the price list, ordering details and XtciParameters as three blobs at fixed paths,
	 * then inserts one xtci_blobs_responses row per blob pointing at its path. The rows are
	 * inserted only if the data source transaction reports ok. On an error Result no row is
	 * written and no exception is raised.
	 */
	private void insertBlobs(Connection connection, XTCIService xtci, PricelistResponse pricelistArtIds, List<DiscountType> discounts, List<TransferModel> models, List<ShippingGroup> groups, List<String> disabledArticles) throws SQLException, XTCIException, XTCIServiceException {


		// The same prepared statement is rebound and executed three times, once per response id.
		PreparedStatement ps = connection.prepareStatement("INSERT INTO xtci_blobs_responses (name,xmldata,lastUpdated) VALUES (?,?,?)");

		Path file = Path.create("cw", "xtci_blobs_responses", ID_PRICELIST);
		Path fileOrderDetails = Path.create("cw", "xtci_blobs_responses", ID_ORDERDETAILS);
		Path fileParams = Path.create("cw", "xtci_blobs_responses", ID_PARAMS);

		OrderingDetailsResponse orderDetails = xtci.getOrderingDetails();

		int kaId = xtci.getClientData().getKeyaccountId();
		List<DeliveryType> deliveryTypes = xtci.getDeliveryTypes();
		// The parameters record a fixed true for pricesIncludesVAT and a fixed 0.19 VAT share,
		// which pricesIncludesVAT() and getVATShare() later return. They also hold the client
		// keyaccount, server URL, input source and the deactivated article list.
		XtciParameters params = new XtciParameters(true, 0.19d, kaId, xtci.getServerData().getUrl().toString(), discounts, models, groups, deliveryTypes, xtci.getClientData().getInputSource(), disabledArticles);
		if (vfsArticles.execute(Id.createEmpty("cw"), (transaction) -> {
			writeBlobs(file, pricelistArtIds, fileOrderDetails, orderDetails, fileParams, params, transaction);
			return Result.none();
		}).isOk()) {

			ps.setString(1, ID_PRICELIST);
			// The path is stored as a string. The EntityCache readers drop its first character and
			// split the rest on "/" to rebuild the Path, so this format and those readers must
			// change together.
			ps.setString(2, file.toString());
			ps.setDate(3, new Date(System.currentTimeMillis()));
			ps.execute();

			ps.setString(1, ID_ORDERDETAILS);
			ps.setString(2, fileOrderDetails.toString());
			ps.setDate(3, new Date(System.currentTimeMillis()));
			ps.execute();

			ps.setString(1, ID_PARAMS);
			ps.setString(2, fileParams.toString());
			ps.setDate(3, new Date(System.currentTimeMillis()));
			ps.execute();

		}

	}

	/**
	 * The transaction body of {@link #insertBlobs} (called by {@link InsertBlobsFunction}).
	 */
	static Result writeBlobsInTransaction(Path file, PricelistResponse pricelistArtIds, Path fileOrderDetails, OrderingDetailsResponse orderDetails, Path fileParams, XtciParameters params, DataSourceTransaction transaction) {
		writeBlobs(file, pricelistArtIds, fileOrderDetails, orderDetails, fileParams, params, transaction);
		return Result.none();
	}

	/**
	 * Marshalls each object with its response id as root name and streams it into the matching
	 * path through the DSPathWrite abstraction. The Results of the three write calls are not
	 * inspected, so this method returns Result.none() in every case.
	 */
	static Result writeBlobs(Path file, PricelistResponse pricelistArtIds, Path fileOrderDetails, OrderingDetailsResponse orderDetails, Path fileParams, XtciParameters params, DataSourceTransaction transaction) {
		transaction.getAbstraction(DSPathWrite.class).get().write(file, (in) -> {

			Streams.transfer(ImplUtil.marshall(pricelistArtIds, ID_PRICELIST), in);
			return Result.none();
		});

		transaction.getAbstraction(DSPathWrite.class).get().write(fileOrderDetails, (in) -> {
			Streams.transfer(ImplUtil.marshall(orderDetails, ID_ORDERDETAILS), in);
			return Result.none();
		});
		transaction.getAbstraction(DSPathWrite.class).get().write(fileParams, (in) -> {
			Streams.transfer(ImplUtil.marshall(params, ID_PARAMS), in);
			return Result.none();
		});
		return Result.none();
	}

	/**
	 * Updates the stored keyaccount name and description
	 *
	 * @param connection
	 * @param xtci
	 * @throws SQLException
	 * @throws XTCIServiceException
	 * @throws XTCIException
	 */
	@Override
	public void updateName(Connection connection, XTCIService xtci) throws SQLException, XTCIException, XTCIServiceException {

		// Creates the table on first use. The delete and single insert that follow leave it
		// holding just the row for the resolved keyaccount, which EntityCache.getKeyaccountName
		// later reads by keyaccount id.
		connection.createStatement().execute("CREATE TABLE IF NOT EXISTS keyaccount_data (keyaccount INT, name VARCHAR(255), description VARCHAR(255))");

		// Resolved before the delete, so an exception from the XTCI service leaves the previous
		// row in place.
		Keyaccount topAccount = getGenericKeyaccount(connection, xtci);

		connection.createStatement().execute("DELETE FROM keyaccount_data");


		PreparedStatement statement = connection.prepareStatement("insert into keyaccount_data (keyaccount,name,description) values(?,?,?)");
		statement.setInt(1, topAccount.getId());
		statement.setString(2, topAccount.getShortName());
		statement.setString(3, topAccount.getAdDescription());

		statement.execute();
	}

	/**
	 * Resolves the client's keyaccount as listed under the "multicustomer" group entry for a
	 * locale. That locale is built from the first language and first country in the stored
	 * ordering details. When no entry is found, or the client is not listed under it, a
	 * placeholder is built whose id and short name are the client keyaccount id. Null logo change
	 * dates are then set to the epoch, on the found-entry path only.
	 */
	private Keyaccount getGenericKeyaccount(Connection connection, XTCIService xtci) throws SQLException, XTCIException, XTCIServiceException {
		KeyaccountGroupProvider kag = new ImplKeyaccountGroupProvider(connection);
		KeyaccountGroupProvider.Entry entry = null;
		try {
			// Read from the EntityCache, so a previous update must have stored ordering details.
			// An EntityNotFoundException is only logged and leaves entry null.
			OrderingDetailsResponse response = getOrderingDetailsResponse();
			String cc = response.getContent().getCountries().getCountries().get(0).getId();
			String langCode = response.getContent().getLanguages().getLanguages().get(0).getId();
			// Built as language plus country: language "de" and country "AT" give the locale
			// de_AT.
			Locale locale = new Locale(langCode, cc);
			entry = kag.getEntry("multicustomer", locale);
		} catch (EntityNotFoundException e) {
			LoggerFactory.getLogger(getClass()).error("failed to get country entry for keyaccount", e);
		}
		Keyaccount topAccount;
		// This placeholder carries the current time as logo change dates. updateKeyAccountLogo
		// therefore sees a timestamp that differs from the cached one on every call.
		if (entry == null) {
			LoggerFactory.getLogger(getClass()).error("cannot determine parent multicustomer keyaccount for " + xtci.getClientData().getKeyaccountId());
			topAccount = new Keyaccount();
			topAccount.setId(xtci.getClientData().getKeyaccountId());
			topAccount.setShortName("" + xtci.getClientData().getKeyaccountId());
			topAccount.setLandscapeLogoUrlLastChanged(new java.util.Date());
			topAccount.setSquareLogoUrlLastChanged(new java.util.Date());
		} else {
			topAccount = getKeyaccount(entry, xtci);
			if (topAccount == null) {
				try {
					LoggerFactory.getLogger(getClass()).error("the keyaccount {} is not declared in its mps country/parent keyaccount for {}", xtci.getClientData().getKeyaccountId(), getOrderingDetailsResponse().getContent().getCountries().getCountries().get(0).getId());
				} catch (EntityNotFoundException e) {
					LoggerFactory.getLogger(getClass()).error("the keyaccount {} is not declared in its mps country/parent keyaccount", xtci.getClientData().getKeyaccountId());
				}

				// Unlike the placeholder above, this one uses epoch dates, so its change dates
				// stay equal across calls.
				topAccount = new Keyaccount();
				topAccount.setId(xtci.getClientData().getKeyaccountId());
				topAccount.setShortName("" + topAccount.getId());
				topAccount.setLandscapeLogoUrlLastChanged(new Date(0));
				topAccount.setSquareLogoUrlLastChanged(new Date(0));
			}

			//missing dates default to the epoch
			if (topAccount.getLandscapeLogoUrlLastChanged() == null) {
				LoggerFactory.getLogger(getClass()).error("the keyaccount {} has no landdcape-logo-url-changed-field", topAccount.getId());

				topAccount.setLandscapeLogoUrlLastChanged(new Date(0));
			}
			if (topAccount.getSquareLogoUrlLastChanged() == null) {
				LoggerFactory.getLogger(getClass()).error("the keyaccount {} has no square-logo-url-changed-field", topAccount.getId());
				topAccount.setSquareLogoUrlLastChanged(new Date(0));
			}
			// Only this branch fills null change dates. The placeholder from the first branch
			// keeps whatever menubar date a new Keyaccount starts with.
			if (topAccount.getMenubarLogoUrlLastChanged() == null) {
				LoggerFactory.getLogger(getClass()).error("the keyaccount {} has no menubar-logo-url-changed-field", topAccount.getId());
				topAccount.setMenubarLogoUrlLastChanged(new Date(0));
			}
		}
		return topAccount;
	}

	/**
	 * Looks up the client's keyaccount among the keyaccounts of the given group entry.
	 *
	 * @param params the group entry
	 * @param xtci   the XTCI service
	 * @return the client's keyaccount or null if it is not listed
	 * @throws XTCIException
	 * @throws XTCIServiceException
	 */
	private Keyaccount getKeyaccount(KeyaccountGroupProvider.Entry params, XTCIService xtci) throws XTCIException, XTCIServiceException {
		return getKeyaccount(params.getKeyaccountId(), xtci);
	}

	/**
	 * Queries the keyaccounts listed under the given id for the PHOTOBOOK shipping group with
	 * every visibility. It then scans them one by one for the client's own keyaccount id. A
	 * response without content, or without a match, yields null.
	 */
	private Keyaccount getKeyaccount(int id, XTCIService xtci) throws XTCIException, XTCIServiceException {
		GenericKeyaccountsResponse results = xtci.getKeyaccounts(id, ShippingGroup.PHOTOBOOK, null, KeyaccountsVisibility.ALL);
		int kaid = xtci.getClientData().getKeyaccountId();

		if (results.getContent() != null) {
			List<Keyaccount> accounts = results.getContent().getKeyaccounts();
			for (Keyaccount account : accounts) {
				if (account.getId() == kaid) {
					return account;
				}
			}
		}
		return null;

	}

	/**
	 * Writes one logo_blobs row per logo type with the change date in milliseconds; a missing
	 * menubar date is stored as 0.
	 */
	@Deprecated
	private void insertLogos(Keyaccount account, XTCIService xtci, Connection connection) throws SQLException {

		PreparedStatement ps = connection.prepareStatement("insert into logo_blobs (keyaccount,logotype,name,lastupdated) values(?,?,?,?)");
		ps.setInt(1, account.getId());
		ps.setInt(2, ServiceProvider.LogoType.Landscape.getId());
		ps.setString(3, account.getShortName());
		ps.setLong(4, account.getLandscapeLogoUrlLastChanged().getTime());
		ps.execute();

		ps.setInt(1, account.getId());
		ps.setInt(2, ServiceProvider.LogoType.Square.getId());
		ps.setString(3, account.getShortName());
		ps.setLong(4, account.getLandscapeLogoUrlLastChanged().getTime());
		ps.execute();

		ps.setInt(1, account.getId());
		ps.setInt(2, ServiceProvider.LogoType.Menubar.getId());
		ps.setString(3, account.getShortName());
		if (account.getMenubarLogoUrlLastChanged() != null) {
			ps.setLong(4, account.getMenubarLogoUrlLastChanged().getTime());
		} else {
			ps.setLong(4, 0);
		}

		ps.execute();

	}


	/**
	 * Downloads a logo only when either date is null or its change date differs from the date
	 * cached under the tag and account; a cached epoch date and a current epoch date skip the
	 * download. A loaded image is written under createKeyaccountId and its date cached. When no
	 * image comes back, the stored file is deleted and the cached date set to null, so the next
	 * call tries again. Failures are only logged through logErr.
	 */
	protected void updateKeyAccountLogo(AccessPath datasource, Keyaccount account, ReloadableResourcesCache cache, String tag, ServiceProvider.LogoType logoType, java.util.Date currentTimestamp, String url) {
		java.util.Date lastTimestamp = cache.getLastChangeDateFromCache(tag, account.getId());

		if (lastTimestamp == null || currentTimestamp == null || lastTimestamp.compareTo(currentTimestamp) != 0) {

			// ensureImage is called with createIfMissing false, so a failed or absent URL gives
			// null. That leads to the delete branch rather than a generated image.
			InputStream landscapeInputStream = ensureImage(account.getShortName(), url, false);

			if (landscapeInputStream != null) {
				datasource.write(createKeyaccountId(logoType, account.getId()).toPath(), landscapeInputStream).ifOk((e) -> {
					cache.putLastChangeDateAndValueInCache(tag, currentTimestamp, account.getId(), Optional.none());
					return Result.none();
				}).logErr();

			} else {

				datasource.delete(createKeyaccountId(logoType, account.getId()).toPath()).ifOk((e) -> {
					cache.putLastChangeDateAndValueInCache(tag, null, account.getId(), Optional.none());
					return Result.none();
				}).logErr();
			}

		}
	}

	/**
	 * Resolves the keyaccount and refreshes its landscape, square and menubar logos, each under
	 * its own cache tag, then commits the cache once. A null data source throws
	 * IllegalStateException. Every other failure, including the IOException from the cache commit,
	 * is logged and swallowed.
	 */
	@Override
	public void updateKeyaccountLogos(DataSource dataSource, XTCIService xtci, Connection connection, ReloadableResourcesCache cache) {
		if (dataSource == null) throw new IllegalStateException("TODO fixme: no datasource");

		try {

			Keyaccount account = getGenericKeyaccount(connection, xtci);

			if (account != null) {
				AccessPath datasource = DS.access(dataSource);

				updateKeyAccountLogo(datasource, account, cache, "KA_LANDSCAPE_LOGO", ServiceProvider.LogoType.Landscape, account.getLandscapeLogoUrlLastChanged(), account.getLandscapeLogoURL());
				updateKeyAccountLogo(datasource, account, cache, "KA_SQUARE_LOGO", ServiceProvider.LogoType.Square, account.getSquareLogoUrlLastChanged(), account.getSquareLogoURL());
				updateKeyAccountLogo(datasource, account, cache, "KA_MENUBAR_LOGO", ServiceProvider.LogoType.Menubar, account.getMenubarLogoUrlLastChanged(), account.getMenubarLogoUrl());

				// Committing once after all three logo updates persists their cache changes
				// together; an IOException is only logged.
				try
				{
					cache.commit();
				}
				catch (IOException e)
				{
					LoggerFactory.getLogger(getClass()).error("Could not commit reloadable resource cache!",e);
				}
			}
		} catch (Throwable e) {
			Log.e(getClass(),e);
		}


	}

	/**
	 * A null or empty URL returns null without any network access. A failed download is logged.
	 * With createIfMissing, a PNG showing the name is generated instead; otherwise null is
	 * returned.
	 */
	private InputStream ensureImage(String name, String url, boolean createIfMissing) {

		if (url == null || url.isEmpty()) {
			return null;
		} else {
			try {
				return provideUrlFile(url);
			} catch (Exception e) {
				LoggerFactory.getLogger(getClass()).error("failed to load from " + url, e);
				if (createIfMissing) {
					try {
						return generateImage(name);
					} catch (Exception e1) {
						throw new RuntimeException("this is not expected", e1);
					}
				}
				return null;

			}
		}


	}

	/**
	 * Reads the whole response body into memory and closes the connection's stream in finally. The
	 * returned ByteArrayInputStream therefore no longer depends on the network connection.
	 */
	private InputStream provideUrlFile(String url) throws IOException {
		URL u = new URL(url);
		URLConnection urlConnection = u.openConnection();

		InputStream in = urlConnection.getInputStream();

		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			UtilIO.transfer(in, buffer);

			return new ByteArrayInputStream(buffer.getBackingBuffer());
		} finally {
			in.close();
		}
	}


	/**
	 * Generate an image for the keyaccount string
	 *
	 * @param keyAccountName The name of the keyaccount
	 * @return The generated PNG image as a stream
	 * @throws IOException
	 */
	private InputStream generateImage(String keyAccountName) throws IOException {
		// Draws the name centred on a 440 by 120 bitmap. The x position is half the width minus
		// half the measured text width, so a width of 200 gives 220 - 100 = 120. The baseline is
		// half the height plus half the text size, 60 + 16 = 76. A null name yields a transparent
		// bitmap without text.
		ImageBitmap bitmap = ImageBitmap.createBitmap(440, 120);
		if (keyAccountName == null) {

			// transparent
			bitmap.eraseColor(0);
		} else {

			// white
			bitmap.eraseColor(-1);


			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			paint.setTextSize(32f);
			// black
			paint.setColor(-16777216);
			paint.setAntiAlias(true);

			canvas.drawText(keyAccountName, bitmap.getWidth() / 2 - paint.measureText(keyAccountName) / 2f, bitmap.getHeight() / 2 + paint.getTextSize() / 2f, paint);

		}

		// ImageEncoder.encodeFile takes a File, so the PNG goes to a file with a random UUID name
		// in the runtime cache directory. It is then read back into a byte array sized by the file
		// length.
		File dest = new File(RuntimeContext.getInstance().getCacheDirectory(), UUID.randomUUID().toString() + ".png");
		ImageEncoder.encodeFile(bitmap, dest, ImageFormat.PNG, 90);

		byte[] b = new byte[(int) dest.length()];
		FileInputStream f = new FileInputStream(dest);
		try {
			f.read(b);
			return new ByteArrayInputStream(b);
		} finally {
			f.close();
		}

	}

	/**
	 * Overwrites the ordering details blob when a data source pool exists, then sets xmldata and
	 * lastUpdated on the existing orderdetails row. No row is inserted if one is missing, so on a
	 * fresh database the UPDATE changes nothing. The Result of the data source write is not
	 * checked.
	 */
	private void updateOrderingDetails(Connection connection, OrderingDetailsResponse orderDetails) throws SQLException {

		Path file = Path.create("cw", "xtci_blobs_responses", ID_ORDERDETAILS);

		if (vfsArticles != null) {
			vfsArticles.execute(Id.createEmpty("cw"),(transaction)-> transaction.getAbstraction(DSPathWrite.class).get().write(file, (o)-> {
				Streams.transfer(ImplUtil.marshall(orderDetails, ID_ORDERDETAILS), o);
				return Result.none();
			}));
		}
		PreparedStatement ps = connection.prepareStatement("UPDATE xtci_blobs_responses SET xmldata=?, lastUpdated=? WHERE name=?");
		ps.setString(1, file.toString());
		ps.setDate(2, new Date(System.currentTimeMillis()));
		ps.setString(3, ID_ORDERDETAILS);
		ps.execute();
	}

	/**
	 * Stores an article only if its id is not in the disabled list and it either is in shipping
	 * group 23 or has a base price for the client's input source. For example, base prices for
	 * input sources 1 and 3 with client input source 3 include the article, while only input
	 * source 1 excludes it. Each stored article gets a blob at cw/xtci_blobs_article/<id> and a
	 * row pointing at it.
	 */
	private void insertArticles(Connection connection, PricelistResponse pricelistArtIds, List<String> disabledArticles, DataSourceTransaction transaction) throws SQLException {
		//Now write all articles
		PreparedStatement ps = connection.prepareStatement("INSERT INTO xtci_blobs_article (id,xmldata) VALUES (?,?)");
		for (Article article : pricelistArtIds.getContent().getArticles().getArticles()) {
			boolean include = false;
			// Except for Photosofort, an article needs a base price for the current inputSource
			//Is it a photosofort?
			if (article.getGroup() == 23) {
				include = true;
			} else {
				//Compare inputSources
				boolean allIsDifferent = true;
				for (Price inner : article.getBasePrices().getPrices()) {
					try {
						// Despite its name, this holds the input source id from the client data,
						// read through the service set by setXTCI. An interrupted read leaves that
						// price counted as not matching.
						int clientKaId = xtciService.get().getXTCI().getClientData().getInputSource().getId();
						if (inner.getInputSource() == clientKaId) {
							allIsDifferent = false;
						}
					} catch (InterruptedException e) {
						LoggerFactory.getLogger(getClass()).info("Interrupted while trying to check inputsource!");
					}
				}
				include = !allIsDifferent;
			}

			// Disabled ids are compared as strings, so a configured value must equal
			// String.valueOf(article id) exactly: "9015" matches, but "09015" does not.
			if (include && disabledArticles != null && disabledArticles.contains(String.valueOf(article.getId()))) {
				include = false;
			}
			if (include) {
				//write to file
				Path file = Path.create("cw", "xtci_blobs_article",""+article.getId());
				// The write's Result is not checked; the row below is inserted regardless.
				transaction.getAbstraction(DSPathWrite.class).get().write(file, (o)-> {
					Streams.transfer(ImplUtil.marshall(article, "article"), o);
					return Result.none();
				});

				ps.setInt(1, article.getId());
				ps.setString(2, file.toString());
				ps.execute();
			}
		}
	}

	/**
	 * Skipped entirely when the response carries no add-on list. Each add-on gets a blob, an
	 * xtci_blobs_addon row and one article_addon row per linked article id. Links are written for
	 * every listed id, including articles that insertArticles left out.
	 */
	private void insertAddons(Connection connection, PricelistResponse pricelistArtIds, DataSourceTransaction transaction) throws SQLException {
		if (pricelistArtIds.getContent().getAddOns() != null && pricelistArtIds.getContent().getAddOns().getAddOns() != null ) {
			PreparedStatement ps = connection.prepareStatement("INSERT INTO xtci_blobs_addon (id,xmldata) VALUES (?,?)");
			PreparedStatement lm = connection.prepareStatement("INSERT INTO article_addon (articleId,addonId) VALUES (?,?)");
			for (AddOn addOn : pricelistArtIds.getContent().getAddOns().getAddOns()) {
				//write to file
				Path file = Path.create("cw", "xtci_blobs_addon",""+addOn.getId());
				transaction.getAbstraction(DSPathWrite.class).get().write(file, (o)-> {
					Streams.transfer(ImplUtil.marshall(addOn, "addon"), o);
					return Result.none();
				});

				ps.setInt(1, addOn.getId());
				ps.setString(2, file.toString());
				ps.execute();

				//Link articles to this addon
				for (IDObject i : addOn.getLinkedArticles().getLinkedArticles()) {
					lm.setInt(1, i.getId());
					lm.setInt(2, addOn.getId());
					lm.execute();
				}
			}
		}
	}

	/**
	 * Writes every transfer of the response as a blob plus an xtci_blobs_transfer row.
	 * validateXTCI removed articles only, so the transfer list is stored unfiltered.
	 */
	private void insertTransfers(Connection connection, PricelistResponse pricelistArtIds, DataSourceTransaction transaction) throws SQLException {
		PreparedStatement ps = connection.prepareStatement("INSERT INTO xtci_blobs_transfer (id,xmldata) VALUES (?,?)");
		for (Transfer transfer : pricelistArtIds.getContent().getTransfers().getTransfers()) {
			//write to file
			Path file = Path.create("cw", "xtci_blobs_transfer",""+transfer.getId());
			transaction.getAbstraction(DSPathWrite.class).get().write(file, (o)-> {
				Streams.transfer(ImplUtil.marshall(transfer, "transfer"), o);
				return Result.none();
			});

			ps.setInt(1, transfer.getId());
			ps.setString(2, file.toString());
			ps.execute();
		}
	}

	/**
	 * Double-checked creation: the unsynchronized check avoids locking once a cache exists, and
	 * the check inside the lock keeps two threads from each building an EntityCache. update sets
	 * the field to null under the same monitor.
	 */
	private EntityCache getCache() {
		if (cache == null) {
			synchronized (this) {
				if (cache == null) {
					cache = new EntityCache(pool, vfsArticles);
				}
			}
		}
		return cache;
	}


	/**
	 * The list comes from the stored parameters, meaning the configured and hard coded ids as they
	 * were at the last update.
	 */
	@Override
	public List<String> getBlockedArticles() throws EntityNotFoundException {
		return getCache().getXtciParameters().getDeactivatedArticles();
	}

	/**
	 * Always returns the same Id, built from the segments cw, raw and transparent_pixel.png,
	 * without checking that the file exists. getKeyaccountLogo falls back to it.
	 */
	public Id getTransparentPixel() throws Exception {
		return Id.create("cw", "raw", "transparent_pixel.png");
	}
	
	@Override
	public void setXTCI(CWMXTCIService cwXTCI) {
		// Clearing the mask makes getKeyaccountLogo look up every logo type again once for the new
		// service.
		logosUpdated.set(0);
		this.xtciService.set(cwXTCI);
	}


	@Override
	public Id getKeyaccountLogo(LogoType type) throws EntityNotFoundException, InterruptedException {
		return getKeyaccountLogo(type, true);
	}

	/**
	 * Returns the stored logo path when its bit is set or the file is found. Otherwise, if
	 * showMissing is true, it refreshes all logos through the current service and looks again. If
	 * the bit is still clear, the transparent pixel Id is returned, or the logo path when that
	 * fails. Once set, a bit stays set until setXTCI, so a logo removed later is not noticed.
	 */
	@Override
	public Id getKeyaccountLogo(ServiceProvider.LogoType type, boolean showMissing) throws EntityNotFoundException, InterruptedException {

		// The lock serializes the check and the refresh, so concurrent calls never run
		// updateKeyaccountLogos in parallel.
		synchronized (this.logosUpdated) {
			// The keyaccount id comes from the parameters stored at the last update, not from the
			// current service.
			Id path = createKeyaccountId(type, getKeyaccount());

			//Check if the logofile is already written
			//if logosUpdate is set to zero, we self update once
			if ( (this.logosUpdated.get() & (1<<(type.ordinal()))) == 0) {
				// The type's bit is set only when the Result of DS.get for the path is ok.
				Result result = DS.get(vfsArticles, path);

				if (result.isOk()) {
					//one time ok
					this.logosUpdated.set(logosUpdated.get() | (1<<(type.ordinal())));
				} else {
					//if file did not exists
					if (showMissing) {
						try {
							CWMXTCIService xtci = xtciService.get();
							if(xtci != null) {
								try (Connection connection = pool.getConnection()) {
									// Refreshes all three logo types, not only the requested one.
									// With no service set, the second lookup below still runs.
									updateKeyaccountLogos(vfsArticles.get("cw").get(), xtci.getXTCI(), connection, xtci.getReloadableResourceCache());
								}

							}
							result = DS.get(vfsArticles, path);
							if (result.isOk()) {
								//one time ok
								this.logosUpdated.set(logosUpdated.get() | (1 << (type.ordinal())));
							}
						} catch (Throwable e) {
							// Any failure during the refresh, including failing to get a
							// connection, is logged and leaves the bit clear.
							Log.e(getClass(), e);
						}
					}
				}
			}

			//If flag is not set, no image is available yet. Get the transparent one
			if ( (this.logosUpdated.get() & (1<<(type.ordinal())) )  == 0) {

				try {
					return getTransparentPixel();
				} catch (Exception e) {
					Log.e(getClass(), e);
					return path;
				}
			}

			return path;
		}

	}

	/**
	 * Uses the segments cw, keyaccounts, the keyaccount id and the LogoType name plus ".png":
	 * keyaccount 1234 with type Square gives cw, keyaccounts, 1234, Square.png. The same Id is
	 * used for writing, deleting and reading logos.
	 */
	private Id createKeyaccountId(ServiceProvider.LogoType type, int ka) {
		return Id.create("cw", "keyaccounts", "" + ka, type.name() + ".png");
	}

	/**
	 * The EntityCache keeps the first name it reads, so later calls return that name even if the
	 * keyaccount id passed changes.
	 */
	@Override
	public String getKeyaccountName() throws EntityNotFoundException {
		return getCache().getKeyaccountName(getKeyaccount());
	}

	@Override
	public String getName(int id) throws EntityNotFoundException {


		// Articles are checked first, so an id known both as an article and as an add-on yields
		// the article's editor name. Both checks load and cache the entity as a side effect.
		if (hasArticle(id)) {
			return getCache().getArticle(id).getEditorName();
		} else if (hasAddon(id)) {
			return getCache().getAddOn(id).getEditorName();
		}

		throw new EntityNotFoundException("id=" + id);
	}

	@Override
	public InputSource getInputSource() throws EntityNotFoundException {
		return getCache().getXtciParameters().getInputSource();
	}

	@Override
	public int getKeyaccount() throws EntityNotFoundException {
		return getCache().getXtciParameters().getKeyaccount();
	}

	@Override
	public String getServerUrl() throws EntityNotFoundException {
		return getCache().getXtciParameters().getServerUrl();
	}

	/**
	 * Uses the first country of the stored ordering details. An empty country list throws
	 * IndexOutOfBoundsException rather than EntityNotFoundException; getCurrency below does the
	 * same with the first currency.
	 */
	@Override
	public CountryCode getPrimaryCountry() throws EntityNotFoundException {
		OrderingDetailsResponse orderingDetails = getCache().getOrderingDetails();
		String countryCodeString = orderingDetails.getContent().getCountries().getCountries().get(0).getId();
		return CountryCode.getByCode(countryCodeString);
	}

	@Override
	public CurrencyCode getCurrency() throws EntityNotFoundException {
		 return CurrencyCode.getByCode(getCache().getOrderingDetails().getContent().getCurrencies().getCurrencies().get(0).getId());
	}

	@Override
	public int getShippingGroupOfArticle(int articleId) throws EntityNotFoundException {
		return getCache().getArticle(articleId).getGroup();
	}

	@Override
	public Locale getLocale() throws EntityNotFoundException {
		return UtilI8N.getLocaleFromString(getCache().getPropertyValue(PROPERTY_XTCI_CLIENT_LOCALE));
	}

	/**
	 * Returns the total for the quantity, with multiplyByQuantity true. If no price exists for the
	 * delivery type, the error is rethrown unless tryOtherDeliveryTypes is set. In that case each
	 * delivery type from the stored parameters is tried in order, including the one that failed,
	 * and the first hit wins. When all fail, the original exception is thrown.
	 */
	@Override
	public Money getArticlePriceMultipliedByQuantity(int articleId, int quantity, DeliveryType deliveryType, boolean tryOtherDeliveryTypes) throws EntityNotFoundException {
		CurrencyCode currencyCode = getCurrency();
		try {
			Price price = getArticlePriceSumInternal(articleId, quantity, deliveryType, null,true);
			return Money.moneyOf(currencyCode, price.getPrice());
		} catch (EntityNotFoundException e) {
			if (tryOtherDeliveryTypes) {
				LoggerFactory.getLogger(getClass()).error("Did not find price", e);
			} else {
				throw e;
			}
			for (DeliveryType type : getDeliveryTypes()) {
				try {
					Price price = getArticlePriceSumInternal(articleId, quantity, type, null,true);
					return Money.moneyOf(currencyCode, price.getPrice());
				} catch (EntityNotFoundException e2) {
					LoggerFactory.getLogger(getClass()).error("Did not find price", e2);
				}
			}
			throw e;
		}
	}
	
	@Override
	public Money getCheapestPossibleArticlePrice(int articleId, int quantity, DeliveryType deliveryType) throws EntityNotFoundException {
		return getCheapestPossibleArticlePrice(articleId, quantity, deliveryType, null);

	}

	/**
	 * Sums the unmultiplied parts of the price. For a plain article that is one unit or discount
	 * level price; for a photobook it is the base price, plus one additional photo price once the
	 * quantity reaches an additional-photo level.
	 */
	@Override
	public Money getCheapestPossibleArticlePrice(int articleId, int quantity, DeliveryType deliveryType, @Nullable InputSource inputSource) throws EntityNotFoundException {
		CurrencyCode currencyCode = getCurrency();

		Price price = getArticlePriceSumInternal(articleId, quantity, deliveryType, inputSource, false);
		return Money.moneyOf(currencyCode, price.getPrice());
	}

	/**
	 * The base package size is equivalent to the additional number of photos. (Which is "Anzahl der Bilder" -1, because the base price must always be 1.)
	 *
	 * @param prices Discount prices of the article; only additional photo prices for the given deliveryType and inputSource count
	 * @return The smallest base package size
	 * @throws EntityNotFoundException if no matching additional photo price exists
	 */
	public static int getBasePackageSize(de.brilaro.cewe.xtci.model.Prices prices, DeliveryType deliveryType, int inputSourceId) throws EntityNotFoundException {
		// Starts at Integer.MAX_VALUE and keeps the smallest quantity - 1 among
		// PHOTO_ADDITIONAL_PRICE entries that match the delivery type and input source. For
		// example, additional prices at quantities 25 and 51 give min(24, 50) = 24.
		int basePackageSize = Accumulate.accumulate(Integer.MAX_VALUE, prices.getPrices(), (acc, price) -> {
			if (price.getDeliveryType() == deliveryType.getId() && price.getInputSource() == inputSourceId && price.getType().equals(DiscountType.PHOTO_ADDITIONAL_PRICE.getId())) {
				int min = Math.min(acc, price.getQuantity() - 1);
				return min;
			}
			return acc;
		});
		// MAX_VALUE surviving means no matching additional price existed, because any real match
		// would have lowered it.
		if (basePackageSize == Integer.MAX_VALUE) {
		    throw new EntityNotFoundException("could not determine base package size!");
		}
		return basePackageSize;
	}

	/**
	 * Splits an article's price for a quantity into one or more PriceWithQuantity entries. The
	 * base price is used when there are no discount prices, or for quantity 1 on an article
	 * without a PHOTO_BASE_PRICE at quantity 1. Photobook items yield a base entry, plus an entry
	 * for additional photos once the quantity reaches an additional-photo level. Other articles
	 * use the lowest price for the quantity, and an empty result throws EntityNotFoundException.
	 */
	private List<PriceWithQuantity> getArticlePricesInternal(int articleId, int quantity, DeliveryType deliveryType, @Nullable InputSource inputSource, boolean multiplyByQuantity) throws EntityNotFoundException {
		List<PriceWithQuantity> priceWithQuantities = new ArrayList<>();
		// A null inputSource falls back to the input source from the stored parameters.
		int inputSourceId = inputSource != null ? inputSource.getId() : getInputSource().getId();
		Article article = getCache().getArticle(articleId);
		if (article != null) {
			
			Prices priceList = article.getDiscountPrices();
			// Marks photobook-style articles: those for which getDiscountPricesOfType finds a
			// PHOTO_BASE_PRICE entry with quantity argument 1.
			boolean isPhotobookRegularItem = article.getDiscountPricesOfType(DiscountType.PHOTO_BASE_PRICE.getId(), 1).size() > 0;

			// && binds tighter than ||, so this reads priceList == null || (quantity == 1 &&
			// !isPhotobookRegularItem). A photobook with quantity 1 and a discount list goes to
			// the next branch.
			if (priceList == null || quantity == 1 && !isPhotobookRegularItem) {
				Price basePrice = article.getBasePrices().getPrice(inputSourceId, deliveryType.getId());
				// The multiplied value is set on a new Price built from basePrice, not on the
				// Price held by the cached Article. For example, a base price of 500 for quantity
				// 3 becomes 1500.
				if (multiplyByQuantity) {
					basePrice = new Price(basePrice);
					basePrice.setPrice(basePrice.getPrice() * quantity);
				}
				priceWithQuantities.add(new PriceWithQuantity(basePrice, quantity, articleId, getName(articleId), getCurrency(), null));
			} else if (isPhotobookRegularItem) {
				// The type of the discount price found for the quantity picks the case below. With
				// no match, the type stays "" and validQuantity stays 1, which leads to the
				// lowest-price branch and so to the base price.
				Price price = priceList.getPrice(inputSourceId, deliveryType.getId(), quantity);
				String discountType = "";
				int validQuantity = 1;
				if (price != null) {
				    validQuantity = price.getQuantity();
					discountType = price.getType();
				}
				if (discountType.equals(DiscountType.PHOTO_BASE_PRICE.getId())) { // base price, at least one discount price
					Price basePrice = priceList.getPrice(inputSourceId, deliveryType.getId(), validQuantity, DiscountType.PHOTO_BASE_PRICE.getId());
					// Only this base entry, with quantity 1, carries the base package size.
					priceWithQuantities.add(new PriceWithQuantity(basePrice, 1, articleId, getName(articleId), getCurrency(), getBasePackageSize(priceList, deliveryType, inputSourceId)));
				} else if (discountType.equals(DiscountType.PHOTO_ADDITIONAL_PRICE.getId())) { // top price, at least two discount price
					// Once the quantity reaches an additional-photo level, the base price is added
					// first and the additional photos follow as a second entry.
					Price basePrice = priceList.getPrice(inputSourceId, deliveryType.getId(), DiscountType.PHOTO_BASE_PRICE.getId());
					priceWithQuantities.add(new PriceWithQuantity(basePrice, 1, articleId, getName(articleId), getCurrency(), getBasePackageSize(priceList, deliveryType, inputSourceId)));
					price = priceList.getPrice(inputSourceId, deliveryType.getId(), validQuantity, DiscountType.PHOTO_ADDITIONAL_PRICE.getId());
					Price priceCopy = new Price(price);
					if (multiplyByQuantity) { // For an order, the total price of all additional photos must be specified, if quantity is > base package size
						// Only the photos beyond the base package are charged. For example,
						// quantity 30 with a base package size of 24 and an additional price of 50
						// gives 6 photos and 6 * 50 = 300.
						int additionalQuantity = quantity - getBasePackageSize(priceList, deliveryType, inputSourceId);
						priceCopy.setPrice(price.getPrice() * additionalQuantity);
						priceWithQuantities.add(new PriceWithQuantity(priceCopy, additionalQuantity, articleId, getName(articleId), getCurrency(), null));
					} else // in the price list, show the correct quantity of additional photos (meaning, the total number of photos - base package size)
						priceWithQuantities.add(new PriceWithQuantity(price, quantity - getBasePackageSize(priceList, deliveryType, inputSourceId), articleId, getName(articleId), getCurrency(), null));
				} else {
					// Neither photobook type matched the quantity, so the article is priced like a
					// plain one, by its discount level.
					Price lowestPriceForQuantity = getLowestPriceForQuantity(quantity, deliveryType, inputSourceId, article, priceList, validQuantity, multiplyByQuantity);
					priceWithQuantities.add(new PriceWithQuantity(lowestPriceForQuantity, quantity, articleId, getName(articleId), getCurrency(), null));
				}
			} else {
				// For plain articles with a quantity above 1, the quantity of the matched discount
				// price (or 1 when none matched) decides between discount and base price in
				// getLowestPriceForQuantity.
				Price price = priceList.getPrice(inputSourceId, deliveryType.getId(), quantity);
				Price lowestPriceForQuantity = getLowestPriceForQuantity(quantity, deliveryType, inputSourceId, article, priceList, price!=null?price.getQuantity():1, multiplyByQuantity);
				priceWithQuantities.add(new PriceWithQuantity(lowestPriceForQuantity, quantity, articleId, getName(articleId), getCurrency(), null));
			}
		}
		// getLowestPriceForQuantity can return null, and that null is still added as an entry.
		// This check catches only the case where nothing was added, which happens when the article
		// is null.
		if (priceWithQuantities.size() == 0) {
			throw new EntityNotFoundException("no price for article " + articleId + " for deliveryType " + deliveryType);
		}
		return priceWithQuantities;
	}
	
	/**
	 * Adds up the price values of all entries. The first non-null Price is used as is, and each
	 * later entry produces a new Price built from the running sum. For example, a base entry of
	 * 2000 and an additional entry of 300 give 2300. If every entry has a null Price, priceSummed
	 * stays null and EntityNotFoundException is thrown.
	 */
	private Price getArticlePriceSumInternal(int articleId, int quantity, DeliveryType deliveryType, @Nullable InputSource inputSource, boolean multiplyByQuantity) throws EntityNotFoundException {
		Price priceSummed = null;
		for (PriceWithQuantity priceWithQuantity : getArticlePricesInternal(articleId, quantity, deliveryType, inputSource, multiplyByQuantity)) {
			if (priceSummed == null)
				priceSummed = priceWithQuantity.getPrice();
			else {
				priceSummed = new Price(priceSummed);
				priceSummed.setPrice(priceSummed.getPrice() + priceWithQuantity.getPrice().getPrice());
			}
				
		}
		if (priceSummed == null)
			throw new EntityNotFoundException("no price for article " + articleId + " for deliveryType " + deliveryType);
		return priceSummed;
	}


	/**
	 * Picks the discount price at validDiscountQuantity when that level is above 1, otherwise the
	 * base price, both for the given input source and delivery type. It returns null when no price
	 * or no amount exists. With multiplyByQuantity, the amount is multiplied into a new Price, so
	 * 120 for quantity 10 gives 1200.
	 */
	private Price getLowestPriceForQuantity(int quantity, DeliveryType deliveryType, int inputSourceId, Article article, Prices priceList, int validDiscountQuantity, boolean multiplyByQuantity) {
		Price price;
		if (validDiscountQuantity > 1) {
			Log.d(getClass(), "## In getArticlePrice(), quantity: " + quantity + " so get the discount price to: " + validDiscountQuantity);
			price = priceList.getPrice(inputSourceId, deliveryType.getId(), validDiscountQuantity);
		} else {
			price = article.getBasePrices().getPrice(inputSourceId, deliveryType.getId());
		}

		if (price == null || price.getPriceNullable() == null) {
			return null;
		} else if (multiplyByQuantity) { // For an order, the total price must be specified
			Price newPrice = new Price(price);
			newPrice.setPrice(price.getPrice() * quantity);
			price = newPrice;
		}
		return price;
	}

	/**
	 * Returns the article's first base price, whatever its delivery type or input source. An
	 * article with no base prices throws EntityNotFoundException.
	 */
	@Override
	public Money getArticleBasePrice(int articleId) throws EntityNotFoundException {
		CurrencyCode currencyCode = getCurrency();
		Article article = getCache().getArticle(articleId);
		if (article != null) {
			for (Price price : article.getBasePrices().getPrices()) {
				return Money.moneyOf(currencyCode, price.getPrice());
			}
		}
		throw new EntityNotFoundException("article not found " + articleId);
	}

	/**
	 * Prices the add-on as if one article were ordered.
	 */
	@Override
	public Money getAddonPrice(int articleId, int addonId, int addonQuantity, DeliveryType deliveryType) throws EntityNotFoundException {
		return getAddonPrice(articleId,1,addonId,addonQuantity,deliveryType);
	}

	@Override
	public int getPageStep(int articleId) throws EntityNotFoundException {
		Article article = getCache().getArticle(articleId);
		if (article == null) {
			throw new EntityNotFoundException("article not found " + articleId);
		}
		return article.getPageStep();
	}

	/**
	 * Discount prices are consulted only when three things hold: the add-on has a discount list,
	 * addonQuantity is not 1, and the article has discount prices. Otherwise the first base price
	 * matching the delivery type and input source is multiplied by addonQuantity.
	 */
	@Override
	public Money getAddonPrice(int articleId, int articleQuantity, int addonId, int addonQuantity, DeliveryType deliveryType) throws EntityNotFoundException {
		CurrencyCode currencyCode = getCurrency();
		int inputSourceId = getInputSource().getId();
		int deliveryTyp = deliveryType.getId();

		Article article = getArticleById(articleId);

		// True when the article is null or has no discount prices; either case sends the lookup to
		// the plain base-price branch.
		boolean articleWithoutDiscounts = article == null || article.getDiscountPrices() == null || article.getDiscountPrices().getPrices() == null || article.getDiscountPrices().getPrices().size() == 0;

		//First check if quantity addon or sharedinheritedaddon is found
		AddOn addon = getCache().getAddOn(addonId);
		//Only check for available discount prices if the quantity is not one and the base article has discount prices
		if (addon.getDiscountPrices() != null && addonQuantity != 1 && !articleWithoutDiscounts) {
			// Discount prices are scanned before base prices, so a matching discount entry wins
			// over a base entry.
			List[] mPriceArray = new List[] { addon.getDiscountPrices().getPrices(), addon.getBasePrices().getPrices() };
			// The article's own unmultiplied price sum supplies the level that
			// INHERITED_FOR_ADDONS prices must match. It throws EntityNotFoundException when the
			// article has no price.
			Price foundBasePrice = getArticlePriceSumInternal(articleId, articleQuantity, deliveryType, null, false);
			for (List<Price> priceList : mPriceArray) {

				//Match inputSource and deliveryType
				for (int i = 0; i < priceList.size(); i++) {
					Price price = priceList.get(i);
					if (price.getDeliveryType() == deliveryTyp && price.getInputSource() == inputSourceId) {
						// An entry without a type counts as a base price and is returned at once,
						// even when it comes from the discount list.
						if (price.getType() == null) {
							//Found base price
							return Money.moneyOf(currencyCode, price.getPrice() * addonQuantity);
						} else {
							// An inherited entry applies only at the same level as the article's
							// price: an article price at level 2 matches only level 2 add-on
							// prices.
							if (price.getType().equals(DiscountType.INHERITED_FOR_ADDONS.getId())) {
								if(price.getLevel() == foundBasePrice.getLevel()) {
									return Money.moneyOf(currencyCode, price.getPrice() * addonQuantity);
								}
							} else if (price.getType().equals(DiscountType.QUANTITY.getId())) {
								// A QUANTITY entry applies only when its quantity equals
								// addonQuantity exactly. An entry for quantity 3 priced 40 returns
								// 3 * 40 = 120 for three add-ons, while four add-ons skip it.
								if(addonQuantity==price.getQuantity()) {
									return Money.moneyOf(currencyCode, price.getPrice() * addonQuantity);
								}
							}
						}
					}
				}
			}
		} else {
			//Just take a matching price and return
			List<Price> priceList = addon.getBasePrices().getPrices();
			for (int i = 0; i < priceList.size(); i++) {
				Price price = priceList.get(i);
				if (price.getDeliveryType() == deliveryTyp && price.getInputSource() == inputSourceId) {
					//Found matching price
					return Money.moneyOf(currencyCode, price.getPrice() * addonQuantity);
				}

			}
		}
		// Reached when no entry matched in either branch.
		throw new EntityNotFoundException("no price for addon " + addonId + " for article " + articleId + " for deliveryType " + deliveryType);
	}

	/**
	 * Any exception while loading counts as absent, and a successful check leaves the add-on in
	 * the cache.
	 */
	@Override
	public boolean hasAddon(int aid) {
		boolean b = false;
		try {
			b = getCache().getAddOn(aid) != null;
		} catch (Exception e) {
		}
		return b;
	}

	/**
	 * Same rule as hasAddon, applied to articles.
	 */
	@Override
	public boolean hasArticle(int aid) {
		boolean b = false;
		try {
			b = getCache().getArticle(aid) != null;
		} catch (Exception e) {
		}
		return b;
	}

	/**
	 * The VAT flag and the share come from the stored parameters, which insertBlobs fills with
	 * fixed values.
	 */
	@Override
	public boolean pricesIncludesVAT() throws EntityNotFoundException {
		return getCache().getXtciParameters().isPricesIncludesVAT();
	}

	@Override
	public double getVATShare() throws EntityNotFoundException {
		return getCache().getXtciParameters().getVATShare();
	}

	@Override
	public List<DeliveryType> getDeliveryTypes() throws EntityNotFoundException {
		return getCache().getXtciParameters().getDeliveryTypes();
	}

	@Override
	public List<TransferModel> getTransferModels() throws EntityNotFoundException {
		return getCache().getXtciParameters().getTransferModels();
	}

	@Override
	public List<DiscountType> getDiscountTypes() throws EntityNotFoundException {
		return getCache().getXtciParameters().getDiscountTypes();
	}

	/**
	 * Wraps every failure as EntityNotFoundException, including the RuntimeException for a
	 * category id unknown to the enum.
	 */
	@Override
	public List<ArticleCategory> getArticleCategories(int articleId) throws EntityNotFoundException {
		try {
			return getCache().getArticleCategories(articleId);
		} catch (Exception e) {
			throw new EntityNotFoundException("no entity for " + articleId, e);
		}
	}
	
	/**
	 * Resolves a production_definitions typeId to an article id through the cache. A type with no
	 * row makes the read fail, and that surfaces as EntityNotFoundException.
	 */
	@Override
	public int getArticleByType(String type) throws EntityNotFoundException {
		try {
			return getCache().getArticleIdByType(type);
		} catch (Exception e) {
			throw new EntityNotFoundException("no entity for " + type, e);
		}
	}
	
	public OrderingDetailsResponse getOrderingDetailsResponse() throws EntityNotFoundException {
		return getCache().getOrderingDetails();
	}

	/**
	 * Uses the server timestamp inside the stored ordering details, not the lastUpdated column of
	 * xtci_blobs_responses.
	 */
	@Override
	public Date getLastUpdated() throws EntityNotFoundException {
		return new Date(getCache().getOrderingDetails().getServerTimestamp().getTime());
	}

	/**
	 * Collects the delivery types of all base prices. The TreeSet removes duplicates and orders
	 * them by DeliveryType's natural order.
	 */
	@Override
	public List<DeliveryType> getDeliveryTypes(int articleId) throws EntityNotFoundException {
		Set<DeliveryType> deliveryTypes = new TreeSet<>();
		Article article = getCache().getArticle(articleId);
		Prices prices = article.getBasePrices();
		for (Price price : prices.getPrices()) {
			DeliveryType dt = DeliveryType.fromId(price.getDeliveryType());
			deliveryTypes.add(dt);
		}
		return new ArrayList<>(deliveryTypes);
	}

	/**
	 * Union over all articles of the categories, kept in first-seen order; the linear contains
	 * check keeps each type once.
	 */
	@Override
	public List<DeliveryType> getDeliveryTypes(ArticleCategory... articleCategories) throws EntityNotFoundException {
		List<DeliveryType> deliveryTypesList = new ArrayList<>();
		List<Integer> articles = getArticles(articleCategories);
		if (articles != null) {
			for (Integer articleId : articles) {
				List<DeliveryType> deliveryTypes = getDeliveryTypes(articleId);
				if (deliveryTypes != null) {
					for (DeliveryType deliveryType : deliveryTypes) {
						if (!deliveryTypesList.contains(deliveryType)) {
							deliveryTypesList.add(deliveryType);
						}
					}
				}
			}
		}
		return deliveryTypesList;
	}

	/**
	 * Returns only the ids already loaded into the current EntityCache, not every stored article.
	 * After an update it starts empty again, and getAddOns below behaves the same.
	 */
	@Override
	public List<Integer> getArticles() {
		return new ArrayList<>(getCache().articles.keySet());
	}

	@Override
	public List<Integer> getAddOns() throws EntityNotFoundException {
		return new ArrayList<>(getCache().addons.keySet());
	}

	/**
	 * Lists every enum value, whether or not any stored article belongs to it.
	 */
	@Override
	public List<ArticleCategory> getArticleCategories() {
		return Arrays.asList(ArticleCategory.values());
	}

	/**
	 * Cached category lists are reused, so the result changes only after an update resets the
	 * cache.
	 */
	@Override
	public List<Integer> getArticles(ArticleCategory... categories) {
		return getArticles(false, true, categories);
	}

	/**
	 * Returns a list with all Articles which are member of ALL passed categories. If all wanted articles don't share the same categories,
	 * an empty list is returned.
	 *
	 * @param categories The categories to filter for
	 * @return a list of matching articles (might be empty)
	 */
	@Override
	public List<Integer> getArticlesByCategories(ArticleCategory... categories) {
		// Passes fetchMissing false, so every call queries each category again and replaces its
		// cached list.
		return getArticles(false, false, categories);
	}

	/**
	 * Narrows the articles of all categories to those also in the preferred category, and returns
	 * the unnarrowed list when none are. For example, [1, 2, 3] with only 2 preferred gives [2],
	 * and with none preferred gives [1, 2, 3]. With no categories, the cache returns null and
	 * articles.size() throws NullPointerException.
	 */
	@Override
	public List<Integer> getPreferredArticles(ArticleCategory preferred, ArticleCategory... categories) {
		List<Integer> articles = getArticles(categories);
		List<Integer> preferredArticles = new ArrayList<>(articles.size());
		for (Integer articleId : articles) {
			try {
				List<ArticleCategory> articleCategories = getArticleCategories(articleId);
				if (articleCategories.contains(preferred)) {
					preferredArticles.add(articleId);
				}
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		}
		return !preferredArticles.isEmpty() ? preferredArticles : articles;
	}

	/**
	 * Returns the articles which belong to all of the given categories.
	 *
	 * @param strict passed on to the cache
	 * @param fetchMissing if true, only categories which are not cached yet are queried
	 * @param articleCategories the categories to filter for
	 * @return the matching article ids
	 */
	private List<Integer> getArticles(boolean strict, boolean fetchMissing, ArticleCategory... articleCategories) {
		return getCache().getArticles(strict, fetchMissing, articleCategories);
	}

	/**
	 * Returns the article ids in the category whose article_papers type equals the paper's enum
	 * name. SQL errors are logged and yield the ids read so far.
	 */
	@Override
	public List<Integer> getArticles(ArticleCategory category, ArticlePaper paper) {
		List<Integer> result = new ArrayList<>();
		try (Connection con = pool.getConnection()) {
			PreparedStatement prepareStatement = con.prepareStatement("SELECT xtci_blobs_article.id FROM article_categories  JOIN xtci_blobs_article ON article_categories.articleId = xtci_blobs_article.id JOIN article_papers ON article_papers.id = article_categories.articleId  WHERE article_categories.categoryId=? AND article_papers.type = ?");
			ResultSet resultSet = null;
			try {

				prepareStatement.setInt(1, category.getId());
				prepareStatement.setString(2, paper.name());
				resultSet = prepareStatement.executeQuery();
				while (resultSet.next()) {
					int articleId = resultSet.getInt("id");
					result.add(articleId);
				}
			} finally {
				if (resultSet != null)
					resultSet.close();
			}
		} catch (SQLException e) {
			LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
		}
		return result;
	}

	@Override
	public Article getArticleById(int articleId) throws EntityNotFoundException {
		return getCache().getArticle(articleId);
	}

	@Override
	public AddOn getAddOnById(int articleAddonId) throws EntityNotFoundException {
		return getCache().getAddOn(articleAddonId);
	}

	/**
	 * First checks each AddonCategory through the article_addon joins. If none is found, or that
	 * check throws EntityNotFoundException, it falls back to the addon_categories rows whose id
	 * equals the article id. An SQLException in the fallback is wrapped in a RuntimeException.
	 */
	@Override
	public Set<AddonCategory> getAddonCategories(int articleId) {
		try {
			Set<AddonCategory> addonCategories = getAddonCategories(articleId, AddonCategory.values());
			if (addonCategories.size() == 0) {
				try {
					addonCategories = new TreeSet<>(getCache().getAddonCategories(articleId));
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
			return addonCategories;
		} catch (EntityNotFoundException e) {
			try {
				return new TreeSet<>(getCache().getAddonCategories(articleId));
			} catch (SQLException ex) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Runs one query per category and keeps the categories that have at least one add-on for the
	 * article; the TreeSet orders the result.
	 */
	@Override
	public Set<AddonCategory> getAddonCategories(int articleId, AddonCategory... categories) throws EntityNotFoundException {
		Set<AddonCategory> addonCategories = new TreeSet<>();
		for (AddonCategory category : categories) {
			if (getAddOnsByArticle(articleId, category).size() > 0) {
				addonCategories.add(category);
			}
		}
		return addonCategories;
	}

	/**
	 * Loads each add-on linked in article_addon through the cache. An SQLException is logged, but
	 * an EntityNotFoundException for a linked add-on without a blob reaches the caller.
	 */
	@Override
	public List<AddOn> getAddOnByArticle(int articleId) throws EntityNotFoundException {
		List<AddOn> addons = new ArrayList<>();
		try (Connection connection = pool.getConnection()) {
			PreparedStatement prepareStatement = connection.prepareStatement("SELECT addonId FROM article_addon WHERE articleId=?");
			ResultSet resultSet = null;
			try {

				prepareStatement.setInt(1, articleId);
				resultSet = prepareStatement.executeQuery();
				while (resultSet.next()) {
					int articleAddonId = resultSet.getInt("addonId");
					addons.add(getAddOnById(articleAddonId));
				}
			} finally {
				if (resultSet != null)
					resultSet.close();
			}
		} catch (SQLException e) {
			LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
		}
		return addons;
	}

	/**
	 * Loads every id in xtci_blobs_transfer through the cache. The connection is closed in
	 * finally, and an SQLException yields the transfers read so far.
	 */
	@Override
	public List<Transfer> getTransfers() throws EntityNotFoundException {
		List<Transfer> transfers = new ArrayList<>();
		try {
			Connection connection = pool.getConnection();
			try {
				PreparedStatement prepareStatement = connection.prepareStatement("SELECT id FROM xtci_blobs_transfer");
				ResultSet resultSet = prepareStatement.executeQuery();

				while (resultSet.next()) {
					int transferId = resultSet.getInt("id");
					transfers.add(getCache().getTransfer(transferId));
				}
			} finally {
				connection.close();
			}
		} catch (SQLException e) {
			LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
		}
		return transfers;
	}

	/**
	 * Joins addon_categories on the add-on id to article_addon, keeping add-ons of the given
	 * category name that are linked to the article.
	 */
	@Override
	public List<AddOn> getAddOnsByArticle(int articleId, AddonCategory addonCategory) throws EntityNotFoundException {
		List<AddOn> addons = new ArrayList<>();
		try (Connection connection = pool.getConnection()) {
			PreparedStatement prepareStatement = connection.prepareStatement("SELECT * FROM addon_categories JOIN article_addon ON article_addon.addonId = addon_categories.id WHERE addon_categories.name = ? and article_addon.articleId = ?");
			ResultSet resultSet = null;
			try {

				prepareStatement.setString(1, addonCategory.getName());
				prepareStatement.setInt(2, articleId);
				resultSet = prepareStatement.executeQuery();
				while (resultSet.next()) {
					int addonId = resultSet.getInt("id");
					addons.add(getAddOnById(addonId));
				}
			} finally {
				if (resultSet != null)
					resultSet.close();
			}
		} catch (SQLException e) {
			LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
		}
		return addons;
	}

	/**
	 * For each cover type, keeps the article with the lowest first base price, replacing the
	 * stored id only on a strictly lower price. Base prices 2999 then 2499 for the same cover keep
	 * the second article, while a tie keeps the first.
	 */
	@Override
	public Map<ArticleCover, Integer> getCovers(ArticleCategory category) throws EntityNotFoundException {
		Map<ArticleCover, Integer> result = new HashMap<>();
		Map<ArticleCover, Money> prices = new HashMap<>();
		try (Connection con = pool.getConnection()) {
			PreparedStatement prepareStatement = con.prepareStatement("SELECT article_covers.type, xtci_blobs_article.id FROM article_categories  JOIN xtci_blobs_article ON article_categories.articleId = xtci_blobs_article.id JOIN article_covers ON article_covers.id = article_categories.articleId  WHERE article_categories.categoryId=? ");
			ResultSet resultSet = null;
			try {

				prepareStatement.setInt(1, category.getId());
				resultSet = prepareStatement.executeQuery();
				while (resultSet.next()) {
					ArticleCover cover = ArticleCover.fromStringId(resultSet.getString("type"));
					int id = resultSet.getInt("id");
					if (result.containsKey(cover)) {
						Money price = getArticleBasePrice(id);
						if (price.longValue() < prices.get(cover).longValue()) {
							result.put(cover, id);
							prices.put(cover, price);
						}
					} else {
						result.put(cover, id);
						prices.put(cover, getArticleBasePrice(id));
					}
				}
			} finally {
				if (resultSet != null)
					resultSet.close();
			}
		} catch (SQLException e) {
			LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
		}
		prices.clear();
		return result;
	}

	/**
	 * Same cheapest-per-cover selection as getCovers(category), limited to articles whose paper
	 * type matches.
	 */
	@Override
	public Map<ArticleCover, Integer> getCovers(ArticleCategory category, ArticlePaper paper) throws EntityNotFoundException {
		Map<ArticleCover, Integer> result = new HashMap<>();
		Map<ArticleCover, Money> prices = new HashMap<>();
		try (Connection con = pool.getConnection()) {
			PreparedStatement prepareStatement = con.prepareStatement("SELECT article_covers.type, xtci_blobs_article.id FROM article_categories  JOIN xtci_blobs_article ON article_categories.articleId = xtci_blobs_article.id JOIN article_covers ON article_covers.id = article_categories.articleId  JOIN article_papers ON article_papers.id = article_categories.articleId  WHERE article_categories.categoryId=? AND article_papers.type=?");
			ResultSet resultSet = null;
			try {

				prepareStatement.setInt(1, category.getId());
				prepareStatement.setString(2, paper.toString());
				resultSet = prepareStatement.executeQuery();
				while (resultSet.next()) {
					ArticleCover cover = ArticleCover.fromStringId(resultSet.getString("type"));
					int id = resultSet.getInt("id");
					if (result.containsKey(cover)) {
						Money price = getArticleBasePrice(id);
						if (price.longValue() < prices.get(cover).longValue()) {
							result.put(cover, id);
							prices.put(cover, price);
						}
					} else {
						result.put(cover, id);
						prices.put(cover, getArticleBasePrice(id));
					}
				}
			} finally {
				if (resultSet != null)
					resultSet.close();
			}
		} catch (SQLException e) {
			LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
		}
		prices.clear();
		return result;
	}

	/**
	 * Maps each paper type to an article id of the category and cover; when several articles share
	 * a paper, the last row returned wins. The cover is bound by its lowercased name.
	 */
	@Override
	public Map<ArticlePaper, Integer> getPapers(ArticleCategory category, ArticleCover cover) throws EntityNotFoundException {
		Map<ArticlePaper, Integer> result = new HashMap<>();
		try (Connection con = pool.getConnection()) {
			PreparedStatement prepareStatement = con.prepareStatement("SELECT article_papers.type, xtci_blobs_article.id FROM article_categories  JOIN xtci_blobs_article ON article_categories.articleId = xtci_blobs_article.id JOIN article_covers ON article_covers.id = article_categories.articleId  JOIN article_papers ON article_papers.id = article_categories.articleId  WHERE article_categories.categoryId=? AND article_covers.type=?");
			ResultSet resultSet = null;
			try {

				prepareStatement.setInt(1, category.getId());
				prepareStatement.setString(2, cover.getName().toLowerCase());
				resultSet = prepareStatement.executeQuery();
				while (resultSet.next()) {
					ArticlePaper paper = ArticlePaper.fromString(resultSet.getString("type"));
					int id = resultSet.getInt("id");
					result.put(paper, id);
				}
			} finally {
				if (resultSet != null)
					resultSet.close();
			}
		} catch (SQLException e) {
			LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
		}
		return result;
	}

	/**
	 * Returns the cover type from the article's last matching row, or null when there is no row or
	 * the query fails. getPaper below works the same way for the paper type.
	 */
	@Override
	public ArticleCover getCover(int articleId) {
		ArticleCover result = null;
		try (Connection con = pool.getConnection()) {
			PreparedStatement prepareStatement = con.prepareStatement("SELECT article_covers.type FROM article_covers WHERE id=? ");
			ResultSet resultSet = null;
			try {

				prepareStatement.setInt(1, articleId);
				resultSet = prepareStatement.executeQuery();
				while (resultSet.next()) {
					result = ArticleCover.fromStringId(resultSet.getString("type"));
				}
			} finally {
				if (resultSet != null)
					resultSet.close();
			}
		} catch (SQLException e) {
			LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
		}
		return result;
	}

	@Override
	public ArticlePaper getPaper(int articleId) throws EntityNotFoundException {
		ArticlePaper result = null;
		try (Connection con = pool.getConnection()) {
			PreparedStatement prepareStatement = con.prepareStatement("SELECT article_papers.type FROM article_papers WHERE id=?");
			ResultSet resultSet = null;
			try {

				prepareStatement.setInt(1, articleId);
				resultSet = prepareStatement.executeQuery();
				while (resultSet.next()) {
					String type = resultSet.getString("type");
					ArticlePaper paper = ArticlePaper.fromString(type);
					result = paper;
				}
			} finally {
				if (resultSet != null)
					resultSet.close();
			}
		} catch (SQLException e) {
			LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
		}
		return result;
	}

	/**
	 * Groups the category's article ids by paper type, creating each list the first time its paper
	 * appears.
	 */
	@Override
	public Map<ArticlePaper, List<Integer>> getPapers(ArticleCategory category) throws EntityNotFoundException {
		Map<ArticlePaper, List<Integer>> result = new HashMap<>();
		try (Connection con = pool.getConnection()) {
			PreparedStatement prepareStatement = con.prepareStatement("SELECT article_papers.type, xtci_blobs_article.id FROM article_categories  JOIN xtci_blobs_article ON article_categories.articleId = xtci_blobs_article.id JOIN article_papers ON article_papers.id = article_categories.articleId  WHERE article_categories.categoryId=?");
			ResultSet resultSet = null;
			try {

				prepareStatement.setInt(1, category.getId());
				resultSet = prepareStatement.executeQuery();
				while (resultSet.next()) {
					ArticlePaper paper = ArticlePaper.fromString(resultSet.getString("type"));
					List<Integer> articleIds = result.get(paper);
					if (articleIds == null) {
						articleIds = new ArrayList<>();
						result.put(paper, articleIds);
					}
					articleIds.add(resultSet.getInt("id"));
				}
			} finally {
				if (resultSet != null)
					resultSet.close();
			}
		} catch (SQLException e) {
			LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
		}
		return result;
	}

	/**
	 * For each paper, compares every base price of every article, regardless of delivery type or
	 * input source, and keeps the article owning the lowest one. The strict < keeps the earlier
	 * article on a tie. For example, article A with 1500 and 1200 and article B with 1300 select
	 * A.
	 */
	@Override
	public Map<ArticlePaper, Integer> getCheapestPapers(ArticleCategory category) throws EntityNotFoundException {
		Map<ArticlePaper, List<Integer>> papers = getPapers(category);
		Map<ArticlePaper, Integer> result = new HashMap<>();

		for (Map.Entry<ArticlePaper, List<Integer>> entry : papers.entrySet()) {
			int price = Integer.MAX_VALUE;
			Integer cheapestId = null;
			for (Integer id : entry.getValue()) {
				Article article = getArticleById(id);
				Prices prices = article.getBasePrices();
				for (Price basePrice : prices.getPrices()) {
					if (basePrice.getPrice() < price) {
						price = basePrice.getPrice();
						cheapestId = article.getId();
					}
				}
			}
			if (cheapestId != null) {
				result.put(entry.getKey(), cheapestId);
			}
		}
		return result;
	}

	/**
	 * Compares each article's first base price through getArticleBasePrice. An empty list throws
	 * EntityNotFoundException with a count of 0 in its message.
	 */
	private Money getCheapestArticleBasePrice(List<Integer> articleIds) throws EntityNotFoundException {
		Money cheapestPrice = null;
		for (Integer id : articleIds) {
			Money basePrice = getArticleBasePrice(id);
			if (cheapestPrice == null || basePrice.getValue() < cheapestPrice.getValue()) {
				cheapestPrice = basePrice;
			}
		}
		if (cheapestPrice == null) {
			throw new EntityNotFoundException("no price found for " + articleIds.size() + " articles.");
		}
		return cheapestPrice;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Money getCheapestArticleBasePrice(ArticleCategory... categories) throws EntityNotFoundException {
		List<Integer> articles = getArticles(categories);
		return getCheapestArticleBasePrice(articles);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Money getCheapestArticleBasePrice(ArticleCategory category, ArticlePaper paper) throws EntityNotFoundException {
		List<Integer> articles = getArticles(category, paper);
		return getCheapestArticleBasePrice(articles);
	}

	@Override
	public List<PriceWithQuantity> getArticlePricesWithQuantity(int articleId, int quantity, DeliveryType deliveryType, boolean tryOtherDeliveryTypes) throws EntityNotFoundException {
		return getArticlePricesWithQuantity(articleId, quantity, deliveryType, tryOtherDeliveryTypes, null);
	}


	/**
	 * Same delivery-type fallback as getArticlePriceMultipliedByQuantity, but returns the
	 * unmultiplied breakdown entries.
	 */
	@Override
	public List<PriceWithQuantity> getArticlePricesWithQuantity(int articleId, int quantity, DeliveryType deliveryType, boolean tryOtherDeliveryTypes, @Nullable InputSource inputSource) throws EntityNotFoundException {
		try {
			return getArticlePricesInternal(articleId, quantity, deliveryType, inputSource, false);
		} catch (EntityNotFoundException e) {
			if (tryOtherDeliveryTypes) {
				LoggerFactory.getLogger(getClass()).error("Did not find price", e);
			} else {
				throw e;
			}
			for (DeliveryType type : getDeliveryTypes()) {
				try {
					return getArticlePricesInternal(articleId, quantity, type, inputSource,false);
				} catch (EntityNotFoundException e2) {
					LoggerFactory.getLogger(getClass()).error("Did not find price", e2);
				}
			}
			throw e;
		}
	}

	/**
	 * Returns the ids of the styles rows for the category. SQL errors are logged and yield the ids
	 * read so far.
	 */
	@Override
	public List<String> getDesignLayout(ArticleCategory articleCategory) {
		List<String> result = new ArrayList<>();
		try (Connection connection = pool.getConnection()) {
			PreparedStatement prepareStatement = connection.prepareStatement("SELECT id FROM styles  WHERE articleCategory = ?");
			ResultSet resultSet = null;
			try {

				prepareStatement.setInt(1, articleCategory.getId());
				resultSet = prepareStatement.executeQuery();
				while (resultSet.next()) {
					String layout = resultSet.getString("id");
					result.add(layout);
				}
			} finally {
				if (resultSet != null)
					resultSet.close();
			}
		} catch (SQLException e) {
			LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
		}
		return result;
	}

	/**
	 * Looks up the article's styles in the catalog at cw/calendar_style_catalog.xml;
	 * getDesignStyleMeta reads the same catalog.
	 */
	@NotInMain
	@Override
	public DS_MetaData[] getDesignStylesForArticle(int articleId) throws IOException {
		return DS_MetaCatalog.get(vfsArticles, Id.create("cw","calendar_style_catalog.xml")).getStylesForArticle(articleId);
	}

	@NotInMain
	@Override
	public DS_MetaData getDesignStyleMeta(String id) throws IOException {
		return DS_MetaCatalog.get(vfsArticles, Id.create("cw","calendar_style_catalog.xml")).getStyleMeta(id);
	}

	/**
	 * Calendar and photobook styles are both read from styles rows, but the EntityCache keeps them
	 * in separate maps.
	 */
	@Override
	public DS_CalendarV1 getDesignStyleCalendar(String id) throws EntityNotFoundException {
		return getCache().getDesignStyleCalendar(id);
	}

	@Override
	public DesignStyle getDesignStylePhotobook(String id) throws EntityNotFoundException {
		return getCache().getDesignStylePhotobook(id);
	}

	@Override
	public List<Country> getCountries() throws EntityNotFoundException {
		return getCache().getOrderingDetails().getContent().getCountries().getCountries();
	}

	/**
	 * Finds the fee whose pay method id string equals the payment method id as text (id 5 matches
	 * "5") and returns its first base price. Returns null when there is no fee list or no fee
	 * matches. A matching fee without prices throws IndexOutOfBoundsException.
	 */
	@Override
	public Money getPaymentPrice(PaymentMethod paymentMethod) throws EntityNotFoundException {
		PricelistResponse pricelistResponse = getCache().getPricelist();
		if (pricelistResponse.getContent().getPaymethodFees() == null) {
			return null;
		}
		List<PaymethodFee> payMethodFees = pricelistResponse.getContent().getPaymethodFees().getPaymethodFee();
		for (PaymethodFee payMethodFee : payMethodFees) {
			if (payMethodFee.getPayMethodId().equals(String.valueOf(paymentMethod.getId()))) {
				de.brilaro.cewe.xtci.model.Prices fee = payMethodFee.getBasePrices();
				List<Price> prices = fee.getPrices();
				int price = prices.get(0).getPrice();
				return Money.moneyOf(getCurrency(), price);
			}
		}
		return null;
	}

	/**
	 * Delegates with the STANDARD_DELIVERY shipment method.
	 */
	@Override
	public Money getShipmentFees(DeliveryType deliveryType, int inputSource) throws EntityNotFoundException {
		return getShipmentFees(ShipmentMethod.STANDARD_DELIVERY, deliveryType, inputSource);
	}

	/**
	 * Adds up every base price matching the delivery type and input source across all fee entries
	 * of the shipment method, so matches of 300 and 200 give 500. No match yields zero; null is
	 * returned only when the fee lists are absent.
	 */
	@Override
	public Money getShipmentFees(ShipmentMethod shipmentMethod, DeliveryType deliveryType, int inputSource) throws EntityNotFoundException {
		PricelistResponse pricelistResponse = getCache().getPricelist();
		if (pricelistResponse.getContent().getShipmentMethodFees() == null) {
			return null;
		}
		if (pricelistResponse.getContent().getShipmentMethodFees().getShipmentMethodFee() == null) {
			return null;
		}
        Money money = Money.moneyOf(getCurrency(), 0L);
		List<ShipmentMethodFee> shipmentMethodFees = pricelistResponse.getContent().getShipmentMethodFees().getShipmentMethodFee();
		for (ShipmentMethodFee shipmentMethodFee : shipmentMethodFees) {
			if (shipmentMethodFee.getBasePrices() != null && shipmentMethodFee.getShipmentMethodId() != null && shipmentMethodFee.getShipmentMethodId().equals("" + shipmentMethod.getId())) {
                for (Price price : shipmentMethodFee.getBasePrices().getPrices()) {
                    if (price.getDeliveryType() == deliveryType.getId() && price.getInputSource() == inputSource) {
                        int amount = price.getPrice();
                        money = money.add(Money.moneyOf(getCurrency(), amount));
                    }
                }
			}
		}
		return money;
	}

	/**
	 * Keeps methods whose id parses as an integer that ShipmentMethod.fromId maps to a non-null
	 * value. A non-numeric id throws NumberFormatException.
	 */
	@Override
	public List<de.brilaro.cewe.xtci.model.ShipmentMethod> getShipmentMethods() throws EntityNotFoundException {
		List<de.brilaro.cewe.xtci.model.ShipmentMethod> shipmentMethods = new ArrayList<>();
		if (getCache().getOrderingDetails() != null && getCache().getOrderingDetails().getContent() != null && getCache().getOrderingDetails().getContent().getShipmentMethods() != null && getCache().getOrderingDetails().getContent().getShipmentMethods().getMethods() != null) {
			for (de.brilaro.cewe.xtci.model.ShipmentMethod shipmentMethod : getCache().getOrderingDetails().getContent().getShipmentMethods().getMethods()) {
				if (shipmentMethod.getId() != null && ShipmentMethod.fromId(Integer.valueOf(shipmentMethod.getId())) != null) {
					shipmentMethods.add(shipmentMethod);
				}
			}
		}
		return shipmentMethods;
	}

	/**
	 * Returns the name of the first stored method whose id maps to the given enum value, and
	 * throws EntityNotFoundException when none does.
	 */
	@Override
	public String getNameForShipmentMethod(ShipmentMethod shipmentMethod) throws EntityNotFoundException {
		if (getCache().getOrderingDetails() != null && getCache().getOrderingDetails().getContent() != null && getCache().getOrderingDetails().getContent().getShipmentMethods() != null && getCache().getOrderingDetails().getContent().getShipmentMethods().getMethods() != null) {
			for (de.brilaro.cewe.xtci.model.ShipmentMethod method : getCache().getOrderingDetails().getContent().getShipmentMethods().getMethods()) {
				if (method.getId() != null && ShipmentMethod.fromId(Integer.valueOf(method.getId())) != null && ShipmentMethod.fromId(Integer.valueOf(method.getId())) == shipmentMethod) {
					return method.getName();
				}
			}
		}
		throw new EntityNotFoundException("No name for ShipmentMethod: " + shipmentMethod);
	}

	@Override
	public List<ServiceApiResource> getServiceApiResources() throws EntityNotFoundException {
		return getCache().getOrderingDetails().getContent().getServiceApiResources().getServiceApiResources();
	}

	/**
	 * Pay method ids are compared as ints here, while getPaymentPrice compares them as strings.
	 */
	@Override
	public String getPaymentName(PaymentMethod paymentMethod) throws EntityNotFoundException {
		for (PayMethod payMethod : getCache().getOrderingDetails().getContent().getPayMethods().getPaymethods()) {
			if (payMethod.getId() == paymentMethod.getId()) {
				return payMethod.getName();
			}
		}
		throw new EntityNotFoundException("No name for PaymentMethod: " + paymentMethod);
	}

	@Override
	public String getOnlineTransferMethodName(OnlineTransferMethod onlineTransferMethod) throws EntityNotFoundException {
		for (de.brilaro.cewe.xtci.model.OnlineTransferMethod method : getCache().getOrderingDetails().getContent().getOnlineTransferMethods().getOnlineTransferMethods()) {
			if (method.getId() == onlineTransferMethod.getId()) {
				return method.getName();
			}
		}
		throw new EntityNotFoundException("No name for OnlineTransferMethod: " + onlineTransferMethod);
	}

	/**
	 * True when the stored ordering details list group id 23. Missing ordering details give false.
	 */
	@Override
	public boolean hasPhotosSofort() {
		boolean hasFolgebild = false;
		try {
			for (Group group : getCache().getOrderingDetails().getContent().getGroups().getGroups()) {
				if(group.getId() == 23)
				{
					hasFolgebild = true;
					break;
				}
			}
		} catch (EntityNotFoundException e) {
		}
		return hasFolgebild;
	}

	/**
	 * True when any service API resource has the type "myphotos". Any failure, including missing
	 * details, is logged and gives false.
	 */
	@Override
	public boolean isSupportedCMP() {

		try
		{
			for (ServiceApiResource apiResource : getCache().getOrderingDetails().getContent().getServiceApiResources().getServiceApiResources())
			{
				if (apiResource.getServiceType().equals("myphotos")) {
					return true;
				}
			}
		}
		catch (Throwable e)
		{
			LoggerFactory.getLogger(getClass()).error("cant find: ", e);
		}

		return false;


	}

    /**
     * Returns 8616 when an add-on with that id can be loaded, otherwise null.
     */
    @Override
    public Integer getInternationalPostcardPostage() {
        try {
            AddOn addon = getAddOnById(8616);
            if (addon == null) {
                return null;
            }
            return addon.getId();
        } catch (EntityNotFoundException e) {
            return null;
        }
    }

	@Override
	public boolean hasCategory(ArticleCategory category) {
		return hasArticleCategory(category);
	}
	
	/**
	 * Queries only categories not yet cached, then reports whether any stored article belongs to
	 * the category.
	 */
	public boolean hasArticleCategory(ArticleCategory category) {
		List<Integer> articles = getArticles(true, true, category);
		return !articles.isEmpty();
	}

	/**
	 * Queries each category again and reports whether any article belongs to all of them.
	 */
	@Override
	public boolean hasArticleWithCategories(ArticleCategory... categories) {
		List<Integer> articles = getArticles(true, false, categories);
		return !articles.isEmpty();
	}

	@Override
	public String getCreditCardName(CreditCard creditCard) throws EntityNotFoundException {
		for (de.brilaro.cewe.xtci.model.CreditCard cc : getCache().getOrderingDetails().getContent().getCreditCards().getCreditCards()) {
			if (cc.getId() == creditCard.getId()) {
				return cc.getName();
			}
		}
		// Unlike the other name lookups, an unknown card yields null instead of an exception.
		return null;
	}

	/**
	 * Counts without dropping category filters, whereas getTemplateCount below passes
	 * filterGeneralTemplates true. The count ends up in the RefInt, and the returned list is
	 * ignored.
	 */
	@Override
	public int getTemplateCountByFilter(List<LayoutProvider.Filter> filters) throws EntityNotFoundException {
		RefInt count = new RefInt();
		getTemplates(filters, count, false, null);
		return count.get();
	}

	@Override
	public int getTemplateCount(List<LayoutProvider.Filter> filters) throws EntityNotFoundException {
		RefInt count = new RefInt();
		getTemplates(filters, count, true, null);
		return count.get();
	}

	/**
	 * Builds the JOIN and WHERE parts for makeStatement. Each filter gets its own layouts_filter
	 * alias filterN, numbered by valueCount, plus one clause over that alias. The clause list
	 * opens with "( 0=0" so every filter can be appended with AND, and an OR group opens with "(
	 * 0=1" so each value can be appended with OR. fieldIds and valueIds receive bind values in
	 * placeholder order; a null in fieldIds marks a value with no field placeholder.
	 */
	void buildSqlStrings(RefInt valueCount, StringBuilder joins, StringBuilder where, List<LayoutProvider.Filter> filters, List<Integer> fieldIds, List<String> valueIds) {
		where.append("( 0=0"); 
		for (LayoutProvider.Filter filter : filters) {
			valueCount.incrementAndGet();
			where.append(" AND");
			// For example, the second filter adds " JOIN layouts_filter AS filter2 ON
			// layouts.id=filter2.idLayout", letting each filter match a different layouts_filter
			// row of the same layout.
			joins.append(String.format(" JOIN layouts_filter AS filter%d ON layouts.id=filter%d.idLayout", valueCount.get(), valueCount.get()));

			if (filter instanceof LayoutProvider.FilterOR) {
				where.append(String.format(" ( 0=1"));
				LayoutProvider.FilterOR filterOR = (LayoutProvider.FilterOR) filter;
				// An OR filter with values y and z gives "( 0=1 OR (filterN.field=? AND
				// filterN.value=?) OR (...))" and adds its field id once per value.
				for (String value : filterOR.getValues()) {
					where.append(String.format(" OR (filter%d.field=? AND filter%d.value=?)", valueCount.get(), valueCount.get()));
					fieldIds.add(filter.getType().getId());
					valueIds.add(value);
				}
				where.append(")");
			} else {
				if (filter instanceof LayoutProvider.FilterBetween) {
					where.append(String.format(" ( filter%d.field=? AND (filter%d.value BETWEEN ? AND ?) ) ", valueCount.get(), valueCount.get()));
					fieldIds.add(filter.getType().getId());
					// The BETWEEN clause has three placeholders: field, min and max. The null
					// keeps fieldIds and valueIds the same length, so index 0 binds the field and
					// min, and index 1 binds only max.
					fieldIds.add(null);
					LayoutProvider.FilterBetween filterBetween = (LayoutProvider.FilterBetween) filter;
					valueIds.add("" + filterBetween.getMin());
					valueIds.add("" + filterBetween.getMax());
				} else {
					where.append(String.format(" ( filter%d.field=? AND filter%d.value=? ) ", valueCount.get(), valueCount.get()));
					fieldIds.add(filter.getType().getId());
					valueIds.add(filter.getValue());
				}
			}
		}
		where.append(")");
	}

	/**
	 * Assembles SELECT layouts.id with the joins and where clause, ordered by imageAreas. With no
	 * filters the where clause is "( 0=0)", so every layout is selected.
	 */
	public PreparedStatement makeStatement(Connection connection, List<LayoutProvider.Filter> filters) throws SQLException {
		RefInt valueCount = new RefInt(0);
		List<Integer> fieldIds = new ArrayList<>();
		List<String> valueIds = new ArrayList<>();
		StringBuilder joins = new StringBuilder();
		StringBuilder where = new StringBuilder();

		buildSqlStrings(valueCount, joins, where, filters, fieldIds, valueIds);

		String sql = "SELECT layouts.id FROM layouts " + joins.toString() + " WHERE " + where.toString() + " ORDER BY layouts.imageAreas";

		PreparedStatement ps = connection.prepareStatement(sql);
		int sqlCount = 1;
		// Placeholders are numbered from 1 and advanced per bound value. A plain filter followed
		// by a BETWEEN filter binds 1 field, 2 value, 3 field, 4 min and 5 max.
		for (int i = 0; i < fieldIds.size(); ++i) {
			if (fieldIds.get(i) != null) {
				ps.setInt(sqlCount, fieldIds.get(i));
				++sqlCount;
			}
			ps.setString(sqlCount, valueIds.get(i));
			++sqlCount;
		}
		return ps;
	}

	/**
	 * 
	 * @param filters the filters to apply
	 * @param valueCount if not null, only the number of matches is stored here and an empty list is returned
	 * @param filterGeneralTemplates drops article category filters for categories without general templates
	 * @param filterRawLayouts
	 *        may be null; in case of usage create one at loadLayoutFilters() and pass to all calls. NOTE:
	 *        ALL LayoutRefs.Templates from this collection must be released by you.
	 * @return the matching template ids
	 * @throws EntityNotFoundException
	 */
	protected List<String> getTemplateIds(List<LayoutProvider.Filter> filters, RefInt valueCount, boolean filterGeneralTemplates, LayoutProvider.LayoutFilterRef filterRawLayouts) throws EntityNotFoundException {
		// Category filters are dropped only when filterGeneralTemplates is set. A category filter
		// value that is not an integer makes parseInt throw NumberFormatException.
		List<Filter> filters2 = new ArrayList<>(filters.size());
		for (LayoutProvider.Filter filter : filters) {
			if (filterGeneralTemplates && filter.getType().equals(FilterEnum.ArticleCategory)) {
				if (mTemplateArticleCategories.contains(ArticleCategory.fromId(Integer.parseInt(filter.getValue())))) {
					filters2.add(filter);
				}
			} else {
				filters2.add(filter);
			}
		}

		if (mUseLayoutMetas) {
			// Without a ref from the caller, a new one is loaded for this call.
			if (filterRawLayouts == null) {
				filterRawLayouts = loadLayoutFilters();
			}
			try {
				LayoutMeta.IPredicate predicate = LayoutMeta.compileFilters(filters2);
				// The result is the layout ids of the metas that pass the predicate compiled from
				// the remaining filters.
				LayoutMeta[] filtered = LayoutMeta.filterByPredicate(getLayouts(filterRawLayouts).getMetas(), predicate);
				// Count mode stores only the number of matches and returns an empty list.
				if (valueCount != null) {
					valueCount.set(filtered.length);
					return new ArrayList<>();
				} else {
					List<String> list = new ArrayList<>(filtered.length);
					for (LayoutMeta meta : filtered) {
						list.add(meta.getLayoutId());
					}
					return list;
				}
			} catch (Throwable th) {
				// Any failure of the meta filtering, checked or not, is reported as
				// EntityNotFoundException.
				throw new EntityNotFoundException(th);
			}
		}

		// SQL path, taken only when mUseLayoutMetas is false. An SQL failure is logged and returns
		// the ids collected so far.
		List<String> result = new ArrayList<>();
		ResultSet set = null;
		try (Connection con = pool.getConnection()) {
			PreparedStatement ps = makeStatement(con, filters2);
			set = ps.executeQuery();
			while (set.next()) {
				if (valueCount != null) {
					valueCount.incrementAndGet();
				} else {
					String templateId = set.getString("id");
					result.add(templateId);
				}
			}
		} catch (SQLException e) {
			LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
		} finally {
			if (set != null)
				try {
					set.close();
				} catch (SQLException e) {
					LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
				}
		}
		return result; 
	}

	/**
	 * FeaturesResources.USE_WIZ_DB_LAYOUT_FILTER selects the wiz DB query; otherwise
	 * getTemplates_h2 uses layout metas or SQL. The wiz path ignores filterRawLayouts.
	 */
	protected List<Template> getTemplates(List<LayoutProvider.Filter> filters, RefInt valueCount, boolean filterGeneralTemplates, LayoutProvider.LayoutFilterRef filterRawLayouts) throws EntityNotFoundException {
		if (FeaturesResources.USE_WIZ_DB_LAYOUT_FILTER.isActive()) {
			return getTemplates_wiz(filters,valueCount,filterGeneralTemplates);
		} else {
			return getTemplates_h2(filters,valueCount,filterGeneralTemplates,filterRawLayouts);
		}
	}

	private List<Template> getTemplates_wiz(List<LayoutProvider.Filter> filters, RefInt valueCount, boolean filterGeneralTemplates) throws EntityNotFoundException {
		List<Filter> filters2 = new ArrayList<>(filters.size());
		for (LayoutProvider.Filter filter : filters) {
			if (filterGeneralTemplates && filter.getType().equals(FilterEnum.ArticleCategory)) {
				if (mTemplateArticleCategories.contains(ArticleCategory.fromId(Integer.parseInt(filter.getValue())))) {
					filters2.add(filter);
				}
			} else {
				filters2.add(filter);
			}
		}
		// The caller's filter list is overwritten with the kept filters, so dropped category
		// filters also disappear from the list the caller passed in.
		filters.clear();
		filters.addAll(filters2);
		List<Template> result = new ArrayList<>();
		((WIZDataSource) this.vfsArticles.get("cw").get()).execute(DataSource.IsolationLevel.Default, (transaction) -> {
			try {
				// Runs in a transaction of the "cw" data source, cast to WIZDataSource. Exceptions
				// become an error Result, and the outcome is passed to assertOk().
				WizDBTransaction tx = transaction.getAbstraction(DSWizDB.class).get().getTransaction();
				// The query yields the primary keys of the layouts rows, which serve as template
				// ids.
				List<String> layoutIds = tx.query(makeWizStatement(tx, filters), (entry) -> {
					return entry.getPrimaryKey();
				});
				// Count mode stores the number of keys and leaves the result list empty.
				if (valueCount != null) {
					valueCount.set(layoutIds.size());
					return Result.none();
				}
				// Each template is fetched through getTemplateById, which loads a fresh set of
				// layout filters for every id.
				for (String id : layoutIds) {
					result.add(getTemplateById(id));
				}
				return Result.none();
			} catch (Exception e) {
				return Result.err(DSErr.auto(e));
			}
		}).assertOk();
		return result;
	}

	/**
	 * The first filter starts the statement. OR filters extend the current statement. Any later
	 * BETWEEN or plain filter is joined to the current statement with and.
	 * With no filters, all layouts are selected.
	 */
	private WizDBTransaction.Statement makeWizStatement(WizDBTransaction tx, List<LayoutProvider.Filter> filter) {
		// Each filter adds a condition on the column named by its filter type.
		WizDBTransaction.Table layouts = tx.select().from("layouts");
		WizDBTransaction.Statement s = null;
		for(LayoutProvider.Filter f:filter) {
			// A first filter of any kind, including FilterOR and FilterBetween, is matched with
			// is(f.getValue()).
			if(s == null) {
				s = layouts.where(f.getType().getName()).is(f.getValue());
				continue;
			}
			if (f instanceof LayoutProvider.FilterOR) {
				s = s.or(f.getType().getName()).is(f.getValue());
			} else if (f instanceof LayoutProvider.FilterBetween) {
				LayoutProvider.FilterBetween between = (LayoutProvider.FilterBetween) f;
				s = s.and(f.getType().getName()).isInRange(between.getMin(),between.getMax());
			} else {
				s = s.and(f.getType().getName()).is(f.getValue());
			}
		}
		// With no filters, all layouts rows are selected.
		if(s == null) {
			s =layouts.all();
		}
		return s;
	}

	/**
	 * Drops category filters the same way as getTemplateIds. In meta mode it loads a ref if none
	 * is given, then uses that one ref both for the id query and for each getTemplateById call.
	 */
	private List<Template> getTemplates_h2( List<LayoutProvider.Filter> filters, RefInt valueCount, boolean filterGeneralTemplates, LayoutProvider.LayoutFilterRef filterRawLayouts) throws EntityNotFoundException {
		List<Filter> filters2 = new ArrayList<>(filters.size());
		for (LayoutProvider.Filter filter : filters) {
			if (filterGeneralTemplates && filter.getType().equals(FilterEnum.ArticleCategory)) {
				if (mTemplateArticleCategories.contains(ArticleCategory.fromId(Integer.parseInt(filter.getValue())))) {
					filters2.add(filter);
				}
			} else {
				filters2.add(filter);
			}
		}
		if (mUseLayoutMetas) {
			if (filterRawLayouts == null) {
				filterRawLayouts = loadLayoutFilters();
			}
			List<String> templateIds = getTemplateIds(filters2, valueCount, filterGeneralTemplates, filterRawLayouts);
			List<Template> result = new ArrayList<>(templateIds.size());
			for (String templateId : templateIds) {
				result.add(getTemplateById(templateId, filterRawLayouts));
			}
			return result;
		}
		// SQL path. An SQL failure is logged and the templates read so far are returned.
		List<Template> result = new ArrayList<>();
		ResultSet set = null;
		try (Connection con = pool.getConnection()) {
			PreparedStatement ps = makeStatement(con, filters2);
			set = ps.executeQuery();
			while (set.next()) {
				if (valueCount != null) {
					valueCount.incrementAndGet();
				} else {
					String templateId = set.getString("id");
					// On this path each template loads its own layout filters through
					// getTemplateById(String).
					result.add(getTemplateById(templateId));
				}
			}
		} catch (SQLException e) {
			LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
		} finally {
			if (set != null)
				try {
					set.close();
				} catch (SQLException e) {
					LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
				}
		}
		return result; 
	}
	
	/**
	 * Drops category filters for categories without general templates; getTemplatesByFilter keeps
	 * them.
	 */
	@Override
	public List<Template> getTemplates(List<LayoutProvider.Filter> filters) throws EntityNotFoundException {
		return getTemplates(filters, null, true, null);
	}
	
	@Override
	public List<String> getTemplateIds(List<LayoutProvider.Filter> filters) throws EntityNotFoundException {
		return getTemplateIds(filters, null, true, null);
	}


	/**
	 * Passes filterGeneralTemplates false, so category filters for any category stay in the query.
	 */
	@Override
	public List<String> getTemplateIdsByFilter(List<LayoutProvider.Filter> filters, LayoutProvider.LayoutFilterRef filterRawLayouts) throws EntityNotFoundException {
		return getTemplateIds(filters, null, false, filterRawLayouts);
	}

	@Override
	public List<String> getTemplateIdsByFilter(List<LayoutProvider.Filter> filters) throws EntityNotFoundException {
		return getTemplateIds(filters, null, false, null);
	}

	@Override
	public List<Template> getTemplates(List<LayoutProvider.Filter> filters,  LayoutProvider.LayoutFilterRef filterRawLayouts) throws EntityNotFoundException {
		return getTemplates(filters, null, true, filterRawLayouts);
	}
	
	@Override
	public List<Template> getTemplatesByFilter(List<LayoutProvider.Filter> filters, LayoutProvider.LayoutFilterRef filterRawLayouts) throws EntityNotFoundException {
		return getTemplates(filters, null, false, filterRawLayouts);
	}

	@Override
	public List<Template> getTemplatesByFilter(List<LayoutProvider.Filter> filters) throws EntityNotFoundException {
		return getTemplatesByFilter(filters, null);
	}

	/**
	 * Loads a fresh LayoutFilterRef on every call.
	 */
	@Override
	public Template getTemplateById(String templateId) throws EntityNotFoundException {
		return getTemplateById(templateId, loadLayoutFilters());
	}

	/**
	 * A ref not created by this class fails in getLayouts with IllegalArgumentException; since
	 * that runs before the try block, it is not wrapped. Failures of getTemplate become
	 * EntityNotFoundException.
	 */
	@Override
	public Template getTemplateById(String templateId, LayoutProvider.LayoutFilterRef filterRawLayouts) throws EntityNotFoundException {
		LayoutRefs.ILayouts layouts = getLayouts(filterRawLayouts);
		try
		{
			return layouts.getTemplate(templateId);
		}
		catch (Exception e)
		{
			throw new EntityNotFoundException(e);
		}
	}
	
	private boolean isKnownSubCategory(String subCategory) {
		return sKnownSubCategory.matcher(subCategory).matches();
	}
	
	@Override
	public List<String> getSubCategories(List<LayoutProvider.Filter> filters) throws EntityNotFoundException {
		return getSubCategories(filters, null);
	}
	
	/**
	 * Collects the known sub categories of all general-template matches into a HashSet, so
	 * duplicates collapse and the returned order is unspecified.
	 */
	@Override
	public List<String> getSubCategories(List<LayoutProvider.Filter> filters,  LayoutProvider.LayoutFilterRef filterRawLayouts) throws EntityNotFoundException {
		Set<String> subCategoriesTemp = new HashSet<>();
		List<Template> templates = getTemplates(filters, null, true, filterRawLayouts);
		for (Template template:templates) {
			for (InnerElementString subCategory : template.getFilter().getSubCategories()) {
				if (isKnownSubCategory(subCategory.getValue())) {
					subCategoriesTemp.add(subCategory.getValue());
				}
			}
		}
		List<String> subCategories = new ArrayList<>(subCategoriesTemp);
		return subCategories;
	}
	
	/**
	 * Returns the distinct photos-per-page values of the matching layouts, sorted ascending,
	 * taking the first ImageAreas meta value of each. Layouts with 3, 1, 3 and 2 areas give [1, 2,
	 * 3]. The filters are applied as given, with no category filter dropped.
	 */
	@Override
	public List<Integer> getLayoutPhotosPerPageCombinations(List<LayoutProvider.Filter> filters,  LayoutProvider.LayoutFilterRef filterRawLayouts) throws EntityNotFoundException {
		if (filterRawLayouts == null) {
			filterRawLayouts = loadLayoutFilters();
		}
		LayoutRefs.ILayouts layouts = getLayouts(filterRawLayouts);
		List<Integer> photosPerPageCombinations = new ArrayList<>(64);
		try {
			LayoutMeta.IPredicate predicate = LayoutMeta.compileFilters(filters);
			LayoutMeta[] all = LayoutMeta.filterByPredicate(layouts.getMetas(), predicate);
			for (LayoutMeta meta : all) {
				String[] values = meta.getMetas(FilterEnum.ImageAreas);
				if (values != null && values.length > 0) {
					int photosPerPage = LayoutMeta.parseInteger(values[0]);
					// keep the list sorted and free of duplicates
					int index = Collections.binarySearch(photosPerPageCombinations, photosPerPage);
					// A negative binarySearch result encodes the insertion point as -(point) - 1.
					// Searching 2 in [1, 3] returns -2, so 2 is inserted at index 1; a value
					// already present is not inserted again.
					if (index < 0) {
						photosPerPageCombinations.add((-index) - 1, photosPerPage);
					}
				}
			}
		} catch (InterruptedException e) {
			throw new EntityNotFoundException(e);
		}
		return photosPerPageCombinations;
	}

	@Override
	public List<Integer> getLayoutPhotosPerPageCombinations(List<LayoutProvider.Filter> filters) throws EntityNotFoundException {
		return getLayoutPhotosPerPageCombinations(filters, null);
	}
	
	/**
	 * Uses the first row only. When no article matches, reading the id from the empty result
	 * fails, the SQLException is logged, and null is returned.
	 */
	@Override
	public Article getArticle(ArticleCategory category, ArticleCover cover, ArticlePaper paper) throws EntityNotFoundException {
		Article result = null;
		try (Connection con = pool.getConnection()) {
			PreparedStatement prepareStatement = con.prepareStatement("SELECT xtci_blobs_article.id FROM article_categories  JOIN xtci_blobs_article ON article_categories.articleId = xtci_blobs_article.id JOIN article_covers ON article_covers.id = article_categories.articleId  JOIN article_papers ON article_papers.id = article_categories.articleId  WHERE article_categories.categoryId=? AND article_covers.type=? AND article_papers.type = ?");
			ResultSet resultSet = null;
			try {

				prepareStatement.setInt(1, category.getId());
				prepareStatement.setString(2, cover.getName());
				prepareStatement.setString(3, paper.name());
				resultSet = prepareStatement.executeQuery();
				resultSet.next();
				int articleId = resultSet.getInt("id");
				result = getArticleById(articleId);
			} finally {
				if (resultSet != null)
					resultSet.close();
			}
		} catch (SQLException e) {
			LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
		}
		return result;
	}



	/**
	 * Maps a positive page step to its add-on category. A page step of 0 or below is logged and
	 * thrown as EntityNotFoundException.
	 */
	@Override
	public AddonCategory getAdditionalPagesAddonCategory(int articleId) throws EntityNotFoundException {
		int pageStep = getArticleById(articleId).getPageStep();
		if (pageStep > 0) {
			return AddonCategory.getAddonPagesForPageStep(pageStep);
		} else {
			Log.e(this.getClass(), "pageStep not set for article " + articleId);
			throw new EntityNotFoundException("pageStep not set for article " + articleId);
		}
	}


	 /**
	  * Accepts only refs that implement LayoutRefs.ILayouts, as the delegates from
	  * loadLayoutFilters do.
	  */
	 LayoutRefs.ILayouts getLayouts(LayoutProvider.LayoutFilterRef filterRawLayouts) {
		if (!(filterRawLayouts instanceof LayoutRefs.ILayouts)) {
			throw new IllegalArgumentException("given LayoutFilterRef not created by this implementation");
		}
		return (LayoutRefs.ILayouts) filterRawLayouts;
	}
	
	/**
	 * Loads the layout sets for the names while holding the mLoadedLayouts lock; null names mean a
	 * single null name, and a null load yields null. The loaded layouts are wrapped in a delegate
	 * that takes its own reference before the reference from loadLayouts is released. The returned
	 * delegate therefore holds the reference this call keeps, and the caller must release it.
	 */
	@Override
	public LayoutProvider.LayoutFilterRef loadLayoutFilters(String... names) {
		synchronized (mLoadedLayouts) {
			if (names == null) names = new String[]{null};
			LayoutRefs.ILayouts layouts = mLoadedLayouts.loadLayouts(names);
			if (layouts == null) return null;
			LayoutRefs.LayoutsDelegate delegate = new LayoutRefs.LayoutsDelegate(layouts);
			delegate.addRef();
			layouts.release();
			return delegate;
		}
	}
	
	@Override
	public LayoutProvider.LayoutFilterRef loadLayoutFilters() {
		return loadLayoutFilters((String[]) null);
	}
	
	/**
	 * Hands the layout set for a category on to mLoadedLayouts.
	 */
	@Override
	public void setLayouts(String category, LayoutRefs.ILayouts impl) {
		mLoadedLayouts.setLayouts(category, impl);
	}

	/**
	 * Memoizes entities read from the SQL tables and the "cw" data source, each in its own map
	 * keyed by id or name, with no eviction. A fresh instance replaces it after each update. All
	 * public methods are synchronized on the instance, so lookups and their database reads run one
	 * at a time. Failed reads are not cached and are retried on the next call.
	 */
	private static class EntityCache {
		private ConnectionPool pool;
		private Map<Integer, Article> articles;
		private Map<Integer, AddOn> addons;
		private Map<Integer, Transfer> transfers;
		/**
		 * Maps a production_definitions typeId to its article id.
		 */
		private Map<String,Integer> otxtType2ArticleId;
		private Map<Integer,List<AddonCategory>> art2addonCategories;
		private Map<Integer,List<ArticleCategory>> art2categories;
		/**
		 * Article ids per category, filled by getArticles and intersected across the requested
		 * categories.
		 */
		private Map<ArticleCategory,List<Integer>> category2articles;
		private Map<String, Template> templates;
		private Map<String, DesignStyle> stylesPB;
		private Map<String, DS_CalendarV1> stylesCal;
		/**
		 * The three response objects and the keyaccount name are single values, loaded once per
		 * cache instance.
		 */
		private OrderingDetailsResponse orderDetails;
		private PricelistResponse pricelist;
		private XtciParameters parameters;
		private String keyaccountName;
		private DataSourcePool vfsArticles;

		public EntityCache(ConnectionPool pool, DataSourcePool vfsArticles) {
			this.pool = pool;
			this.articles = new HashMap<>();
			this.addons = new HashMap<>();
			this.transfers = new HashMap<>();
			this.otxtType2ArticleId = new HashMap<>();
			this.art2addonCategories = new HashMap<>();
			this.art2categories = new HashMap<>();
			this.category2articles = new HashMap<>();
			this.templates = new HashMap<>();
			this.stylesPB = new HashMap<>();
			this.stylesCal = new HashMap<>();
			this.vfsArticles = vfsArticles;
		}

		/**
		 * Returns the first name read, whichever keyaccount id is passed later. The int id is
		 * concatenated into the SQL text. A missing row makes getString fail, which is reported as
		 * EntityNotFoundException.
		 */
		public synchronized String getKeyaccountName(int keyaccName) throws EntityNotFoundException{
			try {

				if (keyaccountName != null) {
					return keyaccountName;
				}
				try (Connection con = pool.getConnection()) {
					ResultSet r = con.createStatement().executeQuery("select name from keyaccount_data where keyaccount=" + keyaccName);
					try {
						r.next();
						this.keyaccountName = r.getString(1);
						return keyaccountName;
					} finally {
						r.close();
					}
				}
			} catch (Exception e) {
				if(e instanceof EntityNotFoundException) {
					throw (EntityNotFoundException)e;
				}
				throw new EntityNotFoundException("keyaccount:"+keyaccName,e);
			}
		}

		/**
		 * Not memoized: each call reads the first properties row for the key, and no row throws
		 * EntityNotFoundException.
		 */
		public synchronized String getPropertyValue(String key) throws EntityNotFoundException {
			try {
				try (Connection con = pool.getConnection()) {
					PreparedStatement s = con.prepareStatement("SELECT value FROM properties WHERE key=?");
					s.setString(1, key);
					ResultSet r = s.executeQuery();
					try {
						List<String> out = new ArrayList<>(2);
						while (r.next()) {
							return r.getString(1);
						}
						throw new EntityNotFoundException("no such property " + key);
					} finally {
						r.close();
					}
				}
			} catch (Exception e) {
				if(e instanceof EntityNotFoundException) {
					throw (EntityNotFoundException)e;
				}
				throw new EntityNotFoundException(e);
			}
		}

		/**
		 * Reads the article on first request and caches it. Any failure becomes
		 * EntityNotFoundException and leaves nothing cached, so a later call reads again.
		 */
		public synchronized Article getArticle(int id) throws EntityNotFoundException {
			Article article = articles.get(id);
			if (article == null) {
				try {
					article = readArticle(id);
					articles.put(id, article);
				} catch (Exception e) {
					throw new EntityNotFoundException("entity with id not found: "+id, e);
				}
			}
			return article;
		}

		/**
		 * Fills category2articles for the requested categories, only the missing ones when
		 * fetchMissing is set. It then intersects the lists in the order of the first category, so
		 * Calendar [1, 2, 3] and Card [2, 3, 4] give [2, 3]. The join keeps only articles with an
		 * xtci_blobs_article row. With no categories, null is returned.
		 */
		public synchronized List<Integer> getArticles(boolean strict, boolean fetchMissing, ArticleCategory... articleCategories) {
			List<ArticleCategory> remainingCats;
			if (fetchMissing) {
				remainingCats = de.brilaro.core.collections.Collections.filter(Arrays.asList(articleCategories), category -> !category2articles.containsKey(category));
			} else {
				remainingCats = Arrays.asList(articleCategories);
			}
			if (!remainingCats.isEmpty()) {//fetch one time
				Connection connection = null;
				try {
					connection = pool.getConnection();
					// One prepared statement is reused for every category, and each result set is
					// closed before the next query.
					PreparedStatement statement = connection.prepareStatement("SELECT article_categories.articleId FROM article_categories  JOIN xtci_blobs_article ON article_categories.articleId = xtci_blobs_article.id WHERE article_categories.categoryId=?");
					for (ArticleCategory category : remainingCats) {
						statement.setInt(1, category.getId());
						ResultSet executeQuery = statement.executeQuery();
						List<Integer> l = new ArrayList<>();
						try {
							while (executeQuery.next()) {
								l.add(executeQuery.getInt("articleId"));
							}
						} finally {
							executeQuery.close();
						}
						category2articles.put(category, l);
					}
				} catch (SQLException e) {
					// SQL failures are rethrown unchecked; categories already fetched in this loop
					// stay cached.
					throw new RuntimeException(e);
				} finally {
					if (connection != null) {
						try {
							connection.close();
						} catch (SQLException e) {
							LoggerFactory.getLogger(getClass()).error("Could not close connection!",e);
						}
					}
				}
			}

			List<Integer> interception = null;
			for (ArticleCategory cat : articleCategories) {
				if (interception == null) {
					interception = new ArrayList<>(category2articles.get(cat));
				} else {
					interception.retainAll(category2articles.get(cat));
				}
			}
			return interception;
		}

		public synchronized Transfer getTransfer(int id) throws EntityNotFoundException {
			Transfer article = transfers.get(id);
			if (article == null) {
				try {
					article = readTransfer(id);
					transfers.put(id, article);
				} catch (Exception e) {
					throw new EntityNotFoundException("entity with id not found: "+id, e);
				}
			}
			return article;
		}

		/**
		 * Caches an unmodifiable list per article, including an empty one. A category id unknown
		 * to the enum throws RuntimeException and caches nothing.
		 */
		public synchronized List<ArticleCategory> getArticleCategories(int id) throws SQLException {
			List<ArticleCategory> out = art2categories.get(id);
			if (out != null) {
				return out;
			}
			try (Connection con = pool.getConnection()) {
				PreparedStatement s = con.prepareStatement("SELECT categoryId FROM article_categories WHERE articleId=?");
				s.setInt(1, id);
				ResultSet r = s.executeQuery();
				try {
					List<ArticleCategory> list = new ArrayList<>(2);
					while (r.next()) {
						int i = r.getInt(1);
						ArticleCategory ac = ArticleCategory.fromId(i);
						if (ac == null) {
							throw new RuntimeException("db contains category which cannot be resolved by enum " + i);
						}
						list.add(ac);
					}
					out = Collections.unmodifiableList(list);
					art2categories.put(id, out);

				} finally {
					r.close();
				}
			}
			return out;
		}
		
		/**
		 * Opens a connection before the cache check, then reads the names of addon_categories rows
		 * with this id and caches them as an unmodifiable list.
		 */
		public synchronized List<AddonCategory> getAddonCategories(int id) throws SQLException {
			try (Connection con = pool.getConnection()) {
				
				List<AddonCategory> out = art2addonCategories.get(id);
				if (out != null) {
					return out;
				}
				
				PreparedStatement s = con.prepareStatement("SELECT name FROM addon_categories WHERE id=?");
				s.setInt(1, id);
				ResultSet r = s.executeQuery();
				try {
					List<AddonCategory> list = new ArrayList<>(2);
					while (r.next()) {
						String i = r.getString(1);
						AddonCategory ac = AddonCategory.fromStringId(i);
						if (ac == null) {
							throw new RuntimeException("db contains category which cannot be resolved by enum " + i);
						}
						list.add(ac);
					}
					out = Collections.unmodifiableList(list);
					art2addonCategories.put(id, out);
					
				} finally {
					r.close();
				}
			
				return out;
			}
		}
		
		/**
		 * Caches per type id. With no row, r.next() is false and getInt fails with SQLException.
		 */
		public synchronized int getArticleIdByType(String typeId) throws SQLException {
			try (Connection con = pool.getConnection()) {
				Integer articleId = otxtType2ArticleId.get(typeId);
				if (articleId != null) {
					return articleId;
				}
				PreparedStatement s = con.prepareStatement("SELECT articleId FROM production_definitions WHERE typeId=?");
				s.setString(1, typeId);
				ResultSet r = s.executeQuery();
				try {
					r.next();
					articleId = r.getInt(1);
					otxtType2ArticleId.put(typeId, articleId);
					
				} finally {
					r.close();
				}
			
			return articleId;
			}
		}

		/**
		 * Reads the template directly from cw/layouts/<id>, without a table row, and caches it.
		 */
		public synchronized Template getTemplate(String id) throws EntityNotFoundException {
			Template template = templates.get(id);
			if (template == null) {
				try {
					template = readTemplate(id);
					templates.put(id, template);
				} catch (Exception e) {
					throw new EntityNotFoundException("entity with id not found: "+id, e);
				}
			}
			return template;
		}

		public synchronized DesignStyle getDesignStylePhotobook(String id) throws EntityNotFoundException {
			DesignStyle s = stylesPB.get(id);
			if (s == null) {
				try {
					s = readStylePB(id);
					stylesPB.put(id, s);
				} catch (Exception e) {
					throw new EntityNotFoundException("entity with id not found: "+id, e);
				}
			}
			return s;
		}

		public synchronized DS_CalendarV1 getDesignStyleCalendar(String id) throws EntityNotFoundException {
			DS_CalendarV1 s = stylesCal.get(id);
			if (s == null) {
				try {
					s = readStyleCal(id);
					stylesCal.put(id, s);
				} catch (Exception e) {
					throw new EntityNotFoundException("entity with id not found: "+id, e);
				}
			}
			return s;
		}

		/**
		 * Looks up the article's xmldata path, then passes that path and an unmarshalling callback
		 * to DS.read on the "cw" data source. No row throws an SQLException naming the id.
		 */
		private Article readArticle(int id) throws SQLException, IOException {
			try (Connection con = pool.getConnection()) {
				PreparedStatement s = con.prepareStatement("SELECT xmldata FROM xtci_blobs_article WHERE id=?");
				s.setInt(1, id);
				ResultSet r = s.executeQuery();
				try {
					if (!r.next()) {
						throw new SQLException("no result for id " + id + ": " + s);
					}
					// The stored path minus its first character is split on "/", so a stored value
					// of the form /a/b/c becomes Path.create("a", "b", "c"). The label "xmlData"
					// reaches the xmldata column because JDBC column labels are case-insensitive.
					String fragments = r.getString("xmlData").substring(1);

					Path res = Path.create(fragments.split("/"));

					Result<Article,DSErr> result = DS.read(vfsArticles.getDataSource("cw").get(), res, (in) -> {
						Article a = ImplUtil.unmarshall(in, Article.class);
						return Result.ok(a);
					});

					// A data source failure becomes an IOException, which getArticle reports as
					// EntityNotFoundException.
					if(!result.isOk()) {
						throw new IOException(result.getErr().asException());
					}
					return result.get();
				} finally {
					r.close();
				}

			}
		}

		/**
		 * Resolves the path like readArticle, but without the empty-result check: a missing row
		 * makes getString fail with SQLException, which getTransfer wraps. readAddon, readStylePB,
		 * readStyleCal, readOrderdetails and readPricelist behave the same way.
		 */
		private Transfer readTransfer(int id) throws SQLException, IOException {
			try (Connection con = pool.getConnection()) {
				PreparedStatement s = con.prepareStatement("SELECT xmldata FROM xtci_blobs_transfer WHERE id=?");
				s.setInt(1, id);
				ResultSet r = s.executeQuery();
				try {
					r.next();
					String fragments = r.getString("xmlData").substring(1);

					Path res = Path.create(fragments.split("/"));

					Result<Transfer,DSErr> result = DS.read(vfsArticles.getDataSource("cw").get(), res, (in) -> {
						Transfer a = ImplUtil.unmarshall(in, Transfer.class);
						return Result.ok(a);
					});

					if(!result.isOk()) {
						throw new IOException(result.getErr().asException());
					}
					return result.get();
				} finally {
					r.close();
				}
			}
		}

		private Template readTemplate(String id) throws SQLException, IOException {
			Result<Template,DSErr> result = DS.read(vfsArticles.getDataSource("cw").get(), Path.create("cw","layouts",id), (in) -> {
				Template a =ImplUtil.unmarshall(in, Template.class);
				return Result.ok(a);
			});

			if(!result.isOk()) {
				throw new IOException(result.getErr().asException());
			}
			return result.get();
		}

		/**
		 * Photobook and calendar styles share this query; only the unmarshalled class differs.
		 */
		private PreparedStatement createReadStyle(Connection con) throws SQLException {
			return con.prepareStatement("SELECT xmldata FROM styles WHERE id=?");
		}

		private DesignStyle readStylePB(String id) throws SQLException, IOException {
			try (Connection con = pool.getConnection()) {
				PreparedStatement s = createReadStyle(con);
				s.setString(1, id);
				ResultSet r = s.executeQuery();
				try {
					r.next();

					String fragments = r.getString("xmlData").substring(1);

					Path res = Path.create(fragments.split("/"));

					Result<DesignStyle,DSErr> result = DS.read(vfsArticles.getDataSource("cw").get(), res, (in) -> {
						DesignStyle a = ImplUtil.unmarshall(in, DesignStyle.class);
						return Result.ok(a);
					});

					if(!result.isOk()) {
						throw new IOException(result.getErr().asException());
					}
					return result.get();
				} finally {
					r.close();
				}
			}
		}

		private DS_CalendarV1 readStyleCal(String id) throws SQLException, IOException {
			try (Connection con = pool.getConnection()) {
				PreparedStatement s = createReadStyle(con);
				s.setString(1, id);
				ResultSet r = s.executeQuery();
				try {
					r.next();

					String fragments = r.getString("xmlData").substring(1);

					Path res = Path.create(fragments.split("/"));

					Result<DS_CalendarV1,DSErr> result = DS.read(vfsArticles.getDataSource("cw").get(), res, (in) -> {
						DS_CalendarV1 a = ImplUtil.unmarshall(in, DS_CalendarV1.class);
						return Result.ok(a);
					});

					if(!result.isOk()) {
						throw new IOException(result.getErr().asException());
					}
					return result.get();
				} finally {
					r.close();
				}
			}
		}

		public synchronized AddOn getAddOn(int id) throws EntityNotFoundException {
			AddOn addon = addons.get(id);
			if (addon == null) {
				try {
					addon = readAddon(id);
					addons.put(id, addon);
				} catch (Exception e) {
					throw new EntityNotFoundException("not found "+id, e);
				}
			}
			return addon;
		}

		private AddOn readAddon(int id) throws SQLException, IOException {
			try (Connection con = pool.getConnection()) {
				PreparedStatement s = con.prepareStatement("SELECT xmldata FROM xtci_blobs_addon WHERE id=?");
				s.setInt(1, id);
				ResultSet r = s.executeQuery();
				try {
					r.next();
					String fragments = r.getString("xmlData").substring(1);

					Path res = Path.create(fragments.split("/"));

					Result<AddOn,DSErr> result = DS.read(vfsArticles.getDataSource("cw").get(), res, (in) -> {
						AddOn a = ImplUtil.unmarshall(in, AddOn.class);
						return Result.ok(a);
					});

					if(!result.isOk()) {
						throw new IOException(result.getErr().asException());
					}
					return result.get();
				} finally {
					r.close();
				}
			}
		}

		/**
		 * Read once per cache instance; a failure is rethrown and the read is retried on the next
		 * call. getPricelist and getXtciParameters follow the same rule.
		 */
		public synchronized OrderingDetailsResponse getOrderingDetails() throws EntityNotFoundException {
			if (orderDetails == null) {
				try {
					orderDetails = readOrderdetails();
				} catch (Exception e) {
					throw new EntityNotFoundException(e);
				}
			}
			return orderDetails;
		}

		private OrderingDetailsResponse readOrderdetails() throws SQLException, IOException {
			try (Connection con = pool.getConnection()) {
				PreparedStatement s = createBlobQuery(con);

				s.setString(1, ID_ORDERDETAILS);
				ResultSet r = s.executeQuery();
				try {
					r.next();

					String fragments = r.getString("xmlData").substring(1);

					Path res = Path.create(fragments.split("/"));

					Result<OrderingDetailsResponse,DSErr> result = DS.read(vfsArticles.getDataSource("cw").get(), res, (in) -> {
						OrderingDetailsResponse a = ImplUtil.unmarshall(in, OrderingDetailsResponse.class);
						return Result.ok(a);
					});

					if(!result.isOk()) {
						throw new IOException(result.getErr().asException());
					}

					return result.get();
				} finally {
					r.close();
				}
			}
		}

		public synchronized PricelistResponse getPricelist() throws EntityNotFoundException {
			if (pricelist == null) {
				try {
					pricelist = readPricelist();
				} catch (Exception e) {
					throw new EntityNotFoundException(e);
				}
			}
			return pricelist;
		}

		private PricelistResponse readPricelist() throws SQLException, IOException {
			try (Connection con = pool.getConnection()) {
				PreparedStatement s = createBlobQuery(con);

				s.setString(1, ID_PRICELIST);
				ResultSet r = s.executeQuery();
				try {
					r.next();

					String fragments = r.getString("xmlData").substring(1);

					Path res = Path.create(fragments.split("/"));

					Result<PricelistResponse,DSErr> result = DS.read(vfsArticles.getDataSource("cw").get(), res, (in) -> {
						PricelistResponse a = ImplUtil.unmarshall(in, PricelistResponse.class);
						return Result.ok(a);
					});

					if(!result.isOk()) {
						throw new IOException(result.getErr().asException());
					}
					return result.get();
				} finally {
					r.close();
				}
			}
		}

		public synchronized XtciParameters getXtciParameters() throws EntityNotFoundException {
			if (parameters == null) {
				try {
					parameters = readXtciParameters();
				} catch (Exception e) {
					throw new EntityNotFoundException(e);
				}
			}
			return parameters;
		}

		private PreparedStatement createBlobQuery(Connection con) throws SQLException {
			return con.prepareStatement("SELECT xmldata FROM xtci_blobs_responses WHERE name=?");
		}

		/**
		 * Unlike most readers, this one checks for a missing row and throws an IOException with
		 * its own message.
		 */
		private XtciParameters readXtciParameters() throws SQLException, IOException {
			try (Connection con = pool.getConnection()) {
				PreparedStatement s = createBlobQuery(con);

				s.setString(1, ID_PARAMS);
				ResultSet r = s.executeQuery();
				try {
					if (!r.next()) {
						throw new IOException("no result available");
					}

					String fragments = r.getString("xmlData").substring(1);

					Path res = Path.create(fragments.split("/"));

					Result<XtciParameters,DSErr> result = DS.read(vfsArticles.getDataSource("cw").get(), res, (in) -> {
						XtciParameters a = ImplUtil.unmarshall(in, XtciParameters.class);
						return Result.ok(a);
					});

					if(!result.isOk()) {
						throw new IOException(result.getErr().asException());
					}

					return result.get();
				} finally {
					r.close();
				}
			}
		}

		private void destroy() throws SQLException {
		}
	}

	/**
	 * Serialized as the "params" blob by insertBlobs and read back by EntityCache. Only the
	 * annotated fields are written. The t-prefixed typed lists are transient, so after
	 * unmarshalling they are null, and each getter rebuilds its list from the serialized ids on
	 * first call.
	 */
	@Root(name = "params")
	public static class XtciParameters {
		@Attribute
		private boolean pricesIncludesVAT;
		@Attribute
		private double VATShare;
		@Attribute
		private int inputSource;
		@Attribute
		private int keyaccount;
		@Attribute
		private String serverUrl;
		/**
		 * After construction these refer to the caller's lists, which the getters then return.
		 */
		private transient List<DiscountType> tdiscountTypes;
		private transient List<TransferModel> ttransferModels;
		private transient List<ShippingGroup> tshippingGroups;
		private transient List<DeliveryType> tdeliveryTypes;
		private transient List<String> tdeactivatedArticles;
		@ElementList(entry = "discountType")
		private List<InnerElementString> discountTypes;
		@ElementList(entry = "transferModel")
		private List<InnerElementInt> transferModels;
		@ElementList(entry = "shippingGroup")
		private List<InnerElementInt> shippingGroups;
		@ElementList(entry = "deliveryType")
		private List<InnerElementInt> deliveryTypes;
		@ElementList(entry = "deactivatedArticles")
		private List<InnerElementString> deactivatedArticles;

		/**
		 * Needed for unmarshalling, which fills the annotated fields.
		 */
		public XtciParameters() {
		}

		/**
		 * Keeps the typed lists and also converts each to its id form for serialization; a
		 * DeliveryType, for example, becomes an InnerElementInt of its id.
		 */
		public XtciParameters(boolean pricesIncludesVAT, double VATShare, int keyaccount, String serverUrl, List<DiscountType> discountTypes, List<TransferModel> transferModels, List<ShippingGroup> shippingGroups, List<DeliveryType> deliveryTypes,
			InputSource inputSource, List<String> deactivatedArticles) {
			this.pricesIncludesVAT = pricesIncludesVAT;
			this.VATShare = VATShare;
			this.keyaccount = keyaccount;
			this.serverUrl = serverUrl;
			this.tdiscountTypes = discountTypes;
			this.ttransferModels = transferModels;
			this.tshippingGroups = shippingGroups;
			this.tdeliveryTypes = deliveryTypes;
			this.inputSource = inputSource.getId();
			this.tdeactivatedArticles = deactivatedArticles;

			this.discountTypes = new ArrayList<InnerElementString>();
			for (DiscountType discountType : discountTypes) {
				this.discountTypes.add(new InnerElementString(discountType.getId()));
			}
			this.transferModels = new ArrayList<InnerElementInt>();
			for (TransferModel transferModel : transferModels) {
				this.transferModels.add(new InnerElementInt(transferModel.getId()));
			}
			this.shippingGroups = new ArrayList<InnerElementInt>();
			for (ShippingGroup shippingGroup : shippingGroups) {
				this.shippingGroups.add(new InnerElementInt(shippingGroup.getId()));
			}
			this.deliveryTypes = new ArrayList<InnerElementInt>();
			for (DeliveryType deliveryType : deliveryTypes) {
				this.deliveryTypes.add(new InnerElementInt(deliveryType.getId()));
			}
			this.deactivatedArticles = new ArrayList<InnerElementString>();
			for(String articleId:deactivatedArticles) {
				this.deactivatedArticles.add(new InnerElementString(articleId));
			}
		}

		public boolean isPricesIncludesVAT() {
			return pricesIncludesVAT;
		}

		public double getVATShare() {
			return VATShare;
		}

		/**
		 * Converts the stored id back through InputSource.fromId on every call.
		 */
		public InputSource getInputSource() {
			return InputSource.fromId(inputSource);
		}

		/**
		 * getDiscountTypes, getTransferModels and getShippingGroups are not synchronized, and they
		 * add whatever fromId returns.
		 */
		public List<DiscountType> getDiscountTypes() {

			if (tdiscountTypes == null) {
				tdiscountTypes = new ArrayList<>();
				for (InnerElementString string : discountTypes) {
					tdiscountTypes.add(DiscountType.fromId(string.getValue()));
				}
			}
			return tdiscountTypes;
		}

		public List<TransferModel> getTransferModels() {
			if (ttransferModels == null) {
				ttransferModels = new ArrayList<>();
				for (InnerElementInt string : transferModels) {
					ttransferModels.add(TransferModel.fromId(string.getValue()));
				}
			}
			return ttransferModels;
		}

		public List<ShippingGroup> getShippingGroups() {
			if (tshippingGroups == null) {
				tshippingGroups = new ArrayList<ShippingGroup>();
				for (InnerElementInt string : shippingGroups) {
					tshippingGroups.add(ShippingGroup.fromId(string.getValue()));
				}
			}
			return tshippingGroups;
		}

		/**
		 * Synchronized, and ids that DeliveryType.fromId maps to null are skipped, so the list
		 * holds only known delivery types.
		 */
		public synchronized List<DeliveryType> getDeliveryTypes() {
			if (tdeliveryTypes == null) {
				tdeliveryTypes = new ArrayList<>();
				for (InnerElementInt deliveryType : deliveryTypes) {
					DeliveryType value = DeliveryType.fromId(deliveryType.getValue());
					if (value != null) {
						tdeliveryTypes.add(value);
					}
				}
			}
			return tdeliveryTypes;
		}
		
		public List<String> getDeactivatedArticles() {
			if (tdeactivatedArticles == null) {
				tdeactivatedArticles = new ArrayList<>();
				for (InnerElementString deliveryType : deactivatedArticles) {
					tdeactivatedArticles.add(deliveryType.getValue());
				}
			}
			return tdeactivatedArticles;
		}

		public int getKeyaccount() {
			return keyaccount;
		}

		public String getServerUrl() {
			return serverUrl;
		}

	}

	/**
	 * One line of a price breakdown built by getArticlePricesInternal. As an inner class, each
	 * instance refers to its provider.
	 */
	public class PriceWithQuantity {
		private Price price;
		private Integer quantity; // normally this is the quantity of additional pictures, but for plain articles it is the quantity of the products
		private Integer artId;
		private String name;
		private CurrencyCode currency;
		/**
		 * Set only on a photobook's base-price entry; the additional-photo entry and plain article
		 * entries hold null.
		 */
		@Nullable private Integer basePackageSize;

		PriceWithQuantity(Price price, Integer quantity, Integer artId, String name, CurrencyCode currency, @Nullable Integer basePackageSize) {
			this.price = price;
			this.quantity = quantity;
			this.artId = artId;
			this.name = name;
			this.currency = currency;
			this.basePackageSize = basePackageSize;
		}

		public String getName() {
			return name;
		}

		public CurrencyCode getCurrency() {
			return currency;
		}

		public Integer getArtId() {
			return artId;
		}

		public Price getPrice() {
			return price;
		}

		public Integer getQuantity() {
			return quantity;
		}

		/**
		 * @return the basePackageSize, if the article is from a photobook, null otherwise
		 */
		@Nullable public Integer getBasePackageSize() {
			return basePackageSize;
		}
	}
}
