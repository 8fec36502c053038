/*
 * Turns running futures into user feedback and turns failures into error dialogs. prepare wraps a
 * future in a builder whose callback shows a progress dialog once the builder attaches, and closes
 * that dialog again on success, cancellation or an intercepted error. Unhandled failures go to
 * showExceptionDialog, which sorts a throwable by error code and by what its cause chain contains,
 * then shows the matching internet, maintenance, partner, memory, data-source or crash-report
 * handling. Every shown progress dialog is tracked in one shared, synchronized list of weak
 * references, so dismiss() can close all of them at once. setUIController must run before prepare,
 * because the callbacks read both the context and the controller.
 */
package de.brilaro.cewe.applib.core.ui.views.future;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import de.brilaro.android.core.app2.service.ServiceAndroidCrashUI;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.error.ErrorBroadcast;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.dialogs.ViewErrorInternet;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.IssueAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.project.ProjectCheckLog;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.CWInternetErrorCallback;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIKeyaccount;
import de.brilaro.cewe.xtci.XTCIServerData;
import de.brilaro.cewe.xtci.internal.XTCIImpl;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.io.TimeoutException;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.lang.OutOfMemoryRuntimeException;
import de.brilaro.core.mbus.MessageBusFactory;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Err;
import std.Function;
import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.services.Services;

public class DefaultFutureManager<UICtrl extends UIController<?>> implements FutureManager {
    /**
     * Posts and removes the delayed progress runnable, and supplies the context; it stays null
     * until setUIController is called.
     */
    private UICtrl            mController;
    private Context           mContext;
    /**
     * The one pending show-progress runnable, shared by every callback this manager creates;
     * attaching a new future removes whatever runnable is still waiting.
     */
    private Runnable          mRunShowDlg;
    /**
     * Weak references, so this list never keeps a dialog alive on its own; each access
     * synchronizes on the list itself because the show runnable and closeDlg may run on different
     * threads.
     */
    private List<WeakReference<Dialog>> mDialogTrackingList = new ArrayList<>();
    private Logger mLogger = LoggerFactory.getLogger(getClass());

    public DefaultFutureManager() {
    }

    public DefaultFutureManager(UICtrl controller) {
        setUIController(controller);
    }

    /**
     * The controller must be non-null, since its context is read before it is stored.
     */
    public void setUIController(UICtrl controller) {
        mContext = controller.getContext();
        mController = controller;
    }

