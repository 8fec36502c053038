/*
 * Fits the user areas of one project plane to a layout template. The public setTemplate entry
 * point scales the template's text, image and clipart slots to the plane rectangle. It then pairs
 * existing image and text areas with the nearest slots through a time-limited recursive search
 * (computeSegues), moves the paired areas onto their slots, and creates new areas for any slots
 * left over. It sets the stacking order from the template sequence numbers and either removes or
 * parks the areas that got no slot. Finally it adjusts edges that fall between trim and bleed and
 * styles empty text areas. Shared state passes only through the ProjectDocument, the areaSequence
 * map and the list of reusable area ids filled by removeEmptyAreas.
 */
package de.brilaro.cewe.ppm;

import static de.brilaro.cewe.wdyppm.v1.UtilWDYPPM.rotateArea;

import com.brilaro.wdg.Color;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.TextStyle;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.UtilArea;
import de.brilaro.cewe.resources.designstyle.DesignStyle;
import de.brilaro.cewe.resources.layout.Layout;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaBorder;
import de.brilaro.cewe.wdyppm.v1.AreaDecoration;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.ImgDimProvider;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Markers.Namespace;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument.ValidationException;
import de.brilaro.cewe.wdyppm.v1.Rect;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM.Orientation;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.core.lang.Predicate;
import de.brilaro.html.Unit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.LoggerFactory;

public class UtilEditor {
    /**
     * Time budget in milliseconds for one computeSegues search. It is measured from the start time
     * passed into the top-level call, so all recursion levels share the same 500 ms.
     */
    private static long MAX_TIME_COMPUTE_SEGUES = 500;

    /**
     * Callback from the caller that decides whether a document area belongs to the plane being
     * re-laid out. Only areas it accepts are considered by setTemplate.
     */
    public interface TemplateProvider {
        boolean isAreaInPlane(Area a, RectF planeRect);
    }

    /**
     * Callback invoked after an area's geometry or rotation has been changed, so the caller can
     * reset whatever transform it keeps for that area.
     */
    public interface MatrixOperations {
        void resetMatrix(Area a);
    }

    /** Removes Bleeding for all Areas in the List */
    public static List<Area> fixBleedingAreas(List<Area> areas, RectF trimRect, RectF bleedRect, ImgDimProvider imgDimProvider, Orientation orientation, MatrixOperations matOps) {
        // Scratch rectangle reused for every area, so each area's bounds are read into it again
        // before being tested.
        RectF aTmp = new RectF();

        List<Area> bleedingAreas = new ArrayList<Area>();
        for (int i = 0; i < areas.size(); i++) {
            Area a = areas.get(i);
            // Only image areas whose rotation is a multiple of 90 degrees are adjusted. All other
            // areas are left untouched and are never returned.
            if (a.hasAbstraction(AreaImage.class)) {
                int rot360 = a.getRotation();
                if (rot360 % 90 == 0) {
                    Orientation aImgOrientation = Orientation.getOrientation(rot360);
                    boolean rotationIsFixed = a.getMarkerHelper().isFixedAutoRotation() || a.getMarkerHelper().isFixedRotation();
                    // Unless the rotation is marked fixed, rotateArea is called with the negated
                    // rotation before the bounds are measured. The area's own orientation is
                    // restored afterwards on both branches.
                    if (!rotationIsFixed)
                        rotateArea(a, Orientation.getOrientation(-aImgOrientation.getRotationDegree()));

                    a.get(aTmp);
                    boolean bleeding = false;
                    // Snaps an edge that lies strictly between the bleed line and the trim line
                    // out to the bleed line, while the opposite edge stays put. Example: bleed top
                    // 0, trim top 10, area top 5 and bottom 100 gives l = 5; the offset moves the
                    // area to 0..95 and bottom += 5 restores 100. An edge lying exactly on either
                    // line is not changed.
                    if (bleedRect.top < aTmp.top && aTmp.top < trimRect.top) {
                        float l = aTmp.top - bleedRect.top;
                        aTmp.offset(0, -l);
                        aTmp.bottom += l;
                        bleeding = true;
                    }
                    if (trimRect.bottom < aTmp.bottom && aTmp.bottom < bleedRect.bottom) {
                        float l = bleedRect.bottom - aTmp.bottom;
                        aTmp.offset(0, l);
                        aTmp.top -= l;
                        bleeding = true;
                    }

                    if (bleedRect.left < aTmp.left && aTmp.left < trimRect.left) {
                        float l = aTmp.left - bleedRect.left;
                        aTmp.offset(-l, 0);
                        aTmp.right += l;
                        bleeding = true;
                    }
                    // The four tests run in sequence on the same rectangle, so a single area can
                    // be stretched on several sides at once.
                    if (trimRect.right < aTmp.right && aTmp.right < bleedRect.right) {
                        float l = bleedRect.right - aTmp.right;
                        aTmp.offset(l, 0);
                        aTmp.left -= l;
                        bleeding = true;
                    }
                    if (!bleeding) {
                        if (!rotationIsFixed)
                            rotateArea(a, aImgOrientation);
                    } else {
                        // Geometry is written back only when at least one edge moved. In that case
                        // the matrix is also reset and the area is reported in the returned list.
                        a.set(aTmp);
                        if (!rotationIsFixed)
                            rotateArea(a, aImgOrientation);
                        bleedingAreas.add(a);
                        matOps.resetMatrix(a);
                    }
                }
            }
        }

        return bleedingAreas;
    }

