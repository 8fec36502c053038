/*
 * Classifies page areas of a project document by issue flags and image resolution, and keeps the
 * transform matrices of areas and their entangled drawing areas consistent. Issue checks read each
 * area's marker flags and, for images, compare the DPI against the article's yellow and green
 * densities; data-source failures are mapped onto an area state plus flags. A drawing area is
 * entangled with a lead area (an image or HTML area), and its drawing matrix is derived from both
 * areas' outer matrices (position, size, rotation) and the lead's inner matrix, so moving,
 * resizing or resetting the lead recomputes it; some paths also rewrite the stored drawing file
 * through the project's data source. Static helpers swap content between areas, test rotated
 * rectangles for intersection, and snap areas to safe or bleed planes. Instance methods that call
 * getData or read drawings need an instance built with a project.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.brilaro.wdg.DecodingException;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.UtilArea;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.ppm.UtilEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaBorder;
import de.brilaro.cewe.wdyppm.v1.AreaDecoration;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ImgDimProvider;
import de.brilaro.cewe.wdyppm.v1.MarkerHelper;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Markers.AreaFlag;
import de.brilaro.cewe.wdyppm.v1.Markers.AreaRestrictionFlag;
import de.brilaro.cewe.wdyppm.v1.Markers.MarkerSet;
import de.brilaro.cewe.wdyppm.v1.Markers.Namespace;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.cewe.wdyppm.v1.Rect;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.lang.Assert;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.wacom.model.Drawing;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Lang;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Helper methods for Areas.
 */
public class AreaHelper {

    /**
     * Project whose model, resources, data pool and data source the instance methods use; null for
     * instances from CreateWithoutProject.
     */
    private final CWProject<? extends ProjectDocument> mPrj;

    /**
     * Private so that instances come only from the two factories below.
     */
    private AreaHelper(CWProject<? extends ProjectDocument> prj) {
        mPrj = prj;
    }

    public static AreaHelper CreateWithProject(CWProject<? extends ProjectDocument> prj) {
        return new AreaHelper(prj);
    }

    /**
     * Without a project checkResQuality yields UNKNOWN, and any method reaching getData or
     * mPrj.getDSPool would dereference null, so such an instance is only usable for flag-based
     * checks and the static helpers.
     */
    public static AreaHelper CreateWithoutProject() {
        return new AreaHelper(null);
    }

    /**
     * Reports an issue when the image's resolution quality is LOW or its area carries a WARNING or
     * ERROR flag; unlike hasIssues(Area) there is no LOADING short-cut here.
     */
    public boolean hasIssues(AreaImage image, CWProject<? extends ProjectDocument> prj) {
        return hasIssuesAreaImage(image);
    }

    /**
     * An area has errors, if it carries a flag of the error category.
     * Areas which are still loading never report errors.
     */
    public boolean hasErrors(Area area) {
        // The LOADING check comes first, so an area that is still loading reports no errors even
        // if error flags are already set on it.
        if (area.getMarkerHelper().hasAreaFlag(Markers.AreaFlag.LOADING)) {
            return false;
        }
        return hasErrorsArea(area);
    }

    /**
     * Image areas get the resolution check on top of the flag check; all other area types are
     * judged by their WARNING and ERROR flag categories alone.
     */
    public boolean hasIssues(Area a) {
        if (a.getMarkerHelper().hasAreaFlag(Markers.AreaFlag.LOADING)) {
            return false;
        }
        if (a.hasAbstraction(AreaImage.class)) {
            return hasIssuesAreaImage(a.getAbstraction(AreaImage.class));
        } else {
            return hasIssuesArea(a);
        }
    }

    /**
     * Current document of the project model; requires mPrj to be non-null.
     */
    ProjectDocument getData() {
        return mPrj.getModel().get();
    }

    /**
     * Checks the resolution quality of the placed image against the densities of the article.
     */
    public ResQuality checkResQuality(AreaImage image) {
        if (mPrj == null) {
            //we have no project available here, so the quality can't be determined
            return ResQuality.UNKNOWN;
        }
        // GOOD is the default, and an empty image keeps it because there is no placed picture
        // whose resolution could be judged.
        ResQuality rq = ResQuality.GOOD;
        if (image.isEmpty()) {
            return rq;
        }

        try {
            ConstructionManualsProvider cmp = mPrj.getCWResources().getConstructionManualsProvider();

            // The yellow density is the lower threshold: below it the image is LOW, otherwise it
            // is compared with the green density. Example with yellow 150 dpi and green 250 dpi:
            // an image at 120 dpi is LOW, 200 dpi is MEDIUM, 300 dpi stays GOOD.
            Scalar<Scalar.UnitDensity> minYellow = cmp.getYellowDensity(getData().getArticleIdAsInt());

            if (image.getDPI() < minYellow.getAs(Scalar.UnitDensity.DotsPerInch).getValue()) {
                rq = ResQuality.LOW;
            } else {
                Scalar<Scalar.UnitDensity> minGreen = cmp.getGreenDensity(getData().getArticleIdAsInt());

                if (image.getDPI() < minGreen.getValue()) {
                    rq = ResQuality.MEDIUM;
                }
            }
        } catch (EntityNotFoundException e) {
            // A missing density entry for the article yields UNKNOWN rather than a guessed
            // quality; the log line is filed under the UtilCheck logger name.
            LoggerFactory.getLogger(UtilCheck.class).error("failed to detect density", e);
            return ResQuality.UNKNOWN;
        }
        return rq;
    }

    /**
     * Only LOW counts as an issue; MEDIUM resolution alone does not.
     */
    private boolean hasIssuesAreaImage(AreaImage image) {
        if (checkResQuality(image) == ResQuality.LOW) {
            return true;
        }
        return hasIssuesArea(image.getArea());
    }

    /**
     * Warnings and errors both count as issues, so a warning-only area has issues but no errors.
     */
    private boolean hasIssuesArea(Area area) {
        MarkerHelper mh = area.getMarkerHelper();
        return
                mh.hasAreaFlagCategory(Markers.AreaFlagCategory.WARNING) ||
                        mh.hasAreaFlagCategory(Markers.AreaFlagCategory.ERROR);
    }

    /**
     * Only the ERROR category; used by hasErrors after its LOADING check.
     */
    private boolean hasErrorsArea(Area area) {
        MarkerHelper mh = area.getMarkerHelper();
        return
                mh.hasAreaFlagCategory(Markers.AreaFlagCategory.ERROR);
    }

    /**
     * When hasIssues is true all area flags are cleared, not only the warning and error ones;
     * loading areas report no issues and are therefore left as they are. Returns whether clearing
     * happened.
     */
    public boolean clearAllIssueFlags(Area area) {
        if (hasIssues(area)) {
            MarkerHelper mh = area.getMarkerHelper();
            mh.clearAreaFlags();
            return true;
        }
        return false;
    }

    /**
     * Builds user-facing texts from the flags; only ENTRY_NOT_FOUND produces one, using the
     * singular form of the plural resource (quantity 1). Without that flag the list is empty.
     */
    private List<String> getIssueMessagesArea(Context ctx, Area area) {

        List<String> retval = new ArrayList<>();
        MarkerHelper mh = area.getMarkerHelper();

        if (mh.hasAreaFlag(Markers.AreaFlag.ENTRY_NOT_FOUND)) {
            retval.add(ctx.getResources().getQuantityString(R.plurals.pb_check_files_not_found, 1));
        }


        return retval;
    }

    /**
     * Image areas are marked on their underlying area, so both overloads end in the same state and
     * flags.
     */
    public static void setIssueResMissing(AreaImage image, Throwable t) {
        Area area = image.getArea();

        setIssueResMissing(area, t);
    }

    /**
     * The state is switched to ERR_RES_MISSING first, then setFlags records the throwable and adds
     * flags describing the cause.
     */
    public static void setIssueResMissing(Area area, Throwable t) {
        MarkerHelper mh = area.getMarkerHelper();

        mh.changeStateTo(Markers.AreaState.ERR_RES_MISSING);
        setFlags(area, t);
    }


    /**
     * Same as setIssueResMissing but with ERR_RES_ONLY_IN_CACHE as the state.
     */
    public static void setIssueResOnlyCache(Area area, Throwable t) {
        MarkerHelper mh = area.getMarkerHelper();

        mh.changeStateTo(Markers.AreaState.ERR_RES_ONLY_IN_CACHE);
        setFlags(area, t);
    }

    /**
     * Returns None.NIL so that it can serve as the value-returning body of the handlers passed to
     * Lang.matchTrace.
     */
    private static None flag(Area area, AreaFlag flag) {
        MarkerHelper mh = area.getMarkerHelper();
        mh.putAreaFlag(flag);
        return None.NIL;
    }

