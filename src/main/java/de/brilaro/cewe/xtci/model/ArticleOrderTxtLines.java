/*
 * Wraps a list of text lines under the entry name "line". Each line is an InnerElementString, not
 * a plain String.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "article_order_txt_lines")
public class ArticleOrderTxtLines implements java.io.Serializable {

    /**
     * Null until setLines runs. The getter returns this same list.
     */
    @ElementList(entry = "line", order = 1)
    protected List<InnerElementString> lines;


    public List<InnerElementString> getLines() {
        return lines;
    }

    public void setLines(List<InnerElementString> lines) {
        this.lines = lines;
    }

}
