/*
 * Holds a poster page's size, bleed margins and safe margins as raw attribute strings, plus an
 * all-around-print flag, and turns each string into a length scalar only when its getter is
 * called.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.poster;

import com.brilaro.wdg.Scalar;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name = "page")
public class Page {
	@Attribute
	private String width;
	@Attribute
	private String height;
	@Attribute
	private String bleedMarginHorizontal;
	@Attribute
	private String bleedMarginVertical;
	@Attribute
	private String safeMarginHorizontal;
	@Attribute
	private String safeMarginVertical;
	@Attribute
	private boolean allAroundPrint;

	/**
	 * Each length getter parses its stored string again on every call and caches nothing, so
	 * whatever parseLength does with a malformed value happens here at the getter, not when the
	 * serializer loads the page.
	 */
	public Scalar<Scalar.UnitLength> getWidth() {
		return Scalar.UnitLength.parseLength(width);
	}

	public Scalar<Scalar.UnitLength> getHeight() {
		return Scalar.UnitLength.parseLength(height);
	}

	public Scalar<Scalar.UnitLength> getBleedMarginHorizontal() {
		return Scalar.UnitLength.parseLength(bleedMarginHorizontal);
	}

	public Scalar<Scalar.UnitLength> getBleedMarginVertical() {
		return Scalar.UnitLength.parseLength(bleedMarginVertical);
	}

	public Scalar<Scalar.UnitLength> getSafeMarginHorizontal() {
		return Scalar.UnitLength.parseLength(safeMarginHorizontal);
	}

	public Scalar<Scalar.UnitLength> getSafeMarginVertical() {
		return Scalar.UnitLength.parseLength(safeMarginVertical);
	}

	public boolean isAllAroundPrint() {
		return allAroundPrint;
	}
}
