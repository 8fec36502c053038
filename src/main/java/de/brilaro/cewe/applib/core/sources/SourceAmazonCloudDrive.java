/*
 * OAuth2 source for the "acd" data source, and isVisible returns false for it. getClient builds
 * the OAuth client from a ServiceApiResource, with decrypted key and secret, the resource's
 * special URI and a scope chosen by the constructor flag. createDataSource supplies a
 * DataSourceACD. logoutInternal starts Common.onSourceLogout's cleanup before the base class
 * logout.
 */
package de.brilaro.cewe.applib.core.sources;

import android.content.Context;
import android.view.View;

import de.brilaro.acd.ACDClient;
import de.brilaro.android.sourcemanager.BaseViewSettings;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.OAuth2Source;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery.OAuthUtils;
import de.brilaro.cewe.xtci.model.ServiceApiResource;
import de.brilaro.core.json.JSONObject;
import de.brilaro.ds.acd.DataSourceACD;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

import std.None;
import std.Panic;
import std.Result;
import std.annotations.NotInMain;
import std.datasource.DSErr;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

public class SourceAmazonCloudDrive extends OAuth2Source<DataSourceACD>
{
	/**
	 * The source id is separate from the data source id "acd" passed to the superclass.
	 */
	public static final String ID = "SourceAmazonCloudDrive";
	/**
	 * Parsed as JSON by getDebugToken into an OAuth2 token.
	 */
	public static final String TOKEN = "{'access_token':'<ACCESS_TOKEN>','expires_in':3598,'token_type':'bearer','refresh_token':'<REFRESH_TOKEN>'}";
	private Context mContext;
	private ServiceApiResource mApiResource;
	private boolean mUseCloudddriveReadImage;

	public SourceAmazonCloudDrive(Context context, ServiceApiResource apiResource, boolean useCloudddriveReadImage)
	{
		// "acd" is in Common's external set, so projects using this source count as online.
		super("acd", R.string.vfs_amazon, R.drawable.vfs_acd);

		mContext = context;
		mApiResource = apiResource;
		mUseCloudddriveReadImage = useCloudddriveReadImage;
	}

	@Override
	protected Result<DSAuthenticationOAuth2.Token, DSErr> getDebugToken()
	{
		return Result.ok(DSAuthenticationOAuth2.Token.fromJson(new JSONObject(TOKEN)));
	}

	@Override
	protected DSAuthenticationOAuth2.Client getClient(DSAuthenticationOAuth2.AuthorizationFlow flow)
	{
		try
		{
			Map<String, String> map = new TreeMap<>();
			// The constructor flag chooses between the read-image scope and the general read
			// scope.
			if (mUseCloudddriveReadImage)
			{
				map.put("scope", ACDClient.Scope.CLOUDDRIVE_READ_IMAGE.getId());
			}
			else
			{
				map.put("scope", ACDClient.Scope.CLOUDDRIVE_READ.getId());
			}
			// The API key and secret are decrypted on each client creation, and the special URI
			// must be a valid URL.
			return new DSAuthenticationOAuth2.Client(flow,
					OAuthUtils.decrypt(mApiResource.getApiKey()),
					OAuthUtils.decrypt(mApiResource.getApiSecret()),
					new URL(mApiResource.getSpecialUri()),
					map);
		}
		catch (MalformedURLException e)
		{
			// A malformed special URI becomes an unchecked Panic, because the method cannot return
			// an error.
			throw new Panic(e);
		}
	}

	/**
	 * Settings
	 *
	 * @param contextProvider the context provider to enable UI events
	 * @param settingsOwner   holds the state from which the settings view is used
	 * @return the view for the source management
	 */
	@Override
	public View getSettingsView(ContextProvider contextProvider, ISourceManager.SettingsOwner settingsOwner)
	{
		return new BaseViewSettings(contextProvider, this, settingsOwner);
	}

	@Override
	protected DataSourceACD createDataSource()
	{
		return new DataSourceACD();
	}

	@Override
	@NotInMain
	public Result<None, DSErr> logoutInternal(ContextProvider cp)
	{
		// The cache clear runs as queued background work, so it may still be running when the base
		// logout finishes.
		Common.onSourceLogout(cp, getDataSource());

		return super.logoutInternal(cp);
	}

	/**
	 * A source must have an id which is the unique identification of that source.
	 */
	@Override
	public String getId()
	{
		return ID;
	}

	@Override
	public int getPreferredLocation()
	{
		return 6;
	}

	/**
	 * @return true if the underlying DataSource has a MetaData-API
	 */
	@Override
	public boolean hasMetaDataAPI()
	{
		return false;
	}

	/**
	 * @return true, the icon must not be colored
	 */
	@Override
	public boolean isIconForbiddenToBeColored()
	{
		return true;
	}

	/**
	 * @return false, ACD is hidden
	 */
	@Override
	public boolean isVisible()
	{
		return false;
	}
}
