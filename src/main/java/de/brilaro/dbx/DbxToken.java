/*
 * Holds the three Dropbox token fields. toJson writes the same keys the JSON constructor reads, so
 * a token can be stored and later restored.
 */
package de.brilaro.dbx;

import de.brilaro.core.json.JSONObject;

public class DbxToken {
	private final String tokenType;
	private final String uid;
	private final String accessToken;

	/**
	 * Each key is read with getString, and the keys match those written by toJson.
	 */
	public DbxToken(JSONObject obj) {
		this.tokenType = obj.getString("token_type");
		this.uid = obj.getString("uid");
		this.accessToken = obj.getString("access_token");

	}

	/**
	 * The argument order is access token, type, uid, which differs from the order of the fields
	 * and of the JSON keys.
	 */
	public DbxToken(String accessToken, String tokenType, String uid) {
		this.accessToken = accessToken;
		this.tokenType = tokenType;
		this.uid = uid;
	}

	public JSONObject toJson() {
		final JSONObject obj = new JSONObject();
		obj.put("token_type", tokenType);
		obj.put("uid", uid);
		obj.put("access_token", accessToken);
		return obj;
	}

	public String getTokenType() {
		return tokenType;
	}

	/**
	 * The token which has to be applied as bearer token for the Authorization header
	 */
	public String getAccessToken() {
		return accessToken;
	}

	public String getUid() {
		return uid;

	}

	@Override
	public String toString() {
		return "Token{" +
				"accessToken='" + accessToken + '\'' +
				", tokenType='" + tokenType + '\'' +
				", uid='" + uid + '\'' +
				'}';
	}
}
