/*
 * Shopping cart screen that shows the cart's projects and leads to checkout. The constructor sets
 * up the action bar and analytics, then looks up the workspace and resources. It creates a project
 * checker whose hooks call back into this screen, builds the cart view and the bottom bar, and
 * fills the view. Both the bottom bar's next button and the navigation listener's checkout go
 * through checkout(). That runs the project check in a waiting dialog and, on success, moves to
 * express checkout on the main thread. An empty cart shows a dialog and then returns to the start
 * screen.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import de.brilaro.cewe.resources.ArticleCategory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.campaigns.CampaignManager;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.UIS_CheckoutExpress;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewRaisedButtonBottomBar;
import de.brilaro.cewe.applib.core.utils.UtilArticles;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UIS_Shoppingcart<UICtrl extends UIController<?>, Act extends AbsActivityCewe<? extends AbsApplicationCewe>> extends AbsUIS<UICtrl, Act> {

	private ViewRaisedButtonBottomBar mViewBottomActionBar;
	private ViewShoppingCartNew mViewShoppingCart;
	/**
	 * Kept so onLayout can set the cart view's bottom margin to the bar height.
	 */
	private RelativeLayout.LayoutParams mShoppingCartLayoutParams;

	private CartNavigationListener mCartNavigationListener;
	private CWWorkspace mWorkspace;
	private CWResources mResources;
	private LayoutFrame mViewContent;
	private UICtrl mController;
	/**
	 * Its hooks call back into this screen for storage and for opening projects.
	 */
	private ShoppingCartProjectChecker mShoppingCartProjectChecker;

	/**
	 * Order matters: mController and mWorkspace must be set before the checker and the cart view
	 * capture them, and update() needs the view built by setupCartView().
	 */
	public UIS_Shoppingcart(final UICtrl ctrl) throws SwitchingException {
		super(ctrl, "startscreen");
		setBackgroundColor(ctrl.getDefaultColorBackground(), false);

		Log.w(getClass(), "Setting ActionBarCustomViewTitle from AbsUISShoppingcart! (Title: " + getRString(R.string.nav_shoppingcart) + ")");
		UIController.CWActionbarConfigurator actionbar = getActionbarConfigurator();
		actionbar.setTitle(R.string.nav_shoppingcart);
		actionbar.setRespectInLayout(true);
		enableSideMenu(actionbar);
		actionbar.apply();


		// A single frame child holds the screen, and setContentView swaps what it shows.
		mViewContent = new LayoutFrame(getContext());

		addView(mViewContent);
		// Analytics
		ctrl.getCEWE().getModule(CWMAnalytics.class).getAnalytics().setActiveScreen(getClass().getSimpleName(), ctrl.getActivity());

		mWorkspace = ctrl.getCEWE().getModule(AbsCWMWorkspace.class).getWorkspace();
		mResources = ctrl.getCEWE().getModule(CWMResources.class).getFactory();

		mController = ctrl;

		mShoppingCartProjectChecker = new ShoppingCartProjectChecker(mController, mWorkspace){
			@Override
			protected void onFailure() {
				UIS_Shoppingcart.this.goBackToPriorUIState();
			}

			@Override
			protected void updateView() {
				UIS_Shoppingcart.this.update();
			}

			@Override
			protected Map<String, Object> getTransientStorage() {
				return UIS_Shoppingcart.this.getTransientStorage();
			}

			@Override
			protected void openWorkspaceProject(CWWorkspace workspace, String wsId) {
				UIS_Shoppingcart.this.openWorkspaceProject(workspace, wsId);
			}
		};

		// BASIC UI SETTINGS
		setupCartView();
		update();
	}

	public UIS_Shoppingcart(UICtrl ctrl, Project projectToUse) throws SwitchingException {
		this(ctrl);
	}

	@Override
	public boolean dispatchBackButtonClick() {
		Log.d(getClass(), "### dispatchBackButtonClick(): ");
		goBackToPriorUIState();
		// always assign the click to us
		return true;

	}

	/**
	 * Each call passes in the cart module's current cart again, so changes from project actions
	 * and the checker show up. It is called from the constructor and from the action callback.
	 */
	public void update() {
		mViewShoppingCart.init(mController, mWorkspace, mController.getCEWE().getModule(CWMCart.class).getCartmanager().getCart(), getCartNavigationListener());
	}

	private void setupCartView() {
		mViewShoppingCart = new ViewShoppingCartNew(getContext());
		// Its hooks call back into this screen, so project edits refresh the cart and can open a
		// project.
		mViewShoppingCart.setProjectActionCallback(new ShoppingCartProjectActionCallback(mController, mWorkspace) {
			@Override
			protected void update() {
				UIS_Shoppingcart.this.update();
			}

			@Override
			protected boolean isDisappearingOrDisappeared() {
				return UIS_Shoppingcart.this.isDisappearingOrDisappeared();
			}

			@Override
			protected void openWorkspaceProject(CWWorkspace workspace, String wsId) {
				UIS_Shoppingcart.this.openWorkspaceProject(workspace, wsId);
			}
		});
		// Both the button and any other way of closing the dialog end in onDismiss, which always
		// switches back to the start screen.
		mViewShoppingCart.setCartStateCallback(new CartStateCallback() {
			@Override
			public void onCartEmpty() {
				mViewShoppingCart.removeAllViews();
				DialogBuilderFactory.getInstance().newDialogBuilderMessage(getContext()).setMessage(R.string.sc_cartisempty).addButton(R.string.tostartscreen, new OnClickListener() {
					@Override
					public void onClick(Dialog dialog) {
						dialog.dismiss();
					}
				}).setOnDismissListener(new Dialog.ListenerOnDismiss<DialogMessage>() {
					@Override
					public void onDismiss(DialogMessage ret, boolean wasCanceled) {
						ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Backward, getController());
					}
				}).create().show();
			}
		});

		mViewBottomActionBar = new ViewRaisedButtonBottomBar(getContext());
		// The next button runs the project check before checkout, like onGoToCheckout.
		mViewBottomActionBar.setNextButtonClickListener(view -> checkout());
		// The price area works as an "add products" link, the same as onAddProduct.
		mViewBottomActionBar.setPriceViewClickListener(view -> getCartNavigationListener().onAddProduct());
		mViewBottomActionBar.setPriceText(getContext().getString(R.string.ec_basket_add_products));
		mViewBottomActionBar.setPriceViewTextColor(R.color.href);

		mViewBottomActionBar.show();

		// put together the whole screen
		mShoppingCartLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mViewShoppingCart.setLayoutParams(mShoppingCartLayoutParams);
		RelativeLayout content = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		relParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		content.addView(mViewShoppingCart);
		content.addView(mViewBottomActionBar, relParams);
		setContentView(content);
	}

	protected void enableSideMenu(UIController.CWActionbarConfigurator actionbarCfg) {
		actionbarCfg.enableSideMenu(getStandardSideMenu(true));
	}

	/**
	 * Created once, on first use, and then reused.
	 */
	public CartNavigationListener getCartNavigationListener() {
		if (mCartNavigationListener == null) {
			mCartNavigationListener = new CartNavigationListener() {
				@Override
				public void onGoToCheckout() {
					checkout();
				}

				@Override
				public void onAddProduct() {
					// Going back to the start screen is how more products are added.
					ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Backward, getController());
				}
			};
		}
		return mCartNavigationListener;
	}

	/**
	 * The checker is marked NotInMain, so it runs inside the waiting dialog's progress runnable,
	 * and only the screen switch goes back to the main thread. On false the checker has already
	 * shown issues or logged the error. An interrupt just ends without checkout.
	 */
	private void checkout() {
		WaitingDialog.forProgressRunnable(getContext(), true, getContext().getString(R.string.check_project), (cb) -> {
			try {
				if (mShoppingCartProjectChecker.checkProjects(cb)) {
					main.runNow(()-> UIS_Shoppingcart.this.goToCheckOut());
				}
			} catch (InterruptedException e) {
				// do nothing
			}
		});
	}

	/**
	 * The tracking job is started in the background, then the cart module commits before the
	 * forward switch to express checkout.
	 */
	private void goToCheckOut() {
		logToFirebaseOrderProcessStart();
		Logger log = LoggerFactory.getLogger("TESTING");
		log.info("GOING TO CHECKOUT");
		getCEWE().getModule(CWMCart.class).commit();

		setGoingForward(() -> new UIS_CheckoutExpress<>(getController(), true));

	}

	/**
	 * Runs in a forked task, and any exception is only logged, so tracking can never hold up or
	 * stop checkout.
	 */
	private void logToFirebaseOrderProcessStart() {
		Forked.fork(() -> {
			PricelistPriceProvider priceProvider = new PricelistPriceProvider(getContext(), mWorkspace);
			try {
				Logger log = LoggerFactory.getLogger("TESTING");
				log.info("Starting the try to log to firebase");
				List<ModelProject> internalModelProjects = priceProvider.createProjectModels(getCEWE().getModule(CWMCart.class).getCartmanager().getCart());
				// Project models built from the cart give the article categories sent with the
				// order-start event.
				List<ArticleCategory> articlecategories = new ArrayList<>(UtilArticles.getArticleCategories(getContext(), new ArrayList<>(internalModelProjects)));
				log.info("articlecategoreis.size: " + articlecategories.size());
				CampaignManager.getInstance(getContext()).track().orderprocess_begin(articlecategories);
			} catch (Exception e) {
				LoggerFactory.getLogger(UIS_Shoppingcart.class).info("Could not log Firebase-Event", e);
			}
		});
	}

	/**
	 * The margin uses the bar's current height. The content frame is laid out across the
	 * controller's full width and height, starting at top, and left/right are ignored.
	 */
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int w = mController.getWidth();
		int h = mController.getHeight();

		int priceBarHeight = mViewBottomActionBar.getHeight();
		mShoppingCartLayoutParams.setMargins(0, 0, 0, priceBarHeight);

		mViewContent.layout(0, top, w, h);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mViewContent.measure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * New content always fills the frame.
	 */
	public void setContentView(View view) {
		mViewContent.switchView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), false);
	}

	@Override
	protected void release() {

		super.release();
	}

	@Override
	public int getScreenOrientation() {
		return mController.getScreenOrientationDefault();
	}

	public interface CartNavigationListener {
		void onGoToCheckout();

		void onAddProduct();
	}

	@Override
	public String getName() {
		return "shoppingcart";
	}

	@Override
	protected boolean releasePriorStateChange(Runnable followUp) {
		return false;
	}
}
