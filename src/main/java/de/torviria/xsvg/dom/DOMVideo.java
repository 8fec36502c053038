/*
 * Collects the images that make up a video element: an optional QR code image and a list of frame
 * images, each looked up in the document by content id. Ids from the video tag are prefixed with
 * the nearest embed id on the tag or its ancestors, so a video inside an embedded slot finds that
 * slot's images. Each image found is marked APPLICATION_CONTROLLED, and ids with no matching image
 * are skipped silently. merge adds another video's frames and takes its QR code only as a
 * fallback. The video file is stored on the QR code image, so without a QR code it can be neither
 * read nor set.
 */
package de.torviria.xsvg.dom;

import de.torviria.xsvg.SVGImage;
import de.torviria.xsvg.Video;
import de.torviria.xsvg.xml.CeWeAttribute;
import de.torviria.xsvg.xml.DOMUtil;
import de.brilaro.core.text.UtilText;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation simply wrapping the frames and QR code image.
 */
public class DOMVideo implements Video {

    private String clickId;
    /**
     * Frames keep the order of the ids in the attribute, and merge appends after them.
     */
    private List<SVGImage> videoFrames = new ArrayList<SVGImage>(1);
    private SVGImage qrCode;

    public DOMVideo(Element videoTag, String clickId, DOMCeWeSVGDocument document) {
        this.clickId = clickId;
        // Computed once and reused for the QR code and every frame id.
        String prefix = getEmbedPrefix(videoTag);
        String qrCodeId = DOMUtil.getAttributeString(videoTag, CeWeAttribute.VIDEO_QRCODE);
        if (UtilText.isNotBlank(qrCodeId)) {
            qrCode = document.getImageByContentId(prependEmbedId(prefix, qrCodeId));
            if (qrCode != null) {
                qrCode.setImageType(SVGImage.ImageType.APPLICATION_CONTROLLED);
            }
        }
        String ids = DOMUtil.getAttributeString(videoTag, CeWeAttribute.VIDEO_FRAMES);
        if (UtilText.isNotBlank(ids)) {
            // Splits on runs of commas and spaces, e.g. "a, b  c" gives a, b and c; a leading
            // separator yields an empty first entry, which the blank check below skips.
            String[] split = ids.split("[, ]+");
            for (String id : split) {
                if (UtilText.isNotBlank(id)) {
                    SVGImage svgImage = document.getImageByContentId(prependEmbedId(prefix, id.trim()));
                    if (svgImage != null) {
                        videoFrames.add(svgImage);
                        svgImage.setImageType(SVGImage.ImageType.APPLICATION_CONTROLLED);
                    }
                }
            }
        }

    }

    private String prependEmbedId(String prefix, String id) {
        // With prefix "slot1." and id "img" the lookup key is "slot1.img"; with no embed id
        // anywhere the id is used unchanged.
        return prefix == null ? id : prefix + id;
    }

    private String getEmbedPrefix(Element element) {
        // Walks upward starting at the element itself, so the closest embed id wins and gets a dot
        // appended; the search ends at a non-element or null parent.
        if (DOMUtil.hasAttribute(element, CeWeAttribute.EMBEDID)) {
            return DOMUtil.getAttributeString(element, CeWeAttribute.EMBEDID) + ".";
        }
        Node parentNode = element.getParentNode();
        if (parentNode != null && parentNode.getNodeType() == Node.ELEMENT_NODE) {
            return getEmbedPrefix((Element) parentNode);
        }
        return null;
    }

    @Override
    public List<SVGImage> getVideoFrames() {
        // A read-only view, not a copy, so it reflects frames that merge adds later.
        return Collections.unmodifiableList(videoFrames);
    }

    @Override
    public String getClickId() {
        return clickId;
    }

    @Override
    public SVGImage getQrCode() {
        return qrCode;
    }

    @Override
    public boolean isQrCodeEnabled() {
        return qrCode != null;
    }

    @Override
    public void setQrCodeEnabled(boolean enabled) {
        throw new UnsupportedOperationException("This method is not implemented yet!");
    }

    public void merge(Video video) {
        // Frames are appended even if already present, so merging the same video twice lists them
        // twice; the merged images keep whatever image type they had.
        videoFrames.addAll(video.getVideoFrames());
        if (qrCode == null) {
            qrCode = video.getQrCode();
        }
    }

    public File getVideoFile() {
        // Returns null when there is no QR code, since the file lives on the QR code image.
        if(qrCode == null) {
            return null;
        }
        return qrCode.getVideoFile();
    }

    public void setVideoFile(File videoFile) {
        // Silently ignored when there is no QR code to hold the file.
        if(qrCode != null) {
            qrCode.setVideoFile(videoFile);
        }
    }
}
