/*
 * Setup state that shows a splash view with a progress bar while resources are prepared. Progress
 * comes from two sources that share mRealProgress and lastProgress: a SetupProgress callback and a
 * CWResourceFactoryFrontend registered weakly on the standard message bus as "ResFacProgress".
 * Real deployment progress from the frontend fills 0 to 0.6, and later SetupProgress values are
 * mapped into 0.6 to 1. The frontend also blocks the resource factory's thread to ask whether to
 * download over mobile data and how to handle retryable errors. The action bar is hidden while
 * this state is shown and restored in releasePriorStateChange, and release unregisters the bus
 * service.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.ViewSplashScreen;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.resources.CWResourceFactoryFrontend;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.mbus.MessageBusFactory;

import java.util.Timer;
import java.util.concurrent.CancellationException;

import org.slf4j.LoggerFactory;

/**
 * State, which opens splashview and listens to progress
 * 
 */
public class UIS_Wait extends AbsUISAppSetup {

	private Timer mTimer = new Timer();
	/**
	 * Becomes true on the first real progress report from the frontend and is never reset.
	 */
	private boolean mRealProgress = false;
	/**
	 * Highest progress shown so far; it starts at -1 so a first value of 0 is still shown, and
	 * lower values are dropped so the bar never moves back.
	 */
	private float lastProgress = -1;

	/**
	 * Container for the splash view and the background
	 */
	private ViewSplashScreen mSplashView;

	private CWResourceFactoryFrontend mFrontend;
	
	public UIS_Wait(UIController controller, boolean playIntro, boolean animateLoading) throws SwitchingException {
		super(controller, playIntro, animateLoading);
		
		mSplashView = createSplashView(controller);
		setContentView(mSplashView);
		
		// Before real progress, values are shown as they come, with an empty message. After it, a
		// value is dropped while lastProgress is 0.6 or less; otherwise it is mapped to 0.6 + 0.4
		// × progress, so 0.5 becomes 0.8 with the generic first-start message.
		SetupProgress.setSetupProgressCallback(new SetupProgress.ProgressCallback() {
			@Override
			public void setupProgress(float progress) {
				final String msg;
				if (mRealProgress) { //real progress
					if (lastProgress <= 0.6) {
						return;
					} else {
						progress = 0.6f+progress*0.4f;
						msg = controller.getResources().getString(R.string.splash_loading_first_start_generic);
					}
				} else { //synth. progress
					msg = "";
				}
				
				if (progress <= lastProgress) {
					return;
				} else {
					lastProgress = progress;
				}
				mSplashView.setProgress(msg, progress);
			}
		});
		// Hides the platform action bar if the activity has one, else the support action bar.
		if (controller.getActivity().getActionBar() != null) {
			controller.getActivity().getActionBar().hide();
		} else {
			controller.getActivity().getSupportActionBar().hide();
		}
		
		mFrontend = new CWResourceFactoryFrontend() {

			@Override
			public void onProgress(final Progress progress) {				
				// On the first real report, SetupProgress is stopped and restarted as a
				// FIRST_START operation; later reports skip this because mRealProgress is already
				// true.
				if (!mRealProgress) {
					SetupProgress.stopOperation();
					SetupProgress.setSetupKind(SetupProgress.SetupKind.FIRST_START);
					SetupProgress.startOperation(false);
				}
				
				mRealProgress = true;
				
				System.out.println(progress);
				
				getController().post(new Runnable() {
					
					@Override
					public void run() {
						// Real progress is scaled into the first 60 percent, so a report of 0.5
						// stores 0.3 as lastProgress.
						lastProgress = 0.6f*progress.getProgress();
						mSplashView.setProgress(progress);
					}
				});
				

			}

			@Override
			public void onDeploymentComplete(long dauer) {
				LoggerFactory.getLogger(getClass()).info("Deployment der Datenbank hat {} Sekunden gedauert.", dauer/1000f);
			}
			
			
			// The calling thread waits on resultBeforeDeploy until the posted runnable or one of
			// the dialog buttons sets it.
			@Override
			public boolean canDeploy(final long originalFileSize) {
				final SettableFuture<Boolean> resultBeforeDeploy = SettableFuture.create();
				
				getController().post(new Runnable() {
					
					@Override
					public void run() {
						// Bytes are divided by 1024 to get KB, the prefetched download size in KB
						// is added, and the sum is divided by 1024 to get MB. For example, 8388608
						// bytes give 8192 KB; with 2048 KB prefetched that is 10.0 MB, so no
						// question is asked.
						final float sizeMb = (originalFileSize / 1024.0f + controller.getContext().getResources().getInteger(R.integer.prefetched_res_download_size_kb)) / 1024.0f;
						
						// Deployment goes ahead without asking when the device is not on mobile
						// data or the total is at most 10 MB.
						if (!UtilsAndroid.isConnectedMobile(mContext) || sizeMb <= 10) {
							resultBeforeDeploy.set(true);
							return;
						}
						
						// If the activity is already finishing, no dialog is shown and deployment
						// is refused.
						if (!mController.getActivity().isFinishing()) {
							String dlgMessage = getRString(R.string.dlg_first_load, String.format("%.1f", sizeMb)) 
						    		              + " " + getRString(R.string.dlg_use_mobile_data_connection);

							// The dialog can't be cancelled, so one of its two buttons always sets
							// the answer: the fatal-result button refuses deployment and the other
							// allows it.
							Dlg.buildMessage(getContext())
								.setTitle(R.string.message_title_hint)
								.setMessage(dlgMessage)
								.addButton(R.string.dialog_result_fatal_btn, new OnClickListener() {
									@Override
									public void onClick(Dialog dialog) {
										dialog.dismiss();
										resultBeforeDeploy.set(false);
									}
								})
								.addButton(R.string.dialog_result_btn, new OnClickListener() {
									
									@Override
									public void onClick(Dialog dialog) {
										dialog.dismiss();
										resultBeforeDeploy.set(true);
									}
								}).setCancelable(false).create().show();
						} else
							resultBeforeDeploy.set(false);
					}
				});
				
				try {
					return resultBeforeDeploy.get();
				} catch (Exception e) {
					// Any failure while waiting is rethrown unchecked to the resource factory.
					throw new RuntimeException(e);
				}
			}
			
			@Override
			public OnError onRetryableError(final Throwable t) {
				final SettableFuture<OnError> result = SettableFuture.create();
				
				System.out.println("onRetryableError:");
				
				t.printStackTrace();
				
				if (t instanceof CancellationException) {
					result.set(OnError.FAIL);
					getActivity().finish();
					getController().post(new Runnable() {
						@Override
						public void run() {
							System.exit(0);
						}
					});
				} else {
					getController().post(new Runnable() {
						@Override
						public void run() {
							DefaultFutureManager.showExceptionDialog(mContext, t, new Runnable() {
								@Override
								public void run() {
									result.set(OnError.RETRY);
								}
							}, new Runnable() {
								@Override
								public void run() {
									result.set(OnError.FAIL);
									getActivity().finish();
									getController().post(new Runnable() {
										@Override
										public void run() {
											System.exit(0);
										}
									});
								}
							}, new Dialog.ListenerOnDismiss() {
								@Override
								public void onDismiss(Dialog dialog, boolean dismissFlag) {
									System.out.println("on dismiss");
									// Dismissing the dialog without pressing either action counts
									// as FAIL; the isDone check keeps a button's earlier answer
									// from being overwritten.
									if (!result.isDone()) { result.set(OnError.FAIL); }
								}
							});
						}
					});
				}
				
				try {
					return result.get();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}				
			}
		};
		// The bus holds the frontend weakly, so mFrontend keeps it reachable for as long as this
		// state exists.
		MessageBusFactory.getStandardBus().registerServiceWeakly("ResFacProgress", CWResourceFactoryFrontend.class, mFrontend);
	}
	
	
	/**
	 * Defaults: intro played, loading not animated.
	 */
	public UIS_Wait(UIController controller) throws SwitchingException {
		this(controller, true, false);
	}
	