    /**
     * Stores the throwable in the parent document under the area id before classifying it, so the
     * raw failure stays available next to the flags.
     */
    private static void setFlags(Area area, Throwable t) {
        ProjectDocument pd = area.getParentDocument();
        pd.putException(area.getId(), t);
        // Mapping: AuthenticationDenied and PermissionDenied give ACCESS_DENIED, ResourceNotFound
        // gives ENTRY_NOT_FOUND, ResourceLocked and ChannelError give CHANNEL_ERROR,
        // ServiceUnavailable and ProtocolError give SERVICE_ERROR, a DecodingException gives
        // NOT_DECODABLE, and a throwable none of these match gets UNKNOWN_ERROR through the
        // unmatched handler.
        Lang.matchTrace(t,
                Lang.unmatched(nil -> flag(area, AreaFlag.UNKNOWN_ERROR)),
                Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, err -> flag(area, AreaFlag.ACCESS_DENIED)),
                Lang.is(DSErr.class, DSErr.DSErrType.PermissionDenied, err -> flag(area, AreaFlag.ACCESS_DENIED)),
                Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound, err -> flag(area, AreaFlag.ENTRY_NOT_FOUND)),
                Lang.is(DSErr.class, DSErr.DSErrType.ResourceLocked, err -> flag(area, AreaFlag.CHANNEL_ERROR)),
                Lang.is(DSErr.class, DSErr.DSErrType.ChannelError, err -> flag(area, AreaFlag.CHANNEL_ERROR)),
                Lang.is(DSErr.class, DSErr.DSErrType.ServiceUnavailable, err -> flag(area, AreaFlag.SERVICE_ERROR)),
                Lang.is(DSErr.class, DSErr.DSErrType.ProtocolError, err -> flag(area, AreaFlag.SERVICE_ERROR)),
                Lang.is(DSErr.class, DSErr.DSErrType.ProtocolError, err -> flag(area, AreaFlag.SERVICE_ERROR)),

