/*
 * Wraps Google Sign-In for OAuth scopes that need a server auth code. Every entry point builds a
 * client requesting the given scope plus a server auth code for the client's id. It then signs in
 * silently, falls back to the interactive sign-in activity, or signs out. Task results are
 * unwrapped through UtilGoogleTask.getApiResult, whose failures reach callers as ApiException.
 * mapException turns their status codes into DSErr types for data sources.
 */
package de.brilaro.cewe.applib.core.sources;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;

import de.brilaro.android.core.fragment.ActivityLaunchFailedException;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.Interrupt;

import org.slf4j.LoggerFactory;

import std.datasource.DSErr;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

public class UtilGoogleAuthSignIn {
   /**
    * Status codes compared against ApiException.getStatusCode in mapException;
    * REQUEST_AUTH_SIGN_IN is different, serving as the request code for the awaited sign-in
    * activity.
    */
   public static final int API_UNAVAILABLE = 16;
   public static final int API_VERSION_UPDATE_REQUIRED = 21;
   public static final int CANCELED = 13;
   public static final int DEVELOPER_ERROR = 10;
   public static final int INTERNAL_ERROR = 8;
   public static final int INTERRUPTED = 15;
   public static final int INVALID_ACCOUNT = 5;
   public static final int LICENSE_CHECK_FAILED = 11;
   public static final int NETWORK_ERROR = 7;
   public static final int REQUEST_AUTH_SIGN_IN = 9005;
   public static final int RESOLUTION_REQUIRED = 6;
   public static final int RESTRICTED_PROFILE = 20;
   public static final int SERVICE_DISABLED = 3;
   public static final int SERVICE_INVALID = 9;
   public static final int SERVICE_MISSING = 1;
   public static final int SERVICE_MISSING_PERMISSION = 19;
   public static final int SERVICE_UPDATING = 18;
   public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
   public static final int SIGN_IN_FAILED = 17;
   public static final int SIGN_IN_INTENT_CANCELED = 12501;
   public static final int SIGN_IN_REQUIRED = 4;
   public static final int SUCCESS = 0;
   public static final int TIMEOUT = 14;
   public static final int UNKNOWN = -1;

   /**
    * The options request only the scope and a server auth code for the client's id, with no
    * default sign-in profile options.
    */
   private static GoogleSignInClient getAuthClient(Context context, DSAuthenticationOAuth2.Client client, String scope) {
      GoogleSignInOptions gso = (new GoogleSignInOptions.Builder()).requestScopes(new Scope(scope)).requestServerAuthCode(client.getId()).build();
      return GoogleSignIn.getClient(context, gso);
   }

   /**
    * Launches the sign-in activity and blocks until it returns. If the launch fails or the user
    * cancels, the data from that failure is still parsed, so the real status code reaches the
    * caller as an ApiException.
    */
   private static GoogleSignInAccount internalSignIn(Context context, GoogleSignInClient authClient) throws InterruptedException, ApiException {
      Intent signInIntent = authClient.getSignInIntent();

      GoogleSignInAccount account;
      try {
         Intent signInResultIntent = UtilsAndroid.waitForActivity(context, signInIntent, REQUEST_AUTH_SIGN_IN);
         account = UtilGoogleTask.getApiResult(GoogleSignIn.getSignedInAccountFromIntent(signInResultIntent));
      } catch (ActivityLaunchFailedException e) {
         LoggerFactory.getLogger(UtilGoogleAuthSignIn.class).warn("Activity launch canceled by user or failed.", e);
         account = UtilGoogleTask.getApiResult(GoogleSignIn.getSignedInAccountFromIntent(e.getData()));
      }

      return account;
   }

   public static GoogleSignInAccount silentAuthSignInWithBackoff(final Context context, DSAuthenticationOAuth2.Client client, String scope) throws InterruptedException, ApiException {
      GoogleSignInClient authClient = getAuthClient(context, client, scope);
      // Only silent sign-in is retried, through Interrupt.withExponentialBackoff with a limit of
      // 3, so this path never shows UI.
      return Interrupt.withExponentialBackoff(3, () -> {
         return UtilGoogleTask.getApiResult(authClient.silentSignIn());
      });
   }