	/**
	 * Called from the constructor, so an override runs before the subclass's own fields are
	 * initialised and must not depend on them.
	 */
	protected ViewSplashScreen createSplashView(UIController controller) {
		return new ViewSplashScreen(controller);
	}

	public UIS_Wait(UIController controller, boolean playIntro) throws SwitchingException {
		this(controller, playIntro, false);
	}

	@Override
	protected boolean releasePriorStateChange(Runnable yesCallback) {
		// Detaches the progress callback so later SetupProgress reports no longer reach this view,
		// fills the bar to 1 and shows the action bar again.
		SetupProgress.setSetupProgressCallback(null);
		mSplashView.setProgress("", 1);
		if (mController.getActivity().getActionBar() != null) {
			mController.getActivity().getActionBar().show();
		} else {
			mController.getActivity().getSupportActionBar().show();
		}
		return super.releasePriorStateChange(yesCallback);
	}
	
	public void setStringResourcesForFirstStart(String additionalAssets, String deploy_and_start_restore, String generating_thumbnails, String splash_loading_first_start_generic) {
		mSplashView.setStringResourcesForFirstStart(additionalAssets, deploy_and_start_restore, generating_thumbnails, splash_loading_first_start_generic);
	}
	
	protected ViewSplashScreen getViewSplashScreen() {
		return mSplashView;
	}


	@Override
	protected void release() {
		super.release();
		// Removes the frontend from the bus after the base release, so the resource factory stops
		// reporting to this state.
		MessageBusFactory.getStandardBus().unregisterService("ResFacProgress");
	}
	
	@Override
	public String getName() {
		return "AppSetupWait";
	}

}
