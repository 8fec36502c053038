/*
 * Builds and shows dialogs through DialogBuilderFactory: plain message dialogs, error dialogs, and
 * one shared progress dialog for running tasks and futures. Most error overloads follow the same
 * steps. They log a debug stack trace marking where the dialog was requested, print the error,
 * publish its text on the standard broadcasting bus under "erb", and then build and show an error
 * dialog. Where they accept source-name or internet-error optionals that yield null, they first
 * put the static defaults in their place. showTask and showFuture register work in the
 * TaskListener singleton, which holds one progress dialog per context. When none exists yet, they
 * create it and add a row for every pending future and task. The static defaults are read at call
 * time, so their setters should run before errors are shown.
 */
package de.brilaro.android.core.ui.dialogs;

import android.content.Context;
import android.view.Gravity;

import androidx.annotation.Nullable;

import de.brilaro.android.core.R;
import de.brilaro.android.core.error.ErrorBroadcast;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.DefaultDialogTaskProgress;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.TaskListener;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.lang.Pair;
import de.brilaro.core.mbus.MessageBusFactory;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.LoggerFactory;

import std.Err;
import std.Function;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.concurrent.TaskWithProgress;

/**
 * Simplified wrapper for {@link DialogBuilderFactory}
 */
public class Dlg {
	private Dialog mDialog;
	/**
	 * Default filled in by the error overloads whenever the caller's optional yields null from
	 * asNullable. The catch-all overload uses it unconditionally.
	 */
	private static ISourceNameProvider sDefaultSourceNameProvider;
	/**
	 * Default internet-error callback. Only overloads that take an IInternetErrorCallback
	 * optional, plus the catch-all overload, pass it to the builder.
	 */
	private static IInternetErrorCallback sDefaultInternetErrorCallback;

	private Dlg(final Dialog dialog) {
		mDialog = dialog;
	}

	/**
	 * show is a very simple message dialog showing only an information text
	 *
	 * @param text  the text to show
	 */
	public static DialogMessage showMessage(final Context context, final int text) {
		// The null title still resolves to the TextRes,TextRes overload, because the third
		// argument is a TextRes and int cannot take null.
		return showMessage(context, null, TextRes.from(text));
	}

	/**
	 * show is a very simple message dialog showing only an information text
	 *
	 * @param text  the text to show
	 */
	public static DialogMessage showMessage(final Context context, final String text) {
		return showMessage(context, null, TextRes.from(text));
	}

	/**
	 * show is a very simple message dialog showing only an information text
	 *
	 * @param text  the text to show
	 */
	public static DialogMessage showMessage(final Context context, final TextRes text) {
		return showMessage(context, null, text);
	}

	public static DialogMessage showMessage(final Context context, final int title, final int text) {

		// Each call gets a fresh message builder, and show returns the resulting DialogMessage to
		// the caller.
		return buildMessage(context).createMessageDialog(TextRes.from(title), TextRes.from(text)).show();
	}

	public static DialogMessage showMessage(final Context context, final String title, final String text) {
		return buildMessage(context).createMessageDialog(TextRes.from(title), TextRes.from(text)).show();
	}

	public static DialogMessage showMessage(final Context context, final TextRes title, final TextRes text) {
		return buildMessage(context).createMessageDialog(title, text).show();
	}

	/**
	 * Records the current call stack in the debug log so the place that requested an error dialog
	 * can be found later. The exception never leaves this method.
	 */
	protected static void printStackTrace() {
		// A local class gives the logged exception a recognisable name in the stack trace.
		class DialogShownAtException extends Exception { }
		try {
			throw new DialogShownAtException();
		} catch (DialogShownAtException e) {
			LoggerFactory.getLogger(Dlg.class).debug("Dialog shown here", e);
		}
	}

	public static Dialog fixShowError(final Context context,
									  Err<?> error,
									  Optional<ISourceNameProvider> sourceNameProvider) {
		printStackTrace();
		error.print();
		// A caller can pass either an empty optional or one wrapping null to get the static
		// default. If the default is unset, the null is simply wrapped again.
		if (sourceNameProvider.asNullable() == null) {
			sourceNameProvider = Optional.some(sDefaultSourceNameProvider);
		}
		// Listeners on the bus hear the error text before the dialog is built, so they are
		// notified even if building or showing fails afterwards.
		MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(error.toString());
		return DialogBuilderFactory.getInstance().newDialogBuilderError(context).setError(error).setSourceNameProvider(sourceNameProvider).create().show();
	}

