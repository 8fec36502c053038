/*
 * Gets a Google server auth code through GoogleAuthUtil, marked deprecated. getAuthCode first
 * finds the account name, through Google Sign-In when Play Services are available or the system
 * account picker otherwise. It then asks GoogleAuthUtil for a one-time server code for the client
 * id and scope, running the permission screen when the error is user-recoverable. Each activity is
 * launched and awaited through UtilsAndroid.waitForActivity with its own request code, so these
 * calls block until the activity returns.
 */
package de.brilaro.cewe.applib.core.sources;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;

import de.brilaro.android.core.fragment.ActivityLaunchFailedException;
import de.brilaro.android.core.utils.UtilsAndroid;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.LoggerFactory;

import std.Panic;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

@Deprecated
public class UtilGoogleCompatSignIn {
   /**
    * Separate request codes let each awaited activity result be matched to its launch.
    */
   public static final int REQUEST_ACCOUNT_PICKER = 9002;
   public static final int REQUEST_PERMISSIONS = 9003;
   public static final int REQUEST_SIGN_IN = 9001;

   /**
    * Sign-in is used only to read the account email and is signed out right after, since the token
    * is fetched later through GoogleAuthUtil. A failed launch with status 10, the DEVELOPER_ERROR
    * code of UtilGoogleAuthSignIn, becomes InvalidClientException; other launch failures are
    * rethrown unchanged.
    */
   private static String getLoginNameByGoogleSignIn(Context context) throws InterruptedException, InvalidClientException, ActivityLaunchFailedException {
      GoogleSignInOptions gso = (new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)).requestScopes(new Scope("https://www.googleapis.com/auth/photoslibrary.readonly")).requestEmail().build();
      GoogleSignInClient client = GoogleSignIn.getClient(context, gso);
      Intent intent = client.getSignInIntent();

      String email;
      try {
         intent = UtilsAndroid.waitForActivity(context, intent, REQUEST_SIGN_IN);
         client.signOut();
         GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(intent).getResult();
         email = account.getEmail();
      } catch (ActivityLaunchFailedException e) {
         ApiException ex = (ApiException)GoogleSignIn.getSignedInAccountFromIntent(e.getData()).getException();
         if (ex == null || ex.getStatusCode() != 10) {
            throw e;
         }

         throw new InvalidClientException("Android OAuth Client is not registered at console.developers.google.com", e);
      }

      return email;
   }

   private static boolean isGooglePlayServicesAvailable(Context context) {
      int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
      // Zero is the success code; any other code is logged with its readable error string and the
      // local account picker is used instead.
      if (resultCode == 0) {
         return true;
      } else {
         LoggerFactory.getLogger(UtilGoogleCompatSignIn.class).warn("Could not sign in with Google Play Services. Using local Account Picker. Error Code: " + GoogleApiAvailability.getInstance().getErrorString(resultCode));
         return false;
      }
   }

   private static String getLoginNameByAccountPicker(Context context) throws InterruptedException, ActivityLaunchFailedException {
      String[] accountTypes = new String[]{"com.google"};
      // The picker is limited to Google accounts, and the chosen name is read from the standard
      // "authAccount" extra of AccountManager.
      Intent pickerIntent = AccountManager.newChooseAccountIntent(null, null, accountTypes, true, null, null, null, null);
      Intent resultIntent = UtilsAndroid.waitForActivity(context, pickerIntent, REQUEST_ACCOUNT_PICKER);
      return resultIntent.getStringExtra("authAccount");
   }

   public static String getAuthCode(Context context, DSAuthenticationOAuth2.Client client, String scope) throws InterruptedException, IOException, InvalidClientException, ActivityLaunchFailedException {
      String loginName = null;
      if (isGooglePlayServicesAvailable(context)) {
         loginName = getLoginNameByGoogleSignIn(context);
      } else {
         loginName = getLoginNameByAccountPicker(context);
      }

      Account account = new Account(loginName, "com.google");
      String res = "";

      int count;
      // The loop runs while no code is obtained, and the counter check allows two attempts: counts
      // 1 and 2 call getToken, and count 3 throws IOException.
      for(count = 1; res.isEmpty(); ++count) {
         if (count >= 3) {
            throw new IOException("endless loop");
         }

         try {
            // The scope string asks for a server auth code for the client id and API scope;
            // clearToken then removes it from the local cache so a later call does not get the
            // same used code.
            res = GoogleAuthUtil.getToken(context, account, "oauth2:server:client_id:" + client.getId() + ":api_scope:" + scope);
            GoogleAuthUtil.clearToken(context, res);
            if (res.isEmpty()) {
               LoggerFactory.getLogger(UtilGoogleCompatSignIn.class).error("Authcode is empty, but no exception happened!");
            }
         } catch (UserRecoverableAuthException e) {
            LoggerFactory.getLogger(UtilGoogleCompatSignIn.class).error("Authentication failed, but should be recoverable.", e);
            Intent intent = e.getIntent();
            intent = UtilsAndroid.waitForActivity(context, intent, REQUEST_PERMISSIONS);
            // After the permission screen, a returned authtoken extra is returned directly;
            // without one, the loop calls getToken again.
            String authToken = intent.getExtras().getString("authtoken");
            if (authToken != null) {
               return authToken;
            }
         } catch (GoogleAuthException e) {
            LoggerFactory.getLogger(UtilGoogleCompatSignIn.class).error("Authentication failed.", e);
            // An INVALID_AUDIENCE message is turned into InvalidClientException; any other auth
            // error is reported as InterruptedException, so callers treat it like a cancellation.
            if (e.getMessage().contains("INVALID_AUDIENCE")) {
               throw new InvalidClientException("Android OAuth Client is not registered at console.developers.google.com", e);
            }

            throw new InterruptedException();
         }
      }

      return res;
   }

   /**
    * The code is appended to a fixed base URL, and a MalformedURLException becomes an unchecked
    * Panic.
    */
   public static URL createAuthCodeURL(String code) {
      try {
         return new URL("https://www.photoservice.example?code=" + code);
      } catch (MalformedURLException e) {
         throw new Panic("broken auth url", e);
      }
   }

   /**
    * Unchecked, extending IllegalStateException, yet still declared in throws clauses so callers
    * can handle an unregistered client separately.
    */
   public static class InvalidClientException extends IllegalStateException {
      public InvalidClientException(String message, Throwable cause) {
         super(message, cause);
      }
   }
}
