/*
 * Shows an Android progress dialog for each job that the base factory reports as started, keyed by
 * the job's future, and keeps that dialog in step with the job's message options. onNotifyJobStart
 * builds the dialog and registers listeners that copy each option property onto the dialog through
 * the handler. It then posts show. Progress notifications write into the options' progress
 * property, which flows back to the dialog through those listeners. Success, failure and cancel
 * notifications post a removal of the dialog from the shared map followed by a dismiss, and
 * dismissing a cancelable dialog cancels its future. Failures that are not IOExceptions also open
 * a non-cancelable alert with the error text.
 */
package de.brilaro.android.core.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.brilaro.core.beans.property.AssignedListenerManaged;
import de.brilaro.core.beans.property.AssignedListenerPost;
import de.brilaro.core.beans.property.ObservableValue;
import de.brilaro.core.concurrent.AbsFutureMessageFactory;
import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.IFutureMessageFactory;
import de.brilaro.core.concurrent.IHandler;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.lang.DestroyableContext;
import de.brilaro.core.lang.DestroyableContextImplementation;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.log.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

@Deprecated
public class FutureMessageFactoryAndroid extends AbsFutureMessageFactory<IFutureMessageFactory.BasicMessageOptions>
{
	/**
	 * Used to build both the progress dialogs and the failure alert.
	 */
	private Context									mContext;

	/**
	 * Holds a mapping between the started operation (mapped to a {@link Future}) to the presented
	 * ProgressDialog.
	 */
	private Map<Future<?>, ProgressDialogDestroyable>	mDialogs	= Collections.synchronizedMap(new HashMap<Future<?>, ProgressDialogDestroyable>());

	public FutureMessageFactoryAndroid(Context context)
	{
		super();
		mContext = context;
	}

	/**
	 * The handler goes to the base class; every dialog update and dismissal in this class is
	 * posted through getHandler().
	 */
	public FutureMessageFactoryAndroid(Context context, IHandler handler)
	{
		super(handler);
		mContext = context;
	}

	/**
	 * Note: the context is privately hold and should not be messed with
	 */
	public Context getContext()
	{
		return mContext;
	}

	/**
	 * This destroyable allows to cleanly bind the handler runnables to the dialogs destruction
	 */
	private static class ProgressDialogDestroyable extends ProgressDialog implements DestroyableContext
	{
		/**
		 * Collects what is registered through track, such as the property listeners that
		 * onNotifyJobStart attaches with this dialog as their owner.
		 */
		private DestroyableContextImplementation	mContext	= new DestroyableContextImplementation();

		public ProgressDialogDestroyable(Context context)
		{
			super(context);
		}

		@Override
		public void destroy() throws Exception
		{
			mContext.destroy();
		}

		@Override
		public boolean isDestroyed()
		{
			return mContext.isDestroyed();
		}

		@Override
		public void track(Destroyable destroyable)
		{
			mContext.track(destroyable);
		}

		@Override
		public void finalize() throws Throwable
		{
			super.finalize();
		}

		@Override
		public void dismiss()
		{
			// Destroys the tracked objects before the platform dismiss, so they are released
			// however the dialog closes: by dismissDialog, by the user, or by a cancel.
			Objects.destroy(mContext, true);
			super.dismiss();
		}

		@Override
		public void setProgress(int value)
		{
			super.setProgress(value);
			// Logs every progress write together with the current maximum.
			Log.d(getClass(), value + " " + getMax());
		}
	}

