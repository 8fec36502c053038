/*
 * Works out which start-screen pages to show, and in what order, once at construction. The
 * constructor takes the resources, configuration, customization and XTCI modules from the
 * controller and passes them to init. init builds a default list from article availability,
 * customization flags and remote URLs, and installs it as the default of the CFGStartScreen
 * properties. It then loads those properties, so a committed list replaces the computed one. The
 * loaded list is cached for getStartScreenCategories, and SetupProgress reports this class as a
 * module going from unknown to started.
 */
package de.brilaro.cewe.cewefotowelt.service;

import android.content.Context;

import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.task.appsetup.SetupProgress;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.applib.print.util.UtilPrintTypes;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.core.app.AbsModuleManager;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.lang.Objects;
import de.brilaro.property.DefineCollection;
import de.brilaro.property.Documentation;
import de.brilaro.property.PropertyWrite;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

public class ServiceStartScreenCategories {

	public static final String	ID	= "de.brilaro.cewe.cewefotowelt.service.ServiceStartScreenCategories";

	/**
	 * Null until init has loaded the configuration; getStartScreenCategories relies on that to
	 * detect use before setup.
	 */
	private List<PageType>		mStartScreenPages;

	public ServiceStartScreenCategories(UIController controller) {
		init(controller.getContext(), controller.getCEWE().getModule(CWMResources.class),
			 controller.getCEWE().getModule(CWMConfiguration.class),
			 controller.getCEWE().getModule(CWMCustomization.class), controller
					 .getCEWE().getModule(CWMXTCIService.class));
	}

	/**
	 * Defaults must be installed before load(), otherwise the load would not see the computed
	 * categories when nothing has been committed.
	 */
	protected void init(Context ctx, CWMResources resources, CWMConfiguration configuration,
			CWMCustomization customization, CWMXTCIService xtciService) {
		SetupProgress.setFakeModuleState("ServiceStartScreenCategories", AbsModuleManager.ModuleState.UNKOWN);
		TypedMap.PropertiesEntry<CFGStartScreen> defaults = configuration.getConfiguration().getProperties(
				CFGStartScreen.class);
		CFGStartScreen tmp = defaults.getDefaults();
		tmp.categories().set(getDefaultCategories(ctx, customization, xtciService, resources));
		defaults.setDefaults(tmp);

		CFGStartScreen begin = defaults.load();
		mStartScreenPages = begin.categories().get();
		SetupProgress.setFakeModuleState("ServiceStartScreenCategories", AbsModuleManager.ModuleState.STARTED);
	}

	/**
	 * WELCOME and BOOK are always present and first; the other pages follow in a fixed order, each
	 * only if its check passes. For example, a provider with just Poster and Calendar articles and
	 * no remote URLs gives WELCOME, BOOK, WALL_ART, CALENDAR.
	 */
	private List<PageType> getDefaultCategories(Context ctx, CWMCustomization customization,
			CWMXTCIService xtciService, CWMResources resources) {
		ArticleProvider articleProvider = resources.getFactory().getArticleProvider();
		List<PageType> result = new ArrayList<PageType>();

		result.add(PageType.WELCOME);
		result.add(PageType.BOOK);

		if (hasPhotos(articleProvider) || hasCreativePhotos(articleProvider)) {
			result.add(PageType.FOTO);
		}

		if (hasPhotoScreens(articleProvider) || hasPoster(articleProvider)) {
			result.add(PageType.WALL_ART);
		}

		if (hasGreetingCards(articleProvider)) {
			result.add(PageType.GREETING_CARDS);
		}

		if (hasPostcards(articleProvider)) {
			result.add(PageType.POSTCARD);
		}

		if (hasCalendar(articleProvider)) {
			result.add(PageType.CALENDAR);
		}

		// Blocks on a remote or stored URL lookup, so building the defaults can wait on I/O.
		if (hasURLCase(customization, xtciService)) {
			result.add(PageType.CASES);
		}

		// Needs sofort photos in the provider and at least one supported DFM print article, with
		// three customization flags all false.
		if (hasInstantPhotos(ctx, articleProvider) && !customization.isCustDm() && !customization.isCustFnac()
				&& !customization.isCustLeclerc()) {
			result.add(PageType.INSTANTPRINT);
		}

		if (hasURLMore(customization, xtciService) && !customization.isCustPixum() && !customization.isCustSystemeU()) {
			result.add(PageType.GIFT);
		}

		return result;
	}

