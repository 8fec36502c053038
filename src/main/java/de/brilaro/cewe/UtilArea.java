package de.brilaro.cewe;

import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.Matrix;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaBase;
import de.brilaro.cewe.wdyppm.v1.AreaBorder;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaSVGCalendarium;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.wdyppm.v1.border.BorderColorStroke;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.lang.Predicate;
import de.brilaro.core.math.UtilMath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class UtilArea {

  /**
   * The video storage addon categories that setVideoStorage asks the article provider about for
   * the document's article.
   */
  private static AddonCategory[] sAddonsVideoStorage = new AddonCategory[]{
      AddonCategory.VideoStorage1Year
      , AddonCategory.VideoStorage3Years
      , AddonCategory.VideoStorage5Years
      , AddonCategory.VideoStorage10Years
      , AddonCategory.VideoStorage30Years,
  };

  private UtilArea() {
    // cannot be instantiated
  }

  /**
   * Get the storage time for a video or null, if the video has no storage time.
   */
  public static AddonCategory getVideoStorage(CWResources resources, Group group, PropertiesVideo propertiesVideo)
      throws EntityNotFoundException {

    // Only the first addon id that maps to at least one category is used, so the order of areas
    // and ids decides the result; ids must parse as integers or parseInt throws.
    final List<Area>
        allVideoQrCodes = group.collectAreasByMarker(Markers.Namespace.AREA_SET_META, propertiesVideo.getAreaSetMeta());
    for (Area area : allVideoQrCodes) {
      Markers.MarkerSet<String> ids = area.getMarkers().get(Markers.Namespace.ADDONS);
      for (String id : ids) {
        Set<AddonCategory> addonCategories = resources.getArticleProvider().getAddonCategories(Integer.parseInt(id));
        if (addonCategories.size() > 0) {
          // take the first category found
          return addonCategories.iterator().next();
        }
      }
    }

    return null;

  }


  /**
   * Set the storage time for a video by addon category (which may be null for deletion).
   *
   * @param storageTime     the new storage time, this one must exist within the article
   */
  public static void setVideoStorage(CWResources resources, Group group, PropertiesVideo propertiesVideo, AddonCategory storageTime)
      throws EntityNotFoundException {

    String addonId = null;
    if (storageTime != null) {
      // lets check which addons might exists for that product

      final Set<AddonCategory> addonCategories = resources.getArticleProvider()
                                                          .getAddonCategories(group.getParentDocument().getArticleIdAsInt(), sAddonsVideoStorage);
      // The requested category must be offered for the document's article, otherwise nothing is
      // changed and the call fails.
      if (!addonCategories.contains(storageTime)) {
        throw new EntityNotFoundException("your category is not available: " + storageTime);
      }

      // take the first listed addon
      addonId = Integer.toString(resources.getArticleProvider().getAddOnsByArticle(group.getParentDocument().getArticleIdAsInt(), storageTime).get(0).getId());
    }
    setVideoStorageWithId(resources, group, propertiesVideo, addonId);

  }


  /**
   * Set the storage time for a video, directly by id (which may be null for deletion).
   *
   * @param addonId         the addon id, no deeper checks are happening here
   */
  public static void setVideoStorageWithId(CWResources resources, Group group, PropertiesVideo propertiesVideo, String addonId)
      throws EntityNotFoundException {

    // With a null id, every QR code area of the video's meta set is removed, and the remaining
    // areas lose all their addon ids.
    if (addonId == null) {
      // deletion: since the id is null, remove all qr codes and remove all addon ids

      List<Area> safeQrAreas = new ArrayList<>();
      for (Area qrArea : group.collectAreasByMarker(Markers.Namespace.AREA_SET_META, propertiesVideo.getAreaSetMeta())) {
        Markers.MarkerSet<AreaSubType> qrType = qrArea.getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class);
        if (qrType.has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)) {
          group.getParentDocument().removeArea(qrArea.getId());
        } else {
          qrArea.getMarkers().get(Markers.Namespace.ADDONS).removeAll();
        }
      }
      return;

    }

    // normal creation: create new marker or something else: fix the existing

    List<Area> qrCodeAreas = new ArrayList<>();
    for (Area qrArea : group.collectAreasByMarker(Markers.Namespace.AREA_SET_META, propertiesVideo.getAreaSetMeta())) {
      Markers.MarkerSet<AreaSubType> qrType = qrArea.getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class);
      if (qrType.has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)) {
        qrCodeAreas.add(qrArea);
      } else {
        qrArea.getMarkers().get(Markers.Namespace.ADDONS).removeAll();
      }
    }

    // at most one qr code is left after that, without any addon ids
    while (qrCodeAreas.size() > 1) {
      Area left = qrCodeAreas.remove(qrCodeAreas.size() - 1);
      group.getParentDocument().removeArea(left.getId());
    }

    for (Area area : qrCodeAreas) {
      area.getMarkers().get(Markers.Namespace.ADDONS).removeAll();
    }

    // find the image area of the video to place the qr code at
    Area topImg = null;
    List<Area> areasWithImages = group.collectAreasByMarker(Markers.Namespace.AREA_SET_META, propertiesVideo.getAreaSetMeta());
    for (Area area : areasWithImages) {
      Markers.MarkerSet<AreaSubType> subType = area.getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class);
      if (subType.has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)) {
        continue;
      }
      if (!area.hasAbstraction(AreaImage.class)) {
        continue;
      }

      // The last image that lies further right or lower than the current pick replaces it; for two
      // images, one further right but higher still wins over the other.
      if (topImg == null || (topImg.getLeft() < area.getLeft()) || (topImg.getTop() < area.getTop())) {
        topImg = area;
      }

    }

    if (qrCodeAreas.isEmpty()) {
      // no qrcode exists, lets create one with fixed size and set it

      List<Plane> shape = group.filterPlanes(new Predicate<PlaneType>() {
        @Override
        public boolean apply(PlaneType type) {
          return type.is(PlaneCategory.SAFE) && type.is(PlaneCategory.FULL);
        }
      });
      // Assumes the group has at least one plane that is both SAFE and FULL; otherwise get(0)
      // throws.
      Plane safe = shape.get(0);
      RectF safeArea = safe.getInset().asRectF();

      int lastRotation = topImg == null ? 0 : topImg.getRotation();
      float atX = topImg == null ? 0 : topImg.getLeft();
      float atY = topImg == null ? 0 : topImg.getTop();

      // we need to generate an id right now, because we generate a marker here. the actual content will be set later down

      String metaId;
      // A meta id is needed before the new area is marked with it, so an empty or missing one is
      // replaced by a fresh "qr_" id and written back to the video properties.
      if (propertiesVideo.getAreaSetMeta() == null || propertiesVideo.getAreaSetMeta().isEmpty()) {
        metaId = "qr_" + group.getParentDocument().nextUUID();
      } else {
        metaId = propertiesVideo.getAreaSetMeta();
      }
      propertiesVideo.setAreaSetMeta(metaId);

      Id imgId = Id.create("cw", Path.create("raw", "qrcode.png"));

      // extend the group
      Area area = group.getParentDocument().addArea(group.getId(), SubGroupId.USER_5, AreaType.Image);
      area.getMarkers().get(Markers.Namespace.ADDONS).put(addonId);
      area.getMarkers().get(Markers.Namespace.AREA_SET_META).put(metaId);
      area.getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class).put(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE);

      area.getMarkerHelper().setFixedRemovalContent(true);
      area.getMarkerHelper().setFixedRemovalArea(true);

      area.getMarkerHelper().setFixedContentSwappable(true);
      area.getMarkerHelper().setFixedWidthHeight(true);
      area.getMarkerHelper().setFixedBorder(true);

      area.getMarkerHelper().setFixedZ(true);

      area.getMarkerHelper().setIsSolid(true);
      area.getAbstraction(AreaImage.class).setImage(imgId);

      area.setLeft(atX);
      area.setTop(atY);
      // The QR code starts as a 200 by 200 square; scale_cropCenter below adjusts its content to
      // the image proportions.
      area.setWidth(50 * 4); // TODO how to find out the image size correctly?
      area.setHeight(50 * 4); // TODO how to find out the image size correctly?
      area.setRotation(lastRotation);

      // normalize, move into safe area
      // move the top left corner onto the one of the image
      float[] srcOR = new float[8]; // object tl,tr,bl,br
      float[] dstOR = new float[8]; // object tl,tr,bl,br

      Matrix identity = SkiaGraphics.getInstance().createMatrix();
      // Both corners are mapped with the same rotation around each area's own centre, so the shift
      // lines up the rotated top-left corners, not just the stored left and top values.
      if (topImg != null) {
        getAreaConverted(topImg, srcOR, identity);
        getAreaConverted(area, dstOR, identity);
        float dx = srcOR[0] - dstOR[0];
        float dy = srcOR[1] - dstOR[1];

        area.setLeft(area.getLeft() + dx);
        area.setTop(area.getTop() + dy);
      }

      // Placement into the safe area ignores other areas and may overlap them.
      moveAreaIntoSafeRect(area);


      try {
        // set the image proportions correctly
        DataSourcePool pool = resources.getVFSPool();
        UtilWDYPPM.scale_cropCenter(UtilCheck.unwrap(UtilBitmap.decodeInfo(SkiaGraphics.getInstance(), pool, imgId)).getRotatedSize(), area.getAbstraction(AreaImage.class));
      } catch (IOException e) {
        // Failing to decode the built-in QR code image is reported as a missing entity.
        throw new EntityNotFoundException("must not happen", e);
      }

    } else {
      // reuse single qr code
      Area qr = qrCodeAreas.get(0);
      Markers.MarkerSet<String> addons = qr.getMarkers().get(Markers.Namespace.ADDONS);
      addons.put(addonId);
    }


  }

  /**
   * Moves the area into a position, which is within the safe area, but disregarding any other area.
   */
  public static void moveAreaIntoSafeRect(Area area) {
    // move it into the final position inside of the safe zone
    List<Plane> safeAreas = area.getParentGroup().filterPlanes(new Predicate<PlaneType>() {
      @Override
      public boolean apply(PlaneType type) {
        return type.is(PlaneCategory.SAFE) && type.is(PlaneCategory.FULL);
      }
    });
    RectF safeRect = safeAreas.get(0).getInset().asRectF();
    int counter = 0;
    float[] dstOR = new float[8];
    // object tl,tr,bl,br => convert to screen
    Matrix identity = SkiaGraphics.getInstance().createMatrix();
    // Each pass fixes one edge and rechecks. After 8 corrections it stops, so an area larger than
    // the safe rectangle can still end up sticking out of it.
    do {
      getAreaConverted(area, dstOR, identity);

      float minX = Float.MAX_VALUE;
      float maxX = -Float.MAX_VALUE;
      float minY = Float.MAX_VALUE;
      float maxY = -Float.MAX_VALUE;

      for (int i = 0; i < dstOR.length / 2; i++) {
        minX = Math.min(minX, dstOR[i * 2]);
        minY = Math.min(minY, dstOR[i * 2 + 1]);
        maxX = Math.max(maxX, dstOR[i * 2]);
        maxY = Math.max(maxY, dstOR[i * 2 + 1]);
      }

      // Checking left before right means that when both overflow, the final right correction wins
      // and the left edge may stay outside.
      float diffLeft = minX - safeRect.left;
      if (diffLeft < 0) {
        area.setLeft(area.getLeft() - diffLeft);
        counter ++;
        continue;
      }

      float diffTop = minY - safeRect.top;
      if (diffTop < 0) {
        area.setTop(area.getTop() - diffTop);
        counter ++;
        continue;
      }

      float diffRight = maxX - safeRect.right;
      if (diffRight > 0) {
        area.setLeft(area.getLeft() - diffRight);
        counter ++;
        continue;
      }

      float diffBottom = maxY - safeRect.bottom;
      if (diffBottom > 0) {
        area.setTop(area.getTop() - diffBottom);
        counter ++;
      } else {
        return;
      }

    } while (counter < 2 * 4);
  }

  /**
   * Rotates about the area's centre. For left 0, top 0, width 100, height 50, the pivot is (50,
   * 25). The given matrix is overwritten, and dstOR is filled with 8 floats and returned.
   */
  public static float[] getAreaConverted(Area area, float[] dstOR, IMatrix screenMapping) {
    screenMapping.setRotate(area.getRotation(), area.getLeft() + area.getWidth() / 2, area.getTop() + area.getHeight() / 2);
    getAreaPoints(area, dstOR);
    screenMapping.mapPoints(dstOR);
    return dstOR;
  }

  /**
   * The points array must hold at least 8 floats, in the order tl, tr, bl, br, each as an x, y
   * pair.
   */
  public static void getAreaPoints(Area area, float[] points) {
    // tl
    points[0] = area.getLeft();
    points[1] = area.getTop();

    // tr
    points[2] = area.getLeft() + area.getWidth();
    points[3] = area.getTop();

    // bl
    points[4] = area.getLeft();
    points[5] = area.getTop() + area.getHeight();

    // br
    points[6] = area.getLeft() + area.getWidth();
    points[7] = area.getTop() + area.getHeight();
  }

  public static void getPlanePoints(RectF rect, float[] points) {
    // tl
    points[0] = rect.left;
    points[1] = rect.top;

    // tr
    points[2] = rect.left + rect.width();
    points[3] = rect.top;

    // bl
    points[4] = rect.left;
    points[5] = rect.top + rect.height();

    // br
    points[6] = rect.left + rect.width();
    points[7] = rect.top + rect.height();
  }


  /**
   * Gets all areas entangled with the given one, not including the given one.
   *
   * @param area
   * @return a list, empty if the area is null or has no entangled areas
   */
  public static List<Area> getAllEntangledAreas(Area area) {
    return getAreasByNamespace(area, Markers.Namespace.AREA_SET_ENTANGLED);
  }


  /**
   * Gets all areas sharing a meta marker with the given one, not including the given one.
   *
   * @param area
   * @return a list, empty if the area is null or has no meta areas
   */
  public static List<Area> getAllMetaAreas(Area area) {
    return getAreasByNamespace(area, Markers.Namespace.AREA_SET_META);
  }

  /**
   * An area that carries several shared ids can appear more than once in the result. Every sibling
   * is expected to have a marker set for the namespace.
   */
  public static List<Area> getAreasByNamespace(Area area, Markers.Namespace namespace) {
    ArrayList<Area> res = new ArrayList<>();
    if (area == null) {
      return res;
    }
    Markers.MarkerSet<String> entangledMarkerSet = area.getMarkers().get(namespace);
    if (entangledMarkerSet == null) {
      return res;
    }
    List<Area> areas = area.getParentGroup().getSortedAreas();
    for (String idReferenceExp : entangledMarkerSet) {
      for (Area a : areas) {
        if (a != area && a.getMarkers().get(namespace).has(idReferenceExp)) {
          res.add(a);
        }
      }
    }
    return res;
  }

  public static boolean areaCollidesWithPlane(Area area, Plane plane) {
    // 1. create a rectangle: area always has top-left corner, plane obviously too
    float[] surface = new float[8];

    // some numerics may deliver results like 0.001, 1023.001, etc...
    RectF rectF = plane.getInset().asRectF();
    // Shrinking by 0.1 on every side keeps an area that only touches the edge, because of
    // rounding, from counting as colliding.
    rectF.inset(0.1f, 0.1f);
    getPlanePoints(rectF, surface);

    // then we need to rotate it and along its area points too
    Matrix m = new Matrix();
    float[] rectArea = new float[8];
    getAreaConverted(area, rectArea, m);

    // 3. check for collision
    return UtilMath.areRectsColliding(rectArea, surface);
  }

  /**
   * Rotation is not considered; only the unrotated centre is tested.
   */
  public static boolean areaCenterInPlane(Area area, Plane plane) {
    RectF rectF = plane.getInset().asRectF();
    RectF areaRect = new RectF();
    area.get(areaRect);
    // test if the center of the rect is inside the rect
    return rectF.contains(areaRect.centerX(), areaRect.centerY());
  }

  public static boolean isUserArea(Area area) {
    SubGroupId subGroupId = area.getParentSubGroup().getId();
    return subGroupId.equals(SubGroupId.USER()) ||
        subGroupId.equals(SubGroupId.USER_FOREGROUND());
  }

  public static boolean isImage(Area area) {
    return area.getType() == AreaType.Image;
  }

  public static boolean isQRCodeForVideo(Area area) {
    Markers.MarkerSet<AreaSubType> qrType = area.getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class);
    return qrType.has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE);
  }

  /**
   * Area types not listed here throw, which makes isEmpty throw for them too.
   */
  private static AreaBase getAreaBaseAbstraction(Area area) {
    switch (area.getType()) {
      case Image:
        return area.getAbstraction(AreaImage.class);
      case Drawing:
        return area.getAbstraction(AreaDrawing.class);
      case Html:
        return area.getAbstraction(AreaHtml.class);
      case HtmlWithAddress:
        return area.getAbstraction(AreaHtmlWithAddress.class);
      case SVG:
        return area.getAbstraction(AreaSVG.class);
      case SVGCalendarium:
        return area.getAbstraction(AreaSVGCalendarium.class);
      case ProductionBackground:
        return area.getAbstraction(AreaProductionBackground.class);
    }

    throw new IllegalArgumentException("Could not find area abstraction");
  }

  public static boolean isEmpty(Area area) {
    return getAreaBaseAbstraction(area).isEmpty();
  }

  public static boolean areAllEntangledAreasEmpty(Area area) {
    // An area with no entangled areas counts as all empty.
    return Collections.all(UtilArea.getAllEntangledAreas(area), new Predicate<Area>() {
      @Override
      public boolean apply(Area t) {
        return isEmpty(t);
      }
    });
  }

  /**
   * Assumes any border settings are color stroke settings, because the cast fails for other kinds;
   * a zero width counts as no border.
   */
  public static boolean hasVisibleBorder(Area area) {
    boolean hasBorder = false;
    if (area.hasAbstraction(AreaBorder.class)) {
      AreaBorder areaBorder = area.getAbstraction(AreaBorder.class);
      BorderColorStroke.BorderSettingsColorStroke borderSettings = (BorderColorStroke.BorderSettingsColorStroke) areaBorder.getBorderSettings();
      if (borderSettings != null) {
        float width = borderSettings.width().get();
        if (width > 0) {
          hasBorder = true;
        }
      }
    }
    return hasBorder;
  }

}
