/*
 * Builds a tree of decoration parts from a decoration XML. searchInDownloadDirectory looks through
 * the element's sub directories for the first file that loads as XML, parse turns its root element
 * into a ROOT node, and collect walks the DOM adding one child node per element that has a
 * designElementType. Every node keeps the root's width and height, so computeAbsoluteRelativeRect
 * and getRatio work on any node alone. findByType then picks the mask, overlay or photo area out
 * of the tree.
 */
package de.brilaro.cewe.resources.designstyle.V2.clipart;

import de.brilaro.cewe.wdyppm.v1.Rect;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * The definition of a decoration (passepartout) design element, read from the element's XML in
 * the clipart download directory (cw/cliparts/elements/&lt;id&gt;/&lt;sub dir&gt;/*.xml, the
 * layout SVGUtil.findClipartSVG uses as well).
 *
 * <p>Every XML element with a designElementType attribute is a part: "passepartout" (the mask),
 * "clipart" (the overlay) or "photoarea" (where the photo goes). Its placement is read from the
 * attributes left, top, width, height in the units of the root element (its width and height);
 * a part without them covers the whole decoration.</p>
 */
public class DecorationDef {

    public enum DecorationType {
        /** The root of a definition. */
        ROOT,
        /** designElementType="passepartout": the mask. */
        MASK,
        /** designElementType="clipart": the overlay. */
        CLIPART,
        /** designElementType="photoarea": the photo area. */
        PHOTOAREA,
        /** Any other designElementType. */
        OTHER;

        /**
         * Matching ignores letter case and also accepts "mask" for MASK; null and unknown values
         * give OTHER rather than an error.
         */
        static DecorationType fromAttribute(String value) {
            if (value == null) {
                return OTHER;
            }
            switch (value.toLowerCase()) {
                case "passepartout":
                case "mask":
                    return MASK;
                case "clipart":
                    return CLIPART;
                case "photoarea":
                    return PHOTOAREA;
                default:
                    return OTHER;
            }
        }
    }

    /**
     * The definition cannot be found or read.
     */
    public static class LoadException extends Exception {
        public LoadException(String message) {
            super(message);
        }

        public LoadException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final DecorationType type;
    private final String file;
    /** Placement in root units; null: the whole root. */
    private final float[] bounds;
    /**
     * The root size is the same in every node of one tree, so each part can be turned into
     * relative coordinates without reaching its root.
     */
    private final float rootWidth;
    private final float rootHeight;
    private final List<DecorationDef> children = new ArrayList<>();

    DecorationDef(DecorationType type, String file, float[] bounds, float rootWidth, float rootHeight) {
        this.type = type;
        this.file = file;
        this.bounds = bounds;
        this.rootWidth = rootWidth;
        this.rootHeight = rootHeight;
    }

    /**
     * Reads the first decoration XML below the element's directory.
     */
    public static DecorationDef searchInDownloadDirectory(DataSourcePool pool, Id elementDir) throws LoadException {
        // Two levels are searched: the element's directory and each of its entries. Only a failure
        // to list the element directory itself ends the search with LoadException; an entry that
        // cannot be listed is passed over.
        Result<List<DTO>, DSErr> level1 = DS.list(pool, elementDir);
        if (level1.hasErr()) {
            throw new LoadException("cannot list " + elementDir, level1.getErr().asException());
        }
        for (DTO d1 : level1.get()) {
            Result<List<DTO>, DSErr> level2 = DS.list(pool, d1.get(DTId.class).get());
            if (level2.hasErr()) {
                continue;
            }
            for (DTO d2 : level2.get()) {
                Id xml = d2.get(DTId.class).get();
                // Only names ending in .xml, in any letter case, are read; other files are
                // skipped.
                if (!xml.getLastSegment().toLowerCase().endsWith(".xml")) {
                    continue;
                }
                // Load failures become an error result, so a broken XML is passed over and the
                // next candidate is tried instead of aborting the search.
                Result<Document, DSErr> doc = DS.read(pool, xml, in -> {
                    try {
                        return Result.ok(XMLHelper.load(in));
                    } catch (Exception e) {
                        return Result.err(DSErr.auto(e));
                    }
                });
                // The first file that loads wins, even if it has no parts; the order is the one
                // DS.list returns.
                if (doc.isOk()) {
                    return parse(doc.get().getDocumentElement());
                }
            }
        }
        // Reached only when no file on either level could be loaded as XML.
        throw new LoadException("no decoration definition in " + elementDir);
    }

    /**
     * Builds the definition from its root element.
     */
    public static DecorationDef parse(Element root) {
        // A missing or unparseable root width or height defaults to 1, so part coordinates are
        // then taken as fractions already: left="0.1" stays 0.1.
        float w = number(root, "width", 1f);
        float h = number(root, "height", 1f);
        DecorationDef def = new DecorationDef(DecorationType.ROOT, null, null, w, h);
        collect(root, def, w, h);
        return def;
    }

    /**
     * Depth first over child elements only; text and other nodes are skipped. An element without
     * designElementType adds no node, and its children attach to the nearest ancestor that is a
     * part, or to the root.
     */
    private static void collect(Element e, DecorationDef parent, float w, float h) {
        NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (!(n instanceof Element)) {
                continue;
            }
            Element c = (Element) n;
            DecorationDef target = parent;
            if (c.hasAttribute("designElementType")) {
                float[] b = null;
                // Bounds exist only when both width and height are present. Left and top default
                // to 0, and an unparseable width or height falls back to the root's size. Example:
                // in a 100 x 200 root, left="10" top="20" width="50" height="40" stores {10, 20,
                // 50, 40}.
                if (c.hasAttribute("width") && c.hasAttribute("height")) {
                    b = new float[]{number(c, "left", 0f), number(c, "top", 0f), number(c, "width", w), number(c, "height", h)};
                }
                target = new DecorationDef(DecorationType.fromAttribute(c.getAttribute("designElementType")),
                        c.hasAttribute("file") ? c.getAttribute("file") : null, b, w, h);
                parent.children.add(target);
            }
            // Recursing with target keeps nested parts under their enclosing part, so findByType
            // can still reach them.
            collect(c, target, w, h);
        }
    }

    /**
     * An empty or unparseable value gives def. No range check is made, so negative numbers pass
     * through.
     */
    private static float number(Element e, String attr, float def) {
        String v = e.getAttribute(attr);
        if (v == null || v.isEmpty()) {
            return def;
        }
        try {
            return Float.parseFloat(v);
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    public DecorationType getType() {
        return type;
    }

    /**
     * @return the file attribute (relative to the XML's directory), or null
     */
    public String getFile() {
        return file;
    }

    public List<DecorationDef> getChildren() {
        return children;
    }

    /**
     * @return the first part of the type (depth first, this one included), or null
     */
    public DecorationDef findByType(DecorationType t) {
        // Pre-order: this node is tested before its children, and the children in the order they
        // were found, so the first matching element of the XML wins. Searching for ROOT on the
        // root returns the root itself.
        if (type == t) {
            return this;
        }
        for (DecorationDef c : children) {
            DecorationDef f = c.findByType(t);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /**
     * @return the placement relative to the whole decoration (0..1 on both axes)
     */
    public Rect computeAbsoluteRelativeRect() {
        // Parts without bounds, and trees whose root size is not positive, cover the whole
        // decoration.
        if (bounds == null || rootWidth <= 0 || rootHeight <= 0) {
            return new Rect(0, 0, 1, 1);
        }
        // Passes the left and top fractions, then left plus width and top plus height, each
        // divided by the root size. The part {10, 20, 50, 40} in a 100 x 200 root gives 0.1, 0.1,
        // 0.6, 0.3.
        return new Rect(bounds[0] / rootWidth, bounds[1] / rootHeight,
                (bounds[0] + bounds[2]) / rootWidth, (bounds[1] + bounds[3]) / rootHeight);
    }

    /**
     * @return width / height of the part
     */
    public float getRatio() {
        // Without bounds the root's aspect is used. A zero height yields 1 instead of dividing by
        // zero. Example: width 50 and height 40 give 1.25.
        if (bounds == null) {
            return rootHeight == 0 ? 1f : rootWidth / rootHeight;
        }
        return bounds[3] == 0 ? 1f : bounds[2] / bounds[3];
    }
}
