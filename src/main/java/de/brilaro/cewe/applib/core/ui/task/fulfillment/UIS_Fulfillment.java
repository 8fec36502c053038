/*
 * Runs a fulfillment purchase from the user-interface side. It starts a new purchase or resumes an
 * existing one on the fulfillment processor in the background, and shows a wait view until the
 * first step is done. After that it shows either a preview progress view or a plain progress view.
 * It registers itself weakly on the standard message bus as the frontend service for the
 * processor. Processor callbacks that need an answer from the user (retry, duplicate check, form
 * payment, session end reason) post their dialogs through the controller and block the calling
 * thread on a SettableFuture until a button sets it. Progress callbacks update the view and fire
 * analytics events on stage changes. Completion clears the cart and switches to the order-success
 * state, while the cancel paths drop the unconfirmed-order token and return to the
 * checkout-express confirmation state.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.DecErrType;
import com.brilaro.wdg.DecodingException;
import com.brilaro.wdg.IBitmap;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.android.core.utils.UtilOrientation;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.OrderAction;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMFulfillment;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.UIS_CheckoutExpress;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart.ViewOrderProject;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelProject;
import de.brilaro.cewe.applib.core.ui.views.ViewTimeLine;
import de.brilaro.cewe.applib.core.ui.views.future.CustomActionFutureManager;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.UtilDrawable;
import de.brilaro.cewe.cart.ProviderResponse;
import de.brilaro.cewe.cart.XTCIFulfillmentFrontendService;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.ppm.checker.CheckerFactory;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.project.check.issues.TextEmojiIssue;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.enums.SessionEndReason;
import de.brilaro.cewe.xtci.model.OrderDeclarationResponse;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.ConditionalValue;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.HandlerFactory;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.lang.OutOfMemoryRuntimeException;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.log.Log;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.dsError.UtilDSError;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.Order;
import de.brilaro.wdg.android.BitmapPoolFactory;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Err;
import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;

/**
 * State for processing the fulfillment cart.
 */
