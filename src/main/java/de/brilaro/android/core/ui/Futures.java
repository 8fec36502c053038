/*
 * Delivers a ListenableFuture's outcome to a TaskCallback, with the work split between the thread
 * that completes the future and a UI thread. createTaskControl wraps a future in PostTaskControl,
 * which calls success directly and then posts onSuccess and onFinished to the main looper.
 * Failures take one of two routes: cancellations go to onCanceled, and everything else goes to
 * onFailure, onFinished and handleFailure. PostCallbackDialog follows the same path through an
 * IHandler while also showing a dialog from a DialogFactory. It dismisses that dialog on any
 * outcome and shows an exception dialog for unhandled failures when the ViewOptions allow it.
 */
package de.brilaro.android.core.ui;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.FutureProgressCallback;
import de.brilaro.core.concurrent.IHandler;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableFutureTask;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.log.Log;

import java.util.concurrent.CancellationException;

public class Futures
{
	/**
	 * Each notification reads the callback when it runs, so until setTaskCallback is called no
	 * TaskCallback receives anything.
	 */
	public static <E> TaskControl<E> createTaskControl(ListenableFuture<E> future)
	{
		PostTaskControl<E> control = new PostTaskControl<E>(future);
		future.addCallback(control);
		return control;
	}

	/**
	 * Implemented by PostTaskControl and PostCallbackDialog; the TaskCallback can be set or
	 * replaced at any time.
	 */
	public static interface TaskControl<E>
	{
		/**
		 * Call delivered on the main thread
		 * 
		 * @param callback
		 */
		void setTaskCallback(TaskCallback<E> callback);

		/**
		 * Cancels the task immideately, you may not be call even if the task has not yet invoked its callback.
		 */
		void cancel();
	}

	public static interface DialogControl
	{
		void dismiss();

		void show();
	}

	public static interface DialogControlMessage extends DialogControl
	{
		void setMessage(String message);
	}

	/**
	 * The float progress comes straight from FutureProgress.getProgress in PostCallbackDialog.
	 */
	public static interface DialogControlProgress extends DialogControl
	{
		void setProgress(float progress);

		void setCancelable(boolean cancelable);

		void setOnCancelListener(DialogInterface.OnCancelListener listener);

		void setTitle(String title);

		void setMessage(String message);

		boolean supportsProgress();
	}

	/**
	 * interruptWhenRunning and handleErrors default to true. The no-argument form is indeterminate
	 * and non-cancelable, while the message forms default to cancelable unless told otherwise.
	 */
	public static class ViewOptions
	{
		private boolean	interruptWhenRunning	= true;
		private boolean	handleErrors			= true;

		public ViewOptions()
		{
			this.cancelable = false;
			this.indeterminate = true;
		}

		/**
		 * Only the resource id is stored; message stays null, and that is the value
		 * PostCallbackDialog passes to setMessage.
		 */
		public ViewOptions(int messageResId)
		{
			this.title = null;
			this.messageResource = messageResId;
			this.indeterminate = true;
			this.cancelable = true;
		}

		public ViewOptions(int messageResId, boolean cancelable)
		{
			this.title = null;
			this.messageResource = messageResId;
			this.indeterminate = true;
			this.cancelable = cancelable;
		}

		public ViewOptions(String message)
		{
			this.title = null;
			this.message = message;
			this.indeterminate = true;
			this.cancelable = true;
		}

		public ViewOptions(String message, boolean cancelable)
		{
			this.title = null;
			this.message = message;
			this.indeterminate = true;
			this.cancelable = cancelable;
		}

		public ViewOptions(String title, String message, boolean indeterminate, boolean cancelable)
		{
			this.title = title;
			this.message = message;
			this.indeterminate = indeterminate;
			this.cancelable = cancelable;
		}

		private String	title;
		private Integer	messageResource;
		private String	message;
		private boolean	indeterminate;
		private boolean	cancelable;

		public Integer getMessageResource()
		{
			return messageResource;
		}

		public String getTitle()
		{
			return title;
		}

		public void setTitle(String title)
		{
			this.title = title;
		}

		public String getMessage()
		{
			return message;
		}

		public void setMessage(String message)
		{
			this.message = message;
		}

		public boolean isIndeterminate()
		{
			return indeterminate;
		}

