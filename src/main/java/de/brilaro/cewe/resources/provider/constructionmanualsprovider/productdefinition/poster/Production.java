/*
 * Production settings of a poster definition: a print density kept as a string and parsed into a
 * density scalar on each getter call, plus the nested page element.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.poster;

import com.brilaro.wdg.Scalar;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name = "production")
public class Production {
	@Attribute
	private String printDensity;

	public Scalar<Scalar.UnitDensity> getPrintDensity() {
		return Scalar.UnitDensity.parseDensity(printDensity);
	}

	@Element
	private Page page;

	public Page getPage() {
		return page;
	}
}
