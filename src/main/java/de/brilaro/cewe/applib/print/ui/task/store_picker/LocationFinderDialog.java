/*
 * Opens a store picker for printing, first checking in the background whether the internet is
 * reachable and then, on the main thread, showing either a fullscreen offline dialog with a reload
 * button or the location finder dialog. The finder searches printer locations, and for each store
 * it shows, the extra bottom view loads the supported print articles off the main thread and shows
 * a price table or a no-prices message. Tapping the select button takes the FlatLock, closes the
 * finder and reports the store through OnSelection. Cancelling either dialog runs the cancel
 * callback. The held lock also stops a reload from opening the finder and stops later price loads.
 */
package de.brilaro.cewe.applib.print.ui.task.store_picker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.locfinder.AbsExtraBottomView;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationFinderFactory;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationQuery;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.util.UtilPrintTypes;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.dsError.UtilDSError;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.LoggerFactory;

import std.annotations.NotInMain;
import std.concurrent.FlatLock;

public class LocationFinderDialog {

	public interface OnSelection {
		void onSelection(StoreLocation location);
	}

	/**
	 * Taken by the first successful tryLock in the select button listener and never released in
	 * this class, so after one selection later clicks, reloads and price loads are skipped.
	 */
	FlatLock isGoingToPhotoselection = new FlatLock();
	Context                   mContext;
	ArticleProvider           mArticleProvider;
	XTCIService               mXtciService;
	LocationFinderDialog.OnSelection mOnSelection;
	Runnable                  mOnCancel;

	/**
	 * The callbacks are stored before init runs because the async paths started by init read them.
	 */
	public LocationFinderDialog(Context context, LocationFinderDialog.OnSelection onSelection, Runnable onCancel) {
		mContext = context;
		mOnCancel = onCancel;
		mOnSelection = onSelection;
		init();
	}

	public Context getContext() {
		return mContext;
	}

	public Resources getResources() {
		return mContext.getResources();
	}

	public void init() {
		final UIController uiController = UIController.getInstance(getContext());
		// The reachability check blocks on the network, so it runs forked, and the choice of view
		// is handed back to the main thread because both branches create dialogs.
		Forked.fork(() -> {
			// test erst mal die verfügbarkeit
			boolean access = connectToInternet();
			main.run(() -> {
				if (access)
					initMapView(uiController);
				else
					initOfflineView(uiController);
			});

		});

	}

	private void initOfflineView(final UIController uiController) {
		final ViewInstantPrintOffline offlineView = new ViewInstantPrintOffline(getContext());
		final Dialog dialog = UtilDialog.createFullscreen(uiController, offlineView,
				getResources().getString(R.string.st_tile_photos_instant_btn_search)).setAutoDismiss(false)
				.setBackButtonListener(dialog1 -> {
					// Dismissal and the cancel callback are posted through the controller instead
					// of running inside the back-button callback itself.
					uiController.postIn(10, () -> {
						dialog1.dismiss();
						mOnCancel.run();
					});
				}).create();
		dialog.show();

		// Each tap rechecks access in the background, and the reload indicator stops whatever the
		// result. The offline dialog is replaced by the finder only when access exists and no
		// store has been selected yet.
		offlineView.setReloadClickListener(view -> {
			offlineView.startReloading();
			Forked.fork(() -> {
				boolean hasAccess = connectToInternet();
				main.run(() -> {
					offlineView.stopReloading();

					if (!hasAccess)
						return;

					if (isGoingToPhotoselection.isLocked())
						return;


					uiController.postIn(10, () -> dialog.dismiss());
					initMapView(uiController);

				});
			});
		});

	}

	private void initMapView(final UIController uiController) {
		// The service and article provider are cached before createExtraBottomView is evaluated as
		// an argument below, since the bottom view receives mXtciService and getPriceView reads
		// mArticleProvider.
		mXtciService = uiController.getCEWE().getModule(CWMXTCIService.class).getXTCI();

		mArticleProvider = uiController.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider();

		LocationFinderFactory finderFactory = LocationFinderFactory.getInstance();
		finderFactory.showDialog(uiController, true,

				(locationFinderQuery) -> {
					// Builds a printer query from the XTCI configuration abstraction and hands it
					// to the finder's search.
					LocationQuery query = LocationQuery.queryPrinters(
							uiController.getCEWE().getModule(CWMXTCIService.class).getConfigurationAbstraction());
					locationFinderQuery.search(query);
				}, (location, canceled) -> {
					// Only cancellation is handled here, because a selection arrives through the
					// bottom view's button instead.
					if (canceled)
						mOnCancel.run();
				}, R.string.locfinder_sizes_prices, R.string.st_tile_photos_instant_btn_search,
				createExtraBottomView(uiController, finderFactory));

	}

