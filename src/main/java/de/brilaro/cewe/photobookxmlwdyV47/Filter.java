/*
 * XML binding for a filter element made of six repeated string lists, one per criterion: theme,
 * type, orientation, pagetype, subcategory and product. The reflection serializer maps each field
 * through its annotation. The getters and setters pass the list instances through unchanged, so a
 * caller holding a returned list shares it with the filter.
 */
package de.brilaro.cewe.photobookxmlwdyV47;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

@Root(name = "filter")
public class Filter implements Serializable
{

	/**
	 * Each annotation's entry value is the XML tag for one item of that list. Renaming a field
	 * leaves the tag as it is, while editing an entry string changes the format that is read and
	 * written.
	 */
	@ElementList(entry ="theme")
	private List<InnerElementString> themes;

	@ElementList(entry = "type")
	private List<InnerElementString> types;

	@ElementList(entry ="orientation")
	private List<InnerElementString> orientations;

	@ElementList(entry ="pagetype")
	private List<InnerElementString> pageTypes;

	@ElementList(entry ="subcategory")
	private List<InnerElementString> subCategories;

	@ElementList(entry ="product")
	private List<InnerElementString> products;

	public List<InnerElementString> getThemes() {
		return themes;
	}

	public void setThemes(List<InnerElementString> themes) {
		this.themes = themes;
	}

	public List<InnerElementString> getTypes() {
		return types;
	}

	public void setTypes(List<InnerElementString> types) {
		this.types = types;
	}

	public List<InnerElementString> getOrientations() {
		return orientations;
	}

	public void setOrientations(List<InnerElementString> orientations) {
		this.orientations = orientations;
	}

	public List<InnerElementString> getPageTypes() {
		return pageTypes;
	}

	public void setPageTypes(List<InnerElementString> pageTypes) {
		this.pageTypes = pageTypes;
	}

	public List<InnerElementString> getSubCategories() {
		return subCategories;
	}

	public void setSubCategories(List<InnerElementString> subCategories) {
		this.subCategories = subCategories;
	}

	public List<InnerElementString> getProducts() {
		return products;
	}

	public void setProducts(List<InnerElementString> products) {
		this.products = products;
	}
}