		public void setIndeterminate(boolean indeterminate)
		{
			this.indeterminate = indeterminate;
		}

		public boolean isCancelable()
		{
			return cancelable;
		}

		public void setCancelable(boolean cancelable)
		{
			this.cancelable = cancelable;
		}

		public boolean isInterruptWhenRunning()
		{
			return interruptWhenRunning;
		}

		public void setInterruptWhenRunning(boolean interruptWhenRunning)
		{
			this.interruptWhenRunning = interruptWhenRunning;
		}

		public boolean isHandleErrors()
		{
			return handleErrors;
		}

		public void setHandleErrors(boolean handleErrors)
		{
			this.handleErrors = handleErrors;
		}
	}

	/**
	 * PostCallbackDialog calls these on its handler: a progress dialog for tasks that report
	 * progress, a wait dialog otherwise, and an exception dialog for unhandled failures.
	 */
	public interface DialogFactory
	{
		DialogControlProgress createWaitDialog();

		DialogControlProgress createProgressDialog();

		DialogControl createExceptionDialog(Throwable t);
	}

	/**
	 * All methods default to no-ops. On success the order is success on the completing thread,
	 * then onSuccess and onFinished posted. On failure it is onFailure, onFinished, then
	 * handleFailure. A cancellation gets only onCanceled, without onFinished.
	 */
	public static abstract class TaskCallback<E>
	{
		/**
		 * Call delivered on the
		 * main thread for this implementation
		 * 
		 * @param result
		 * @throws Exception
		 */
		public void onSuccess(E result) throws Exception
		{

		}

		/**
		 * Delivered on the caller thread which has started the task. E.g. a background thread.
		 * 
		 * @param result
		 * @throws Exception
		 */
		public void success(E result) throws Exception
		{

		}

		public void onCanceled()
		{

		}

		public void onFinished()
		{

		}

		/**
		 * Delivered on the main thread for this implementation
		 * 
		 * @param t
		 */
		public void onFailure(Throwable t)
		{

		}

		/**
		 * Only PostCallbackDialog acts on the result: true suppresses its exception dialog.
		 */
		public boolean handleFailure(Throwable t)
		{
			return false;
		}
	}

	private static class PostTaskControl<E> implements TaskControl<E>, FutureCallback<E>
	{
		private ListenableFuture<E>	mFuture;
		/**
		 * Bound to the main looper at construction, so posted callbacks run on the UI thread
		 * whatever thread builds the control.
		 */
		private Handler				mHandler	= new Handler(Looper.getMainLooper());
		private TaskCallback<E>		mCallback;

		public PostTaskControl(ListenableFuture<E> future)
		{
			this.mFuture = future;
		}

		@Override
		public void cancel()
		{
			// Always requests interruption of a running task.
			mFuture.cancel(true);
		}

