package de.brilaro.android.core.ui.dialogs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import de.brilaro.android.core.R;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.Method;

import io.SocketErr;

import std.Lang;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;

public class ViewErrorInternet extends LinearLayout
{
	 /**
	  * The single row every check writes its outcome into, always from the main-thread handler.
	  */
	 private ViewCheckLine mViewCheckStatus;

	 /**
	  * Null when the constructor got an empty Optional, so every use checks for null; its methods
	  * are called from code inside the background tasks.
	  */
	 private IInternetErrorCallback mCallback;
	 /**
	  * When null, getServiceName shows the raw data source id instead of a provider name.
	  */
	 private ISourceNameProvider mSourceNameProvider;

	 public ViewErrorInternet(Context context, Throwable err, Optional<ISourceNameProvider> sourceNameProvider, Optional<IInternetErrorCallback> callback)
	 {
	    super(context);

	    setOrientation(LinearLayout.VERTICAL);
	    setGravity(Gravity.CENTER);
	    if (sourceNameProvider.isPresent()) {
	    	mSourceNameProvider = sourceNameProvider.get();
	    }

	    if (callback.isPresent()) {
	    	mCallback = callback.get();
	    }
	    
	    mViewCheckStatus = new ViewCheckLine(context);
	    // This placeholder stays if checkService ends with an error Result, since that path only
	    // changes the icon.
	    mViewCheckStatus.setStatusLineText(R.string.error_nointernet_problem_is_determined);
	    addView(mViewCheckStatus);

	    determineError(err,context);
	 }

	 private void determineError(Throwable err, Context context) {
	 	// Each step receives the rest of the chain as a Runnable and runs it only when its own
	 	// test finds nothing. With airplane mode on, the network, ping and service checks never
	 	// run and only the airplane-mode message shows.
	 	checkAirplaneMode(
				context,
				() -> checkNetwork(
						context,
						() -> checkInternet(
								() -> checkService(err, context)
						)
				)
		);
	}

	/**
	 * A horizontal row holding a 40dp spinner, a 40dp icon that starts hidden, and the status
	 * text, which is kept between 250dp and 400dp wide.
	 */
	private class ViewCheckLine extends LinearLayout {

		 private TextView mStatusLine;
		 private ImageView mStatusIcon;
		 private ViewPleaseWait mViewPleaseWait;

		 public ViewCheckLine(Context ctx)
		 {
		        super(ctx);

		        setOrientation(HORIZONTAL);
		        setGravity(Gravity.TOP);

		        mStatusLine = new TextView(ctx);
		        mStatusLine.setMinimumWidth(UIProperties.dipToPix(250));
		        mStatusLine.setMaxWidth(UIProperties.dipToPix(400));

		        mViewPleaseWait = new ViewPleaseWait(ctx,UIProperties.dipToPix(40),UIProperties.dipToPix(40),14);
		        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		        lp.setMargins(UIProperties.GetMargin(), UIProperties.GetMargin(), UIProperties.dipToPix(10), UIProperties.GetMargin());
		        addView(mViewPleaseWait, lp);


		        mStatusIcon = new ImageView(ctx);
		        lp = new LayoutParams(UIProperties.dipToPix(40),UIProperties.dipToPix(40));
		        lp.setMargins(0, 0, UIProperties.dipToPix(10), 0);
		        addView(mStatusIcon, lp);

		        addView(mStatusLine, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		        mStatusIcon.setVisibility(View.GONE);

		 }

		 public void setStatusLineText(String text) {
			 mStatusLine.setText(text);
		 }

		 public void setStatusLineText(int resource) {
			 mStatusLine.setText(resource);
		 }

		 /**
		  * Puts the row in its finished state: the spinner leaves the layout and the icon takes
		  * its place.
		  */
		 public void setStatusIcon(int resource) {
			 mViewPleaseWait.setVisibility(View.GONE);
			 mStatusIcon.setImageResource(resource);
			 mStatusIcon.setVisibility(View.VISIBLE);
			 invalidate();
		 }

	 }

	 private Result<HTTPResponse<String>, HTTPErr> getPingToGoogleResult() {
		HTTPRequestBuilder httpRequestBuilder = new HTTPRequestBuilder();
		httpRequestBuilder.setURL("http://www.google.com")
						  .setMethod(Method.GET);

		return HTTPRequestBuilder.asText(httpRequestBuilder.prepare());
	}

	private boolean isConnectedToNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		// A network that is still connecting counts as connected, so this is false only with no
		// active network or one that is neither connected nor connecting.
		return activeNetwork != null &&
               activeNetwork.isConnectedOrConnecting();
	}

