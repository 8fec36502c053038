/*
 * Presents the photo cloud data source's log-in and log-out as the framework's token
 * authentication and logout interfaces. Every call is forwarded unchanged to the owning data
 * source. Both the credential log-in and the session-object log-in return an AuthDataToken, which
 * updateAuthentication later takes back together with the updateToken flag.
 */
package de.brilaro.ds.cmp;

import de.brilaro.core.json.JSONObject;

import java.util.Map;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.ds.DSAuthenticationToken;
import std.datasource.abstractions.ds.DSLogout;

/**
 * Log-in and log-out of the photo cloud, done by its data source.
 */
class DataSourceCeweMyPhotosAuthentication implements DSAuthenticationToken, DSLogout {

    private final DataSourceCeweMyPhotos mDataSource;

    DataSourceCeweMyPhotosAuthentication(DataSourceCeweMyPhotos dataSource) {
        mDataSource = dataSource;
    }

    @Override
    public Result<AuthDataToken, DSErr> updateRootAuthentication(String user, String password, Map<String, String> extra) {
        return mDataSource.updateRootAuthentication(user, password, extra);
    }

    @Override
    public Result<AuthDataToken, DSErr> updateRootAuthentication(JSONObject session, Map<String, String> extra) {
        return mDataSource.updateRootAuthentication(session, extra);
    }

    @Override
    public Result<AuthDataToken, DSErr> updateAuthentication(AuthDataToken token, boolean updateToken) {
        return mDataSource.updateAuthentication(token, updateToken);
    }

    @Override
    public Result<None, DSErr> logout() {
        return mDataSource.logout();
    }
}
