/*
 * Exposes a filter's id, its property ids, and a lookup of one property by id.
 */
package de.brilaro.cewe.wdyppm.v20141215;

import java.util.List;

public interface FilterSettings {
	String getFilterId();

	List<String> getFilterProperties();

	FilterProperty get(String id);
}
