/*
 * Exception carrying the result code and intent of an activity that did not return success, with a
 * JSON message built from them.
 */
package de.brilaro.android.core.fragment;

import android.content.Intent;

import de.brilaro.android.core.utils.UtilBundle;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLaunchFailedException extends Exception {
	int mResultCode;
	Intent mData;

	public ActivityLaunchFailedException(int resultCode, Intent data) {
		mResultCode = resultCode;
		mData = data;
	}

	public int getResultCode() {
		return mResultCode;
	}

	public Intent getData() {
		return mData;
	}

	/**
	 * For result code 0 and no data the message is {"resultCode":0}; a JSONException is swallowed,
	 * keeping whatever was already put.
	 */
	@Override
	public String getMessage() {
		JSONObject json = new JSONObject();
		try {
			json.put("resultCode", mResultCode);
			if(mData!=null) {
				json.put("data", UtilBundle.toJSON(mData.getExtras()));
			}
		} catch (JSONException e) {}
		return json.toString();
	}
}
