/*
 * Wraps a W3C DOM Document and covers the whole round trip. Static load methods parse streams,
 * files or strings with a namespace-aware builder into XMLDocument instances. Instance methods
 * reach the root, the top-level processing instructions and XPath matches through XMLElement.
 * write and asString serialize through a JAXP Transformer as UTF-8. The wrapped Document is held
 * by reference, so changes made through getDelegate show in later writes.
 */
package de.brilaro.core.xml.dom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A DOM document with helpers to load (namespace aware) and write it as UTF-8.
 */
public abstract class XML {

    /**
     * Subclasses and the static write method read this field directly.
     */
    protected final Document mDocument;

    protected XML(Document document) {
        mDocument = document;
    }

    /**
     * A fresh factory and builder are made on every call, so no builder instance is shared. The
     * factory is not namespace aware by default, and it is switched on here so that elements carry
     * their namespace URIs and local names.
     */
    private static DocumentBuilder builder() throws ParserConfigurationException {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder();
    }

    public static XMLDocument newDocument() {
        try {
            return new XMLDocument(builder().newDocument());
        } catch (ParserConfigurationException e) {
            // Rethrown unchecked so that callers of newDocument need not handle it.
            throw new IllegalStateException(e);
        }
    }

    public static XMLDocument load(InputStream in) throws IOException, SAXException, ParserConfigurationException {
        return new XMLDocument(builder().parse(in));
    }

    public static XMLDocument load(File file) throws IOException, SAXException, ParserConfigurationException {
        return new XMLDocument(builder().parse(file));
    }

    /**
     * Parses the markup text.
     */
    public static XMLDocument load(String markup) throws IOException, SAXException, ParserConfigurationException {
        // A character-stream source skips byte decoding, so an encoding named in the markup's
        // declaration has no effect.
        return new XMLDocument(builder().parse(new InputSource(new StringReader(markup))));
    }

    public static void write(XML document, OutputStream out) throws IOException {
        try {
            // A new identity transformer per call copies the DOM unchanged. Only method and
            // encoding are set, so no indentation is added.
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.METHOD, "xml");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.transform(new DOMSource(document.mDocument), new StreamResult(out));
        } catch (TransformerException e) {
            // Wrapped so that callers deal with a single IOException type.
            throw new IOException(e);
        }
    }

    public static String asString(XML document) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            write(document, out);
        } catch (IOException e) {
            // ByteArrayOutputStream does no real I/O, so the IOException here comes from the
            // wrapped transformer error and is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        // Decoded as UTF-8 to match the encoding the transformer was set to.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public Document getDelegate() {
        return mDocument;
    }

    /**
     * The root element, or null for an empty document.
     */
    public XMLElement getDocumentElement() {
        Element e = mDocument.getDocumentElement();
        // Each call creates a new wrapper, so two calls return different objects for the same
        // element.
        return e == null ? null : new XMLElement(e);
    }

    /**
     * Creates the root element (the document must not have one yet).
     */
    public XMLElement createDocumentElement(String name) {
        Element e = mDocument.createElement(name);
        // appendChild throws a DOMException if the document already has a root element.
        mDocument.appendChild(e);
        return new XMLElement(e);
    }

    /**
     * The processing instructions on the top level of the document.
     */
    public List<XMLProcessingInstruction> getProcessingInstructions() {
        List<XMLProcessingInstruction> list = new ArrayList<>();
        // Only direct children of the document are scanned; instructions inside elements are left
        // out.
        NodeList nodes = mDocument.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
                list.add(new XMLProcessingInstruction((ProcessingInstruction) nodes.item(i)));
            }
        }
        return list;
    }

    /**
     * The elements the XPath expression selects, evaluated on the root element.
     */
    public List<XMLElement> match(String xpath) {
        XMLElement root = getDocumentElement();
        // A document without a root gives an empty list rather than null.
        return root == null ? new ArrayList<XMLElement>() : root.match(xpath);
    }

    public void write(OutputStream out) throws IOException {
        write(this, out);
    }

    public void write(File file) throws IOException {
        // The file is overwritten, and try-with-resources closes it even when writing fails.
        try (OutputStream out = new FileOutputStream(file)) {
            write(this, out);
        }
    }

    @Override
    public String toString() {
        return asString(this);
    }
}