    /**
     * Convenience overload that removes the areas left without a template slot instead of keeping
     * them, because keepUnusedAreas is false.
     */
    public static String[] setTemplate(ProjectDocument prj, GroupId planeId, ImgDimProvider imgDimProvider, Template template, TextStyle textStyle,
                                       TemplateProvider templateProvider,
                                       RectF planeRect, RectF nPxBleedRect, RectF nPxTrimRect,
                                       Orientation pageOrientationPortrait,
                                       MatrixOperations matOps) {
        return setTemplate(prj, planeId, imgDimProvider, template, textStyle, templateProvider, planeRect, nPxBleedRect, nPxTrimRect, pageOrientationPortrait, false,
                matOps);
    }

    public static String[] setTemplate(ProjectDocument prj,
                                       GroupId planeId, ImgDimProvider imgDimProvider, Template template,
                                       TextStyle textStyle, TemplateProvider templateProvider,
                                       RectF planeRect,
                                       RectF nPxBleedRect, RectF nPxTrimRect, Orientation pageOrientationPortrait,
                                       boolean keepUnusedAreas, MatrixOperations matOps) {
        Layout layoutSource = template.getLayout();
        Map<Long, Area> areaSequence = new TreeMap<Long, Area>();
        List<String> idsSegue = new ArrayList<String>();

        System.currentTimeMillis();

        // Layout coordinates are scaled independently on each axis to the plane rectangle.
        // Example: plane width 1000 with layout width 500 gives xscaleTemp 2.
        float xscaleTemp = planeRect.width() / (float) layoutSource.getWidth().intValue();
        float yscaleTemp = planeRect.height() / (float) layoutSource.getHeight().intValue();

        // Regular and free text slots are merged into one pool, so existing text areas can be
        // matched to either kind.
        List<de.brilaro.cewe.resources.layout.Area> lAreaTextSource = new ArrayList<de.brilaro.cewe.resources.layout.Area>();
        lAreaTextSource.addAll(layoutSource.getTextAreas());
        lAreaTextSource.addAll(layoutSource.getFreeTextAreas());

        List<AreaTemplate> tAreaTextSource = normalizeTemplateAreas(lAreaTextSource, planeRect, xscaleTemp,
                yscaleTemp, template);
        List<AreaTemplate> tAreaImageSource = normalizeTemplateAreas(layoutSource.getImageAreas(), planeRect,
                xscaleTemp, yscaleTemp, template);
        List<AreaTemplate> tAreaClipartSource = normalizeTemplateAreas(layoutSource.getClipartAreas(),
                planeRect, xscaleTemp, yscaleTemp, template);

        List<Area> unsetAreas = new ArrayList<Area>();

        List<Area> aImagesInPlain = new ArrayList<Area>();
        List<Area> aTextsInPlain = new ArrayList<Area>();

        // Snapshot of the USER subgroup areas taken before any removal. The loop below sorts the
        // areas in the plane into image and text lists.
        @SuppressWarnings("deprecation") List<Area> areasDocOriginal = prj.getGroup(planeId).getSubGroup(SubGroupId.USER()).getSortedAreas();

        for (int i = 0; i < areasDocOriginal.size(); i++) {
            Area a = areasDocOriginal.get(i);
            if (templateProvider.isAreaInPlane(a, planeRect)) {
                if (a.hasAbstraction(AreaImage.class))
                    aImagesInPlain.add(a);
                else if (a.hasAbstraction(AreaHtml.class))
                    aTextsInPlain.add(a);
                else if (a.hasAbstraction(AreaSVG.class)) {
                    // SVG areas in the plane are deleted outright and are never matched. Template
                    // clipart slots later get fresh areas instead.
                    prj.removeArea(a.getId()); // SVGs werden generell gelöscht!
                }
            }
        }

        int nMaxUsableImageAreas = countNotEmptyAreas(aImagesInPlain);
        int nMaxUsableTextAreas = countNotEmptyAreas(aTextsInPlain);

        int tnMaxUsableImageAreas = tAreaImageSource.size();
        int tnMaxUsableTextAreas = tAreaTextSource.size();

        // Number of non-empty image areas beyond the template's image slot count. removeEmptyAreas
        // uses it to decide how many bordered empty areas must be kept.
        int nImgRemove = nMaxUsableImageAreas - tnMaxUsableImageAreas;
        List<String> emptyAreasDescription = new ArrayList<String>();
        aImagesInPlain = removeEmptyAreas(prj, aImagesInPlain, emptyAreasDescription, nImgRemove);
        // Caps the candidates at 25 image areas. The caps keep the exhaustive segue search
        // tractable, since its cost grows with the number of possible assignment orders.
        aImagesInPlain = removeAreas(prj, aImagesInPlain, 25);

        ShortestSeguePath shortestSeguePath = new ShortestSeguePath();
        // The search result starts with an infinite distance and no path, so the first complete
        // assignment always replaces it.
        shortestSeguePath.distMin = Double.MAX_VALUE;
        shortestSeguePath.path = null;
        computeSegues(aImagesInPlain, tAreaImageSource, null, shortestSeguePath, 0, System.currentTimeMillis());

        // When unused areas are kept, an area is unused if no complete path was found or the best
        // path does not contain it. These areas are gathered for relocateUnusedAreas after all
        // slots are filled.
        if (keepUnusedAreas) {
            for (Area a : aImagesInPlain) {
                if (shortestSeguePath.path == null || !hasAreaOrig(shortestSeguePath.path, a)) {
                    unsetAreas.add(a);
                }
            }
        } else
            removeUnusedAreas(prj, aImagesInPlain, shortestSeguePath.path);

        if (shortestSeguePath.path != null)
            for (AreaToTemplateSegue segue : shortestSeguePath.path) {
                // Each pair moves the existing area onto its slot and records it in areaSequence
                // under the slot's sequence number. The id goes into the returned list.
                doLayoutSegue(prj, segue, imgDimProvider, pageOrientationPortrait, matOps, areaSequence);
                idsSegue.add(segue.areaOrig.getId());
            }

        // Fills every image slot the path left unassigned with a new area. Ids freed by
        // removeEmptyAreas are reused first, and the list is cleared afterwards so the text pass
        // does not reuse image ids.
        List<String> missingAreaImages = doLayoutMissingAreas(prj, imgDimProvider, AreaType.Image, planeId, shortestSeguePath.path,
                tAreaImageSource, emptyAreasDescription, pageOrientationPortrait, matOps, areaSequence);
        idsSegue.addAll(missingAreaImages);
        emptyAreasDescription.clear();

        // Text Source

        List<Area> aTextsInPlainRemoved = removeEmptyAreas(prj, aTextsInPlain, emptyAreasDescription,
                nMaxUsableTextAreas - tnMaxUsableTextAreas);
        // Text candidates are capped at 15 and then go through the same search, keep-or-remove and
        // fill steps as the images.
        aTextsInPlain = removeAreas(prj, aTextsInPlainRemoved, 15);

        ShortestSeguePath shortestSeguePathTxt = new ShortestSeguePath();
        shortestSeguePathTxt.distMin = Double.MAX_VALUE;
        shortestSeguePathTxt.path = null;
        computeSegues(aTextsInPlain, tAreaTextSource, null, shortestSeguePathTxt, 0, System.currentTimeMillis());
        if (keepUnusedAreas) {
            for (Area a : aTextsInPlain) {
                if (shortestSeguePathTxt.path == null || !hasAreaOrig(shortestSeguePathTxt.path, a)) {
                    unsetAreas.add(a);
                }
            }
        } else
            removeUnusedAreas(prj, aTextsInPlain, shortestSeguePathTxt.path);

        if (shortestSeguePathTxt.path != null)
            for (AreaToTemplateSegue segue : shortestSeguePathTxt.path) {
                doLayoutSegue(prj, segue, imgDimProvider, pageOrientationPortrait, matOps, areaSequence);
                idsSegue.add(segue.areaOrig.getId());
            }
        List<String> missingAreaTexts = doLayoutMissingAreas(prj, imgDimProvider, AreaType.Html, planeId,
                shortestSeguePathTxt.path, tAreaTextSource, emptyAreasDescription, pageOrientationPortrait, matOps,
                areaSequence);
        idsSegue.addAll(missingAreaTexts);
        emptyAreasDescription.clear();

        // Clipart Source

        List<String> missingAreaCliparts = doLayoutMissingAreas(prj, imgDimProvider, AreaType.SVG, planeId, null,
                tAreaClipartSource, emptyAreasDescription, pageOrientationPortrait, matOps, areaSequence);
        idsSegue.addAll(missingAreaCliparts);

        // Order the Areas Sequence ...
        for (Map.Entry<Long, Area> entry : areaSequence.entrySet()) {
            entry.getValue().bringToFront();
        }

        if (keepUnusedAreas)
            relocateUnusedAreas(prj, pageOrientationPortrait, unsetAreas, planeRect, imgDimProvider, matOps, planeId);

        // The area list is read again so that areas created or removed above are included in the
        // bleed and font passes.
        @SuppressWarnings("deprecation") List<Area> userAreas = prj.getGroup(planeId).getSubGroup(SubGroupId.USER()).getSortedAreas();
        fixBleedingAreas(userAreas, nPxBleedRect, nPxTrimRect, imgDimProvider, pageOrientationPortrait, matOps);

        // A null textStyle skips font styling entirely.
        if (textStyle != null)
            applyFontConfig(userAreas, planeId, textStyle);

        // Returns the ids of matched areas followed by the ids of areas created for missing image,
        // text and clipart slots, in that order.
        return idsSegue.toArray(new String[idsSegue.size()]);
    }

