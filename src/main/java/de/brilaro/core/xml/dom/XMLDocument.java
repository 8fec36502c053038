/*
 * Concrete XML wrapper with factories for an empty document and a lenient file parse, plus the
 * visitor callback type for walking elements.
 */
package de.brilaro.core.xml.dom;

import java.io.File;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * A loaded or new XML document.
 */
public class XMLDocument extends XML {

    /**
     * Visits elements; returning false stops the traversal.
     */
    public interface ElementVisitor {
        boolean onVisit(XMLElement element);
    }

    public XMLDocument(Document document) {
        super(document);
    }

    public static XMLDocument createEmpty() {
        return newDocument();
    }

    /**
     * Parses the file; null if it cannot be read or parsed.
     */
    public static XMLDocument parse(File file) {
        try {
            // Any failure, whether I/O, parsing or configuration, is logged as a warning with the
            // file and turned into null.
            return load(file);
        } catch (Exception e) {
            LoggerFactory.getLogger(XMLDocument.class).warn("cannot parse " + file, e);
            return null;
        }
    }
}
