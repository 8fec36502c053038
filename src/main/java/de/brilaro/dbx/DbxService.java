/*
 * Handles the Dropbox OAuth2 sign-in and turns HTTP responses into JSON values or DBXErr results.
 * oauthStart builds the authorize URL, and oauthFinish turns the redirect back into a DbxToken.
 * createSession wraps a token in a DbxSession. The static helpers parseJSON and parseDownload are
 * what sessions call to run their requests. Any non-200 response goes through parseErrJson, which
 * maps the error_summary prefix to a DBXErr type, while a timeout becomes TemporarilyUnavailable.
 * A single static date format is shared, so access to it is synchronized.
 */
package de.brilaro.dbx;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.URL;
import de.brilaro.httpclient.URLBuilder;

import io.IOErr;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import std.Err;
import std.ExceptionalFunction;
import std.Optional;
import std.Panic;
import std.Result;
import std.Strings;

public class DbxService {
	private final DbxClient mClient;
	//2016-03-26T07:31:29Z
	private static SimpleDateFormat jsonDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

	private DbxService(DbxClient client) {
		mClient = client;
	}

	public static DbxService create(DbxClient client) {
		return new DbxService(client);
	}

	/**
	 * Returns the URL where the user must go to giving permissions. This will redirect to the {@link
	 * DbxClient#getRedirectURI()}.
	 */
	public String oauthStart() {
		// The flow id from the client becomes response_type, and the redirect_uri must match the
		// one sent later when the code is exchanged.
		return new URLBuilder("https://www.dropbox.com/1/oauth2/authorize").addQuery("client_id", mClient.getId())
				.addQuery("response_type", mClient.getFlow().getId()).addQuery("redirect_uri", mClient.getRedirectURI())
				.toString();
	}

	/**
	 * Assuming that the user returned <b>unmanipulated</b> to your configured {@link DbxClient#getRedirectURI()} pass
	 * the value of the location header of this redirect into this function to finalise the oauth flow. If the url
	 * contains a code, a request to DBX is made to exchange it for a token.
	 *
	 * @return the token or a {@link DBXErr} if not approved ({@link DBXErr.DBXErrType#Unauthorized}) or generally
	 * unknown json garbage.
	 */
	public Result<DbxToken, DBXErr> oauthFinish(String urlRefReturnedFromFirstRedirect) {
		final Result<URL, HTTPErr> urlResult = URL.parse(urlRefReturnedFromFirstRedirect);
		if (urlResult.isOk()) {
			final URL url = urlResult.get();
			final String code = url.getQueryParameters().get("code");
			final String notApproved = url.getQueryParameters().get("not_approved");
			// not_approved is checked before code, so a denial wins even if a code is also
			// present. The comparison ignores case under Locale.US.
			if (notApproved != null && notApproved.toLowerCase(Locale.US).equals("true")) {
				return Result.err(new DBXErr(DBXErr.DBXErrType.Unauthorized));
			}

			if (code != null) {
				// The form fields for the token endpoint; the TreeMap sends them in alphabetical
				// key order.
				final Map<String, String> post = new TreeMap<>();
				post.put("grant_type", "authorization_code");
				post.put("code", code);
				post.put("client_id", mClient.getId());
				post.put("client_secret", mClient.getSecret());
				post.put("redirect_uri", mClient.getRedirectURI());

				// A non-200 reply becomes a DBXErr through parseJSON. A 200 reply must hold
				// token_type, uid and access_token for the DbxToken constructor.
				return parseJSON(HTTPRequestBuilder.postForm("https://api.dropboxapi.com/oauth2/token", post))
						.ifOk(json -> Result.ok(new DbxToken(json)));
			} else {

				// Without a code the token is read from the URL fragment, as in a token-type flow.
				// Any missing fragment parameter becomes null in the token.
				return Result.ok(new DbxToken(url.getFragmentParameters().get("access_token"),
						url.getFragmentParameters().get("token_type"), url.getFragmentParameters().get("uid")));
			}
		}
		// Reached only when the URL could not be parsed; the parse error is wrapped as an Http
		// error.
		return Result.err(new DBXErr(DBXErr.DBXErrType.Http, urlResult.getErr()));
	}

