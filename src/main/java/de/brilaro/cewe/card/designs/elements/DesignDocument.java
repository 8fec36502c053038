package de.brilaro.cewe.card.designs.elements;

import de.brilaro.cewe.card.designs.Design;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

import java.util.List;

import org.w3c.dom.Element;

import std.datasource.DSHandle;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Contract for one parsed design document: its layers, template metadata, product and font
 * requirements, and how it is applied to a group of a project document.
 */
public interface DesignDocument
{
   /**
    * Returns the currently known dpi (or -1 if no dpi is annotated).<br>
    * dpi are the respective output dpi.
    *
    * @return The current dpi
    */
   float getDPI();

   /** Sets the identifier for the design element. */
   void setDesignElementId(String aDesignElement);

   /** Identifier for the design element. */
   String getDesignElementId();

   /** Indicates whether this is a locked document or not. */
   boolean isLocked();

   /**
    * Indicates whether new images may be added to this document or not – unless specified otherwise this will be
    * false, if {@link #isLocked()} is true.
    */
   boolean allowsNewImages();

   /** Indicates whether new text may be added to this document or not. */
   boolean allowsNewText();

   /**
    * Returns the id for a new reference to some sort of file, relative to the design's source-folder.
    *
    * @return The file-id if file-id is valid, else throws an exception
    */
   Id makeFileReference(Path aPathToFile) throws Exception;

   /** Returns the reference to the current design's source-folder. */
   DSHandle getDesignSource();

   /**
    * Returns the parent design this document is defined in.
    *
    * @return The parent
    */
   Design getDesign();

   /**
    * Returns the layers of the given design in the order they are defined.
    *
    * @return All defined layers
    */
   DesignLayer[] getLayers();

   /**
    * Parses the root element of the design document.
    *
    * @param aRoot
    *       The xml-Element to parse
    * @throws Design.ParseException
    *       Thrown, if parsing somehow failed
    */
   void parseXML(Element aRoot) throws Design.ParseException;

   /**
    * Returns the content classes of this document. Returned elements are as follows:<br>
    * 1: ref_content_id<br>
    * 2: ref_subclass1<br>
    * 3: ref_subclass2<br>
    *
    * @return Array of classes as described
    */
   String[] getContentClasses();

   /**
    * Applies this design to the given group of the given ProjectDocument, adding the areas of every layer.<br>
    * If an Exception is thrown, the areas already created will be removed again.
    *
    * @return The added Areas in the order of the layers
    */
   List<Area> applyToGroup(ProjectDocument aProjectDocument, Group aGroup, List<Id> aFileIdentifiers, DataSource dataSource)
      throws Design.ApplicationException, Design.ParseException;

   /**
    * Returns the 'uninterpreted' product ids this design should fit to.
    *
    * @return The products this design is defined for
    */
   String[] getSupportedProducts();

   /**
    * Returns the default orientation for this design. If no orientation is given, 0 will be returned.
    *
    * @return The default orientation
    */
   int getDefaultOrientation();

   /** Returns the fonts the design requires. */
   String[] getRequiredFonts();
}
