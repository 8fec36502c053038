/*
 * Holds an OAuth client's id, secret, scope, redirect URI and response type, and turns them into
 * JSON and back. The nested Scope and ResponseType enums pair each constant with the id string it
 * stands for.
 */
package de.brilaro.acd;

import de.brilaro.core.json.JSONObject;

public class ACDClient {

	private final String mId, mSecret, mRedirectURI;
	private final Scope mScope;
	private ResponseType responseType;

	public ACDClient(JSONObject json) {
		mId=json.getString("id");
		mSecret=json.getString("secret");
		// Reads the enum constant name, such as CLOUDDRIVE_READ, not the colon id. This matches
		// what toJson writes with name().
		mScope=Scope.valueOf(json.getString("scope"));
		mRedirectURI=json.getString("redirectURI");
		// The response type is not part of the JSON form, so a client read from JSON always has
		// null here.
		responseType=null;
	}
	public ACDClient(String id, String secret, Scope scope, String redirectURI, ResponseType responseType) {
		this.mId=id;
		this.mSecret=secret;
		this.mScope=scope;
		this.mRedirectURI=redirectURI;
		this.responseType=responseType;
	}

	public JSONObject toJson() {
		JSONObject json=new JSONObject();
		json.put("id", mId);
		json.put("secret", mSecret);
		json.put("scope", mScope.name());
		json.put("redirectURI", mRedirectURI);
		return json;
	}

	public String getId() {
		return mId;
	}
	public Scope getScope() {
		return mScope;
	}
	public String getSecret() {
		return mSecret;
	}
	public String getRedirectURI() {
		return mRedirectURI;
	}
	public ResponseType getResponseType() {
		return responseType;
	}

	public enum Scope {
		CLOUDDRIVE_READ("clouddrive:read"),
		CLOUDDRIVE_WRITE("clouddrive:write"),
		CLOUDDRIVE_READ_IMAGE("clouddrive:read_image"),
		/**
		 * Space-joined ids of read and write: "clouddrive:read clouddrive:write".
		 */
		CLOUDDRIVE_ALL(CLOUDDRIVE_READ.getId()+" "+CLOUDDRIVE_WRITE.getId()),
		;
		private final String mId;
		Scope(String id) {
			mId=id;
		}
		public String getId() {
			return mId;
		}

		/**
		 * Matches the full id string exactly. An id that matches no constant, or a different
		 * ordering of the combined one, throws a RuntimeException.
		 */
		public static Scope fromId(String scopeId) {
			for (Scope s : values()) {
				if(s.getId().equals(scopeId)) {
					return s;
				}
			}
			//TODO implement me!
			throw new RuntimeException("No acd scope with this id present! Implement me!");
		}
	}

	public enum ResponseType {
		Code("code"),
		Token("token"),
		;
		private final String mId;
		ResponseType(String id) {
			mId = id;
		}

		public String getId() {
			return mId;
		}
	}

}