                Lang.is(DecodingException.class, err -> flag(area, AreaFlag.NOT_DECODABLE))
        );
    }

    /**
     * Joins flag names in set iteration order with a trailing comma, e.g. LOADING and
     * ENTRY_NOT_FOUND give "LOADING,ENTRY_NOT_FOUND,"; an empty set gives an empty string.
     */
    public static String toDebug(MarkerSet<Markers.AreaFlag> flags) {
        StringBuilder sb = new StringBuilder();
        for (Markers.AreaFlag flag : flags) {
            sb.append(flag.name());
            sb.append(",");
        }
        return sb.toString();
    }

    /**
     * Removes each area returned by getAllEntangledAreas from the project document (via getData,
     * not the area's own parent document); returns true when at least one area was removed.
     */
    public boolean deleteAllEntangledAreas(Area area) {
        List<Area> entangled = getAllEntangledAreas(area);
        boolean result = false;
        for (Area ent : entangled) {
            getData().removeArea(ent.getId());
            result = true;
        }
        return result;
    }

    /**
     * A detached area has no document and gets a fresh empty list; otherwise the lookup runs while
     * holding the document's monitor so it does not interleave with other code synchronizing on
     * the same document.
     */
    public List<Area> getAllEntangledAreas(Area area) {
        ProjectDocument doc = area.getParentDocument();
        if (doc == null) {
            //the area is not part of a document, so nothing can be entangled with it
            return new ArrayList<Area>();
        }
        synchronized (doc) {
            return UtilArea.getAllEntangledAreas(area);
        }
    }

    /**
     * Null when nothing is entangled; otherwise the first entry in UtilArea's order.
     */
    public Area getFirstEntangledArea(Area area) {
        List<Area> entangled = getAllEntangledAreas(area);
        if (entangled.isEmpty()) {
            return null;
        }
        return entangled.get(0);
    }

    /**
     * @param a to create the outer matrix
     * @return created matrix
     */
    public static Matrix getOuterMatrix(Area a) {
        // A null area yields the identity matrix, so callers can concatenate without a null check.
        if (a == null) {
            return new Matrix();
        }
        // final Matrix M
        // T - translation to area center, R - rotation, S - shift origin back from center
        //   T = [1 0 x+w/2][0 1 y+h/2][0 0 1]
        //   S = [1 0 -w/2][0 1 -h/2][0 0 1]
        // M = T * R * S

        Matrix m = new Matrix();

        // Position and size are rounded to whole numbers and halved with integer division, so the
        // pivot lands on a whole pixel: left 10 and width 101 give a centre x of 10 + 50 = 60.
        m.preTranslate(Math.round(a.getLeft()) + Math.round(a.getWidth()) / 2, Math.round(a.getTop()) + Math.round(a.getHeight()) / 2 );
        // Rotation is in degrees, about the centre set by the first translation.
        m.preRotate(a.getRotation());
        // Because each step is pre-concatenated, a local point is first shifted by (-w/2, -h/2),
        // then rotated, then moved to the centre; local (0,0) to (w,h) thus maps onto the area's
        // rotated rectangle on the page. Java truncates -101/2 to -50, matching the +50 above.
        m.preTranslate(-Math.round(a.getWidth()) / 2, -Math.round(a.getHeight()) / 2);

        return m;
    }


    /**
     * The inner matrix is the matrix of the abstraction, usually an image.
     */
    public static float[] getInnerMatrix(Area a) {
        // Always a new 9-value array in Android's row-major layout; callers may keep or modify it
        // freely.
        float[] retval;
        if (a.hasAbstraction(AreaImage.class)) {
            retval = new float[9];
            AreaImage ai = a.getAbstraction(AreaImage.class);

            ai.getImageMatrix(retval);
        } else if (a.hasAbstraction(AreaHtml.class)) {
            retval = new float[9];
            AreaHtml hm = a.getAbstraction(AreaHtml.class);
            hm.getInnerMatrix(retval);
        } else {
            // Identity for areas that have neither an image nor an HTML abstraction, so their
            // inner system equals the outer one.
            float[] mval = {
                    1, 0, 0,
                    0, 1, 0,
                    0, 0, 1
            };
            retval = mval;
        }
        return retval;
    }

    /**
     * Only image and HTML areas carry an inner matrix; any other area type reaches Assert.fail.
     */
    public static void setInnerMatrix(Area a, float[] ms) {
        if (a.hasAbstraction(AreaImage.class)) {
            AreaImage ai = a.getAbstraction(AreaImage.class);
            ai.setImageMatrix(ms);
        } else if (a.hasAbstraction(AreaHtml.class)) {
            AreaHtml ah = a.getAbstraction(AreaHtml.class);
            ah.setInnerMatrix(ms);

        } else Assert.fail();
    }



    /**
     * The result matrix converts the inner reference system
     * of the given area into another reference system.
     *
     * Example: Given a matrix MB that converts another
     * area's reference system to a GLOBAL reference
     * system (like the canvas), this method computes a matrix
     * R that converts the innerMatrix of a to the reference
     * system of the other area.
     * E.g. for computing needed drawingMatrix updates of
     * attached drawing areas.
     *
     * MI - the innerMatrix of a
     * MO - the outerMatrix of a
     *
     * MB - reference system of the area b
     *
     * R = (MB-1 * MO * MI)
     *
     * @param areaA
     * @param matrixB - MB
     * @return the result matrix R
     */
    public static Matrix convertTransform(Area areaA, Matrix matrixB) {
        // MI stays the identity for areas without an image or HTML abstraction, so R then reduces
        // to inverse(MB) times MO.
        Matrix MO = getOuterMatrix(areaA);
        Matrix MI = new Matrix();

        if (areaA.hasAbstraction(AreaImage.class)) {
            float[] m = new float[9];
            areaA.getAbstraction(AreaImage.class).getImageMatrix(m);
            MI.setValues(m);
        } else if (areaA.hasAbstraction(AreaHtml.class)) {
            float[] m = new float[9];
            areaA.getAbstraction(AreaHtml.class).getInnerMatrix(m);
            MI.setValues(m);
        }

        //MB-1
        Matrix invB = new Matrix();
        // Matrix.invert writes the inverse into invB; the returned success flag is not checked.
        matrixB.invert(invB);

        //MB-1 * MO * MI
        Matrix R = new Matrix();
        // Pre-concatenating onto the identity in this order builds invB * MO * MI, so a point
        // passes through MI first, then MO, then the inverse of MB.
        R.preConcat(invB);
        R.preConcat(MO);
        R.preConcat(MI);

        return R;
    }

    public static Matrix convertTransform(Area a, Area b) {
        // Uses b's outer matrix as MB, so the result maps a's inner system into b's local,
        // unrotated area coordinates.
        Matrix bOuter = getOuterMatrix(b);

        return convertTransform(a, bOuter);
    }

    /**
     * For some areas, like drawings, it is necessary to update their
     * drawing matrices to be up to date with recent data.
     *
     * @param a the drawing area
     * @param b the lead area
     */
    public static void updateDrawingMatrix(Area a, Area b) {
        // Areas without a drawing abstraction are skipped, which lets callers pass every entangled
        // area unfiltered.
        if (!a.hasAbstraction(AreaDrawing.class)) {
            return;
        }
        AreaDrawing ad = a.getAbstraction(AreaDrawing.class);
        // The argument order is deliberate: the lead b is converted into the drawing area a,
        // giving inverse(outer a) * outer b * inner b as the drawing matrix.
        Matrix drawingMatrix = convertTransform(b, a);
        float[] dval = new float[9];
        drawingMatrix.getValues(dval);
        ad.setDrawingMatrix(dval);
    }

    public void updateEntangledDrawingMatrices(Area a) {
        // Only image and HTML areas act as leads with an inner matrix; other area types leave
        // their entangled drawings untouched.
        if (!a.hasAbstraction(AreaImage.class) && !a.hasAbstraction(AreaHtml.class)) {
            return;
        }
        List<Area> entangled = getAllEntangledAreas(a);
        for (Area other : entangled) {
            updateDrawingMatrix(other, a);
        }
    }

    /**
     * For all areas being entangled with the given one,
     * this method returns a map which maps the attached AreaDrawing
     * to its drawing matrix.
     */
    public Map<AreaDrawing, float[]> getEntangledDrawingMatrices(Area area) {
        // A TreeMap keyed by AreaDrawing, ordered by the difference of hash codes; each value is a
        // new array filled from the current drawing matrix, so later changes to the drawing do not
        // alter the snapshot.
        Map<AreaDrawing, float[]> result = new TreeMap<>((t, t1) -> t.hashCode() - t1.hashCode());
        List<Area> entangled = getAllEntangledAreas(area);

        for (Area e : entangled) {
            if (e.hasAbstraction(AreaDrawing.class)) {

                float[] drawingMatrix = new float[9];
                AreaDrawing ad = e.getAbstraction(AreaDrawing.class);
                ad.getDrawingMatrix(drawingMatrix);
                result.put(ad, drawingMatrix);
            }
        }
        return result;
    }

    /**
     * Invoke *after* <code>area</code> has been moved,
     * transform all attached <code>drawings</code> to their
     * previous/old position.
     *
     * Old drawing matrices are defined in drawings
     * (AreaDrawing -> float[]);
     *
     * @param area
     * @param drawings - Map<AreaDrawing, oldDrawingMatrix (float[])>
     */
    public void preserveEntangledDrawingMatrices(Area area, Map<AreaDrawing, float[]> drawings) {
        // The area must have an image abstraction, as its area is used as the lead for every
        // drawing in the map.
        AreaImage ai = area.getAbstraction(AreaImage.class);
        for (Map.Entry<AreaDrawing, float[]> e : drawings.entrySet()) {
            // - compute the inverse to the new matrix
            // - concat the inverse to the old matrix.

            updateDrawingMatrix(e.getKey().getArea(), ai.getArea());

            // After updateDrawingMatrix the drawing's matrix reflects the moved lead; it is read
            // back here as New.
            float[] matrixVal = new float[9];

            // - get the matrix which is applied by the
            //   new matrix transform

            e.getKey().getDrawingMatrix(matrixVal);

            Matrix matrixNew = new Matrix();
            Matrix matrixOld = new Matrix();
            // - set matrix values
            {
                // Old comes from the snapshot taken before the move, New from the value just
                // recomputed.
                matrixOld.setValues(e.getValue());
                matrixNew.setValues(matrixVal);
            }

            // - compute the inverse due to the current (new) matrix
            matrixNew.invert(matrixNew);

            // - proceed with the final matrix transform which applies
            //   the inverse to the result, thus as result the original
            //   current position will pose the old saved position.

            matrixNew.preConcat(matrixOld);

            //transform area drawing with matrixNew
            IMatrix matrixIMatrix = AndroidGraphics.getInstance().createMatrix();
            // The drawing's strokes are transformed by inverse(New) * Old; displayed through New
            // this gives New * inverse(New) * Old = Old, so the drawn content stays where it
            // appeared before the move while the matrix follows the lead.
            matrixNew.getValues(matrixVal);
            matrixIMatrix.setValues(matrixVal);
            transformDrawing(e.getKey(), matrixIMatrix);
        }
    }


    /**
     * Reads the stored drawing into a fresh Drawing, applies the matrix to its content, writes the
     * result as a new file and rebinds the AreaDrawing to it; any failure comes out as a
     * RuntimeException wrapping the cause.
     */
    void transformDrawing(AreaDrawing drawing, IMatrix matrix)
    {
        final Drawing drawing2 = new Drawing();
        // Synchronizes on the object returned by getDrawing for the whole read, transform, write
        // and rebind sequence.
        synchronized (drawing.getDrawing())
        {
            try
            {
                // Read failures inside the stream callback are turned into a DSErr so they surface
                // through the Result instead of escaping the lambda.
                Result<None, DSErr> result = DS.read(mPrj.getDSPool(), drawing.getDrawing(), in ->
                {
                    //read
                    try
                    {
                        drawing2.readFromStream(in);
                        return Result.none();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        return Result.err(DSErr.auto((e)));
                    }
                });

                // A failed read aborts before anything is written, so the area keeps pointing at
                // its old drawing.
                if (result.hasErr())
                {
                    throw new Exception(result.getErr().asException());
                }

                //transform
                drawing2.applyMatrix(matrix);

                // The write runs as one transaction of the project's data source at the Best
                // isolation level.
                Result<Id, DSErr> result1 = mPrj.getData().execute(DataSource.IsolationLevel.Best, tx ->
                {
                    // A new random file name per call means the transformed drawing never
                    // overwrites the file it was read from.
                    Path p = Path.create("drawings", UUID.randomUUID().toString() + ".vec");
                    // On success the id is taken again from the entry stored at p within the same
                    // transaction, replacing the id computed in the write callback; errors pass
                    // through unchanged.
                    return DS.write(tx, p, out ->
                    {
                        try
                        {
                            drawing2.writeToStream(out);
                            return Result.ok(p.toId(mPrj.getData().getId()));
                        } catch (Throwable t)
                        {
                            return Result.err(DSErr.auto(t));
                        }
                    }).ifOk(id ->
                            Result.ok(DS.get(tx, p).get().get(DTId.class).get())
                    ).ifErr(Result::err);

                });
                if (result1.hasErr())
                {
                    throw new Exception(result1.getErr().asException());
                }
                // The AreaDrawing is switched to the new file only after the transaction returned
                // an id.
                drawing.setDrawing(result1.get());
            } catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * If an area being entangled with other areas got moved to
     * a new position, all other entangled areas have to be informed
     * to update according to the drawing matrices.
     *
     * @param areaOld - the old area
     * @param areaNew - the new area, which is already moved here.
     */
    public void moveEntangledAreas(Area areaOld, Area areaNew) {
        // Nothing to re-link when the old area's entangled set is empty.
        if (areaOld.getMarkers().get(Namespace.AREA_SET_ENTANGLED).getSize() == 0) {
            //there are no entangled areas to areaOld
            return;
        }

        //re-attach references
        if (!areaNew.getMarkers().get(Namespace.AREA_SET_ENTANGLED).has(areaNew.getId())) {
            // A lead area keeps its own id in its entangled set; the new area receives it if it
            // does not have it yet.
            areaNew.getMarkers().get(Namespace.AREA_SET_ENTANGLED).put(areaNew.getId());
        }

        // The partners are collected from areaOld before its set is cleared below, since
        // afterwards they could no longer be found through it.
        List<Area> entangled = getAllEntangledAreas(areaOld);
        for (Area other : entangled) {
            // Each partner drops its reference to the old area and points at the new one instead.
            other.getMarkers().get(Namespace.AREA_SET_ENTANGLED).remove(areaOld.getId());
            other.getMarkers().get(Namespace.AREA_SET_ENTANGLED).put(areaNew.getId());
        }

        areaOld.getMarkers().get(Namespace.AREA_SET_ENTANGLED).removeAll();

        // Drawing matrices are recomputed only after all references point at areaNew, so the
        // lookup in updateEntangledDrawingMatrices finds every partner.
        updateEntangledDrawingMatrices(areaNew);
    }


    /**
     * A null meta returns an empty list; otherwise every area of every group is scanned, the given
     * area itself is skipped by identity, and the break adds each matching area once.
     */
    public List<Area> findAreasWithSameMeta(Area a, String meta) {

        ArrayList<Area> result = new ArrayList<>(8);
        if (meta == null) {
            return result;
        }

        List<Area> all = new ArrayList<>(128);
        for (Group group : getData().getGroups()) {
            all.addAll(group.getSortedAreas());
        }

        for (Area area : all) {
            if (area == a) {
                continue;
            }

            for (Object m : area.getMarkers().get(Namespace.AREA_SET_META)) {
                if (meta.equals(m)) {
                    result.add(area);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Swaps the meta marker sets through a cached copy of a's entries; example: a {x} and b {y, z}
     * become a {y, z} and b {x}. Entries are cast to String.
     */
    public void swapMetaTags(Area a, Area b) {
        List<String> cached = new ArrayList<>();

        //cache and remove all of a
        if (a.getMarkers().get(Namespace.AREA_SET_META).getSize() > 0) {
            for (Object o : a.getMarkers().get(Namespace.AREA_SET_META)) {
                cached.add((String) o);
            }

            a.getMarkers().get(Namespace.AREA_SET_META).removeAll();
        }

        //move all of b directly to a
        if (b.getMarkers().get(Namespace.AREA_SET_META).getSize() > 0) {
            for (Object o : b.getMarkers().get(Namespace.AREA_SET_META)) {
                a.getMarkers().get(Namespace.AREA_SET_META).put((String) o);
            }

            b.getMarkers().get(Namespace.AREA_SET_META).removeAll();
        }


        // reapply the cached meta data set to b
        for (String s : cached) {
            b.getMarkers().get(Namespace.AREA_SET_META).put(s);
        }

    }

    /**
     * Captures a lead area's centre and two reference points, one unit to the right and one unit
     * below, expressed in the drawing's coordinates, plus the lead's size at capture time;
     * fullInside selects the aspect-ratio branch in restoreDrawingAreaCenters.
     */
    public class DrawingAreaCenterInfo {
        public float centerPixel[] = new float[6];//first vertex is the center, second and third are reference points which define the scaling
        public float sizex, sizey;//size of the enclosing area in pixels
        public boolean fullInside = true;
    }

    /**
     * Orders entries by area id, so each drawing area appears at most once and restoring visits
     * them in id order.
     */
    public static class DrawingAreasCenterInfos extends TreeMap<Area, DrawingAreaCenterInfo> {
        public DrawingAreasCenterInfos() {
            super((area, t1) -> area.getId().compareTo(t1.getId()));
        }
    }

    /**
     * Records, for each drawing entangled with an HTML area or an empty image area of the group,
     * where the lead's centre lies in drawing coordinates, for restoreDrawingAreaCenters to use
     * after the lead changed.
     */
    public DrawingAreasCenterInfos gatherDrawingAreaCenterInfos(Group group) {
        List<Area> areas = group.getSortedAreas();

        DrawingAreasCenterInfos result = new DrawingAreasCenterInfos();
        for (Area area : areas) {
            // Because && binds tighter than ||, HTML areas always qualify while image areas
            // qualify only when empty.
            if ((area.hasAbstraction(AreaHtml.class) || (area.hasAbstraction(AreaImage.class)) && area.getAbstraction(AreaImage.class).isEmpty())) {
                for (Area entangled : getAllEntangledAreas(area)) {
                    boolean ad = entangled.hasAbstraction(AreaDrawing.class);
                    // The point passes through the lead's outer matrix, the inverse of the drawing
                    // area's outer matrix and the inverse of the drawing matrix; the inversion on
                    // the next line reverses that mapping before the lead's points are mapped.
                    Matrix m = getLeadAreaMatrix(entangled.getAbstraction(AreaDrawing.class), area);//answers how the drawing coordinates are transformed to the lead areas' space
                    m.invert(m);
                    DrawingAreaCenterInfo drawingInfo = new DrawingAreaCenterInfo();
                    // Example for a 200x100 lead: the points (100,50), (101,50) and (100,51) are
                    // mapped; the distance between the first two afterwards gives how many drawing
                    // units one lead pixel spans.
                    drawingInfo.centerPixel[0] = area.getWidth() / 2;
                    drawingInfo.centerPixel[1] = area.getHeight() / 2;
                    drawingInfo.centerPixel[2] = area.getWidth() / 2 + 1;//move exactly one pixel in the drawing
                    drawingInfo.centerPixel[3] = area.getHeight() / 2 + 0;
                    drawingInfo.centerPixel[4] = area.getWidth() / 2 + 0;//move exactly one pixel in the drawing
                    drawingInfo.centerPixel[5] = area.getHeight() / 2 + 1;
                    drawingInfo.sizex = area.getWidth();
                    drawingInfo.sizey = area.getHeight();
                    m.mapPoints(drawingInfo.centerPixel);
                    result.put(entangled, drawingInfo);
                }

            }
        }
        return result;
    }

    /**
     * Processes every entry even if one fails, remembers the last exception and throws it only at
     * the end, so one bad drawing does not stop the others from being restored.
     */
    public void restoreDrawingAreaCenters(DrawingAreasCenterInfos infos) throws Exception {
        Exception ex = null;
        final float[] orig = new float[6], current = new float[6];
        for (Map.Entry<Area, DrawingAreaCenterInfo> e : infos.entrySet())
        {
            // The lead is looked up by the first id in the drawing area's entangled set; an empty
            // set makes iterator().next() throw.
            final Area drawingArea = e.getKey(), leadArea = drawingArea.getParentDocument().getArea(drawingArea.getMarkers().get(Namespace.AREA_SET_ENTANGLED).iterator().next());
            final DrawingAreaCenterInfo drawingInfo = e.getValue();

            // Drawing matrices are first brought in line with the lead's current geometry, both
            // branches below rely on that.
            updateEntangledDrawingMatrices(leadArea);
            if (drawingInfo.fullInside)
            {
                // More than 1% aspect change resets the drawing to fit the lead. Example: 200x100
                // (ratio 2) becoming 300x100 (ratio 3) gives |1 - 2/3| = 0.33, so the matrices are
                // reset.
                float oldAspectRatio = (drawingInfo.sizex / drawingInfo.sizey);
                float newAspectRatio = (leadArea.getWidth() / leadArea.getHeight());
                double diff = Math.abs(1.- (oldAspectRatio/newAspectRatio));
                if (diff > 0.01) {
                    resetAttachedDrawingMatrices(leadArea);
                }
            }
            else
            {
                //copy / reset the center of the drawing so that the distance between the reference points are the same
                float scalingx = leadArea.getWidth() / drawingInfo.sizex;
                float scalingy = leadArea.getHeight() / drawingInfo.sizey;
                // The smaller of the two scale factors keeps the reference points inside both
                // resized dimensions.
                float min = Math.min(scalingx, scalingy);
                // Distance between the captured centre and the first reference point in drawing
                // units; after squaring, a distance of 2 gives a divisor of 4.
                float len = new PointF(drawingInfo.centerPixel[2] - drawingInfo.centerPixel[0], drawingInfo.centerPixel[3] - drawingInfo.centerPixel[1]).length();//this many pixels are in between the reference points in the drawing
                len *= len;//the offset is divided by the squared length

                // Same three-point pattern as in gatherDrawingAreaCenterInfos, but on the lead's
                // current size with the reference offsets scaled by min.
                orig[0] = leadArea.getWidth() / 2;
                orig[1] = leadArea.getHeight() / 2;
                orig[2] = leadArea.getWidth() / 2 + min * 1;//move exactly one pixel in the drawing
                orig[3] = leadArea.getHeight() / 2 + 0;
                orig[4] = leadArea.getWidth() / 2 + 0;//move exactly one pixel in the drawing
                orig[5] = leadArea.getHeight() / 2 + min * 1;


                Matrix drawingToNew = getLeadAreaMatrix(drawingArea.getAbstraction(AreaDrawing.class), leadArea);
                drawingToNew.invert(drawingToNew);//drawingToNew will transform points from reference-system/area drawingarea to leadarea
                // current receives where the new centre and reference points fall in drawing
                // coordinates, as counterparts of the captured points.
                drawingToNew.mapPoints(current, orig);
                //this is the new center (0,1). Apply matrix
                Matrix translate = new Matrix();
                // Three point pairs determine an affine matrix that maps the captured points onto
                // their current positions.
                translate.setPolyToPoly(drawingInfo.centerPixel, 0, current, 0, 3);
                float[] trm = new float[9];
                translate.getValues(trm);
                // Example: a translation of (8, 4) with a squared length of 4 becomes (2, 1); the
                // scale and rotation terms of trm stay as computed.
                trm[2] /= len; //keep only the offset of the drawing without applying a scale
                trm[5] /= len;

                translate.setValues(trm);
                try
                {
                    // Failures are kept and rethrown after the loop so the remaining drawings are
                    // still processed.
                    rewriteDrawingWithMatrixApplied(drawingArea.getAbstraction(AreaDrawing.class), translate);
                } catch (Exception ex1)
                {
                    ex = ex1;
                }
            }
        }
        if (ex != null) {
            throw ex;
        }
    }

    /**
     * Converts the Android matrix into the graphics library's IMatrix and writes a transformed
     * copy of the drawing file; errors arrive as a RuntimeException from transformDrawing.
     */
    private void rewriteDrawingWithMatrixApplied(final AreaDrawing ad, Matrix m) throws Exception {
        //copy the drawing with the matrix applied
        AndroidGraphics ag = AndroidGraphics.getInstance();
        transformDrawing(ad, ag.convertMatrix(m));
    }

    /**
     * Returns the M matrix for a ad which allows us to transform points of the drawing to the leadAreas coordinate system
     */
    static Matrix getLeadAreaMatrix(AreaDrawing ad, Area leadArea){
        // Filled from ad's drawing matrix. The product built below sends a point through the
        // lead's outer matrix, then the inverse of the drawing area's outer matrix, then the
        // inverse of the drawing matrix; when the drawing matrix was just computed by
        // updateDrawingMatrix for this lead, it collapses to the inverse of the lead's inner
        // matrix.
        float[] leadArea_inner_matrix = new float[9];
        ad.getDrawingMatrix(leadArea_inner_matrix);
        Matrix leadArea_inner_matrix_m = new Matrix();
        leadArea_inner_matrix_m.setValues(leadArea_inner_matrix);

        Matrix drawingOuter = getOuterMatrix(ad.getArea());
        Matrix newOuter = getOuterMatrix(leadArea);
        Matrix toLeadArea = new Matrix();

        leadArea_inner_matrix_m.invert(leadArea_inner_matrix_m);
        drawingOuter.invert(drawingOuter);

        toLeadArea.preConcat(leadArea_inner_matrix_m);
        toLeadArea.preConcat(drawingOuter);
        toLeadArea.preConcat(newOuter);
        float[] mfin = new float[9];
        toLeadArea.getValues(mfin);
        Matrix drawingToLeadArea = new Matrix();
        drawingToLeadArea.setValues(mfin);
        return drawingToLeadArea;
    }

    /**
     * Fits the drawing's bounding box into the area, keeping its aspect and centring it on the
     * shorter axis. Example: bounds (10,20) to (110,70) in a 200x200 area give scale min(2, 4) =
     * 2, and the bounds map to (0,50) to (200,150).
     */
    private static Matrix findIMatrix(Drawing drawing, Area area) {
        de.brilaro.wacom.model.PointF min = new de.brilaro.wacom.model.PointF(0, 0), max = new de.brilaro.wacom.model.PointF(0, 0);
        drawing.findBoundaries(min, max);

        Matrix matrix = new Matrix();
        matrix.preTranslate(-min.x, -min.y);//transform this range [min;max] to [0;max-min]

        max.x -= min.x;
        max.y -= min.y;

        // A drawing with zero extent on one axis yields an infinite ratio on that axis, so the
        // other axis decides the scale.
        float scale = Math.min(area.getWidth() / max.x, area.getHeight() / max.y);//scale the larger axis to the innermatrix, so we see all the content
        float scaleW = max.x * scale;
        float scaleH = max.y * scale;
        float bx = (area.getWidth() - scaleW);
        float by = (area.getHeight() - scaleH);//this offset is the part where the drawing does not fill the bounds
        // The offset is divided by twice the scale because the later postScale multiplies it back,
        // leaving half the free space on each side.
        matrix.preTranslate(bx / (2 * scale), by / (2 * scale));
        matrix.postScale(scale, scale);

        return matrix;
    }

    /**
     * Reads the drawing file and returns the 9 values of its fit matrix for the lead; any failure
     * prints a stack trace and returns null.
     */
    public float[] findIMatrix(final AreaDrawing drawing, Area leadArea) {
        final Drawing drawing2;
        try {
            drawing2 = new Drawing();
            Result<None, DSErr> result = DS.read(mPrj.getDSPool(), drawing.getDrawing(), inputStream ->
            {
                //read
                try
                {
                    drawing2.readFromStream(inputStream);
                    return Result.none();
                } catch (Exception e)
                {
                    return Result.err(DSErr.auto((e)));
                }
            });
            if (result.hasErr())
            {
                throw new Exception(result.getErr().asException());
            }

            Matrix i_ = findIMatrix(drawing2, leadArea);

            float[] i = new float[9];
            i_.getValues(i);
            return i;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only an HTML lead or an empty image lead is reset; an image holding a picture returns at
     * once. The lead's inner matrix goes to identity first, then each entangled drawing gets a
     * matrix that fits its content into the lead.
     */
    public void resetAttachedDrawingMatrices(Area leadArea) {
        float[] identity = new float[]{1,0,0,0,1,0,0,0,1};
        if (leadArea.hasAbstraction(AreaImage.class)) {
            if (!leadArea.getAbstraction(AreaImage.class).isEmpty())
                return;
            leadArea.getAbstraction(AreaImage.class).setImageMatrix(identity);
        } else if (leadArea.hasAbstraction(AreaHtml.class)) {
            leadArea.getAbstraction(AreaHtml.class).setInnerMatrix(identity);
        }
        else return;

        List<Area> entangled = getAllEntangledAreas(leadArea);
        for (Area e : entangled) {
            if (e.hasAbstraction(AreaDrawing.class)) {
                final AreaDrawing ad = e.getAbstraction(AreaDrawing.class);

                final Drawing drawing = new Drawing();
                try
                {
                    Result<None, DSErr> result = DS.read(mPrj.getDSPool(), ad.getDrawing(), in ->
                    {
                        //read
                        try
                        {
                            drawing.readFromStream(in);
                            return Result.none();
                        } catch (Exception e1)
                        {
                            return Result.err(DSErr.auto((e1)));
                        }
                    });
                    if (result.hasErr())
                    {
                        throw new Exception(result.getErr().asException());
                    }

                    // The same fit matrix is written to the drawing and to the lead's inner
                    // matrix, so with several entangled drawings the last successful one decides
                    // the lead's inner matrix.
                    Matrix inner = findIMatrix(drawing, leadArea);

                    float[] drawingMatrix = new float[9];

                    inner.getValues(drawingMatrix);

                    ad.setDrawingMatrix(drawingMatrix);
                    if (leadArea.hasAbstraction(AreaImage.class))
                        leadArea.getAbstraction(AreaImage.class).setImageMatrix(drawingMatrix);
                    else if (leadArea.hasAbstraction(AreaHtml.class))
                        leadArea.getAbstraction(AreaHtml.class).setInnerMatrix(drawingMatrix);

                } catch (Exception e1)
                {

                    // A drawing whose file cannot be read is skipped after printing the stack
                    // trace; the loop continues with the next one.
                    e1.printStackTrace();

                }

            }

        }
    }

    // area drawing helper
    //*******************************************************************//

    private AreaDrawing createAreaDrawing(GroupId groupId, SubGroupId subGroupId) {
        // The new drawing area covers the inset of the first BLEED or FULL plane of the group;
        // with no such plane planes.get(0) throws.
        ProjectDocument data = getData();
        Area areaDrawing = data.addArea(groupId, subGroupId, AreaType.Drawing);
        Group group = data.getGroup(groupId);
        List<Plane> planes = group.filterPlanes(new AbsBarController.CategoryAndCond(PlaneCategory.BLEED, PlaneCategory.FULL));

        RectF rect = planes.get(0).getInset().asRectF();
        areaDrawing.setLeft(rect.left);
        areaDrawing.setTop(rect.top);
        areaDrawing.setWidth(rect.width());
        areaDrawing.setHeight(rect.height());
        return areaDrawing.getAbstraction(AreaDrawing.class);
    }

    /**
     * First entangled area with a drawing abstraction, or null when the lead has none.
     */
    private AreaDrawing getEntangledDrawingArea(Area leadArea) {
        List<Area> areas = getAllEntangledAreas(leadArea);
        for (Area a : areas) {
            if (a.hasAbstraction(AreaDrawing.class)) {
                return a.getAbstraction(AreaDrawing.class);
            }
        }
        return null;
    }

    /**
     * The destination points at the same stored drawing id as the source; the file is not
     * duplicated, only the matrix values are copied.
     */
    private static void copyDrawingSettings(AreaDrawing src, AreaDrawing dst) {
        dst.setDrawing(src.getDrawing());
        float[] matrixVals = new float[9];
        src.getDrawingMatrix(matrixVals);
        dst.setDrawingMatrix(matrixVals);
    }

    // area duplication related helpers
    //**********************************************************************************************//

    public void swapDrawingAreas(Area a, Area b) {
        // Both drawings are looked up before any change, so moving one does not affect finding the
        // other.
        AreaDrawing drawA = getEntangledDrawingArea(a);
        AreaDrawing drawB = getEntangledDrawingArea(b);

        // a's drawing is recreated in b's group and subgroup and entangled with b, b is marked as
        // a lead with its own id, and a's old drawing area is removed; without a drawing, b's
        // own-id marker is removed instead.
        if (drawA != null) {
            // clone the drawing of a onto b
            AreaDrawing adNew = createAreaDrawing(b.getParentGroup().getId(), b.getParentSubGroup().getId());
            copyDrawingSettings(drawA, adNew);

            adNew.getArea().getMarkers().get(Namespace.AREA_SET_ENTANGLED).put(b.getId());
            if (!b.getMarkers().get(Namespace.AREA_SET_ENTANGLED).has(b.getId())) {
                b.getMarkers().get(Namespace.AREA_SET_ENTANGLED).put(b.getId());
            }

            //remove drawing area from a
            getData().removeArea(drawA.getArea().getId());
        } else {
            b.getMarkers().get(Namespace.AREA_SET_ENTANGLED).remove(b.getId());
        }

        // Mirror of the step above; the two else branches make each area end up with its own-id
        // marker exactly when it received a drawing. The copied drawing matrix still reflects the
        // previous lead's geometry.
        if (drawB != null) {
            // clone the drawing of b onto a
            AreaDrawing adNew = createAreaDrawing(a.getParentGroup().getId(), a.getParentSubGroup().getId());
            copyDrawingSettings(drawB, adNew);

            adNew.getArea().getMarkers().get(Namespace.AREA_SET_ENTANGLED).put(a.getId());
            if (!a.getMarkers().get(Namespace.AREA_SET_ENTANGLED).has(a.getId())) {
                a.getMarkers().get(Namespace.AREA_SET_ENTANGLED).put(a.getId());
            }

            //remove drawing area from b
            getData().removeArea(drawB.getArea().getId());
        } else {
            a.getMarkers().get(Namespace.AREA_SET_ENTANGLED).remove(a.getId());
        }
    }

    /**
     * Swaps the border settings of the provided areas, as far as
     * they have a border abstraction.
     *
     * @param a - First area
     * @param b - Second area
     */
    public static void swapBorders(Area a, Area b) {
        // Areas without a border abstraction contribute null settings, so a bordered area swapped
        // with an unbordered one receives null.
        AreaBorder abA = a.hasAbstraction(AreaBorder.class) ? a.getAbstraction(AreaBorder.class) : null;
        AreaBorder abB = b.hasAbstraction(AreaBorder.class) ? b.getAbstraction(AreaBorder.class) : null;

        BorderSettings bsA = abA != null ? abA.getBorderSettings() : null;
        BorderSettings bsB = abB != null ? abB.getBorderSettings() : null;

        if (abA != null) {
            abA.setBorderSettings(bsB);
        }
        if (abB != null) {
            abB.setBorderSettings(bsA);
        }
    }

    /**
     * Repairs drawing and lead links in the whole document: every drawing area is resized to its
     * group's single-page bleed inset and its matrix recomputed against its lead.
     */
    public static void fixDrawingAreas(ProjectDocument pd) {

        for (Group group : pd.getGroups()) {
            List<Area> areas = group.getSortedAreas();
            for (Area area : areas) {
                if (area.hasAbstraction(AreaDrawing.class)) {
                    try {
                        // The lead is the first id in the drawing's entangled set; a
                        // ValidationException or IllegalArgumentException on this path removes the
                        // drawing area as having no valid lead.
                        Area leadArea = pd.getArea(area.getMarkers().get(Namespace.AREA_SET_ENTANGLED).iterator().next());
                        Plane bleedPlane = group.getPlane(PlaneType.SinglePageBleed);
                        Rect rect = bleedPlane.getInset();
                        area.setLeft(rect.getLeft());
                        area.setTop(rect.getTop());
                        area.setWidth(rect.getWidth());
                        area.setHeight(rect.getHeight());

                        updateDrawingMatrix(area, leadArea);
                    } catch (ProjectDocument.ValidationException | IllegalArgumentException e) {
                        LoggerFactory.getLogger(AreaHelper.class).info("Removed drawing area without lead-area!");
                        pd.removeArea(area.getId());
                    }

                } else {
                    try {
                        // A non-empty entangled set marks a possible lead; if no other area of the
                        // same group references its id, its own-id marker is removed. Exceptions
                        // on this path are ignored.
                        boolean lead = area.getMarkers().get(Namespace.AREA_SET_ENTANGLED).getSize() > 0;
                        if (lead) {
                            boolean foundDrawingArea = false;
                            for (Area fromList : areas) {
                                if (fromList == area) continue;
                                if (fromList.getMarkers().get(Namespace.AREA_SET_ENTANGLED).has(area.getId())) {
                                    foundDrawingArea = true;
                                    break;
                                }
                            }
                            if (!foundDrawingArea) {
                                area.getMarkers().get(Namespace.AREA_SET_ENTANGLED).remove(area.getId());
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Only QR-code areas for video storage qualify, and they must have exactly one meta tag;
     * returns the first video property set whose area-set meta equals that tag, or null.
     */
    public static PropertiesVideo getVideoPropertiesForQRCode(Area area){
        if(area.getMarkers().get(Namespace.AREA_SUBTYPE, AreaSubType.class).has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)){
            ProjectDocument pd = area.getParentDocument();
            if (area.getMarkers().get(Namespace.AREA_SET_META).getSize() != 1) {
                return null;
            }
            String meta = area.getMarkers().get(Namespace.AREA_SET_META).iterator().next();
            for (PropertiesVideo pv : pd.getProperties(PropertiesVideo.class)) {
                if (pv.getAreaSetMeta().equals(meta)) {
                    return pv;
                }
            }
        }
        return null;
    }

    /**
     * The document and meta set are read under the area's monitor, while the property scan runs
     * outside it; the first meta in iteration order with a matching property set wins.
     */
    public static PropertiesVideo getVideoProperties(Area area) {
        ProjectDocument pd;
        MarkerSet<String> metas;

        synchronized (area) {
            if (area.getMarkers().get(Namespace.AREA_SET_META).getSize() < 1) {
                return null;
            }
            pd = area.getParentDocument();
            metas = area.getMarkers().get(Namespace.AREA_SET_META);
        }

        for (String meta : metas) {
            for (PropertiesVideo pv : pd.getProperties(PropertiesVideo.class)) {
                if (pv.getAreaSetMeta().equals(meta)) {
                    return pv;
                }
            }
        }
        return null;
    }

    /**
     * Creates an default impl, which is essentially the AreaHelper's outer matrix update and drawing matrix update
     */
    public static UtilEditor.MatrixOperations createMatrixOperations(AreaHelper helper, final ImgDimProvider imageDimProvider) {
        // The returned object holds the helper and dimension provider and delegates drawing
        // updates to the helper.
        return new DefaultMatrixOperations(helper, imageDimProvider);
    }

    /**
     * Convenience form that binds this helper.
     */
    public UtilEditor.MatrixOperations createMatrixOperations(final ImgDimProvider imageDimProvider) {

        return createMatrixOperations(this, imageDimProvider);
    }

    /**
     * Matrix operations for the editor: resetting an area's matrix always ends with refreshing its
     * entangled drawing matrices.
     */
    public static class DefaultMatrixOperations implements UtilEditor.MatrixOperations {


        private AreaHelper mHelper;
        private ImgDimProvider mImageDimProvider;

        public DefaultMatrixOperations(AreaHelper h, ImgDimProvider id) {

            mHelper = h;
            mImageDimProvider = id;
        }

        @Override
        public void resetMatrix(Area area) {
            // An empty image only refreshes drawings; a picture first gets its matrix reset from
            // the image dimensions; HTML areas refresh drawings; other area types are left
            // unchanged.
            if (area.hasAbstraction(AreaImage.class)) {
                AreaImage ai = area.getAbstraction(AreaImage.class);
                if (ai.isEmpty()) {
                    mHelper.updateEntangledDrawingMatrices(area);
                    return;
                }
                //we really have a resolution image there
                UtilWDYPPM.resetMatrixSafely(ai, mImageDimProvider);
                mHelper.updateEntangledDrawingMatrices(area);

            } else if (area.hasAbstraction(AreaHtml.class)) {
                mHelper.updateEntangledDrawingMatrices(area);
            }
        }

    }

    /**
     * Fills corners clockwise from top-left, ignoring rotation: left 10, top 20, width 30, height
     * 40 give (10,20), (40,20), (40,60), (10,60). A given dst is reused and needs at least 8
     * entries.
     */
    public static float[] areaCorners(Area a, @Nullable float dst[]) {
        if (dst == null) {
            dst = new float[8];
        }
        dst[0] = a.getLeft();
        dst[1] = a.getTop();
        dst[2] = dst[0] + a.getWidth();
        dst[3] = dst[1];
        dst[4] = dst[2];
        dst[5] = dst[3] + a.getHeight();
        dst[6] = dst[0];
        dst[7] = dst[5];
        return dst;
    }

    /**
     * idx & 3 maps any index to one of four edges; dst gets the float offsets of the start and end
     * corner, and edge 3 wraps to corner 0. Example: offset 8, idx 3 gives {14, 8}.
     */
    private static void edgePoints(int offset, int idx, int[] dst) {
        int i = idx & 3;
        dst[0] = offset + i * 2;
        if (i < 3) {
            dst[1] = offset + (i + 1) * 2;
        } else dst[1] = offset;
    }

    private static boolean edgeDivision(float[] convex1, int[] edge1, float[] convex2, int[] edge2, float[] tmp, int offset) {
        // The corner after edge1's end point is taken, wrapping within the 8 floats of the quad
        // holding edge1; this only holds when that quad starts at a multiple of 8.
        Vector2f.sub(tmp, offset + 0, convex1, (edge1[1] & ~7) | ((edge1[1] + 2) & 7), convex1, edge1[1]);
        // tmp[offset..offset+1] holds the direction of the edge following edge1, which for a
        // rectangle is perpendicular to edge1; each endpoint of edge2, relative to edge1's start,
        // is projected on it into tmp[offset+2] and tmp[offset+3]. Example for edge1 {14, 8}: (8 &
        // ~7) | (10 & 7) selects corner offset 10.
        boolean result = false;
        for (int i = 0; i < 2; i++) {
            Vector2f.sub(tmp, offset + 4, convex2, edge2[i], convex1, edge1[0]);
            tmp[offset + 2 + i] = Vector2f.dot(tmp, offset + 4, tmp, offset + 0);
        }
        // Different signs put the endpoints on opposite sides of the line through edge1; a
        // projection of exactly zero also differs from ±1, so an endpoint on the line counts.
        if (MathExt.sgn(tmp[offset + 2]) != MathExt.sgn(tmp[offset + 3])) {
            result = true;
        }
        return result;
    }

    /**
     * For a rectangle with corners in order, each edge vector dotted with (point minus edge start)
     * must be non-negative: for an axis-aligned rectangle that means x ≥ left, y ≥ top, x ≤ right
     * and y ≤ bottom, so boundary points count as inside. Four scratch floats at tmp in the same
     * array are overwritten.
     */
    private static boolean pointInside(float[] convex, int offset, int point, int tmp) {
        for (int i = 0; i < 8; i += 2) {
            final int j = i + 2 >= 8 ? 0 : i + 2;
            Vector2f.sub(convex, tmp, convex, j + offset, convex, i + offset);
            Vector2f.sub(convex, tmp + 2, convex, point, convex, i + offset);
            if (Vector2f.dot(convex, tmp + 2, convex, tmp) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * rotation in degree
     */
    public static boolean rectsIntersect(RectF r1, float rotation1, RectF r2, float rotation2) {
        // Layout: floats 0-7 hold r1's corners, 8-15 r2's corners, 16-21 scratch for pointInside
        // and edgeDivision.
        float[] sweep = {
                0, 0, r1.width(), 0, r1.width(), r1.height(), 0, r1.height(),
                0, 0, r2.width(), 0, r2.width(), r2.height(), 0, r2.height()
                , 0, 0, 0, 0, 0, 0
        };
        Matrix tmpM = new Matrix();
        // Each rectangle is rotated by its degrees about its own centre in local coordinates, then
        // moved to its left and top.
        tmpM.preTranslate(r1.left, r1.top);
        tmpM.preRotate(rotation1, r1.width() / 2f, r1.height() / 2f);
        tmpM.mapPoints(sweep, 0, sweep, 0, 4);

        tmpM.reset();
        tmpM.preTranslate(r2.left, r2.top);
        tmpM.preRotate(rotation2, r2.width() / 2f, r2.height() / 2f);
        tmpM.mapPoints(sweep, 8, sweep, 8, 4);

        // A corner of either rectangle inside the other settles the intersection, covering
        // containment and overlapping corners.
        for (int corner = 0; corner < 8; corner += 2) {
            if (pointInside(sweep, 0, corner + 8, 16)) {
                return true;
            }
            if (pointInside(sweep, 8, corner + 0, 16)) {
                return true;
            }
        }

        int[] edge1 = new int[2];
        int[] edge2 = new int[2];

        // Otherwise the rectangles intersect only if two edges cross, which needs each edge to
        // straddle the line of the other, so both orders are tested.
        for (int edge1N = 0; edge1N < 4; edge1N++) {
            edgePoints(0, edge1N, edge1);
            for (int edge2N = 0; edge2N < 4; edge2N++) {
                edgePoints(8, edge2N, edge2);
                if (edgeDivision(sweep, edge1, sweep, edge2, sweep, 16)) {
                    if (edgeDivision(sweep, edge2, sweep, edge1, sweep, 16)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * includes the rotation of the area
     */
    public static boolean areasIntersect(Area a1, Area a2) {
        // Each area is rotated about its own centre, as in getOuterMatrix, but with unrounded
        // coordinates.
        return rectsIntersect(
                new RectF(a1.getLeft(), a1.getTop(), a1.getLeft() + a1.getWidth(), a1.getTop() + a1.getHeight()), a1.getRotation(),
                new RectF(a2.getLeft(), a2.getTop(), a2.getLeft() + a2.getWidth(), a2.getTop() + a2.getHeight()), a2.getRotation());
    }

    public static void swapAreaDecorations(Area a, Area b) {
        // Both areas need a decoration abstraction, otherwise UnsupportedOperationException is
        // thrown before anything changes.
        if (!a.hasAbstraction(AreaDecoration.class) || !b.hasAbstraction(AreaDecoration.class)) {
            throw new UnsupportedOperationException("unsupported area types");
        }
        AreaDecoration aa = a.getAbstraction(AreaDecoration.class);
        AreaDecoration ab = b.getAbstraction(AreaDecoration.class);
        // a's values are snapshot into a detached holder before a is overwritten with b's.
        AreaDecoration tmp = copyAreaDecoration(aa);
        copyAreaDecorations(ab, aa);
        copyAreaDecorations(tmp, ab);
    }


    public static AreaDecoration copyAreaDecoration(AreaDecoration src) {
        // Detached AreaDecoration used as a plain value holder; ids and Rect objects are stored by
        // reference as the setters receive them.
        final AreaDecoration result = new AreaDecoration() {
            Id mask;
            Rect maskRect;
            float mask_ratio;
            Rect originRect;
            Id overlay;
            float overlayRatio;
            Rect overlayRect;

            @Override
            public Id getMask() {
                return mask;
            }

            @Override
            public void setMask(Id id) {
                mask = id;
            }

            @Override
            public void setMaskRatio(float v) {
                mask_ratio = v;
            }

            @Override
            public float getMaskRatio() {
                return mask_ratio;
            }

            @Override
            public void setMaskRelativeRect(Rect rect) {
                maskRect = rect;
            }

            @Override
            public Rect getMaskRelativeRect() {
                return maskRect;
            }

            @Override
            public void setOverlay(Id id) {
                overlay = id;
            }

            @Override
            public Id getOverlay() {
                return overlay;
            }

            @Override
            public void setOverlayRatio(float v) {
                overlayRatio = v;
            }

            @Override
            public float getOverlayRatio() {
                return overlayRatio;
            }

            @Override
            public void setOverlayRelativeRect(Rect rect) {
                overlayRect = rect;
            }

            @Override
            public Rect getOverlayRelativeRect() {
                return overlayRect;
            }

            @Override
            public Rect getOriginRelativeRect() {
                return originRect;
            }

            @Override
            public void setOriginRelativeRect(Rect rect) {
                originRect = rect;
            }
        };
        copyAreaDecorations(src, result);
        return result;
    }

    public static void copyAreaDecorations(AreaDecoration src, AreaDecoration dst) {
        // Copies overlay id, mask id, ratio and rect, origin rect, and overlay rect and ratio;
        // these seven properties make up a full swap in swapAreaDecorations.
        dst.setOverlay(src.getOverlay());

        dst.setMask(src.getMask());
        dst.setMaskRatio(src.getMaskRatio());
        dst.setMaskRelativeRect(src.getMaskRelativeRect());


        dst.setOriginRelativeRect(src.getOriginRelativeRect());


        dst.setOverlayRelativeRect(src.getOverlayRelativeRect());
        dst.setOverlayRatio(src.getOverlayRatio());
    }

    /**
     * Shrinks, centred, the axis that is too long and never grows the rectangle. Example 200x100:
     * ratio 1 gives a 100x100 square (left +50, right -50); ratio 4 gives 200x50 (top +25, bottom
     * -25); an equal ratio leaves it unchanged.
     */
    public static void shrinkToRatio(RectF r, float ratio) {
        if ((r.width() / r.height()) < ratio) {
            float nh = r.width() / ratio;
            float diff = r.height() - nh;
            r.top += diff / 2f;
            r.bottom -= diff / 2f;
        } else {
            float nw = r.height() * ratio;
            float diff = r.width() - nw;
            r.left += diff / 2;
            r.right -= diff / 2;
        }
    }

    /**
     * Reads the area's bounds, shrinks them to the ratio and writes them back.
     */
    public static void makeRatio(Area a, float ratio) {
        RectF r = new RectF();
        a.get(r);
        shrinkToRatio(r, ratio);
        a.set(r);
    }

    /**
     * Swaps SVG ids and inner matrices, then hands each area the other's fixed-aspect restriction,
     * shrinking to the partner's old ratio. Example: a 100x50 fixed and b 80x80 free give b fixed
     * at 80x40 and a free at its own size.
     */
    public static void swapSVGs(AreaSVG a, AreaSVG b) {
        Id tmp = a.getSVG();
        a.setSVG(b.getSVG());
        b.setSVG(tmp);

        float[] ma = new float[9];
        float[] mb = new float[9];
        a.getInnerMatrix(ma);
        b.getInnerMatrix(mb);

        a.setInnerMatrix(mb);
        b.setInnerMatrix(ma);

        boolean aFixed = a.getArea().getMarkerHelper().getRestrictions().has(AreaRestrictionFlag.FIXED_ASPECT_RATIO);
        boolean bFixed = b.getArea().getMarkerHelper().getRestrictions().has(AreaRestrictionFlag.FIXED_ASPECT_RATIO);

        // Both ratios are taken before either area is reshaped, so the second makeRatio still uses
        // the original value.
        float ratioa = a.getArea().getWidth() / a.getArea().getHeight();
        float ratiob = b.getArea().getWidth() / b.getArea().getHeight();

        if (aFixed) {
            b.getArea().getMarkerHelper().getRestrictions().put(AreaRestrictionFlag.FIXED_ASPECT_RATIO);
            makeRatio(b.getArea(), ratioa);
        } else {
            b.getArea().getMarkerHelper().getRestrictions().remove(AreaRestrictionFlag.FIXED_ASPECT_RATIO);
        }
        if (bFixed) {
            a.getArea().getMarkerHelper().getRestrictions().put(AreaRestrictionFlag.FIXED_ASPECT_RATIO);
            makeRatio(a.getArea(), ratiob);
        } else {
            a.getArea().getMarkerHelper().getRestrictions().remove(AreaRestrictionFlag.FIXED_ASPECT_RATIO);
        }
    }

    /**
     * The area's horizontal centre decides the page: left of the left-page safe plane's right edge
     * means the left page, otherwise the right page; a single-page group uses its one plane, and
     * other layouts throw NotYetImplementedException.
     */
    public static PlaneType getAreaSafePlane(Area a) {
        Group g = a.getParentGroup();
        float mx = a.getLeft() + a.getWidth() / 2F;
        if (g.hasPlane(PlaneType.LeftPageSafe)) {
            if (mx < g.getPlane(PlaneType.LeftPageSafe).getInset().asRectF().right) {
                return PlaneType.LeftPageSafe;
            } else {
                return PlaneType.RightPageSafe;
            }
        } else if (g.hasPlane(PlaneType.SinglePageSafe)) {
            return PlaneType.SinglePageSafe;
        } else {
            throw new NotYetImplementedException("implement this plane type");
        }
    }

    /**
     * Same decision as getAreaSafePlane, using the bleed planes.
     */
    public static PlaneType getAreaBleedPlane(Area a) {
        Group g = a.getParentGroup();
        float mx = a.getLeft() + a.getWidth() / 2F;
        if (g.hasPlane(PlaneType.LeftPageBleed)) {
            if (mx < g.getPlane(PlaneType.LeftPageBleed).getInset().asRectF().right) {
                return PlaneType.LeftPageBleed;
            } else {
                return PlaneType.RightPageBleed;
            }
        } else if (g.hasPlane(PlaneType.SinglePageBleed)) {
            return PlaneType.SinglePageBleed;
        } else {
            throw new NotYetImplementedException("implement this plane type");
        }
    }

    /**
     * Ties go to bleed: g 5, safe 10, bleed 0 gives |5 - 10| = 5, not less than 5, so 0 is
     * returned.
     */
    public static float snapToNearest(float g, float safe, float bleed) {
        if (Math.abs(g - safe) < Math.abs(g - bleed)) {
            return safe;
        }
        return bleed;
    }

    public static boolean snapToSafeOrBleedPlane(Area area) {
        // Only multiples of 90 degrees are handled; any other rotation returns false without
        // changes.
        if (area.getRotation() % 90 != 0) {
            return false;
        }
        RectF safe = area.getParentGroup().getPlane(getAreaSafePlane(area)).getInset().asRectF();
        RectF bleed = area.getParentGroup().getPlane(getAreaBleedPlane(area)).getInset().asRectF();

        // Local (0,0) and (w,h) mapped through the outer matrix give two opposite corners in page
        // coordinates.
        float[] corners = {0, 0, area.getWidth(), area.getHeight()};

        Matrix o = getOuterMatrix(area);
        o.mapPoints(corners);

        boolean change = false;

        // A coordinate lying between a safe edge and the bleed edge beyond it jumps to the nearer
        // one. Example: safe left 20, bleed left 0: x 6 snaps to 0, x 14 to 20.
        for (int i = 0; i < corners.length; i += 2) {
            float x = corners[i];
            float y = corners[i + 1];

            if (x < safe.left && x > bleed.left) {
                corners[i] = snapToNearest(x, safe.left, bleed.left);
                change = true;
            } else if (x > safe.right && x < bleed.right) {
                corners[i] = snapToNearest(x, safe.right, bleed.right);
                change = true;
            }

            if (y < safe.top && y > bleed.top) {
                corners[i + 1] = snapToNearest(y, safe.top, bleed.top);
                change = true;
            } else if (y > safe.bottom && y < bleed.bottom) {
                corners[i + 1] = snapToNearest(y, safe.bottom, bleed.bottom);
                change = true;
            }
        }
        if (change) {
            Matrix om = new Matrix();
            // The rotation is undone about the midpoint of the snapped corners, giving unrotated
            // corners from which left, top, width and height are set; at 0 degrees the matrix is
            // the identity.
            om.preRotate(area.getRotation(), (corners[2] + corners[0]) * 0.5f, (corners[3] + corners[1]) * 0.5f);
            om.invert(om);
            om.mapPoints(corners);

            area.setLeft(corners[0]);
            area.setTop(corners[1]);
            area.setWidth(corners[2] - corners[0]);
            area.setHeight(corners[3] - corners[1]);
        }

        return change;
    }

    /**
     * Two-component vector helpers over flat float arrays, addressed by offsets so that corners
     * and scratch values can share one array.
     */
    static class Vector2f {
        static void sub(float dst[], int doff, float a[], int aoff, float b[], int boff) {
            dst[doff + 0] = a[aoff + 0] - b[boff + 0];
            dst[doff + 1] = a[aoff + 1] - b[boff + 1];
        }

        static void mul(float dst[], int doff, float a[], int aoff, float b[], int boff) {
            dst[doff + 0] = a[aoff + 0] * b[boff + 0];
            dst[doff + 1] = a[aoff + 1] * b[boff + 1];
        }

        static float dot(float a[], int aoff, float b[], int boff) {
            return a[aoff + 0] * b[boff + 0] + a[aoff + 1] * b[boff + 1];
        }
    }

    static class MathExt {
        /**
         * Returns -1, 0 or 1; zero is its own sign, which edgeDivision relies on for points on a
         * line.
         */
        static float sgn(final float n) {
            return n < 0 ? -1 : n > 0 ? 1 : 0;
        }
    }

    /**
     * GOOD, MEDIUM and LOW follow from the density thresholds; UNKNOWN means there was no project
     * or no density for the article.
     */
    public enum ResQuality {
        GOOD,
        MEDIUM,
        LOW,
        UNKNOWN
    }
}
