/*
 * Serializer-mapped holder of an MCF page background, whose only state is the template name,
 * written as an XML attribute.
 */
package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * A page background of an MCF page: the template name encodes the background (id or color
 * name) and optional hue/fading parts, which WDYConverter parses.
 */
@Root(name = "background")
public class Background implements Serializable {

    @Attribute
    private String templatename;

    public String getTemplatename() {
        return templatename;
    }

    public void setTemplatename(String templatename) {
        this.templatename = templatename;
    }

    /**
     * Copies the single String field into a new instance without calling super.clone(), so
     * Cloneable is not needed.
     */
    @Override
    public Background clone() {
        Background b = new Background();
        b.templatename = templatename;
        return b;
    }
}
