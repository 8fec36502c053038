package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.mobilecase;

import de.brilaro.xml.serializer.reflection.Root;

/**
 * The construction manual of a phone case (nothing of it is read yet).
 */
@Root(name = "definition")
public class ConstructionManualMobileCase {
}
