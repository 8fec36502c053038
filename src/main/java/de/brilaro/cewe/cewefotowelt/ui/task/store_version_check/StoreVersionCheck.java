/*
 * Decides in the background whether a newer app version is offered for this device. It fetches a
 * JSON rule document from a URL, reads the installed versionCode, and compares that code with the
 * minVersion the rules select. getVersion walks the "rules" array in order. A rule counts only if
 * its "using" object matches the device properties from collectSystemProperties; its first
 * matching "selector" entry then gives the target version. Only a fetch failure surfaces as an
 * error result; failures while reading the installed version or evaluating the rules are logged
 * and replaced by 0.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.store_version_check;

import android.app.Activity;
import android.os.Build;

import de.brilaro.cewe.applib.core.utils.UtilHttp;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;

public class StoreVersionCheck {

	/**
	 * The rule document is evaluated only when its "version" field equals this value; any other
	 * value makes getVersion yield 0, so no update is reported.
	 */
	static final int API_VERSION = 1;

	private static StoreVersionCheck mInstance = null;

	public static StoreVersionCheck getInstance() {
		if (mInstance == null) {
			mInstance = new StoreVersionCheck();
		}
		return mInstance;
	}

	/**
	 * The task's result is ok(true) when the selected minVersion exceeds the installed
	 * versionCode, ok(false) otherwise, or the fetch error unchanged.
	 */
	public static Task<Boolean> checkForNewVersion(final Activity context, final String url) {
		return Task.create(Exec.inBackground(), () -> {
			final Result<JSONObject, DSErr> checkJSONResult = StoreVersionCheck.getInstance().getCheckJSON(url);
			if (checkJSONResult.hasErr()) {
				return Result.err(checkJSONResult.getErr());
			}

			// If the package info lookup fails, versionCode stays 0, so any target version above 0
			// reports an update.
			int versionCode = 0;
			try {
				versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			} catch (Exception e) {
				LoggerFactory.getLogger(StoreVersionCheck.class).error("Error getting package info!", e);
			}
			return StoreVersionCheck.getInstance().isNewVersionAvailable(checkJSONResult.get(), context, versionCode);
		});
	}

	Result<JSONObject, DSErr> getCheckJSON(String url) {
		return UtilHttp.getCheckJSON(url);
	}

	/**
	 * The comparison is strict: target 120 against installed 120 gives false, and target 121 gives
	 * true. An exception from getVersion, such as a malformed rule, counts as target 0, which is
	 * never greater than an installed code of 0 or more.
	 */
	Result<Boolean, DSErr> isNewVersionAvailable(JSONObject body, Activity context, int versionCode) {
		int getVersion = 0;
		try {
			getVersion = getVersion(body, context);
		} catch (Exception e) {
			LoggerFactory.getLogger(StoreVersionCheck.class).error("Error getting version!", e);
		}
		return Result.ok(getVersion > versionCode);
	}

	/**
	 * Rules are scanned in array order, and the first rule whose "using" applies and that has a
	 * matching selector decides. A rule whose "using" applies but has no matching selector falls
	 * through to the next rule. The method returns 0 when nothing matches.
	 */
	protected int getVersion(JSONObject body, Activity context) {
		int version = body.optInt("version");
		if (API_VERSION != version) {
			return 0;
		}

		final Map<String, String> systemProperties = collectSystemProperties(context);
		final JSONArray rules = body.getJSONArray("rules");
		for (int i = 0; i < rules.length(); i++) {
			final JSONObject current = rules.getJSONObject(i);
			final JSONObject using = current.getJSONObject("using");
			final JSONArray selector = current.getJSONArray("selector");
			if (applies(systemProperties, using)) { // check using, if this applies, we're good
				for (int j = 0; j < selector.length(); j++) {
					final JSONObject selectorNode = selector.getJSONObject(j);
					if (applies(systemProperties, selectorNode)) { // first matching selector wins
						LoggerFactory.getLogger(StoreVersionCheck.class).info("Target-Version: " + getTargetVersionFromSelector(selectorNode));
						return getTargetVersionFromSelector(selectorNode);
					}
				}
			}
		}

		return 0;
	}

	/**
	 * An empty or non-numeric minVersion gives 0: "57" gives 57, while "5.7" is logged and gives
	 * 0.
	 */
	private int getTargetVersionFromSelector(JSONObject selectorNode) {
		int version = 0;
		try {
			String versionString = selectorNode.optString("minVersion");
			if (versionString != null) {
				version = Integer.valueOf(versionString);
			}
		} catch (NumberFormatException e) {
			LoggerFactory.getLogger(StoreVersionCheck.class).error("Error getting selector version!", e);
		}
		return version;
	}

	/**
	 * These keys are the only properties a rule can match on.
	 */
	protected Map<String, String> collectSystemProperties(Activity context) {
		final Map<String, String> map = new HashMap<>();
		map.put("os", "android");
		map.put("id", context.getPackageName());
		map.put("device", android.os.Build.MODEL);
		map.put("apiVersion", "" + Build.VERSION.SDK_INT);
		map.put("cpuAbi", Build.CPU_ABI);
		return map;
	}

	/**
	 * A node applies when every non-empty value it sets equals the device's value for that key.
	 * Empty values act as wildcards, "minVersion" is ignored, and an empty node applies. For
	 * example, {"os":"android","apiVersion":"29"} applies only on SDK 29, and {"brand":"x"} never
	 * applies because "brand" is not collected.
	 */
	private boolean applies(Map<String, String> systemProperties, JSONObject jtgr) {
		boolean applies = true;
		for (Map.Entry<String, String> e : systemProperties.entrySet()) {
			final String actual = e.getValue();
			final String expected = jtgr.optString(e.getKey());

			if (!expected.isEmpty()) {
				if (!actual.equals(expected)) {
					// a given property does not match the system value
					applies = false;
				}
			}
		}

		for (Object k : jtgr.keySet()) {
			if (!(k instanceof String)) { // skip this
				continue;
			}

			final String key = (String) k;
			if (key.equals("minVersion")) { // skip this as we handle this special
				continue;
			}

			final String has = systemProperties.get(key);
			final String actual = jtgr.optString(key);
			if (!actual.isEmpty()) {
				if (has == null || !has.equals(actual)) {
					// the node requires a property the system lacks or has with another value
					applies = false;
				}
			}
		}



		return applies;
	}

}
