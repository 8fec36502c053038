/*
 * Binds the production element: a type string, which PPMManual requires to be simple, and the
 * cover and pages sections that hold the book's print geometry.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name = "production")
public class Production {

    @Attribute
    private String type;


    @Element
    private Cover cover;

    @Element
    private Pages pages;


    public String getType() {
        return type;
    }

    public Cover getCover() {
        return cover;
    }

    public Pages getPages() {
        return pages;
    }



}
