package de.torviria.xsvg.factory;

import de.torviria.xsvg.CeWeComposedSVG;
import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.CeWeSVGDocumentFactory;
import de.torviria.xsvg.CeWeSVGDocumentMetadata;
import de.torviria.xsvg.dom.DOMCeWeSVGDocumentFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import org.w3c.dom.Document;

/**
 * <p>
 * This factory class is used to create {@link CeWeSVGDocument} or
 * {@link CeWeComposedSVG} objects.
 * </p>
 * <p>
 * By default, the DOM implementation is used. This can be changed via
 * {@link #setImplementation(Implementation)}, but please be aware that this
 * must be done before creating any objects via this factory as the choice only
 * affects newly created instances afterwards.
 * </p>
 * 
 */
public final class DocumentFactory {
    /**
     * Static and shared by every caller, so a change through setImplementation affects all later
     * creations in the process, not just the caller's own.
     */
    private static Implementation implementation = Implementation.DOM;

    /**
     * The particular SVG Library implementation this factory uses.
     *
     */
    public enum Implementation {
        /**
         * Each constant holds exactly one factory instance, and every document created through
         * this implementation goes through it.
         */
        DOM(new DOMCeWeSVGDocumentFactory());

        private final CeWeSVGDocumentFactory factory;

        Implementation(CeWeSVGDocumentFactory factory) {
            this.factory = factory;
        }
    }

    private DocumentFactory() {
        // static class
    }

    /**
     * Sets the current SVG library implementation used by this factory.
     *
     * @param impl
     *            The implementation to use. If null, the current one is kept.
     *
     * @see DocumentFactory
     */
    public static void setImplementation(Implementation impl) {
        // A null argument is ignored rather than rejected, so the implementation in effect can
        // never become null.
        if (impl != null) {
            implementation = impl;
        }
    }

    /**
     * Gets the current SVG library implementation used by this factory.
     *
     * @see DocumentFactory
     *
     * @return Current CeWeSVGLibImplementation
     */
    public static Implementation getImplementation() {
        return implementation;
    }

    /**
     * Creates a new CeWeComposedSVG from a CeWeSVGDocument.
     *
     * @param document
     *            The CeWeSVGDocument that this CeWeComposedSVG will manipulate.
     * @return The new CeWeComposedSVG.
     * @exception CeWeSVGDocumentException
     *                If problems with XML structure of SVG or access to included
     *                images occur.
     * @see CeWeSVGDocument
     */
    public static CeWeComposedSVG createCeWeComposedSVG(final CeWeSVGDocument document)
            throws CeWeSVGDocumentException {
        // Reads the current implementation at call time, so documents made before a switch keep
        // whatever the earlier factory produced.
        return implementation.factory.createCeWeComposedSVG(document);
    }

    /**
     * Creates a new CeWeComposedSVG from an URI.
     *
     * @param documentURI
     *            The URI of the SVG document that this CeWeComposedSVG will
     *            manipulate.
     * @return The new CeWeComposedSVG.
     * @exception CeWeSVGDocumentException
     *                If problems with XML structure of SVG or access to included
     *                images occur.
     * @see CeWeSVGDocument
     */
    public static CeWeComposedSVG createCeWeComposedSVG(final URI documentURI) throws CeWeSVGDocumentException {
        // Loads the document first and then wraps it, so any read or parse failure surfaces before
        // a composed object exists.
        return createCeWeComposedSVG(createCeWeSVGDocument(documentURI));
    }

    /**
     * Creates a new CeWeSVGDocument from a {@link CeWeSVGDocumentMetadata}
     * object.
     *
     * @param metadata
     *            The {@link CeWeSVGDocumentMetadata} that contains information
     *            about the document or file.
     * @return The new CeWeSVGDocument.
     * @exception CeWeSVGDocumentException
     *                If problems with XML structure or access to included images
     *                occur.
     * @see CeWeSVGDocument
     */
    public static CeWeSVGDocument createCeWeSVGDocument(final CeWeSVGDocumentMetadata metadata)
            throws CeWeSVGDocumentException {
        // The design element ID is applied only after loading succeeds; a failed load throws
        // before metadata is touched.
        final CeWeSVGDocument result = createCeWeSVGDocument(metadata.getDocumentURI());
        result.setDesignElementID(metadata.getDesignElementID());
        return result;
    }

