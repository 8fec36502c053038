/*
 * Declares an HTML render object: its markup, parsed document, background color as an int, and an
 * inner matrix written into a caller's array.
 */
package de.brilaro.cewe.render.model;

import org.w3c.dom.Document;

public interface RHTML extends RObject {
    
    
    interface AddressMarkupGenerator {
        String createMarkup(RHTML image);
    }
    
    String getMarkup();
    
    Document getHtml();
    
    
    int getBackgroundColor();
    
    
    void getInnerMatrix(float[] m);
    
    
}