	public static Dialog fixShowError(final Context context,
									  Err<?> error,
									  Optional<ISourceNameProvider> sourceNameProvider,
									  Optional<IInternetErrorCallback> internetErrorCallback) {
		printStackTrace();
		error.print();
		// Here the publish comes before the defaults are substituted; the order has no effect on
		// the dialog, since neither step reads the other's result.
		MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(error.toString());
		if (sourceNameProvider.asNullable() == null) {
			sourceNameProvider = Optional.some(sDefaultSourceNameProvider);
		}
		if (internetErrorCallback.asNullable() == null) {
			internetErrorCallback = Optional.some(sDefaultInternetErrorCallback);
		}
		return DialogBuilderFactory.getInstance().newDialogBuilderError(context).setError(error).setSourceNameProvider(sourceNameProvider).setInternetErrorCallback(internetErrorCallback).create().show();
	}

	public static Dialog fixShowError(final Context context,
									  Throwable throwable,
									  Optional<ISourceNameProvider> sourceNameProvider) {
		printStackTrace();
		throwable.printStackTrace();
		// For throwables, the published text is throwable.toString(), i.e. class name plus
		// message, not the full stack trace.
		MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(throwable.toString());
		if (sourceNameProvider.asNullable() == null) {
			sourceNameProvider = Optional.some(sDefaultSourceNameProvider);
		}
		return DialogBuilderFactory.getInstance().newDialogBuilderError(context).setThrowable(throwable).setSourceNameProvider(sourceNameProvider).create().show();
	}

	public static Dialog fixShowError(final Context context,
									  Throwable throwable,
									  Optional<ISourceNameProvider> sourceNameProvider,
									  Optional<IInternetErrorCallback> internetErrorCallback) {
		printStackTrace();
		throwable.printStackTrace();
		MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(throwable.toString());
		if (sourceNameProvider.asNullable() == null) {
			sourceNameProvider = Optional.some(sDefaultSourceNameProvider);
		}
		if (internetErrorCallback.asNullable() == null) {
			internetErrorCallback = Optional.some(sDefaultInternetErrorCallback);
		}
		return DialogBuilderFactory.getInstance().newDialogBuilderError(context).setThrowable(throwable).setSourceNameProvider(sourceNameProvider).setInternetErrorCallback(internetErrorCallback).create().show();
	}

	public static void setDefaultSourceNameProvider(ISourceNameProvider sourceNameProvider) {
		Dlg.sDefaultSourceNameProvider = sourceNameProvider;
	}

	public static void setDefaultInternetErrorCallback(IInternetErrorCallback internetErrorCallback) {
		Dlg.sDefaultInternetErrorCallback = internetErrorCallback;
	}

	/**
	 * Catch-all variant: it always uses both static defaults and links retry and close, so close
	 * runs only if the user did not retry. create may return null here, and then nothing is shown
	 * and null is returned.
	 */
	@Nullable
	public static Dialog fixShowError(final Context context,
									  boolean enableCatchAll,
									  Throwable throwable,
									  Runnable retry,
									  Runnable close) {
		printStackTrace();
		throwable.printStackTrace();
		MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(throwable.toString());
		// An AtomicBoolean serves as a mutable flag that both lambdas can capture. Example: the
		// user taps retry, the flag becomes true and retry runs; when the close callback fires
		// afterwards it skips close. If the user only closes, the flag stays false and close runs.
		AtomicBoolean retryHappened = new AtomicBoolean(false);
		Dialog dialog = DialogBuilderFactory.getInstance()
				.newDialogBuilderError(context)
				.setThrowable(throwable)
				.setSourceNameProvider(Optional.some(sDefaultSourceNameProvider))
				.setInternetErrorCallback(Optional.some(sDefaultInternetErrorCallback))
				.setRetry(() -> {
					retryHappened.set(true);
					retry.run();
				})
				.setEnableCatchAll(enableCatchAll)
				.setClose((e) -> {
					// close may be null and is then ignored; retry is called without a null check.
					if (!retryHappened.get() && close != null) {
						close.run();
					}
				}).create();
		if (dialog != null) {
			dialog.show();
		}
		return dialog;
	}

	public static Dialog fixShowError(final Context context,
									  TextRes text,
									  Err<?> error,
									  Optional<ISourceNameProvider> sourceNameProvider) {
		printStackTrace();
		error.print();
		MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(error.toString());
		if (sourceNameProvider.asNullable() == null) {
			sourceNameProvider = Optional.some(sDefaultSourceNameProvider);
		}
		// The TextRes message is set alongside the error, so the dialog carries caller text as
		// well as the error details.
		return DialogBuilderFactory.getInstance().newDialogBuilderError(context).setMessage(text).setError(error).setSourceNameProvider(sourceNameProvider).create().show();
	}