    @Override
    public <V> FutureEnvironmentBuilder<V> prepare(Future<V> future) {
        return new MyEnvironmentBuilder<V>(future, new FutureManagerCallback<V>() {
            private boolean                    mDoErrorHandling = true;
            private Dialog                     mDlgProgress;
            private FutureEnvironmentBuilder mBuilder;

            @Override
            public void onSuccess(V result) {
                // A finished future only removes its progress feedback; the result itself is left
                // to the builder's other consumers.
                closeDlg();
            }

            @Override
            public void onProgress(Object value) {
            }

            @Override
            public void onFailure(Throwable err) {
                // Logs the error, removes the progress dialog, then routes the error through
                // showExceptionDialog with the builder's retry and cancel tasks and no dismiss
                // listener; mBuilder is set only in onAttached, so that call must come first.
                if (mDoErrorHandling) {
                    mLogger.warn("got unhandled error", err);
                    closeDlg();
                    showExceptionDialog(mContext, err, mBuilder.getFutureFailedTryAgainTask(),
                            mBuilder.getFutureFailedCancelTask(), null);
                }

            }

            @Override
            public void onAttached(FutureEnvironmentBuilder<V> builder) {
                mBuilder = builder;

                mBuilder.backtrace();

                // The message is either a string resource id, resolved here, or already a String;
                // the cast below throws ClassCastException for any other type.
                Object message = builder.getMessageObject();
                if (message instanceof Integer) {
                    message = mContext.getResources().getString(((Integer) message).intValue());
                }

                DialogBuilderFactory.getInstance()
                                    .newDialogBuilderProgress(mContext)
                                    .setCancelable(builder.isCancelable());

                // Removing the earlier pending runnable means at most one delayed dialog waits at
                // a time, always the one for the most recently attached future.
                if (mRunShowDlg != null) {
                    mController.removeCallbacks(mRunShowDlg);
                }

                final String finalMessage = (String) message;
                // Builds the progress dialog from the builder's cancelable flag and future, shows
                // it, tracks it for dismiss(), and clears the pending field so closeDlg will not
                // remove a runnable that already ran.
                mRunShowDlg = () -> {
                    mDlgProgress = Dlg.showFuture(mContext,
                            Optional.some(finalMessage),
                            builder.isCancelable() ?
                                    ViewProgressTaskList.TaskType.CANCELABLE :
                                    ViewProgressTaskList.TaskType.NOT_CANCELABLE,
                            mBuilder.getFuture(),
                            !builder.hasProgress());

                    mDlgProgress.show();
                    synchronized (mDialogTrackingList) {
                        mDialogTrackingList.add(new WeakReference<>(mDlgProgress));
                    }
                    mRunShowDlg = null;
                };
                // Runs at once only with zero delay on the main looper's thread; otherwise it is
                // posted through the controller. For example, with a 500 ms delay a future that
                // ends after 200 ms reaches closeDlg first, which removes the runnable, so no
                // dialog ever appears.
                if (builder.getProgressDelay() == 0 && Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
                    mRunShowDlg.run();
                } else {
                    mController.postDelayed(mRunShowDlg, builder.getProgressDelay());
                }
            }

            @Override
            public void onCancelled(V result) {
                closeDlg();
            }

            @Override
            public void onErrorIntercepted(Throwable err) {
                mLogger.warn("got intercepted error", err);
                closeDlg();
            }

            // Dismisses this callback's dialog, drops its first tracked reference by identity, and
            // removes the shared pending runnable. That field is shared, so this removes whichever
            // runnable is pending, whichever future posted it.
            private void closeDlg() {
                if (mDlgProgress != null) {
                    mDlgProgress.dismiss();
                    synchronized (mDialogTrackingList) {
                        for (int i = 0; i < mDialogTrackingList.size(); i++) {
                            if (mDialogTrackingList.get(i).get() == mDlgProgress) {
                                mDialogTrackingList.remove(i);
                                break;
                            }
                        }
                    }
                    mDlgProgress = null;
                }
                if (mRunShowDlg != null) {
                    mController.removeCallbacks(mRunShowDlg);
                    mRunShowDlg = null;
                }

            }
        });
    }

    @Override
    public void dismiss() {

        if (mRunShowDlg != null) {
            mController.removeCallbacks(mRunShowDlg);
        }
        mRunShowDlg = null;

        synchronized (mDialogTrackingList) {
            for (WeakReference<Dialog> dialog : mDialogTrackingList) {
                Dialog d = dialog.get();
                if (d != null) {
                    d.dismiss();
                }
            }
            mDialogTrackingList.clear();
        }
    }

    public UIController getController() {
        return mController;
    }

