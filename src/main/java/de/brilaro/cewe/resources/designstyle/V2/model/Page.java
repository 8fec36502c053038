/*
 * Reads one <page> element into a template id and a page position. unmarshal maps the element onto
 * the nested XML holder and requires a non-empty template attribute. The position attribute goes
 * to PagePosition.fromXML with "defined" as the fallback text. Any failure, including a missing
 * template, is rethrown as UnmarshallingException. Pages later sorts Page objects by the position
 * set here.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.MissingRequiredAttributeException;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import org.w3c.dom.Element;

@Root(name = "Page")
public class Page implements CustomUnmarshalling {

    /**
     * The root element &lt;__page&gt;
     */
    @Root(name = "__page")
    public static class XML {
        /**
         * Mandatory parameter: ID of the layout template that has to be used.
         */
        @Attribute
        String template;

        /**
         * Optional parameter: position of the page, defaults to "defined".
         */
        @Attribute
        String position;
    }

    String mTemplate;
    PagePosition mPosition;

    public String getTemplate() {
        return mTemplate;
    }

    public void setTemplate(String template) {
        mTemplate = template;
    }

    public PagePosition getPosition() {
        return mPosition;
    }

    public void setPosition(PagePosition position) {
        mPosition = position;
    }

    @Override
    public void unmarshal(Element thiz) throws CustomUnmarshalling.UnmarshallingException {
        try {
            XMLUnmarshaller unmasher = new XMLUnmarshaller();
            XML xml = unmasher.unmarshal(thiz, XML.class);

            // evaluate mandatory template attribute
            if (xml.template == null || xml.template.isEmpty()) {
                throw new MissingRequiredAttributeException("template");
            }
            // The template is kept exactly as written, without trimming, and is checked only for
            // null or empty, so a whitespace-only id is accepted.
            mTemplate = xml.template;

            // evaluate optional position attribute
            mPosition = PagePosition.fromXML(xml.position, "defined");
        } catch (Exception e) {
            throw new UnmarshallingException(e);
        }

    }

}
