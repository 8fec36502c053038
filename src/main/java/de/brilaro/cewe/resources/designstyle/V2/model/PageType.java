/*
 * Reads a page-kind layout binding from its element. The "type" attribute becomes a PageTypeEnum
 * and the required "id" is the layout id; any failure is wrapped in an UnmarshallingException.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.MissingRequiredAttributeException;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.Root;

import org.w3c.dom.Element;

/**
 * A layout fixed for a kind of page: attributes "type" (cover or page) and "id" (the layout id).
 */
@Root(name = "pageType")
public class PageType implements CustomUnmarshalling {
    private PageTypeEnum mPageType;
    private String mId;

    public PageTypeEnum getPageType() {
        return mPageType;
    }

    public String getId() {
        return mId;
    }

    @Override
    public void unmarshal(Element xmlElement) throws UnmarshallingException {
        try {
            // The type is parsed before the id is checked, so a bad type is reported even when the
            // id is also missing.
            mPageType = PageTypeEnum.fromXML(xmlElement.getAttribute("type"));
            mId = xmlElement.getAttribute("id");
            if (mId.isEmpty()) {
                throw new MissingRequiredAttributeException("id");
            }
        } catch (Exception e) {
            throw new UnmarshallingException(e);
        }
    }
}
