/*
 * Navigation helpers for the photo product screens, plus a helper that lists the print heights on
 * offer. goToEditor routes by article category: panorama posters and creative prints open the
 * generic project editor through UtilProject, while photo prints go to the photodesk flow. The
 * photodesk and instant-print flows both register a forward transition on the shared UIController.
 * That transition creates a prints project, reports it to analytics and returns a photo selection
 * screen. getAvailableHeights is used by the product info view to build its list of available
 * sizes.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import android.content.Context;

import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.utils.UtilArticles;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings.UIS_SettingsForAllPrints;
import de.brilaro.cewe.applib.print.util.printutils.UtilCreativePrintArticles;
import de.brilaro.cewe.applib.print.util.printutils.UtilXtciPrintArticles;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_DFMPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_XTCIPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.WallDecoSelection;
import de.brilaro.cewe.cewefotowelt.ui.task.util.UtilProject;
import de.brilaro.cewe.poster.CWProjectPoster;
import de.brilaro.cewe.printcreative.CWProjectPrintCreative;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.CWProjectOMSPrints;
import de.brilaro.cewe.prints.CWProjectXTCIPrints;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import std.None;
import std.Result;
import std.datasource.DSErr;

public class UtilPhoto
{
	/**
	 * Opens the creation flow that matches the given category; any category other than the three
	 * handled cases leaves the switch without navigating.
	 */
	public static void goToEditor(Context c, ArticleCategory articleCategory, @Nullable WallDecoSelection decoSelection)
	{
		switch(articleCategory)
		{
			case PosterPanorama:
				// The poster project is initialised empty with the article id taken from the wall
				// deco selection and the default orientation.
				UtilProject.goToEditor(CWProjectPoster.class, c, "clicking on PANORAMA",(p, name)-> p.initEmpty(decoSelection.getArticleId(), name, UtilWDYPPM.Orientation.DEFAULT));
				break;
			case PrintCreative:
				UtilProject.goToEditor(CWProjectPrintCreative.class, c, "clicking on CREATIVE", (p, name) -> p.initEmpty(name));
				break;
			case Photoprint:
				goToPhotodesk(c);
				break;
		}
	}

	/**
	 * Defers all work into the forward transition, so the project is created only when the
	 * controller runs the supplier.
	 */
	private static void goToPhotodesk(Context c) {
		UIController ctrl = (UIController)UIController.getInstance(c);

		ctrl.setGoingForward(() -> {
			// An XTCI prints project with normal status is created in the workspace under a
			// generated project name.
			CWProjectAbstractPrints project = ctrl.getWorkspace().create(CWProjectXTCIPrints.class, UtilProject.getProjectName(c), DTProjectStatus.ProjectStatus.Normal).get();
			CWMResources cwmResources= ctrl.getCEWE().getModule(CWMResources.class);
			CWResourcesFactory f = cwmResources.getFactory();


			CWMAnalytics anaModule = ctrl.getCEWE().getModule(CWMAnalytics.class);
			anaModule.getAnalytics().eventCreateProject(f, project);

			// The selection screen continues to the settings-for-all-prints screen and starts from
			// the XTCI print list's standard format.
			return new UIS_Photoselection<>(ctrl, "coming from ScreenPhotos", UIS_SettingsForAllPrints.class, project, UIS_XTCIPrintList.getStandardFormat(c));
		});
	}
	
	/**
	 * Same flow as goToPhotodesk, but it uses an OMS prints project and saves it at once, so the
	 * store location is stored with it before photo selection begins.
	 */
	public static void goToInstantPrintPhotoselection(Context c, StoreLocation location) {
		UIController ctrl = (UIController)UIController.getInstance(c);

		ctrl.setGoingForward(() -> {
			CWProjectAbstractPrints project = ctrl.getWorkspace().create(CWProjectOMSPrints.class, UtilProject.getProjectName(c), DTProjectStatus.ProjectStatus.Normal).get();
			CWMAnalytics anaModule = ctrl.getCEWE().getModule(CWMAnalytics.class);
			CWMResources cwmResources= ctrl.getCEWE().getModule(CWMResources.class);
			anaModule.getAnalytics().eventCreateProject(cwmResources.getFactory(), project);

			try {
				// The project starts with an empty photo list and the DFM print list's standard
				// format, and the same format is passed to the selection screen below.
				project.initEmpty(UtilProject.getProjectName(c), new ArrayList<>(), UIS_DFMPrintList.getStandardFormat(c));
				// The save callback writes the store location into the project index inside the
				// save transaction.
				Result<None, DSErr> saved = project.save(CWProject.SafeKind.Auto,(transaction) -> CWProjectIndex.writeStoreLocation(transaction, location));
				// A failed save is turned into an exception, and the catch block rethrows it
				// unchecked so the transition aborts.
				if (saved.hasErr()) {
					throw saved.getErr().asException();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			return new UIS_Photoselection<>(ctrl, "coming from ScreenPhotos", UIS_SettingsForAllPrints.class, project, UIS_DFMPrintList.getStandardFormat(c));
		});
	}


	/**
	 * Collects the distinct print heights of all articles of the given category, sorted by height.
	 */
	public static List<ArticleCategory> getAvailableHeights(Context context, ArticleCategory formatCategory) {
		// Photo prints and creative prints draw on their own supported article lists, and every
		// other category uses the generic article lookup.
		List<Integer> articleIds = formatCategory == ArticleCategory.Photoprint
			? UtilXtciPrintArticles.getSupportedPrintArticles(context)
			: (formatCategory == ArticleCategory.PrintCreative
			? UtilCreativePrintArticles.getSupportedPrintArticles(context)
			: UtilArticles.getArticles(context, formatCategory));


		// The set is ordered by print height in millimetres, so two categories with the same
		// height count as duplicates and only the first one added is kept.
		Set<ArticleCategory> availableHeights = new TreeSet<>((ac1, ac2) -> Integer.compare(ArticleCategory.getPrintHeightInMM(ac1), ArticleCategory.getPrintHeightInMM(ac2))
		);

		for (int articleId : articleIds) {
			Iterable<ArticleCategory> articleCategories = UtilArticles.getArticleCategories(context, articleId);
			for (ArticleCategory c : articleCategories) {
				// Each article can carry several categories, and only those that denote a print
				// height are collected.
				if (ArticleCategory.isPrintHeight(c)) {
					availableHeights.add(c);
				}
			}
		}
		// The result is in ascending height order, and it is empty when no article has a height
		// category.
		return new ArrayList<>(availableHeights);
	}
}
