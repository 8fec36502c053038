/*
 * Keeps the address check status of a postcard as a properties entry under a fixed id, written to
 * and read from JSON under the key status, which toJSON leaves out while the status is null.
 */
package de.brilaro.cewe.postcard;

import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.json.JSONObject;

/**
 * What the postcard keeps about its recipient address beside the address text: the status of
 * the address check (see AddressEnums.Status).
 */
public class PropertiesAddress implements ProjectDocument.PropertiesEntry {
	private static final String KEY_STATUS = "status";

	private final String mId;
	private String mStatus;

	public PropertiesAddress(String id) {
		mId = id;
	}

	@Override
	public String getId() {
		return mId;
	}

	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String status) {
		mStatus = status;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		if (mStatus != null) {
			json.put(KEY_STATUS, mStatus);
		}
		return json;
	}

	@Override
	public void read(JSONObject json) {
		// A missing or JSON-null status reads as null, and any other value becomes its string
		// form, so a stored 3 reads back as "3".
		mStatus = json.has(KEY_STATUS) && !json.isNull(KEY_STATUS) ? String.valueOf(json.get(KEY_STATUS)) : null;
	}
}
