/*
 * Holds an "onsite_printer" element with a wlan_enabled number and a list of printer conditions.
 * It converts to and from JSON under the same key names as the XML mapping. fromJSON returns null
 * for a null object and accepts a missing condition array.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Root(name = "onsite_printer")
public class OnSitePrinter implements Serializable {
	@Attribute(name = "wlan_enabled")
	private Integer wlanEnabled;
	@ElementList(entry = "condition")
	private List<PrinterCondition> conditions;

	public List<PrinterCondition> getConditions() {
		return conditions;
	}

	public Integer getWlanEnabled() {
		return wlanEnabled;
	}

	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		JSONArray conditionsArray = new JSONArray();
		// Each condition goes through PrinterCondition.toJSON and is stored under the singular key
		// "condition", which is the key fromJSON reads back.
		for (PrinterCondition pc : conditions) {
			conditionsArray.put(pc.toJSON());
		}
		result.put("condition", conditionsArray);
		result.put("wlan_enabled", wlanEnabled);
		return result;
	}

	public static OnSitePrinter fromJSON(JSONObject obj) {
		if (obj == null) {
			return null;
		}
		OnSitePrinter result = new OnSitePrinter();
		// A missing array leaves this list empty, so a printer built here never has null
		// conditions.
		List<PrinterCondition> conditions = new ArrayList<PrinterCondition>();
		JSONArray jsonA = obj.optJSONArray("condition");
		if (jsonA != null) {
			for (int i = 0; i < jsonA.length(); i++) {
				conditions.add(PrinterCondition.fromJSON(jsonA.getJSONObject(i)));
			}
		}
		result.conditions = conditions;
		result.wlanEnabled = obj.optInt("wlan_enabled");
		return result;
	}
}