	private static boolean isAirplaneModeOn(Context context) {
		// Falls back to 0, meaning off, when the setting cannot be read; any nonzero value means
		// on.
		return Settings.System.getInt(context.getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	private void checkService(Throwable ex, Context context)
	{
		// Runs only after the device checks found nothing, and labels the original error. An
		// UnknownHost SocketErr is reported as an internet problem, and a ChannelError or
		// ServiceUnavailable DSErr as a service outage naming the data source. Any other error
		// gets the generic message. Each handler yields a Pair of message text and drawable
		// resource.
		Task.create(Exec.inBackground(), () -> Lang.matchTrace(ex,
				Lang.unmatched(err -> {
					if (mCallback!=null) {
						mCallback.onUnspecificError();
					}
					return Result.ok(new Pair<>(context.getString(R.string.error_nointernet_generic),R.drawable.ic_check_black));
				}),
				Lang.is(SocketErr.class, SocketErr.SocketErrType.UnknownHost, err -> {
					if (mCallback!=null) {
						mCallback.onInternetError();
					}
					return Result.ok(new Pair<>(context.getString(R.string.libcewe_error_unkownhost), R.drawable.ic_signal_cellular_connected_no_internet_4_bar_black));
				}),
				Lang.is(DSErr.class, DSErr.DSErrType.ChannelError, err -> {
					if (mCallback!=null) {
						mCallback.onServiceError(getDatasourceId(err));
					}
					return Result.ok(new Pair<>(getServiceName(context, err), R.drawable.ic_cloud_off_black));
				}),
				Lang.is(DSErr.class, DSErr.DSErrType.ServiceUnavailable, err -> {
					if (mCallback!=null) {
						mCallback.onServiceError(getDatasourceId(err));
					}
					return Result.ok(new Pair<>(getServiceName(context, err), R.drawable.ic_cloud_off_black));
				})
		)).whenDone(Exec.inMain(), err -> {
			// On an error Result the placeholder text stays and only the grey check icon is shown.
			if(err.isOk()) {
					mViewCheckStatus.setStatusLineText(err.get().first);
					mViewCheckStatus.setStatusIcon(err.get().second);
			} else {
				mViewCheckStatus.setStatusIcon(R.drawable.ic_check_grey);
			}
			return err;
		});
	}

	private String getDatasourceId(DSErr err) {
		// Returns null rather than an empty Optional, so onServiceError can receive null when the
		// error names no data source.
		return err.getDataSourceId().isPresent() ? err.getDataSourceId().get() : null;
	}

	@NonNull
	private String getServiceName(Context context, DSErr err) {
		// All three cases fill the same format string. With an id and a provider it uses the
		// provider's name for that id; with an id but no provider, the id itself; with no id, the
		// undetermined-service text.
		return err.getDataSourceId().isPresent()
				? mSourceNameProvider != null
					? context.getString(R.string.error_nointernet_problem_is_service, mSourceNameProvider.getSourceName(context,err.getDataSourceId().get()))
					: context.getString(R.string.error_nointernet_problem_is_service, err.getDataSourceId().get())
			    : context.getString(R.string.error_nointernet_problem_is_service, context.getString(R.string.error_nointernet_undetermined_service));
	}

	private void checkInternet(Runnable nextSteps)
	{
		Task.create(Exec.inBackground(), () ->
		{
			Result<HTTPResponse<String>, HTTPErr> result = getPingToGoogleResult();
			// Only an Io-type HTTP error counts as missing internet. A successful response or any
			// other error type lets the chain go on to checkService.
			if (result.hasErr() && result.getErr().getType() == HTTPErr.HTTPErrType.Io)
			{
				if (mCallback!=null) {
					mCallback.onInternetError();
				}
				return Result.ok(R.string.error_nointernet);
			}
			// NoData only signals the main-thread handler to run the next step; its content is
			// never displayed.
			return Result.err(new DSErr(DSErr.DSErrType.NoData));
		}).whenDone(Exec.inMain(), result ->
		{
			if (result.isOk())
			{
				mViewCheckStatus.setStatusLineText(result.get());
				mViewCheckStatus.setStatusIcon(R.drawable.ic_signal_cellular_connected_no_internet_4_bar_black);
			}
			else
			{
				if (nextSteps!=null) {
					nextSteps.run();
				}
			}
			return result;
		});
	}



	private void checkNetwork(Context context, Runnable nextSteps)
	{
		Task.create(Exec.inBackground(), () ->
		{
			if (!isConnectedToNetwork(context))
			{
				if (mCallback!=null) {
					mCallback.onNetworkError();
				}
				return Result.ok(R.string.error_nointernet_problem_is_network);
			}
			return Result.err(new DSErr(DSErr.DSErrType.NoData));
		}).whenDone(Exec.inMain(), result ->
		{
			if (result.isOk())
			{
				mViewCheckStatus.setStatusLineText(result.get());
				mViewCheckStatus.setStatusIcon(R.drawable.ic_signal_wifi_off_black);
			}
			else
			{
				if (nextSteps!=null) {
					nextSteps.run();
				}
			}
			return result;
		});
	}

	private void checkAirplaneMode(Context context, Runnable nextSteps)
	{
		Task.create(Exec.inBackground(), () ->
		{
			if (isAirplaneModeOn(context))
			{
				if (mCallback!=null) {
					mCallback.onFlightModeError();
				}
				return Result.ok(R.string.error_nointernet_problem_is_airplane_mode);
			}
			return Result.err(new DSErr(DSErr.DSErrType.NoData));
		}).whenDone(Exec.inMain(), result ->
		{
			if (result.isOk())
			{
				mViewCheckStatus.setStatusLineText(result.get());
				mViewCheckStatus.setStatusIcon(R.drawable.ic_airplanemode_active_black);
			}
			else
			{
				if (nextSteps!=null) {
					nextSteps.run();
				}
			}
			return result;
		});
	}
}
