/*
 * Creating the module opens the project workspace in the configured project folder and registers
 * every project kind on it. It loads the default cart from that folder and builds a
 * ServiceProjects from the workspace, the cart, the folder and the order server when there is one.
 * Both the workspace and the project service are then published as services; destroy removes both.
 * Every project type is served by the one workspace, and the cart can later be swapped for one
 * kept in another file.
 */
package de.brilaro.cewe.applib.core.modules;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.provider.Settings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;

import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.adventcalendar.CWProjectAdventCalendar;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.sources.DataSourceHashResources;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.CWProjectPureBook;
import de.brilaro.cewe.calendar.CWProjectCalendar;
import de.brilaro.cewe.card.CWProjectCard;
import de.brilaro.cewe.photoscreen.CWProjectPhotoscreen;
import de.brilaro.cewe.postcard.CWProjectPostcard;
import de.brilaro.cewe.poster.CWProjectPoster;
import de.brilaro.cewe.poster.CWProjectWallDeco;
import de.brilaro.cewe.printcreative.CWProjectPrintCreative;
import de.brilaro.cewe.prints.CWProjectOMSPrints;
import de.brilaro.cewe.prints.CWProjectXTCIPrints;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.shoppingcart.Cart;
import std.Result;
import std.datasource.DSErr;
import std.services.ServiceContainer;
import std.services.Services;

/**
 * Opens the project workspace in the configured project folder with every project kind of the
 * app, keeps the cart (the default one or a temporary one) and exports the project service
 * ({@link ServiceProjects}: cloud sync, export, ...).
 */
public class CWMWorkspace extends AbsCWMWorkspace {
	private static final Logger LOG = LoggerFactory.getLogger(CWMWorkspace.class);
	/**
	 * The file name of the default cart inside the workspace folder.
	 */
	private static final String DEFAULT_CART = "cart.xml";

	private final AbsApplicationCewe mApp;
	private CWWorkspace mWorkspace;
	private Cart mCart;
	private File mWorkspaceFolder;
	private ServiceProjects mServiceProjects;
	private ServiceContainer.DeclaredModule mService;
	private ServiceContainer.DeclaredModule mWorkspaceService;

	public CWMWorkspace(AbsApplicationCewe app, ModuleDependency... dependencies) {
		super(ID, dependencies);
		mApp = app;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void cwModuleCreate(CWModuleManager moduleManager) throws CriticalModuleException {
		CWMConfiguration configuration = moduleManager.getModule(CWMConfiguration.class);
		CWMResources resources = moduleManager.getModule(CWMResources.class);
		// getProjectFolder creates the folder if needed and throws when it can't, so opening
		// starts with an existing folder.
		mWorkspaceFolder = configuration.getPhotoworldConfiguration().getProjectFolder();

		// the photos of the projects synced with the photo cloud ("hr" ids), found on the device or downloaded
		if (!SourceManager.getDSP().canResolve(DataSourceHashResources.ID)) {
			// Registered only when the provider can't yet resolve its id, so repeated creates add
			// it once. Its folder is "cloud/fotos" under the app's projects folder on external
			// storage.
			SourceManager.getDSP().add(new DataSourceHashResources(mApp, SourceManager.getDSP(), new File(Environment.getExternalStorageDirectory(),
					AppLibSpecificsFactory.getAppSpecifics().getProjectsFolder() + File.separator + "cloud" + File.separator + "fotos")));
		}
		// The device id goes to the workspace on open; a failed open becomes a
		// CriticalModuleException that names the folder and the result.
		Result<CWWorkspace, DSErr> opened = CWWorkspace.open(mWorkspaceFolder, resources.getFactory(), SourceManager.getDSP(), getDeviceId());
		if (!opened.isOk()) {
			throw new CriticalModuleException(new IllegalStateException("workspace " + mWorkspaceFolder + " can't be opened: " + opened));
		}
		mWorkspace = opened.get();
		mWorkspace.addProjectModelKinds(CWProjectBook.class, CWProjectPureBook.class, CWProjectCalendar.class,
				CWProjectAdventCalendar.class, CWProjectPostcard.class, CWProjectCard.class, CWProjectPoster.class,
				CWProjectWallDeco.class, CWProjectPhotoscreen.class, CWProjectPrintCreative.class,
				CWProjectXTCIPrints.class, CWProjectOMSPrints.class);

		// Must come before ServiceProjects is built, because it receives mCart.
		setupDefaultCart();

		CWMXTCIService xtci = moduleManager.getModule(CWMXTCIService.class);
		// When no order-server module is found, ServiceProjects gets null in its place.
		mServiceProjects = new ServiceProjects(mWorkspace, mCart, mWorkspaceFolder, xtci == null ? null : xtci.getXTCI(), mApp);
		// Removes services published by an earlier create before the new ones are provided, so
		// none is registered twice.
		cwModuleDestroy(moduleManager);
		// the workspace itself is a service too: the start-up clean-up and the project helpers wait for it
		mWorkspaceService = Services.provide(mApp, mWorkspace);
		mWorkspaceService.start();
		mService = Services.provide(mApp, mServiceProjects);
		mService.start();
	}

	@Override
	protected void cwModuleDestroy(CWModuleManager moduleManager) {
		if (mService != null) {
			mService.remove();
			mService = null;
		}
		if (mWorkspaceService != null) {
			mWorkspaceService.remove();
			mWorkspaceService = null;
		}
	}

	@SuppressLint("HardwareIds")
	private String getDeviceId() {
		// Uses the platform's ANDROID_ID and falls back to the fixed string "device" when it is
		// null.
		String id = Settings.Secure.getString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id != null ? id : "device";
	}

	@Override
	public CWWorkspace getWorkspace() {
		return mWorkspace;
	}

	/**
	 * All project kinds live in the one workspace.
	 */
	@Override
	public CWWorkspace getProjectManagerByType(PhotoworldProjectType pwType) {
		// pwType is ignored; every type gets the same workspace.
		return mWorkspace;
	}

	@Override
	public ServiceProjects getServiceWorkspace() {
		return mServiceProjects;
	}

	@Override
	public Cart getCart() {
		return mCart;
	}

	/**
	 * Uses the cart kept beside the workspace.
	 */
	public void setupDefaultCart() {
		// Replacing mCart changes what getCart returns; ServiceProjects keeps the cart reference
		// it was given when the module was created.
		mCart = Cart.loadOrCreate(new File(mWorkspaceFolder, DEFAULT_CART));
		LOG.debug("default cart {}", mCart);
	}

	/**
	 * Uses a cart kept in the given file (e.g. for an order of a single project).
	 */
	public void setupTemporaryCart(File file) {
		// Replaces the current cart the same way until setupDefaultCart is called again.
		mCart = Cart.loadOrCreate(file);
	}
}
