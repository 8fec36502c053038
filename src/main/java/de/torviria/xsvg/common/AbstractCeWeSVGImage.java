/*
 * Gives an SVG image element a parent layer and decides how its picture file is referenced: either
 * as a plain file URI or, if a local file exchange web server answered at class load, as a file
 * exchange URL. The class keeps that server check in one static flag shared by every instance, and
 * clears it on the first failed use. Image changes also keep the content rotation, local size and
 * angle in step with the document viewport. Clones get their own image transformation, which
 * points back at the clone.
 */
package de.torviria.xsvg.common;

import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.CeWeSVGLayer;
import de.torviria.xsvg.ImageTransformation;
import de.torviria.xsvg.Point;
import de.torviria.xsvg.ReferenceLayerSVGImage;
import de.torviria.xsvg.SVGImage;
import de.torviria.xsvg.ViewportRotation;
import de.torviria.xsvg.geometry.DefaultDimension;
import de.torviria.xsvg.geometry.DefaultPoint;
import de.torviria.xsvg.xml.DOMUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCeWeSVGImage<D extends AbstractCeWeSVGDocument<?, ? extends CeWeSVGLayer>> extends AbstractSVGRectangle implements ReferenceLayerSVGImage {


    private static final String FILE_EXCHANGE_BASE_URI = "http://%s:20080/web/fileExchange?fp=%s";
    private static final Logger LOG = LoggerFactory.getLogger(AbstractCeWeSVGImage.class);
    /**
     * Set once in the static block below and shared by all instances. setFileAsFileExchangeUri
     * sets it to false after any failure, which turns file exchange off for all later images in
     * this class loader.
     */
    private static boolean isFileExchangeAvailable;

    static {
        //no file exchange in a live environment
        final String systemStatus = System.getProperty("systemStatus");
        // A systemStatus property containing "live" in any letter case skips the probe entirely; a
        // missing property counts as not live.
        final boolean customerEnvironment = systemStatus != null && systemStatus.toLowerCase().contains("live");
        if (!customerEnvironment) {
            URL uri = null;
            try {
                // The probe throws if the host can't be resolved or nothing accepts the
                // connection; only a normal return enables file exchange.
                uri = tryToConnect();
                isFileExchangeAvailable = true;
            } catch (UnknownHostException e) {
                LOG.error(e.getMessage(), e);
                isFileExchangeAvailable = false;
            } catch (IOException e) {
                LOG.warn("Unable to use fileexchange protocol, because local web server doesn't listen to url: " + uri);
                isFileExchangeAvailable = false;
            }
        } else {
            isFileExchangeAvailable = false;
        }
    }

    private DefaultCeWeSVGLayer<D> parent;
    /**
     * Created bound to this image; setImageTransformation and clone re-bind the back reference
     * whenever the instance is replaced.
     */
    private ImageTransformation imageTransformation = new ImageTransformation(this);

    protected AbstractCeWeSVGImage(DefaultCeWeSVGLayer<D> parent, String id, DefaultPoint upperLeftPoint,
            final DefaultDimension dimension, TransformListParserFactory transformListParserFactory) throws CeWeSVGDocumentException {
        super(id, upperLeftPoint, dimension, transformListParserFactory);
        this.parent = parent;
    }

    @Override
    public File getImageFile() {
        return getImageFile(getParent(), getImageString());
    }

    @Override
    public ImageTransformation getImageTransformation() {
        return imageTransformation;
    }

    @Override
    public DefaultCeWeSVGLayer<D> getParent() {
        return this.parent;
    }

    void setParent(DefaultCeWeSVGLayer<D> parent) {
        this.parent = parent;
    }

    @Override
    protected double getPixelToMMScale() {
        return getParent().getParent().getPixelToMMScale();
    }

    @Override
    protected ViewportWrapper getViewport() {
        return this.parent.getParent().getViewport();
    }

    @Override
    public boolean hasDefaultContent() {
        // An initial reference counts as default content without looking at the file. Otherwise
        // the href must resolve to the document's default image file, and an href that can't be
        // resolved (null) counts as not default.
        if (hasInitialReference()) {
            return true;
        }
        File imageFile = getImageFile();
        if (imageFile == null) {
            return false;
        }
        return imageFile.equals(getParent().getParent().getDefaultImage());

    }

    protected abstract boolean hasInitialReference();

    protected abstract void setImage(String imageFilePath);

    @Override
    public void setImage(File imageFile) {
        // Any image set through a File replaces the initial reference.
        setHasInitialReference(false);
        // The plain file URI is used when file exchange doesn't apply to this file or building its
        // URL failed; the second check runs only when the first one allows it.
        if (!useFileExchange(imageFile) || !setFileAsFileExchangeUri(imageFile)) {
            setImage(imageFile.toURI().toString());
        }

        // The old rotation must be read before setRotationOfContent overwrites it. The difference
        // then rotates the local size and the angle, so the box follows the viewport rotation at
        // the moment of the change.
        ViewportRotation oldContentRotation = getRotationOfContent();
        ViewportRotation newRotation = getRotationForNewContent();

        //just to update the new content rotation for item
        setRotationOfContent(newRotation);
        ViewportRotation diffOldAndNew = oldContentRotation.subtract(newRotation);
        setLocalSize(getLocalSize().rotate(diffOldAndNew));
        increaseAngle(diffOldAndNew);
    }

    @Override
    protected ViewportRotation getRotationForNewContent() {
        return this.parent.getParent().getViewport().getViewportRotation();
    }

    @Override
    public void setImage(URI imageURI, SVGImage.ImageType imageType) {
        setImageType(imageType);
        setImage(imageURI.toString());
    }

    public abstract void setHasInitialReference(boolean hasInitialReference);

    @Override
    public void setImageTransformation(ImageTransformation imageTransformation) {
        this.imageTransformation = imageTransformation;
        imageTransformation.setSVGImage(this);
    }

    @Override
    public void setRescaledImage(File imageFile) {
        if (useFileExchange(imageFile) && setFileAsFileExchangeUri(imageFile)) {
            return;
        }
        setImage(imageFile.toURI().toString());
    }

    @Override
    public Point getProductionCenterPositionMM() {
        return parent.getParent().correctMMPositionForProduction(getCenterPositionMM());
    }

    @Override
    public float getProductionRotation() {
        // The document's production rotation angle is added to the element's own rotation.
        return getRotation() + parent.getParent().getProductionRotation().getAngle();
    }


    @Override
    public AbstractCeWeSVGImage<D> clone() throws CloneNotSupportedException {
        // The transformation is deep copied and pointed at the clone. Without this, the clone and
        // the original would share one transformation that still refers to the original.
        AbstractCeWeSVGImage<D> clone = (AbstractCeWeSVGImage<D>) super.clone();
        clone.imageTransformation = clone.imageTransformation.clone();
        clone.imageTransformation.setSVGImage(clone);
        return clone;
    }

    /**
     * Turns an href into a file. A file exchange URL is first reduced to its URL decoded fp value,
     * so an fp value of "%2Ftmp%2Fa.jpg" yields "/tmp/a.jpg". Any href is resolved against the
     * document URI. Resolution errors return null instead of propagating.
     */
    private static File getImageFile(CeWeSVGLayer layer, String newId) {
        try {
            final URI documentURI = layer.getParent().getDocumentURI();
            if (newId.startsWith("http://") && newId.contains("/web/fileExchange?fp=")) {
                final String[] parts = newId.split("fp=");
                final String encodedFilePath = parts[1];
                try {
                    newId = URLDecoder.decode(encodedFilePath, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    //should never happen, UTF-8 should be supported always
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
            return DOMUtil.resolveToFile(newId, documentURI, "can not resolve image href to file");
        } catch (CeWeSVGDocumentException e) {
            return null;
        }
    }

    private boolean useFileExchange(final File imageFile) {
        // File exchange is used only while the static flag is set and the file's parent directory
        // path contains "archive" or "tmpdata"; a null file or a file with no parent directory
        // never uses it.
        boolean useFileExchange = false;
        if (imageFile != null && isFileExchangeAvailable) {
            final String currentImageDir = imageFile.getParent();
            if (currentImageDir != null) {
                useFileExchange = currentImageDir.contains("archive") || currentImageDir.contains("tmpdata");
            }
        }
        return useFileExchange;
    }

    private boolean setFileAsFileExchangeUri(final File imageFile) {
        // Builds the file exchange URL from the canonical local host name, after one fixed domain
        // rewrite, and the URL encoded absolute path, then stores it through setImage(URI,
        // ImageType). On any exception it logs the error, disables file exchange for the whole
        // class and returns false, so the caller falls back to a file URI.
        try {
            final String hostName = InetAddress.getLocalHost().getCanonicalHostName().replaceAll("imaging\\.example", "imaging-lan.example");
            final String encodedFilePath = URLEncoder.encode(imageFile.getAbsolutePath(), "UTF-8");
            final URI uri = new URI(String.format(FILE_EXCHANGE_BASE_URI, hostName, encodedFilePath));
            LOG.debug("Using file exchange instead of direct file access with uri: "+uri.toString());
            setImage(uri, getImageType());
            return true;
        } catch (final Exception exception) {
            LOG.error("Unable to use fileexchange: "+exception.getMessage(), exception);
            isFileExchangeAvailable = false;
            return false;
        }
    }

    private static URL tryToConnect() throws IOException {
        // Probes with an empty fp value. Only the server's willingness to accept the connection
        // matters here.
        final String hostName = InetAddress.getLocalHost().getCanonicalHostName();
        final String dummyFilePath = "";
        final URL url = new URL(String.format(FILE_EXCHANGE_BASE_URI, hostName, dummyFilePath));
        final URLConnection URLConnection = url.openConnection();
        // Caps the connect wait at 5000 ms, so the class load stalls for at most that long on the
        // connection attempt.
        URLConnection.setConnectTimeout(5000);
        URLConnection.setDoOutput(true);

        // the following statements will throw an IOException, if the server
        // does not listen to the given url.
        URLConnection.connect();
        // Opening the output stream forces the request to be made, so a server that isn't
        // listening surfaces here as an IOException.
        URLConnection.getOutputStream().close();
        return url;
    }

}