    /**
     * Converts layout slots into plane coordinates. left = planeRect.left + layoutLeft * scale,
     * width = layoutWidth * scale. Example: plane left 100, scale 2, layout left 50 gives 200.
     */
    private static List<AreaTemplate> normalizeTemplateAreas(List<de.brilaro.cewe.resources.layout.Area> sourceAreas,
                                                             RectF planeRect, float xscaleTemp, float yscaleTemp, Template template) {
        List<AreaTemplate> tAreaSource = new ArrayList<AreaTemplate>();
        for (de.brilaro.cewe.resources.layout.Area a : sourceAreas) {
            try {
                AreaTemplate aTemp = new AreaTemplate();
                aTemp.left = planeRect.left + a.getLeft().intValue() * xscaleTemp;
                aTemp.top = planeRect.top + a.getTop().intValue() * yscaleTemp;
                aTemp.area = a;
                aTemp.width = a.getWidth().intValue() * xscaleTemp;
                aTemp.height = a.getHeight().intValue() * yscaleTemp;
                aTemp.rotation = a.getRotation().intValue();
                aTemp.sequence = a.getSequence();
                aTemp.tag = a.getType();
                tAreaSource.add(aTemp);
            } catch (Exception e) {
                if (template != null)
                    LoggerFactory.getLogger(UtilEditor.class).error("Error in Area of layout " + template.getId() + " in collection " + template.getCollection() + " of designelementid " + template.getDesignElementId(), e);
                else
                    LoggerFactory.getLogger(UtilEditor.class).error("Error in Area", e);
            }
        }
        return tAreaSource;
    }

