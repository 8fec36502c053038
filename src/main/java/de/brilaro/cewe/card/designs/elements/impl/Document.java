/*
 * Turns an SVG root element into layers plus template metadata (products, default rotation,
 * content classes, lock and new-content flags, dpi), then places those layers into a project group
 * through a transform that maps the SVG's width and height onto the group's single-page bleed
 * bounds. parseXML must run first: every getter and applyToGroup reads the fields it fills, and
 * before that the layers are empty and most other fields are null or zero. Parsed values are kept
 * in locals and committed together under the object's monitor only after all checks pass, so a
 * failed parse keeps the previous state. applyToGroup holds that same monitor and the group's
 * monitor, and removes the areas it added if any layer fails.
 */
package de.brilaro.cewe.card.designs.elements.impl;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.Gravity;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.card.designs.Design;
import de.brilaro.cewe.card.designs.elements.DesignDocument;
import de.brilaro.cewe.card.designs.elements.DesignElement;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.Pair;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.Matrix3f;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.DSHandleLocal;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class Document implements DesignDocument
{
   /**
    * Starts as an empty array so getLayers, applyToGroup and getRequiredFonts find no layers
    * before parseXML.
    */
   protected Layer[]                        mLayers       = new Layer[0];
   protected String                         mContentId;
   protected String                         mSubclass1;
   protected String                         mSubclass2;
   protected String[]                       mSupportedProducts;
   protected int                            mDefaultOrientation;
   protected SVGUtils.PreserveAspectRatio   mPreserveAspectRatio;
   /**
    * Float.NaN when the SVG root has no width and height attributes.
    */
   protected float                          mWidth;
   protected float                          mHeight;
   /**
    * Stays -1 unless the template carries an svg_dpi attribute.
    */
   protected float                          mDPI          = -1;
   protected Design                         mDesign;
   /**
    * Together with mDesignPath, this is where makeFileReference looks up referenced files.
    */
   protected DSHandleLocal                  mDesignSource;
   protected Path                           mDesignPath;
   protected String                         mElementId;
   protected boolean                        mNewImages;
   protected boolean                        mNewText;
   protected boolean                        mLocked;

   public Document(final Design aDesign, DSHandleLocal aDesignSource, Path aDesignPath)
   {
      mDesign = aDesign;
      mDesignSource = aDesignSource;
      mDesignPath = aDesignPath;
   }

   /**
    * Builds a path below mDesignPath from the given path's segments, drops "." and throws on "..",
    * then asks the data source for it and returns its DTId. For example "./img/a.png" becomes
    * mDesignPath plus "img" and "a.png". A data-source error is rethrown as a plain Exception
    * wrapping the error's exception.
    */
   @Override public Id makeFileReference(Path aPathToFile) throws Exception
   {
      List<String> refpath = new ArrayList<>();

      for (int i = 0, s = aPathToFile.getSegmentCount(); i < s; ++i) {
         String segment = aPathToFile.getSegment(i);
         if (segment.equals("..")) {
            throw new Exception("'..' not supported in paths");
         }
         else if (!segment.equals(".")) {
            refpath.add(segment);
         }
      }
      Path asPath = Path.createChild(mDesignPath, refpath.toArray(new String[refpath.size()]));
      Result<DTO, DSErr> get = DS.get(mDesignSource, asPath);
      if (get.hasErr()) throw new Exception(get.getErr().asException());
      return get.get().get(DTId.class).get();
   }

   @Override public DSHandle getDesignSource()
   {
      return mDesignSource;
   }

   @Override
   public de.brilaro.cewe.card.designs.Design getDesign()
   {
      return mDesign;
   }

   @Override
   public Layer[] getLayers()
   {
      return mLayers;
   }

   /**
    * Values default to "absent" (null) here; anything still null after the metadata pass either
    * becomes NaN or -1, or fails the content-class check.
    */
   @Override
   public void parseXML(Element aRoot) throws Design.ParseException
   {
      Float width = null;
      Float height = null;
      SVGUtils.PreserveAspectRatio parsedAspectRatio;

      List<Layer> parentlayers = new ArrayList<>(64);

      // Namespace URI bound to the prefix "cewe" in the owning DOM document; all template metadata
      // is matched by this URI, not by the prefix text.
      String templatePrefix = aRoot.getOwnerDocument().lookupNamespaceURI("cewe");
      String designId = null;
      String clazz1 = null, clazz2 = null, clazz3 = null;
      List<String> sproducts = new ArrayList<>();
      boolean newtext = false, newimages = false;
      int rotation = 0;
      boolean locked = true;
      Float dpiInfo = null;
      {
         // A missing attribute reaches SVGUtils as an empty string.
         parsedAspectRatio = SVGUtils.parsePreserveAspectRatio(aRoot.getAttribute("preserveAspectRatio").trim());
         NodeList children = aRoot.getChildNodes();
         // Only direct children are looked at: each <g> becomes a layer in document order, and
         // other elements go to handleUnknownElement, which throws only in strict mode and only
         // for <path>.
         for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
               Element childNode = (Element) child;
               if ("g".equals(childNode.getTagName())) {
                  parentlayers.add(parseLayer(childNode));
               }
               else {
                  handleUnknownElement(childNode);
               }
            }
         }
         try {
            Float width2 = null;
            Float height2 = null;
            {
               String widthStr = aRoot.getAttribute("width").trim();
               if (!widthStr.isEmpty()) {
                  width2 = Float.parseFloat(widthStr);
               }
               String heightStr = aRoot.getAttribute("height").trim();
               if (!heightStr.isEmpty()) {
                  height2 = Float.parseFloat(heightStr);
               }
            }
            // Exclusive-or check: both dimensions or neither are accepted. With width="100" and no
            // height, true ^ false is true, so the parse fails.
            if (!(width2 != null ^ height2 != null)) {
               width = width2;
               height = height2;
            }
            else {
               throw new Design.ParseException("Need width and height or none!");
            }
         }
         catch (NumberFormatException nfe) {
            throw new Design.ParseException("bad dimensions!");
         }

         {
            // Searches all descendants, but only the first <metadata> is used.
            NodeList metaNodes = aRoot.getElementsByTagName("metadata");
            if (metaNodes.getLength() > 0) {
               Node meta = metaNodes.item(0);
               if (meta.getNodeType() == Node.ELEMENT_NODE) {
                  NodeList tNodes = ((Element) meta).getElementsByTagNameNS(templatePrefix, "template");
                  if (tNodes.getLength() > 0 && tNodes.item(0).getNodeType() == Node.ELEMENT_NODE) {
                     // The node-type check looks at the first <template>, but the data is read
                     // from the last one found.
                     Element templateData = (Element) tNodes.item(tNodes.getLength() - 1);

                     // Each <product> must contain only text nodes, which are trimmed and joined.
                     // For example "<product> 123 </product>" yields "123"; an empty result or any
                     // non-text child fails the parse.
                     NodeList productNodes = templateData.getElementsByTagNameNS(templatePrefix, "product");
                     for (int i = 0; i < productNodes.getLength(); ++i) {
                        Node pNode = productNodes.item(i);
                        if (pNode.getNodeType() == Node.ELEMENT_NODE) {
                           Element pElement = (Element) pNode;

                           NodeList productChildren = pElement.getChildNodes();
                           String productid = "";
                           for (int j = 0; j < productChildren.getLength(); ++j) {
                              Node child = productChildren.item(j);
                              if (child.getNodeType() == Node.TEXT_NODE) {
                                 productid += child.getNodeValue().trim();
                              }
                              else {
                                 throw new Design.ParseException("Content of <product> is no text!");
                              }
                           }
                           productid = productid.trim();
                           if (productid.isEmpty()) {
                              throw new Design.ParseException("Empty <product>!");
                           }
                           sproducts.add(productid);
                        }
                        else {
                           throw new Design.ParseException("Non-elemental product node");
                        }
                     }
                     {
                        // Only the last <rotation> counts, and its cewe:default attribute must
                        // hold an integer; "90" gives 90. Without a <rotation> element the
                        // orientation stays 0.
                        NodeList rotationDatas = templateData.getElementsByTagNameNS(templatePrefix, "rotation");
                        if (rotationDatas.getLength() > 0) {
                           Node jsxReference = rotationDatas.item(rotationDatas.getLength() - 1);
                           if (jsxReference.getNodeType() == Node.ELEMENT_NODE) {
                              String rotAtt = ((Element) jsxReference)
                                 .getAttributeNS(templatePrefix, "default")
                                 .trim();
                              if (!rotAtt.isEmpty()) {
                                 try {
                                    rotation = Integer.parseInt(rotAtt.trim());
                                 }
                                 catch (NumberFormatException nfe2) {
                                    throw new Design.ParseException("malformed default-rotation " + rotAtt, nfe2);
                                 }
                              }
                              else {
                                 throw new Design.ParseException("<rotation> has no default-attribute!");
                              }
                           }
                           else {
                              throw new Design.ParseException("strange rotation:" + jsxReference.getTextContent());
                           }
                        }
                     }
                     {
                        // Each of the three content-class elements must appear exactly once under
                        // the template; zero or duplicate matches fail.
                        NodeList nlist = templateData.getElementsByTagNameNS(templatePrefix, "ref_content_id");
                        if (nlist.getLength() == 1 && nlist.item(0).getNodeType() == Node.ELEMENT_NODE) {
                           clazz1 = nlist.item(0).getTextContent().trim();
                        }
                        else {
                           throw new Design.ParseException("ref_content_id not (properly) set");
                        }
                     }
                     {
                        NodeList nlist = templateData.getElementsByTagNameNS(templatePrefix, "ref_subclass1");
                        if (nlist.getLength() == 1 && nlist.item(0).getNodeType() == Node.ELEMENT_NODE) {
                           clazz2 = nlist.item(0).getTextContent().trim();
                        }
                        else {
                           throw new Design.ParseException("ref_subclass1 not (properly) set");
                        }
                     }
                     {
                        NodeList nlist = templateData.getElementsByTagNameNS(templatePrefix, "ref_subclass2");
                        if (nlist.getLength() == 1 && nlist.item(0).getNodeType() == Node.ELEMENT_NODE) {
                           clazz3 = nlist.item(0).getTextContent().trim();
                        }
                        else {
                           throw new Design.ParseException("ref_subclass2 not (properly) set");
                        }
                     }
                     {
                        // Optional: if it is absent or duplicated, the element id stays null
                        // without an error.
                        NodeList nlist = templateData.getElementsByTagNameNS(templatePrefix, "designElementId");
                        if (nlist.getLength() == 1 && nlist.item(0).getNodeType() == Node.ELEMENT_NODE) {
                           designId = nlist.item(0).getTextContent().trim();
                        }
                     }
                     // Locked unless the attribute is exactly "false", so a missing attribute
                     // means locked.
                     locked = !templateData.getAttributeNS(templatePrefix, "locked").trim().equals("false");
                     {
                        // A missing new_text means true; any value other than "false" also means
                        // true.
                        String newTextS = templateData.getAttributeNS(templatePrefix, "new_text").trim();
                        if (!newTextS.isEmpty()) {
                           newtext = !newTextS.equals("false");
                        }
                        else {
                           newtext = true;
                        }
                     }
                     {
                        // A missing new_images follows the lock flag: locked documents allow no
                        // new images by default.
                        String newImagesS = templateData.getAttributeNS(templatePrefix, "new_images").trim();
                        if (!newImagesS.isEmpty()) {
                           newimages = !newImagesS.equals("false");
                        }
                        else {
                           newimages = !locked;
                        }
                     }
                     {
                        // Unlike width and height, this parse is outside any catch, so a malformed
                        // value surfaces as NumberFormatException.
                        String dpiInfoStr = templateData.getAttributeNS(templatePrefix, "svg_dpi").trim();
                        if (!dpiInfoStr.isEmpty()) {
                           dpiInfo = Float.parseFloat(dpiInfoStr);
                        }
                     }
                  }
                  else {
                     Log.e(getClass(), "Found no or non-elemental template-data. This is unsupported,");
                     throw new Design.ParseException("No template-data -> unknown format?");
                  }
               }
               else {
                  Log.e(getClass(), "Metadata ain't an element. This seems serious!");
                  throw new Design.ParseException("Found non-elemental metadata");
               }
            }
            else {
               // Only logs here, but the content classes then stay null, so the check below fails
               // the parse anyway.
               Log.d(getClass(), "No metadata in svg! What are you parsing?");
            }
         }
      }
      if (clazz1 == null || clazz2 == null || clazz3 == null) {
         throw new Design.ParseException("No content-classes were given!");
      }
      // Commits everything as one step under the object's monitor; applyToGroup takes the same
      // monitor and so sees either the old or the new complete set.
      synchronized (this) {
         mLayers = parentlayers.toArray(new Layer[parentlayers.size()]);
         mWidth = width != null ? width : Float.NaN;
         mHeight = height != null ? height : Float.NaN;
         mPreserveAspectRatio = parsedAspectRatio;
         mSupportedProducts = sproducts.toArray(new String[sproducts.size()]);
         mDefaultOrientation = rotation;
         mContentId = clazz1;
         mSubclass1 = clazz2;
         mSubclass2 = clazz3;
         mElementId = designId;
         mDPI = dpiInfo != null ? dpiInfo : -1;
         mLocked = locked;
         mNewImages = newimages;
         mNewText = newtext;
      }
   }

   /**
    * A new array on each call, ordered content id, subclass1, subclass2; each entry is null before
    * a successful parse.
    */
   @Override public String[] getContentClasses()
   {
      return new String[]{mContentId, mSubclass1, mSubclass2};
   }

   /**
    * Protected hook: the layer gets this document as its parent before it parses its own subtree.
    */
   protected Layer parseLayer(Element aRoot) throws Design.ParseException
   {
      Layer result = new Layer(this);
      result.parseXML(aRoot);
      return result;
   }

   @Override
   public synchronized List<Area> applyToGroup(ProjectDocument aProjectDocument, Group aGroup, List<Id> aFileIdentifiers, DataSource dataSource)
      throws Design.ApplicationException, Design.ParseException
   {
      // The scale operation picks how the SVG is fitted; the gravity set places it within the
      // plane.
      Pair<Scale.ScaleOperation, EnumSet<Gravity>> translatePreserveAspectRatio = SVGUtils.translatePreserveAspectRatio(
         mPreserveAspectRatio);
      // The target rectangle is the group's single-page bleed plane.
      RectF planeBounds = aProjectDocument.getPlaneBounds(aGroup.getId(), PlaneType.SinglePageBleed);
      Matrix3f baseTransform = new Matrix3f();
      Scale scale;
      {
         // Both fit modes fall through to SCALE_FIT_OUTSIDE (the default case is empty); every
         // other operation keeps SCALE_STRETCH.
         Scale.ScaleOperation sc = Scale.ScaleOperation.SCALE_STRETCH;
         switch (translatePreserveAspectRatio.getFirst()) {
            case SCALE_FIT_INSIDE:
            case SCALE_FIT_OUTSIDE:
               sc = Scale.ScaleOperation.SCALE_FIT_OUTSIDE;
            default:
         }
         scale = new Scale(sc, planeBounds.width(), planeBounds.height(), true);
      }
      IMatrix baseMatrix = SkiaGraphics.getInstance().createMatrix();
      {
         RectF inputDest = new RectF();
         // Both sizes are truncated to int, so 100.7 becomes 100; an SVG without width and height
         // gives NaN, which casts to 0.
         Dimension inputSize = new Dimension((int) planeBounds.width(), (int) planeBounds.height());
         scale.applicationMatrix(baseMatrix,
                                 inputDest,
                                 new Dimension((int) mWidth, (int) mHeight),
                                 translatePreserveAspectRatio.getSecond(),
                                 inputSize,
                                 EnumSet.of(Gravity.CENTER_HORIZONTAL, Gravity.CENTER_VERTICAL));
         // Copies the nine values of the graphics matrix into the Matrix3f passed on to the
         // layers.
         float[] v = new float[9];
         baseMatrix.getValues(v);
         baseTransform.setValues(v);
      }
      // Scaling happens in plane-local space; this shift then moves it to the plane's position,
      // e.g. a plane at left 10, top 20 moves every point by (10, 20).
      baseTransform.postTranslate(planeBounds.left, planeBounds.top);
      ArrayList<Area> areas = new ArrayList<>(64);
      // Holds the group's monitor while every layer adds its areas in layer order.
      synchronized (aGroup) {
         try {
            for (Layer layer : mLayers) {
               final List<Area> addedAreas = layer.addAreas(baseTransform,
                                                            aProjectDocument,
                                                            aGroup,
                                                            aFileIdentifiers,
                                                            dataSource);
               areas.addAll(addedAreas);
            }
         }
         catch (Throwable e) {
            // roll back the areas added so far
            for (Area a : areas) {
               // Each area is removed while holding the monitor of its own parent group, which may
               // differ from aGroup; the original Throwable is then rethrown.
               synchronized (a.getParentGroup()) {
                  aProjectDocument.removeArea(a.getId());
               }
            }
            throw e;
         }
         return areas;
      }
   }

   /**
    * Returns the array stored by parseXML itself; null before parsing.
    */
   @Override public String[] getSupportedProducts()
   {
      return mSupportedProducts;
   }

   @Override
   public int getDefaultOrientation()
   {
      return mDefaultOrientation;
   }

   @Override
   public String[] getRequiredFonts()
   {
      // Walks every layer's elements in order and collects the font of each Text element; null
      // fonts are skipped and duplicates are kept.
      ArrayList<String> result = new ArrayList<>(16);
      for (Layer l : mLayers) {
         for (DesignElement e : l.getElements()) {
            if (e instanceof Text) {
               String requiredFont = ((Text) e).getFont();
               if (requiredFont != null) {
                  result.add(requiredFont);
               }
            }
         }
      }
      return result.toArray(new String[result.size()]);
   }

   /**
    * Outside strict mode every tag is ignored; in strict mode only <path> and <g> are rejected,
    * and all other tags are still ignored.
    */
   public static void handleUnknownElement(Element aNode) throws Design.ParseException
   {
      if ("path".equals(aNode.getTagName()) && Design.isStrictParsing()) {
         throw new Design.ParseException("<path>-elements are not supported");
      }
      if ("g".equals(aNode.getTagName()) && Design.isStrictParsing()) {
         throw new Design.ParseException("<g>-elements not supported in this context");
      }
   }

   /**
    * In strict mode the given exception is rethrown; otherwise it is dropped and the caller goes
    * on with whatever it has parsed so far. The type parameter lets callers declare the exact
    * exception type.
    */
   public static <T extends Design.DesignException> void handleParseException(T e) throws T
   {
      if (Design.isStrictParsing()) {
         throw e;
      }
   }

   @Override
   public float getDPI()
   {
      return mDPI;
   }

   /**
    * A later parseXML overwrites this value with the template's designElementId, or with null.
    */
   @Override
   public void setDesignElementId(String aDesignElement)
   {
      mElementId = aDesignElement;
   }

   @Override
   public String getDesignElementId()
   {
      return mElementId;
   }

   @Override
   public boolean isLocked()
   {
      return mLocked;
   }

   @Override
   public boolean allowsNewImages()
   {
      return mNewImages;
   }

   @Override
   public boolean allowsNewText()
   {
      return mNewText;
   }
}
