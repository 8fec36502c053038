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
 * One drawable part of a design layer; each element is turned into exactly one area when a design
 * is applied.
 */
public interface DesignElement
{
   /**
    * Kind of element as parsed from the design; callers branch on it instead of checking the
    * implementing class.
    */
   enum ElementType {
      RECT, IMAGE, TEXT,
      INLINE
   }

   public ElementType getElementType();

   /**
    * Returns the element's direct ancestor layer.
    *
    * @return The parent-layer
    */
   DesignLayer getParentLayer();

   /**
    * Returns the DesignDocument this element is part of.
    *
    * @return The parent-DesignDocument
    */
   DesignDocument getParentDocument();

   /**
    * Adds this element, transformed by the given matrix, as area to the given group of the ProjectDocument.
    *
    * @return Created Area
    */
   Area addAsArea(Matrix3f aTransform, ProjectDocument aProjectDocument, Group aGroup, List<Id> aIdentifiers,
                  DataSource dataSource) throws Design.ApplicationException, Design.ParseException;
}