    /** Legt Area bzw. Image gemäß Template-Vorgabe aus
     * @param areaSequence Output sequence */
    private static void doLayoutSegue(ProjectDocument prj, AreaToTemplateSegue segue, ImgDimProvider imgDimProvider, Orientation pageOrientationPortrait,
                                      MatrixOperations mat,
                                      Map<Long, Area> areaSequence) {
        // The area takes the slot's position, size and rotation exactly. Its previous geometry is
        // discarded.
        Area a = segue.areaOrig;
        a.setLeft(segue.areaTemp.left);
        a.setTop(segue.areaTemp.top);
        a.setWidth(segue.areaTemp.width);
        a.setHeight(segue.areaTemp.height);
        a.setRotation((int) segue.areaTemp.rotation);

        // Image scale type follows the template: FIT when shrinkToFit is set, otherwise CROP.
        if (a.hasAbstraction(AreaImage.class))
            a.getAbstraction(AreaImage.class).setScaleType(segue.areaTemp.area.getShrinkToFit() ? AreaImage.ScaleType.FIT : AreaImage.ScaleType.CROP);

        a.bringToFront();
        // Records the area under the template sequence number so that setTemplate can restore the
        // template's stacking order at the end.
        areaSequence.put(segue.areaTemp.sequence, segue.areaOrig);

        boolean rotationIsFixed = a.getMarkerHelper().isFixedAutoRotation() || a.getMarkerHelper().isFixedRotation();
        // The negated page orientation is applied unless the area's rotation is marked fixed. The
        // matrix reset comes after this so it sees the final rotation.
        if (!rotationIsFixed)
            rotateArea(a, Orientation.getOrientation(-pageOrientationPortrait.getRotationDegree()));

        mat.resetMatrix(a);
        if (a.hasAbstraction(AreaImage.class) && !a.getAbstraction(AreaImage.class).isEmpty()) {
            relocateQrCodeToTopLeftCorner(prj, a);
        } else if (a.hasAbstraction(AreaHtml.class)) {
            AreaHtml text = a.getAbstraction(AreaHtml.class);
            // Text areas take the template slot's type as their tag.
            text.setCeweTag(segue.areaTemp.area.getType());
        }
        // Areas carrying a decoration overlay are shrunk to the decoration's inner rectangle after
        // being placed on the full slot.
        if (a.hasAbstraction(AreaDecoration.class) && a.getAbstraction(AreaDecoration.class).getOverlay() != null) {
            shrinkForDecoration(a);
        }
    }

    /**
     * Creates one area of the given type for every template slot that no segue already uses. A
     * null segue list means every slot gets a new area.
     */
    private static List<String> doLayoutMissingAreas(ProjectDocument prj, ImgDimProvider imgDimProvider, AreaType type,
                                                     GroupId planeId,
                                                     List<AreaToTemplateSegue> segues,
                                                     List<AreaTemplate> tAreas,
                                                     List<String> reuseableAreaIds,
                                                     Orientation pageOrientationPortrait, MatrixOperations mat,
                                                     Map<Long, Area> areaSequence) {
        List<String> areaIds = new ArrayList<String>();
        for (AreaTemplate tArea : tAreas) {
            boolean alreadyAssigned = segues != null && hasAreaTemp(segues, tArea);
            if (alreadyAssigned)
                continue;
            // Takes freed ids in list order and removes them from the shared list, so each id is
            // reused only once.
            String areaId = reuseableAreaIds.size() > 0 ? reuseableAreaIds.remove(0) : null;
            @SuppressWarnings("deprecation") Area a = areaId != null ? prj.addArea(planeId, SubGroupId.USER(), areaId, type)
                    : prj.addArea(planeId, SubGroupId.USER(), type);
            a.setLeft(tArea.left);
            a.setTop(tArea.top);
            a.setWidth(tArea.width);
            a.setHeight(tArea.height);
            a.setRotation((int) tArea.rotation);
            a.bringToFront();
            areaSequence.put(tArea.sequence, a);
            if (type == AreaType.Html) {
                AreaHtml h = a.getAbstraction(AreaHtml.class);
                // New text areas start empty and carry the slot's tag.
                h.setEmpty(true);
                h.setCeweTag(tArea.tag);
            } else if (type == AreaType.Image) {
                AreaImage a2 = a.getAbstraction(AreaImage.class);
                // Only sets FIT. Otherwise the new image area keeps the scale type it was created
                // with, unlike doLayoutSegue, which sets CROP explicitly.
                if (tArea.area.getShrinkToFit() == true) {
                    a2.setScaleType(AreaImage.ScaleType.FIT);
                }
            }

            boolean rotationIsFixed = a.getMarkerHelper().isFixedAutoRotation() || a.getMarkerHelper().isFixedRotation();
            if (!rotationIsFixed)
                rotateArea(a, Orientation.getOrientation(-pageOrientationPortrait.getRotationDegree()));
            mat.resetMatrix(a);
            if (a.hasAbstraction(AreaImage.class) && !a.getAbstraction(AreaImage.class).isEmpty())
                relocateQrCodeToTopLeftCorner(prj, a);

            areaIds.add(a.getId());
        }
        return areaIds;
    }

