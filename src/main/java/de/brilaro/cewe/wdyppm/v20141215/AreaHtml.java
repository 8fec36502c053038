/*
 * Rich-text area abstraction that reads and writes markup and an empty state.
 */
package de.brilaro.cewe.wdyppm.v20141215;

public interface AreaHtml extends AreaBase {
    void setMarkup(String html);

    String getMarkup();

    boolean isEmpty();

    void setEmpty(boolean val);
}