	private boolean hasPhotos(ArticleProvider articleProvider) {
		return articleProvider.hasCategory(ArticleCategory.Photoprint);
	}

	private boolean hasCreativePhotos(ArticleProvider articleProvider) {
		return articleProvider.hasCategory(ArticleCategory.PrintCreative);
	}

	private boolean hasPhotoScreens(ArticleProvider articleProvider) {
		return articleProvider.hasCategory(ArticleCategory.Photoscreen);
	}

	private boolean hasPoster(ArticleProvider articleProvider) {
		return articleProvider.hasCategory(ArticleCategory.Poster);
	}

	private boolean hasGreetingCards(ArticleProvider articleProvider) {
		return articleProvider.hasCategory(ArticleCategory.GreetingCard);
	}

	private boolean hasPostcards(ArticleProvider articleProvider) {
		// True if the article with this id exists or the Card category has articles.
		return articleProvider.hasArticle(7026) || articleProvider.hasCategory(ArticleCategory.Card);
	}

	private boolean hasCalendar(ArticleProvider articleProvider) {
		return articleProvider.hasCategory(ArticleCategory.Calendar);
	}

	private boolean hasInstantPhotos(Context ctx, ArticleProvider articleProvider) {
		return articleProvider.hasPhotosSofort() && !UtilPrintTypes.getSupportedDfmPrintArticles(ctx).isEmpty();
	}

	/**
	 * Throws InternalError if called before init has stored the page list.
	 */
	public List<PageType> getStartScreenCategories() {
		if (mStartScreenPages == null) {
			throw new InternalError("module not yet created");
		}
		return mStartScreenPages;
	}

	/**
	 * Returns true only when the smartphone-cases URL future completes with a non-null value. Two
	 * customization flags short-circuit to false before any lookup. Interruption or execution
	 * failure is logged and treated as no URL.
	 */
	private boolean hasURLCase(CWMCustomization customization, CWMXTCIService xtciService) {
		if (customization.isCustPixum()){
			return false;
		}
		if (customization.isCustSystemeU()){
			return false;
		}
		try {
			if (xtciService.getXTCI().getURLSmartphoneCasesAsync().get() != null) {
				return true;
			}
		} catch (InterruptedException e) {
			LoggerFactory.getLogger(ServiceStartScreenCategories.class)
					.warn("failed to retrieve urlCase from persistent Storage", e);
		} catch (ExecutionException e) {
			// A missing network shows up as an UnknownHostException somewhere in the cause chain;
			// it gets a short warning without the stack trace.
			if(Objects.traceContains(e, UnknownHostException.class)){
				LoggerFactory.getLogger(ServiceStartScreenCategories.class)
						.warn("Can't retrieve urlCase, coz doesn't have inet connection");
			}else{
				LoggerFactory.getLogger(ServiceStartScreenCategories.class)
						.warn("failed to retrieve urlCase from persistent Storage", e);
			}
		}
		return false;
	}

	/**
	 * Same pattern as hasURLCase, using the "more" URL, with only one customization flag
	 * short-circuiting to false.
	 */
	private boolean hasURLMore(CWMCustomization customization, CWMXTCIService xtciService) {
		if (customization.isCustPixum()){
			return false;
		}
		try {
			if (xtciService.getXTCI().getURLMoreAsync().get() != null) {
				return true;
			}
		} catch (InterruptedException e) {
			LoggerFactory.getLogger(ServiceStartScreenCategories.class)
					.warn("failed to retrieve urlMore from persistent Storage", e);
		} catch (ExecutionException e) {
			if(Objects.traceContains(e, UnknownHostException.class)){
				LoggerFactory.getLogger(ServiceStartScreenCategories.class)
						.warn("Can't retrieve more URL, coz doesn't have inet connection");
			}else{
				LoggerFactory.getLogger(ServiceStartScreenCategories.class)
						.warn("failed to retrieve urlMore from persistent Storage", e);
			}
		}
		return false;
	}



	/**
	 * Typed configuration view read through TypedMap; its categories default is replaced at
	 * runtime by init.
	 */
	public interface CFGStartScreen {

		@DefineCollection
		@Documentation("The categories which the startscreen should display. The default values are set at runtime. Defaults are ignored when different values are committed.")
		PropertyWrite<List<PageType>> categories();

	}
}