    @NotInMain
    private static boolean isNetworkAvailable() {
        try {
            new XTCIImpl().getLoadBalancingServer(XTCIServerData.createTest(),
                    XTCIClientData.createTest(XTCIKeyaccount.DE_MC));
        } catch (XTCIException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static void showPermissions(Context context) {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" URI with this app's package name makes the settings screen open this
        // application's details page.
        i.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(i);
    }


    public static Dialog showExceptionDialog(Context context, Err<?> err, Runnable tryAgain, Runnable cancel,
                                             Dialog.ListenerOnDismiss cancelListener) {
        // Converts the Err into an exception and delegates to the throwable variant.
        return showExceptionDialog(context, err.asException(), tryAgain, cancel, cancelListener);
    }

    public static Dialog showExceptionDialog(Context context, Throwable e, Runnable tryAgain, Runnable cancel,
                                             Dialog.ListenerOnDismiss cancelListener) {
        // Defaults to allowing the crash report for errors that no other branch handles.
        return showExceptionDialog(context, true, e, tryAgain, cancel, cancelListener);
    }

    public static Dialog showExceptionDialog(Context context, boolean showCrashReportIfNeeded, Throwable e,
                                             Runnable tryAgain, Runnable cancel, Dialog.ListenerOnDismiss cancelListener) {
        // Every branch may need the controller for analytics, module restarts, logins or crash
        // reporting, so a missing controller fails fast.
        UIController controller = UIController.getInstance(context);
        if (controller == null) {
            throw new IllegalStateException("Controller can't be null here!");
        }

        // For error code -10012 the answer depends on a live network probe. This branch returns
        // null right away, and the dialog appears later on the main thread, so callers must accept
        // a null result.
        if (XTCIException.isException(e, -10012)) {
            //the network check runs off the main thread; the dialog is shown on the main thread
            Forked.fork(() -> {
                final boolean networkAvailable = isNetworkAvailable();
                main.runNow(() -> {
                    if (networkAvailable) {

                        // Reached only when the probe succeeded: a non-cancelable hint whose
                        // single button dismisses it and then runs cancel; the dismiss listener is
                        // attached after show.
                        DialogBuilderMessage dlgBuilder =
                                DialogBuilderFactory.getInstance().newDialogBuilderMessage(context);
                        dlgBuilder.setTitle(TextRes.from(R.string.message_title_hint));
                        dlgBuilder.setMessage(TextRes.from(R.string.message_ssl_error));
                        dlgBuilder.setCancelable(false);
                        dlgBuilder.addButton(TextRes.from(R.string.button_okay), (OnClickListener) dialog -> {
                            dialog.dismiss();
                            if (cancel != null) cancel.run();
                        });
                        DialogMessage dlg = dlgBuilder.create().show();
                        dlg.setOnDismissListener(cancelListener);
                        // Publishes the error text on the standard broadcasting bus under "erb",
                        // as the other error dialogs in this class do before they appear.
                        MessageBusFactory.getStandardBroadcastingBus()
                                .publish("erb", ErrorBroadcast.class)
                                .onShowError(e.toString());
                    } else {
                        showInternetDialog(context, tryAgain, cancel, cancelListener, e);
                    }
                });
            });
            return null;
        } else if (XTCIException.isNetworkException(e) || Objects.traceContains(e, UnknownHostException.class)
                || Objects.traceContains(e, "java.net.ProtocolException")
                || Objects.traceContains(e, ConnectException.class)
                || Objects.traceContainsMessage(e, "BufferedInputStream is closed")
                || Objects.traceContainsMessage(e, "unexpected end of stream")
                || Objects.traceContains(e, SocketException.class)
                || Objects.traceContains(e, "java.net.SocketTimeoutException")
                || Objects.traceContains(e, "org.xml.sax.SAXParseException")
                || Objects.traceContains(e, SSLHandshakeException.class)
                || Objects.traceContains(e, SSLException.class)
                || (Objects.traceContains(e, TimeoutException.class) && Objects.traceContainsMessage(e, "XTCIImpl"))
                || (Objects.traceContains(e, java.util.concurrent.TimeoutException.class) && Objects.traceContainsMessage(e, "ImplClientEngineURLConnection"))
                || (Objects.traceContains(e, InterruptedIOException.class) && Objects.traceContainsMessage(e, "ImplClientEngineURLConnection"))
                ) {
            // Any of the causes tested above, found anywhere in the cause chain, gives the
            // internet dialog with retry. Some classes are matched by name, and the timeout and
            // interrupt cases count only when the trace also mentions the named implementation
            // class.
            return showInternetDialog(context, tryAgain, cancel, cancelListener, e);
        } else if (XTCIException.isException(e, 1005)) {
            // Error code 1005 shows the maintenance dialog, which offers retry and cancel when a
            // retry task exists.
            Dialog dlg = getDialogForMaintenance(context, tryAgain, e, cancel, cancelListener);
            return dlg.show();
        } else if (XTCIException.isException(e, 1)) {
            CWResources cewe = controller.getCEWE().getModule(CWMResources.class).getFactory();
            if (cewe != null) {
                try {
                    cewe.getServiceProvider().getKeyaccountName();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    //ignore
                }
            }
            // The only button restarts the modules before dismissing, and the cancel runnable is
            // never run in this branch; the caller's dismiss listener is attached once the dialog
            // is showing.
            DialogBuilderMessage builder = DialogBuilderFactory.getInstance().newDialogBuilderMessage(context)
                    .setTitle(TextRes.from(R.string.say_error));
            builder.setMessage(TextRes.from(R.string.error_partner_disabled));
            builder.addButton(TextRes.from(R.string.button_next), dialog -> {
                controller.restartModules();
                dialog.dismiss();
            });
            Dialog msg = builder.create().show();

            msg.setOnDismissListener(cancelListener);
            return msg;
        } else if (Lang.traceContains(e, OutOfMemoryRuntimeException.class, OutOfMemoryError.class)) {

            // Either out-of-memory type anywhere in the trace lands here; the single button runs
            // cancel first and then dismisses the dialog.
            MessageBusFactory.getStandardBroadcastingBus()
                    .publish("erb", ErrorBroadcast.class)
                    .onShowError(e.toString());

            DialogBuilderMessage builder = DialogBuilderFactory.getInstance().newDialogBuilderMessage(context)
                    .setTitle(TextRes.from(R.string.say_error));
            builder.setMessage(TextRes.from(R.string.out_of_memory));
            builder.addButton(TextRes.from(R.string.button_okay), dialog -> {
                if (cancel != null) {
                    cancel.run();
                }
                dialog.dismiss();
            });
            Dialog msg = builder.create().show();
            msg.setOnDismissListener(cancelListener);
            return msg;
        }

        // Everything not caught above is passed to Lang.matchTrace with handlers for three DSErr
        // types, plus a fallback that shows the crash report when allowed and otherwise runs
        // cancel and returns null.
        return Lang.matchTrace(e,
                Lang.unmatched(t -> getCrashDialogIfAllowed(context, showCrashReportIfNeeded, e, cancel, cancelListener)),
                Lang.is(DSErr.class, DSErr.DSErrType.ServiceUnavailable, err -> showServiceUnavailableDialog(context, tryAgain, cancel, cancelListener, e, err)),
                Lang.is(DSErr.class, DSErr.DSErrType.ResourceLocked, err -> {
                    LoggerFactory.getLogger(DefaultFutureManager.class).error("ResourceLocked!", e);
                    // A locked resource is logged as an error, and the locked-repository dialog is
                    // built and shown here.
                    return getDialogForLockedRepository(context, e, cancel, cancelListener, tryAgain).show();

                }),
                Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, err -> {

                    // The data-source id comes from the error's id when present, otherwise from
                    // its separate data-source id; if neither is present, the crash fallback is
                    // used instead.
                    String dsId = null;
                    if (err.getId().isPresent()) {
                        dsId = err.getId().get().getDataSourceId();
                    } else if (err.getDataSourceId().isPresent()) {
                        dsId = err.getDataSourceId().get();

                    }

                    if (dsId == null) {
                        return getCrashDialogIfAllowed(context, showCrashReportIfNeeded, e, cancel, cancelListener);
                    }

                    // Without a source matching that id there is nothing to log in to, so the
                    // crash fallback applies.
                    Optional<ISourceManager.ISource> source = SourceManager.get().guessSourceByDataSourceId(dsId);
                    if (!source.isPresent()) {
                        return getCrashDialogIfAllowed(context, showCrashReportIfNeeded, e, cancel, cancelListener);
                    }

                    // Logs in to the source on a background executor and returns null without a
                    // dialog. After a successful login the listener gets cancelled=false, after a
                    // failure cancelled=true, and in both cases the dialog argument is null.
                    Task.create(Exec.inBackground(), () -> {
                        Result<None, AsyncErr> result = source.get().login(controller).await();
                        if (result.isOk()) {
                            if (cancelListener != null) {
                                cancelListener.onDismiss(null, false);
                            }
                            return Result.none();
                        }
                        if (cancelListener != null) {
                            cancelListener.onDismiss(null, true);
                        }
                        return Result.err(result.getErr());
                    });
                    return null;

                })
        );
    }

    /**
     * The answer to an unavailable service: the internet dialog with retry.
     */
    public static Dialog showServiceUnavailableDialog(Context context, Runnable tryAgain, Runnable cancel,
                                                       Dialog.ListenerOnDismiss cancelListener, Throwable e, DSErr err) {
        // The DSErr is not consulted; the retry internet dialog covers every unavailable service
        // alike.
        return showInternetDialog(context, tryAgain, cancel, cancelListener, e);
    }

    /**
     * Without crash reporting the error ends silently: cancel runs and the caller receives null
     * rather than a dialog.
     */
    private static Dialog getCrashDialogIfAllowed(Context context, boolean showCrashReportIfNeeded, Throwable e,
                                                  Runnable cancel, Dialog.ListenerOnDismiss cancelListener) {
        if (showCrashReportIfNeeded) {
            return showCrashDialog(context, e, cancelListener);
        }
        if (cancel != null) {
            cancel.run();
        }
        return null;
    }

    /**
     * Returns an unshown, non-cancelable dialog. With a retry task its button dismisses and
     * retries, otherwise it just dismisses. Cancel runs only when the dismiss reports cancelled,
     * and the caller's listener is then told in every case.
     */
    public static Dialog getDialogForLockedRepository(Context context, Throwable e, Runnable cancel,
                                                      Dialog.ListenerOnDismiss cancelListener, Runnable tryAgain) {


        MessageBusFactory.getStandardBroadcastingBus()
                .publish("erb", ErrorBroadcast.class)
                .onShowError(e.toString());

        DialogBuilderMessage builder = DialogBuilderFactory.getInstance().newDialogBuilderMessage(context);
        builder.setMessage(TextRes.from(R.string.repository_locked));
        builder.setCancelable(false);

        if (tryAgain != null) {
            builder.addButton(TextRes.from(R.string.retry), (OnClickListener) dialog -> {
                dialog.dismiss();
                tryAgain.run();
            });

        } else {
            builder.addButton(TextRes.from(R.string.button_okay), (OnClickListener) dialog -> {
                dialog.dismiss();
            });
        }
        Dialog msg = builder.create();
        msg.setOnDismissListener((dialog, cancelled) -> {
            if (cancelled && cancel != null) {
                cancel.run();
            }
            if (cancelListener != null) {
                cancelListener.onDismiss(dialog, cancelled);
            }
        });
        return msg;
    }


    private static Dialog showInternetDialog(Context context, Runnable tryAgain, Runnable cancel,
                                             Dialog.ListenerOnDismiss cancelListener, Throwable e) {

        // The variant used here has no button leading back to the start screen.
        Dialog dlg = getDialogErrorInternet(context, tryAgain, cancel, e, cancelListener, false);

        return dlg.show();
    }

    /**
     * Hands the throwable to the crash UI service once and tells the listener, on the main thread
     * and with cancelled=false, when that submission finishes.
     */
    private static Dialog showCrashDialog(Context context, Throwable t, Dialog.ListenerOnDismiss listener) {
        Services.runOnce(UIController.getInstance(context), ServiceAndroidCrashUI.class,
                ui -> ui.submit(
                        context,
                        Thread.currentThread(),
                        t)
                        .whenDone(Exec.inMain(), err -> {
                            if (listener != null) {
                                listener.onDismiss(null, false);
                            }
                            return err;

                        }));
        // A placeholder takes the place of a real dialog: dismiss and setOnDismissListener do
        // nothing and isShowing is always true, so a listener set on it later never fires; notice
        // comes only from the whenDone above.
        return new Dialog() {
            @Override
            public Dialog dismiss() {
                // can't dismiss this one at all
                return this;
            }

            @Override
            public boolean isShowing() {
                return true;
            }

            @Override
            public void setOnDismissListener(ListenerOnDismiss listener) {
                // nothing to do
            }

            @Override
            public Dialog show() {
                return this;
            }
        };
    }

    public static Dialog getDialogForMaintenance(Context context, Throwable t, Runnable tryAgain) {
        // Shortcut with neither a cancel task nor a dismiss listener.
        return getDialogForMaintenance(context, tryAgain, t, null, null);
    }

    public static Dialog getDialogForMaintenance(Context context, Runnable tryAgain, Throwable t, Runnable cancel, Dialog.ListenerOnDismiss cancelListener) {
        // Builds an unshown, non-cancelable dialog and records a NETWORK_UNKNOWNSERVICE issue
        // event each time it is built, whether or not it is shown.
        MessageBusFactory.getStandardBroadcastingBus()
                .publish("erb", ErrorBroadcast.class)
                .onShowError(t.toString());

        DialogBuilderMessage builder = DialogBuilderFactory.getInstance().newDialogBuilderMessage(context);
        builder.setTitle(TextRes.from(R.string.error_noservers_title));
        builder.setMessage(TextRes.from(R.string.error_noservers_generic));
        builder.setCancelable(false);

        // With a retry task the user gets retry and cancel buttons, and the cancel button runs
        // cancel itself; without one, a single okay button only dismisses.
        if (tryAgain != null) {
            builder.addButton(TextRes.from(R.string.retry), (OnClickListener) dialog -> {
                dialog.dismiss();
                tryAgain.run();
            });
            builder.addButtonCancel(dialog -> {
                dialog.dismiss();
                if (cancel != null) {
                    cancel.run();
                }
            });
        } else {
            builder.addButton(TextRes.from(R.string.button_okay), (OnClickListener) dialog -> {
                dialog.dismiss();
            });
        }

        CWMAnalytics cwmAnalytics = UIController.getInstance(context).getCEWE().getModule(CWMAnalytics.class);
        cwmAnalytics.getAnalytics().eventIssue(IssueAction.NETWORK_UNKNOWNSERVICE);
        Dialog msg = builder.create();

        // Cancel runs only for a dismiss flagged as cancelled; the caller's listener is forwarded
        // every dismiss.
        msg.setOnDismissListener((dialog, cancelled) -> {
            if (cancelled && cancel != null) {
                cancel.run();
            }
            if (cancelListener != null) {
                cancelListener.onDismiss(dialog, cancelled);
            }
        });
        return msg;

    }

    public static Dialog getDialogErrorInternet(Context context, Runnable tryAgain, Runnable cancel,
                                                Throwable e, Dialog.ListenerOnDismiss cancelListener, boolean withHome) {

        // The controller serves both the error view's callback and the home and settings buttons;
        // this variant does not check it for null.
        UIController controller = UIController.getInstance(context);

        MessageBusFactory.getStandardBroadcastingBus()
                .publish("erb", ErrorBroadcast.class)
                .onShowError(e.toString());

        DialogBuilderContent builder = DialogBuilderFactory.getInstance().newDialogBuilderContent(context);
        builder.setTitle(TextRes.from(R.string.error_nointernet_title));
        // The content view gets the throwable, a default source name provider and a callback bound
        // to the controller, so it can show details that fit the error.
        builder.setContent(new ViewErrorInternet(context, e, Optional.some(new DefaultSourceNameProvider()),
                Optional.some(new CWInternetErrorCallback(controller))));

        // Cancelable, so closing it without a button reaches the dismiss listener below, which
        // runs cancel when the dismiss is flagged as cancelled.
        builder.setCancelable(true);

        if (withHome) {
            // Present only when withHome is true; it dismisses and then sends the user back to the
            // start screen.
            builder.addButton(TextRes.from(R.string.tostartscreen), (OnClickListener) dialog -> {
                dialog.dismiss();
                controller.goBackToHome();
            });
        }

        builder.addButton(TextRes.from(R.string.button_opensettings), (OnClickListener) dialog -> {

            // Opening settings clears the project check log and leaves the dialog open, so the
            // user can still retry after returning.
            ProjectCheckLog.getInstance().clear();

            controller.openNetworkSettings();

        });

        if (tryAgain != null) {
            builder.addButton(TextRes.from(R.string.retry), (OnClickListener) dialog -> {
                dialog.dismiss();
                tryAgain.run();
            });
        }
        Dialog msg = builder.create();
        msg.setOnDismissListener((dialog, cancelled) -> {
            if (cancelled && cancel != null) {
                cancel.run();
            }
            if (cancelListener != null) {
                cancelListener.onDismiss(dialog, cancelled);
            }
        });
        return msg;

    }

    /**
     * Creates the dialog for a disabled client. Closing it resets the application, so the setup process gets initiated (again)
     *
     * @param context The context for this operation
     * @return Returns the dialog
     */
    public static Dialog getDialogClientDisabled(Context context) {
        // Publishes a null error and returns an unshown dialog that cannot be cancelled, so its
        // close button is the only way out.
        UIController controller = UIController.getInstance(context);
        MessageBusFactory.getStandardBroadcastingBus()
                .publish("erb", ErrorBroadcast.class)
                .onShowError(null);

        DialogBuilderMessage builder = DialogBuilderFactory.getInstance().newDialogBuilderMessage(context);
        builder.setTitle(TextRes.from(R.string.say_error));
        builder.setMessage(TextRes.from(R.string.error_partner_unavailable));
        builder.setCancelable(false);

        builder.addButton(TextRes.from(R.string.button_close), (OnClickListener) dialog -> {
            // Clears the setup-complete flag and commits the configuration before resetting the
            // application; a failed commit is rethrown unchecked, and the reset and dismiss are
            // then skipped.
            controller.getCEWE().getModule(CWMSetup.class)
                    .getConfiguration().setSetupComplete(false);
            try {
                controller.getCEWE().getModule(CWMConfiguration.class).commit();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            controller.resetApplication();
            dialog.dismiss();

        });
        Dialog dialog = builder.create();
        return dialog;
    }

    public static Dialog getDialogNotEnoughSpace(Context context, long required, Runnable close, Runnable tryAgain) {

        MessageBusFactory.getStandardBroadcastingBus()
                .publish("erb", ErrorBroadcast.class)
                .onShowError(null);

        DialogBuilderMessage builder = DialogBuilderFactory.getInstance().newDialogBuilderMessage(context);
        builder.setTitle(TextRes.from(R.string.message_title_hint));

        // Rounds the required bytes up to decimal megabytes, at least one. For example, 1,500,000
        // gives 1.5 and shows 2; 0 gives 0 and shows 1; 3,000,000 shows exactly 3.
        long megabyte = Math.max((long) Math.ceil(required / 1000.0 / 1000.0), 1);
        builder.setMessage(context.getString(R.string.not_enough_space_free_at_least_x, Long.toString(megabyte)));

        // Retry appears only when a task is given; close always appears and runs its optional task
        // after dismissing, and the dialog cannot be cancelled any other way.
        if (tryAgain != null) {
            builder.addButton(TextRes.from(R.string.retry), new OnClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                    tryAgain.run();
                }
            });

        }
        builder.addButton(TextRes.from(R.string.button_close), new OnClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
                if (close != null) {
                    close.run();
                }
            }
        });
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * The prefix becomes the title, and the message is the generic exception text whatever e
     * holds.
     */
    public static Dialog getDialogRetryAgain(final Context context, String prefix, Runnable close, Runnable tryAgain, Throwable e) {

        MessageBusFactory.getStandardBroadcastingBus()
                .publish("erb", ErrorBroadcast.class)
                .onShowError(null);

        DialogBuilderMessage builder = DialogBuilderFactory.getInstance().newDialogBuilderMessage(context);
        builder.setTitle(prefix);
        builder.setMessage(context.getString(R.string.libwdy1_CrashHandler_exception_occured));

        if (tryAgain != null) {
            builder.addButton(TextRes.from(R.string.retry), new OnClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                    tryAgain.run();
                }
            });

        }

        // The report button submits the throwable to the crash UI service once and leaves the
        // dialog open; it is added only when an error was given.
        if (e != null) {
            final Throwable finalEx = e;
            builder.addButton(TextRes.from(R.string.report_error), new OnClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    Services.runOnce(UIController.getInstance(context), ServiceAndroidCrashUI.class,
                            ui -> ui.submit(context, Thread.currentThread(), finalEx));
                }
            });
        }

        builder.addButton(TextRes.from(R.string.button_close), new OnClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
                if (close != null) {
                    close.run();
                }
            }
        });
        builder.setCancelable(false);
        return builder.create();
    }

    public static String getLocalizedMessage(Context context, XTCIException e) {
        // Maps the listed error codes to localized texts; any other code gives an empty string, so
        // callers need to check for that and supply their own text.
        switch (e.getErrorcode()) {
            case -10002:
                return context.getString(R.string.libcewe_error_unkownhost);

            case -10000:
                return context.getString(R.string.libcewe_error_termsnotloadable);

            case -10004:
                return context.getString(R.string.libcewe_error_networkunreachable);

            case 2:
                return context.getString(R.string.libcewe_error_xtci_2);

            case 5:
                return context.getString(R.string.libcewe_error_xtci_5);

            case 14:
                return context.getString(R.string.libcewe_error_xtci_14);

            case 68:
                return context.getString(R.string.libcewe_error_xtci_68);

            case 70:
                return context.getString(R.string.libcewe_error_xtci_70);

            case 72:
                return context.getString(R.string.libcewe_error_xtci_72);

            case 74:
                return context.getString(R.string.libcewe_error_xtci_74);

            case 75:
                return context.getString(R.string.libcewe_error_xtci_75);

            case 76:
                return context.getString(R.string.libcewe_error_xtci_76);

            case 80:
                return context.getString(R.string.libcewe1_error_xtci_80);

            case 81:
                return context.getString(R.string.libcewe1_error_xtci_81);

            case 95:
                return context.getString(R.string.libcewe_error_xtci_95);

            case 1002:
                return context.getString(R.string.libcewe_error_xtci_1002);

            case 1000:
                return context.getString(R.string.libcewe_error_xtci_1000);

            default:
                return "";
        }
    }

    /**
     * A non-static inner class, so each builder holds its manager; it only makes the protected
     * base constructor reachable from prepare.
     */
    private class MyEnvironmentBuilder<V> extends FutureEnvironmentBuilder<V> {
        protected MyEnvironmentBuilder(Future<V> future, FutureManagerCallback<V> callback) {
            super(future, callback);
        }

    }

    /**
     * Holds the arguments captured for showExceptionDialog and hands them, with the DSErr given to
     * apply, to the static helper showServiceUnavailableDialog.
     */
    public static final class ServiceUnavailableHandler implements Function {
        /**
         * These final fields hold every argument that showServiceUnavailableDialog needs except
         * the DSErr, which arrives later through apply.
         */
        private final Context context;
        private final Runnable retryTask;
        private final Runnable cancelTask;
        private final Dialog.ListenerOnDismiss dismissListener;
        private final Throwable error;

        public ServiceUnavailableHandler(final Context context, final Runnable retryTask, final Runnable cancelTask, final Dialog.ListenerOnDismiss dismissListener, final Throwable error) {
            this.context = context;
            this.retryTask = retryTask;
            this.cancelTask = cancelTask;
            this.dismissListener = dismissListener;
            this.error = error;
        }

        @Override
        public final Object apply(final Object o) {
            // The argument is cast to DSErr, so passing any other type throws ClassCastException.
            return DefaultFutureManager.showServiceUnavailableDialog(this.context, this.retryTask, this.cancelTask, this.dismissListener, this.error, (DSErr) o);
        }
    }

}
