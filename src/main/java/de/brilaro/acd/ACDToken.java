/*
 * Holds an OAuth token response: its type, lifetime, refresh token and access token. It can be
 * built from the response's JSON or from single values, and toJson writes the same four snake_case
 * keys back.
 */
package de.brilaro.acd;

import de.brilaro.core.json.JSONObject;

public class ACDToken {

	private final String tokenType;
	/**
	 * Kept as the relative lifetime from the response. No time of issue is stored, so it cannot
	 * tell by itself when the token expires.
	 */
	private final long expiresIn;
	private final String refreshToken,accessToken;


	public ACDToken(JSONObject json) {
		this.tokenType=json.getString("token_type");
		this.expiresIn=json.getLong("expires_in");
		this.refreshToken=json.getString("refresh_token");
		this.accessToken=json.getString("access_token");
	}

	/**
	 * Note the parameter order: the access token comes before the refresh token, unlike in the
	 * field declarations.
	 */
	public ACDToken(String tokenType, long expiresIn, String accessToken, String refreshToken) {
		this.tokenType=tokenType;
		this.expiresIn=expiresIn;
		this.refreshToken=refreshToken;
		this.accessToken=accessToken;
	}

	public JSONObject toJson() {
		JSONObject json=new JSONObject();
		json.put("token_type", tokenType);
		json.put("expires_in", expiresIn);
		json.put("refresh_token", refreshToken);
		json.put("access_token", accessToken);
		return json;
	}


	public String getTokenType() {
		return tokenType;
	}

	public long getExpiresIn() {
		return expiresIn;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public String getAccessToken() {
		return accessToken;
	}

	@Override
	public String toString() {
		return "Token{" +
				"tokenType='" + tokenType + '\'' +
				", expiresIn=" + expiresIn +
				", refreshToken='" + refreshToken + '\'' +
				", accessToken='" + accessToken + '\'' +
				'}';
	}

}
