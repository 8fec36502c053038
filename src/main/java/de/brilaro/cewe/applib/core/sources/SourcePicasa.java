/*
 * Connects Picasa to the source manager through the OAuth2Source base. getClient builds the
 * sign-in client from the service resource given at construction and adds the client library's
 * read scope. createDataSource makes a new DataSourcePicasa on each call. The other overrides
 * supply the settings view, the logout step and the listing flags.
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
import de.brilaro.ds.picasa.DataSourcePicasa;
import std.None;
import std.Panic;
import std.Result;
import std.annotations.NotInMain;
import std.datasource.DSErr;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

/**
 * Picasa Web Albums (legacy Google photos) as a photo source, signed in with OAuth2; client id, secret and redirect come from the
 * order server's service resource.
 */
public class SourcePicasa extends OAuth2Source<DataSourcePicasa> {
	public static final String ID = "SourcePicasa";

	private final Context mContext;
	private final ServiceApiResource mApiResource;

	public SourcePicasa(Context context, ServiceApiResource apiResource) {
		// The data source id is the literal picasa, while getId returns SourcePicasa, so the two
		// ids differ.
		super("picasa", R.string.vfs_picasa, R.drawable.vfs_cwcloud);
		mContext = context;
		mApiResource = apiResource;
	}

	@Override
	protected DSAuthenticationOAuth2.Client getClient(DSAuthenticationOAuth2.AuthorizationFlow flow) {
		try {
			Map<String, String> extra = new TreeMap<>();
			// The only extra parameter is the read scope taken from the Picasa client's scope
			// enum.
			extra.put("scope", de.brilaro.picasa.PicasaClient.Scope.PICASA_READ.getId());
			return new DSAuthenticationOAuth2.Client(flow,
					OAuthUtils.decrypt(mApiResource.getApiKey()),
					OAuthUtils.decrypt(mApiResource.getApiSecret()),
					new URL(mApiResource.getSpecialUri()),
					extra);
		} catch (MalformedURLException e) {
			// A malformed redirect uri surfaces as a Panic instead of a checked exception.
			throw new Panic(e);
		}
	}

	@Override
	protected DataSourcePicasa createDataSource() {
		return new DataSourcePicasa();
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
		return 4;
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