public class UIS_Fulfillment<UICtrl extends UIController<?>, Act extends AbsActivityCewe<? extends AbsApplicationCewe>>
		extends AbsUIS_Fulfillment<UICtrl, Act> implements XTCIFulfillmentFrontendService {

	/**
	 * Read once from the customization configuration in the constructor. It chooses the preview
	 * view over the plain ViewProgress, and it gates both preview-rendering callbacks and the
	 * creation of mPPE.
	 */
	private boolean mPreviewEnabled;
	/**
	 * Created with a pool size of one, so preview bitmaps requested by notifyProduced and
	 * notifyProducedArea are rendered one after another on this executor instead of on the main
	 * thread.
	 */
	private Executor mRenderExec = Exec.newFixedThreadPool(1, "renderPreviews", 5); // used to render the preview images
	/**
	 * Only created when previews are enabled and null otherwise, which is why release checks it
	 * before destroying it.
	 */
	protected PPE_Fulfillment mPPE;
	/**
	 * Stays null until the first purchase step has completed and previews are enabled, so every
	 * callback that uses it checks for null first.
	 */
	private ViewPrepareProgress mPreviewViewProgress;
	/**
	 * Filled by the background task in startOrResumePurchase with the resumed or newly created
	 * purchase id. Every cancel and delay-finish call reads it through getUninterruptibly.
	 */
	private ConditionalValue<String> mActivePurchaseId = new ConditionalValue<>();
	private XTCIFulfillmentProcessor mFulfillmentProcessor;
	/**
	 * The latest cancel-confirmation dialog. It is dismissed when a payment form or retry dialog
	 * opens, when the purchase completes, and on release, so the dialogs do not stack.
	 */
	private Dialog mDialogCancel;
	/**
	 * The previous progress report. onProgress compares its stage with the new report to fire
	 * analytics only on a stage change, and it is handed to the preview view alongside the current
	 * report.
	 */
	private XTCIFulfillmentProcessor.FulfillmentProgress mLastProgress;
	/**
	 * True when the state was built for an existing purchase id. onPurchaseCanceled uses it to
	 * choose between leaving to the start state and going back to the confirmation screen.
	 */
	private boolean mResume;
	/**
	 * Whether bitmap pooling was enabled when this UIS was created. Pooling is only enabled again on release,
	 * if it was enabled before.
	 */
	private boolean mEnableBitmapPoolingOnFinish;
	/**
	 * The plain progress view, used only when previews are disabled; it is null until the first
	 * purchase step completes.
	 */
	private ViewProgress mViewProgress;

	protected UIS_Fulfillment(UICtrl controller, String dependsOnXTCIPurchase, CartOrderpartsCalculations calculation,
			ViewTimeLine viewTimeLine) throws SwitchingException {
		super(controller, calculation, viewTimeLine);
		controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics()
				.setActiveScreen(getClass().getSimpleName(), controller.getActivity());
		// Pooling is switched off for the lifetime of this state. The previous setting is kept so
		// release restores it only if it was on.
		mEnableBitmapPoolingOnFinish = BitmapPoolFactory.isPoolingEnabled();
		BitmapPoolFactory.disablePooling();
		// The wait view stays until the background purchase step completes and
		// startOrResumePurchase swaps in a progress view.
		setContentView(new ViewPleaseWait(getContext()));
		// The processor must be fetched before the active-purchase check and the purchase start
		// below, which both go through it.
		mFulfillmentProcessor = getCEWE().getModule(CWMFulfillment.class).getFulfillmentProcessor();
		mLastProgress = null;
		mResume = dependsOnXTCIPurchase != null;
		mPreviewEnabled =
				((UIController) mController).getCEWE().getModule(CWMCustomization.class)
						.getConfiguration().isFulFillmentPreviewEnabled();
		if (mPreviewEnabled) {
			mPPE = new PPE_Fulfillment(controller);
		}
		// Registered before the purchase starts, so processor calls on the frontend service can
		// reach this state from the first step on.
		MessageBusFactory.getStandardBus()
				.registerServiceWeakly(XTCIFulfillmentProcessor.MBUS_FULFILLMENT_FRONTEND_SERVICE,
						XTCIFulfillmentFrontendService.class,
						this);
		// Only one fulfillment may run at a time. If the processor already reports an active
		// purchase, a message is shown and the constructor returns early, which skips the purchase
		// start, the screen-on flag and the action bar setup.
		if (mFulfillmentProcessor.getActivePurchases().size() > 0) {
			DialogBuilderFactory.showMessageDialog(getContext(), null, TextRes.from(R.string.not_more_than_one_fulfillment));
			return;
		} else
			startOrResumePurchase(dependsOnXTCIPurchase, calculation);
		mCartCalculated = calculation;
		((UIController) mController).getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setupActionBar(true);
		// The close icon is padded to 24dp, and its height is the smaller of the toolbar's
		// measured height and the minimum click size. It is applied through a post so that it is
		// set after the current work on the controller's thread.
		Drawable iconDrawable =
				UtilDrawable.getPaddedDrawable(getContext(), R.drawable.global_icon_menu_close, UIProperties.dipToPix(24),
						Math.min(getToolBar().getMeasuredHeight(),
								getContext().getResources().getDimensionPixelSize(R.dimen.minClickSize)));
		((UIController) mController).post(
				() -> ((UIController) mController).getActivity().getSupportActionBar().setHomeAsUpIndicator(
						iconDrawable));
	}

	/**
	 * Simply wraps the constructor {@link #UIS_Fulfillment(UIController, String, CartOrderpartsCalculations, ViewTimeLine)}
	 * so that the method resembles the order-method
	 */
	public static UIS_Fulfillment resume(UIController controller, String dependsOnXTCIPurchase) throws SwitchingException {
		// Resuming passes no cart calculation and no timeline; the non-null purchase id makes the
		// constructor resume instead of purchase.
		return new UIS_Fulfillment(controller, dependsOnXTCIPurchase, null, null);
	}

	/**
	 * Simply wraps the constructor {@link #UIS_Fulfillment(UIController, String, CartOrderpartsCalculations, ViewTimeLine)}
	 */
	public static UIS_Fulfillment order(UIController controller, CartOrderpartsCalculations calculations,
			ViewTimeLine viewTimeLine) throws SwitchingException {
		// Starts a new purchase, because the purchase id is null, using the given calculation and
		// timeline.
		return new UIS_Fulfillment(controller, null, calculations, viewTimeLine);
	}

	public static UIS_Fulfillment order(UIController controller, CartOrderpartsCalculations calculations)
			throws SwitchingException {
		// Same as the other order variant, with no timeline view.
		return new UIS_Fulfillment(controller, null, calculations, null);
	}

	/**
	 * Rebuilds the action bar from a cleared configurator each time. With
	 * forceHierarchicalUpButton the up action opens the cancel confirmation. With false no up
	 * action is set, which is how signalCancellationNoLongerPossible removes it.
	 */
	private void setupActionBar(boolean forceHierarchicalUpButton) {
		Log.w(getClass(), "Setting ActionBarCustomViewTitle from UIS_Fulfillment! (Title: " +
				getRString(R.string.nav_transfer) + ")");
		StandardActionbarConfigurator config = getActionbarConfigurator();
		config.clear()
				.setTitle(R.string.nav_transfer);
		if (forceHierarchicalUpButton) {
			config.setHierarchyUpAction(new StandardActionbarConfigurator.OnMenuItemClicked() {
				@Override
				public void onMenuItemClicked(MenuItem item) {
					onCancelOrder();
				}
			});
		}
		config.apply();
	}

	/**
	 * Runs the blocking processor call on a background GCD task, so the constructor does not wait
	 * for it. Once the task completes, the wait view is replaced: a preview view when previews are
	 * enabled, a ViewProgress otherwise.
	 */
	private void startOrResumePurchase(final String dependsOnXTCIPurchase, final CartOrderpartsCalculations calculations) {
		getFutureManager().prepare(GCD.<Void>submit("purchase", () -> {
			// A resumed purchase keeps its given id. A new purchase gets its id from the
			// processor.
			if (dependsOnXTCIPurchase != null) {
				mFulfillmentProcessor.resumeInterruptedPurchase(dependsOnXTCIPurchase);
				mActivePurchaseId.set(dependsOnXTCIPurchase);
			} else {
				// remember the order ids of the cart as unfinished
				List<String> orderIds = new LinkedList<>();
				for (Order o : getCEWE().getModule(CWMCart.class).getCartmanager().getCart().getOrders()) {
					orderIds.add(o.getContentId());
				}
				// The cart's order content ids are stored under "unfinished" before the purchase
				// call, so they stay recorded even if that call does not return.
				// onPurchaseComplete later stores the ids under "unconfirmed", and the cancel
				// paths remove them.
				UnconfirmedOrdersToken.putUnconfirmed("unfinished", orderIds);

				// The third argument is passed as true; the purchase uses the XTCI instance of the
				// CWMXTCIService module.
				String purchaseId =
						mFulfillmentProcessor.purchase(calculations,
								getCEWE().getModule(CWMXTCIService.class).getXTCI(), true);
				mActivePurchaseId.set(purchaseId);
			}
			return null;
		})).attach().addCallback(new PostFutureCallback<Void>() {
			@Override
			protected void onCompleted(Void result) {
				// the first prepare step completed, shift to preview or legacy progress bar
				if (mPreviewEnabled) {
					mPreviewViewProgress = createViewPrepareProgress();
					setContentView(mPreviewViewProgress);
				} else {
					mViewProgress = new ViewProgress(getContext());
					setContentView(mViewProgress);
				}
			}
		});
	}

	/**
	 * Kept separate so that subclasses can supply their own preview view; it is built with mPPE,
	 * which is null when previews are disabled.
	 */
	protected ViewPrepareProgress createViewPrepareProgress() {
		return new ViewPrepareProgress((UIController) mController, mPPE, true);
	}


	/**
	 * Returns a new CustomActionFutureManager on every call, with no instance cached in this
	 * state.
	 */
	public FutureManager getFutureManager() {
		return new CustomActionFutureManager(getController(), null);
	}


	@Override
	public void signalCancellationNoLongerPossible() {
		// Only the action bar up action is removed; the back button still goes through
		// dispatchBackButtonClick to the cancel dialog.
		setupActionBar(false);
	}

	@Override
	protected void release() {
		// mPPE exists only when previews were enabled at construction.
		if (mPPE != null) {
			mPPE.destroy();
		}
		if (mEnableBitmapPoolingOnFinish) {
			BitmapPoolFactory.enablePooling();
		}

		((UIController) mController).getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// An open cancel confirmation would otherwise outlive this state.
		if (mDialogCancel != null) {
			mDialogCancel.dismiss();
		}
		// The base release runs last, after the resources of this state have been undone.
		super.release();
	}

	@Override
	public boolean dispatchBackButtonClick() {
		// Returns true so the back press is consumed here and only the cancel confirmation
		// appears.
		onCancelOrder();
		return true;
	}

	/**
	 * Shows a dialog asking, if cancelling the order is really desired. If so, everything is canceled
	 * and the user navigates back to the confirmation screen of check-out-express
	 *
	 * @return {@link None#NIL}
	 */
	private None onCancelOrder() {
		// When the user confirms, the processor cancel has already run in the dialog's cancel
		// button. This runnable then removes the unconfirmed token and goes back to the
		// confirmation screen; the close button does nothing extra.
		onCancelOrder(() -> {
			UnconfirmedOrdersToken.removeUnconfirmed();
			goBackToConfirmation();
		}, null);
		return None.NIL;
	}

	private void post(Runnable runnable) {
		// Work is handed to the controller so that dialogs and views are touched from the
		// controller's thread, not from processor callback threads.
		getController().post(runnable);
	}

	/**
	 * Cancels at once with no confirmation. If cancel throws, the exception is printed and the
	 * token removal is skipped, but the finally block still navigates back to the confirmation
	 * screen.
	 */
	private None onCancelOrderWithoutDialog() {
		try {
			mFulfillmentProcessor.cancel(mActivePurchaseId.getUninterruptibly(), true);
			UnconfirmedOrdersToken.removeUnconfirmed();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			goBackToConfirmation();
		}
		return None.NIL;
	}

	private void onCancelOrder(final Runnable onCancel, final Runnable onClose) {
		// No dialog is shown while this state is leaving the screen.
		if (isDisappearingOrDisappeared()){
			return;
		}

		// Asks the processor to hold back finishing the order while the user decides. The dismiss
		// listener below sets this back to false whichever button closed the dialog.
		mFulfillmentProcessor.setDelayOrderFinishOf(mActivePurchaseId.getUninterruptibly(), true);

		mDialogCancel = Dlg.buildMessage(mContext).setMessage(R.string.fulfillment_msg_cancel)
				.addButton(TextRes.from(R.string.cancel), new OnClickListener() {
					@Override
					public void onClick(Dialog dialog) {
						dialog.dismiss();
						// onCancel runs in finally, so navigation still happens when the
						// processor's cancel throws.
						try {
							mFulfillmentProcessor.cancel(mActivePurchaseId.getUninterruptibly(), true);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (onCancel != null) {
								onCancel.run();
							}
						}
					}
				})
				.addButton(TextRes.from(R.string.dialog_result_btn),
						new OnClickListener() {
							@Override
							public void onClick(Dialog dialog) {
								dialog.dismiss();
								if (onClose!=null){
									onClose.run();
								}
							}
						}
				)
				.setOnDismissListener((dialog, canceled) -> {
					mFulfillmentProcessor.setDelayOrderFinishOf(mActivePurchaseId.getUninterruptibly(), false);
				})
				.setCancelable(false).create().show();
	}


	/**
	 * Logs the order, project ids and amount when present, then builds the payment-form dialog in
	 * a runnable posted to the default handler. Cancelling the form opens the cancel confirmation.
	 * Confirming the cancel sets the future to null, so executeFormbasedPayment returns null.
	 * Closing the confirmation calls this method again with the same future and context, which
	 * reopens the form.
	 */
	private void handlePaymentFormDialog(SettableFuture<ProviderResponse> mSyncLoc,
			XTCIFulfillmentProcessor.PurchaseFormPaymentContext ctx) {
		Logger logger = LoggerFactory.getLogger(getClass());
		logger.info("requesting payment for {}", ctx.getOrderId());
		if (ctx.getProjectIds() != null){
			logger.info("contains projects {}", Collections.toString(ctx.getProjectIds()));
		}
		if (ctx.getMoney() != null){
			logger.info("price to pay {}", ctx.getMoney());
		}
		HandlerFactory.getInstance().getDefaultHandler()
				.post(new Runnable() {
					@Override
					public void run() {
						DialogWebsiteFormPayment dlg = new DialogWebsiteFormPayment(getController(), ctx, mSyncLoc);
						// The form must not appear under a leftover cancel confirmation.
						if (mDialogCancel != null) {
							mDialogCancel.dismiss();
						}
						dlg.show();
						dlg.setOnCancelListener(dialog -> onCancelOrder(() -> {
							mSyncLoc.set(null);
						}, () -> {
							handlePaymentFormDialog(mSyncLoc, ctx);
						}));
						// A callback is added for each form opened on this future, so any form
						// still open is dismissed once the future gets a response or fails.
						mSyncLoc.addCallback(new PostFutureCallback<ProviderResponse>() {
							@Override
							protected void onCompleted(ProviderResponse result) {
								dlg.dismiss();
							}

							@Override
							protected void onFailed(Throwable error) {
								super.onFailed(error);
								dlg.dismiss();
							}
						});
					}
				});
	}


	@Override
	public SessionEndReason getSessionEndReason() {
		final SettableFuture<SessionEndReason> mSyncLoc = SettableFuture.create();
		post(new Runnable() {
			@Override
			public void run() {
				mSyncLoc.set(SessionEndReason.OTHERS);
			}
		});
		try {
			return mSyncLoc.get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean disableDuplicateCheck(Throwable throwable) {
		LoggerFactory.getLogger(getClass()).error("got duplicate check error", throwable);
		SettableFuture<Boolean> future = SettableFuture.create();
		final Throwable t = throwable;
		post(() -> {
			if (XTCIException.isException(t, 10)) {
				Id projectId = null;
				DialogBuilderContent dlgContent = DialogBuilderFactory.getInstance().newDialogBuilderContent(getContext());
				dlgContent.setSizeSpec(DialogBuilderContent.SizeSpecDlg.contentMaxWidth(UIProperties.dipToPix(600)));

				OrderDeclarationResponse resp = (OrderDeclarationResponse) XTCIException.getResponseFromThrowable(t, 10);
                // The message starts with the cancel text. When the error carries an
                // OrderDeclarationResponse, it adds the previous order's time, formatted as HH:mm
                // by getFormattedDate, and the previous order id.
                String txt = getRString(R.string.fulfillment_msg_cancel);
                if (resp != null) {
                    txt += "\n\n" + getRString(R.string.fulfillment_msg_duplicate_order,
                            getFormattedDate(resp.getContent().getPreviousOrderTimeStamp().getValue()),
							resp.getContent().getPreviousOrderId());
                }

				// find project of duplicate order
				if (resp != null) {
					// Scans every entry of the workspace index, with no filter or sorting, for
					// order information whose timestamp and order id both equal those of the
					// previous order; the cost grows with the index size.
					DataSource index = getCEWE().getModule(AbsCWMWorkspace.class)
							.getWorkspace().getIndex().get();
					for (DTO dto : (List<DTO>) (List) DS.list(index,
							DSQuery.Query.create(DSQuery.ProjectionBuilder.all(), DSQuery.FilterBuilder.none(),
									DSQuery.SortingBuilder.none())).assertOk().get()) {
						DTOrderInformation.CWOrderInformations t2 = dto.get(DTOrderInformation.class, null);
						if (t2 != null) {
							for (DTOrderInformation.CWOrderInfomation info : t2.getOrderInformations()) {
								if (info.getTimestamp()
										.equals(resp.getContent().getPreviousOrderTimeStamp().getValue())
										&& info.getOrderId()
										.equals(resp.getContent().getPreviousOrderId().getValue())) {
									// A later matching entry overwrites an earlier one, so the
									// last match in list order is shown.
									projectId = dto.get(DTId.class, null);
								}
							}
						}
					}
				}
				LinearLayout content = new LinearLayout(getContext());
				int m = UIProperties.dipToPix(10);
				content.setOrientation(LinearLayout.VERTICAL);

				TextView message = new TextView(getContext());
				message.setPadding(m, m, m, m);
				message.setText(txt);
				message.setTextSize(18);
				content.addView(message);
				// The project preview is only added when a matching project was found; otherwise
				// the dialog shows the text alone.
				if (projectId != null) {
					content.addView(getProjectLayout(projectId));
				}
				dlgContent.setContent(content);

				// Not cancelable, so the future is only completed by one of the two buttons.
				dlgContent.setCancelable(false);
				dlgContent.addButton(TextRes.from(getRString(R.string.cancel)),
						new OnClickListener() {
							@Override
							public void onClick(Dialog dialog) {
								future.set(false);
								dialog.dismiss();
							}
						});
				dlgContent.addButton(TextRes.from(getRString(R.string.dialog_result_btn)), new OnClickListener() {
					@Override
					public void onClick(Dialog dialog) {
						future.set(true);
						dialog.dismiss();
					}
				});
				dlgContent.create().show();
			} else {
				// Completing with false at once keeps the waiting processor thread from blocking
				// on errors that have no dialog.
				future.set(false);
			}
		});
		try {
			return future.get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@NonNull
	private LinearLayout getProjectLayout(Id projectId) {
		int m = UIProperties.dipToPix(10);
		CWProject project = (CWProject) getCEWE().getModule(AbsCWMWorkspace.class).getWorkspace().load(
				projectId.getLastSegment()).get();
		DataSourcePool pool = DataSourcePool.create(project.getData());
		Id teaserId =
				Id.create(project.getData().getId(), Path.create(CWProject.EXTRA_IMAGE_FOLDER_ID, CWProject.EXTRA_IMAGE_TEASER_ID));

		String text = "";
		// A missing entity leaves the description empty instead of failing the dialog.
		try {
			text = createDescriptionOther(project);
		} catch (EntityNotFoundException e) {
			// keep the empty description
		}
		ViewOrderProject vOrder = new ViewOrderProject(getContext());
		vOrder.setShowQuantity(false);
		ModelProject model = new ModelProject();
		model.setTitle(project.getDisplayName());
		model.setDescription(text);
		vOrder.setModel(model);
		vOrder.setPadding(m, m, m, m);
		ViewImage2 image = new ViewImage2(getContext());
		image.setImageAsync(pool, teaserId);

		LinearLayout referenceLayout = new LinearLayout(getContext());
		referenceLayout.setPadding(0, 0, 0, UIProperties.GetMarginMin());
		// In landscape the image is 100dp high and the order view takes the remaining width
		// through weight 1. In portrait both views fill the width and stack vertically.
		if (UtilOrientation.isDeviceInLandscapeMode(getContext())) {
			referenceLayout.setOrientation(LinearLayout.HORIZONTAL);
			referenceLayout.setGravity(Gravity.CENTER_VERTICAL);
			referenceLayout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UIProperties.dipToPix(100)));
			referenceLayout.addView(vOrder, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		} else {
			referenceLayout.setOrientation(LinearLayout.VERTICAL);
			referenceLayout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			referenceLayout.addView(vOrder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		return referenceLayout;
	}

	/**
	 * Uses only the first article id. Article ids [a, b] give a's name followed by one newline,
	 * and an empty list gives "". An id that is neither an article nor an addon, or both, raises
	 * InternalError.
	 */
	private String createDescriptionOther(CWProject<?> mProject) throws EntityNotFoundException {
		StringBuilder other = new StringBuilder();
		CWResources mResources = ((UIController) mController).getCEWE().getModule(CWMResources.class)
				.getFactory();
		Iterator<Integer> iterator = mProject.getArticleIds().iterator();
		if (iterator.hasNext()) {
			int article = iterator.next();
			String label = mResources.getArticleProvider().getName(article);
			final boolean isArticle = mResources.getArticleProvider().hasArticle(article);
			final boolean isAddon = mResources.getArticleProvider().hasAddon(article);
			if (!isAddon && !isArticle) {
				throw new InternalError("you have to check and repair using cartmanager.scrubForCalculation");
			} else if (isArticle && isAddon) {
				throw new InternalError(article + " is article AND addon at the same time");
			} else {
				other.append(label);
			}

			other.append("\n");
		}
		return other.toString();
	}

	private String getFormattedDate(String date) {
		// The input is parsed as a CET time without zone, while the output uses the formatter's
		// default zone and keeps only hours and minutes. Unparsable input returns null.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		SimpleDateFormat outFormat = new SimpleDateFormat("HH:mm");
		format.setTimeZone(TimeZone.getTimeZone("CET"));
		Date d;
		try {
			d = format.parse(date);
		} catch (ParseException e) {
			return null;
		}
		return outFormat.format(new Date(d.getTime()));
	}

	@Override
	public boolean retryAgain(Throwable throwable) {
		LoggerFactory.getLogger(getClass()).error("got retryable error", throwable);
		SettableFuture<Boolean> mSyncLoc = SettableFuture.create();
		final Throwable t = throwable;
		post(new Runnable() {
			@Override
			public void run() {
 			    // Each retry dialog replaces any open cancel confirmation.
 			    if (mDialogCancel != null) {
					mDialogCancel.dismiss();
				}
				// A late payment failure offers only OK, which answers false and cancels the
				// purchase.
				if (Objects.traceContains(t, XTCIFulfillmentProcessor.LatePaymentFailedException.class)) {
					DialogBuilderMessage dialogMessage =
							DialogBuilderFactory.getInstance().newDialogBuilderMessage(getContext());
					dialogMessage.setMessage(R.string.libcewe_ordermanager_orderfailed);
					dialogMessage.setCancelable(false);
					dialogMessage.addButton(R.string.button_okay, new OnClickListener() {
						@Override
						public void onClick(Dialog dialog) {
							mSyncLoc.set(false);
							mFulfillmentProcessor.cancel(mActivePurchaseId.getUninterruptibly(), true);
							dialog.dismiss();
						}
					});
					dialogMessage.create().show();
				} else if (XTCIException.isException(t, 2)) {
					DialogBuilderMessage dialogMessage =
							DialogBuilderFactory.getInstance().newDialogBuilderMessage(getContext());
					dialogMessage
							.setMessage(R.string.session_expired);
					dialogMessage.setCancelable(false);
					dialogMessage.addButton(R.string.button_okay, new OnClickListener() {
						@Override
						public void onClick(Dialog dialog) {
							mSyncLoc.set(false);
							mFulfillmentProcessor.cancel(mActivePurchaseId.getUninterruptibly(), true);
							dialog.dismiss();
						}
					});
					dialogMessage.create().show();
				} else if (Objects.traceContains(t, XTCIFulfillmentProcessor.PaymentFailedException.class)) {
					DialogBuilderFactory.getInstance().newDialogBuilderMessage(getContext())
							.setMessage(R.string.message_payment_failed_try_again)
							.addButton(TextRes.from(android.R.string.ok), dialog -> {
						// retry
						mSyncLoc.set(true);
						dialog.dismiss();
					}).addButton(TextRes.from(android.R.string.cancel), dialog -> {
						// cancel
						mSyncLoc.set(false);
						mFulfillmentProcessor.cancel(mActivePurchaseId.getUninterruptibly(), true);
						dialog.dismiss();
					}).setCancelable(false).create().show();
				} else if (Objects.traceContains(t, CheckerFactory.ProductionException.class)) {
					onProductionException(t, mSyncLoc);
				} else if (XTCIException.isNetworkException(t)) {
					final RefBoolean done = new RefBoolean(false);
					final RefBoolean isOkay = new RefBoolean(false);
					DefaultFutureManager.showExceptionDialog(mContext, t, new Runnable() {
						@Override
						public void run() {
							isOkay.set(true);
							mSyncLoc.set(true);
						}
					}, new Runnable() {
						@Override
						public void run() {
							done.set(true);
							mSyncLoc.set(false);
							// The processor has already been told false here, before the cancel
							// confirmation is answered.
							onCancelOrder();
						}
					}, new Dialog.ListenerOnDismiss() {
						@Override
						public void onDismiss(Dialog dialog, boolean canceled) {
							if ((!isOkay.get()) && !done.get()) {
								UIS_Fulfillment.this.onDismiss(mSyncLoc);
							}
						}
					});
				} else if (XTCIException.isException(t, 10)) {
					mSyncLoc.set(false);
					mFulfillmentProcessor.cancel(mActivePurchaseId.getUninterruptibly(), true);
				} else if (Objects.traceContains(t, CertificateException.class)) {
					DialogSSLFail.createSSLFailDialog(((UIController) mController).getCEWE()
									.getModule(CWMAnalytics.class)
									.getAnalytics(), getContext(), new OnClickListener() {
						@Override
						public void onClick(Dialog dialog) {
							mSyncLoc.set(true);
							dialog.dismiss();
						}
					}, new OnClickListener() {
						@Override
						public void onClick(Dialog dialog) {
							mSyncLoc.set(false);
							dialog.dismiss();
							onCancelOrderWithoutDialog();
						}
					}).setCancelable(false).create().show();
				} else if (Objects.traceContainsMessage(t, "No space left on device")) {
					Dlg.buildMessage(getContext()).setMessage(R.string.not_enough_memory_general).addButtonOk(
							new OnClickListener() {
								@Override
								public void onClick(Dialog dialog) {
									mSyncLoc.set(false);
									dialog.dismiss();
									onCancelOrderWithoutDialog();
								}
							}).setCancelable(false).create().show();
				} else {
					// A decoding failure gets the image-name dialog only when its own trace holds
					// no DSErr or IOException; otherwise those causes are handled as data-source
					// or IO errors below.
					DecodingException firstInTrace = (DecodingException) Lang.firstInTrace(t, DecodingException.class);
					if (firstInTrace != null && !Lang.traceContains(firstInTrace, DSErr.class, IOException.class)) {
						String imgName = firstInTrace.getImageName();
						showDecodingError(imgName, mSyncLoc);
					} else {
						// onOtherError is the fallback when no listed type matches. The DecErr
						// cases with a DataSource or Io type are listed before the plain DecErr
						// case.
						Lang.matchTrace(t,
								Lang.unmatched(o -> onOtherError(t, mSyncLoc)),
								Lang.is(XTCIFulfillmentProcessor.FulfillmentException.class,
										err -> onFulfillmentException(t, mSyncLoc)),
								Lang.is(IOException.class,
										err -> {
											// An IOException is handed to the data-source handling
											// through its cause. Without a cause, or when that
											// handling declines, it is logged and onDismiss
											// answers false and cancels.
											if (t.getCause() == null
													|| !handleDataSourceError(t.getCause(), mSyncLoc, true)) {
												Log.e(getClass(), t);
												return onDismiss(mSyncLoc);
											}
											return None.NIL;
										}),
								Lang.is(DSErr.class,
										err -> {
											if (!handleDataSourceError(t.getCause(), mSyncLoc, true)) {
												Log.e(getClass(), t);
												return onDismiss(mSyncLoc);
											}
											return None.NIL;
										}),
								Lang.is(DecErr.class, DecErrType.DataSource,
										err -> {
											// Here the whole throwable is passed on, not its cause
											// as in the branches above.
											if (!handleDataSourceError(t, mSyncLoc, true)) {
												err.print();
												return onDismiss(mSyncLoc);
											}
											return None.NIL;
										}),
								Lang.is(DecErr.class, DecErrType.Io,
										err -> {
											showInternetDialog(t, mSyncLoc, true);
											return None.NIL;
										}),
								Lang.is(DecErr.class,
										err -> {
											// The image name is looked up in the global VFS pool
											// when the error carries an id. If the id or lookup is
											// missing, the name stays null and the message has no
											// name prefix.
											String readableName = null;
											if (err.getId().asNullable() != null) {
												Result<DTO, DSErr> img = DS.get(((UIController) mController).getGlobalVFSPool(),
														err.getId().get());
												if (img.isOk()) {
													readableName = DS.getReadableName(img.get());
												}
											}
											showDecodingError(readableName, mSyncLoc);
											return None.NIL;
										}));
					}
				}
			}
		});
		// Blocks the processor thread until one of the dialogs above, or its dismiss handling,
		// sets the answer.
		try {
			return mSyncLoc.get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @param modelName name of the image that could not be decoded, may be null
	 * @param mSyncLoc
	 */
	private void showDecodingError(String modelName, SettableFuture<Boolean> mSyncLoc) {
		// With name "a.jpg" the message reads "a.jpg: " followed by the decoding-error text; with
		// null only the text remains. OK answers false and cancels without confirmation.
		String msg = "";
		if (modelName != null) {
			msg += modelName + ": ";
		}
		msg += getContext().getResources().getString(R.string.error_decoding_image);
		Dlg.buildMessage(getContext()).setMessage(msg).addButtonOk(
				new OnClickListener() {
					@Override
					public void onClick(Dialog dialog) {
						dialog.dismiss();
						mSyncLoc.set(false);
						onCancelOrderWithoutDialog();
					}
				}).create().show();
	}

	/**
	 * OK answers true. Cancel, or a dismiss without a button, either answers false and cancels the
	 * purchase when doDismissOnExit is set, or only answers false otherwise. A null future is
	 * allowed on every path.
	 */
	private void showInternetDialog(Throwable t, SettableFuture<Boolean> mSyncLoc, final boolean doDismissOnExit) {
		final RefBoolean done = new RefBoolean(false);
		final RefBoolean isOkay = new RefBoolean(false);
		DefaultFutureManager.getDialogErrorInternet(mContext, new Runnable() {
			@Override
			public void run() {
				// ok-Button
				if (mSyncLoc != null) {
					mSyncLoc.set(true);
				}
				isOkay.set(true);
			}
		}, new Runnable() {
			@Override
			public void run() {
				// cancel-Button
				done.set(true);
				if (doDismissOnExit) {
					onDismiss(mSyncLoc);
				} else {
					if (mSyncLoc != null) {
						mSyncLoc.set(false);
					}
				}
			}
		}, t, new Dialog.ListenerOnDismiss() {
			@Override
			public void onDismiss(Dialog dialog, boolean canceled) {
				if ((!isOkay.get()) && !done.get()) {
					if (doDismissOnExit) {
						UIS_Fulfillment.this.onDismiss(mSyncLoc);
					} else {
						if (mSyncLoc != null) {
							mSyncLoc.set(false);
						}
					}
				}
			}
		}, false).show();
	}

	private boolean handleDataSourceError(final Throwable t, final SettableFuture<Boolean> mSyncLoc,
			final boolean doDismissOnExit) {
		Result result = Lang.matchTrace(t,
				Lang.unmatched(u -> {
					onOtherError(t, mSyncLoc);
					return Result.ok(true);
				}),
				Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied,
						err -> {
							// The data source id comes from the error's entity id first, then from
							// the error itself; with neither, the generic dialog is shown.
							String dataSourceId = null;
							if (err.getId().isPresent()) {
								dataSourceId = err.getId().get().getDataSourceId();
							} else if (err.getDataSourceId().isPresent()) {
								dataSourceId = err.getDataSourceId().get();
							}
							if (dataSourceId == null) {
								onOtherError(t, mSyncLoc);
							} else {
								loginToDataSource(dataSourceId, mSyncLoc, doDismissOnExit);
							}
							return Result.ok(true);
						}),
				Lang.is(DSErr.class, DSErr.DSErrType.ChannelError,
						err -> {
							showInternetDialog(t, mSyncLoc, doDismissOnExit);
							return Result.ok(true);
						}),
				Lang.is(DSErr.class, DSErr.DSErrType.ServiceUnavailable,
						err -> {
							showInternetDialog(t, mSyncLoc, doDismissOnExit);
							return Result.ok(true);
						}),
				Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound,
						err -> {
							DialogBuilderMessage dialogMessage =
									DialogBuilderFactory.getInstance().newDialogBuilderMessage(getContext());
							dialogMessage.setMessage(
									((UIController) mController).getResources().getQuantityString(
											R.plurals.pb_check_files_not_found,
											1));
							dialogMessage.setCancelable(false);
							dialogMessage.addButton(R.string.button_okay, new OnClickListener() {
								@Override
								public void onClick(Dialog dialog) {
									dialog.dismiss();
								}
							});
							dialogMessage.create().show();
							return Result.ok(false);
						}),
				Lang.is(DSErr.class, DSErr.DSErrType.NoData,
						err -> {
							DialogBuilderMessage dialogMessage =
									DialogBuilderFactory.getInstance().newDialogBuilderMessage(getContext());
							dialogMessage.setMessage(
									((UIController) mController).getResources().getQuantityString(
											R.plurals.pb_check_files_not_found,
											1));
							dialogMessage.setCancelable(false);
							dialogMessage.addButton(R.string.button_okay, new OnClickListener() {
								@Override
								public void onClick(Dialog dialog) {
									dialog.dismiss();
								}
							});
							dialogMessage.create().show();
							return Result.ok(false);
						}));
		return result.isOk() ? (Boolean) result.get() : false;
	}

	private void loginToDataSource(String dataSourceId, final SettableFuture<Boolean> mSyncLoc,
			final boolean doDismissOnExit) {
		Optional<ISourceManager.ISource> optionalSource =
				SourceManager.get().guessSourceByDataSourceId(dataSourceId);
		if (!optionalSource.isPresent()) {
			mSyncLoc.set(false);
			return;
		}
		Task.create(Exec.inBackground(), () -> {
			RefBoolean hasToLogin = new RefBoolean(true);
			do {
				Result result = optionalSource.get().login(getController()).await();
				if (result.isOk()) {
					mSyncLoc.set(true);
					return Result.none();
				} else {
					// An interrupt ends the loop, and so does a declined or interrupted
					// channel-error retry. Any other unmatched error makes the loop try the login
					// again.
					if (UtilDSError.isInterrupt((Err) result.getErr())) {
						hasToLogin.set(false);
					} else {
						Lang.matchTrace((Err) result.getErr(),
								Lang.unmatched(
										unmatchedErr -> {
											hasToLogin.set(true);
											return Result.none();
										}),
								Lang.is(DSErr.class, DSErr.DSErrType.ChannelError, err -> {
									SettableFuture<Boolean> retry = SettableFuture.create();
									Throwable t = err.asException();
									// The channel-error dialog is posted to the controller while
									// this background thread waits on its own future; an answer of
									// true repeats the login.
									post(() -> handleDataSourceError(t, retry, false));
									try {
										if (!retry.get()) {
											hasToLogin.set(false);
										}
									} catch (InterruptedException e) {
										hasToLogin.set(false);
									} catch (ExecutionException e) {
										e.printStackTrace();
									}
									return Result.none();
								}));
					}
				}
			} while (hasToLogin.get());
			// Reached only when the login is given up: the purchase is cancelled through
			// onDismiss, or the future is only set to false.
			if (doDismissOnExit) {
				onDismiss(mSyncLoc);
			} else if (mSyncLoc != null) {
				mSyncLoc.set(false);
			}
			return Result.none();
		});
	}

	/**
	 * OK answers true. Cancel answers false, then cancels at once for DecErr or DSErr, does
	 * nothing more for out-of-memory errors, and opens the cancel confirmation for anything else.
	 * A dismiss without a button goes to onDismiss.
	 */
	private None onOtherError(final Throwable t, final SettableFuture<Boolean> mSyncLoc) {
		final RefBoolean done = new RefBoolean(false);
		final RefBoolean isOkay = new RefBoolean(false);
		DefaultFutureManager.showExceptionDialog(mContext, t, new Runnable() {
			@Override
			public void run() {
				isOkay.set(true);
				mSyncLoc.set(true);
			}
		}, new Runnable() {
			@Override
			public void run() {
				// cancel pressed
				done.set(true);
				mSyncLoc.set(false);
				Lang.matchTrace(t,
						Lang.unmatched(u -> {
							onCancelOrder();
							return None.NIL;
						}),
						Lang.is(DecErr.class,
								err -> {
									onCancelOrderWithoutDialog();
									return None.NIL;
								}),
						Lang.is(DSErr.class,
								err -> {
									onCancelOrderWithoutDialog();
									return None.NIL;
								}),
						Lang.is(OutOfMemoryRuntimeException.class,
								err -> Result.none()),
						Lang.is(OutOfMemoryError.class,
								err -> Result.none()));
			}
		}, new Dialog.ListenerOnDismiss() {
			@Override
			public void onDismiss(Dialog dialog, boolean canceled) {
				if ((!isOkay.get()) && !done.get()) {
					UIS_Fulfillment.this.onDismiss(mSyncLoc);
				}
			}
		});
		return None.NIL;
	}

	private None onDismiss(final SettableFuture<Boolean> mSyncLoc) {
		// A null future is allowed, as used by showInternetDialog and loginToDataSource; the
		// purchase is cancelled either way.
		if (mSyncLoc != null) {
			mSyncLoc.set(false);
		}
		onCancelOrderWithoutDialog();
		return None.NIL;
	}

	private None onFulfillmentException(final Throwable t, final SettableFuture<Boolean> mSyncLoc) {
		// A fulfillment error caused by cancellation only answers false, with no dialog. Any other
		// one shows the exception dialog, where OK answers true and cancel cancels the purchase
		// without confirmation.
		if (((XTCIFulfillmentProcessor.FulfillmentException) Lang.firstInTrace(t,
				XTCIFulfillmentProcessor.FulfillmentException.class))
				.isException(XTCIFulfillmentProcessor.FulfillmentCancellationException.class)) {
			mSyncLoc.set(false);
		} else {
			final RefBoolean done = new RefBoolean(false);
			final RefBoolean isOkay = new RefBoolean(false);
			DefaultFutureManager.showExceptionDialog(mContext, t, new Runnable() {
				@Override
				public void run() {
					isOkay.set(true);
					mSyncLoc.set(true);
				}
			}, new Runnable() {
				@Override
				public void run() {
					// cancel
					done.set(true);
					onCancelOrderWithoutDialog();
				}
			}, new Dialog.ListenerOnDismiss() {
				@Override
				public void onDismiss(Dialog dialog, boolean canceled) {
					if ((!isOkay.get()) && !done.get()) {
						UIS_Fulfillment.this.onDismiss(mSyncLoc);
					}
				}
			});
		}
		return None.NIL;
	}

	/**
	 * Only emoji text issues get the emoji dialog; any other issue is handled as an other error,
	 * which completes the future.
	 */
	private None onProductionException(final Throwable t, final SettableFuture<Boolean> mSyncLoc) {
		// The issue is read from the first ProductionException in the trace.
		CheckerFactory.ProductionException e = Objects.getInTrace(t, CheckerFactory.ProductionException.class);
		if (e.getIssue() instanceof TextEmojiIssue) {
			RefBoolean done = new RefBoolean(false);
			Dlg.buildMessage(((UIController) mController).getContext()).setCancelable(
					false)
					.setMessage(R.string.pb_text_broken_emoji).addButton(R.string.check_goto_first_page,
					dialog -> {
						dialog.dismiss();
						done.set(true);
						mSyncLoc.set(false);
						mFulfillmentProcessor.cancel(mActivePurchaseId.getUninterruptibly(),
								true);
						// The emoji issue is stored under "showIssues" in transient storage before
						// the project is opened.
						getTransientStorage().put("showIssues",
								java.util.Collections.singletonList(e.getIssue()));
						openWorkspaceProject(
								((UIController) mController).getCEWE()
										.getModule(AbsCWMWorkspace.class)
										.getWorkspace(),
								e.getProjectId());
					}).setOnDismissListener((dialog, canceled) -> {
				// The done flag keeps a button press from also running the dismiss path, which
				// answers false and cancels without confirmation.
				if (!done.get()) {
					mSyncLoc.set(false);
					onDismiss(mSyncLoc);
				}
			}).create().show();
		} else {
			onOtherError(t, mSyncLoc);
		}
		return None.NIL;
	}


	private void goBackToConfirmation() {
		// Switches backward to a new checkout-express state, built with true as its second
		// argument.
		setGoingBackward(
				new AbsUserInterfaceState.OnSwitchState() {
					@Override
					public AbsUserInterfaceState switchState() throws SwitchingException {
						return new UIS_CheckoutExpress(getController(), true);
					}
				});
	}

	// XTCIFulfillmentFrontendService implementation part ##############################################################

	@Override
	public void onProgress(XTCIFulfillmentProcessor.FulfillmentProgress progress) {
		// Runs on the controller, so mLastProgress and the views are read and written inside the
		// posted runnable. The plain view shows text only for PREPARE and UPLOAD and ignores
		// video-producer reports.
		post(() -> {
			if (mPreviewEnabled) {
				if (mPreviewViewProgress != null) {
					mPreviewViewProgress.onProgress(progress, mLastProgress);
				}
			} else {
				if (mViewProgress != null) {
					if (!(progress instanceof XTCIFulfillmentProcessor.VideoProducerProgress)) {
						String text;
						switch (progress.getCurrentStage()) {
							case PREPARE: {
								text = getContext().getString(
										R.string.ec_summary_check);
								mViewProgress.updateText(text, progress.getProgress());
								break;
							}
							case UPLOAD: {
								text = getContext().getString(
										R.string.ec_upload_order_process);
								mViewProgress.updateText(text, progress.getProgress());
								break;
							}
						}
					}
				}
			}
			// Analytics fire only on a stage change: the stages PREPARE, PREPARE, UPLOAD send
			// RENDER_STARTED once and UPLOAD_STARTED once.
			if (mLastProgress == null || progress.getCurrentStage() != mLastProgress.getCurrentStage()) {
				switch (progress.getCurrentStage()) {
					case PREPARE:
						((UIController) mController).getCEWE()
								.getModule(CWMAnalytics.class)
								.getAnalytics().eventOrder(OrderAction.RENDER_STARTED);
						break;
					case UPLOAD:
						((UIController) mController).getCEWE()
								.getModule(CWMAnalytics.class)
								.getAnalytics().eventOrder(OrderAction.UPLOAD_STARTED);
						break;
				}
			}
			mLastProgress = progress;
		});
	}

	@Override
	public void onPurchaseComplete(XTCIFulfillmentProcessor.PurchaseResult purchaseResult,
			Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderedProjectIds, String orderId) {
		if (mDialogCancel != null) {
			mDialogCancel.dismiss();
		}

		List<String> unconfirmedIds = new ArrayList<>();
		if (purchaseResult != null) {
			for (XTCIFulfillmentProcessor.XTCIPurchase p : purchaseResult.getPurchases()) {
				unconfirmedIds.add(p.getOrderId());
			}
			LoggerFactory.getLogger(UIS_Fulfillment.class).info("Got a non-null purchaseResult");
		}

		UnconfirmedOrdersToken.putUnconfirmed("unconfirmed", unconfirmedIds);

		// clear basket
		getCEWE().getModule(CWMCart.class).clear();
		getCEWE().getModule(CWMAnalytics.class).getAnalytics()
				.eventOrder(OrderAction.SUCCESSFUL);
		final XTCIFulfillmentProcessor.PurchaseResult finalResult = purchaseResult;

		CWMCustomization modCustomization = ((UIController) mController).getCEWE()
				.getModule(CWMCustomization.class);
		// Read again from the configuration; when previews are on and the preview view exists, the
		// switch waits until the view's upload animation has finished.
		final boolean isFullScreenEnabled = modCustomization.getConfiguration().isFulFillmentPreviewEnabled();

		// The runnable is built here but run later, either by the preview view or directly inside
		// the posted block.
		Runnable a = () -> ProjectSpecifics.switchToUISOrderSuccess(UIStates.UIDirection.Forward,
				getController(), "", finalResult, orderedProjectIds, orderId, unconfirmedIds);

		((UIController) mController).post(() -> {
			if (isFullScreenEnabled && mPreviewViewProgress != null) {
				mPreviewViewProgress.setOnUploadAnimationFinishedRunnable(a);
			} else {
				a.run();
			}
		});
	}

	@Override
	public void onPurchaseCanceled(String orderId, boolean orderFailed, Throwable t) {
		post(() -> {
			if (mResume) {
				// leave the checkout process
				if (orderFailed) {
					UnconfirmedOrdersToken.removeUnconfirmed();
				}
				ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Backward, getController());
			} else {
				// leave the checkout screen
				if (orderFailed) {
					UnconfirmedOrdersToken.removeUnconfirmed();
					goBackToConfirmation();
				} else {
					onOtherError(t,SettableFuture.create());
				}
			}
		});
	}

	@Override
	public void notifyProduced(XTCIFulfillmentProcessor.ProducerProgress producerProgress) {
		if (mPreviewEnabled) {
			Task.create(mRenderExec,
					() -> {
						IBitmap bitmap = null;

						if (producerProgress instanceof XTCIFulfillmentProcessor.GroupProducerProgress) {
							bitmap = mPPE.getGroupBitmap(producerProgress.getPrjId(),
									((XTCIFulfillmentProcessor.GroupProducerProgress) producerProgress).getCurrentGrpId());
						} else if (producerProgress instanceof XTCIFulfillmentProcessor.PrintProducerProgress) {
							bitmap = mPPE.getPrintBitmap(producerProgress.getPrjId(),
									((XTCIFulfillmentProcessor.PrintProducerProgress) producerProgress).getCurrentPrint());
						}

						if (bitmap != null) {
							return Result.ok(bitmap);
						} else {
							return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed));
						}
					}).whenDone(Exec.inMain(),
					result -> {
						// Shown on the main thread, and only once the preview view exists.
						if (result.isOk() && mPreviewViewProgress != null) {
							mPreviewViewProgress.displayCurrentPreview(result.get(), mPPE.getArticleName(producerProgress.getPrjId()));
						}
						return Result.none();
					});
		}
	}

	@Override
	public void notifyProducedArea(XTCIFulfillmentProcessor.AreaProducerProgress areaProducerProgress) {
		if (mPreviewEnabled) {
			Task.create(mRenderExec, () -> {
				IBitmap bitmap = mPPE.getAreaBitmap(areaProducerProgress.getPrjId(),
						areaProducerProgress.getProducedArea(),
						areaProducerProgress.getAreaId());

				if (bitmap != null) {
					return Result.ok(bitmap);
				} else {
					return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed));
				}
			}).whenDone(Exec.inMain(),
					result -> {
						if (result.isOk() && mPreviewViewProgress != null) {
							mPreviewViewProgress.displayCurrentPreview(result.get(), mPPE.getArticleName(areaProducerProgress.getPrjId()));
						}
						return Result.none();
					});
		}
	}

	@Override
	public ProviderResponse executeFormbasedPayment(XTCIFulfillmentProcessor.PurchaseFormPaymentContext ctx) {
		SettableFuture<ProviderResponse> mSyncLoc = SettableFuture.create();
		post(() -> handlePaymentFormDialog(mSyncLoc, ctx));
		try {
			return mSyncLoc.get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Order id notifications are ignored by this state.
	 */
	@Override
	public void notifyOrders(List<String> orderIds) {
	}



	/**
	 * The fixed name of this frontend service.
	 */
	@Override
	public String getName() {
		return "orderfulfillment";
	}

	// outer class implementation part #################################################################################

	protected void onNotifyOrderProject(CWProject<? extends ProjectDocument> prj) {
	}

	/**
	 * Always answers false, for any runnable, and does not run the given runnable here.
	 */
	@Override
	protected boolean releasePriorStateChange(Runnable runnable) {
		return false;
	}
}
