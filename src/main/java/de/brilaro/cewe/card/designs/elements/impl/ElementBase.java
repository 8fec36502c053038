/*
 * Shared base for design elements: parses an element's position, size and optional lock flag from
 * SVG attributes, then writes them, transformed, onto a project area together with restriction
 * markers. parseXML must fill mRect before setAreaProperties runs. An element's own lock flag wins
 * over its document's, and the layer type adds more restrictions.
 */
package de.brilaro.cewe.card.designs.elements.impl;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.card.designs.Design;
import de.brilaro.cewe.card.designs.elements.DesignDocument;
import de.brilaro.cewe.card.designs.elements.DesignElement;
import de.brilaro.cewe.card.designs.elements.DesignLayer;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.core.lang.Pair;
import de.brilaro.core.math.Matrix3f;

import org.w3c.dom.Element;

public abstract class ElementBase extends SVGBaseElement implements DesignElement
{
   protected Layer    mParentLayer;
   protected RectF    mRect;
   /**
    * Null means the element has no cewe:locked attribute of its own, so the document's flag
    * applies.
    */
   protected Boolean  mLocked;


   public ElementBase(Layer aParent)
   {
      mParentLayer = aParent;
   }

   @Override
   public DesignLayer getParentLayer()
   {
      return mParentLayer;
   }

   @Override
   public DesignDocument getParentDocument()
   {
      return mParentLayer.getParentDocument();
   }

   @Override
   public void parseXML(Element aRoot) throws Design.ParseException
   {
      String prefix = aRoot.getOwnerDocument().lookupNamespaceURI("cewe");

      // These locals shadow the fields; they are committed only after parsing, inside the
      // synchronized block.
      RectF mRect = new RectF();
      Boolean mLocked = null;
      try {
         // x and y are required: a missing attribute is an empty string and fails with
         // NumberFormatException.
         mRect.left = Float.parseFloat(aRoot.getAttribute("x"));
         mRect.top = Float.parseFloat(aRoot.getAttribute("y"));
         // The plain width attribute wins; cewe:width is read only when it is missing or empty.
         // Height works the same way.
         String width = aRoot.getAttribute("width");
         if (width.isEmpty()) {
            width = aRoot.getAttributeNS(prefix, "width");
         }
         String height = aRoot.getAttribute("height");
         if (height.isEmpty()) {
            height = aRoot.getAttributeNS(prefix, "height");
         }
         {
            // Absent keeps null; "false" gives false; any other value gives true.
            String lockedStr = aRoot.getAttributeNS(prefix, "locked");
            if (!lockedStr.isEmpty()) {
               mLocked = !lockedStr.equals("false");
            }

         }

         // Edges are stored, not sizes: x=10 with width=50 gives right=60.
         mRect.right = mRect.left + Float.parseFloat(width);
         mRect.bottom = mRect.top + Float.parseFloat(height);
      }
      catch (NumberFormatException nfe) {
         // Outside strict mode the error is dropped and a partly filled rectangle is committed
         // below.
         Document.handleParseException(new Design.ParseException(nfe));
      }
      synchronized (this) {
         super.parseXML(aRoot);
         this.mRect = mRect;
         this.mLocked = mLocked;
      }
   }

   /** Adds the basic area-traits (position, rotation, restrictions) to the given area. */
   void setAreaProperties(Matrix3f aParentTransform, Area aArea)
   {
      // convertTransform yields the transformed rectangle and a rotation; the rotation is
      // truncated to int, so 45.9 becomes 45.
      Pair<RectF, Float> converted = convertTransform(aParentTransform, mRect);
      aArea.setLeft(converted.getFirst().left);
      aArea.setTop(converted.getFirst().top);
      aArea.setWidth(converted.getFirst().width());
      aArea.setHeight(converted.getFirst().height());
      aArea.setRotation(converted.getSecond().intValue());


      Markers.MarkerSet<Markers.AreaRestrictionFlag> restrictions = aArea.getMarkerHelper().getRestrictions();

      // the element's own locked flag takes precedence over the document's
      {
         boolean locked = mParentLayer.getParentDocument().isLocked();
         if (mLocked != null) {
            locked = mLocked;
         }

         // A locked area gets its position, size, z-order, rotation and removal fixed.
         if (locked) {
            restrictions.put(Markers.AreaRestrictionFlag.FIXED_TOP_LEFT);
            restrictions.put(Markers.AreaRestrictionFlag.FIXED_WIDTH_HEIGHT);
            restrictions.put(Markers.AreaRestrictionFlag.FIXED_Z);
            restrictions.put(Markers.AreaRestrictionFlag.FIXED_ROTATION);
            restrictions.put(Markers.AreaRestrictionFlag.FIXED_REMOVAL_AREA);
         }
      }
      // Reference layers also fix content removal, whether or not the element is locked; other
      // layer types add nothing here.
      switch (mParentLayer.getLayerType()) {
         case REFERENCE:
            restrictions.put(Markers.AreaRestrictionFlag.FIXED_REMOVAL_CONTENT);
            break;
      }

   }
}