	public static Dialog fixShowError(final Context context,
									  String text,
									  Err<?> error,
									  Optional<ISourceNameProvider> sourceNameProvider) {
		printStackTrace();
		error.print();
		MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(error.toString());
		if (sourceNameProvider.asNullable() == null) {
			sourceNameProvider = Optional.some(sDefaultSourceNameProvider);
		}
		return DialogBuilderFactory.getInstance().newDialogBuilderError(context).setMessage(TextRes.from(text)).setError(error).setSourceNameProvider(sourceNameProvider).create().show();
	}

	public static Dialog fixShowError(final Context context,
									  Err<?> error,
									  Runnable retry,
									  DialogBuilderError.RunClose closeWithError,
									  Optional<ISourceNameProvider> sourceNameProvider) {
		printStackTrace();
		error.print();
		MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(error.toString());
		if (sourceNameProvider.asNullable() == null) {
			sourceNameProvider = Optional.some(sDefaultSourceNameProvider);
		}
		// Unlike the catch-all overload, retry and close are handed straight to the builder with
		// no flag between them, so what happens to close after a retry depends on the builder
		// alone.
		return DialogBuilderFactory.getInstance().newDialogBuilderError(context).setError(error).setRetry(retry).setClose(closeWithError).setSourceNameProvider(sourceNameProvider).create().show();
	}

	public static Dialog fixShowError(final Context context,
									  Err<?> error,
									  Runnable retry,
									  DialogBuilderError.RunClose closeWithError,
									  Optional<ISourceNameProvider> sourceNameProvider,
									  Optional<IInternetErrorCallback> internetErrorCallback) {
		printStackTrace();

		error.print();
		MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(error.toString());
		if (sourceNameProvider.asNullable() == null) {
			sourceNameProvider = Optional.some(sDefaultSourceNameProvider);
		}
		if (internetErrorCallback.asNullable() == null) {
			internetErrorCallback = Optional.some(sDefaultInternetErrorCallback);
		}
		return DialogBuilderFactory.getInstance().newDialogBuilderError(context).setError(error).setRetry(retry).setClose(closeWithError).setSourceNameProvider(sourceNameProvider).setInternetErrorCallback(internetErrorCallback).create().show();
	}

	public static Dialog fixShowError(final Context context,
									  String text,
									  Err<?> error,
									  Runnable retry,
									  DialogBuilderError.RunClose closeWithError,
									  Optional<ISourceNameProvider> sourceNameProvider) {
		printStackTrace();
		error.print();
		MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(error.toString());
		if (sourceNameProvider.asNullable() == null) {
			sourceNameProvider = Optional.some(sDefaultSourceNameProvider);
		}
		// Same as the text-and-error overload but with retry and close handlers. No internet-error
		// callback is set on this path.
		return DialogBuilderFactory.getInstance().newDialogBuilderError(context).setMessage(TextRes.from(text)).setError(error).setSourceNameProvider(sourceNameProvider).setRetry(retry).setClose(closeWithError).create().show();
	}

	public static Dialog showTaskWithProgress(Context context,
											  Optional<String> name,
											  ViewProgressTaskList.TaskType type,
											  TaskWithProgress<?, Float> taskWithProgress) {
		// Pure delegation: showTask detects TaskWithProgress with instanceof and picks a progress
		// row for it.
		return showTask(context, name, type, taskWithProgress);
	}