		@Override
		public void onSuccess(final E result)
		{
			if (mCallback != null)
			{
				try
				{
					// An exception from success switches to the failure path and skips onSuccess
					// and onFinished.
					mCallback.success(result);
				} catch (Exception e)
				{
					onFailure(e);
					return;
				}
			}
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (mCallback != null)
					{
						try
						{
							mCallback.onSuccess(result);
							mCallback.onFinished();
						} catch (Exception e)
						{
							// An exception from onSuccess or onFinished goes through onFailure.
							// That posts a second message, in which onFailure and then onFinished
							// run; onFinished can therefore run twice if it was the one that
							// threw.
							onFailure(e);
						}
					}
				}
			});

		}

		@Override
		public void onFailure(final Throwable t)
		{
			t.printStackTrace();
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The exact class is compared, so subclasses of CancellationException are
					// reported as failures, not as cancellations.
					if (t != null && t.getClass() == CancellationException.class)
					{
						if (mCallback != null)
						{
							mCallback.onCanceled();
						}
					} else
					{
						Log.e(getClass(), t);
						if (mCallback != null)
						{
							mCallback.onFailure(t);
						}
						if (mCallback != null)
						{
							mCallback.onFinished();
						}

						if (mCallback != null && mCallback.handleFailure(t))
						{
							return;
						}

					}
				}
			});
		}

		@Override
		public void setTaskCallback(TaskCallback<E> callback)
		{
			this.mCallback = callback;
		}
	}

	/**
	 * The constructor only posts setup. Registering itself as the future's callback happens at the
	 * end of that setup, so mDialog is already set and shown when completion callbacks arrive.
	 */
	public static class PostCallbackDialog<E> implements FutureCallback<E>, TaskControl<E>
	{

		private ListenableFuture<E>			mFuture;
		private TaskCallback<E>				mCallback;
		private DialogControlProgress		mDialog;
		private DialogFactory				mFactory;
		private ViewOptions					mOptions;
		private IHandler	mHandler;

		public PostCallbackDialog(final IHandler handler, final DialogFactory factory,
				final ListenableFuture<E> future, ViewOptions opts)
		{
			this.mFactory = factory;
			if (future == null)
			{
				// A null future is rejected before anything is posted.
				throw new NullPointerException();
			}
			this.mFuture = future;
			this.mOptions = opts;
			this.mHandler = handler;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// A progress dialog is used only for a ListenableFutureTask whose hasProgress
					// is true; any other future gets a wait dialog.
					if (mFuture instanceof ListenableFutureTask<?, ?>
							&& ((ListenableFutureTask<?, ?>) mFuture).hasProgress())
					{
						mDialog = mFactory.createProgressDialog();
						ListenableProgressFuture<?,?> progressFuture = (ListenableProgressFuture<?,?>) mFuture;
						progressFuture.addCallback(new FutureProgressCallback<Object, Object>()
						{
							
							@Override
							public void onSuccess(Object result)
							{
								
							}
							
							@Override
							public void onProgressUpdate(Object progress)
							{
								if (progress instanceof FutureProgress)
								{
									FutureProgress val = (FutureProgress) progress;
									// Called on whatever thread delivers progress, not posted
									// through mHandler.
									mDialog.setProgress(val.getProgress());
								}
							}
							
							@Override
							public void onFailure(Throwable t)
							{
								
							}
						});
						
					} else
					{
						mDialog = mFactory.createWaitDialog();
					}

					mDialog.setCancelable(mOptions.cancelable);
					mDialog.setTitle(mOptions.title);
					mDialog.setMessage(mOptions.message);
					// A cancel listener is attached only to cancelable dialogs. A user cancel then
					// cancels the future with the interruptWhenRunning setting.
					if (mOptions.cancelable)
					{
						mDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							
							@Override
							public void onCancel(DialogInterface dialog)
							{
								mFuture.cancel(mOptions.interruptWhenRunning);
							}
						});
					}
					mDialog.show();
					mFuture.addCallback(PostCallbackDialog.this);
				}
			});
		}

		@Override
		public void onSuccess(final E result)
		{
			if (mCallback != null)
			{
				try
				{
					mCallback.success(result);
				} catch (Exception e)
				{
					onFailure(e);
					return;
				}
			}
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (mCallback != null)
					{
						try
						{
							mCallback.onSuccess(result);
							mCallback.onFinished();
						} catch (Exception e)
						{
							onFailure(e);
						}
					}
					// Runs even when a callback threw, because the catch does not return;
					// onFailure then posts another dismiss.
					mDialog.dismiss();
				}
			});

		}

		@Override
		public void onFailure(final Throwable t)
		{
			// Cancellations are expected outcomes, so only real failures print a stack trace.
			if (t.getClass() != CancellationException.class)
			{
				t.printStackTrace();
			}
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					mDialog.dismiss();
					if (t != null && t.getClass() == CancellationException.class)
					{
						if (mCallback != null)
						{
							mCallback.onCanceled();
						}
					} else
					{
						Log.e(getClass(), t);
						if (mCallback != null)
						{
							mCallback.onFailure(t);
						}
						if (mCallback != null)
						{
							mCallback.onFinished();
						}

						if (mCallback != null)
						{
							if (mCallback.handleFailure(t))
							{
								return;
							}
						}

						// Reached only when no callback claimed the failure through handleFailure.
						if (mOptions.handleErrors)
						{
							mFactory.createExceptionDialog(t).show();
						}
					}
				}
			});
		}

		@Override
		public void setTaskCallback(TaskCallback<E> callback)
		{
			this.mCallback = callback;
		}

		@Override
		public void cancel()
		{
			// Uses the same interruption flag as a dialog cancel.
			mFuture.cancel(mOptions.interruptWhenRunning);
		}
	}

}
