/*
 * Serializable page model mapped to a page XML element, holding its number, type, backgrounds and
 * areas plus a width and a draw offset. A static helper orders areas by their z position.
 */
package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Root(name = "page")
public class PageLayer implements  Serializable {

	@Attribute
	private int pagenr;

	@Attribute
	private String type;

	@ElementList(entry = "background")
	private List<Background> backgrounds;

	@ElementList(entry = "area")
	private List<Area> areas;
	/**
	 * Unlike the fields above, these carry no serializer annotation.
	 */
	private float width;
	private float drawOffset;

	public int getPagenr() {
		return pagenr;
	}

	public void setPagenr(int pagenr) {
		this.pagenr = pagenr;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<Background> getBackgrounds() {
		return backgrounds;
	}

	public void setBackgrounds(List<Background> backgrounds) {
		this.backgrounds = backgrounds;
	}

	public List<Area> getAreas() {
		return areas;
	}

	public void setAreas(List<Area> areas) {
		this.areas = areas;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float pWidth) {
		width = pWidth;
	}

	public float getDrawOffset() {
		return drawOffset;
	}

	public void setDrawOffset(float pDrawOffset) {
		drawOffset = pDrawOffset;
	}

	/**
	 * Sorts the given list in place, ascending by z position; the sort is stable, so areas with
	 * equal z keep their relative order.
	 */
	public static void sortAreasByZLayer(List<Area> pAreas) {
		Collections.sort(pAreas, new Comparator<Area>() {
			@Override
			public int compare(Area lhs, Area rhs) {
				return lhs.getZposition() - rhs.getZposition();
			}
		});

	}
}