    /** Template-Zentrum zu Bereich-Zentrum */
    private static double dist(Area a, AreaTemplate t) {
        // Euclidean distance between the two rectangle centres. Example: area 0,0 size 10x10 has
        // centre 5,5; slot 3,4 size 10x10 has centre 8,9; the distance is sqrt(9 + 16) = 5.
        return Math.sqrt(Math.pow((a.getLeft() + a.getWidth() / 2f) - (t.left + t.width / 2f), 2.0)
                + Math.pow((a.getTop() + a.getHeight() / 2f) - (t.top + t.height / 2f), 2.0));
    }

    /**
     * Recursive search for the pairing of areas to slots with the smallest total centre distance.
     * At each level every area not yet in the path is tried next, taking its nearest free slot,
     * and the loop recurses until the path holds min(areas, slots) pairs. The best complete path
     * and its distance are stored in shortestSeguePath.
     */
    private static void computeSegues(List<Area> lAreaOrig, List<AreaTemplate> lAreaToTemplate,
                                      List<AreaToTemplateSegue> onePath,
                                      ShortestSeguePath shortestSeguePath, double dist, long computeSeguesStartTime) {
        // The top-level call passes null and starts an empty path. Deeper calls receive a copy, so
        // sibling branches never share a list.
        List<AreaToTemplateSegue> path = onePath == null ? new ArrayList<AreaToTemplateSegue>() : onePath;
        // Empty input on either side leaves shortestSeguePath untouched, so its path stays null.
        if (lAreaOrig.size() < 1 || lAreaToTemplate.size() < 1)
            return;

        // get out if taking too much time
        if (System.currentTimeMillis() - computeSeguesStartTime > MAX_TIME_COMPUTE_SEGUES)
            return;

        for (int i = 0; i < lAreaOrig.size(); i++) {
            Area a = lAreaOrig.get(i);
            if (hasAreaOrig(path, a))
                continue;

            // Dist to all available Template areas
            double minDistAreaTemplate = Double.MAX_VALUE;
            AreaTemplate atMinDist = null;
            for (int j = 0; j < lAreaToTemplate.size(); j++) {
                AreaTemplate t = lAreaToTemplate.get(j);
                if (hasAreaTemp(path, t)) // This one is already segued
                    continue;
                double d = dist(a, t);
                if (d < minDistAreaTemplate) {
                    minDistAreaTemplate = d;
                    atMinDist = t;
                }
            }

            // Each branch extends a fresh copy of the path, so the current path stays intact for
            // the next loop iteration.
            List<AreaToTemplateSegue> copy = new ArrayList<AreaToTemplateSegue>(path);
            AreaToTemplateSegue atocur = new AreaToTemplateSegue();
            atocur.areaTemp = atMinDist;
            atocur.areaOrig = a;
            copy.add(atocur);

            // Example: 3 areas and 2 slots need paths of length 2. The recursion stops after the
            // second pair and compares the summed distance with the best found so far.
            if (copy.size() < Math.min(lAreaOrig.size(), lAreaToTemplate.size()))
                computeSegues(lAreaOrig, lAreaToTemplate, copy, shortestSeguePath,
                        dist + minDistAreaTemplate,
                        computeSeguesStartTime);
            else {
                // Only a strictly smaller total replaces the stored path, so among equal totals
                // the first one found is kept.
                if (dist + minDistAreaTemplate < shortestSeguePath.distMin) {
                    shortestSeguePath.distMin = dist + minDistAreaTemplate;
                    shortestSeguePath.path = copy;
                }
            }
        }

        // Order by template order
        List<AreaToTemplateSegue> pathOrder = new ArrayList<AreaToTemplateSegue>();
        // Rebuilds the best path in template slot order. AreaTemplate does not override equals, so
        // the comparison is by identity.
        for (AreaTemplate t : lAreaToTemplate) {
            for (AreaToTemplateSegue a : shortestSeguePath.path) {
                if (t.equals(a.areaTemp))
                    pathOrder.add(a);
            }
        }
        shortestSeguePath.path = pathOrder;
    }

    /**
     * Identity comparison: the check asks whether this exact slot object is already paired.
     */
    private static boolean hasAreaTemp(List<AreaToTemplateSegue> segues, AreaTemplate tArea) {
        for (AreaToTemplateSegue segue : segues) {
            if (segue.areaTemp == tArea)
                return true;
        }
        return false;
    }

    private static boolean hasAreaOrig(List<AreaToTemplateSegue> segues, Area oArea) {
        for (AreaToTemplateSegue segue : segues) {
            if (segue.areaOrig == oArea)
                return true;
        }
        return false;
    }

