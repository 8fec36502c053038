/*
 * Stores three kinds of authentication data per data source as JSON files in the app-private
 * "authData" directory, under a subdirectory named by the data source id and a file named by the
 * authentication method. Each put/get pair resolves the same file through getAuthDataPath, so a
 * put followed by a get of the same kind round-trips through toJson and fromJson. Passing null to
 * a put removes the stored entry. Every put and get is static synchronized on the class, so reads
 * and writes are serialised within the process, and createAuthCache binds a context to expose
 * these statics as an AuthCacheProvider.AuthCache.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;

import de.brilaro.android.sourcemanager.AuthCacheProvider;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.json.JSONTokener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import std.concurrent.LockSet;
import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSAuthenticationServer;
import std.datasource.abstractions.ds.DSAuthenticationToken;
import std.datasource.implementations.DataSourceCache;

public class AuthCache {

    protected static LockSet<String> sPathLocks = LockSet.createLockHashSet(String.class);

    /**
     * Returns false when no path can be resolved or the write fails. A null authData means
     * "forget", and the result is then the outcome of the delete, or true when there was nothing
     * to delete.
     */
    public static synchronized boolean putAuthenticationServer(Context context, DataSource dataSource, DSAuthenticationServer.AuthDataServerToken authData) {
        File path = getAuthDataPath(context, dataSource, DataSourceCache.AuthenticationMethod.AuthDataServerToken);
        if (path == null) return false;
        if (authData == null) {
            if (path.exists()) {
                return path.delete();
            } else {
                return true;
            }
        }
        try {
            JSONObject json = authData.toJson();
            // FileOutputStream(File) truncates an existing file, so a put replaces the previous
            // token instead of appending to it.
            json.write(new FileOutputStream(path));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A missing file makes FileInputStream throw FileNotFoundException, and a malformed file makes
     * parsing throw. Both cases end in the catch and return null, so callers cannot tell "never
     * stored" from "unreadable".
     */
    public static synchronized DSAuthenticationServer.AuthDataServerToken getAuthenticationServer(Context context, DataSource dataSource) {
        File path = getAuthDataPath(context, dataSource, DataSourceCache.AuthenticationMethod.AuthDataServerToken);
        if (path == null) return null;
        try {
            JSONObject json = new JSONObject(new JSONTokener(new FileInputStream(path)));
            return DSAuthenticationServer.AuthDataServerTokenBuilder.fromJson(json);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same contract as putAuthenticationServer, for the AuthDataToken file: null deletes, and any
     * exception gives false.
     */
    public static synchronized boolean putAuthenticationAuthDataToken(Context context, DataSource dataSource, DSAuthenticationToken.AuthDataToken token) {
        File path = getAuthDataPath(context, dataSource, DataSourceCache.AuthenticationMethod.AuthDataToken);
        if (path == null) return false;
        if (token == null) {
            if (path.exists()) {
                return path.delete();
            } else {
                return true;
            }
        }
        try {
            JSONObject json = token.toJson();
            json.write(new FileOutputStream(path));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null both for an absent file and for one that fails to parse.
     */
    public static synchronized DSAuthenticationToken.AuthDataToken getAuthenticationAuthDataToken(Context context, DataSource dataSource) {
        File path = getAuthDataPath(context, dataSource, DataSourceCache.AuthenticationMethod.AuthDataToken);
        if (path == null) return null;
        try {
            JSONObject json = new JSONObject(new JSONTokener(new FileInputStream(path)));
            return DSAuthenticationToken.AuthDataTokenBuilder.fromJson(json);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same contract for the OAuth2 file: null deletes the file, a failed write gives false, and a
     * successful write gives true.
     */
    public static synchronized boolean putAuthenticationOAuth2(Context context, DataSource dataSource, DSAuthenticationOAuth2.Token authData) {
        File path = getAuthDataPath(context, dataSource, DataSourceCache.AuthenticationMethod.OAuth2);
        if (path == null) return false;
        if (authData == null) {
            if (path.exists()) {
                return path.delete();
            } else {
                return true;
            }
        }
        try {
            JSONObject json = authData.toJson();
            json.write(new FileOutputStream(path));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Absent or corrupt OAuth2 files both yield null.
     */
    public static synchronized DSAuthenticationOAuth2.Token getAuthenticationOAuth2(Context context, DataSource dataSource) {
        File path = getAuthDataPath(context, dataSource, DataSourceCache.AuthenticationMethod.OAuth2);
        if (path == null) return null;
        try {
            JSONObject json = new JSONObject(new JSONTokener(new FileInputStream(path)));
            return DSAuthenticationOAuth2.Token.fromJson(json);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Builds <app dir "authData">/<dataSource id>/<method name>, so an id "abc" with OAuth2 maps
     * to .../abc/OAuth2. Mode 0 is Context.MODE_PRIVATE.
     */
    protected static File getAuthDataPath(Context context, DataSource dataSource, DataSourceCache.AuthenticationMethod authenticationMethod) {
        File path = context.getDir("authData", 0);
        if (path == null) return null;
        path = new File(path, dataSource.getId());
        // The result of mkdirs is ignored because the directory may already exist. If it cannot be
        // created, the later open throws and the caller returns false or null.
        path.mkdirs();
        return new File(path, authenticationMethod.name());
    }


    /**
     * Keeps the given context for the lifetime of the returned object, so pass an application
     * context. The adapter's put methods drop the boolean results, so callers of the interface
     * never learn of a failed write or delete.
     */
    public static AuthCacheProvider.AuthCache createAuthCache(final Context applicationContext) {
        return new AuthCacheProvider.AuthCache() {
            @Override
            public void putAuthenticationServer(DataSource dataSource, DSAuthenticationServer.AuthDataServerToken authData) {
                AuthCache.putAuthenticationServer(applicationContext, dataSource, authData);
            }

            @Override
            public DSAuthenticationServer.AuthDataServerToken getAuthenticationServer(DataSource dataSource) {
                return AuthCache.getAuthenticationServer(applicationContext, dataSource);
            }

            @Override
            public void putAuthenticationAuthDataToken(DataSource dataSource, DSAuthenticationToken.AuthDataToken token) {
                AuthCache.putAuthenticationAuthDataToken(applicationContext, dataSource, token);
            }

            @Override
            public DSAuthenticationToken.AuthDataToken getAuthenticationAuthDataToken(DataSource dataSource) {
                return AuthCache.getAuthenticationAuthDataToken(applicationContext, dataSource);
            }

            @Override
            public void putAuthenticationOAuth2(DataSource dataSource, DSAuthenticationOAuth2.Token authData) {
                AuthCache.putAuthenticationOAuth2(applicationContext, dataSource, authData);
            }

            @Override
            public DSAuthenticationOAuth2.Token getAuthenticationOAuth2(DataSource dataSource) {
                return AuthCache.getAuthenticationOAuth2(applicationContext, dataSource);
            }
        };


    }

}
