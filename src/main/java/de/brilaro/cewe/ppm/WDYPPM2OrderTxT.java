/*
 * Converts a project's groups and areas into order-text page objects for production.
 * convertGenericPage walks a group's visible areas in sorted order and hands each one to
 * produceNormalArea for its content and to produceArtificalXTCIAreas for borders, masks and
 * overlays. It collects the background, the supplements and the produced objects on one TxTPage.
 * Each producer renders its area into a file created through the ProducerContext (JPEG, PDF, SVG
 * or split video segments) and places it with relocate, which turns area coordinates in tenths of
 * a millimeter plus a page translation into a centered position. Several producers share the
 * context's production cache, keyed by a hash of the area and the density, so identical areas
 * reuse an existing file. After all areas are produced, alpha masks that refer to the same object
 * are multiplied into one mask.
 */
package de.brilaro.cewe.ppm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IXfermode;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.MetaTags;
import com.brilaro.wdg.PixelFormat;
import com.brilaro.wdg.Rect;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.RectPointsF;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.VideoInfo;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.bitmap.VideoCreatorQueue;
import com.brilaro.wdg.ds.DTTypedExif;
import com.brilaro.wdg.ffmpeg.MediaFileFactory;
import com.brilaro.wdg.ffmpeg.VideoRecoder;
import com.brilaro.wdg.skia.Document;
import com.brilaro.wdg.skia.Matrix;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.UtilArea;
import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.ordertxt.model.TxTBackground;
import de.brilaro.cewe.ordertxt.model.TxTContent;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.ordertxt.model.TxTImage;
import de.brilaro.cewe.ordertxt.model.TxTMetafile;
import de.brilaro.cewe.ordertxt.model.TxTObject;
import de.brilaro.cewe.ordertxt.model.TxTPDF;
import de.brilaro.cewe.ordertxt.model.TxTPage;
import de.brilaro.cewe.ordertxt.model.TxTSVG;
import de.brilaro.cewe.ordertxt.model.TxTSVGCalendarium;
import de.brilaro.cewe.ordertxt.model.TxTSupplement;
import de.brilaro.cewe.ordertxt.model.TxTVideo;
import de.brilaro.cewe.ordertxt.model.TxtAlphaMask;
import de.brilaro.cewe.ppm.checker.CheckerFactory;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.check.GroupCheck;
import de.brilaro.cewe.project.check.issues.TextEmojiIssue;
import de.brilaro.cewe.render.CWSVGFontResolver;
import de.brilaro.cewe.render.model.RDrawing;
import de.brilaro.cewe.render.model.RHTML;
import de.brilaro.cewe.render.model.RImage;
import de.brilaro.cewe.render.model.RObject;
import de.brilaro.cewe.render.renderelements.AbsRenderElementProduction;
import de.brilaro.cewe.render.renderelements.RE_DrawingProduction;
import de.brilaro.cewe.render.renderelements.RenderFactory;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaBorder;
import de.brilaro.cewe.wdyppm.v1.AreaDecoration;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaSVGCalendarium;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.BackgroundAlignment;
import de.brilaro.cewe.wdyppm.v1.BackgroundFading;
import de.brilaro.cewe.wdyppm.v1.BackgroundHue;
import de.brilaro.cewe.wdyppm.v1.BackgroundRotation;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesReferencedContent;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.wdyppm.v1.border.BorderColorStroke;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.OrderPartBackgroundAlignment;
import de.brilaro.cewe.xtci.enums.OrderPartBackgroundFading;
import de.brilaro.cewe.xtci.enums.OrderPartBackgroundHue;
import de.brilaro.cewe.xtci.enums.OrderPartBackgroundRotation;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.cewe.xtci.model.IDObject;
import de.brilaro.cewe.xtci.model.Splits;
import de.brilaro.core.codec.binary.Base64;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.lang.RefInt;
import de.brilaro.core.log.Log;
import de.brilaro.core.text.UtilText;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import std.Lang;
import std.None;
import std.Panic;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class WDYPPM2OrderTxT {
    /**
     * Logger named after the runtime class, so subclasses log under their own name; used for the
     * warnings about areas that cannot be produced.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass().getName());

    /**
     * Builds the background part of a page from a production-background area. Returns null when
     * the area has no background or when its projection misses the bounds shrunk by 2 on each
     * side. The background id is the last segment of the background Id parsed as an int, so a
     * non-numeric segment raises NumberFormatException. A missing alignment is rejected with
     * InternalError before getAlignFrom is called, because that method cannot take null.
     */
    protected TxTBackground produceBackground(ProducerContext pc, AreaProductionBackground bg, RectF bounds) {
        if (bg.getBackground() == null) {
            return null;
        }

        RectPointsF rectPointsF = new RectPointsF();
        UtilWDYPPM.calculateProjection(bg.getArea(), rectPointsF);

        // Shrinks a copy of the bounds by 2 on each side, e.g. 0..1000 becomes 2..998, so an area
        // that only touches the edge is not produced.
        RectF newBounds = new RectF(bounds);
        final float offset = 2;
        newBounds.left += offset;
        newBounds.top += offset;
        newBounds.right -= offset;
        newBounds.bottom -= offset;

        if (!rectPointsF.intersects(newBounds)) {
            LoggerFactory.getLogger(getClass()).warn("will not produce {} as it is not in the given bounds ({}) ", bg.getArea().getId(), bounds);
            return null;
        }

        TxTBackground b = new TxTBackground();
        final int bkgId = Integer.parseInt(bg.getBackground().getLastSegment());

        b.setBackgroundId(bkgId);
        // Fading, hue and rotation may be null and then stay null on the order part; only
        // alignment is mandatory.
        b.setFading(getFadingFrom(bg.getMulticolorFading()));
        b.setHue(getHueFrom(bg.getMulticolorHue()));
        if (bg.getAlignment() == null) {
            throw new InternalError("productionbackground without alignment is invalid");
        }

        b.setAlignment(getAlignFrom(bg.getAlignment()));
        b.setRotation(getRotationFrom(bg.getRotation()));

        return b;
    }

    /**
     * Maps rotation one to one; null gives null, and a constant without a case ends in
     * InternalError.
     */
    protected static OrderPartBackgroundRotation getRotationFrom(BackgroundRotation rotation) {
        if (rotation == null) {
            return null;
        }

        switch (rotation) {
            case R0:
                return OrderPartBackgroundRotation.R0;
            case R90:
                return OrderPartBackgroundRotation.R90;
            case R180:
                return OrderPartBackgroundRotation.R180;
            case R270:
                return OrderPartBackgroundRotation.R270;
        }

        throw new InternalError();
    }

    /**
     * Maps fading one to one; null gives null, and a constant without a case ends in
     * InternalError.
     */
    protected static OrderPartBackgroundFading getFadingFrom(BackgroundFading fading) {
        if (fading == null) {
            return null;
        }

        switch (fading) {
            case F0:
                return OrderPartBackgroundFading.F0;
            case F1:
                return OrderPartBackgroundFading.F1;
            case F2:
                return OrderPartBackgroundFading.F2;
        }

        throw new InternalError();
    }

    /**
     * Returns the first order-part hue, in enum declaration order, whose degree equals the
     * background hue's degree. Null gives null, and a degree with no matching constant raises
     * InternalError.
     */
    protected OrderPartBackgroundHue getHueFrom(BackgroundHue hue) {
        if (hue == null) {
            return null;
        }

        for (OrderPartBackgroundHue param : OrderPartBackgroundHue.values()) {
            if (param.getDegree() == hue.getDegree()) {
                return param;
            }
        }

        throw new InternalError();
    }

    /**
     * CROP_CENTER_SINGLE_PAGE and CENTER2 both become CENTER2. Any other constant reaches the
     * default branch and raises InternalError. A null argument fails in the switch itself, so
     * callers check for null first, as produceBackground does.
     */
    protected OrderPartBackgroundAlignment getAlignFrom(BackgroundAlignment alignment) {

        switch (alignment) {
            case CENTER:
                return OrderPartBackgroundAlignment.CENTER;
            case CROP_CENTER_SINGLE_PAGE:
            case CENTER2:
                return OrderPartBackgroundAlignment.CENTER2;
            case LEFT:
                return OrderPartBackgroundAlignment.LEFT;
            case RIGHT:
                return OrderPartBackgroundAlignment.RIGHT;
            default:
                break;
        }

        throw new InternalError();
    }

    /**
     * Produces one TxTPage for group g. The page size comes from pageBounds, and the objects come
     * from each visible area of g in sorted order, tested against areaBounds. The local id is the
     * z value handed to the producers: it starts at 10, grows by one for each visible area, and
     * artificial objects take the values after it. nextId and totalAreas drive a fractional
     * progress across calls, and a nextId of -1 turns that progress off. An OutOfMemoryError on
     * any area is rethrown as an Exception naming the page and the area.
     */
    protected TxTPage convertGenericPage(ProducerContext pc, AreaCustomizer areaCustomizer,
                                         Group g, int position, RectF pageBounds, RectF pageMetrics,
                                         RectF areaBounds, RefInt nextId, float totalAreas) throws Exception {
        TxTPage txtPage = new TxTPage();
        txtPage.setPosition(position);
        txtPage.setObjects(new ArrayList<>());
        // Page width and height are given in tenths of a millimeter, the same unit as area
        // coordinates.
        txtPage.setWidth(Scalar.UnitLength.length(pageBounds.width(), Scalar.UnitLength.TenthsOfAMillimeter));
        txtPage.setHeight(Scalar.UnitLength.length(pageBounds.height(), Scalar.UnitLength.TenthsOfAMillimeter));

        LoggerFactory.getLogger(getClass()).info("convertGenericPage {} ({}) @{}x{}", position, g.getId(), txtPage.getWidth(), txtPage.getHeight());

        String pId = pc.getProject().getId();
        // Reports the PREPARE stage for this group before any area is produced.
        XTCIFulfillmentProcessor.GroupProducerProgress gProg = new XTCIFulfillmentProcessor.GroupProducerProgress(pId).setCurrentGrpId(g.getId());
        gProg.setCurrentStage(XTCIFulfillmentProcessor.PurchaseProgressStage.PREPARE);
        pc.notifyProgress(gProg);

        // Z counter: the first visible area gets 11.
        int id = 10;
        final XTCIFulfillmentProcessor.FulfillmentProgress progress = new XTCIFulfillmentProcessor.FulfillmentProgress();
        progress.setCurrentStage(XTCIFulfillmentProcessor.PurchaseProgressStage.PREPARE);
        for (Area a : g.getSortedAreas()) {

            try {

                if (!a.isVisible()) {
                    continue;
                }

                // Incremented before the customizer, the artwork check and production, so areas
                // that are skipped or fail still consume a z value.
                id++;

                if (areaCustomizer != null) {
                    // The customizer may return a different area; everything below works on the
                    // returned one.
                    a = areaCustomizer.customize(pc, a);
                }

                // Checked once per area, so an interrupt takes effect between areas, not inside a
                // running producer.
                if (pc.isInterrupted()) {
                    throw new InterruptedException();
                }

                if (nextId.get() != -1) {
                    // nextId is shared across pages. With totalAreas 200 and nextId reaching 50,
                    // the reported progress is 0.25.
                    pc.notifyProgress(progress.setProgress(nextId.incrementAndGet(1) / totalAreas));
                }

                // Areas whose id starts with artwork, in any letter case, are skipped entirely: no
                // supplements, content or artificial objects.
                if (a.getId().toLowerCase().startsWith("artwork")) {
                    LoggerFactory.getLogger(getClass()).warn("found area which follows artwork-pattern, will not produce {}", a.getId());
                    continue;
                }

                // Supplements are collected for every intersecting area, including production
                // backgrounds, before the type dispatch. The page's supplement list is created
                // lazily, so it stays null on pages without add-ons.
                if (areaIntersects(a, areaBounds, false, false)) {
                    List<TxTSupplement> supplements = produceAreaSupplements(a);
                    if (txtPage.getSupplements() == null && supplements.size() > 0) {
                        txtPage.setSupplements(new ArrayList<TxTSupplement>());
                    }
                    if (supplements.size() > 0) {
                        txtPage.getSupplements().addAll(supplements);
                    }
                }
                // Backgrounds are not page objects; they fill the page's single background slot,
                // and a second produced background on the same page raises IllegalStateException.
                // The continue also skips artificial objects for background areas.
                if (a.getType() == AreaType.ProductionBackground) {
                    TxTBackground background = produceBackground(pc, a.getAbstraction(AreaProductionBackground.class), areaBounds);
                    if (background != null) {
                        if (txtPage.getBackground() != null) {
                            throw new IllegalStateException("page has already a background, this looks like a broken document");
                        }
                        txtPage.setBackground(background);
                    }

                    continue;
                }
                // A null result, an empty list or a null first element all mean the area could not
                // be produced. The null element comes from producers that returned null and were
                // wrapped by Arrays.asList. In that case only a warning is logged and the page
                // goes on.
                List<TxTObject> txtAreas = produceNormalArea(pc, a, areaBounds, pageBounds, id);
                if (txtAreas == null || txtAreas.isEmpty() || txtAreas.get(0) == null) {
                    logger.warn("not able to produce " + a.getId() + " (" + a.getType() + ")");
                } else {
                    try {
                        for (TxTObject txtObject : txtAreas) {
                            // Each produced file is validated by CheckerFactory; a failure aborts
                            // the whole page.
                            CheckerFactory.check(txtObject.getFile());
                        }
                    } catch (CheckerFactory.ProductionException productionException) {
                        // failures caused by emojis get an issue pointing to the affected planes
                        if (productionException.getMessage().toLowerCase().contains("emoji")) {
                            // When the failure message mentions emoji, in any case, an issue
                            // naming the area and its planes is attached before rethrowing, so
                            // callers can point at the affected text.
                            List<Plane> areaPlanes = GroupCheck.getAreaPlanes(a);
                            productionException.setIssue(new TextEmojiIssue(a, areaPlanes, productionException));
                        }
                        throw productionException;
                    }
                    txtPage.getObjects().addAll(txtAreas);
                }

                // Artificial objects take ids from a separate counter that starts at the current
                // id. id is advanced only when at least one object came back, so their z values
                // sit just above the area's own objects.
                RefInt nextId2 = new RefInt(id);
                // txtAreas is passed even when null, so mask production can tell whether an image
                // was produced for this area.
                List<TxTObject> txars = produceArtificalXTCIAreas(pc, a, areaBounds, pageBounds, nextId2, txtAreas);
                if (txars != null && txars.size() > 0) {
                    id = nextId2.get();
                    txtPage.getObjects().addAll(txars);
                }

            } catch (OutOfMemoryError e) {
                throw new Exception("OOM on page " + g.getId() + " for area " + a.getId(), e);
            }
        }

        //post process to merge AlphaMasks for rendering PDF files
        for (int i = 0; i < txtPage.getObjects().size(); i++) {
            // Merges masks pairwise when they share a referenced object. On a merge both masks are
            // removed, j first so that index i stays valid, and the merged mask is appended at the
            // end. i is then decremented, so the object that moved into position i is examined
            // next. Example: masks at 2 and 5 with the same reference leave a merged mask at the
            // end of the list, and that mask is visited later and can merge with a third one.
            TxTObject curObj = txtPage.getObjects().get(i);
            if (curObj instanceof TxtAlphaMask) {
                TxtAlphaMask curTxtAlphaMask = (TxtAlphaMask) curObj;
                for (int j = i + 1; j < txtPage.getObjects().size(); j++) {
                    TxTObject refObj = txtPage.getObjects().get(j);
                    if (refObj instanceof TxtAlphaMask) {
                        TxtAlphaMask refTxtAlphaMask = (TxtAlphaMask) refObj;
                        TxtAlphaMask mergedTxtAlphaMask = tryMergeAlphaMasks(pc,
                                curTxtAlphaMask, refTxtAlphaMask);
                        if (mergedTxtAlphaMask != null) {
                            txtPage.getObjects().remove(j); //first remove higher
                            txtPage.getObjects().remove(i); //then remove i, so indices stay valid
                            txtPage.getObjects().add(mergedTxtAlphaMask); //also add merged mask
                            i--; //affected reference merged into txtAlphaMask, start loop on init Object
                            break;
                        }
                    }
                }
            }
        }

        return txtPage;
    }

    /**
     * Multiplies two alpha masks referring to the same object into a single grayscale mask.
     * Returns null if the masks cannot be merged.
     */
    protected static TxtAlphaMask tryMergeAlphaMasks(ProducerContext c, TxtAlphaMask curAlphaMask, TxtAlphaMask alphaMask) {
        // Masks without a reference object, or with different references, are never merged.
        if (curAlphaMask.getRefObject() != null && alphaMask.getRefObject() != null) {
            if (curAlphaMask.getRefObject().intValue() != alphaMask.getRefObject().intValue()) {
                //not working together
                return null;
            }

            IBitmap curCanvasBmp = SkiaGraphics.getInstance().decodeFile(curAlphaMask.getFile());
            IBitmap refCanvasBmp = SkiaGraphics.getInstance().decodeFile(alphaMask.getFile());

            // The result takes the larger width and height of the two, and each mask is stretched
            // to that full size.
            IBitmap stackedBmp = SkiaGraphics.getInstance().createBitmap(Math.max(
                    curCanvasBmp.getWidth(), refCanvasBmp.getWidth()),
                    Math.max(curCanvasBmp.getHeight(),
                            refCanvasBmp.getHeight()));
            // Starts white, the neutral value for MULTIPLY, so each drawn mask darkens the result
            // only where it is darker. With values 0..255 read as 0..1, two pixels of 128 give
            // about 64.
            stackedBmp.eraseColor(0xFFFFFFFF);
            ICanvas stackedCanvas = stackedBmp.getGraphics().createCanvas(stackedBmp);
            IPaint mulPaint = stackedCanvas.getGraphics().createPaint();
            mulPaint.setFilterBitmap(true);
            mulPaint.setXfermode(mulPaint.getGraphics().createXfermode(IXfermode.Mode.MULTIPLY));

            for (IBitmap canvas : new IBitmap[]{curCanvasBmp, refCanvasBmp}) {
                stackedCanvas.drawBitmap(canvas,
                        new Rect(0, 0, canvas.getWidth(), canvas.getHeight()),
                        new Rect(0, 0, stackedBmp.getWidth(), stackedBmp.getHeight()), mulPaint);
            }

            // The canvas, the paint and both decoded masks are released before conversion; only
            // stackedBmp is still needed.
            stackedCanvas.destroy();
            mulPaint.destroy();
            curCanvasBmp.destroy();
            refCanvasBmp.destroy();

            // Stored as a single-channel gray JPEG, at the context's quality hint, in a new file;
            // the input mask files are left as they were.
            IBitmap bwBmp = UtilBitmap.convertPixelFormat(stackedBmp, PixelFormat.GRAY8);
            stackedBmp.destroy();

            File encodeFile = c.newFile(ProducerContext.FileType.JPG);
            bwBmp.getGraphics().encodeFile(bwBmp, encodeFile,
                    IGraphics.IImageFormat.JPEG, c.getHintCompressionQuality());
            bwBmp.destroy();

            TxtAlphaMask res = new TxtAlphaMask();
            // Keeps the first mask's reference, which equals the second one's after the check
            // above.
            res.setRefObject(curAlphaMask.getRefObject());
            res.setFile(encodeFile);

            Log.d(WDYPPM2OrderTxT.class, String.format("merged alpha masks (%s)+(%s)=(%s)"
                    , curAlphaMask.toString(), alphaMask.toString(), res.toString()));
            return res;
        }
        return null;
    }

    /**
     * Attaches an RCWX export of the project as the document's metafile. A failed export only logs
     * a warning and leaves the document without a metafile. Only an OutOfMemoryError is escalated,
     * wrapped in an Exception.
     */
    public static void setProjectMetaFile(TxTDocument document, ProducerContext producerContext) throws Exception {
        try {
            TxTMetafile metafile = produceProjectFile(producerContext);
            if (metafile == null) {
                LoggerFactory.getLogger(WDYPPM2OrderTxT.class.getSimpleName()).warn("not able to add project-meta-file");
            } else {
                document.setMetafile(metafile);
            }
        } catch (OutOfMemoryError outOfMemoryError) {
            throw new Exception("OOM on setting project metafile", outOfMemoryError);
        }
    }

    /**
     * Exports the context's project into a new RCWX file and wraps that file. An export error or
     * any exception gives null, with the cause logged.
     */
    private static TxTMetafile produceProjectFile(ProducerContext producerContext) {
        try {
            CWProject<?> project = producerContext.getProject();
            File file = producerContext.newFile(ProducerContext.FileType.RCWX);
            Result<None, DSErr> result = project.getProjects().exportRCWX(project.getId(), file).logErr();
            if (result.hasErr()) {
                return null;
            }
            result.get();
            return new TxTMetafile(file);
        } catch (Exception exception) {
            LoggerFactory.getLogger(WDYPPM2OrderTxT.class.getSimpleName()).error("not able to add project-meta-file", exception);
            return null;
        }
    }

    /**
     * Collects add-on supplements from the visible areas of one group and merges the quantities
     * per article id.
     */
    public static List<TxTSupplement> produceAreaSupplements(Group g) {
        ArrayList<TxTSupplement> supplements = new ArrayList<>();
        for (Area a : g.getSortedAreas()) {
            if (!a.isVisible()) {
                continue;
            }
            supplements.addAll(produceAreaSupplements(a));
        }

        return aggregateSupplements(supplements);
    }

    /**
     * Collects add-on supplements from every area of every group. Invisible areas add nothing
     * because the per-area overload returns an empty list for them.
     */
    public static List<TxTSupplement> produceAreaSupplements(ProjectDocument document) {
        ArrayList<TxTSupplement> supplements = new ArrayList<>();
        for (Group group : document.getGroups()) {
            for (Area a : group.getSortedAreas()) {
                List<TxTSupplement> ts = produceAreaSupplements(a);
                supplements.addAll(ts);
            }
        }

        return aggregateSupplements(supplements);
    }

    /**
     * Turns each marker in the area's ADDONS namespace into a supplement of quantity 1, with the
     * marker text parsed as the article id; a non-numeric marker raises NumberFormatException.
     * Invisible areas give an empty list.
     */
    public static List<TxTSupplement> produceAreaSupplements(Area a) {
        ArrayList<TxTSupplement> supplements = new ArrayList<>();
        if (!a.isVisible()) {
            return supplements;
        }

        Markers.MarkerSet<String> markerSet = a.getMarkers().get(Markers.Namespace.ADDONS);
        for (String addon : markerSet) {
            int articleId = Integer.parseInt(addon);
            TxTSupplement supplement = new TxTSupplement();
            supplement.setArticleId(articleId);
            supplement.setQuantity(1);
            supplements.add(supplement);
        }

        return aggregateSupplements(supplements);
    }

    /**
     * Sums quantities per article id and returns one supplement per id, sorted by ascending id.
     * The first supplement seen for an id is kept and its quantity is updated in place, so the
     * input objects are changed. Example: [7 x1, 3 x1, 7 x2] becomes [3 x1, 7 x3].
     */
    public static List<TxTSupplement> aggregateSupplements(List<TxTSupplement> supplements) {
        TreeMap<Integer, TxTSupplement> supplementTreeMap = new TreeMap<>();

        for (TxTSupplement supplement : supplements) {
            TxTSupplement old = supplementTreeMap.get(supplement.getArticleId());
            if (old == null) {
                supplementTreeMap.put(supplement.getArticleId(), supplement);
            } else {
                old.setQuantity(old.getQuantity() + supplement.getQuantity());
            }
        }

        return new ArrayList<>(supplementTreeMap.values());
    }

    /**
     * Tests whether the area's projected corners meet areaBounds shrunk by 2 on each side.
     * avoidDegree and ignoreEffects are passed to the projection, so each caller chooses whether
     * rotation and effects enlarge the tested shape. A miss is logged as a warning and gives
     * false.
     */
    protected static boolean areaIntersects(Area a, RectF areaBounds, boolean avoidDegree, boolean ignoreEffects) {
        RectPointsF rectPointsF = new RectPointsF();
        UtilWDYPPM.calculateProjection(a, rectPointsF, avoidDegree, ignoreEffects);

        RectF newBounds = new RectF(areaBounds);
        final float offset = 2;
        newBounds.left += offset;
        newBounds.top += offset;
        newBounds.right -= offset;
        newBounds.bottom -= offset;

        if (!rectPointsF.intersects(newBounds)) {
            LoggerFactory.getLogger(WDYPPM2OrderTxT.class).warn("will not produce {} as it is not in the given bounds ({}) ", a.getId(), areaBounds);
            return false;
        }
        return true;
    }

    /**
     * True when the list holds an image object that is not an alpha mask; null, an empty list or a
     * list of masks only gives false.
     */
    protected boolean containsTxtImage(List<TxTObject> txtAreas) {
        if (txtAreas == null) {
            return false;
        }

        for (TxTObject obj : txtAreas) {
            if (obj instanceof TxTImage && !(obj instanceof TxtAlphaMask)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Produces objects derived from an area rather than from its content: a border, a decoration
     * mask and a decoration overlay, each with a new z value from nextId. pageBounds is the
     * clipping rectangle and pageMetrics the page rectangle, as convertGenericPage passes them.
     * Returns null when even the unrotated, effect-free projection misses the bounds; otherwise it
     * returns a list that may be empty. lastProduced is what produceNormalArea returned for the
     * same area.
     */
    protected List<TxTObject> produceArtificalXTCIAreas(ProducerContext pc, Area a, RectF pageBounds, RectF pageMetrics, RefInt nextId, List<TxTObject> lastProduced) throws Exception {

        if (!areaIntersects(a, pageBounds, true, true)) {
            return null;
        }

        // Translation from area coordinates into page-local coordinates in tenths of a millimeter,
        // the same one produceNormalArea uses.
        float tranX = -pageMetrics.left - pageBounds.left;
        float tranY = -pageMetrics.top - pageBounds.top;

        List<TxTObject> txAreas = new ArrayList<>();

        // An area with its own border draws it when its effect-inclusive projection intersects. A
        // drawing instead gets the border of the area it is entangled with. nextId is incremented
        // even when the producer returns null.
        if (a.hasAbstraction(AreaBorder.class)) {

            if (areaIntersects(a, pageBounds, true, false)) {
                TxTObject t = produceAreaBorder(pc, a, a.getAbstraction(AreaBorder.class), tranX, tranY, nextId.incrementAndGet());

                if (t != null) {
                    txAreas.add(t);
                }
            }
        } else if (a.hasAbstraction(AreaDrawing.class)) {
            Area aFoundReferencedArea = getDrawingClippingArea(a);
            if (aFoundReferencedArea != null) {
                if (aFoundReferencedArea.hasAbstraction(AreaBorder.class)) {
                    TxTObject t = produceAreaBorder(pc, aFoundReferencedArea, aFoundReferencedArea.getAbstraction(AreaBorder.class), tranX, tranY, nextId.incrementAndGet());

                    if (t != null) {
                        txAreas.add(t);
                    }
                }
            } else {
                Log.e(WDYPPM2OrderTxT.class, "Found orphaned drawing");
            }
        }
        // Decorations are tested against the rotated but effect-free projection.
        if (a.hasAbstraction(AreaDecoration.class)) {

            if (areaIntersects(a, pageBounds, false, true)) {
                AreaDecoration areaDecoration = a.getAbstraction(AreaDecoration.class);

                Id mask = areaDecoration.getMask();

                if (mask != null) {
                    // A mask is produced only when an image, not just a mask, was produced for
                    // this area. The area must then be a non-empty image; when an image was
                    // produced but the area has no image abstraction, NotYetImplementedException
                    // is raised.
                    if (containsTxtImage(lastProduced)) {
                        if (a.hasAbstraction(AreaImage.class)) {
                            if (!a.getAbstraction(AreaImage.class).isEmpty()) {

                                TxtAlphaMask t = produceAlphaMask(pc, a, mask, tranX, tranY, nextId.incrementAndGet());
                                if (t != null) {
                                    txAreas.add(t);
                                }
                            }
                        } else {
                            throw new NotYetImplementedException("masks only supported for images");
                        }
                    }
                }

                Id overlay = areaDecoration.getOverlay();
                if (overlay != null) {
                    if (areaIntersects(a, pageBounds, false, true)) {

                        // The overlay rectangle starts from the area's left, top, right and
                        // bottom, is enlarged by UtilEditor for the decoration, and is then
                        // rendered from the overlay SVG as a PDF with the area's rotation.
                        de.brilaro.cewe.wdyppm.v1.Rect bounds = new de.brilaro.cewe.wdyppm.v1.Rect(a.getLeft(), a.getTop(), a.getLeft() + a.getWidth(), a.getTop() + a.getHeight());
                        bounds = UtilEditor.enlargeForDecoration(a, bounds);

                        TxTPDF b = produceSVGRect(pc, bounds, a.getRotation(), overlay, tranX, tranY, nextId.incrementAndGet());
                        if (b != null) {
                            txAreas.add(b);
                        }
                    }
                }
            }
        }

        return txAreas;
    }

    /**
     * Renders the decoration SVG as an alpha mask for an image area. The mask is sized to the area
     * at the production density and overscale and stored as a gray JPEG. It refers to its image
     * through the hash code of the area id, the value convertGenericPage compares when merging
     * masks. A non-positive pixel size gives null. A cache entry under the same hash only supplies
     * its file, and a new mask object is returned with this area's reference.
     */
    protected TxtAlphaMask produceAlphaMask(ProducerContext pc, Area a, Id decoration, float tranX, float tranY, int id) throws Exception {
        // The key combines the area's intrinsic hash, the whole dots per millimeter and a fixed
        // tag, so it differs from produceImage's key for the same area.
        HashCalculator hashCalculator = Objects.getHashCalculator();
        a.hashIntrinsic(hashCalculator);
        hashCalculator.update(pc.getProductionDensity().getAs(Scalar.UnitDensity.DotsPerMillimeter).intValue());
        hashCalculator.update("alphamask".hashCode());
        String hash = hashCalculator.getHash();
        LoggerFactory.getLogger(getClass()).info("produceAlphaMask: {} referring to {} ({})", a.getId(), decoration, hash);
        if (pc.getProductionCache().containsKey(hash)) {
            TxTObject t = pc.getProductionCache().get(hash);
            TxtAlphaMask txAlphaMask = new TxtAlphaMask();
            txAlphaMask.setFile(t.getFile());
            txAlphaMask.setRefObject(a.getId().hashCode());

            XTCIFulfillmentProcessor.AreaProducerProgress progress = new XTCIFulfillmentProcessor.AreaProducerProgress(pc.getProject().getId());
            progress.setProducedArea(t.getFile(), a.getId());
            pc.notifyProgress(progress);
            LoggerFactory.getLogger(getClass()).info("produceAlphaMask success: {} from cache", a.getId());
            return txAlphaMask;
        }

        ProjectDocument doc = (ProjectDocument) pc.getProject().getModel().get();
        float additionalScalingFactor = pc.getHintOverscale();
        if (pc.getProductionDensity() == null) {
            throw new RuntimeException("the current context does not provide a productionDensity. This is the callers fault.");
        }
        // Density is truncated to whole dots per millimeter before use.
        float dpmm = pc.getProductionDensity().getAs(Scalar.UnitDensity.DotsPerMillimeter).intValue();

        // final scale from points to dots, here in millimeters
        float dpi = dpmm * additionalScalingFactor / 10;


        // Area sizes are in tenths of a millimeter, hence the division by 10. At 12 dots/mm and
        // overscale 1 the factor is 1.2, so an area 500 units high becomes 600 pixels.
        int height = (int) (a.getHeight() * dpi);
        int width = (int) (a.getWidth() * dpi);

        if (height <= 0) {
            logger.warn("produceAlphaMask: height of the img is invalid: " + height);
            return null;
        }
        if (width <= 0) {
            logger.warn("produceAlphaMask: width of the img is invalid: " + width);
            return null;
        }

        TxtAlphaMask txAlphaMask = new TxtAlphaMask();
        txAlphaMask.setRefObject(a.getId().hashCode());

        SkiaGraphics.getInstance();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);


        // The SVG is read from the data source pool; a parse error becomes a DSErr, and assertOk
        // then fails the production.
        Result<SVG, DSErr> res = DS.read(pc.getVFSPool(), decoration, inputStream -> {
            try {
                return Result.ok(SVG.getFromInputStream(inputStream));
            } catch (SVGParseException e) {
                return Result.err(DSErr.auto(e));
            }
        });

        res.assertOk();

        // Stretches the SVG's document size over the whole mask bitmap without keeping the aspect
        // ratio.
        canvas.scale(1.0f * width / res.get().getDocumentWidth(), 1.0f * height / res.get().getDocumentHeight());
        res.get().renderToCanvas(canvas);

        // copy the rendered mask onto an opaque white background
        Bitmap tmpA = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Drawing onto opaque white flattens transparency, so uncovered pixels end up white.
        tmpA.eraseColor(0xFFFFFFFF);
        Paint paintA = new Paint();
        paintA.setFilterBitmap(false);
        Canvas tmpCanA = new Canvas(tmpA);
        tmpCanA.drawBitmap(bitmap, 0, 0, paintA);


        Paint grayPainter = new Paint();

        // The matrix maps each color channel c to 255 - c and forces alpha to 255, so white
        // becomes black and black becomes white; a gray of 200 turns into 55.
        float[] grayMatrix = new float[]{
                // inverted colors, opaque alpha
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 0, 255,
        };

        ColorMatrixColorFilter colorFilterGray = new ColorMatrixColorFilter(new ColorMatrix(grayMatrix));
        grayPainter.setColorFilter(colorFilterGray);

        // The first bitmap is cleared and reused as the target of the inverted drawing.
        bitmap.eraseColor(0);
        canvas = new Canvas(bitmap);
        canvas.drawBitmap(tmpA, 0, 0, grayPainter);
        tmpA.recycle();


        // The Android bitmap is wrapped into an IBitmap through reflection; a failed lookup or
        // invocation propagates as an exception.
        Class wrapper = Class.forName("de.brilaro.wdg.android.AndroidBitmap");
        Method wrap = wrapper.getDeclaredMethod("wrap", Class.forName("android.graphics.Bitmap"));

        IBitmap wrappedBitmap = (IBitmap) wrap.invoke(wrapper, bitmap);

        // Copied into a Skia bitmap so that the wrapper and the Android bitmap can be released
        // right away.
        IBitmap bi = UtilBitmap.copy(SkiaGraphics.getInstance(), wrappedBitmap);
        wrappedBitmap.destroy();
        bitmap.recycle();

        // Converted to one gray channel and encoded as JPEG at a fixed quality of 95 into a new
        // file.
        IBitmap gray = SkiaGraphics.getInstance().createBitmap(width, height, PixelFormat.GRAY8);
        UtilBitmap.convertPixelFormat(bi, gray);
        bi.destroy();

        txAlphaMask.setFile(pc.newFile(ProducerContext.FileType.JPG));
        gray.getGraphics().encodeFile(gray, txAlphaMask.getFile(), IGraphics.IImageFormat.JPEG, 95);


        LoggerFactory.getLogger(getClass()).info("produceAlphaMask success: {}", a.getId());
        gray.destroy();

        return txAlphaMask;
    }

    /**
     * Produces the content objects for one area after testing it against the clipping rectangle
     * pageBounds. Each area type goes to its own producer. Producers that return null are wrapped
     * by Arrays.asList into a one-element list holding null, which convertGenericPage treats as
     * not produced. HtmlWithAddress and ProductionBackground give null, and any other type raises
     * IllegalArgumentException.
     */
    protected List<TxTObject> produceNormalArea(ProducerContext pc, Area a, RectF pageBounds, RectF pageMetrics, int id) throws Exception {
        if (!areaIntersects(a, pageBounds, false, false)) {
            return null;
        }

        //get offset in tenth of a millimeter
        float tranX = -pageMetrics.left - pageBounds.left;
        float tranY = -pageMetrics.top - pageBounds.top;

        switch (a.getType()) {
            case SVG:
                return Arrays.asList(produceSVGasPDF(pc, a.getAbstraction(AreaSVG.class),
                        tranX, tranY, id));
            // Calendarium areas are written as SVG files, while plain SVG areas become PDF.
            case SVGCalendarium:
                return Arrays.asList(produceSVG(pc, a.getAbstraction(AreaSVGCalendarium.class),
                        tranX, tranY, id));

            case Drawing:
                return Arrays.asList(produceDrawingAsPDF(pc, a.getAbstraction(AreaDrawing.class),
                        getDrawingClippingArea(a), tranX, tranY, id));
            case Image:
                // Image areas take one of three paths: a QR code that stands for a video, an image
                // replaced by referenced content when it carries an alternative-production marker,
                // or a rendered image with an optional alpha mask.
                AreaImage areaImg = a.getAbstraction(AreaImage.class);
                if (isQRCodeForVideo(areaImg)) {
                    PropertiesVideo propertiesVideo = getAreaVideoFromQRCode(areaImg);
                    return Arrays.asList(produceVideoAsQRCode(pc, areaImg, propertiesVideo, tranX, tranY, id));

                } else if (areaImg.getArea().getMarkers().get(Markers.Namespace.AREA_ALTERNATIVE_PRODUCTION_CONTENT).getSize() > 0) {
                    //transform area to TxtContent
                    return Arrays.asList(produceAlternativeContentAsPDF(pc.getCWResources(), areaImg.getArea(),
                            tranX, tranY, id));
                } else {
                    return produceImage(pc, areaImg, tranX, tranY, id);
                }

            case HtmlWithAddress:
                return null;
            case Html:
                return Arrays.asList(produceHTML(pc, a.getAbstraction(AreaHtml.class), tranX, tranY, id));

            case ProductionBackground:
                return null;


        }

        throw new IllegalArgumentException("not supported " + a.getType());
    }

    /**
     * Finds the area a drawing is clipped to. For each entanglement marker of the drawing, it
     * takes the first other area in the parent group's sorted order that carries the same marker.
     * Returns null with a warning when there is none.
     */
    private Area getDrawingClippingArea(Area a) {
        // the clipping area of a drawing is the other area sharing one of its entanglement markers

        final Markers.MarkerSet<String> entangledId = a.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED);
        for (String id : entangledId) {
            for (Area candidate : a.getParentGroup().getSortedAreas()) {
                if (candidate.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).has(id)) {
                    if (!candidate.getId().equals(a.getId())) {
                        return candidate;
                    }
                }
            }
        }

        LoggerFactory.getLogger(getClass()).warn("cannot find a clipping entangled area for the drawing " + a.getId());
        return null;
    }


    /**
     * Returns whether the area holds a marker that identifies the qrCode to be holding an url linked to a
     * properties video
     */
    protected boolean isQRCodeForVideo(AreaImage image) {

        // True when the AREA_SUBTYPE markers contain QR_CODE_FOR_VIDEO_STORAGE.
        Markers.MarkerSet<AreaSubType> areaSubTypeMarkerSet = image.getArea().getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class);
        if (areaSubTypeMarkerSet.has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)) {
            return true;
        }
        return false;
    }

    /**
     * Returns a propertiesVideo relating to the given image. The image is expected to be a qr code.
     * The video is determined by the single AREA_SET_META marker of the image; any other marker count
     * or a marker without matching PropertiesVideo throws an exception.
     */
    protected PropertiesVideo getAreaVideoFromQRCode(AreaImage image) {

        ProjectDocument doc = image.getArea().getParentDocument();
        //Should be one element in area_set_meta
        if (image.getArea().getMarkers().get(Markers.Namespace.AREA_SET_META).getSize() == 0) {
            throw new IllegalArgumentException("the given qrcode '" + image.getArea().getId() + "' must belong to exact one loose area set, but does not have any at all.");
        } else if (image.getArea().getMarkers().get(Markers.Namespace.AREA_SET_META).getSize() > 1) {
            // Joins the ids with a trailing comma, e.g. a,b, for the error message.
            String ids = "";
            for (String s : image.getArea().getMarkers().get(Markers.Namespace.AREA_SET_META)) {
                ids += s + ",";
            }

            throw new IllegalArgumentException("the given qrcode '" + image.getArea().getId() + "' must belong to exact one loose area set, but has: " + ids);
        }
        String areaSetMetaId = image.getArea().getMarkers().get(Markers.Namespace.AREA_SET_META).iterator().next();

        // Returns the first PropertiesVideo whose area set id equals the marker.
        for (PropertiesVideo propertiesVideo : doc.getProperties(PropertiesVideo.class)) {
            if (propertiesVideo.getAreaSetMeta().equals(areaSetMetaId)) {
                //this properties video relates to the qrcode
                return propertiesVideo;
            }
        }

        throw new IllegalArgumentException("the given qrcode refers to the AREA_SET_META " + areaSetMetaId + " which is not connected to any PropertiesVideo");

    }


    /**
     * Renders a drawing area into a one-page PDF, clipped by its entangled area, and places it. A
     * drawing without an Id or without an entangled area gives null. The cache key is only the
     * area's intrinsic hash, without the density, and a hit reuses the cached file. Rendering
     * errors are wrapped in IOException.
     */
    protected TxTPDF produceDrawingAsPDF(ProducerContext pc, AreaDrawing ad, Area entangledArea,
                                         float tranX, float tranY, int id) throws IOException {

        if (ad.getDrawing() == null) {
            logger.warn("areaDrawing " + ad.getArea().getId() + " has no uri, cannot produce that");
            return null;
        }

        if (entangledArea == null) {
            logger.warn("areaDrawing [@Alex & @Sam]: I cannot produce an AreaDrawing without its clipping/entangled area. Affected area is {}. This area is ignored and will not be produced!", ad.getArea().getId());
            return null;
        }
        HashCalculator hashCalculator = Objects.getHashCalculator();
        ad.getArea().hashIntrinsic(hashCalculator);
        String hash = hashCalculator.getHash();

        if (pc.getProductionCache().containsKey(hash)) {
            TxTObject t = pc.getProductionCache().get(hash);
            TxTPDF txAreaPDF = new TxTPDF();
            relocate(ad.getArea(), txAreaPDF, tranY, tranX, id);

            txAreaPDF.setFile(t.getFile());

            LoggerFactory.getLogger(getClass()).info("produceDrawingAsPDF success: {} from cache", ad.getArea().getId());

            return txAreaPDF;
        }

        LoggerFactory.getLogger(getClass()).info("produceDrawingAsPDF: {}", ad.getArea().getId());

        // no reuse mechanism here, a new file is created each time
        File f = pc.newFile(ProducerContext.FileType.PDF);

        TxTPDF txAreaPDF = new TxTPDF();
        relocate(ad.getArea(), txAreaPDF, tranY, tranX, id);
        RDrawing rElement = (RDrawing) WDYPPM2Render.convert((CWProject) pc.getProject(), ad.getArea());
        RObject entangRObj = WDYPPM2Render.convert((CWProject) pc.getProject(), entangledArea);
        // The same factor scales both the page size and the rendering, so the drawing fills the
        // page exactly.
        float width = rElement.getWidth() * 0.28352708F;
        float height = rElement.getHeight() * 0.28352708F;

        Document doc = Document.createPDF(f, 300.0F);
        com.brilaro.wdg.skia.Canvas canvas = doc.beginPage(width, height);

        try {
            RE_DrawingProduction re = new RE_DrawingProduction();
            re.render(canvas, rElement, 0.28352708F, entangRObj, pc.getVFSPool());
        } catch (Exception e) {
            throw new IOException("failed to render drawing", e);
        }

        doc.endPage();
        doc.close();

        txAreaPDF.setFile(f);

        LoggerFactory.getLogger(getClass()).info("produceDrawingAsPDF success: {}", ad.getArea().getId());
        return txAreaPDF;

    }


    /**
     * Replaces an image area with referenced content, described by the PropertiesReferencedContent
     * that the area's single alternative-production marker names. The article id is set in one of
     * three ways. An explicit non-zero article id must resolve to an add-on. Price class 00 leaves
     * the id null. Any other price class selects the first DesignContent add-on of the current
     * product whose class matches and whose linked articles include that product. Missing data,
     * failed lookups or no match raise RuntimeException.
     */
    public static TxTContent produceAlternativeContentAsPDF(CWResources cwResources, Area areaImage,
                                                            float tranX, float tranY, int id) {
        //Assume, that the area does include the necessary data
        Markers.MarkerSet<String> contentMarker = areaImage.getMarkers().get(Markers.Namespace.AREA_ALTERNATIVE_PRODUCTION_CONTENT);

        // Exactly one marker is required; zero or several raise RuntimeException.
        if (contentMarker.getSize() != 1) {
            //FORBIDDEN STATE
            LoggerFactory.getLogger(WDYPPM2OrderTxT.class).error("Area has wrong content-marker count: " + areaImage.getId());
            throw new RuntimeException("Area has wrong content-marker count: " + areaImage.getId());
        }

        String markerVal = contentMarker.iterator().next();
        PropertiesReferencedContent propertiesReferencedContent = areaImage.getParentDocument()
                .getProperties(PropertiesReferencedContent.class, markerVal);
        TxTContent txTRefContent = new TxTContent();
        // The content file is taken directly from the stored path, not through the data source
        // pool.
        txTRefContent.setFile(new File(propertiesReferencedContent.getContentPath()));
        txTRefContent.setContentId(propertiesReferencedContent.getContentId());
        //set area coordinates
        relocate(areaImage, txTRefContent, tranY, tranX, id);

        //AddOn-Details
        if (propertiesReferencedContent.getArticleId() != null && propertiesReferencedContent.getArticleId() != 0) {
            //Id given -> populate
            txTRefContent.setArticleId(propertiesReferencedContent.getArticleId());

            AddOn addOn;
            try {
                // The add-on is looked up only to confirm that it exists; its value is not used
                // further.
                addOn = cwResources.getArticleProvider().getAddOnById(propertiesReferencedContent.getArticleId());
            } catch (EntityNotFoundException e) {
                //FORBIDDEN STATE
                throw new RuntimeException("Addon not found for refContent: " + markerVal, e);
            }

            if (addOn == null) {
                throw new RuntimeException("articleAddOn not set -> broken code!");
            }
            return txTRefContent;

        } else if (propertiesReferencedContent.getPriceClass() != null) {
            //Price-Class given

            if (propertiesReferencedContent.getPriceClass().equals("00")) {
                //free asset -> dont fill addon
                txTRefContent.setArticleId(null);
                return txTRefContent;
            }

            try {
                int currentProduct = areaImage.getParentDocument().getArticleIdAsInt();

                boolean found = false;
                AddOn addOn = null;
                // Stops at the first add-on whose product class equals the price class and whose
                // linked articles contain the current product.
                for (AddOn addOnTemp : cwResources.getArticleProvider().getAddOnsByArticle(currentProduct, AddonCategory.DesignContent)) {
                    //Look if current class is covered
                    if (propertiesReferencedContent.getPriceClass().equals(addOnTemp.getProductClass())) {
                        //class is in addon -> search for current product inside
                        for (IDObject idObject : addOnTemp.getLinkedArticles().getLinkedArticles()) {
                            if (idObject.getId() == currentProduct) {
                                addOn = addOnTemp;
                                found = true;
                                break;
                            }
                        }
                    }

                    if (found) {
                        break;
                    }
                }

                if (found) {
                    txTRefContent.setArticleId(addOn.getId());
                    return txTRefContent;
                }

            } catch (EntityNotFoundException e) {
                //FORBIDDEN STATE
                throw new RuntimeException("Cannot lookup missing data for ref-content: " + markerVal, e);
            }


        } else {
            //FORBIDDEN STATE
            throw new RuntimeException("PropertiesReferencedContent is missing too much data: " + markerVal);
        }

        // Reached only on the price-class path when no add-on matched.
        throw new RuntimeException("No matching addon for refContent: " + markerVal);
    }

    /**
     * Produces a video placed where the QR code area is, as split segments of either the original
     * or a transcoded video. A missing URI or a non-positive area size gives null. The cache key
     * covers the URI, the maximum quadratic size, the transcode flag and the target bitrate. A
     * cached video supplies its splits, while placement, file name and text are worked out again.
     * Any failure during transcoding falls back to splitting the original, and the result is
     * stored in the production cache under the same key.
     */
    protected TxTVideo produceVideoAsQRCode(ProducerContext pc, AreaImage qrCode, PropertiesVideo pv, float tranX, float tranY, int id) throws IOException {

        if (pv.getVideoURI() == null || pv.getVideoURI().toString().isEmpty()) {
            this.logger.warn("propertiesVideo declared by qrCode " + qrCode.getArea().getId() + " has no uri, cannot produce that");
            return null;
        }

        HashCalculator hashCalculator = Objects.getHashCalculator();
        hashCalculator.update(pv.getVideoURI().toString());
        hashCalculator.update(pv.getMaxQuadraticSize());
        hashCalculator.update(pv.getTranscode());
        hashCalculator.update(pv.getTargetBitrate());
        String hash = hashCalculator.getHash();

        // When a video is cached under this key, the transcoding below is skipped.
        TxTVideo txtVideo = (TxTVideo) pc.getProductionCache().get(hash);
        if (txtVideo != null) {
            LoggerFactory.getLogger(getClass()).info("produceVideoAsQRCode found reusable rendered video: {}&{} from cache", qrCode.getArea().getId(), qrCode.getArea().getId());
        }

        LoggerFactory.getLogger(getClass()).info("processing video: {}", pv.getVideoURI());
        Splits segments;
        Id videoUri = pv.getVideoURI();
        // The file name is the context's name for the URI. Without a dot, it gets the extension of
        // the URI's last segment, or .mp4. Example: name holiday with segment clip.mov gives
        // holiday.mov, and segment clip gives holiday.mp4.
        String resolvedName = pc.getName(videoUri);
        int extidx = resolvedName.indexOf('.');
        if (extidx < 0) {
            String theName = videoUri.getLastSegment();
            extidx = theName.lastIndexOf('.');
            if (extidx >= 0) {
                resolvedName += theName.substring(extidx);
            } else {
                resolvedName += ".mp4";
            }
        }

        // Area sizes are only checked for being positive here; they do not size the video.
        int height = (int) qrCode.getArea().getHeight();
        int width = (int) qrCode.getArea().getWidth();
        if (height <= 0) {
            this.logger.warn("produceVideoAsQRCode: height of the vid is invalid: " + height);
            return null;
        }
        if (width <= 0) {
            this.logger.warn("produceVideoAsQRCode: width of the vid is invalid: " + width);
            return null;
        }

        //check if the video already exists from cache
        boolean containsRenderedQRCodeSize = txtVideo != null;
        if (containsRenderedQRCodeSize) {
            LoggerFactory.getLogger(getClass()).info("produceVideoAsQRCode: reusing splits");
            // Reuses the split segments of the cached video, not its file.
            segments = txtVideo.getSplits();
        } else {
            Area metaArea = getFirstMetaArea(qrCode.getArea());
            Id previewUri;

            // Preview used for progress reports: the properties' preview, else the image of the
            // first meta area in the QR code's set, else the video itself.
            if (pv.getPreviewURI() != null) {
                previewUri = pv.getPreviewURI();
            } else if (metaArea != null && metaArea.hasAbstraction(AreaImage.class)) {
                previewUri = metaArea.getAbstraction(AreaImage.class).getImage();
            } else {
                previewUri = videoUri;
            }

            XTCIFulfillmentProcessor.VideoProducerProgress videoProducerProgress = new XTCIFulfillmentProcessor.VideoProducerProgress(pc.getProject().getId()).setVideoUri(previewUri);
            videoProducerProgress.setCurrentStage(XTCIFulfillmentProcessor.PurchaseProgressStage.PREPARE);
            try {

                if (pv.getTranscode()) {
                    File inputFile = DS.provideLocalFile(pc.getVFSPool(), videoUri);
                    VideoRecoder recoder = MediaFileFactory.createVideoRecoder(inputFile);
                    LoggerFactory.getLogger(getClass()).info("produceVideoAsQRCode: transcoding using {}", recoder);

                    VideoRecoder.VideoCodecOptionsBuilder optionsBuilder = recoder.createOptionsBuilder();

                    // Codecs and container come from what this recoder supports, as chosen by
                    // determineVideoConfig.
                    StreamConfiguration streamConfiguration = determineVideoConfig(recoder);

                    optionsBuilder.setAudioCodec(streamConfiguration.audio);
                    optionsBuilder.setVideoCodec(streamConfiguration.video);
                    optionsBuilder.setContainer(streamConfiguration.format);

                    // MPEG4 gets a constant bitrate. Other codecs get a band of 1000 around the
                    // target, e.g. 2000000 gives 1999000, 2000000 and 2001000.
                    if (streamConfiguration.video == VideoRecoder.Codec.MPEG4) {
                        optionsBuilder.setMinimumBitrate(pv.getTargetBitrate());
                        optionsBuilder.setAverageBitrate(pv.getTargetBitrate());
                        optionsBuilder.setMaximumBitrate(pv.getTargetBitrate());
                    } else {
                        optionsBuilder.setMinimumBitrate((pv.getTargetBitrate() - 1000));
                        optionsBuilder.setAverageBitrate((pv.getTargetBitrate()));
                        optionsBuilder.setMaximumBitrate((pv.getTargetBitrate() + 1000));
                    }

                    //limit fps to 30
                    VideoInfo videoInfo = VideoCreatorQueue.decodeVideoInfo(pc.getVFSPool(), videoUri).get();
                    // Frame rate is capped at 30 and truncated to an int, e.g. 29.97 becomes 29.
                    optionsBuilder.setFramesPerSecond((int) Math.min(videoInfo.getFramesPerSecond(), 30));

                    // The unrotated source size is scaled into the maximum quadratic size and then
                    // adjusted by nextValidSize.
                    Scale scaling = Scale.maxQuadratic(pv.getMaxQuadraticSize());
                    Dimension out = nextValidSize(videoInfo.getUnrotatedSize(), scaling.apply(videoInfo.getUnrotatedSize()));
                    optionsBuilder.setMaxFrameWidth(out.getWidth());
                    optionsBuilder.setMaxFrameHeight(out.getHeight());

                    VideoRecoder.VideoCodecOptions options = optionsBuilder.build();

                    LoggerFactory.getLogger(getClass()).info("produceVideoAsQRCode: min={}kbit/sec, avg={}kbit/sec, max={}kbit/sec, audio={}, video={}, container={}, fps={}, size={}",
                            options.getMinimumBitrate() / 1024, options.getAverageBitrate() / 1024,
                            options.getMaximumBitrate() / 1024,
                            options.getAudioCodec(), options.getVideoCodec(), options.getContainer(), options.getFramesPerSecond(), out);

                    File f = pc.newFile(".mp4");
                    // the source bitrate is estimated from file size and duration
                    long nowBitrateEstimate = (inputFile.length() * 8) / videoInfo.getLength().getAs(Scalar.UnitTime.SECONDS).longValue();
                    // The estimate is file bits per second of duration, e.g. 10,000,000 bytes over
                    // 100 s is 800,000 bit/s. When even 1.2 times that stays below the target,
                    // recoding is skipped and the original is split; otherwise the video is
                    // recoded into f.
                    if (nowBitrateEstimate * 1.2 < pv.getTargetBitrate()) {
                        LoggerFactory.getLogger(getClass()).info("produceVideoAsQRCode: should recode, however detected that the source bitrate is lower, equal or less than 20% larger then the source bitrate ({}), hence ignoring"
                                , nowBitrateEstimate);
                        videoProducerProgress.setVideoUri(previewUri); //video produce progress requires all the time "valid" uris
                        segments = pc.newSplitFile(videoUri, videoProducerProgress);
                    } else {

                        try {
                            // The callback reports progress only when the whole percent changes
                            // and lets the recoder poll the context's interrupt flag; interrupt
                            // calls from the recoder do nothing.
                            recoder.recodeVideo(inputFile.getAbsolutePath(), f.getAbsolutePath(), options, new ProgressCallback<Float>() {
                                private int lastProgress = -1;

                                @Override
                                public void notifyProgress(Float aFloat) {
                                    if (lastProgress != (int) (aFloat * 100)) {
                                        LoggerFactory.getLogger(getClass()).info("produceVideoAsQRCode video: {}%", lastProgress);
                                        lastProgress = (int) (aFloat * 100);
                                        pc.notifyProgress(videoProducerProgress.setProgress(lastProgress));
                                    }
                                }

                                @Override
                                public boolean isInterrupted() {
                                    return pc.isInterrupted();
                                }

                                @Override
                                public void interrupt() {
                                }
                            });

                        } catch (Exception e) {

                            throw new IOException(e);
                        }

                        LoggerFactory.getLogger(getClass()).info("produceVideoAsQRCode: splitting transcoded video {}", f);

                        // The transcoded file is wrapped as a VFS Id for splitting, and no
                        // progress object is passed.
                        segments = pc.newSplitFile(VFS.wrap(f), null);

                    }
                } else {
                    // without transcoding
                    LoggerFactory.getLogger(getClass()).info("produceVideoAsQRCode: splitting without transcoding, because it has been disabled.");
                    // With transcoding disabled, the original video is split directly.
                    segments = pc.newSplitFile(videoUri, videoProducerProgress);
                }
            } catch (Throwable t) {
                // Any Throwable from transcoding, including a failed codec choice, falls back to
                // splitting the original video.
                LoggerFactory.getLogger(getClass()).info("produceVideoAsQRCode: failed to transcode, thus ignoring and sending unencoded. Reason: ", t);
                segments = pc.newSplitFile(videoUri, videoProducerProgress);
            }

            // Progress is reported as complete once segments exist, whichever path produced them.
            pc.notifyProgress(videoProducerProgress.setProgress(100));
        }

        // The produced video's file holds only the resolved name; the data is carried by the
        // splits.
        TxTVideo producedVideo = new TxTVideo();
        relocate(qrCode.getArea(), producedVideo, tranY, tranX, id);

        producedVideo.setFile(new File(resolvedName));
        producedVideo.setSplits(segments);

        producedVideo.setText(resolvedName);

        // The text defaults to the resolved name and is replaced by the readable name when the
        // data source entry resolves.
        DS.get(pc.getVFSPool(), pv.getVideoURI()).ifOk(dto -> {
            producedVideo.setText(DS.getReadableName(dto));
            return Result.none();
        });

        // A non-null return means another video was stored under the same key; the new one
        // replaces it and a warning is logged.
        TxTObject colliding = pc.getProductionCache().put(hash, producedVideo);
        if (colliding != null) {
            LoggerFactory.getLogger(getClass()).warn("produceVideo collision in production cache with key {} new file {}, old file {}", hash, producedVideo.getFile(), colliding.getFile());
        }

        LoggerFactory.getLogger(getClass()).info("produceVideoAsQRCode success: {}&{} from {}", qrCode.getArea().getId(), qrCode.getArea().getId(), pv.getVideoURI());

        return producedVideo;

    }

    /**
     * Returns the first meta area belonging to the area set of the given area, or null
     */
    private Area getFirstMetaArea(Area area) {
        List<Area> allMetaAreas = UtilArea.getAllMetaAreas(area);
        if (allMetaAreas.isEmpty()) {
            return null;
        }

        return allMetaAreas.get(0);
    }


    /**
     * Adjusts a suggested video size. Width becomes at least 96 and height at least 64, each
     * change keeping the aspect ratio, and then each side is moved to a multiple of 16. origin is
     * used only for logging. Example: 80x60 becomes 96x72 by the width rule, and 72 then becomes
     * 80, giving 96x80.
     */
    private Dimension nextValidSize(Dimension origin, Dimension suggest) {
        float w = suggest.getWidth();
        float h = suggest.getHeight();

        if (w < 96.0F) {
            float ratio = w / h;
            h = 96.0F / ratio;
            w = 96.0F;
        }

        if (h < 64.0F) {
            float ratio = w / h;
            w = ratio * 64.0F;
            h = 64.0F;
        }

        // move each side to a multiple of 16

        if ((w % 16) != 0) {
            // Counts up from one below the truncated side to the next multiple of 16, so a side of
            // 100 becomes 112 and 97.5 becomes 96.
            int iter = (int) w - 1;
            while (iter >= w - 16) {
                if ((iter % 16) != 0) {
                    iter++;
                } else {
                    w = iter;
                    break;
                }
            }
        }

        if ((h % 16) != 0) {
            int iter = (int) h - 1;
            while (iter >= h - 16) {
                if ((iter % 16) != 0) {
                    iter++;
                } else {
                    h = iter;
                    break;
                }
            }
        }


        LoggerFactory.getLogger(getClass()).info("scaling video to {}x{} from {}x{}", w, h, origin.getWidth(), origin.getHeight());


        return new Dimension((int) w, (int) h);
    }

    /**
     * Immutable choice of audio codec, video codec and container for one transcode.
     */
    private static class StreamConfiguration {

        final VideoRecoder.Codec audio;
        final VideoRecoder.Codec video;
        final VideoRecoder.MediaContainerFormat format;

        public StreamConfiguration(VideoRecoder.Codec audio, VideoRecoder.Codec video, VideoRecoder.MediaContainerFormat format) {
            this.audio = audio;
            this.video = video;
            this.format = format;

        }
    }

    /**
     * Chooses codecs and a container from the recoder's capabilities. Audio prefers passthrough,
     * otherwise the last audio codec in the recoder's iteration order. Video prefers H264, then
     * MPEG4, then the last video codec. MP4 is used when both codecs support it; otherwise it is
     * the first container of the audio codec, which the video codec must also support. A missing
     * codec or container raises RuntimeException.
     */
    private StreamConfiguration determineVideoConfig(VideoRecoder recoder) {
        VideoRecoder.Codec audioCodec = null;
        VideoRecoder.Codec videoCodec = null;

        // select audio stream format

        if (recoder.getCodecs().contains(VideoRecoder.Codec.PassthroughAudio)) {
            audioCodec = VideoRecoder.Codec.PassthroughAudio;
        } else {
            // The loop does not break, so the last matching codec wins.
            for (VideoRecoder.Codec audioC : recoder.getCodecs()) {
                if (audioC.getType() == VideoRecoder.CodecType.Audio) {
                    audioCodec = audioC;
                }
            }
        }

        // select video stream
        if (recoder.getCodecs().contains(VideoRecoder.Codec.H264)) {
            videoCodec = VideoRecoder.Codec.H264;
        } else if (recoder.getCodecs().contains(VideoRecoder.Codec.MPEG4)) {

            videoCodec = VideoRecoder.Codec.MPEG4;
        } else {

            for (VideoRecoder.Codec vidC : recoder.getCodecs()) {
                if (vidC.getType() == VideoRecoder.CodecType.Video) {
                    videoCodec = vidC;
                }
            }
        }


        // Checked after both selections, so a recoder that lacks either kind of codec fails here.
        if (audioCodec == null) {
            throw new RuntimeException("the transcoder does not support any audio codec");
        }

        if (videoCodec == null) {
            throw new RuntimeException("the transcoder does not support any video codec");
        }

        // Containers each codec can be written into; both sets must be non-empty.
        Set<VideoRecoder.MediaContainerFormat> audioCs = recoder.getContainers(audioCodec);
        Set<VideoRecoder.MediaContainerFormat> videoCs = recoder.getContainers(videoCodec);

        if (audioCs.size() == 0) {
            throw new RuntimeException("the transcoder does not support writing " + audioCodec + " into any container");
        }

        if (videoCs.size() == 0) {
            throw new RuntimeException("the transcoder does not support writing " + videoCodec + " into any container");
        }

        VideoRecoder.MediaContainerFormat format = null;
        // Only the audio codec's first container is tried when MP4 is not shared.
        if (audioCs.contains(VideoRecoder.MediaContainerFormat.MP4) && videoCs.contains(VideoRecoder.MediaContainerFormat.MP4)) {
            format = VideoRecoder.MediaContainerFormat.MP4;
        } else {
            format = audioCs.iterator().next();
            if (!videoCs.contains(format)) {
                throw new RuntimeException("cannot choose a common container for " + audioCodec + " and " + videoCodec);
            }

        }

        return new StreamConfiguration(audioCodec, videoCodec, format);

    }

    /**
     * Hook that may replace each visible area before convertGenericPage produces it.
     */
    public interface AreaCustomizer {
        Area customize(ProducerContext pc, Area a);
    }


    /**
     * Produces a border as a PDF on a page enlarged by the stroke width on every side. A detached
     * clone of the area carries the enlarged, shifted rectangle used for the page size and
     * placement, while the stroke is drawn around the original width and height. Missing settings
     * or a non-positive size give null, and unsupported settings raise Panic. Results are cached
     * by the area's intrinsic hash, the density and a border tag.
     */
    protected TxTObject produceAreaBorder(ProducerContext pc, Area areaBorder, AreaBorder ab, float tranX, float tranY, int id) throws Exception {


        if (ab.getBorderSettings() == null) {
            logger.warn("produceAreaBorder: " + areaBorder.getId() + " does not have a defined border");
            return null;
        }

        ProjectDocument doc = areaBorder.getParentDocument();

        // the border is produced from a detached clone of the area
        Area clone = doc.createDetachedArea(AreaType.SVG, areaBorder.getZ());

        // The clone is detached, so resizing and moving it leave the project untouched; it has the
        // SVG type and the original z.
        clone.setLeft(areaBorder.getLeft());
        clone.setTop(areaBorder.getTop());
        clone.setWidth(areaBorder.getWidth());
        clone.setHeight(areaBorder.getHeight());
        clone.setRotation(areaBorder.getRotation());

        LoggerFactory.getLogger(getClass()).info("produceAreaBorder: {}", areaBorder.getId());

        HashCalculator hashCalculator = Objects.getHashCalculator();
        areaBorder.hashIntrinsic(hashCalculator);
        hashCalculator.update(pc.getProductionDensity().getAs(Scalar.UnitDensity.DotsPerMillimeter).intValue());
        hashCalculator.update("border");
        float offsetXRender = 0;
        float offsetYRender = 0;
        if (areaBorder.hasAbstraction(AreaBorder.class)) {
            BorderSettings settings = areaBorder.getAbstraction(AreaBorder.class).getBorderSettings();
            if (settings instanceof BorderColorStroke.BorderSettingsColorStroke) {
                // Only color strokes extend the border beyond the area; other settings keep an
                // offset of 0.
                offsetXRender = offsetYRender = ((BorderColorStroke.BorderSettingsColorStroke) settings).width().get();
            }
        }
        // The stroke width is scaled by 10 and truncated. Example: width 1.5 gives 15, so a
        // 400x300 clone grows to 430x330 and moves by -15,-15, which keeps its center where the
        // area's center is.
        offsetXRender = (int) (offsetXRender * 10.0F);
        offsetYRender = (int) (offsetYRender * 10.0F);
        /*
         * Because we render border outside of areabounds
         */
        clone.setWidth((int) (clone.getWidth()) + offsetXRender * 2);
        clone.setHeight((int) (clone.getHeight()) + offsetYRender * 2);


        clone.move(-offsetXRender, -offsetYRender);

        String hash = hashCalculator.getHash();
        // A cache hit still places this area's clone, so position and size belong to this area
        // even when the file is shared.
        if (pc.getProductionCache().containsKey(hash)) {


            TxTPDF txAreaPDF = new TxTPDF();
            relocate(clone, txAreaPDF, tranY, tranX, id);

            TxTObject t = pc.getProductionCache().get(hash);
            txAreaPDF.setFile(t.getFile());

            LoggerFactory.getLogger(getClass()).info("produceAreaBorder from cache: {}", areaBorder.getId());

            return txAreaPDF;
        }
        ProjectDocument pd = (ProjectDocument) pc.getProject().getModel().get();
        // The PDF resolution is the article's production density in dots per inch.
        float resolutionPDF = pc.getCWResources().getConstructionManualsProvider().getProductionDensity(pd.getArticleIdAsInt()).getAs(Scalar.UnitDensity.DotsPerInch).floatValue();

        int height = (int) clone.getHeight();
        int width = (int) clone.getWidth();

        if (height <= 0) {
            logger.warn("produceAreaBorder: height of the border is invalid: " + height);
            return null;
        }
        if (width <= 0) {
            logger.warn("produceAreaBorder: width of the border is invalid: " + width);
            return null;
        }

        // The page size is the enlarged clone size in area units.
        File f = pc.newFile(ProducerContext.FileType.PDF);
        Document doc2 = Document.createPDF(f, resolutionPDF);
        ICanvas pdfCanvas = doc2.beginPage(width, height);
        try {

            // Shifts drawing by the offset, so a stroke around the original bounds lands inside
            // the enlarged page.
            pdfCanvas.translate(offsetXRender, offsetYRender);

            // Only color strokes are rendered; any other border setting raises Panic inside the
            // page, which the finally block still closes.
            Lang.match(ab.getBorderSettings(),
                    Lang.unmatched(unmatched -> {
                        throw new Panic("implement me: unsupported border: " + unmatched);
                    }),
                    Lang.is(BorderColorStroke.BorderSettingsColorStroke.class, borderSettingsColorStroke -> {
                        // the stroke is drawn around the original area bounds
                        RenderFactory.renderBorderColorStroke(pdfCanvas, new RenderFactory.BorderBounds() {
                            @Override
                            public float getWidth() {
                                return areaBorder.getWidth();
                            }

                            @Override
                            public float getHeight() {
                                return areaBorder.getHeight();
                            }
                        }, borderSettingsColorStroke, 1.0F);
                        return None.NIL;
                    })
            );
            pdfCanvas.restore();
        } finally {
            // endPage, close and destroy run even when rendering throws, so the document is always
            // released.
            doc2.endPage();
            doc2.close();
            doc2.destroy();
        }

        TxTPDF txAreaPDF2 = new TxTPDF();
        relocate(clone, txAreaPDF2, tranY, tranX, id);

        txAreaPDF2.setFile(f);
        // The newly placed object is cached; later hits place their own clone and reuse only the
        // file.
        TxTObject colliding = pc.getProductionCache().put(hash, txAreaPDF2);
        if (colliding != null) {
            LoggerFactory.getLogger(getClass()).warn("produceAreaBorder collision in production cache with key {} new file {}, old file {}", hash, txAreaPDF2.getFile(), colliding.getFile());
        }
        LoggerFactory.getLogger(getClass()).info("produceAreaBorder success: {}", areaBorder.getId());
        return txAreaPDF2;
    }


    /**
     * Renders an SVG into a PDF sized to the rectangle and places it with the given rotation. The
     * file is reused through a key built from the SVG Id's JSON and the rectangle's width and
     * height, and an existing file skips conversion.
     */
    protected TxTPDF produceSVGRect(ProducerContext pc, de.brilaro.cewe.wdyppm.v1.Rect rect, int rotation, Id svg, float tranX, float tranY, int id) throws FileNotFoundException {
        String key = svg.toJson() + String.format("---%fx%f", rect.getWidth(), rect.getHeight());
        LoggerFactory.getLogger(getClass()).info("produceSVGRect: {} {}", svg, rect.toString());

        File f = pc.reuseFile(key, ProducerContext.FileType.PDF);
        if (!f.exists()) {
            convertSvgToPdf(f, pc.getVFSPool(), svg, (int) rect.getWidth(), (int) rect.getHeight());
        }

        TxTPDF txAreaPDF = new TxTPDF();

        // relocateRect takes tranX before tranY, unlike relocate.
        relocateRect(rect, rotation, txAreaPDF, tranX, tranY, id);
        txAreaPDF.setFile(f);

        return txAreaPDF;
    }

    /**
     * Writes the svg of the area into a file and injects its inner matrix as transform:
     * all inner elements are reparented into a single <g> node which carries the transform.
     *
     * @param out           target file, a temporary file is created if null
     * @param skipPDFLayers removes transfer layers and user texts
     * @return the written file
     */
    protected File injectInnerMatrixAsSVGTransform(ProducerContext pc, AreaSVG a, @Nullable File out, boolean skipPDFLayers) throws IOException {
        // Read failures and DOM loading errors both end in an IOException.
        Result<org.w3c.dom.Document, DSErr> result = DS.read(pc.getVFSPool(), a.getSVG(), inputStream -> {
            try {
                return Result.ok(XMLHelper.load(inputStream));
            } catch (Exception e) {
                return Result.err(DSErr.auto(e));
            }
        });
        if (result.hasErr()) {
            throw new IOException(result.getErr().asException());
        }
        org.w3c.dom.Document dom = result.get();

        //copy all children
        List<Element> children = new ArrayList<>();
        // Only element children are moved; text and comment nodes stay directly under the root.
        Node child = dom.getDocumentElement().getFirstChild();
        while (child != null) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                children.add((Element) child);
            }
            child = child.getNextSibling();
        }

        //removing them and reparenting them under a node
        for (Element e : children) {
            // Children are detached first so that the same nodes can be appended to the group.
            dom.getDocumentElement().removeChild(e);
        }

        float[] matrix = new float[9];
        a.getInnerMatrix(matrix);

        Element grp = dom.createElement("g");
        Attr attribute = dom.createAttribute("transform");
        // The 3x3 row-major matrix [a b c; d e f; 0 0 1] becomes SVG matrix(a,d,b,e,c,f), the
        // column order SVG expects. Locale.US keeps a dot as the decimal separator in every
        // locale.
        attribute.setValue(String.format(Locale.US, "matrix(%f,%f,%f,%f,%f,%f)", matrix[0], matrix[3], matrix[1], matrix[4], matrix[2], matrix[5]));
        grp.setAttributeNode(attribute);
        for (Element e : children) {
            grp.appendChild(e);
        }

        // The group is appended after any remaining non-element nodes, and the child order is kept
        // inside it.
        dom.getDocumentElement().appendChild(grp);
        if (skipPDFLayers) {
            CalendarSVGUtils.removeTransferLayersAndUserTexts(dom.getDocumentElement());
        }

        // Without a target file, a temporary file with the prefix svg2pdf is created.
        if (out == null) {
            out = File.createTempFile("svg2pdf", "svg");
        }
        try {
            // Serialization errors are rethrown as IOException.
            XMLHelper.transform(dom, new FileOutputStream(out));
        } catch (Exception e) {
            throw new IOException(e);
        }
        return out;
    }

    /**
     * Produces the svg of the area as svg file with its inner matrix applied.
     *
     * @param tranX in tenth of a millimeter
     * @param tranY in tenth of a millimeter
     */
    protected TxTSVG produceSVG(ProducerContext pc, AreaSVG a, float tranX, float tranY, int id) throws IOException {

        LoggerFactory.getLogger(getClass()).info("produceSVG: {}", a.getArea().getId());

        if (a.getSVG() == null) {
            this.logger.warn("produceSVG " + a.getArea().getId() + " has no uri, cannot produce that");

            return null;
        }

        //create svg which should be imported here
        String key = "" + a.getSVG().hashCode();
        // The reuse key is the SVG Id's hash code, the nine matrix values and the truncated area
        // size, e.g. 12345,1.0,0.0,...,1.0,500x300. The same SVG with the same transform and size
        // therefore shares one file.
        float[] mat = new float[9];
        a.getInnerMatrix(mat);
        for (float f : mat) {
            key += "," + f;
        }
        key += String.format(",%dx%d", (int) a.getArea().getWidth(), (int) a.getArea().getHeight());
        // An existing file for the key is reused without rewriting it.
        File f = pc.reuseFile(key, ProducerContext.FileType.SVG);
        if (!f.exists()) {
            Class<?> clazz = null;
            // Transfer layers and user texts are stripped only when the calendar document class
            // can be loaded and the area's document is an instance of it; otherwise the SVG is
            // kept whole.
            try {
                clazz = Class.forName("de.brilaro.cewe.calendar.ProjectDocumentCalendar");
            } catch (ClassNotFoundException e) {
                Log.d(WDYPPM2OrderTxT.class, "Either not a calendar-supporting app OR A SERIOUS CODE-ISSUE - going on without ProjectDocumentCalendar");
            }
            injectInnerMatrixAsSVGTransform(pc, a, f, clazz != null && clazz.isAssignableFrom(a.getArea().getParentDocument().getClass())
            );
        }

        TxTSVG txAreaSVG;
        // Calendarium areas get a calendarium object that carries the area id; all others get a
        // plain SVG object.
        if (a.getArea().hasAbstraction(AreaSVGCalendarium.class)) {
            txAreaSVG = new TxTSVGCalendarium();
            ((TxTSVGCalendarium) txAreaSVG).setAreaId(a.getArea().getId());
        } else {
            txAreaSVG = new TxTSVG();
        }

        relocate(a.getArea(), txAreaSVG, tranY, tranX, id);

        txAreaSVG.setFile(f);

        LoggerFactory.getLogger(getClass()).info("produceSVG success: {}", a.getArea().getId());
        return txAreaSVG;
    }


    /**
     * Produces the svg of the area as pdf file with its inner matrix applied.
     *
     * @param tranX in tenth of a millimeter
     * @param tranY in tenth of a millimeter
     */
    protected TxTPDF produceSVGasPDF(ProducerContext pc, AreaSVG a, float tranX, float tranY, int id) throws IOException {

        LoggerFactory.getLogger(getClass()).info("produceSVGasPDF: {}", a.getArea().getId());

        if (a.getSVG() == null) {
            this.logger.warn("produceSVGasPDF " + a.getArea().getId() + " has no uri, cannot produce that");

            return null;
        }


        //create svg which should be imported here
        String key = "" + a.getSVG().hashCode();
        // Same key scheme as produceSVG but with the PDF file type, so the SVG and PDF outputs of
        // one area do not share a file.
        float[] mat = new float[9];
        a.getInnerMatrix(mat);
        for (float f : mat) {
            key += "," + f;
        }
        key += String.format(",%dx%d", (int) a.getArea().getWidth(), (int) a.getArea().getHeight());
        File f = pc.reuseFile(key, ProducerContext.FileType.PDF);
        if (!f.exists()) {
            // The transformed SVG goes into a temporary file, which is read back through the
            // default VFS and converted; the page size is the area size rounded up.
            File svg = injectInnerMatrixAsSVGTransform(pc, a, null, false);
            // reimport this svg again
            convertSvgToPdf(f, pc.getVFSPool(), Id.create(VFS.getDefault().getId(), Path.parse(svg.getAbsolutePath()).get()), (int) Math.ceil(a.getArea().getWidth()), (int) Math.ceil(a.getArea().getHeight()));
        }


        TxTPDF txAreaPDF = new TxTPDF();

        relocate(a.getArea(), txAreaPDF, tranY, tranX, id);
        txAreaPDF.setFile(f);

        LoggerFactory.getLogger(getClass()).info("produceSVGasPDF success: {}", a.getArea().getId());
        return txAreaPDF;
    }

    /**
     * Renders an SVG from the data source pool into a one-page PDF, stretching the document size
     * to outputWidth by outputHeight. A null or negative size falls back to the SVG's document
     * size rounded up. Every Throwable is logged rather than thrown, so callers learn of a failure
     * only through the output file.
     */
    protected static void convertSvgToPdf(File output, DSHandle dsp, Id svgFile, Integer outputWidth, Integer outputHeight) {

        PdfDocument document = new PdfDocument();
        LoggerFactory.getLogger(WDYPPM2OrderTxT.class).info("convertSvgToPdf {}", svgFile.toString());
        try {
            SVG svg = DS.read(dsp, svgFile, inputStream -> {
                try {
                    return Result.ok(SVG.getFromInputStream(inputStream));
                } catch (SVGParseException e) {
                    return Result.err(DSErr.auto(e));
                }
            }).get();
            // Fonts referenced by the SVG are resolved by CWSVGFontResolver.
            svg.registerExternalFileResolver(new CWSVGFontResolver());

            // A size of 0 is passed through; only null and negative values fall back.
            if (outputWidth == null || outputWidth < 0) {
                outputWidth = (int) Math.ceil(svg.getDocumentWidth());
            }

            if (outputHeight == null || outputHeight < 0) {
                outputHeight = (int) Math.ceil(svg.getDocumentHeight());
            }
            PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(outputWidth, outputHeight, 1).create());
            try {

                Canvas svgCanvas = page.getCanvas();

                // Scales the SVG's document size to the page size without keeping the aspect
                // ratio.
                svgCanvas.scale(1.0f * outputWidth / svg.getDocumentWidth(), 1.0f * outputHeight / svg.getDocumentHeight());

                svg.renderToCanvas(svgCanvas);

            } finally {
                // The page is finished even when rendering fails, and the outer finally closes the
                // document.
                document.finishPage(page);
            }

            // Written only after the page is finished; the stream is closed even if writing fails.
            FileOutputStream fos = new FileOutputStream(output);
            try {
                document.writeTo(fos);
            } finally {
                fos.close();
            }
            LoggerFactory.getLogger(WDYPPM2OrderTxT.class).info("success convertSvgToPdf {}", svgFile.toString());

        } catch (Throwable e) {
            Log.e(WDYPPM2OrderTxT.class, e);
        } finally {
            document.close();
        }
    }

    /**
     * Renders an image area into a JPEG at the production density, clamped to what the source
     * image offers, and adds an alpha mask when the render has transparent pixels. Returns the
     * image and, optionally, the mask; no Id or a non-positive pixel size gives null. The image
     * and the mask are cached under the area hash and the same hash with _alpha, and a hit returns
     * newly placed objects that point at the cached files.
     */
    protected List<TxTObject> produceImage(ProducerContext pc, AreaImage a, float tranX, float tranY, int id) throws Exception {

        if (a.getImage() == null) {
            this.logger.warn("areaimage " + a.getArea().getId() + " has no uri, cannot produce that");

            return null;
        }

        HashCalculator hashCalculator = Objects.getHashCalculator();
        a.getArea().hashIntrinsic(hashCalculator);
        hashCalculator.update(pc.getProductionDensity().getAs(Scalar.UnitDensity.DotsPerMillimeter).intValue());
        String hash = hashCalculator.getHash();
        // The mask's cache key and reuse file both derive from the image key, so a mask always
        // follows its image.
        String hashAlpha = hash + "_alpha";

        LoggerFactory.getLogger(getClass()).info("produceImage: {} referring to {} ({} uid:{})", a.getArea().getId(), a.getImage(), hash, a.getArea().getId().hashCode());
        if (pc.getProductionCache().containsKey(hash)) {
            TxTObject t = pc.getProductionCache().get(hash);
            TxTImage txAreaIMG = new TxTImage();
            relocate(a.getArea(), txAreaIMG, tranY, tranX, id);
            txAreaIMG.setUniqueId(a.getArea().getId().hashCode());

            setOptimizationBasedOnEffects(a, txAreaIMG);

            // The cached file is reused, while position, z, unique id and text come from this
            // area.
            txAreaIMG.setFile(t.getFile());
            Result<DTO, DSErr> dsResult = DS.get(pc.getVFSPool(), a.getImage());
            if (dsResult.isOk()) {
                txAreaIMG.setText(DS.getReadableName(dsResult.get()));
            }

            XTCIFulfillmentProcessor.AreaProducerProgress progress = new XTCIFulfillmentProcessor.AreaProducerProgress(pc.getProject().getId());
            progress.setProducedArea(t.getFile(), a.getArea().getId());
            pc.notifyProgress(progress);
            LoggerFactory.getLogger(getClass()).info("produceImage success: {} from cache", a.getArea().getId());

            // The mask is looked up separately, since an image without transparency has none.
            TxtAlphaMask txAlphaMask = (TxtAlphaMask) pc.getProductionCache().get(hashAlpha);
            if (txAlphaMask != null) {
                File alphaFile = txAlphaMask.getFile();
                if (alphaFile.exists()) {
                    txAlphaMask = new TxtAlphaMask();
                    txAlphaMask.setFile(alphaFile);
                    txAlphaMask.setRefObject(a.getArea().getId().hashCode());
                }
            }

            List<TxTObject> txars = new ArrayList<>(2);
            txars.add(txAreaIMG);
            if (txAlphaMask != null) {
                txars.add(txAlphaMask);
            }

            return txars;
        }

        ProjectDocument doc = (ProjectDocument) pc.getProject().getModel().get();
        float additionalScalingFactor = pc.getHintOverscale();
        if (pc.getProductionDensity() == null) {
            throw new RuntimeException("the current context does not provide a productionDensity. This is the callers fault.");
        }

        // Same pixel factor as produceAlphaMask: whole dots per millimeter, times overscale,
        // divided by 10 for tenths of a millimeter.
        float dpmm = pc.getProductionDensity().getAs(Scalar.UnitDensity.DotsPerMillimeter).intValue();

        // final scale from points to dots, here in millimeters
        float dpi = dpmm * additionalScalingFactor / 10;


        int height = (int) (a.getArea().getHeight() * dpi);
        int width = (int) (a.getArea().getWidth() * dpi);

        if (height <= 0) {
            logger.warn("produceImageArea: height of the img is invalid: " + height);
            return null;
        }
        if (width <= 0) {
            logger.warn("produceImageArea: width of the img is invalid: " + width);
            return null;
        }

        IGraphics g = SkiaGraphics.getInstance();

        // The render scale can be lower than dpi when the source image is too small; see
        // clampScale.
        float resolution = clampScale(pc, a, dpi);


        TxTImage txAreaIMG = new TxTImage();
        txAreaIMG.setUniqueId(a.getArea().getId().hashCode());

        RImage rAreaImage =  (RImage) WDYPPM2Render.convert((CWProject)pc.getProject(), a.getArea());

        IBitmap b = RenderFactory.renderImage(g, rAreaImage, pc.getVFSPool(),
                resolution);
        TxtAlphaMask txAlphaMask = null;
        try {
            LoggerFactory
                    .getLogger(getClass())
                    .info("created buffer {}x{}", b.getWidth(),
                            b.getHeight());


            // Each render gets a new JPEG file, encoded at the context's quality hint.
            File f = pc.newFile(ProducerContext.FileType.JPG);

            g.encodeFile(b, f, IGraphics.IImageFormat.JPEG, pc.getHintCompressionQuality());
            // Orientation and color tags are copied into the produced JPEG;
            // setOptimizationBasedOnExif later reads them back from this file.
            transferMetaData(pc.getVFSPool(), rAreaImage.getFile(), f);

            // Transparency produces an extracted alpha bitmap, encoded as a separate JPEG. Its
            // reference is the hash code of the area id, the same value as the image's unique id.
            if (UtilBitmap.containsTransparentPixels(b)) {
                logger.info("producing alpha-mask for an image which has transparent pixels based on file " + a.getImage());

                IBitmap b2 = UtilBitmap.extractAlpha(b);
                try {

                    // The mask file is found by key through reuseFile, so the same area always
                    // writes the same mask file.
                    File f2 = pc.reuseFile(hashAlpha, ProducerContext.FileType.JPG);
                    g.encodeFile(b2, f2, IGraphics.IImageFormat.JPEG, pc.getHintCompressionQuality());

                    txAlphaMask = new TxtAlphaMask();
                    txAlphaMask.setFile(f2);
                    txAlphaMask.setRefObject(a.getArea().getId().hashCode());

                    pc.getProductionCache().put(hashAlpha, txAlphaMask);
                } finally {
                    b2.destroy();
                }


            }

            XTCIFulfillmentProcessor.AreaProducerProgress progress = new XTCIFulfillmentProcessor.AreaProducerProgress(pc.getProject().getId());
            progress.setProducedArea(f, a.getArea().getId());
            pc.notifyProgress(progress);

            relocate(a.getArea(), txAreaIMG, tranY, tranX, id);

            txAreaIMG.setFile(f);
        } finally {
            // The rendered bitmap is released even if encoding or tag transfer fails.
            b.destroy();
        }

        File targetFile = txAreaIMG.getFile();
        Result<DTO, DSErr> dsResult = DS.get(pc.getVFSPool(), a.getImage());
        if (dsResult.isOk()) {
            txAreaIMG.setText(DS.getReadableName(dsResult.get()));
        }

        setOptimizationBasedOnEffects(a, txAreaIMG);

        // EXIF is read only when effects have not already turned optimization off.
        if (txAreaIMG.isOptimize()) {
            setOptimizationBasedOnExif(a, txAreaIMG);
        }
        // Caching under the hash lets later identical areas skip rendering; a replaced earlier
        // value is only logged.
        TxTObject colliding = pc.getProductionCache().put(hash, txAreaIMG);
        if (colliding != null) {
            LoggerFactory.getLogger(getClass()).warn("produceImage collision in production cache with key {} new file {}, old file {}", hash, txAreaIMG.getFile(), colliding.getFile());
        }


        LoggerFactory.getLogger(getClass()).info("produceImage success: {}", a.getArea().getId());

        List<TxTObject> txars = new ArrayList<>(2);
        txars.add(txAreaIMG);
        if (txAlphaMask != null) {
            txars.add(txAlphaMask);
        }

        return txars;
    }

    /**
     * Any image effect turns optimization off; otherwise the flag is left unchanged.
     */
    private void setOptimizationBasedOnEffects(AreaImage a, TxTImage txAreaIMG) {
        // images with effects are not optimized
        if (a.getImageEffects() != null && a.getImageEffects().size() > 0) {
            txAreaIMG.setOptimize(false);
        }
    }

    /**
     * Turns optimization off when any metadata value of the produced file contains Lightroom or
     * Photoshop; null values are skipped.
     */
    private void setOptimizationBasedOnExif(AreaImage a, TxTImage txTImage) {
        //predefined set of editing software to match against
        final String[] softwareBlackList = {"Lightroom", "Photoshop"};

        MetaTags metaTags = MetaTags.loadFromFile(txTImage.getFile().getAbsolutePath());
        for (String currentVal : metaTags.getEntries().values()) {
            //check if we are on blacklist
            for (String value : softwareBlackList) {
                if (currentVal != null && currentVal.contains(value)) {
                    txTImage.setOptimize(false);
                    return;
                }
            }
        }
    }

    /**
     * Transfers the meta data of the source into <code>dstFile</code>: typed exif data if available,
     * otherwise the orientation and color space tags.
     *
     * @param vfsPool  the data source pool
     * @param dataPool the id of the source
     * @param dstFile  the file into which the meta data should be written into
     * @return true if writing was successful, false on error
     * @throws IOException if the source cannot be resolved
     */
    private boolean transferMetaData(DataSourcePool vfsPool, Id dataPool, File dstFile) throws IOException {
        Result<DTO, DSErr> result = DS.get(vfsPool, dataPool);
        if (result.hasErr()) {
            throw new IOException(result.getErr().asException());
        }

        DTO dto = result.get();
        // Typed EXIF attached to the source entry is written in update mode. Otherwise only
        // Orientation and ColorSpace are copied from the source stream, and a read error gives
        // false.
        MetaTags.TypedExif dtTypedExif = dto.get(DTTypedExif.class, null);
        if (dtTypedExif != null) {
            dtTypedExif.writeTags(dstFile, MetaTags.TypedExif.WriteMode.UPDATE_EXISTING);
            return true;
        } else {
            return DS.read(vfsPool, dataPool, inputStream -> {
                if (!MetaTags.transferTags(inputStream, dstFile, "Orientation", "ColorSpace")) {
                    LoggerFactory.getLogger(getClass()).warn("failed to transfer tags from {} to {}", dstFile);
                    return Result.ok(false);
                }
                return Result.ok(true);
            }).get(false);
        }
    }

    /**
     * Copies the Orientation tag from the stream into the file and closes the stream in every
     * case; a failed transfer is only logged.
     */
    private void transferAndClose(InputStream in, File f) throws IOException {
        try {
            if (!MetaTags.transferTags(in, f, "Orientation")) {
                LoggerFactory.getLogger(getClass()).warn("failed to transfer tags from {} to {}", f);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Returns the scale between area units and image pixels. The suggested scale is lowered if the
     * source image does not provide enough pixels, raised if the result would be 0 pixels wide or high,
     * and reset to the suggestion if the aspect ratio of the result would change.
     *
     * @param suggest a scale which is already accumulated with all necessary and desired scaling factors
     * @return a multiplier to the area with/height to get the desired image resolution
     * @throws IOException
     */
    private float clampScale(ProducerContext pc, AreaImage a, float suggest) throws IOException {

        // Area size in pixels at the suggested scale, used later as the ratio the result must
        // keep.
        float areaWidth = AbsRenderElementProduction.round(a.getArea().getWidth() * suggest);
        float areaHeight = AbsRenderElementProduction.round(a.getArea().getHeight() * suggest);

        Matrix mInvert = new Matrix();
        float matrixValues[] = new float[9];
        a.getImageMatrix(matrixValues);
        mInvert.setValues(matrixValues);

        // Source pixel size after rotation, taken from the image's decoded info.
        Dimension actualImgSize = UtilBitmap.decodeInfo(SkiaGraphics.getInstance(), pc.getVFSPool(),
                a.getImage(), new BitmapLookAndFeel.LoadFlag[0]).get().getRotatedSize();

        // unit vectors of the x- and y-axis
        float[] unitX = new float[]{1.0f, 0.0f};
        float[] unitY = new float[]{0.0f, 1.0f};
        Matrix mScale = new Matrix();
        // ignore the translation
        matrixValues[2] = 0;
        matrixValues[5] = 0;
        mScale.setValues(matrixValues);
        // Mapping unit vectors through the translation-free image matrix gives its stretch along
        // each axis. A matrix that scales x by 2 maps (1,0) to (2,0), a length of 2.
        mScale.mapPoints(unitX);
        mScale.mapPoints(unitY);

        float directionAdjustedScaleX = (float) Math.sqrt(unitX[0] * unitX[0] + unitX[1] * unitX[1]);//pythagoras for length
        float directionAdjustedScaleY = (float) Math.sqrt(unitY[0] * unitY[0] + unitY[1] * unitY[1]);

        // Source pixels the image would need at this scale. Example: a 2000-pixel-wide source,
        // suggest 1.2 and axis stretch 0.5 give 1200, which fits within 2000.
        int developedAreaW = (int) (actualImgSize.getWidth() * suggest * directionAdjustedScaleX);
        int developedAreaH = (int) (actualImgSize.getHeight() * suggest * directionAdjustedScaleY);

        LoggerFactory.getLogger(getClass()).info("areaSize {}x{} needs source image of {}x{}. The max resolution is {}x{}",
                areaWidth, areaHeight, developedAreaW, developedAreaH, actualImgSize.getWidth(), actualImgSize.getHeight());

        float scale;
        // When both needed sizes fit within the source, the suggested scale is kept.
        if (developedAreaW <= actualImgSize.getWidth() && developedAreaH <= actualImgSize.getHeight()) {
            scale = suggest;
        } else {
            //clip to max-res
            scale = 1 / Math.min(directionAdjustedScaleX, directionAdjustedScaleY);
            // Otherwise the scale becomes one over the smaller axis stretch; stretches of 2 and 3
            // give 0.5.
            LoggerFactory.getLogger(getClass()).info("clamping printscale to {}, because source image has not more pixels", scale);
        }


        // A scale that would round the width to 0 pixels is raised to 1 / width, e.g. 0.002 for a
        // width of 500, so the width maps to 1 pixel.
        if (AbsRenderElementProduction.round(a.getArea().getWidth() * scale) == 0) { // it has to be at least 1px wide
            scale = 1 / a.getArea().getWidth();
            LoggerFactory.getLogger(getClass()).info("calculated scale would cause to small rendering for width {}->0. Increased to {}", a.getArea().getWidth() * scale, scale);
        }
        if (AbsRenderElementProduction.round(a.getArea().getHeight() * scale) == 0) { // it has to be at least 1px high
            scale = 1 / a.getArea().getHeight();
            LoggerFactory.getLogger(getClass()).info("calculated scale would cause to small rendering for height {}->0. Increased to {}", a.getArea().getHeight() * scale, scale);
        }

        // rr is the ratio at the suggested scale and r1 the ratio after clamping, both from
        // rounded pixel sizes.
        float rr = areaWidth / areaHeight;
        float r1 = (float) AbsRenderElementProduction.round(a.getArea().getWidth() * scale)
                / AbsRenderElementProduction.round(a.getArea().getHeight() * scale);

        // If r1 drifts more than 0.01 from rr, the suggested scale is restored, overriding the
        // clamping above.
        if (Math.abs(r1 - rr) > 0.01f) {
            LoggerFactory.getLogger(getClass())
                    .warn("acme scale bug directive active: neededRatio {} but would produce {}", rr, r1);
            float orgRatio = (float) AbsRenderElementProduction.round(a.getArea().getWidth() * suggest)
                    / AbsRenderElementProduction.round(a.getArea().getHeight() * suggest);
            LoggerFactory.getLogger(getClass()).warn("...increased scale to {}. New ratio would be {}", suggest, orgRatio);
            scale = suggest;
        }

        return scale;
    }

    /**
     * Produces a text area as a vector PDF when the context asks for text as PDF, otherwise as a
     * rasterized PNG wrapped in SVG. Null or blank markup gives null.
     */
    protected TxTObject produceHTML(ProducerContext pc, AreaHtml a, float tranX, float tranY, int id) throws Exception {

        if (a.getMarkup() == null || UtilText.isBlank(a.getMarkup())) {
            this.logger.warn("areatext " + a.getArea().getId() + " has no markup, cannot produce that");

            return null;
        }
        if (pc.isProduceTextAsPDF())
            return produceHTML_asPDF(pc, a, tranX, tranY, id);
        else
            return produceHTML_asPngInSVG(pc, a, tranX, tranY, id);
    }

    /**
     * Renders the HTML area into a one-page PDF at the article's production density. The result is
     * cached under the area's intrinsic hash and the context's density.
     */
    private TxTObject produceHTML_asPDF(ProducerContext pc, AreaHtml a, float tranX, float tranY, int id) throws Exception {

        LoggerFactory.getLogger(getClass()).info("produceHTML_asPDF: {}", a.getArea().getId());

        HashCalculator hashCalculator = Objects.getHashCalculator();
        a.getArea().hashIntrinsic(hashCalculator);
        hashCalculator.update(pc.getProductionDensity().getAs(Scalar.UnitDensity.DotsPerMillimeter).intValue());
        String hash = hashCalculator.getHash();


        // A cache hit places a new PDF object at this area's position and uses the cached file.
        if (pc.getProductionCache().containsKey(hash)) {
            TxTPDF txAreaTXT = new TxTPDF();
            relocate(a.getArea(), txAreaTXT, tranY, tranX, id);
            txAreaTXT.setFile(pc.getProductionCache().get(hash).getFile());

            LoggerFactory.getLogger(getClass()).info("produceHTML_asPDF from cache: {}", a.getArea().getId());
            return txAreaTXT;
        }
        ProjectDocument pd = (ProjectDocument) pc.getProject().getModel().get();
        float resolutionPDF = pc.getCWResources().getConstructionManualsProvider().getProductionDensity(pd.getArticleIdAsInt()).getAs(Scalar.UnitDensity.DotsPerInch).floatValue();

        // Pixels per area unit are the article's dots per millimeter over 10; at 11.8 dots/mm, an
        // area 1000 units wide gives 1180 pixels.
        float scale = pc.getCWResources().getConstructionManualsProvider().getProductionDensity(pd.getArticleIdAsInt()).getAs(Scalar.UnitDensity.DotsPerMillimeter).floatValue() / 10.0f;

        int height = (int) (a.getArea().getHeight() * scale);
        int width = (int) (a.getArea().getWidth() * scale);

        if (height <= 0) {
            logger.warn("produceHTMLArea: height of the text is invalid: " + height);
            return null;
        }

        if (width <= 0) {
            logger.warn("produceHTMLArea: width of the text is invalid: " + width);
            return null;
        }


        // Each render writes a new PDF file.
        java.io.File f = pc.newFile(ProducerContext.FileType.PDF);

        RHTML rHTML = (RHTML) WDYPPM2Render.convert((CWProject) pc.getProject(), a.getArea());
        Document doc2 = Document.createPDF(f, resolutionPDF);
        com.brilaro.wdg.skia.Canvas pdfCanvas = doc2.beginPage(width, height);
        try {
            RenderFactory.renderHtml(pdfCanvas, rHTML, scale);
        } finally {
            doc2.endPage();
            doc2.close();
            doc2.destroy();
        }


        TxTPDF txAreaTXT2 = new TxTPDF();
        relocate(a.getArea(), txAreaTXT2, tranY, tranX, id);
        txAreaTXT2.setFile(f);
        // Cached under the same key as the lookup above.
        TxTObject colliding = pc.getProductionCache().put(hash, txAreaTXT2);
        if (colliding != null) {
            LoggerFactory.getLogger(getClass()).warn("produceHTMLAsPDF collision in production cache with key {} new file {}, old file {}", hash, txAreaTXT2.getFile(), colliding.getFile());
        }
        LoggerFactory.getLogger(getClass()).info("produceHTML_asPDF success: {}", a.getArea().getId());
        return txAreaTXT2;

    }

    /**
     * Rasterizes the text at twice the article density, in whole dots per millimeter, as a PNG and
     * embeds it in an SVG sized to the area. Example: 12 dots/mm gives a factor of 2.4, so a
     * 500-unit area becomes 1200 pixels. Nothing is cached, and each call writes new files.
     */
    @Deprecated // outputs rasterized text embedded as bitmap in an svg
    private TxTObject produceHTML_asPngInSVG(ProducerContext pc, AreaHtml a, float tranX, float tranY, int id) throws Exception {
        LoggerFactory.getLogger(getClass()).info("produceHTML_asPngInSVG: {}", a.getArea().getId());

        //for text we need a higher resolution than images
        ProjectDocument pd = (ProjectDocument) pc.getProject().getModel().get();
        float resolution = pc.getCWResources().getConstructionManualsProvider().getProductionDensity(pd.getArticleIdAsInt()).getAs(Scalar.UnitDensity.DotsPerMillimeter).intValue() * 2.0f / 10.0f;

        int height = (int) (a.getArea().getHeight() * resolution);
        int width = (int) (a.getArea().getWidth() * resolution);

        if (height <= 0) {
            logger.warn("produceHTMLArea: height of the text is invalid: " + height);
            return null;
        }
        if (width <= 0) {
            logger.warn("produceHTMLArea: width of the text is invalid: " + width);
            return null;
        }

        //note: this produces a bitmap inside the svg
        IBitmap b;

        RHTML rHTML = (RHTML) WDYPPM2Render.convert((CWProject) pc.getProject(), a.getArea());
        b = RenderFactory.renderHtml(SkiaGraphics.getInstance(), rHTML, resolution);

        File f = null;
        try {
            // Encoded as PNG at quality 100; the bitmap is destroyed even if encoding fails.
            f = pc.newFile(ProducerContext.FileType.PNG);

            SkiaGraphics.getInstance().encodeFile(b, f, IGraphics.IImageFormat.PNG, 100);
        } finally {
            b.destroy();
        }


        File f2 = pc.newFile(ProducerContext.FileType.SVG);
        // The SVG's size is the truncated area size in area units, so the larger PNG is shown
        // within those bounds.
        createSVGFile(f, f2, (int) a.getArea().getWidth(), (int) a.getArea().getHeight());

        //png -> svg
        TxTSVG txAreaTXT2 = new TxTSVG();

        relocate(a.getArea(), txAreaTXT2, tranY, tranX, id);
        txAreaTXT2.setFile(f2);

        LoggerFactory.getLogger(getClass()).info("produceHTML_asPngInSVG success: {}", a.getArea().getId());
        return txAreaTXT2;
    }

    /**
     * Writes size, rotation and z into the object and positions its center: left plus half the
     * width, truncated, plus the translation, all in tenths of a millimeter. Example: left 100,
     * width 301 and tranX -50 give x = 100 + 150 - 50 = 200. tranY comes before tranX in the
     * parameter list.
     */
    protected static void relocate(Area a, TxTObject oot, float tranY, float tranX, int id) {

        float areaY = a.getTop();
        float areaX = a.getLeft();

        oot.setHeight(Scalar.UnitLength.length(a.getHeight(), Scalar.UnitLength.TenthsOfAMillimeter));
        oot.setWidth(Scalar.UnitLength.length(a.getWidth(), Scalar.UnitLength.TenthsOfAMillimeter));
        oot.setRotation(a.getRotation());
        // The z value is the id the caller passed in, which orders the objects on the page.
        oot.setZ(id);

        //set (x, y) to the center of the area
        oot.setX(Scalar.UnitLength.length(areaX + (int) (a.getWidth() / 2f) + tranX, Scalar.UnitLength.TenthsOfAMillimeter));
        oot.setY(Scalar.UnitLength.length(areaY + (int) (a.getHeight() / 2f) + tranY, Scalar.UnitLength.TenthsOfAMillimeter));
    }

    /**
     * Same placement as relocate for a plain rectangle with an explicit rotation; here tranX comes
     * before tranY.
     */
    protected static void relocateRect(de.brilaro.cewe.wdyppm.v1.Rect rect, int rotation, TxTObject oot, float tranX, float tranY, int id) {

        float areaY = rect.getTop();
        float areaX = rect.getLeft();

        oot.setHeight(Scalar.UnitLength.length(rect.getHeight(), Scalar.UnitLength.TenthsOfAMillimeter));
        oot.setWidth(Scalar.UnitLength.length(rect.getWidth(), Scalar.UnitLength.TenthsOfAMillimeter));
        oot.setRotation(rotation);
        oot.setZ(id);

        //set (x, y)
        oot.setX(Scalar.UnitLength.length(areaX + (int) (rect.getWidth() / 2f) + tranX, Scalar.UnitLength.TenthsOfAMillimeter));
        oot.setY(Scalar.UnitLength.length(areaY + (int) (rect.getHeight() / 2f) + tranY, Scalar.UnitLength.TenthsOfAMillimeter));

    }

    /**
     * Writes an SVG whose root has the given width and height in px and holds a single image
     * element of the same size. The image carries the PNG as a base64 data URI in xlink:href.
     */
    @Deprecated
    protected void createSVGFile(File inPng, File outSvg, Integer width, Integer height) throws ParserConfigurationException, IOException, TransformerException {

        DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();

        DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();

        org.w3c.dom.Document document = documentBuilder.newDocument();
        Element root = document.createElement("svg");
        document.appendChild(root);

        Attr attr2 = document.createAttribute("xmlns");
        attr2.setValue("http://www.w3.org/2000/svg");
        root.setAttributeNode(attr2);

        Attr attr3 = document.createAttribute("xmlns:xlink");
        attr3.setValue("http://www.w3.org/1999/xlink");
        root.setAttributeNode(attr3);

        root.setAttribute("width", width + "px");
        root.setAttribute("height", height + "px");

        Element png = document.createElement("image");
        root.appendChild(png);

        Attr attr5 = document.createAttribute("width");
        attr5.setValue(width.toString());
        png.setAttributeNode(attr5);

        Attr attr6 = document.createAttribute("height");
        attr6.setValue(height.toString());
        png.setAttributeNode(attr6);

        // The buffer is sized from the file length and filled with one read.
        byte buffer[] = new byte[(int) inPng.length()];
        FileInputStream fis = new FileInputStream(inPng);
        try {
            fis.read(buffer);
        } finally {
            fis.close();
        }

        // Base64 with flags 0, embedded after the data:image/png prefix.
        String imgBase64 = Base64.encodeToString(buffer, 0);

        Attr attr7 = document.createAttribute("xlink:href");
        attr7.setValue("data:image/png;base64," + imgBase64);
        png.setAttributeNode(attr7);


        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = null;

        transformer = transformerFactory.newTransformer();

        DOMSource dOMSource = new DOMSource(document);
        StreamResult result = new StreamResult();
        FileOutputStream fos = new FileOutputStream(outSvg);

        result.setOutputStream(fos);
        try {
            transformer.transform(dOMSource, result);

        } finally {
            fos.close();
        }

    }


}