	@NonNull
	private AbsExtraBottomView createExtraBottomView(final UIController uiController,
			final LocationFinderFactory finderFactory) {
		return new AbsExtraBottomView(uiController, mXtciService) {
			@Override
			public ExtraViewButtonClickListener getButtonClickListener() {
				return (view, location) -> {
					// tryLock makes selection one-shot, so a second tap while the finder is
					// closing finds the lock held and does nothing.
					if (isGoingToPhotoselection.tryLock()) {
						finderFactory.closeDialog();
						mOnSelection.onSelection(location);
					}
				};
			}

			@Override
			public String getButtonText() {
				return getContext().getString(R.string.st_tile_photos_instant_btn_select);
			}

			@Override
			public boolean showCloseButton() {
				return getContext().getResources().getBoolean(R.bool.filial_finder_show_close_button);
			}

			// Runs on a background thread: UI changes are pushed through main.runNow, while the
			// article lookup, which may hit the network, stays on this thread.
			@NotInMain
			@Override
			protected View getExtraStoreView(StoreLocation location, XTCIService xtciService)
					throws InterruptedException {
				// The select button stays disabled until a non-empty article list enables it, so a
				// store without prices cannot be picked.
				main.runNow(() -> {
					setActionButtonEnabled(false);
					UtilsAndroid.closeKeyboard(uiController.getContext(), getWindowToken());
				});

				if (location == null) {
					LoggerFactory.getLogger(getClass()).error("Store location == null?? ");
					return getNoPricesView();
				}

				// Once a store has been selected, no prices are fetched and the plain no-prices
				// text is returned.
				if (isGoingToPhotoselection.isLocked()) {
					LoggerFactory.getLogger(getClass()).error("Store location == null?? ");
					return getNoPricesView();
				}

				// The view is created inside nested lambdas, so it is passed back out through this
				// reference.
				final AtomicReference<View> ref = new AtomicReference<>();
				try {
					UtilDSError.handleErrors(getContext(), () -> {
						final List<Article> supportedArticles = UtilPrintTypes.getSupportedDfmPrintArticles(getContext(), location);
						main.ran(() -> {
							// An empty article list leaves the button disabled and shows the
							// default no-prices text. Otherwise the button is enabled and a price
							// table is built.
							if (supportedArticles.isEmpty()) {
								ref.set(getNoPricesView());
							}
							else {
								setActionButtonEnabled(true);
								ref.set(getPriceView(supportedArticles, uiController));
							}
						});
					});

				} catch (XTCIException e) {
					// On an XTCI failure the button stays disabled and the generic no-internet
					// message replaces the prices.
					LoggerFactory.getLogger(getClass())
							.error("Could not get prices for store " + location.getCustomerId().getValue(), e);
					ref.set(getNoPricesView(R.string.error_nointernet_generic));
				}

				return ref.get();
			}

			@Override
			protected boolean hasExtraView() {
				return true;
			}
		};

	}

	/**
	 * TEST die verfügbarkeit des internets NOT_IN_MAIN
	 * @return true, wenn google erreichbar ist
	 */
	@NotInMain
	private boolean connectToInternet() {
		// Returns true only for an HTTP 200 response. Any other status, or any IOException
		// including a connect timeout after 1500 ms, gives false. The call blocks, so it must not
		// run on the main thread.
		try {
			HttpURLConnection urlc = (HttpURLConnection) new URL("http://www.google.com").openConnection();
			urlc.setRequestProperty("User-Agent", "Test");
			urlc.setRequestProperty("Connection", "close");
			urlc.setConnectTimeout(1500);
			urlc.connect();
			return (urlc.getResponseCode() == HttpURLConnection.HTTP_OK);
		} catch (IOException e) {
			return false;
		}

	}

	private View getPriceView(List<Article> articles, final UIController controller) {
		return new ViewInstantPrintCosts(controller.getContext(), articles, mArticleProvider);
	}

	private View getNoPricesView() {
		return getNoPricesView(null);
	}

	/**
	 * A null resId selects the default no-prices text, otherwise the given string resource is
	 * shown. Both are centered in black with 20dp padding on every side.
	 */
	private View getNoPricesView(@Nullable Integer resId) {
		final int padding = UIProperties.dipToPix(20);
		TextView textView = new TextView(getContext());
		if (resId == null)
			textView.setText(R.string.locfinder_filial_has_no_prices);
		else
			textView.setText(resId);

		textView.setTextAppearance(getContext(), de.brilaro.cewe.applib.core.R.style.TextAppearance_Small);
		textView.setTextColor(Color.BLACK);
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(padding, padding, padding, padding);
		return textView;
	}

}