    /**
     * Creates a new CeWeSVGDocument from a File.
     *
     * @param file
     *            The File that this CeWeSVGDocument will read.
     * @return The new CeWeSVGDocument.
     * @exception CeWeSVGDocumentException
     *                If problems with XML structure or access to included images
     *                occur.
     * @see CeWeSVGDocument
     */
    public static CeWeSVGDocument createCeWeSVGDocument(final File file) throws CeWeSVGDocumentException {
        return createCeWeSVGDocument(file.toURI());
    }

    /**
     * Creates a new CeWeSVGDocument from an URI.
     *
     * @param documentURI
     *            The URI to read the document from.
     * @return The new CeWeSVGDocument.
     * @exception CeWeSVGDocumentException
     *                If problems with XML structure or access to included images
     *                occur.
     * @see CeWeSVGDocument
     */
    public static CeWeSVGDocument createCeWeSVGDocument(final URI documentURI) throws CeWeSVGDocumentException {
        // Kept outside the try block so the finally clause can close it even when the read fails
        // partway.
        InputStream is = null;
        try {
            // Throws an IOException subclass for URIs with no URL handler, which is then wrapped
            // like any other read error below.
            final URL url = documentURI.toURL();
            is = url.openStream();
            // The stream is closed in the finally block only after the document has been built, so
            // the implementation must finish reading during this call.
            return createCeWeSVGDocument(documentURI, is);
        } catch (final IOException ioe) {
            // The URI text is put into the message so a failed load can be traced to its source.
            throw new CeWeSVGDocumentException("Error while reading file " + documentURI.toString(), ioe);
        } finally {
            // A failure while closing is only printed, so it never replaces the parsed result or
            // the original exception.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates a new CeWeSVGDocument from an {@link InputStream}.
     *
     * @param documentURI
     *            The URI of the file, should not be null.
     * @param is
     *            The {@link InputStream} to read the document from.
     * @return The new CeWeSVGDocument.
     *
     *
     * @exception CeWeSVGDocumentException
     *                If problems with XML structure or access to included images
     *                occur.
     * @see CeWeSVGDocument
     */
    public static CeWeSVGDocument createCeWeSVGDocument(final URI documentURI, final InputStream is)
            throws CeWeSVGDocumentException {
        // Passes false, but the flag has no effect on the call made below.
        return createCeWeSVGDocument(documentURI, is, false);
    }

    /**
     * Creates a new CeWeSVGDocument from an {@link InputStream}.
     *
     * @param documentURI
     *            The URI of the file, should not be null.
     * @param is
     *            The {@link InputStream} to read the document from.
     * @param allowExternalEntities
     *            Not used.
     * @return The new CeWeSVGDocument.
     *
     *
     * @exception CeWeSVGDocumentException
     *                If problems with XML structure or access to included images
     *                occur.
     * @see CeWeSVGDocument
     */
    public static CeWeSVGDocument createCeWeSVGDocument(final URI documentURI, final InputStream is,
            boolean allowExternalEntities) throws CeWeSVGDocumentException {
        // The allowExternalEntities flag is not forwarded; the result is the same whatever value
        // is passed.
        return implementation.factory.createCeWeSVGDocument(documentURI, is);
    }

    /**
     * Creates a new CeWeSVGDocument using either already parsed XML tree or the
     * DOM instance.
     *
     * @param document
     *            DOM document with svg root element.
     * @return The new CeWeSVGDocument.
     *
     *
     * @exception CeWeSVGDocumentException
     *                If problems with XML structure or access to included images
     *                occur.
     * @see CeWeSVGDocument
     */
    public static CeWeSVGDocument createCeWeSVGDocument(final Document document)
            throws CeWeSVGDocumentException {
        // Delegates to the factory's composed-SVG creation for DOM input, so the returned object
        // comes from that path.
        return implementation.factory.createCeWeComposedSVG(document);
    }
}
