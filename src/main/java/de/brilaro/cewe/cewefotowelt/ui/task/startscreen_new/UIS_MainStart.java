/*
 * Builds and runs the app's start screen: one full-screen FrameLayout that hosts a single content
 * view at a time and swaps it with a fade-out animation. Construction clears temporary carts in
 * the background. If no category service is passed in, one is built behind a waiting dialog and
 * init is posted to the main thread. init restores the saved selection view or the default view
 * and registers the static weak instance. Each time the screen appears, it may check a remote
 * version file, trying a backup URL on error, and it may jump to a requested page. Back presses go
 * to the current content first, then need a second press within 3.5 seconds to leave.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.model.IOnClickRunnable;
import de.brilaro.android.views.ViewMenuItemIconText;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.analytics.UtilAnalytics;
import de.brilaro.cewe.applib.core.analytics.actions.AppCheckpointAction;
import de.brilaro.cewe.applib.core.analytics.actions.UpdateAction;
import de.brilaro.cewe.applib.core.analytics.campaigns.CampaignManager;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.startscreen.UtilStartscreenNew;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.applib.core.utils.Compat;
import de.brilaro.cewe.applib.core.utils.UtilAnimation;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.DfmOrderManager;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.service.ServiceStartScreenCategories;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info.ViewProductInfo;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewStart;
import de.brilaro.cewe.cewefotowelt.ui.task.store_version_check.StoreVersionCheck;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.core.benchmark.StopWatch;
import de.brilaro.core.concurrent.Forked;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

import std.Result;
import std.concurrent.Exec;

public class UIS_MainStart extends AbsUIS<UIController, ActivityCeweFotowelt> implements ViewContext.Provider {

	/**
	 * Set only by init, so getInstance returns null until init has run. Being weak, it does not
	 * keep a discarded screen alive.
	 */
	private static WeakReference<UIS_MainStart> sInstance = new WeakReference<>(null);
	/**
	 * Gates the whole update check in onAppear.
	 */
	private final boolean UPDATE_CHECK_ACTIVE = true; //TODO !!! set constant true for real build !!!

	FrameLayout mView;                              //main fullscreen view for all child views
	/**
	 * The content view now shown inside mView. switchView replaces it, and dispatchBackButtonClick
	 * offers it back presses first.
	 */
	View mCurrentContent;

	/**
	 * Key for the controller's transient data that says whether the update check still has to run.
	 */
	private final String CHECK_FOR_UPDATES = "CHECK_FOR_UPDATES";
	private ViewContext mViewContext;
	/**
	 * Time of the last back press that showed the leave hint. With 0 the difference is huge, so
	 * the first press always shows the toast.
	 */
	private long mTimeFirstBackButtonClick = 0;
	TreeMap<ArticleCategory, Boolean> mIVideoSupported = new TreeMap<>();
	/**
	 * Page requested through the four-argument constructor; onAppear opens it.
	 */
	private PageType mGoToPageType;

	public UIS_MainStart(UIController controller, String name, ServiceStartScreenCategories categories, View... views) throws SwitchingException {
		super(controller, name, views);

		// Cart cleanup runs off the calling thread, so it may overlap with init.
		Forked.fork(() ->
		{
			CWMCart cart = getCEWE().getModule(CWMCart.class);
			cart.switchToCart(null);
			cart.deleteTemporaryCarts();

			DfmOrderManager.removeDisposableOrders(getContext());

		});

		// Here mView and mViewContext stay null until the posted init runs. That is why onLayout
		// and onMeasure check mView first.
		if (categories == null) {
			WaitingDialog.forRunnable(getContext(), false, null, () -> {
				final ServiceStartScreenCategories categories1 = new ServiceStartScreenCategories(mController);
				main.run(() -> init(categories1));

			});
		} else {
			init(categories);

		}

	}

	public UIS_MainStart(UIController controller) throws SwitchingException {

		this(controller, UIS_MainStart.class.getName(), null);

	}

	void init(ServiceStartScreenCategories categories) {
		// Registering here rather than in the constructor means getInstance returns the screen
		// only once its views exist.
		sInstance = new WeakReference<>(this);

		mView = new FrameLayout(getContext());
		mView.setBackgroundColor(0xFFFFFFFF);
		addView(mView);
		CWMResources CWMResources = getCEWE().getModule(CWMResources.class);
		CWResourcesFactory factory = CWMResources.getFactory();
		mViewContext = new ViewContext(factory, categories, this);
		// A saved selection state brings back the view the user last had; without one, the default
		// start view is shown.
		ISelectionState selectionState = UtilSelectionState.loadSelectionState(mContext);
		if(selectionState != null){
			mCurrentContent = selectionState.createFullView(mViewContext);
		} else {
			mCurrentContent = new ViewFull_MainStart(mViewContext);
		}
		mView.addView(mCurrentContent);

		//If no app reload no dialog is open in front of the start screen than
		//check if a dialog was close by the app restart and may be reopen the dialog.
		ViewProductInfo.reopenDialog(getContext());

		sendStartscreenVisitedAnalyticsEvent();

	}

	public ViewContext getViewContext() {
		return mViewContext;
	}

	public UIS_MainStart(UIController controller, String name, PageType goToPage, ServiceStartScreenCategories categories) throws SwitchingException {
		// The delegated constructor may already run init, which sends the analytics event. This
		// constructor sends it again after storing the page type.
		this(controller, name, categories);

		mGoToPageType = goToPage;
		sendStartscreenVisitedAnalyticsEvent();
	}


	@Override
	protected void onAppear() {
		super.onAppear();
		StopWatch t = new StopWatch().start();
		org.slf4j.LoggerFactory.getLogger(UIS_MainStart.class).debug("###1 UIS_Start onAppear {} ms", t.stop().getAsMilliseconds());

		if (UPDATE_CHECK_ACTIVE) {
			String testVersionCheck = "https://files.example/mobile/mps/AndroidDB/mps3.x/res/api/test_version_check.json";
			String prodVersionCheck = "https://files.example/mobile/mps/AndroidDB/mps3.x/res/api/cewe_version_check.json";
			String testVersionCheckBackup = "https://backup.example/mps/test_version_check.json";
			String prodVersionCheckBackup = "https://backup.example/mps/cewe_version_check.json";
			String[] urls;
			CWMCustomization cwmCustomization = mController.getCEWE().getModule(CWMCustomization.class);
			// The configuration picks the test or the production pair. Each array holds the
			// primary URL first and the backup second.
			boolean isTestMode = cwmCustomization.getConfiguration().isUseTestVersionCheck();
			if (isTestMode) {
				urls = new String[]{testVersionCheck, testVersionCheckBackup};
			} else {
				urls = new String[]{prodVersionCheck, prodVersionCheckBackup};
			}
			// If reading the flag fails, or it is null and unboxing throws NullPointerException,
			// needCheck stays true and the check runs.
			boolean needCheck = true;
			try {
				needCheck = (Boolean) mController.loadDataTransient(CHECK_FOR_UPDATES, this).get();
			} catch (InterruptedException | ExecutionException | NullPointerException e) {
				LoggerFactory.getLogger(getClass()).error("Need check for update");
			}
			if (needCheck) {
				try {
					checkForNewVersion(0, urls);
				} catch (Exception e) {
					LoggerFactory.getLogger(UIS_MainStart.class).error("Update check completely failed!", e);
				}
			}
		}

		if(mGoToPageType != null){
			goToPage(mGoToPageType, false);
		}
	}

	/**
	 * Fetches urls[index], and the callback runs on the main thread. An ok true result shows the
	 * update dialog. An error retries with index + 1 while one exists, so two URLs mean at most
	 * two requests. An ok false result does nothing more.
	 */
	private void checkForNewVersion(int index, String[] urls) {
		LoggerFactory.getLogger(UIS_MainStart.class).info("Trying to get json from: " + urls[index]);
		StoreVersionCheck.checkForNewVersion(getActivity(), urls[index]).logErr().whenDone(Exec.inMain(),
			result -> {
				if (result.isOk() && result.get()) {
					mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventUpdateAction(UpdateAction.UPDATE_POPUP);
					Dlg.buildMessage(getContext())
						.setMessage(TextRes.from(R.string.updater_msg))
						.addButton(R.string.updater_btn_to_store, new OnClickListener() {
							@Override
							public void onClick(Dialog dialog) {
								mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventUpdateAction(UpdateAction.UPDATE_STORE);
								Compat.openAppStore((AbsActivityCewe) getActivity());
							}
						})
						.addButtonClose(dialog -> {
							dialog.dismiss();
						}).create().show();
				} else if (result.hasErr()) {
					result.logErr();
					if(index + 1 < urls.length){
						checkForNewVersion(index + 1, urls);
					}

				}
				try {
					// Runs after every result, even before a retry returns, so later onAppear
					// calls find the flag false and skip the check.
					mController.saveDataTransient(CHECK_FOR_UPDATES, this, false).get();
				} catch (InterruptedException | ExecutionException e) {
					LoggerFactory.getLogger(getClass()).error("Error saving update-flag", e);
				}
				// The whenDone callback must return a Result, and none carries no value.
				return Result.none();
			});
	}

	@Override
	protected boolean releasePriorStateChange(Runnable callMeAfterRelease) {
		return false;
	}

	/**
	 * Draws v into a new w-by-h bitmap, scaled by the ratio of target size to measured size. For
	 * example, a view measured at 1080x1920 drawn into 540x960 gives sx = sy = 0.5. The view must
	 * already be measured: a measured size of 0 makes the float scale infinite.
	 */
	public static Bitmap makeViewSnapshot(View v, int w, int h) {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		float sx = w * 1.0f / v.getMeasuredWidth();
		float sy = h * 1.0f / v.getMeasuredHeight();
		c.scale(sx, sy);
		v.draw(c);
		return bmp;
	}

	@Override
	public void switchView(View view) {
		// Posting to the main looper lets callers on any thread switch views. The new view is
		// added at once and becomes mCurrentContent before the animation starts.
		new Handler(Looper.getMainLooper()).post(() -> {
			//animate old screen out, add new screen under the old one, then delete the old screen
			View oldContent = mCurrentContent;
			mCurrentContent = view;
			mView.addView(view);
			if(oldContent != null){
				// The old view is disabled and raised above the new one. It takes no input, and
				// the new view shows through as the old one fades.
				oldContent.setEnabled(false);
				oldContent.bringToFront();
				main.run(()->
					UtilAnimation.animateDisappearance(oldContent).addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							// When the animation ends, the new view goes on top and the old one is
							// removed in a later main-thread step, leaving one child in the
							// container.
							view.bringToFront();
							main.run(()->
							{
								mView.removeView(oldContent);

							});
						}

						@Override
						public void onAnimationCancel(Animator animation) {
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
						}
					})
				);

			}

		});
	}


	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {

		if (mView != null) {
			// Width and height come from the controller rather than from l, r and b. Only the top
			// offset t comes from the arguments.
			int w = mController.getWidth();
			int h = mController.getHeight();

			mView.layout(0, t, w, h);
		}
	}


	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mView != null) {
			mView.measure(widthMeasureSpec, heightMeasureSpec);
		}


	}

	@Override
	public boolean dispatchBackButtonClick() {
		// The current content gets the first chance to consume the press, for example to step back
		// inside the start screen.
		if (mCurrentContent != null && mCurrentContent instanceof AbsViewStart) {
			if (((AbsViewStart) mCurrentContent).onClickBackButton()) {
				return true;
			}
		}
		// Two presses within 3500 ms leave the app. A first press at 10000 stores 10000 and shows
		// the toast. A press at 12000 gives 2000 < 3500 and returns false, so the press is not
		// consumed. A press at 14000 would instead show the toast again and restart the window.
		if (System.currentTimeMillis() - mTimeFirstBackButtonClick < 3500) {
			return false;
		} else {
			mTimeFirstBackButtonClick = System.currentTimeMillis();
			Toast.makeText(getContext(), getContext().getResources().getString(R.string.note_press_again_to_leave_app), Toast.LENGTH_SHORT).show();
			return true;
		}
	}

	@Override
	protected IOnClickRunnable getSideMenuItemHome() {
		return new ViewMenuItemIconText.MenuItemIconText(R.drawable.global_icon_menu_home, R.string.nav_home, () -> {
			// Clearing the saved selection first means the next start also opens the default view.
			UtilStartscreenNew.clearSavedStartScreenSelectionState(mContext);
			switchView(new ViewFull_MainStart(mViewContext));
		});
	}

	public void goToPage(PageType pageType, boolean animate) {//TODO animate?
		// Checks every Product and switches to the full view of each one whose page type matches.
		// Each switch is posted in order, so with several matches the last one ends up current.
		// With no match, nothing changes.
		Product[] products = Product.values();
		for (Product product : products) {
			if (product.getPageType() == pageType) {
				switchView(product.createSelectionState(mViewContext).createFullView(mViewContext));
			}
		}


	}

	private void sendStartscreenVisitedAnalyticsEvent() {
		// A marker file in the app's files directory records that the one-time checkpoint event
		// was sent. While the file exists, the event is skipped.
		File file = new File(getContext().getFilesDir(), "startscreen.visited.event");
		if (!file.exists()) {
			UtilAnalytics.sendActionIfNeeded(getController(), AppCheckpointAction.VISITED_STARTSCREEN_PAGE);

			getLogger().info("sended Event VISITED_STARTSCREEN_PAGE");
			try {
				// The marker is created first and a single zero byte is then written, so only the
				// file's existence matters.
				if(file.createNewFile()) {
					FileOutputStream fos = getContext().openFileOutput("startscreen.visited.event", Context.MODE_PRIVATE);
					fos.write(0);
					fos.close();
				} else {
					getLogger().info("could not create file " + "startscreen.visited.event");
				}
			} catch (Exception e) {
				getLogger().error("Error while writing startscreenVisitedFile ", e);
			}
		} else {
			getLogger().info("already send Event VISITED_STARTSCREEN_PAGE");
		}
		// Welcome campaign tracking runs on every call, whether or not the marker existed.
		CampaignManager.getInstance(getContext()).track().welcome();
	}

	/**
	 * Null before any init has run, or once the last registered screen has been collected.
	 */
	public static UIS_MainStart getInstance() {
		return sInstance.get();
	}
}
