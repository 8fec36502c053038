/*
 * Converts the areas of a source photo-product project (image areas, HTML text areas, addresses,
 * background layers and their image effects) into areas of a ProjectDocument. Subclasses implement
 * convert and build the document through the protected helpers here. Image references go through
 * resolveImage, which tries the data source pool, the default VFS and the project's data folder in
 * turn. Background template names are parsed into a background id, hue and fading. Image effects
 * are mapped by numeric id onto filter settings whose values are read by position. The pool,
 * resources and project are set once at construction and shared by every helper.
 */
package de.brilaro.cewe.mcfwdyV47;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.effects.BoostUp;
import com.brilaro.wdg.filter.effects.Grayscale;
import com.brilaro.wdg.filter.effects.Hue;
import com.brilaro.wdg.filter.effects.Sepia;
import com.brilaro.wdg.filter.effects.TuneImage;
import com.brilaro.wdg.filter.effects.Vignette;
import com.brilaro.wdg.filter.effects.WhiteBalance;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Plane;
import de.brilaro.cewe.wdyppm.v1.Address;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.BackgroundFading;
import de.brilaro.cewe.wdyppm.v1.BackgroundHue;
import de.brilaro.cewe.wdyppm.v1.Data;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.math.Matrix3f;
import de.brilaro.core.text.UtilText;
import de.brilaro.property.Properties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Err;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public abstract class WDYConverter {

    public static final String UID_LEGACY_FILESYSTEM = "de.brilaro.lib.io.vfs.impl.VFS_Filesystem";
    public static final String UID_LEGACY_MEDIASTORE = "de.brilaro.lib.io.vfs.impl.VFS_MediaStoreImages";
    /**
     * Named after the runtime subclass, so warnings from these shared helpers appear under the
     * concrete converter's logger.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Entry point that subclasses implement, building a whole ProjectDocument from the source
     * configuration with the helpers below.
     */
    public abstract ProjectDocument convert(ProductConfiguration mcfProjectSource) throws IllegalArgumentException, ProjectDocument.ValidationException, EntityNotFoundException, IOException;

    /**
     * Keys are compared exactly and case-sensitively. parseBackground checks this map before it
     * tries to read a part as an integer, so a color name wins over numeric parsing.
     */
    private static final TreeMap<String, Integer> BACKGROUND_COLOR_MAP = new TreeMap<>();
    static {
         //mcf color names mapped to background ids
         BACKGROUND_COLOR_MAP.put("Schwarz", 212);
         BACKGROUND_COLOR_MAP.put("Weiß", 201);
         BACKGROUND_COLOR_MAP.put("Sonnengelb", 246);
         BACKGROUND_COLOR_MAP.put("Hellgelb", 247);
         BACKGROUND_COLOR_MAP.put("Pastellgelb", 248);
         BACKGROUND_COLOR_MAP.put("Ocker", 249);
         BACKGROUND_COLOR_MAP.put("Beige", 250);
         BACKGROUND_COLOR_MAP.put("Creme", 251);
         BACKGROUND_COLOR_MAP.put("Rost", 252);
         BACKGROUND_COLOR_MAP.put("Orange", 253);
         BACKGROUND_COLOR_MAP.put("Hellorange", 254);
         BACKGROUND_COLOR_MAP.put("Lindgruen", 255);
         BACKGROUND_COLOR_MAP.put("Lightolive", 256);
         BACKGROUND_COLOR_MAP.put("Pastellgruen", 257);
         BACKGROUND_COLOR_MAP.put("Grasgruen", 258);
         BACKGROUND_COLOR_MAP.put("Gelbgruen", 259);
         BACKGROUND_COLOR_MAP.put("Hellgelbgruen", 260);
         BACKGROUND_COLOR_MAP.put("Tuerkis", 261);
         BACKGROUND_COLOR_MAP.put("Helltuerkis", 262);
         BACKGROUND_COLOR_MAP.put("Blaugrau", 263);
         BACKGROUND_COLOR_MAP.put("Marineblau", 264);
         BACKGROUND_COLOR_MAP.put("Veilchenblau", 265);
         BACKGROUND_COLOR_MAP.put("Eisblau", 266);
         BACKGROUND_COLOR_MAP.put("Violettgrau", 267);
         BACKGROUND_COLOR_MAP.put("Violett", 268);
         BACKGROUND_COLOR_MAP.put("Rose", 270);
         BACKGROUND_COLOR_MAP.put("Flieder", 271);
         BACKGROUND_COLOR_MAP.put("Rosa", 272);
         BACKGROUND_COLOR_MAP.put("Schweinchenrosa", 273);
         BACKGROUND_COLOR_MAP.put("Altrosa", 274);
         BACKGROUND_COLOR_MAP.put("Rot", 275);
         BACKGROUND_COLOR_MAP.put("Blassrot", 276);
         BACKGROUND_COLOR_MAP.put("Flamingo", 277);
         BACKGROUND_COLOR_MAP.put("Lachs", 278);
    }
    /**
     * Taken from the project at construction; every DS lookup that isn't aimed at the default VFS
     * or the project's data goes through this pool.
     */
    private final DataSourcePool mPool;
    private final CWResources mCWResources;
    /**
     * Source project whose data folder serves as the fallback search root for relative image
     * paths.
     */
    private CWProject mPrj;

    /**
     * prj must be non-null, because its data source pool is read here.
     */
    public WDYConverter(
            CWResources cwResources,
            CWProject prj) {

        this.mPool = prj.getDSPool();
        mCWResources = cwResources;
        this.mPrj = prj;
    }

    protected DataSourcePool getPool() {
        return mPool;
    }

    protected CWProject getProjectSource() {
        return mPrj;
    }

    protected CWResources getCWResources() {
        return mCWResources;
    }

    /**
     * Turns a numeric background id into the resource id, loads that entry from the pool and
     * returns the entry's own DTId rather than the constructed one.
     */
    protected Id resolveBackground(int backgroundId) {
        Id id = CWResourcesFactory.getProductionBackgroundResource(backgroundId);
        DTO dto = DS.get(mPool, id).get();
        return dto.get(DTId.class).get();
    }

    /**
     * Each of these three variants hands the uri to resolveImage unchanged, so all three resolve
     * identically.
     */
    protected Id resolveSammImage(String uri) throws IOException {
        return resolveImage(uri);
    }

    protected Id resolveSammImageRendered(String uri) throws IOException {
        return resolveImage(uri);
    }

    protected Id resolveSammImageOriginal(String uri) throws IOException {
        return resolveImage(uri);
    }

    /**
     * Returns the first plane whose plane id parses to the requested type. An empty list or no
     * match throws a RuntimeException instead of returning null.
     */
    protected Plane getDPlaneByType(List<Plane> mcfPlaneByType, PlaneType planeType) {
        for (Plane pl : mcfPlaneByType) {
            if (PlaneType.fromString(pl.getPlaneId()) == planeType) {
                return pl;
            }
        }
        throw new RuntimeException("unkown type in defs " + planeType);
    }

    /**
     * Decodes only the image header through Skia and returns the rotated size. A decoder error
     * becomes an IOException, and any Throwable, including that one, is wrapped once more in an
     * IOException.
     */
    Dimension getImageDimensions(AreaImage areaImage) throws IOException {
        try {
            Result<ImageInfo, DecErr> decoderResult = UtilBitmap.decodeInfo(SkiaGraphics.getInstance(), getPool(), areaImage.getImage());
            if (decoderResult.hasErr()) {
                throw new IOException("error decoding", new Err.ErrException(decoderResult.getErr(), 0));
            }

            return decoderResult.get().getRotatedSize();
        } catch (Throwable e) {
            throw new IOException(e);
        }

    }

    /**
     * The image dimensions are fetched before UtilWDYPPM runs, so a decode failure surfaces as an
     * IOException before the area is changed.
     */
    protected void scale_stretch(AreaImage areaImage, boolean scaleX) throws IOException {
        UtilWDYPPM.scale_stretch(getImageDimensions(areaImage), areaImage, scaleX);
    }

    protected void scale_cropCenter(AreaImage areaImage) throws IOException {
        UtilWDYPPM.scale_cropCenter(getImageDimensions(areaImage), areaImage);
    }

    protected Id resolveImage(String string) throws IOException {
        if (string == null) {
            return null;
        } else if (string.length() == 0) {
            return null;
        }

        if (string.startsWith("vfs://")) {

            Id id = Id.parse(string).get();
            if (id == null) {
                return null;
            }

            String uriString = id.toString();

            if (uriString.substring("vfs://".length()).startsWith(UID_LEGACY_FILESYSTEM)) {

                //fix for mcf to fs

                String aString = uriString.replaceFirst(Pattern.quote(UID_LEGACY_FILESYSTEM), VFS.getDefault().getId());

                try {

                    // The default VFS is queried with the rewritten id built from aString.
                    Id updatedId = Id.parse(aString).get();
                    // The rewritten id is returned only if the default VFS can load it. Otherwise
                    // an ErrException moves control into the relative fallback below.
                    Result<DTO, DSErr> idResult = DS.get(VFS.getDefault(), updatedId);
                    if (idResult.isOk()) {
                        //it is resolvable
                        return updatedId;
                    } else {
                        throw new Err.ErrException(idResult.getErr(), 0);
                    }
                } catch (Exception valE) {
                    //not resolvable
                    logger.warn("updated {} to {} but still not resolvable", uriString, aString);
                    logger.warn("failed to wrap uri", valE);
                    try {

                        // Keeps only the last two path segments, folder and file name, and looks
                        // them up under the project's data. For example, .../images/a.jpg becomes
                        // the path images/a.jpg. A path with fewer than two segments throws and
                        // ends in null.
                        String[] segments = id.toPath().toString().split(Pattern.quote("/"));

                        String filename = segments[segments.length - 1];
                        String filePlaneTypeId = segments[segments.length - 2];

                        Result<DTO, DSErr> lookupResult = DS.get(mPrj.getData(), Path.create(filePlaneTypeId, filename));
                        if (lookupResult.isOk()) {
                            return lookupResult.get().get(DTId.class).get();
                        } else {
                            throw new Err.ErrException(lookupResult.getErr(), 0);
                        }
                    } catch (Exception e) {
                        logger.warn("tried to find absolute path relatively but failed {}", id);
                        logger.warn("failed to wrap uri", e);
                        return null;
                    }
                }
            } else if (uriString.substring("vfs://".length()).startsWith(UID_LEGACY_MEDIASTORE)) {

                //fix for the legacy media store

                try {
                    // The whole URI string is parsed as a path under the "mediastore" provider. On
                    // success the entry's own DTId is returned; failure only logs and drops
                    // through to the null at the end of the vfs branch.
                    Id id2 = Id.create("mediastore", Path.parse(uriString).get());

                    Result<DTO, DSErr> idResult = DS.get(mPool, id2);
                    if (idResult.isOk()) {
                        //it is resolvable
                        return idResult.get().get(DTId.class).get();
                    } else {
                        throw new Err.ErrException(idResult.getErr(), 0);
                    }
                } catch (Exception valE) {
                    //not resolvable
                    logger.warn("failed to wrap old ms uri", valE);
                    logger.warn("not resolvable {}", uriString);
                }
            } else {

                try {
                    // Non-legacy vfs ids are looked up in the pool as they are, and the stored
                    // entry's DTId is returned.
                    Result<DTO, DSErr> idResult = DS.get(mPool, id);
                    if (idResult.isOk()) {
                        //it is resolvable
                        return idResult.get().get(DTId.class).get();
                    } else {
                        throw new Err.ErrException(idResult.getErr(), 0);
                    }
                } catch (Exception valE) {
                    //not resolvable
                    logger.warn("failed resolve uri", valE);
                    logger.warn("not resolvable {}", uriString);
                    return null;
                }
            }

            // Reached only when the media-store rewrite fails; every other vfs path returns
            // earlier.
            return null;
        } else {

            //perhaps it is not a uri but an absolute path in unix style

            File file = new File(string);

            // An existing local file is mapped onto the default VFS by its absolute path. If the
            // VFS can't load it, the result is null with no relative search.
            if (file.exists()) {
                Result<DTO, DSErr> vfsPathResult = DS.get(VFS.getDefault(), Path.parse(file.getAbsolutePath()).get());
                if (vfsPathResult.isOk()) {

                    return vfsPathResult.get().get(DTId.class).get();
                } else {
                    logger.warn("file exists but VFS can't resolve: {}", file.getAbsolutePath());
                }

                return null;
            } else {

                //fall back to our known mcf style, resolve it as a path relative to the project data
                try {

                    // For example, "images/sub/a.jpg" walks the folders images and sub under the
                    // project root, then looks for a.jpg in the last folder reached.
                    String[] segments = string.split(Pattern.quote("/"));

                    Id parent = Id.createEmpty(mPrj.getId());
                    // The loop covers all segments but the last; a single-segment string skips it
                    // and looks for the file at the project root.
                    for (int i = 0; i < segments.length - 1; i++) {
                        String folder = segments[i];

                        Id id = Id.createChild(parent, folder);

                        Result<DTO, DSErr> res = DS.get(mPrj.getData(), id);
                        // Stops at the first missing folder and keeps the deepest folder found so
                        // far as parent, so the file is looked up there instead.
                        if (res.hasErr()) {
                            break;
                        }
                        parent = res.get().get(DTId.class).get();
                    }

                    //last part is the file to search:

                    Id fileId = Id.createChild(parent, segments[segments.length - 1]);
                    // If the direct lookup fails, a search by file name alone follows, ignoring
                    // the folder part of the path.
                    Result<DTO, DSErr> lookupResult = DS.get(mPrj.getData(), fileId);
                    if (lookupResult.isOk()) {
                        return lookupResult.get().get(DTId.class).get();
                    } else {
                        //try a deep search

                        String searchFile = segments[segments.length - 1];
                        // Only two levels are scanned: regular files inside each top-level
                        // directory, and top-level entries that aren't directories. The first name
                        // match in listing order wins, so duplicate names in different folders
                        // resolve to whichever is listed first.
                        Result<List<DTO>, DSErr> firstLevelResult = DS.list(mPrj.getData(), Id.createEmpty(mPrj.getData().getId()));
                        for (DTO firstLevelChild : firstLevelResult.get()) {
 
                            if (firstLevelChild.get(DTEntryType.class).get() == DTEntryType.EntryType.Directory) {
                                Result<List<DTO>, DSErr> secondLevelResult = DS.list(mPrj.getData(), firstLevelChild.get(DTId.class).get());
                                for (DTO secondLevelChild : secondLevelResult.get()) {
                                    if (secondLevelChild.get(DTEntryType.class).get() == DTEntryType.EntryType.Regular) {

                                        String name = secondLevelChild.get(DTId.class).get().toPath().getName();
                                        if (name.equals(searchFile)) {
                                            return secondLevelChild.get(DTId.class).get();
                                        }
                                    }

                                }
                            } else {
                                //files lying directly in the data dir

                                String name = firstLevelChild.get(DTId.class).get().toPath().getName();
                                if (name.equals(searchFile)) {
                                    return firstLevelChild.get(DTId.class).get();
                                }
                            }
                        }

                        // Thrown inside the try, so an unmatched name ends up logged and returned
                        // as null.
                        throw new RuntimeException("was not able to find indirect resource " + string);
                    }

                } catch (Exception valE) {
                    //not resolvable
                    logger.warn("failed resolve non-uri", valE);
                    logger.warn("not resolvable '{}'", string);
                    return null;
                }
            }
        }
    }

    /**
     * Builds an image area in the USER subgroup by the same steps as convertImage: matrix repair,
     * geometry copy, matrix, effects, then the resolved image.
     */
    protected de.brilaro.cewe.wdyppm.v1.Area convertSammsungImage(ProjectDocument projectDocument, Area sourceArea, GroupId targetGroupId) throws ProjectDocument.ValidationException {


        // The area is added to the document before any conversion step runs, so a later exception
        // leaves this area in the document.
        de.brilaro.cewe.wdyppm.v1.Area targetArea = projectDocument.addArea(targetGroupId, SubGroupId.USER(), AreaType.Image);

        // Must run before the matrix is read below, because it can rewrite the source area's
        // matrix in place.
        fixEmptyImageMatrix(sourceArea);

        copy(projectDocument, sourceArea, targetArea);

        float[] imageMatrix = sourceArea.getImage().getImageMatrix();
        targetArea.getAbstraction(AreaImage.class).setImageMatrix(imageMatrix);

        List<FilterSettings> effects = convertEffects(sourceArea);
        targetArea.getAbstraction(AreaImage.class).setImageEffects(effects);

        // Any failure while resolving or setting the image, including an IOException, is rethrown
        // as a ValidationException. An unresolved image still sets a null image without an
        // exception.
        try {
            targetArea.getAbstraction(AreaImage.class).setImage(resolveImage(sourceArea.getImage().getFilename()));
        } catch (Exception e) {
            throw new ProjectDocument.ValidationException(e);
        }
        return targetArea;
    }

    /**
     * Copies geometry and the source HTML markup into a new Html area in the USER subgroup.
     */
    protected de.brilaro.cewe.wdyppm.v1.Area convertTextHtml(ProjectDocument projectDocument, Area area, GroupId areaGroupId) throws ProjectDocument.ValidationException {
        de.brilaro.cewe.wdyppm.v1.Area targetArea = projectDocument.addArea(areaGroupId, SubGroupId.USER(), AreaType.Html);
        copy(projectDocument, area, targetArea);
        targetArea.getAbstraction(AreaHtml.class).setMarkup(area.getText().getHtmlFormattingWithText());
        //mark the area as empty if it has no text
        String ret = HtmlTextEditorPPM.editHTML(targetArea.getAbstraction(AreaHtml.class)).getText();
        targetArea.getAbstraction(AreaHtml.class).setEmpty(ret == null || ret.length() == 0);

        return targetArea;
    }

    /**
     * Builds a fresh Address from the source text's meta address field by field, so later edits to
     * the result don't reach the source object. Returns null when the source has no meta address.
     */
    protected Address convertTextHtmlToAddress(Area sourceArea) throws ProjectDocument.ValidationException {
        Address addr = sourceArea.getText().getMetaAddress();
        if (addr != null) {
            Address targetAddress = new Address();
            targetAddress.setCity(addr.getCity());
            targetAddress.setCityPart(addr.getCityPart());
            targetAddress.setCompany(addr.getCompany());
            targetAddress.setCountry(addr.getCountry());
            targetAddress.setIsoCountry(addr.getIsoCountry());
            targetAddress.setSalutation(addr.getSalutation());
            targetAddress.setStateProvince(addr.getStateProvince());
            targetAddress.setLayout(addr.getLayout());
            targetAddress.setZip(addr.getZip());
            targetAddress.setFirstname(addr.getFirstname());
            targetAddress.setLastname(addr.getLastname());
            targetAddress.setStatus(addr.getStatus());
            targetAddress.setStreet(addr.getStreet());
            targetAddress.setFax(addr.getFax());
            targetAddress.setTitle(addr.getTitle());
            return targetAddress;
        } else {
            return null;
        }


    }

    /**
     * Adds an Image area to the given group and fills it from the source area; exceptions from
     * convertEffects, such as an unknown effect id, propagate unwrapped.
     */
    protected de.brilaro.cewe.wdyppm.v1.Area convertImage(ProjectDocument projectDocument, Area area, GroupId areaGroupId) throws ProjectDocument.ValidationException {
        de.brilaro.cewe.wdyppm.v1.Area targetArea = projectDocument.addArea(areaGroupId, SubGroupId.USER(), AreaType.Image);

        // Must precede reading the matrix, because a degenerate source matrix is replaced in
        // place.
        fixEmptyImageMatrix(area);

        copy(projectDocument, area, targetArea);

        float[] imageMatrix = area.getImage().getImageMatrix();
        targetArea.getAbstraction(AreaImage.class).setImageMatrix(imageMatrix);

        List<FilterSettings> effects = convertEffects(area);
        targetArea.getAbstraction(AreaImage.class).setImageEffects(effects);

        try {
            targetArea.getAbstraction(AreaImage.class).setImage(resolveImage(area.getImage().getFilename()));
        } catch (Exception e) {
            throw new ProjectDocument.ValidationException(e);
        }
        return targetArea;
    }

    /**
     * Acts only when the area, its image and its scale are all non-null. A missing matrix is read
     * as identity. A matrix whose mapped unit radius is at least 0.001 is left untouched.
     */
    protected void fixEmptyImageMatrix(Area sourcArea) {
        if (sourcArea != null && sourcArea.getImage() != null &&
                sourcArea.getImage().getScale() != null) {
            Matrix3f mapping = new Matrix3f();
            float[] image = sourcArea.getImage().getImageMatrix();
            if (image == null) {
                image = Data.matrixCreateIdentity();
            }
            mapping.setValues(image);
            //check if our mapping is completely empty
            boolean empty = true;

            // mapRadius(1) gives how far the matrix maps a radius of one; a value under 0.001
            // counts as a collapsed matrix, and the image's scale is used instead.
            float result = mapping.mapRadius(1);
            if (result < 0.001f) {
                empty = true;
                result = sourcArea.getImage().getScale().floatValue();
            } else {
                empty = false;
            }

            // Repair clears the translation and post-scales by the image's scale value, for
            // example 0.5 on both axes.
            if (empty) {
                logger.warn("fixing the image matrix of an mcf area");
                mapping.setTranslate(0, 0);
                mapping.postScale(result, result);
                //set image matrix to mcf source area
                mapping.getValues(image);
                sourcArea.getImage().setImageMatrix(image);
            }
        }
    }

    /**
     * Copies position, size and rotation, casting the coordinates to float.
     */
    protected void copy(ProjectDocument projectDocument, Area sourceArea, de.brilaro.cewe.wdyppm.v1.Area targetArea) throws ProjectDocument.ValidationException {
        targetArea.setLeft((float) sourceArea.getLeft());
        targetArea.setTop((float) sourceArea.getTop());
        targetArea.setWidth((float) sourceArea.getWidth());
        targetArea.setHeight((float) sourceArea.getHeight());
        targetArea.setRotation(sourceArea.getRotation());
        try {
            // The source z is shifted up by one. If the document rejects the z, only a warning is
            // logged and the area keeps its existing z.
            projectDocument.setZ(targetArea.getId(), sourceArea.getZposition() + 1);
        } catch (ProjectDocument.ValidationException e) {
            //an invalid z is ignored
            logger.warn("failed to copy z from mcfArea. Error-Message: {}", e.getMessage());
        }
        // A non-selectable source area becomes non-removable. An immutable-size area gets its
        // rotation, top-left position and size all fixed together.
        targetArea.getMarkerHelper().setFixedRemovalContent(!sourceArea.isIsSelectable());
        targetArea.getMarkerHelper().setFixedRotation(sourceArea.isImmutableSize());
        targetArea.getMarkerHelper().setFixedTopLeft(sourceArea.isImmutableSize());
        targetArea.getMarkerHelper().setFixedWidthHeight(sourceArea.isImmutableSize());
    }

    /**
     * Returns null when there is no layer or when none of its templates yields a background id.
     * Otherwise it returns a detached production background area.
     */
    protected AreaProductionBackground createDetachedBackground(ProjectDocument projectDocument, PageLayer mcfBackgroundLayer)  throws ProjectDocument.ValidationException{
        if (mcfBackgroundLayer == null) {
            return null;
        }

        Integer backgroundId = null;
        Integer hue = null;
        Integer fading = null;

        // For each of hue, fading and background id, the first template that supplies a value
        // wins; later templates only fill values still missing.
        for (Background backgroundTempl : mcfBackgroundLayer.getBackgrounds()) {
            ParsedMCFTemplate parsed = parseBackground(backgroundTempl);

            if (hue == null && parsed.hue != null) {
                hue = parsed.hue;
            }
            if (fading == null && parsed.fading != null) {
                fading = parsed.fading;
            }
            if (backgroundId == null && parsed.backgroundId != null) {
                backgroundId = parsed.backgroundId;
            }
        }

        // A hue or fading without a background id is dropped, because no area is created.
        if (backgroundId == null) {
            return null;
        }

        // The area is created detached rather than added to a group. Fading and hue may still be
        // null when passed to the lookups below.
        AreaProductionBackground detachedBackground = projectDocument.createDetachedArea(AreaType.ProductionBackground, 0).getAbstraction(AreaProductionBackground.class);
        detachedBackground.setBackground(resolveBackground(backgroundId)); //our artistical background
        detachedBackground.setMulticolorFading(BackgroundFading.getByFadingId(fading));
        detachedBackground.setMulticolorHue(BackgroundHue.getByHue(hue));
        return detachedBackground;
    }

    /**
     * Immutable result of parseBackground; any field is null when the template name did not supply
     * it.
     */
    private static class ParsedMCFTemplate {
        final Integer hue;
        final Integer fading;
        final Integer backgroundId;

        private ParsedMCFTemplate(Integer hue, Integer fading, Integer backgroundId) {
            this.hue = hue;
            this.fading = fading;
            this.backgroundId = backgroundId;
        }
    }

    /**
     * A null template name yields all-null fields. A non-numeric hue or fading value makes
     * parseInt throw out of this method and out of createDetachedBackground.
     */
    private ParsedMCFTemplate parseBackground(Background background) {
        Integer hue = null;
        Integer backgroundId = null;
        Integer fading = null;
        String templateName = background.getTemplatename();
        if (templateName == null) {
            return new ParsedMCFTemplate(hue, fading, backgroundId);
        }

        //template names are combinations of:
        // - color names ("schwarz")
        // - integers ("23")
        // - key-value pairs ("hue=23"/"fading=32")

        String[] split = UtilText.split(templateName, ',');
        // Within one template, later parts overwrite earlier ones. For example, "Rot,hue=23" gives
        // background id 275 and hue 23, and "212,fading=5" gives background id 212 and fading 5.
        for (String part : split) {
            //kv pair?
            if (part.contains("=")) {
                // Keys other than hue and fading are ignored.
                String[] kvpair = UtilText.split(part, '=');

                String key = kvpair[0];
                String value = kvpair[1];

                if (key.equals("hue")) {
                    hue = Integer.parseInt(value);
                } else if (key.equals("fading")) {
                    fading = Integer.parseInt(value);
                }
            }
            //color name?
            else if (BACKGROUND_COLOR_MAP.containsKey(part)) {
                // Color names take priority over numeric parts; for a part that is neither a name
                // nor an integer, nothing is recorded.
                backgroundId = BACKGROUND_COLOR_MAP.get(part);
            } else if (isInt(part)) {
                backgroundId = Integer.parseInt(part);
            }
        }
        return new ParsedMCFTemplate(hue, fading, backgroundId);
    }

    /**
     * Accepts whatever Integer.parseInt accepts, including a leading sign such as "-5"; null or
     * non-numeric text yields false.
     */
    protected boolean isInt(String part) {
        try {
            Integer.parseInt(part);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Two nulls count as equal. When exactly one is null, the non-null value's equals(null) makes
     * the result false.
     */
    protected boolean intsAreEqual(Integer i1, Integer i2) {

        if (i1 == null && i2 == null) {
            return true;
        }
        if (i1 != null) {
            return i1.equals(i2);
        } else {
            return i2.equals(i1);
        }
    }

    //static helper
    private static float getDefaultValue(List<Kveffect.AbsDefaultModelKV<?>> effectDefaultValues, int idx) {
        // Index past the end of the defaults, or a default that isn't a ModelScalar, yields 0.
        if (idx >= effectDefaultValues.size()) {
            return 0f;
        }
        if (!(effectDefaultValues.get(idx) instanceof Kveffect.ModelScalar)) {
            return 0f;
        }
        Kveffect.ModelScalar val = (Kveffect.ModelScalar) effectDefaultValues.get(idx);
        return val.getValue().floatValue();
    }

    /**
     * Boolean counterpart of getDefaultValue, yielding false when out of range or not a
     * ModelBoolean.
     */
    private static boolean getDefaultValueBoolean(List<Kveffect.AbsDefaultModelKV<?>> effectDefaultValues, int idx) {
        if (idx >= effectDefaultValues.size()) {
            return false;
        }
        if (!(effectDefaultValues.get(idx) instanceof Kveffect.ModelBoolean)) {
            return false;
        }
        Kveffect.ModelBoolean val = (Kveffect.ModelBoolean) effectDefaultValues.get(idx);
        return val.getValue().booleanValue();
    }

    /**
     * Entries are read by position, not by key. A missing position returns the default, and an
     * entry's text is parsed as a float from the value stored under its own key. Unparsable text
     * throws NumberFormatException, which the callers' try blocks absorb.
     */
    private static float getNextValueFloat(Kveffect mcfEffect, int idx, float defaultVal) {
        if (idx >= mcfEffect.getEntries().size()) {
            return defaultVal;
        }
        EffectKeyValue kvEntry = mcfEffect.getEntries().get(idx);
        return Float.parseFloat(kvEntry.get(kvEntry.getKey()));
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any case; any other text, including null,
     * gives false.
     */
    private static boolean getNextValueBoolean(Kveffect mcfEffect, int idx, boolean defaultVal) {
        if (idx >= mcfEffect.getEntries().size()) {
            return defaultVal;
        }
        EffectKeyValue kvEntry = mcfEffect.getEntries().get(idx);
        return Boolean.parseBoolean(kvEntry.get(kvEntry.getKey()));
    }

    /**
     * An index past the end falls back to the first entry. With no entries at all, get(0) throws,
     * and the caller's catch absorbs it.
     */
    private static EffectKeyValue getNextKeyValue(Kveffect mcfEffect, int idx) {
        if (idx >= mcfEffect.getEntries().size()) {
            return mcfEffect.getEntries().get(0);
        }
        return mcfEffect.getEntries().get(idx);
    }

    /**
     * A missing image, effects container or effect list yields an empty list. Effects that convert
     * to null are dropped, and an unknown effect id throws a RuntimeException out of this method.
     */
    protected List<FilterSettings> convertEffects(Area sourceArea) {
        List<FilterSettings> ret = new ArrayList<>();
        if (sourceArea.getImage() == null)
            return ret;

        if (sourceArea.getImage().getEffects() == null)
            return ret;

        if (sourceArea.getImage().getEffects().getKveffects() == null)
            return ret;

        for (Kveffect effect : sourceArea.getImage().getEffects().getKveffects()) {
            FilterSettings eff = convertEffectProperties(effect);
            if (eff != null) {
                ret.add(eff);
            }
        }
        return ret;
    }

    /**
     * The effect id selects the settings type. Values are then read by position from the effect's
     * entries, with defaults taken from the helper's default model for that id. If reading fails,
     * the auto-implemented settings keep their initial values. Every case sets its fields only
     * after all its reads succeed, so a failure leaves none of them changed.
     */
    protected FilterSettings convertEffectProperties(Kveffect mcfEffect) {
        int targetWdyId = mcfEffect.getId();

        Integer curIdx = 0;
        // Default model for this effect id, indexed in the same order as the effect's entries.
        List<Kveffect.AbsDefaultModelKV<?>> effectDefaultValues = KVEffectHelper.getDefaultKVModel(targetWdyId);
        FilterSettings ret = null;
        // Case 0 reads no values; cases 51 to 57 return null so convertEffects skips them; any
        // other unlisted id throws.
        switch (targetWdyId) {
            case 0: {
                //auto enhance
                ret = Properties.autoImplement(SettingsPerfectlyClearDefault.class);
                break;
            }
            case 1: {
                //TuneImage
                TuneImage.SettingsTuneImage value = Properties.autoImplement(TuneImage.SettingsTuneImage.class);
                ret = value;
                try {

                    // Entry 0 is brightness; the (Float) casts on the defaults throw
                    // ClassCastException if a default isn't a Float, and that ends in the catch
                    // below.
                    float brightness = getNextValueFloat(mcfEffect, curIdx, getDefaultValue(effectDefaultValues, curIdx));
                    boolean brightness_bool = ((Float) effectDefaultValues.get(curIdx).getValue()).equals(brightness);
                    curIdx++;

                    // Equalization is on when entry 1 is not enabled. The same entry also holds
                    // the contrast value.
                    boolean equal = !getNextKeyValue(mcfEffect, curIdx).isEnabled();
                    float contrast = getNextValueFloat(mcfEffect, curIdx, getDefaultValue(effectDefaultValues, curIdx));
                    // Contrast is enabled when its value differs from the default. For example,
                    // with a default of 0, an entry reading 0.3 enables it.
                    boolean contrast_bool = !((Float) effectDefaultValues.get(curIdx).getValue()).equals(contrast);
                    curIdx++;
                    float saturation = getNextValueFloat(mcfEffect, curIdx, getDefaultValue(effectDefaultValues, curIdx));
                    boolean saturation_bool = ((Float) effectDefaultValues.get(curIdx).getValue()).equals(saturation);
                    boolean hue_bool = ((Kveffect.ModelScalar) effectDefaultValues.get(curIdx)).getTotal() == 0;
                    curIdx++;
                    // Java evaluates arguments left to right, so the gamma value is read from
                    // entry 3 while ++curIdx moves the default index to 4.
                    float gamma = getNextValueFloat(mcfEffect, curIdx, getDefaultValue(effectDefaultValues, ++curIdx));
                    boolean gamma_bool = ((Float) effectDefaultValues.get(3).getValue()).equals(gamma);

                    value.brightness().set(brightness);
                    value.contrast().get().enabled().set(contrast_bool);
                    value.contrast().get().value().set(contrast);
                    value.saturation().set(saturation);
                    value.gammaCorrection().set(gamma);
                    value.equalization().set(equal);
                } catch (Exception valEx) {
                    LoggerFactory.getLogger(getClass()).warn("failed to parse effect value, falling back to default", valEx);
                }
                ret = value;
                break;
            }
            case 4: {
                //grayscale
                Grayscale.SettingsGrayscale value = Properties.autoImplement(Grayscale.SettingsGrayscale.class);

                try {
                    // Each line reads the entry at the current index, then ++curIdx takes the
                    // default from the next index. Red, green and blue come from entries 0 to 2
                    // with defaults 1 to 3, and equalization from entry 3.
                    float r = getNextValueFloat(mcfEffect, curIdx, getDefaultValue(effectDefaultValues, ++curIdx));
                    float green = getNextValueFloat(mcfEffect, curIdx, getDefaultValue(effectDefaultValues, ++curIdx));
                    float blue = getNextValueFloat(mcfEffect, curIdx, getDefaultValue(effectDefaultValues, ++curIdx));
                    boolean equal = getNextValueBoolean(mcfEffect, curIdx, getDefaultValueBoolean(effectDefaultValues, curIdx));
                    value.weightRed().set(r);
                    value.weightGreen().set(green);
                    value.weightBlue().set(blue);
                    value.equalization().set(equal);
                } catch (Exception valEx) {
                    LoggerFactory.getLogger(getClass()).warn("failed to parse effect value, falling back to default", valEx);
                }

                ret = value;
                break;
            }
            case 5: {
                //sepia
                Sepia.SettingsSepia value = Properties.autoImplement(Sepia.SettingsSepia.class);

                try {
                    float contrast = getNextValueFloat(mcfEffect, curIdx, getDefaultValue(effectDefaultValues, curIdx));
                    boolean contrast_bool = ((Kveffect.ModelScalar) effectDefaultValues.get(curIdx)).getTotal() == 0;
                    curIdx++;
                    float gamma = getNextValueFloat(mcfEffect, curIdx, getDefaultValue(effectDefaultValues, curIdx));
                    boolean gamma_bool = ((Float) effectDefaultValues.get(curIdx).getValue()).equals(gamma);
                    boolean gamma_bool2 = ((Kveffect.ModelScalar) effectDefaultValues.get(curIdx)).getTotal() == 0;
                    curIdx++;

                    value.contrast().set(contrast);
                    value.gammaCorrection().set(gamma);
                } catch (Exception valEx) {
                    LoggerFactory.getLogger(getClass()).warn("failed to parse effect value, falling back to default", valEx);
                }

                ret = value;
                break;
            }
            case 10: {
                //boost up
                BoostUp.SettingsBoostUp value = Properties.autoImplement(BoostUp.SettingsBoostUp.class);

                try {
                    // Same left-to-right indexing as the grayscale case: entries 0 to 2 with
                    // defaults from 1 to 3.
                    float r = getNextValueFloat(mcfEffect, curIdx, getDefaultValue(effectDefaultValues, ++curIdx));
                    float green = getNextValueFloat(mcfEffect, curIdx, getDefaultValue(effectDefaultValues, ++curIdx));
                    float blue = getNextValueFloat(mcfEffect, curIdx, getDefaultValue(effectDefaultValues, ++curIdx));

                    value.weightRed().set(r);
                    value.weightGreen().set(green);
                    value.weightBlue().set(blue);
                } catch (Exception valEx) {
                    LoggerFactory.getLogger(getClass()).warn("failed to parse effect value, falling back to default", valEx);
                }

                ret = value;
                break;
            }
            case 13: {
                //whitebalance
                WhiteBalance.SettingsWhiteBalance value = Properties.autoImplement(WhiteBalance.SettingsWhiteBalance.class);
                try {
                    // Reads entries 0 to 2 as the red, green and blue factors, with defaults from
                    // indices 1 to 3.
                    float r = getNextValueFloat(mcfEffect, curIdx, getDefaultValue(effectDefaultValues, ++curIdx));
                    float g = getNextValueFloat(mcfEffect, curIdx, getDefaultValue(effectDefaultValues, ++curIdx));
                    float b = getNextValueFloat(mcfEffect, curIdx, getDefaultValue(effectDefaultValues, ++curIdx));

                    float red = -1;
                    float green = -1;
                    float blue = -1;
                    // An r of exactly -1 writes -1 to all three weights; auto is still set to
                    // false.
                    if (r == -1) {
                        //is the same as auto (for auto, no other value is given):
                        red = green = blue = -1;
                    } else {
                        //colorpicker/map in mcf has 100 as neutral value, but in wdyPH it is 256
                        red = getColorToPercentage((int) (r * 100f));
                        // Factors are scaled to percentages before conversion. For example, g =
                        // 1.2 becomes 120 and then 307, while g = 1.0 becomes 100 and then 256.
                        green = getColorToPercentage((int) (g * 100f));
                        blue = getColorToPercentage((int) (b * 100f));
                    }

                    value.weightRed().set(red);
                    value.weightGreen().set(green);
                    value.weightBlue().set(blue);
                    value.auto().set(false);
                } catch (Exception valEx) {
                    LoggerFactory.getLogger(getClass()).warn("failed to parse effect value, falling back to default", valEx);
                }

                ret = value;
                break;
            }
            case 14: {
                //Vignetting
                Vignette.SettingsVignette value = Properties.autoImplement(Vignette.SettingsVignette.class);
                try {
                    // Entry 0 is the vignette strength.
                    float strength = getNextValueFloat(mcfEffect, curIdx, getDefaultValue(effectDefaultValues, curIdx));
                    curIdx++;

                    value.strength().set(strength);
                } catch (Exception valEx) {
                    LoggerFactory.getLogger(getClass()).warn("failed to parse effect value, falling back to default", valEx);
                }

                ret = value;
                break;
            }
            case 15: {
                //Hue
                Hue.SettingsHue value = Properties.autoImplement(Hue.SettingsHue.class);
                try {
                    // Entry 0 is written as the hue weight.
                    float strength = getNextValueFloat(mcfEffect, curIdx, getDefaultValue(effectDefaultValues, curIdx));
                    boolean strength_bool = ((Kveffect.ModelScalar) effectDefaultValues.get(curIdx)).getTotal() == 0;
                    curIdx++;

                    value.weightHue().set(strength);
                } catch (Exception valEx) {
                    LoggerFactory.getLogger(getClass()).warn("failed to parse effect value, falling back to default", valEx);
                }

                ret = value;
                break;
            }
            // Border ids 51 to 57 return null and are skipped by convertEffects.
            case 51: {
                logger.warn("border never made it into a release version, we do not need to convert it");
                return null;
            }
            case 52: {
                logger.warn("border never made it into a release version, we do not need to convert it");
                return null;
            }
            case 53: {
                logger.warn("border never made it into a release version, we do not need to convert it");
                return null;
            }
            case 54: {
                logger.warn("border never made it into a release version, we do not need to convert it");
                return null;
            }
            case 55: {
                logger.warn("border never made it into a release version, we do not need to convert it");
                return null;
            }
            case 56: {
                logger.warn("border never made it into a release version, we do not need to convert it");
                return null;
            }
            case 57: {
                logger.warn("border never made it into a release version, we do not need to convert it");
                return null;
            }
            // Any effect id not listed throws, which aborts the conversion of the whole area.
            default: {
                throw new RuntimeException("unkown effect: " + targetWdyId);
            }
        }

        // Reached only by cases 0, 1, 4, 5, 10, 13, 14 and 15, so the result is never null here.
        return ret;
    }

    /*
     * converts an mcf color value (100 is neutral) to the wdy scale (256 is neutral)
     */
    public static int getColorToPercentage(float percent) {
        // Linear map with 100 going to 256 and each 100 units going to 256: 120 gives 307.2,
        // truncated to 307, and 50 gives 128.
        return (int) (((percent-100.0f) / 100.0f) * 256f +256);
    }

     /*
     * converts a wdy color value (256 is neutral) back to the mcf scale (100 is neutral)
     */
    public static int getPercentageToColor(int wdyVal) {
        // Inverse of getColorToPercentage, up to truncation: 307 gives 119.92, truncated to 119,
        // so a round trip from 120 comes back as 119.
        return (int) (((wdyVal-256f) / 256.0f) * 100.0f + 100.0);
    }
}