    /**
     * A null path removes every listed area. Entangled areas are removed before the area itself.
     */
    private static List<Area> removeUnusedAreas(ProjectDocument prj, List<Area> allAreas, List<AreaToTemplateSegue> usedAreasSegue) {
        List<Area> removed = new ArrayList<Area>();
        for (Area a : allAreas) {
            boolean remove = usedAreasSegue == null || !hasAreaOrig(usedAreasSegue, a);
            if (remove) {
                List<Area> allEntangled = UtilArea.getAllEntangledAreas(a);
                for (Area areaRemove : allEntangled)
                    removed.add(prj.removeArea(areaRemove.getId()));
                removed.add(prj.removeArea(a.getId()));
            }
        }
        return removed;
    }

    public static void relocateUnusedAreas(ProjectDocument prj, Orientation pageOrientationPortrait,
                                           List<Area> unusedAreas, RectF trimRect, ImgDimProvider imgDimProvider, MatrixOperations mat, GroupId planeId) {
        if (unusedAreas.size() == 0)
            return;

        // The parking region is the given rectangle. If the group has a RIGHT_FOREGROUND area, the
        // region's right edge is cut off at that area's left edge.
        RectF scrapArea = new RectF(trimRect);
        if (prj.getGroup(planeId).hasArea("RIGHT_FOREGROUND"))
            scrapArea = new RectF(trimRect.left, trimRect.top, prj.getArea("RIGHT_FOREGROUND").getLeft(), trimRect.bottom);

        // Each parked area becomes one fifth of the region in each dimension.
        float unsedAreaWidth = scrapArea.width() / 5.0f;
        float unsedAreaHeight = scrapArea.height() / 5.0f;
        // Spreads the areas along a diagonal over 80% of the space left beside one area. The cast
        // to int makes the division by the count an integer division. Example: region 1000x500
        // with 3 areas gives spaceW 640/3 = 213 and spaceH 320/3 = 106, so space is 106.
        float spaceW = (int) ((scrapArea.width() - unsedAreaWidth) * 0.80) / unusedAreas.size();
        float spaceH = (int) ((scrapArea.height() - unsedAreaHeight) * 0.80) / unusedAreas.size();
        float space = Math.min(spaceW, spaceH);

        // The first centre is shifted back by half the total spread, so the row of areas is
        // centred on the region's centre. With 3 areas and space 106, the centres are at
        // centre-106, centre and centre+106.
        float offsetH = scrapArea.centerY() - (space * (unusedAreas.size() - 1)) / 2f;
        float offsetW = scrapArea.centerX() - (space * (unusedAreas.size() - 1)) / 2f;
        for (Area a : unusedAreas) {
            a.setWidth(unsedAreaWidth);
            a.setHeight(unsedAreaHeight);
            a.setLeft(offsetW - a.getWidth() / 2f);
            a.setTop(offsetH - a.getHeight() / 2f);
            offsetW += space;
            offsetH += space;
            a.sendToFront();
            mat.resetMatrix(a);
            if (a.hasAbstraction(AreaImage.class) && !a.getAbstraction(AreaImage.class).isEmpty()) {
                AreaImage img = a.getAbstraction(AreaImage.class);
                relocateQrCodeToTopLeftCorner(prj, a);
            }
            // Parked areas lose all their restriction markers.
            a.getMarkerHelper().getRestrictions().removeAll();
        }
    }

