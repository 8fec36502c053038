/*
 * Shows a splash screen while a background thread downloads a project archive over HTTP into a
 * temp file, then imports it into the workspace on that same thread, loads the first imported
 * project and hands it to mNextUIS to open the editor. The thread is started on appearance, on
 * resume and on retry, and stopped before a state change and on pause; stopDownload interrupts and
 * joins it while mCBLock makes any result callback arriving during the stop return early. Download
 * errors show a dialog offering retry; failed requisites or imports switch to the start screen,
 * with UI work posted to the controller.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.project_download;

import android.view.View;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.dialogs.DialogBuilderError;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.CWInternetErrorCallback;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.views.ViewSplashScreen;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.ProjectSpecificsFotowelt;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.log.Log;
import de.brilaro.http.HTTPException;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.HttpResponseStreamConsumer;
import de.brilaro.httpclient.Method;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import std.Err;
import std.None;
import std.Optional;
import std.Result;
import std.annotations.NotInMain;

/**
 * Waiting state that downloads a project archive from a URI, imports it into the
 * workspace and opens it, or switches back to the start screen on failure.
 */
public class UIS_WaitForDownload<UICtrl extends UIController<?>, Activity extends WDYActivity>
		extends AbsUIS<UICtrl, Activity> {

	/**
	 * After an URI object has been downloaded, this then gets called to create a proper AbsUIS
	 * context and follow up state change
	 */
	public static interface OpenProject {
		/**
		 * called to create the UI context for the particular CWProject and
		 * then switch this to the appropriate UIS.
		 */
		@NotInMain
		public void createEditorAndOpen(CWProject p);
	}

	/**
	 * Used for the first download and for every restart after a pause.
	 */
	URI               mDownloadURI;
	ViewSplashScreen mSplashScreen;
	ProgressCallback<Float> mProgress;

	/**
	 * Current download thread, guarded by this; null means none is running, which onAppear checks
	 * before starting one.
	 */
	Thread mDownloader;
	/**
	 * Set on pause only when a living thread was stopped, and read on resume to decide whether to
	 * restart.
	 */
	boolean mStoppedByPause;

	/**
	 * True only while stopDownload interrupts and joins a thread.
	 */
	AtomicBoolean mCBLock = new AtomicBoolean(false);

	/**
	 * Called from onDownloadResult on the download thread, so requisites are fetched there and
	 * only the switch to the editor is posted; any exception posts a switch to the start screen
	 * instead.
	 */
	OpenProject mNextUIS = new OpenProject() {

		@Override
		public void createEditorAndOpen(final CWProject p) {
			final ProjectSpecificsFotowelt projectSpecifics = new ProjectSpecificsFotowelt();
			try {
				projectSpecifics.downloadRequisites(
						(de.brilaro.cewe.cewefotowelt.ui.UIController) getController(), p);

				((de.brilaro.cewe.applib.core.ui.UIController)mController).post(new Runnable() {
					@Override
					public void run() {
						projectSpecifics.switchToUIS(UIStates.UIDirection.Forward,
								(de.brilaro.cewe.cewefotowelt.ui.UIController) getController(),
								"editorForDL", p, false);
					}
				});

			} catch (Exception e) {
				Log.e(getClass(), "DLing requisites failed - going to StartScreen: " + mDownloadURI.toString(), e);
				((UIController) mController).post(new Runnable() {
					@Override
					public void run() {
						ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Forward,
								(UIController) mController, "startAfterRequisites");
					}
				});
			}

		}
	};

	public UIS_WaitForDownload(UICtrl controller, URI downloadURI, View... views) throws SwitchingException {
		super(controller, "UIS_WaitForDownload", views);
		mDownloadURI = downloadURI;
		mSplashScreen = new ViewSplashScreen(controller);
		mSplashScreen.disableXmasTreeAnimation();
		mSplashScreen.setIndeterminateProgress(R.string.pm_wait_loadingprojects);
		// Called from the download thread, so each update is posted to the controller before
		// touching the splash screen.
		mProgress = new ProgressCallback<Float>() {

			@Override
			public void notifyProgress(final Float progress) {
				((UIController) mController).post(new Runnable() {
					@Override
					public void run() {
						// A negative value, such as the -1f sent when no Content-Length is known,
						// shows indeterminate progress; otherwise the value is a fraction from 0
						// to 1.
						if (progress < 0) {
							mSplashScreen.setIndeterminateProgress(R.string.pm_wait_loadingprojects);
						} else {
							mSplashScreen.setProgress(getContext().getResources().getString(R.string.pm_wait_loadingprojects), progress);
						}
					}
				});

			}

			@Override
			public void interrupt() {
			}

			@Override
			public boolean isInterrupted() {
				return false;
			}
		};
		// The splash screen is the only child; onLayout and onMeasure give it the whole bounds.
		addView(mSplashScreen);
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		mSplashScreen.layout(l, t, r, b);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mSplashScreen.measure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected boolean releasePriorStateChange(Runnable switching) {
		// Any running download or import is stopped before a state change happens.
		stopDownload();
		return false;
	}


	protected synchronized void startDownload(final URI uri) {
		// Stopping any existing thread first means a retry replaces the download instead of
		// running a second one.
		stopDownload();
		mDownloader = new Thread(new MyDownloadRunnable(uri, new MyDownloadRunnable.ResultCallback() {

			@Override
			@NotInMain
			public void onDownloadResult(URI uri, File file, Throwable error) {
				// Runs on the download thread.
				UIS_WaitForDownload.this.onDownloadResult(uri, file, error);

			}
		}, mProgress));
		mDownloader.start();
	}

	protected void stopDownload() {
		Thread t;
		synchronized (this) {
			if (mDownloader == null) {
				return;
			}

			// The thread is read and the callback lock raised under the monitor; the interrupt and
			// join happen outside it.
			t = mDownloader;
			mCBLock.set(true);
		}

		try {
			t.interrupt();
			try {
				// Waits for the download, and any import already running on that thread, to
				// finish; an interrupt of the caller becomes a RuntimeException.
				t.join();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			synchronized (this) {
				// Cleared only if no other thread replaced it in the meantime.
				if (t == mDownloader) {
					mDownloader = null;
				}
			}
		} finally {
			// Lowered even when join throws, so later results are not dropped.
			mCBLock.set(false);
		}

	}

	protected void onDownloadResult(final URI uri, File file, final Throwable error) {
		OpenProject open;

		synchronized (this) {
			// A result arriving while stopDownload runs is dropped.
			if (mCBLock.get()) {
				return;
			}
			// Cleared on error so that a retry or a later onAppear can start a new download; during
			// the import it stays set so that a pause can still interrupt this thread.
			if (error != null) {
				mDownloader = null;
			}
			// mNextUIS is read under the monitor and used after it is released.
			open = mNextUIS;
		}

		if (error != null) {
			((UIController) mController).post(new Runnable() {
				@Override
				public void run() {
                    // Retry starts the same URI again; closing the dialog, cancelled or not, goes
                    // to the start screen.
                    Dlg.fixShowError(
                            mContext,
                            new Err(error, error),
                            new Runnable() {
                                @Override
                                public void run() {
                                    startDownload(uri);
                                }
                            },
                            new DialogBuilderError.RunClose() {
                                @Override
                                public void run(boolean userCanceled) {
                                    Log.e(getClass(), "Download failed - going to StartScreen: " + uri.toString());
                                    ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Forward,
                                            (UIController) mController, "startAfterFailedDL");
                                }
                            }, Optional.some(new DefaultSourceNameProvider()),
							Optional.some(new CWInternetErrorCallback((UIController) mController))
                    );
				}
			});
			return;
		}

		// Checked before and after the import so that a stop during either skips loading and
		// opening.
		if(Thread.currentThread().isInterrupted()) {
			return;
		}

		List<String> ids = ((UIController) mController).getWorkspace().importArchive(file);

		if (Thread.currentThread().isInterrupted()) {
			return;
		}

		// Only the first imported project is loaded; an empty list, or a load failure, which also
		// removes that project from the workspace, leads to the start screen.
		if (ids.size() > 0) {
			Result result = ((UIController) mController).getWorkspace().load(ids.get(0));
			if (result.isOk()) {
				open.createEditorAndOpen((CWProject) result.get());
				return;
			} else {
				((UIController) mController).getWorkspace().remove(ids.get(0));
			}
		}

		((UIController) mController).post(new Runnable() {
			@Override
			public void run() {
				Log.e(getClass(), "Import failed - going to StartScreen: " + uri.toString());
				ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Forward,
						(UIController) mController, "startAfterFailedImport");
			}
		});

	}

	@Override
	protected synchronized void onAppear() {
		super.onAppear();
		// Appearing again while a download or import is still running does not start another.
		if (mDownloader == null) {
			startDownload(mDownloadURI);
		}
	}

	@Override
	public void activityOnResume() {
		super.activityOnResume();
		// A download or import that a pause stopped starts again from the beginning.
		if (mStoppedByPause) {
			mStoppedByPause = false;
			startDownload(mDownloadURI);
		}
	}

	@Override
	public void activityOnPause() {
		super.activityOnPause();
		// Pausing cancels the download; resuming starts it again from the beginning.
		synchronized (this) {
			// Only a thread that is still alive counts as stopped by the pause.
			mStoppedByPause = mDownloader != null && mDownloader.isAlive();
		}
		stopDownload();
	}

	/**
	 * Back navigation does nothing on this screen, in either form.
	 */
	@Override
	protected void goBackToPriorUIState() {
		// ignore
	}

	@Override
	protected void goBackUpAction() {
		// ignore
	}

	/**
	 * Downloads one URI to a temp file and reports the outcome through the callback at most once.
	 */
	static class MyDownloadRunnable implements Runnable {
		URI mDownloadURI;
		ResultCallback mResultCallback;
		ProgressCallback<Float> mProgress;

		public MyDownloadRunnable(URI downloadURI, ResultCallback resultCallback, ProgressCallback<Float> progress) {
			mDownloadURI = downloadURI;
			mResultCallback = resultCallback;
			mProgress = progress;
		}

		@Override
		public void run() {
			Thread.currentThread().setName("download " + mDownloadURI.toString());
			File temp = null;
			Throwable error = null;

			try {

				// The file gets a random UUID name with a .cwx suffix.
				temp = File.createTempFile(UUID.randomUUID().toString(), ".cwx");
				OutputStream out = null;
				try {
					 out = new FileOutputStream(temp);
					final OutputStream fOut = out;
					Result<HTTPResponse<None>, HTTPErr> r = new HTTPRequestBuilder()
							.setURL(mDownloadURI.toString())
							.setMethod(Method.GET)
							.prepare().execute(new HttpResponseStreamConsumer<None>() {

								@Override
								public None onConsume(HTTPResponse<None> response, InputStream data) throws IOException {
									// For any code other than 200 nothing is written; the check
									// after execute then raises an HTTPException.
									if (response.getCode() != 200) {
										return None.NIL;
									}

									// Stays -1 when the header is missing or not a number; zero or
									// less means progress is shown as indeterminate.
									long contentLength = -1;
									List<String> tmp = response.getResponseHeaders().get("Content-Length");
									if (tmp != null && tmp.size() > 0) {
										try {
											contentLength = Long.parseLong(tmp.get(0));
										} catch (NumberFormatException e) {
										}
									}
									if (contentLength <= 0 && mProgress != null) {
										mProgress.notifyProgress(-1f);
									}
									byte[] buf = new byte[1024];
									int read = 0;
									long totalRead = 0;

									// Loops until read returns -1 or the thread is interrupted. A read
									// of 0 simply repeats.
									while (read >= 0 && !Thread.currentThread().isInterrupted()) {
										read = data.read(buf, 0, buf.length);
										if (read > 0) {
											totalRead += read;
											fOut.write(buf, 0, read);

										}
										if (contentLength > 0 && mProgress != null) {
											// After 512 of 2048 bytes this reports 0.25.
											mProgress.notifyProgress((float) (totalRead * 1.0 / contentLength));
										}
									}

									return None.NIL;
								}
							});
					// A transport error becomes an exception, caught below and handed to the
					// callback as the error.
					if (r.hasErr()) {
						throw r.getErr().asException();
					}
					if (r.get().getCode() != 200) {
						throw new HTTPException("Response code: " + r.get().getCode());
					}

				} finally {
					if (out != null) {
						out.close();
					}
				}
			} catch (Throwable e) {
				error = e;
			}

			// An interrupted run reports nothing, so a stopped download produces no callback.
			if (Thread.currentThread().isInterrupted()) {
				return;
			}

			if (mResultCallback != null) {
				if (mProgress != null) {
					// Resets the splash to indeterminate progress for the import that follows.
					mProgress.notifyProgress(-1f);
				}
				mResultCallback.onDownloadResult(mDownloadURI, temp, error);
			}
		}

		public static interface ResultCallback {
			@NotInMain
			public void onDownloadResult(URI uri, File file, Throwable error);

		}
	}
}
