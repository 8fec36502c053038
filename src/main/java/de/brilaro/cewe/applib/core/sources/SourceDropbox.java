/*
 * Connects Dropbox to the source manager through the OAuth2Source base. getClient builds the
 * sign-in client from the service resource given at construction, and createDataSource makes a new
 * DataSourceDropbox on each call. The remaining overrides supply the settings view, the logout
 * step and the listing flags.
 */
package de.brilaro.cewe.applib.core.sources;

import android.content.Context;
import android.view.View;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

import de.brilaro.android.sourcemanager.BaseViewSettings;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.OAuth2Source;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery.OAuthUtils;
import de.brilaro.cewe.xtci.model.ServiceApiResource;
import de.brilaro.dbx.vfs.DataSourceDropbox;
import std.None;
import std.Panic;
import std.Result;
import std.annotations.NotInMain;
import std.datasource.DSErr;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

/**
 * Dropbox as a photo source, signed in with OAuth2; client id, secret and redirect come from the
 * order server's service resource.
 */
public class SourceDropbox extends OAuth2Source<DataSourceDropbox> {
	public static final String ID = "SourceDropbox";

	private final Context mContext;
	private final ServiceApiResource mApiResource;

	public SourceDropbox(Context context, ServiceApiResource apiResource) {
		// The data source is registered under DataSourceDropbox.ID, while getId reports the
		// separate ID constant above.
		super(DataSourceDropbox.ID, R.string.vfs_dropbox, R.drawable.vfs_cwcloud);
		mContext = context;
		mApiResource = apiResource;
	}

	@Override
	protected DSAuthenticationOAuth2.Client getClient(DSAuthenticationOAuth2.AuthorizationFlow flow) {
		// Key and secret go through OAuthUtils.decrypt on every call. No extra parameters are
		// added here, unlike the Google Photos and Picasa sources, which put a scope into the map.
		try {
			Map<String, String> extra = new TreeMap<>();
			
			return new DSAuthenticationOAuth2.Client(flow,
					OAuthUtils.decrypt(mApiResource.getApiKey()),
					OAuthUtils.decrypt(mApiResource.getApiSecret()),
					new URL(mApiResource.getSpecialUri()),
					extra);
		} catch (MalformedURLException e) {
			// A malformed redirect uri surfaces as a Panic instead of a checked exception, so
			// getClient declares no failure.
			throw new Panic(e);
		}
	}

	@Override
	protected DataSourceDropbox createDataSource() {
		return new DataSourceDropbox();
	}

	@Override
	public View getSettingsView(ContextProvider contextProvider, ISourceManager.SettingsOwner settingsOwner) {
		return new BaseViewSettings(contextProvider, this, settingsOwner);
	}

	@Override
	@NotInMain
	public Result<None, DSErr> logoutInternal(ContextProvider cp) {
		// Common.onSourceLogout gets the data source before the base class logout runs; keep this
		// order.
		Common.onSourceLogout(cp, getDataSource());
		return super.logoutInternal(cp);
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public int getPreferredLocation() {
		return 3;
	}

	@Override
	public boolean isOnlineSource() {
		return true;
	}

	@Override
	public boolean hasMetaDataAPI() {
		return false;
	}

	@Override
	public boolean isIconForbiddenToBeColored() {
		return true;
	}
}
