package std.datasource.abstractions.ds;

import de.brilaro.core.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.LoggerFactory;

import std.None;
import std.Panic;
import std.Result;
import std.datasource.DSErr;

/**
 * Provide oauth2 capabilities. In general the logic is this:
 * 1) Start flow: oauthStart creates the URL the user has to visit.
 * 2) Finish flow: after the user has logged in or denies access or something. The redirect url is triggered and the finish flow method must be called
 * 3) Update authentication creates or updates the authentication data, using the obtained token.
 */
public interface DSAuthenticationOAuth2 {

	/**
	 * Describes how to obtain the authentication token.
	 */
	enum AuthorizationFlow {

		Code("code"),

		Token("token");

		private final String mId;

		AuthorizationFlow(String id) {
			mId = id;
		}

		public String getId() {
			return mId;
		}

		/**
		 * Unknown ids fall back to {@link #Token}.
		 */
		public static AuthorizationFlow fromId(String type) {
			// Comparing from the constant side keeps a null id from throwing; null falls through
			// to Token.
			if (Code.getId().equals(type)) {
				return Code;
			} else {
				return Token;
			}
		}
	}

	/**
	 * Token data stored after oauthFinish; toJson and fromJson round-trip it.
	 */
	class Token {
		private final String mAccessToken;
		private final String mTokenType;
		private final Map<String, String> mExtra;

		public Token(String accessToken, String tokenType, Map<String, String> extra) {
			mAccessToken = accessToken;
			mTokenType = tokenType;
			// Copied into a sorted map and wrapped read-only, so changes the caller makes to its
			// map later do not show through, and keys serialize in sorted order.
			mExtra = Collections.unmodifiableMap(new TreeMap<>(extra));
		}

		public Token(String accessToken, String tokenType) {
			this(accessToken, tokenType, new TreeMap<>());
		}

		public String getAccessToken() {
			return mAccessToken;
		}

		public Map<String, String> getExtra() {
			return mExtra;
		}

		public String getTokenType() {
			return mTokenType;
		}

		public JSONObject toJson() {
			final JSONObject jo = new JSONObject();
			jo.put("tokenType", mTokenType);
			jo.put("accessToken", mAccessToken);

			// Extra entries are written flat beside the fixed keys; an extra named "tokenType" or
			// "accessToken" overwrites that field in the JSON.
			for (Map.Entry<String, String> e : mExtra.entrySet()) {
				jo.put(e.getKey(), e.getValue());
			}
			return jo;
		}

		public static Token fromJson(JSONObject jo) {
			final Map<String, String> temp = new TreeMap<>();
			// A missing key leaves the field as an empty string, never null.
			String tokenType = "";
			String accessToken = "";
			for (Object key : jo.keySet()) {
				String id = key.toString();
				String value = jo.optString(id);
				// Keys whose value optString gives as null are dropped, so they never reach the
				// fixed fields or the extras.
				if (value == null) {
					continue;
				}
				switch (id) {
					case "tokenType":
						tokenType = value;
						break;
					case "accessToken":
						accessToken = value;
						break;
					// Every key not named in a case goes into the extras, which lets toJson and
					// fromJson round-trip custom fields.
					default:
						temp.put(id, value);
						break;
				}
			}
			// The map is copied again by the constructor, so the read-only wrapper here does not
			// change the result.
			return new Token(accessToken, tokenType, Collections.unmodifiableMap(temp));
		}

		@Override
		public String toString() {
			return toJson().toString();
		}
	}

	/**
	 * OAuth2 client settings; the secret is written in plain form by toJson and toString.
	 */
	class Client {
		private final AuthorizationFlow mFlow;
		private final String mId;
		private final String mSecret;
		private final URL mRedirectURL;
		private final Map<String, String> mExtra;

		public Client(AuthorizationFlow flow, String id, String secret, URL redirectURL, Map<String, String> extra) {
			mFlow = flow;
			mId = id;
			mSecret = secret;
			mRedirectURL = redirectURL;
			mExtra = Collections.unmodifiableMap(new TreeMap<>(extra));
		}

		public Client(AuthorizationFlow flow, String id, String secret, URL redirectURL) {
			this(flow, id, secret, redirectURL, new TreeMap<>());
		}

		public Map<String, String> getExtra() {
			return mExtra;
		}

		public AuthorizationFlow getFlow() {
			return mFlow;
		}

		public String getId() {
			return mId;
		}

		public URL getRedirectURL() {
			return mRedirectURL;
		}

		public String getSecret() {
			return mSecret;
		}

		public JSONObject toJson() {
			final JSONObject jo = new JSONObject();
			jo.put("clientId", mId);
			jo.put("clientSecret", mSecret);
			// Fails if no redirect URL was set, since toString is called on it.
			jo.put("redirectURI", mRedirectURL.toString());
			jo.put("flow", mFlow.getId());
			// Extras share one flat namespace with clientId, clientSecret, redirectURI and flow,
			// and are written after them, so they overwrite a fixed key of the same name.
			for (Map.Entry<String, String> e : mExtra.entrySet()) {
				jo.put(e.getKey(), e.getValue());
			}
			return jo;
		}

		public static Client fromJson(JSONObject jo) {
			final Map<String, String> temp = new TreeMap<>();
			String clientId = "";
			String clientSecret = "";
			String redirectURI = "";
			String flow = "";
			for (Object key : jo.keySet()) {
				String id = key.toString();
				String value = jo.optString(id);
				if (value == null) {
					continue;
				}
				switch (id) {
					case "clientId":
						clientId = value;
						break;
					case "clientSecret":
						clientSecret = value;
						break;
					case "redirectURI":
						redirectURI = value;
						break;
					case "flow":
						flow = value;
						break;
					default:
						temp.put(id, value);
						break;
				}
			}

			// A missing redirectURI stays an empty string, which the URL constructor rejects, so
			// the parse fails and a Panic is thrown.
			URL url;
			try {
				url = new URL(redirectURI);
			} catch (MalformedURLException e) {
				LoggerFactory.getLogger(Client.class).warn("failed to parse redirect url {}", redirectURI);
				throw new Panic(e);
			}

			// An absent or unknown flow id maps to Token through fromId.
			return new Client(AuthorizationFlow.fromId(flow), clientId, clientSecret, url, Collections.unmodifiableMap(temp));
		}

		@Override
		public String toString() {
			// The output includes the client secret, so it shows up wherever this string is
			// logged.
			return toJson().toString();
		}
	}

	/**
	 * Initializes the oAuth2 process. After the user has responded, with allow or deny
	 * the redirect url will be triggered. You <b>must</b> then execute the oauthFinish step.
	 *
	 * @return the web endpoint which must be visited by the user
	 */
	URL oauthStart(Client client);

	/**
	 * Invoked as soon as the redirect url is triggered. This is an infix between {@link #oauthStart(Client)}
	 * and {@link #oauthUpdateAuthentication(Client, Token, boolean)}.
	 *
	 * @return The created Token. If the access was denied, all we see is an Err
	 */
	Result<Token, DSErr> oauthFinish(Client client, URL redirectedURL);

	/**
	 * Creates or updates the authentication data using the given token.
	 *
	 * @param createNew Creates a new entry, else, updates the existing one (if one exists)
	 */
	Result<None, DSErr> oauthUpdateAuthentication(Client client, Token authToken, boolean createNew);
}
