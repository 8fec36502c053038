/*
 * Builds one category record from a JSON object plus the product it belongs to and exposes the
 * parsed values through getters; the no-argument constructor leaves every field at its default.
 */
package de.brilaro.cewe.applib.core.utils;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

public class DesignCategory implements Serializable {
	String product;
	int numberOfTemplates;
	int numberOfSubcategories = 0;
	String name;
	String id;
	int representativeId;
	List<Integer> priceClasses;

	public DesignCategory() {
	}

	public DesignCategory(JSONObject jsonObj, String product) {
		this.product = product;
		this.numberOfTemplates = jsonObj.optInt("numberOfElements");

		this.name = jsonObj.optString("name");
		this.id = jsonObj.optString("id");

		// Not inside a try, so a failure to read representatives leaves the constructor by
		// exception; an empty array keeps representativeId at 0.
		JSONArray representives = jsonObj.getJSONArray("representatives");
		if(representives.length() > 0) {
			representativeId = representives.getInt(0);
		}

		// priceClasses is never null after this constructor; if reading fails midway, the values
		// added before the failure stay in the list.
		priceClasses = new ArrayList<>();
		try {
			JSONArray priceClassesJSON = jsonObj.getJSONArray("priceClasses");
			for (int i = 0; i < priceClassesJSON.length(); i++) {
				priceClasses.add(priceClassesJSON.getInt(i));
			}
		} catch(JSONException e) {
			LoggerFactory.getLogger(getClass()).error("No price classes present!");
		}

		// Only the length of subCategories is used; their contents are not parsed, and on failure
		// the count stays at what it had reached.
		try {
			JSONArray subCategories = jsonObj.getJSONArray("subCategories");
			for (int i = 0; i < subCategories.length(); i++) {
				numberOfSubcategories++;
			}
		} catch(JSONException e) {
			LoggerFactory.getLogger(getClass()).error("No price classes present!");
		}
	}

	public String getProduct() {
		return product;
	}

	public int getNumberOfSubcategories() {
		return numberOfSubcategories;
	}

	public int getRepresentativeId() {
		return representativeId;
	}

	public int getNumberOfTemplates() {
		return numberOfTemplates;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public List<Integer> getPriceClasses() {
		return priceClasses;
	}
}
