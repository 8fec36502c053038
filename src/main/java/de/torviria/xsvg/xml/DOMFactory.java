/*
 * Parses XML input into namespace-aware DOM Documents, either from a stream or from a URI. A URI
 * is opened by a process-wide Resolver if one has been set, otherwise through its own URL. Parser
 * configuration errors surface as IOException, and any failure on the URI path becomes a
 * CeWeSVGDocumentException.
 */
package de.torviria.xsvg.xml;

import de.torviria.xsvg.CeWeSVGDocumentException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Parses namespace aware DOM documents; documents given by URI are opened through the {@link Resolver} if one is
 * set, else by the URI itself.
 */
public final class DOMFactory {
    /**
     * The field is volatile so a resolver set on one thread is seen by parses on other threads.
     */
    private static volatile Resolver sResolver;

    private DOMFactory() {
    }

    /**
     * Opens the data behind a URI.
     */
    public interface Resolver {
        InputStream open(URI url) throws IOException;
    }

    /**
     * @param resolver null to open URIs directly
     */
    public static void setResolver(Resolver resolver) {
        sResolver = resolver;
    }

    public static Document createDocument(InputStream in) throws SAXException, IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setValidating(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // external DTDs of SVG files are not loaded
            builder.setEntityResolver((publicId, systemId) -> new org.xml.sax.InputSource(new java.io.StringReader("")));
            return builder.parse(in);
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
    }

    public static Document createDocument(URI uri) throws CeWeSVGDocumentException {
        // The resolver is read once into a local so that a concurrent setResolver cannot change it
        // partway through this call.
        Resolver resolver = sResolver;
        // try-with-resources closes the stream even when parsing fails.
        try (InputStream in = resolver != null ? resolver.open(uri) : uri.toURL().openStream()) {
            return createDocument(in);
        } catch (IOException | SAXException | IllegalArgumentException e) {
            throw new CeWeSVGDocumentException("Error while reading file " + uri, e);
        }
    }
}