   /**
    * Groups codes by cause: availability and network codes become ServiceUnavailable, version,
    * configuration and licence codes UnsupportedProtocolVersion, sign-in codes
    * AuthenticationDenied, permission codes PermissionDenied. Unlisted codes go to DSErr.auto; for
    * example, status 7 (NETWORK_ERROR) yields ServiceUnavailable.
    */
   public static DSErr mapException(ApiException e) {
      switch(e.getStatusCode()) {
      case UNKNOWN:
      default:
         return DSErr.auto(e);
      case SERVICE_MISSING:
      case NETWORK_ERROR:
      case TIMEOUT:
      case API_UNAVAILABLE:
      case SERVICE_UPDATING:
         return new DSErr(DSErr.DSErrType.ServiceUnavailable, e);
      case SERVICE_VERSION_UPDATE_REQUIRED:
      case SERVICE_DISABLED:
      case INTERNAL_ERROR:
      case SERVICE_INVALID:
      case LICENSE_CHECK_FAILED:
      case API_VERSION_UPDATE_REQUIRED:
         return new DSErr(DSErr.DSErrType.UnsupportedProtocolVersion, e);
      case SIGN_IN_REQUIRED:
      case RESOLUTION_REQUIRED:
      case SIGN_IN_FAILED:
         return new DSErr(DSErr.DSErrType.AuthenticationDenied, e);
      case INVALID_ACCOUNT:
         return new DSErr(DSErr.DSErrType.AccountExpired, e);
      case DEVELOPER_ERROR:
         // Developer errors carry an explicit message that the Android OAuth client is not
         // registered.
         return new DSErr(DSErr.DSErrType.UnsupportedProtocolVersion, "Android OAuth Client is not registered at console.developers.google.com", e);
      case CANCELED:
      case INTERRUPTED:
      case SIGN_IN_INTENT_CANCELED:
         // Cancellation codes are rebuilt from a fresh InterruptedException, dropping the
         // ApiException, so callers see them as interruptions.
         return DSErr.auto(new InterruptedException());
      case SERVICE_MISSING_PERMISSION:
      case RESTRICTED_PROFILE:
         return new DSErr(DSErr.DSErrType.PermissionDenied, e);
      }
   }

   public static GoogleSignInAccount authSignIn(Context context, DSAuthenticationOAuth2.Client client, String scope) throws InterruptedException, ApiException {
      GoogleSignInClient authClient = getAuthClient(context, client, scope);

      try {
         // Any silent failure falls back to interactive sign-in, which then either returns an
         // account or throws its own ApiException.
         return UtilGoogleTask.getApiResult(authClient.silentSignIn());
      } catch (ApiException e) {
         LoggerFactory.getLogger(UtilGoogleAuthSignIn.class).error("Error on silent sign-in with previous account.", e);
         return internalSignIn(context, authClient);
      }
   }

   public static GoogleSignInAccount getLastAuthSignInAccount(Context context, String scopeUri) {
      GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
      // The cached account is returned only if it has a server auth code and one of its granted
      // scopes matches scopeUri exactly; otherwise null tells the caller to sign in.
      boolean canAccess = account != null && account.getServerAuthCode() != null && Collections.any(account.getGrantedScopes(), (scope) -> {
         return scopeUri.equals(scope.getScopeUri());
      });
      return canAccess ? account : null;
   }

   /**
    * Blocks until the sign-out task finishes and rethrows its failure as ApiException.
    */
   public static void signOut(Context context, DSAuthenticationOAuth2.Client client, String scope) throws ApiException, InterruptedException {
      GoogleSignInClient authClient = getAuthClient(context, client, scope);
      UtilGoogleTask.getApiResult(authClient.signOut());
   }
}