	public static Dialog showTask(Context context,
								  Optional<String> name,
								  ViewProgressTaskList.TaskType type,
								  final Task<?> task) {

		int i = 1;
		TaskListener taskListener = TaskListener.getInstance();
		// The task is registered before the list is read, so tasks already contains it.
		taskListener.addTask(Pair.of(name, task));
		List<Pair<Optional<String>, Task<?>>> tasks = taskListener.getTasks();

		// TaskListener keeps one progress dialog per context; if one exists, the new task is
		// appended to it instead of opening a second dialog.
		DialogTaskProgress dlg = taskListener.getDialogInstance(context);
		if (dlg != null) {
			LoggerFactory.getLogger(Dlg.class).info("### use existing dialog instance");

			final DialogTaskProgress dialogInstance = taskListener.getDialogInstance(context);

			ViewProgressTaskList vptl = dialogInstance.getCurrentView();

			// Because tasks already includes the new task, the row number is one past the list
			// size. Example: with one earlier task the list holds 2 entries and the new row is
			// numbered 3.
			int iFinal = tasks.size() + 1;
			if (task instanceof TaskWithProgress) {
				vptl.addTaskWithProgress(name, iFinal, type, (TaskWithProgress<?, Float>) task);
			} else {
				vptl.addTask(name, iFinal, type, task);
			}

			// On completion, the entry is removed on the main thread using a new pair with the
			// same name and task. logErr logs a failure of the chained result rather than dropping
			// it.
			task.whenDone(Exec.inMain(), (r) -> {
				taskListener.removeTask(Pair.of(name, task));
				return Result.none();
			}).logErr();


			// A reused dialog may be hidden, so it is shown again only when needed, avoiding a
			// second show call on a visible dialog.
			if (!dialogInstance.isShowing()) {
				dialogInstance.show();
			}
			return dialogInstance;
		}


		LoggerFactory.getLogger(Dlg.class).info("### create dialog instance");

		ViewProgressTaskList vptl = new ViewProgressTaskList(context);
		DialogBuilderContent dlgBuilder = DialogBuilderFactory.getInstance().newDialogBuilderContent(context);
		// The width weight is 0.6 on smartphone screens and 0.4 otherwise. The dialog cannot be
		// cancelled, so it stays until its work finishes.
		dlgBuilder.setSizeSpec(DialogBuilderContent.SizeSpecDlg.weightWidth(UIProperties.IsScreenSmarphone() ? 0.6f : 0.4f));
		dlgBuilder.setCancelable(false);
		dlgBuilder.setContent(vptl, Gravity.FILL);
		dlgBuilder.setTitle(TextRes.from(R.string.libwdy_pleasewait));
		DialogContent dc = dlgBuilder.create();
		dlg = new DefaultDialogTaskProgress(dc, vptl);
		// Registering before rows are added means calls made while this dialog is open take the
		// reuse path above.
		taskListener.addDialogInstance(context, dlg);

		// Gives the list view a reference back to its dialog.
		vptl.setParentDialog(dlg);


		// Pending futures are listed first, numbered from 1, and tasks continue the count.
		// Example: two futures and one task give rows 1, 2 and 3.
		List<Pair<Optional<String>, Future>> futures = taskListener.getFutures();
		i = 1;
		for (final Pair<Optional<String>, Future> pair : futures) {
			Future<?> future = pair.getSecond();
			if (future instanceof ListenableProgressFuture) {
				vptl.addTaskWithProgress(pair.getFirst(), i, type, (ListenableProgressFuture<?, Float>) future, false);
			} else {
				// Every registered future that is not a progress future must be a
				// ListenableFuture, or this cast (and the one below) throws ClassCastException.
				vptl.addTask(pair.getFirst(), i, type, (ListenableFuture<?>) future);
			}
			((ListenableFuture) future).addCallback(new PostFutureCallback() {
				@Override
				public void onFinished() {
					super.onFinished();
					taskListener.removeFuture(pair);
				}
			});
			i++;
		}

		// This loop also covers the task passed to this call, since it was added to the list
		// earlier.
		for (final Pair<Optional<String>, Task<?>> pair : tasks) {
			Task<?> task1 = pair.getSecond();

			if (task1 instanceof TaskWithProgress) {
				vptl.addTaskWithProgress(pair.getFirst(), i, type, ((TaskWithProgress<?, Float>) task1));
			} else {
				vptl.addTask(pair.getFirst(), i, type, task1);
			}

			task1.whenDone(Exec.inMain(), (r) -> {
				taskListener.removeTask(pair);
				return Result.none();
			}).logErr();

			i++;
		}

		// show returns the shown Dialog, which is the value handed back to the caller.
		return dlg.show();
	}


