package de.brilaro.ds.picasa;

import de.brilaro.core.json.JSONObject;
import de.brilaro.picasa.PicasaClient;
import de.brilaro.picasa.PicasaErr;
import de.brilaro.picasa.PicasaErrorType;
import de.brilaro.picasa.Service;
import de.brilaro.picasa.Session;

import java.util.Map;

import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.ds.DSApiDataValidation;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

/**
 * Checks a client id and secret by opening a session with a fixed token, then reading the kind of
 * error that comes back.
 */
class DatasourcePicasaApiDataValidation implements DSApiDataValidation {

	private final static String BROKEN_TEST_TOKEN = "{'refresh_token':'1234','tokenType':'Bearer','accessToken':'ACCESS_TOKEN_PLACEHOLDER','expires_in':'3600'}";


	@Override
	public Result<Boolean, DSErr> checkApiData(String clientId, String clientSecret, Map<String, String> params) {

		// TODO use a test client and not reading data from somewhere as production!

		// try to create a session with the given authentication data
		PicasaClient picasaClient = createTestClient(clientId, clientSecret);
		Service service = Service.create(picasaClient);
		// The session is always built from the same fixed token, so the result depends only on the
		// client id and secret.
		Result<Session, PicasaErr> session = service.getSession(DataSourcePicasaAuthentication.convert(DSAuthenticationOAuth2.Token.fromJson(new JSONObject(BROKEN_TEST_TOKEN))));

		// all ok, so the id/secret is valid
		if (session.isOk()) {
			return Result.ok(Boolean.TRUE);
		}
		// wrong value, so evil
		else if (session.getErr().getType() == PicasaErrorType.InvalidAuthToken) {
			// An invalid auth token answer is a valid check result of false, not a datasource
			// error.
			return Result.ok(Boolean.FALSE);
		} else if (session.getErr().getType() == PicasaErrorType.ProtocolError) {
			// this is the real sign, that the token was good while we know that we even broke the token!
			return Result.ok(Boolean.TRUE);
		}

		// any other error is passed on as a datasource error
		return Result.castErr(DataSourcePicasa.mapErr(session));
	}


	/**
	 * The scope is read-only, the name is "test" and the response type is Token; only the id and
	 * secret come from the caller.
	 */
	private PicasaClient createTestClient(String client_id, String client_secret) {
		return new PicasaClient(client_id, client_secret, PicasaClient.Scope.fromId(PicasaClient.Scope.PICASA_READ.getId()), "test",
				PicasaClient.ResponseType.Token);
	}

}