	@Override
	protected void onNotifyJobStart(IFutureMessageFactory.BasicMessageOptions options, final ListenableFuture<?> future)
	{
		// A missing options object is replaced by defaults, because every listener and the dismiss
		// handler below read its properties.
		if (options == null)
		{
			// provide default
			options = new IFutureMessageFactory.BasicMessageOptions();
		}

		// Only the constructor runs on the calling thread; setting the initial properties and
		// calling show are posted to the handler.
		final ProgressDialogDestroyable pd = new ProgressDialogDestroyable(getContext());
		// A final copy is needed because the parameter is reassigned above, so the anonymous
		// classes cannot capture it.
		final IFutureMessageFactory.BasicMessageOptions mOpts = options;
		getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				// set initial properties
				pd.setMax(mOpts.propertyMaximum().getValue());
				pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			}
		});
		// Registered synchronously, so a dismissDialog posted later for the same future finds this
		// dialog.
		mDialogs.put(future, pd);
		// have a all bidirectional coupling between dialog and options

		AssignedListenerManaged.addListener(pd, options.propertyMaximum(), true, new AssignedListenerPost<Integer>(
				getHandler())
		{
			@Override
			public void postAssigned(ObservableValue<? extends Integer> property, Integer oldValue, Integer newValue)
			{
				pd.setMax(newValue);
				Log.d(getClass(), "new max " + newValue);
			}
		});
		AssignedListenerManaged.addListener(pd, options.propertyCanceable(), true,
				new AssignedListenerPost<Boolean>(getHandler())
				{
					@Override
					public void postAssigned(ObservableValue<? extends Boolean> property, Boolean oldValue,
							Boolean newValue)
					{
						pd.setCancelable(newValue);
					}
				});
		AssignedListenerManaged.addListener(pd, options.propertyIndeterminate(), true,
				new AssignedListenerPost<Boolean>(getHandler())
				{
					@Override
					public void postAssigned(ObservableValue<? extends Boolean> property, Boolean oldValue,
							Boolean newValue)
					{
						pd.setIndeterminate(newValue);
					}
				});
		AssignedListenerManaged.addListener(pd, options.propertyMessage(), true,
				new AssignedListenerPost<String>(getHandler())
				{

					@Override
					public void postAssigned(ObservableValue<? extends String> property, String oldValue, String newValue)
					{
						pd.setMessage(newValue);

					}
				});

		AssignedListenerManaged.addListener(pd, options.propertyProgress(), true,
				new AssignedListenerPost<Float>(getHandler())
				{
					@Override
					public void postAssigned(ObservableValue<? extends Float> property, Float oldValue, Float newValue)
					{
						// The maximum is read at update time, so a changed maximum rescales later
						// updates. With max 100, a value of 0.456 gives 45, 1.3 is clamped to 100,
						// and -0.2 to 0.
						int sum = mOpts.propertyMaximum().getValue();
						int prg = Math.min(sum, Math.max(0, (int) (sum * newValue)));
						pd.setProgress(prg);
					}
				});
		AssignedListenerManaged.addListener(pd, options.propertyTitle(), true,
				new AssignedListenerPost<String>(getHandler())
				{

					@Override
					public void postAssigned(ObservableValue<? extends String> property, String oldValue, String newValue)
					{
						pd.setTitle(newValue);
					}
				});
		// setup the bidirectional connection
		pd.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			// Left empty because a dialog cancel also dismisses it, and the onDismiss listener
			// decides whether the future is cancelled.
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// do not cancel, because onDismiss will handle that
			}
		});

		pd.setOnDismissListener(new DialogInterface.OnDismissListener()
		{

			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// The cancelable flag is read when the dialog closes, not when it was shown. This
				// listener also runs when dismissDialog closes the dialog after the job has ended.
				boolean canceable = mOpts.propertyCanceable().getValue();
				if (canceable)
				{
					boolean mayInterrupt = mOpts.interruptWhenCancel();
					future.cancel(mayInterrupt);
				}
				// Clears the map entry on any dismissal, so a later dismissDialog for the same
				// future gets null and does nothing.
				mDialogs.remove(future);
			}
		});
		// we are done, lets go
		getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				// Posted last, after the runnable that sets the maximum and the style, and after
				// all listeners are registered.
				pd.show();
			}
		});

	}

	@Override
	protected void onNotifyJobStart(IFutureMessageFactory.BasicMessageOptions options, ListenableProgressFuture<?, ?> future)
	{
		// Progress-capable futures get the same dialog; the cast selects the other overload.
		onNotifyJobStart(options, (ListenableFuture<?>) future);
	}

	@Override
	protected void onNotifyJobProgress(IFutureMessageFactory.BasicMessageOptions options, ListenableProgressFuture<?, ?> future, Object value)
	{
		// Values that are not FutureProgress are ignored. The property listener from
		// onNotifyJobStart converts the fraction and updates the dialog on the handler.
		if (value instanceof FutureProgress)
		{
			FutureProgress progress = (FutureProgress) value;
			options.propertyProgress().setValue(progress.getProgress());
		}
	}

	@Override
	protected void onNotifyJobFailed(IFutureMessageFactory.BasicMessageOptions options, ListenableFuture<?> future, Throwable t)
	{
		// The progress dialog is dismissed for every failure, before the cause is classified.
		dismissDialog(future);
		t.printStackTrace();
		// simple remarks that the connection broke: may be a network failure, so no real error markup
		if (t instanceof FileNotFoundException)
		{
			Log.w(getClass(), "file not found, server not reachable");
			return;
		}
		if (t instanceof SocketException)
		{
			Log.w(getClass(), "download connection problem");
			return;
		}
		if (t instanceof IOException)
		{
			Log.w(getClass(), "any other io exception while downloading");
			return;
		}

		// The alert is built and shown on the thread that delivered the failure, not through the
		// handler.
		AlertDialog d = new AlertDialog.Builder(getContext()).create();
		d.setCancelable(false);
		d.setMessage("Failed to execute Task. Reason\n:" + t.toString());
		d.setButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		d.show();
	}

	@Override
	protected void onNotifyJobCanceled(IFutureMessageFactory.BasicMessageOptions options, ListenableFuture<?> future, Object value)
	{
		dismissDialog(future);
	}

	@Override
	protected void onNotifyJobSuccess(IFutureMessageFactory.BasicMessageOptions options, ListenableFuture<?> future, Object value)
	{
		dismissDialog(future);
	}

	private void dismissDialog(final ListenableFuture<?> future)
	{
		getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				// The lookup and removal run on the handler after anything posted earlier, such as
				// show. A null means the dialog was already dismissed and removed by onDismiss.
				ProgressDialogDestroyable pd = mDialogs.remove(future);
				if (pd != null)
				{
					pd.dismiss();
				}

			}
		});

	}

}