	public static Dialog showFuture(Context context,
									Optional<String> name,
									ViewProgressTaskList.TaskType type,
									final ListenableFuture<?> future,
									boolean withProgressDialog) {

		int i = 1;
		TaskListener taskListener = TaskListener.getInstance();
		// The future is registered first, so the futures list read next already contains it.
		taskListener.addFuture(Pair.of(name, future));
		List<Pair<Optional<String>, Future>> futures = taskListener.getFutures();

		DialogTaskProgress dlg = taskListener.getDialogInstance(context);
		if (dlg != null) {
			LoggerFactory.getLogger(Dlg.class).info("### use existing dialog instance");

			final DialogTaskProgress dialogInstance = taskListener.getDialogInstance(context);

			ViewProgressTaskList vptl = dialogInstance.getCurrentView();

			// The row number is one past the futures count, which already includes the new future.
			// Example: with one earlier future the row is numbered 3.
			int iFinal = futures.size() + 1;
			// On this path a progress row is used only when withProgressDialog is false and the
			// future reports progress. The creation loop below gives every progress future a
			// progress row and passes the flag through.
			if (!withProgressDialog && future instanceof ListenableProgressFuture) {
				vptl.addTaskWithProgress(name, iFinal, type, (ListenableProgressFuture<?, Float>) future, withProgressDialog);
			} else {
				vptl.addTask(name, iFinal, type, (ListenableFuture<?>) future);
			}

			((ListenableFuture) future).addCallback(new PostFutureCallback() {
				@Override
				public void onFinished() {
					super.onFinished();
					taskListener.removeFuture(Pair.of(name, future));
				}
			});

			// The reused dialog is returned as is; this path does not call show on it.
			return dialogInstance;
		}


		LoggerFactory.getLogger(Dlg.class).info("### create dialog instance");

		ViewProgressTaskList vptl = new ViewProgressTaskList(context);
		DialogBuilderContent dlgBuilder = DialogBuilderFactory.getInstance().newDialogBuilderContent(context);
		dlgBuilder.setSizeSpec(DialogBuilderContent.SizeSpecDlg.weightWidth(UIProperties.IsScreenSmarphone() ? 0.6f : 0.4f));
		dlgBuilder.setCancelable(false);
		dlgBuilder.setContent(vptl, Gravity.FILL);
		dlgBuilder.setTitle(TextRes.from(R.string.libwdy_pleasewait));
		DialogContent dc = dlgBuilder.create();

		dlg = new DefaultDialogTaskProgress(dc, vptl);
		taskListener.addDialogInstance(context, dlg);

		vptl.setParentDialog(dlg);


		i = 1;
		for (final Pair<Optional<String>, Future> pair : futures) {
			Future<?> future1 = pair.getSecond();
			if (future1 instanceof ListenableProgressFuture) {
				// withProgressDialog is forwarded to each progress row.
				vptl.addTaskWithProgress(pair.getFirst(), i, type, (ListenableProgressFuture<?, Float>) future1, withProgressDialog);
			} else {
				vptl.addTask(pair.getFirst(), i, type, (ListenableFuture<?>) future1);
			}
			((ListenableFuture) future1).addCallback(new PostFutureCallback() {
				@Override
				public void onFinished() {
					super.onFinished();
					taskListener.removeFuture(pair);
				}
			});
			i++;
		}

		// Tasks are read after futures, so their rows are numbered after all futures.
		List<Pair<Optional<String>, Task<?>>> tasks = taskListener.getTasks();
		for (final Pair<Optional<String>, Task<?>> pair : tasks) {
			Task<?> task = pair.getSecond();

			if (task instanceof TaskWithProgress) {
				vptl.addTaskWithProgress(pair.getFirst(), i, type, ((TaskWithProgress<?, Float>) task));
			} else {
				vptl.addTask(pair.getFirst(), i, type, task);
			}

			// Each task removes itself from TaskListener on the main thread when done.
			task.whenDone(Exec.inMain(), (r) -> {
				taskListener.removeTask(pair);
				return Result.none();
			}).logErr();

			i++;
		}

		return dlg.show();
	}

	/**
	 * Use this builder to create a DialogMessage lazy
	 */
	public static DialogBuilderMessage buildMessage(final Context context) {
		// Returns a fresh builder each time; nothing is shown until the caller creates and shows
		// the dialog.
		return DialogBuilderFactory.getInstance().newDialogBuilderMessage(context);
	}

	/**
	 * Use this builder to create a DialogContent lazy
	 */
	public static DialogBuilderContent buildContent(final Context context) {
		return DialogBuilderFactory.getInstance().newDialogBuilderContent(context);
	}


	/**
	 * Use this builder to create an array dialog lazy
	 */
	public static <Type> DialogBuilderArray buildArray(final Context context) {
		// The builder is obtained from the factory singleton like the others.
		return DialogBuilderFactory.getInstance().newDialogBuilderArray(context);
	}

	/**
	 * Use this builder to create a number dialog lazy
	 */
	public static DialogBuilderNumber buildNumber(final Context context) {
		// Returns a new number-dialog builder from the factory singleton.
		return DialogBuilderFactory.getInstance().newDialogBuilderNumber(context);
	}


}
