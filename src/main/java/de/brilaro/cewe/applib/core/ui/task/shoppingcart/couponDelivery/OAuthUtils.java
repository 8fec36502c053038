/*
 * Helpers for signing a user in through a partner's OAuth2 token endpoint with the password grant.
 * The caller builds a basic authorization header from the client id and secret, then passes it
 * with the connect strategy and the user to getOAuthToken. A wrong password comes back as a marker
 * token rather than as an error, so the result must be checked with userEnteredWrongPassword.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery;

import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import de.brilaro.cewe.xtci.model.ClientStrategyException;
import de.brilaro.cewe.xtci.model.User;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;

/**
 * Sign-in through a partner's OAuth2 service (password grant), and the API keys the order server
 * hands out for the photo services.
 */
public final class OAuthUtils {
	/** token text the partner service answers with for a wrong password */
	private static final String WRONG_PASSWORD = "invalid_grant";

	private OAuthUtils() {
	}

	/**
	 * The order server's API keys for the photo services are used as delivered. The original app
	 * kept them in an encoded form; that encoding is not reproduced here (README, State), so a
	 * server that delivers encoded keys gives keys that don't work.
	 */
	public static String decrypt(String value) {
		return value;
	}

	/**
	 * @return the HTTP basic authorization of the partner's client id and secret
	 */
	public static String constructKruidvatAuthorization(String applicationId, String applicationSecret) {
		// Id "a" and secret "b" give "a:b", which encodes to "Basic YTpi"; NO_WRAP keeps the
		// header on one line.
		String credentials = applicationId + ":" + applicationSecret;
		return "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	/**
	 * Asks the partner's token endpoint (the strategy's password target) for an access token of the
	 * user; fails with {@link OAuthException} if the service refuses.
	 */
	public static ListenableFuture<String> getOAuthToken(Context context, ClientStrategyException strategy, String authorization, User user) {
		return GCD.submit("oauth token", () -> {
			String endpoint = strategy.getPasswordTarget();
			if (endpoint == null || endpoint.isEmpty()) {
				throw new OAuthException("no token endpoint for " + strategy.getConnectStrategy());
			}
			// Both values are form-encoded, and a missing password is sent as an empty one.
			String body = "grant_type=password&username=" + enc(user.getLogin().getValue())
					+ "&password=" + enc(user.getPwd() == null ? "" : user.getPwd().getValue());
			HttpURLConnection c = (HttpURLConnection) new URL(endpoint).openConnection();
			try {
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				c.setRequestProperty("Authorization", authorization);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = c.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
				int code = c.getResponseCode();
				// Error responses put their body on the error stream, which can be null. An empty
				// body parses as an empty JSON object, while a non-empty body that isn't JSON
				// makes the constructor throw a JSONException.
				InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
				String answer = in == null ? "" : read(in);
				JSONObject json = answer.isEmpty() ? new JSONObject() : new JSONObject(answer);
				// A 400 with error invalid_grant is not an exception: the marker string is
				// returned as the token.
				if (code == 400 && WRONG_PASSWORD.equals(json.optString("error"))) {
					return WRONG_PASSWORD;
				}
				// Any other error status, or a success without an access_token, throws with the
				// status code and the error text.
				if (code >= 400 || !json.has("access_token")) {
					throw new OAuthException("token request failed: HTTP " + code + " " + json.optString("error"));
				}
				return json.getString("access_token");
			} finally {
				// Runs on every path, including thrown exceptions.
				c.disconnect();
			}
		});
	}

	/**
	 * @return true if the token answer says the password was wrong
	 */
	public static boolean userEnteredWrongPassword(String token) {
		// A null token also counts as a wrong password.
		return token == null || WRONG_PASSWORD.equals(token);
	}

	private static String enc(String s) throws java.io.UnsupportedEncodingException {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// Stops at the end of the stream, where read returns -1.
		while ((n = in.read(buf)) > 0) {
			b.write(buf, 0, n);
		}
		in.close();
		return b.toString("UTF-8");
	}
}
