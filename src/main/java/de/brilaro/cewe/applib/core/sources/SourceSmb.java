/*
 * Lets the user connect to an SMB/CIFS share by asking for host, user and password and passing
 * them to the data source's authentication abstraction. loginInternal runs off the main thread and
 * blocks on a future that the form dialog completes from the UI thread. If authentication is
 * denied or the resource is not found, it reopens the form with an error message and the previous
 * input. A search button in the form scans the /24 subnet of each local IPv4 address with a
 * 64-thread pool, probing each reachable address with an anonymous login. Each hostname it finds
 * is listed in a dialog and recorded in mHostSearchMap with its address, so login can turn a
 * picked hostname back into that address.
 */
package de.brilaro.cewe.applib.core.sources;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.android.sourcemanager.BaseViewSettings;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.net.UtilNetwork;
import de.brilaro.vfs.smb.ds.DataSourceSmb;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Err;
import std.None;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.AsyncErr;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSAuthenticationServer;
import std.datasource.abstractions.ds.DSLogout;

public class SourceSmb extends BaseSource<DataSourceSmb> {
	public static final String ID = "SourceSmb";
	/**
	 * Cleared at the start of each search, written by scan worker threads and read by the login
	 * thread, so every access synchronizes on the map itself.
	 */
	private Map<String, String> mHostSearchMap = new HashMap<>(); //mapped HostName -> IP

	public SourceSmb() {
		super("cifs", R.string.vfs_smb, R.drawable.vfs_smb);
	}

