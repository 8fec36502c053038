/*
 * Adapts an Android Context into a ContextProvider. getContext returns that context, post queues
 * runnables on its main looper, and getAuthCache returns a cache that stores and reads tokens
 * through DataSourceCache's static methods. Each wrap call creates its own Handler and cache
 * object, but all of them go through the same static DataSourceCache methods.
 */
package de.brilaro.android.sourcemanager;

import android.content.Context;
import android.os.Handler;

import javax.annotation.Nullable;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSAuthenticationServer;
import std.datasource.abstractions.ds.DSAuthenticationToken;
import std.datasource.implementations.DataSourceCache;

public class CP {


    /**
     * context must be non-null, because its main looper is read as soon as the provider is
     * constructed.
     */
    public static ContextProvider wrap(final Context context) {

        return new ContextProvider() {

            // Bound to the context's main looper, so posted runnables run on the main thread
            // whatever thread calls post.
            Handler mMainLooper = new Handler(context.getMainLooper());

            // Each getter turns a DataSourceCache error result into null to match the @Nullable
            // contract, so callers cannot tell a missing entry from a failed lookup.
            AuthCacheProvider.AuthCache mAuthCache = new AuthCacheProvider.AuthCache() {

                // auth may be null; what storing null does is decided by DataSourceCache.
                @Override public void putAuthenticationServer(DataSource src, @Nullable DSAuthenticationServer.AuthDataServerToken auth) {
                    DataSourceCache.putAuthenticationServer(src, auth);
                }

                @Nullable @Override public DSAuthenticationServer.AuthDataServerToken getAuthenticationServer(DataSource src) {
                    Result<DSAuthenticationServer.AuthDataServerToken, DSErr> at = DataSourceCache.getAuthenticationServer(src);
                    if (at.isOk()) {
                        return at.get();
                    } else {
                        return null;
                    }
                }

                @Override
                public void putAuthenticationAuthDataToken(DataSource src,
                                                           @Nullable DSAuthenticationToken.AuthDataToken auth) {
                    DataSourceCache.putAuthenticationAuthDataToken(src,auth);
                }

                @Nullable
                @Override
                public DSAuthenticationToken.AuthDataToken getAuthenticationAuthDataToken(DataSource src) {
                    Result<DSAuthenticationToken.AuthDataToken,DSErr> token = DataSourceCache
                            .getAuthenticationAuthDataToken(src);
                    if(token.isOk()){
                        return token.get();
                    }
                    else {
                        return null;
                    }
                }

                @Override
                public void putAuthenticationOAuth2(DataSource src, @Nullable DSAuthenticationOAuth2.Token auth) {
                    DataSourceCache.putAuthenticationOAuth2(src,auth);
                }

                @Nullable
                @Override
                public DSAuthenticationOAuth2.Token getAuthenticationOAuth2(DataSource src) {
                    Result<DSAuthenticationOAuth2.Token,DSErr> token = DataSourceCache.getAuthenticationOAuth2(src);
                    if(token.isOk()){
                        return token.get();
                    }
                    else{
                        return null;
                    }
                }
            };

            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public void post(Runnable run) {
                // Runnables run asynchronously, even when posted from the main thread.
                mMainLooper.post(run);
            }

            @Nullable
            @Override
            public AuthCacheProvider.AuthCache getAuthCache() {
                // Never null for providers made by wrap, although the interface allows null.
                return mAuthCache;
            }
        };
    }
}