	/**
	 * Creates a new session handle. If validate is true this method will query for the active account, just
	 * to ensure that the token is acceptable by the DBX infrastructure.
	 */
	public Result<DbxSession, DBXErr> createSession(DbxToken token, boolean validate) {
		final DbxSession sess = new DbxSession(this, token);
		if (validate) {
			// Calls users/get_current_account. Only an error matters here, and the account JSON is
			// discarded.
			final Result<JSONObject, DBXErr> user = sess.getUserInternal();
			if (user.hasErr()) {
				return Result.err(user.getErr());
			}

			return Result.ok(sess);
		}
		return Result.ok(sess);
	}


	/**
	 * Unparseable text throws Panic rather than returning an error Result.
	 */
	static synchronized Date parseDate(String text) {
		try {
			return jsonDateFormat.parse(text);
		} catch (ParseException e) {
			throw new Panic(e);
		}
	}

	static synchronized String printDate(Date date) {
		return jsonDateFormat.format(date);
	}

	/**
	 * Returns the Json object inside the HTTP response after validation or the proper err
	 */
	static Result<JSONObject, DBXErr> parseJSON(HTTPRequest req) {
		return parseJSON(HTTPRequestBuilder.asText(req));
	}


	static <T> Result<T, DBXErr> parseDownload(HTTPRequest req,
			ExceptionalFunction<T, InputStream, IOException> callback) {
		// The handler runs while the response stream is open. On a non-200 code the body is read
		// as UTF-8 text and parsed as a Dropbox error, and on 200 the callback consumes the
		// stream.
		Result<HTTPResponse<Result<T, DBXErr>>, HTTPErr> result = req.execute((r, in) -> {
			if (r.getCode() != 200) {
				DBXErr err = parseError(r.setContent(Strings.readUTF(in)));
				if (err == null) {
					// parseErrJson returns null only for code 200, which this branch has already
					// excluded.
					throw new Panic("illegal state");
				} else {
					return Result.err(err);
				}
			}

			return Result.ok(callback.apply(in));
		});

		if (result.isOk()) {
			HTTPResponse<Result<T, DBXErr>> resp = result.get();
			if (resp.getResponseContent().isPresent()) {
				// An error Result built inside the handler is returned unchanged.
				if (resp.getResponseContent().get().hasErr()) {
					return Result.castErr(resp.getResponseContent().get());
				}
			}

			T content = resp.getResponseContent().get().assertOk().get();
			HTTPResponse<T> contentResp = resp.setContent(content);
			DBXErr err = parseError(contentResp);
			if (err == null) {
				return Result.ok(contentResp.getResponseContent().get());
			}
			return Result.err(err);

		} else {
			// A DBXErr carried as the cause of the HTTP error is passed through as it is, instead
			// of being wrapped as Http.
			if (result.getErr().getCauseErr().isPresent() && (result.getErr().getCauseErr().get() instanceof DBXErr)) {

				return Result.err((DBXErr) result.getErr().getCauseErr().get());
			}

			return handleIOErr(result.getErr());
		}
	}

	/**
	 * Any non 200 response is parsed as a DBX error response and returned as {@link de.brilaro.dbx.DBXErr}.
	 */
	static Result<JSONObject, DBXErr> parseJSON(
			Result<HTTPResponse<String>, HTTPErr> result) {
		if (result.isOk()) {
			HTTPResponse<String> resp = result.get();
			DBXErr err = parseError(resp);
			if (err == null) {
				try {
					// The body is parsed only when parseError returned null, that is for code 200.
					return Result.ok(new JSONObject(resp.getResponseContent().get()));
				} catch (JSONException e) {
					return Result.err(new DBXErr(DBXErr.DBXErrType.ProtocolGarbage,
							"unparseable RPC " + resp.getResponseContent().get()));
				}
			} else {
				return Result.err(err);
			}
		} else {
			return handleIOErr(result.getErr());
		}
	}