	@Override
	@NotInMain
	public Result<None, DSErr> loginInternal(ContextProvider contextProvider) {
		UIController victimContextProvider = (UIController) contextProvider;
		// Empty on the first round so the form starts blank; later rounds refill it with what the
		// user last typed.
		String user = "";
		String pwd = "";
		String host = "";
		DSErr lastError = null;
		while (true) {
			ViewCifsInfos infos;
			try {
				// get() blocks until a form button completes the future; an exception while
				// waiting ends the login with that error wrapped in a DSErr.
				infos = showDialog(victimContextProvider.getContext(), host, user, pwd, lastError).get();
			} catch (Exception e) {
				LoggerFactory.getLogger(getClass()).warn("failed to dialog", e);
				return Result.err(DSErr.auto(e));
			}
			// A null result means the Close button was pressed; it is reported as an Interrupted
			// async error rather than as an authentication failure.
			if (infos == null) {
				return Result.err(DSErr.auto(new Err.ErrException(new AsyncErr(AsyncErr.AsyncErrType.Interrupted), 0)));
			}

			user = infos.getUser();
			pwd = infos.getPwd();
			host = infos.getHost();

			String smbUrl;
			if (host != null) {
				synchronized (mHostSearchMap) {
					// Finds a hostname picked from the search list and gives the IP address the
					// scan recorded for it.
					smbUrl = mHostSearchMap.get(host);
				}

				// A host not found by the search is resolved here, and only an address without
				// ':' (IPv4) is taken; if none has one, smbUrl stays null and the typed host is
				// used as is.
				if (smbUrl == null) {
					try {
						final InetAddress[] allByName = InetAddress.getAllByName(host);
						for (InetAddress i : allByName) {
							String ip = i.getHostAddress();
							if (ip != null && !ip.contains(":")) {
								smbUrl = ip;
								break;
							}
						}
					} catch (UnknownHostException e) {
						smbUrl = host;
					}
				}
			} else {
				smbUrl = null;
			}
			// The lambda below needs effectively final copies of the loop variables.
			final String hostToUse = smbUrl;
			final String host2 = host;
			final String user2 = user;
			final String pwd2 = pwd;
			Result<None, DSErr> res = getDataSource().execute(DataSource.IsolationLevel.None, t -> {
				if (t.getAbstraction(DSAuthenticationServer.class).isOk()) {
					DSAuthenticationServer a = t.getAbstraction(DSAuthenticationServer.class).get();
					// The resolved address is preferred over the typed host. Empty user or
					// password fields are passed as null rather than as empty strings.
					Result<None, DSErr> ur = a.updateAuthentication(hostToUse == null ? host2 : hostToUse, user2.isEmpty() ? null : user2, pwd2.isEmpty() ? null : pwd2, true);
					if (ur.isOk()) {
						return Result.none();
					}
					return Result.err(ur.getErr());
				} else {
					return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, "Authentication-Method not implemented!"));
				}
			});
			if (res.isOk()) {
				return Result.none();
			}
			// AuthError calls authentication request again; otherwise return error
			if (res.getErr().getType() == DSErr.DSErrType.AuthenticationDenied || res.getErr().getType() == DSErr.DSErrType.ResourceNotFound) {
				// Kept so the next form shows a matching message; the loop then repeats with the
				// previous input.
				lastError = res.getErr();
			} else {
				return Result.err(res.getErr());
			}

		}
	}

	/**
	 * Builds the form on the UI thread through postIfNeeded and returns at once. OK completes the
	 * future with the form only when the host field is not blank; otherwise the dialog stays open
	 * and the future stays pending. Close completes it with null. The dialog is not cancelable, so
	 * it can only end through these buttons.
	 */
	private ListenableFuture<ViewCifsInfos> showDialog(Context context, String host, String user, String pwd, DSErr lastError) {
		final SettableFuture<ViewCifsInfos> future = SettableFuture.create();
		UIProperties.postIfNeeded(() -> {
			ViewCifsInfos infos = new ViewCifsInfos(context, host, user, pwd, lastError);
			Dlg.buildContent(context).setContent(infos).setTitle(TextRes.from(R.string.pb_cifs_dialog_title)).addButton(TextRes.from(R.string.button_close), (OnClickListener) dialog -> {
				dialog.dismiss();
				future.set(null);
			}).addButton(TextRes.from(R.string.button_okay), (OnClickListener) dialog -> {
				if (infos.getHost() != null && !infos.getHost().trim().isEmpty()) {
					dialog.dismiss();
					future.set(infos);
				}
			}).setCancelable(false).create().show();
		});
		return future;
	}

	/**
	 * Runs from the form's search button. It opens a list dialog, clears the previous hostname map
	 * and starts the background scan. Hostnames appear in the list as they are found, and
	 * dismissing the dialog cancels the scan.
	 */
	private void searchHosts(Context context, ViewCifsInfos viewCifsInfos) throws SocketException, ExecutionException {
		// Create the adapter that will hold the results of the search
		// use some anonymous inner classes to be able to override getView
		// (needed to make every item same width...)
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView, parent);
				// Forces each row to the full list width instead of the width of its text.
				tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

				return tv;
			}
		};

		// progress-bar shown as list footer while searching
		final ProgressBar progressBar = new ProgressBar(context);

		final ListView listView = new ListView(context);
		listView.addFooterView(progressBar); // create progress-item on list
		listView.setAdapter(adapter);

		// The list gets a fixed 300x200 dp box, and the frame keeps the same minimum size.
		int width = UIProperties.dipToPix(300);
		int height = UIProperties.dipToPix(200);
		final FrameLayout content = new FrameLayout(context);
		content.setMinimumWidth(UIProperties.dipToPix(300));
		content.setMinimumHeight(UIProperties.dipToPix(200));
		content.addView(listView, new FrameLayout.LayoutParams(width, height));
		final Dialog dialog = Dlg.buildContent(context).setTitle(R.string.pb_cifs_dialog_search_hosts)
				.setContent(content)
				.addButtonCancel(d -> d.dismiss())
				.setCancelable(false).create().show();
		listView.setOnItemClickListener((parent, view, position, id) -> {
			String hostName = (String) parent.getItemAtPosition(position);
			// The progress footer row carries no data, so a tap on it yields null and is ignored.
			if (hostName == null) {
				return;
			}

			// Writes the chosen hostname into the login form; loginInternal later maps it back to
			// its address through mHostSearchMap.
			viewCifsInfos.setHost(hostName);
			dialog.dismiss();
		});

		// clear previous search-history
		synchronized (mHostSearchMap) {
			mHostSearchMap.clear();
		}

		// start search
		final ListenableFuture<List<String>> finished = getHostAddressInBackgroud(adapter);
		finished.addCallback(new PostFutureCallback<List<String>>() {
			@Override
			protected void onCompleted(List<String> strings) {
				listView.removeFooterView(progressBar); // remove progress-item
				// When the scan finds nothing, a placeholder text is added so the list is not left
				// empty once the progress row is removed.
				if (strings.size() == 0) {
					adapter.add(context.getString(R.string.pb_cifs_dialog_no_hosts));
				}
			}
		});
		dialog.setOnDismissListener((d, canceled) -> {
			// Interrupts the background scan. Its wait loop in getHostAddress reacts by cancelling
			// every pending probe.
			finished.cancel(true);
		});
	}

	/**
	 * Gets all local addresses of all network interfaces (WLAN/LAN) and searches all addresses for a hosts
	 *
	 * @param adapter will be extend with every found host
	 * @return List of addresses for SMB-nodes
	 * @throws ExecutionException
	 * @throws SocketException
	 */
	private List<String> getHostAddress(ArrayAdapter<String> adapter) throws ExecutionException, SocketException {
		// create a pool with max 64 threads
		ExecutorService executor = Executors.newFixedThreadPool(64);

		// Collects the device's local addresses; IPv6 entries are filtered out in the loop below.
		List<String> addresses = UtilNetwork.getIPAddresses(true);

		ArrayList<Future<List<String>>> futures = new ArrayList<>();
		for (String ipAddressStr : addresses) {
			if (ipAddressStr.contains(":")) { // skip IPv6
				continue;
			}

			int end = ipAddressStr.lastIndexOf('.');
			String baseAddress = ipAddressStr.substring(0, end);

			for (int i = 1; i < 255; i++) {
				final String currentAddress = baseAddress + '.' + i;
				// Each task first checks reachability with a 500 ms timeout. Only a reachable
				// address gets an anonymous login attempt on a fresh DataSourceSmb, so probes do
				// not share the source's own data source.
				futures.add(executor.submit(() -> {
					String hostname = getHostname(currentAddress);
					if (hostname != null) {
						final DataSourceSmb smb = new DataSourceSmb();
						Result<Boolean, DSErr> isSmb = smb.execute(DataSource.IsolationLevel.None, t -> {
							if (t.getAbstraction(DSAuthenticationServer.class).isOk()) {
								DSAuthenticationServer a = t.getAbstraction(DSAuthenticationServer.class).get();
								Result<None, DSErr> ur = a.updateAuthentication(currentAddress, null, null, true);
								if (ur.isOk()) {
									return Result.ok(true);
								}
								return Result.err(ur.getErr());
							} else {
								return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, "Authentication-Method not implemented!"));
							}
						});

						// Denied authentication still proves an SMB server answered, so it counts
						// as a hit just like a successful anonymous login.
						if (isSmb.isOk() || isSmb.getErr().getType() == DSErr.DSErrType.AuthenticationDenied) {
							List<String> results = new ArrayList<>(1);
							results.add("smb://" + currentAddress + "/");
							synchronized (mHostSearchMap) {
								mHostSearchMap.put(hostname, currentAddress);
							}
							// The adapter feeds a ListView, so the add is posted to the main
							// looper instead of being made from the worker thread.
							new Handler(Looper.getMainLooper()).post(() -> adapter.add(hostname));
							return results;
						}
					}
					return new ArrayList<>(0);

				}));
			}
		}

		List<String> results = new ArrayList<>();
		// Waits for the tasks in submission order, so the total time depends on the slowest
		// probes. An ExecutionException from a task propagates out of this method.
		for (Future<List<String>> future : futures) {
			try {
				Log.d("cifs", "### cifs: get result ");
				results.addAll(future.get());
			} catch (InterruptedException ex) {
				Log.d("cifs", "### cifs: InterruptedException!");
				ex.printStackTrace();
				// cancel all further futures
				for (Future<List<String>> f : futures) {
					f.cancel(true);
				}
				break;
			}
		}
		// shutdown accepts no new tasks but lets probes already running finish.
		executor.shutdown();
		Log.d("cifs", "### cifs: shutdown ");
		return results;
	}

	private ListenableFuture<List<String>> getHostAddressInBackgroud(ArrayAdapter<String> adapter) throws ExecutionException, SocketException {
		// Hands the blocking scan to GCD under the name "smbSearch", so the UI thread that started
		// the search is not blocked.
		return GCD.submit("smbSearch", () -> getHostAddress(adapter));
	}

	@Nullable
	private String getHostname(@Nonnull String ip) {
		try {
			InetAddress address = InetAddress.getByName(ip);
			if (address.isReachable(500)) {
				return address.getHostName();
			}
		} catch (IOException e) {
			// Too many invalid IP-addresses for invalid addresses so that the log gets spammed
		}
		return null;
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public int getPreferredLocation() {
		return 7;
	}

	@Override
	public boolean hasMetaDataAPI() {
		return false;
	}

	@Override
	protected DataSourceSmb createDataSource() {
		return new DataSourceSmb();
	}

	@Override
	public View getSettingsView(ContextProvider contextProvider,ISourceManager.SettingsOwner settingsOwner) {
		return new BaseViewSettings(contextProvider,this,settingsOwner);
	}

	@Override
	@NotInMain
	public Result<None, DSErr> logoutInternal(ContextProvider contextProvider) {
		Common.onSourceLogout(contextProvider, getDataSource());
		// Runs the shared logout steps first and then the data source's DSLogout abstraction. If
		// that abstraction is missing, flatMap passes its error through, and any error is logged
		// before being returned.
		return getDataSource().execute(DataSource.IsolationLevel.None, t -> t.getAbstraction(DSLogout.class).flatMap(DSLogout::logout)).logErr();
	}

	@Override
	public boolean isOnlineSource() {
		return true;
	}

	// Input form for host, user and password
	class ViewCifsInfos extends TableLayout {
		private EditText mEtUser;
		private EditText mEtPwd;
		private EditText mEtHost;

		/**
		 * Builds up to four table rows: an error message when lastError is set, then host with a
		 * search button, then user and password. The given values prefill the fields.
		 */
		public ViewCifsInfos(final Context context, String host, String user, String pwd, DSErr lastError) {
			super(context);

			int padding = UIProperties.GetPadding();
			setPadding(padding, padding, padding, padding);
			setOrientation(LinearLayout.VERTICAL);
			setMinimumWidth(UIProperties.dipToPix(350));

			// Error-Message
			if (lastError != null) {
				TableRow row = new TableRow(context);
				TextView ttErr = new TextView(context);
				// The message depends on the error type, matching the two errors for which
				// loginInternal retries; any other type gets a generic login error text.
				if (lastError.getType() == DSErr.DSErrType.AuthenticationDenied) {
					ttErr.setText(R.string.form_login_user_password_invalid);
				} else if (lastError.getType() == DSErr.DSErrType.ResourceNotFound) {
					ttErr.setText(R.string.error_nointernet_could_not_connect);
				} else {
					ttErr.setText(R.string.login_error);
				}
				ttErr.setTextColor(ContextCompat.getColor(getContext(), R.color.error_text));
				TableRow.LayoutParams trParams = new TableRow.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				trParams.weight = 1;
				trParams.column = 0;
				// Spans the label, field and search-button columns so the message covers the full
				// row width.
				trParams.span = 3;
				ttErr.setLayoutParams(trParams);
				row.addView(ttErr);
				addView(row, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}

			// host
			TableRow row1 = new TableRow(context);
			TextView tv1 = new TextView(context);
			tv1.setText(R.string.pb_cifs_dialog_host);
			row1.addView(tv1, new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			// The host field sets the edit-text style attribute explicitly, and its input type is
			// set afterwards so the style cannot turn autocapitalization back on.
			mEtHost = new EditText(context, null, R.attr.editTextStyle);
			// handle autocapitalization set in style, which is active even if disabled in layout
			mEtHost.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			mEtHost.setText(host);
			row1.addView(mEtHost, new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			ImageButton searchHosts = new ImageButton(context);
			searchHosts.setImageResource(R.drawable.global_ic_action_search);
			searchHosts.setOnClickListener(v -> {
				try {
					searchHosts(context, ViewCifsInfos.this);
				} catch (SocketException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			});
			row1.addView(searchHosts, new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			addView(row1, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			// user
			TableRow row = new TableRow(context);
			TextView tv = new TextView(context);
			tv.setText(R.string.pb_cifs_dialog_user);
			row.addView(tv, new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			mEtUser = new EditText(context);
			// handle autocapitalization set in style, which is active even if disabled in layout
			mEtUser.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			mEtUser.setText(user);
			row.addView(mEtUser, new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			addView(row, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			// Password
			TableRow rowPasswort = new TableRow(context);
			TextView ttPasswort = new TextView(context);
			ttPasswort.setText(R.string.pb_cifs_dialog_pwd);
			rowPasswort.addView(ttPasswort, new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			mEtPwd = new EditText(context);
			// The password variation masks the typed characters.
			mEtPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			mEtPwd.setText(pwd);
			rowPasswort.addView(mEtPwd, new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			addView(rowPasswort, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		}

		public void setHost(String host) {
			// Called from the host search list when a host is picked, replacing whatever the user
			// typed.
			mEtHost.setText(host);
		}

		public String getHost() {
			// Returns the raw field text without trimming; only the OK button check in showDialog
			// trims it.
			return mEtHost.getText().toString();
		}

		public String getUser() {
			return mEtUser.getText().toString();
		}

		public String getPwd() {
			return mEtPwd.getText().toString();
		}

	}
}