    /**
     * Moves each QR-code marked meta area of the given area to the area's top-left corner. It is
     * then pushed back inside the inset of the group's first plane that is both SAFE and FULL, and
     * its rotation is reset. get(0) requires at least one such plane to exist.
     */
    private static void relocateQrCodeToTopLeftCorner(ProjectDocument prj, Area a) {
        List<Area> internals = UtilArea.getAreasByNamespace(a, Namespace.AREA_SET_META);
        Plane pFull = a.getParentGroup().filterPlanes(new Predicate<PlaneType>() {
            @Override
            public boolean apply(PlaneType object) {
                return object.is(PlaneCategory.SAFE) && object.is(PlaneCategory.FULL);
            }
        }).get(0);
        RectF safeInPixels = pFull.getInset().asRectF();
        for (Area ai : internals) {
            Markers.MarkerSet<AreaSubType> subType = ai.getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class);
            if (subType.has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)) {
                ai.setLeft(a.getLeft());
                ai.setTop(a.getTop());
                // The left and top clamps run before the right and bottom clamps, so a QR code
                // larger than the safe rectangle ends up aligned to the right and bottom edges.
                if (ai.getLeft() < safeInPixels.left)
                    ai.setLeft(safeInPixels.left);
                if (ai.getTop() < safeInPixels.top)
                    ai.setTop(safeInPixels.top);
                if (ai.getLeft() + ai.getWidth() > safeInPixels.right) {
                    ai.setLeft(safeInPixels.right - ai.getWidth());
                }
                if (ai.getTop() + ai.getHeight() > safeInPixels.bottom) {
                    ai.setTop(safeInPixels.bottom - ai.getHeight());
                }
                ai.setRotation(0);
            }
        }

    }

    /**
     * Keeps the first nMaxUsableAreas areas in list order. Areas beyond the cap that have no
     * entangled markers are deleted from the project. Entangled ones beyond the cap are only
     * dropped from the returned list.
     */
    private static List<Area> removeAreas(ProjectDocument prj, List<Area> areas, int nMaxUsableAreas) {
        List<Area> cut = new ArrayList<Area>();
        for (int i = 0; i < Math.min(areas.size(), nMaxUsableAreas); i++)
            cut.add(areas.get(i));
        for (int i = nMaxUsableAreas; i < areas.size(); i++) {
            if (areas.get(i).getMarkers().get(Namespace.AREA_SET_ENTANGLED).getSize() == 0)
                prj.removeArea(areas.get(i).getId());
        }
        return cut;
    }

    /**
     * Deletes empty, non-entangled image and text areas, appends their ids to removedAreas for
     * reuse, and returns the areas that remain. Bordered areas are handled separately until the
     * count of empty bordered areas passed over reaches maxRemoveBorders.
     */
    @SuppressWarnings("deprecation")
    private static List<Area> removeEmptyAreas(ProjectDocument prj, List<Area> areas, List<String> removedAreas, int nNotUsable) throws ValidationException {
        int removed = 0;
        List<Area> removeUnusedPreAlignedAreas = new ArrayList<Area>();
        int nEmptyBorders = 0;

        for (Area a : areas) {
            // First pass counts the bordered image or text areas that are empty.
            if (a.hasAbstraction(AreaBorder.class) && a.getAbstraction(AreaBorder.class).getBorderSettings() != null
                    && (a.hasAbstraction(AreaImage.class) || a.hasAbstraction(AreaHtml.class))) {
                if ((a.hasAbstraction(AreaImage.class) && a.getAbstraction(AreaImage.class).isEmpty()) ||
                        (a.hasAbstraction(AreaHtml.class) && a.getAbstraction(AreaHtml.class).isEmpty()))
                    nEmptyBorders++;
            }
        }

        // Example: 4 empty bordered areas with nNotUsable 1 gives 3. When the result is zero or
        // negative, every bordered area is handled by the plain empty-area rules below.
        int maxRemoveBorders = nEmptyBorders - nNotUsable;

        for (Area a : areas) {
            // While the counter is below the limit, a bordered area is always kept, whether empty
            // or not; only empty ones advance the counter. Once the limit is reached, later
            // bordered areas fall through to the branches below and can be deleted.
            if (removed < maxRemoveBorders && a.hasAbstraction(AreaBorder.class) && a.getAbstraction(AreaBorder.class).getBorderSettings() != null
                    && (a.hasAbstraction(AreaImage.class) || a.hasAbstraction(AreaHtml.class))) {
                // Border rahmen prüfen
                if (a.hasAbstraction(AreaImage.class) && a.getAbstraction(AreaImage.class).isEmpty() ||
                        (a.hasAbstraction(AreaHtml.class) && a.getAbstraction(AreaHtml.class).isEmpty())) {
                    removed++;
                }
                removeUnusedPreAlignedAreas.add(a);
            } else if (a.hasAbstraction(AreaImage.class)) {
                AreaImage aImg = a.getAbstraction(AreaImage.class);
                // An empty area is kept if it is entangled with other areas, so entangled groups
                // are not broken apart.
                if (aImg.isEmpty() && aImg.getArea().getMarkers().get(Namespace.AREA_SET_ENTANGLED).getSize() == 0) {
                    prj.removeArea(a.getId());
                    removedAreas.add(a.getId());
                } else
                    removeUnusedPreAlignedAreas.add(a);
            } else if (a.hasAbstraction(AreaHtml.class)) {
                AreaHtml aHtml = a.getAbstraction(AreaHtml.class);
                if (aHtml.isEmpty() && aHtml.getArea().getMarkers().get(Namespace.AREA_SET_ENTANGLED).getSize() == 0) {
                    prj.removeArea(a.getId());
                    removedAreas.add(a.getId());
                } else {
                    removeUnusedPreAlignedAreas.add(a);
                }
            }
        }
        return removeUnusedPreAlignedAreas;
    }

    /**
     * Counts the areas that setTemplate treats as occupied. Bordered image or text areas always
     * count. Other image or text areas count unless they are both empty and not entangled, and all
     * other areas never count.
     */
    private static int countNotEmptyAreas(List<Area> areas) throws ValidationException {
        int nNotEmptyAreas = 0;
        for (Area a : areas) {
            boolean notEmpty = true;
            if ((a.hasAbstraction(AreaBorder.class) && a.getAbstraction(AreaBorder.class).getBorderSettings() != null)
                    && (a.hasAbstraction(AreaImage.class) || a.hasAbstraction(AreaHtml.class)))
                notEmpty = true;
            else if (a.hasAbstraction(AreaImage.class)) {
                AreaImage aImg = a.getAbstraction(AreaImage.class);
                notEmpty = (aImg.isEmpty() && aImg.getArea().getMarkers().get(Namespace.AREA_SET_ENTANGLED).getSize() == 0) == false;
            } else if (a.hasAbstraction(AreaHtml.class)) {
                AreaHtml aImg = a.getAbstraction(AreaHtml.class);
                notEmpty = (aImg.isEmpty() && aImg.getArea().getMarkers().get(Namespace.AREA_SET_ENTANGLED).getSize() == 0) == false;
            } else
                notEmpty = false;
            if (notEmpty)
                nNotEmptyAreas++;
        }

        return nNotEmptyAreas;
    }

    /**
     * Styles only text areas whose text is empty. Typeface, colour and size are taken from
     * textStyle, with the size converted to points, and invalidate is called afterwards.
     */
    private static void applyFontConfig(List<Area> userAreas,
                                        GroupId planeId,
                                        TextStyle textStyle) {
        for (Area area : userAreas) {
            if (area.hasAbstraction(AreaHtml.class)) {
                HtmlTextEditorPPM ppm = HtmlTextEditorPPM.editHTML(area.getAbstraction(AreaHtml.class));
                if (ppm.getText().length() == 0) {
                    ppm.setFont(textStyle.getTypeface());
                    ppm.setColor(textStyle.getColor());
                    ppm.setTextSize((float) textStyle.getSize().getAs(Scalar.UnitLength.Point).getValue(), Unit.POINT);
                    ppm.invalidate();
                }
            }
        }
    }

    private UtilEditor() {
    }

    /**
     * Builds the text style used for empty text areas. The size is always 16 pt. Colour and
     * typeface come from the design style when they can be read; a parse or lookup failure is
     * logged and the default is used instead.
     */
    public static TextStyle createTextStyle(DesignStyle desingStyle) {
        // The default style
        Scalar<Scalar.UnitLength> defSize = Scalar.UnitLength.length(16, Scalar.UnitLength.Point);
        ITypeface defFont = SkiaGraphics.getInstance().getFontManager().getFontFamily("Arial").getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT);
        // opaque black
        int defColor = 0xFF000000;

        if (desingStyle == null) {
            return new TextStyle(defFont, defColor, defSize);
        }
        int color;
        try {
            color = Color.parseColor(desingStyle.getFonts().getColor());
        } catch (Exception e) {
            LoggerFactory.getLogger(UtilEditor.class).warn("failed to set color", e);
            color = defColor;
        }

        ITypeface font;
        try {
            // The first font name listed in the design style is used. An empty list throws here
            // and falls back to the default typeface.
            InnerElementString fontElement = desingStyle.getFonts().getFonts().get(0);
            font = SkiaGraphics.getInstance().getFontManager().getFontFamily(fontElement.getValue()).getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT);
        } catch (Exception e) {
            LoggerFactory.getLogger(UtilEditor.class).warn("failed to load typeface", e);
            font = defFont;
        }

        return new TextStyle(font, color, defSize);
    }

    /**
     * Shrinks the area to the decoration's inner rectangle, given as fractions of the area.
     * Example: left 0 and width 100 with relative left 0.1 and width 0.8 give left 10 and width
     * 80.
     */
    public static void shrinkForDecoration(Area a) {
        if (!a.hasAbstraction(AreaDecoration.class)) {
            return;
        }

        AreaDecoration areaDecoration = a.getAbstraction(AreaDecoration.class);
        final Rect originRelativeRect = areaDecoration.getOriginRelativeRect();
        if (originRelativeRect == null) {
            return;
        }
        a.setLeft(a.getLeft() + a.getWidth() * originRelativeRect.getLeft());
        a.setTop(a.getTop() + a.getHeight() * originRelativeRect.getTop());
        a.setWidth(a.getWidth() * originRelativeRect.getWidth());
        a.setHeight(a.getHeight() * originRelativeRect.getHeight());
    }

    /**
     * Inverse of shrinkForDecoration: grows a rectangle so that it becomes the full decorated
     * area. A null rectangle is replaced by the area's current bounds.
     */
    public static Rect enlargeForDecoration(Area a, Rect original) {
        if (original == null) {
            original = new Rect(
                    a.getLeft(), a.getTop(),
                    a.getLeft() + a.getWidth(), a.getTop() + a.getHeight());
        }
        if (!a.hasAbstraction(AreaDecoration.class)) {
            return original;
        }
        AreaDecoration areaDecoration = a.getAbstraction(AreaDecoration.class);
        final Rect originRelativeRect = areaDecoration.getOriginRelativeRect();
        if (originRelativeRect == null) {
            return original;
        }

        // Example: original left 10 and width 80 with relative left 0.1 and width 0.8 give a
        // factor of 1.25, newLeft 10 - 80*1.25*0.1 = 0 and newRight 100.
        final float widthFactor = 1 / originRelativeRect.getWidth();
        final float heightFactor = 1 / originRelativeRect.getHeight();
        final float newLeft = original.getLeft() - original.getWidth() * widthFactor * originRelativeRect.getLeft();
        final float newTop = original.getTop() - original.getHeight() * heightFactor * originRelativeRect.getTop();
        final float newRight = newLeft + original.getWidth() * widthFactor;
        final float newBottom = newTop + original.getHeight() * heightFactor;

        return new Rect(newLeft, newTop, newRight, newBottom);
    }

    /**
     * One pairing of an existing document area with a template slot.
     */
    private static class AreaToTemplateSegue {
        public Area areaOrig;
        public AreaTemplate areaTemp;
    }

    /**
     * A template slot already converted to plane coordinates, together with its source layout
     * area, tag and stacking sequence.
     */
    private static class AreaTemplate {
        String tag;
        de.brilaro.cewe.resources.layout.Area area;
        float left;
        float top;
        float width;
        float height;
        float rotation;
        long sequence;
    }

    /**
     * Mutable result holder shared by all recursion levels of computeSegues. It keeps the best
     * complete path and its total distance.
     */
    private static class ShortestSeguePath {
        public double distMin;
        public List<AreaToTemplateSegue> path;
    }
}