	/**
	 * Only an IOErr of type Timeout maps to TemporarilyUnavailable. Every other failure, including
	 * causes that are not IOErr, maps to Http.
	 */
	private static <T> Result<T, DBXErr> handleIOErr(HTTPErr httpErr) {
		Optional<Err<?>> cause = httpErr.getCauseErr();
		if (cause.isPresent()) {
			if (cause.get() instanceof IOErr) {
				if (((IOErr) cause.get()).getType() == IOErr.IOErrType.Timeout) {
					return Result.err(new DBXErr(DBXErr.DBXErrType.TemporarilyUnavailable, httpErr));
				}
			}
		}
		return Result.err(new DBXErr(DBXErr.DBXErrType.Http, httpErr));
	}

	static DBXErr parseError(HTTPResponse<?> resp) {
		return parseErrJson(resp);
	}


	private static DBXErr parseErrJson(HTTPResponse<?> resp) {
		// null is the "no error" signal that every caller tests for.
		if (resp.getCode() == 200) {
			return null;
		}

		// Appends context for messages, for example " ->409@<url>: <request body>".
		final String additionalInfo = " ->" + resp.getCode() + "@" + resp.getRequest().getUrl().toString() + ": " +
				resp.getRequest()
						.getBody();

		String cnt;
		// A text body is preferred. Otherwise the first Dropbox-API-Result header value is used,
		// which covers download responses whose body is not text.
		if (resp.getResponseContent().isPresent() && resp.getResponseContent().get() instanceof CharSequence) {
			cnt = resp.getResponseContent().get().toString();
		} else {
			List<String> dbxresult = resp.getResponseHeaders().get("Dropbox-API-Result");
			if (dbxresult != null && dbxresult.size() > 0) {
				cnt = dbxresult.get(0);
			} else {
				cnt = "";
			}
		}

		JSONObject json = null;
		try {
			// Empty content leaves json null, which leads to the "got nothing" error below.
			if (cnt.length() > 0) {
				json = new JSONObject(cnt);
			}
		} catch (JSONException je) {
			return new DBXErr(DBXErr.DBXErrType.ProtocolGarbage, "expected error json, but got: " + cnt + additionalInfo);
		}

		if (json != null) {
			String summary = json.optString("error_summary");
			if (summary == null) {
				return new DBXErr(DBXErr.DBXErrType.ProtocolGarbage, "invalid error response: " + cnt + additionalInfo);
			}

			// Matching is by prefix on error_summary, so "path/not_found/.." becomes PathNotFound.
			// path/not_file also maps to PathNotFound, path/not_folder to ProtocolError, and any
			// unlisted summary to ProtocolGarbage.
			if (summary.startsWith("path/not_found")) {
				return new DBXErr(DBXErr.DBXErrType.PathNotFound, cnt + additionalInfo);
			} else if (summary.startsWith("path/not_folder")) {
				return new DBXErr(DBXErr.DBXErrType.ProtocolError, cnt + additionalInfo);
			} else if (summary.startsWith("path/malformed_path")) {
				return new DBXErr(DBXErr.DBXErrType.MalformedPath, cnt + additionalInfo);
			} else if (summary.startsWith("path/not_file")) {
				return new DBXErr(DBXErr.DBXErrType.PathNotFound, cnt + additionalInfo);
			} else if (summary.startsWith("unsupported_image/")){
				return new DBXErr(DBXErr.DBXErrType.UnsupportedImage, cnt + additionalInfo);
			} else {
				return new DBXErr(DBXErr.DBXErrType.ProtocolGarbage, "unsupported error, implement me: " + cnt + additionalInfo);
			}
		} else {
			return new DBXErr(DBXErr.DBXErrType.ProtocolGarbage, "expected error json but got nothing" +
					additionalInfo);
		}
	}
}
