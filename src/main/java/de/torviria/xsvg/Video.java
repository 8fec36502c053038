package de.torviria.xsvg;

import java.io.File;
import java.util.List;

/**
 * A video placed in a document, with its optional QR code.
 */
public interface Video {

    File getVideoFile();

    /**
     * The parameter name is misleading; it takes the video file itself.
     */
    void setVideoFile(File document);

    String getClickId();

    /**
     * All images are frames of the video. This call is only supported by newer documents that have some information
     * what parts of the video are overlayed on the document.
     * <p>
     * NOTE: You have to check the video type to work in the correct way with the list. The type defines how the list is
     * ordered.
     *
     * @return list of frames or null if not supported
     */
    List<SVGImage> getVideoFrames();

    /**
     * When disabled, the QR code image is not meant to be shown.
     */
    boolean isQrCodeEnabled();

    void setQrCodeEnabled(boolean qrCodeEnabled);

    SVGImage getQrCode();

}
