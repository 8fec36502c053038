package de.brilaro.cewe.card.designs.elements;

import de.brilaro.cewe.card.designs.Design;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.math.Matrix3f;

import java.util.List;

import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

/**
 * A group of design elements; its type decides the restrictions put on the areas made from its
 * elements.
 */
public interface DesignLayer
{
   /**
    * REFERENCE layers make areas whose content may not be removed; ElementBase adds no extra
    * restriction for the other types.
    */
   enum LayerType {
      RENDER,
      REFERENCE,
      TRANSFER;
   }

   /**
    * Returns the layers SVG-Type.
    *
    * @return The type
    */
   LayerType getLayerType();

   /**
    * Returns the elements of this layer in the order they appear.
    *
    * @return All elements defined
    */
   DesignElement[] getElements();

   /**
    * Returns the parent document.
    *
    * @return The parent document
    */
   DesignDocument getParentDocument();

   /**
    * Adds this layer and its elements as areas in the given ProjectDocument.<br>
    * May add multiple areas to the designated group.
    */
   List<Area> addAreas(Matrix3f aTransform, ProjectDocument aProjectDocument, Group aGroup, List<Id> aIdentifiers,
                       DataSource dataSource) throws Design.ApplicationException, Design.ParseException;
}
