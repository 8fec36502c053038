/*
 * Base for migration processors that read legacy project XML. It keeps the resources object, binds
 * a project XML file to LegacyPhotoProject through the reflection unmarshaller, derives a property
 * map from that object and finds child paths by file extension. LegacyPhotoProject,
 * LegacyPropertiesCalendar and LegacyCalendarBackground are the bound types: annotations name
 * their XML elements and attributes. The project nests a calendar holder, which nests a
 * background, and each level carries its own Properties. Subclasses parse a project with
 * parseLegacyProjectXML before reading its getters or building properties from it.
 */
package de.brilaro.cewe.ppm.migration.mcf47;

import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.collections.Maps;
import de.brilaro.projectmanager.ProjectProcessor;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Path;

/**
 * Contains common migration helper stuff
 */
public abstract class ProjectProcessorLegacy implements ProjectProcessor<None> {

   /**
    * Named after the concrete subclass, because getClass is used instead of a class literal.
    */
   protected Logger mLogger = LoggerFactory.getLogger(getClass());
   private CWResources mResources;

   public ProjectProcessorLegacy(CWResources resources) {
      mResources = resources;
   }

   /**
    * Reads the file at path within tx and binds its root element to LegacyPhotoProject. Any
    * exception while loading or binding is rethrown as an IOException that carries the cause.
    */
   protected LegacyPhotoProject parseLegacyProjectXML(DataSourceTransaction tx, Path path) throws IOException {
      return UtilCheck.unwrap(DS.read(tx, path, is -> {
         try {
            Document doc = XMLHelper.load(is);
            XMLUnmarshaller unm = new XMLUnmarshaller();
            return Result.ok(unm.unmarshal(doc.getDocumentElement(), LegacyPhotoProject.class));
         } catch (Exception e) {
            throw new IOException(e);
         }


      }));
   }


   /**
    * Puts title, creation time and last-save time under the project's property keys, with times as
    * epoch milliseconds in decimal, so a Date at 1000 ms gives "1000". Both dates must be set,
    * because getTime is called on them directly.
    */
   protected Map<String, String> getProperties(LegacyPhotoProject project) {
      return Maps.mapOf(
            LegacyPhotoProject.PROPERTY_TITLE, project.getTitle(),
            LegacyPhotoProject.CREATED_AT, project.getCreatedAt().getTime() + "",
            LegacyPhotoProject.LASTUPDATED_AT, project.getLastSaved().getTime() + ""

      );
   }


   /**
    * Returns the resources handed to the constructor; the private field is assigned nowhere else
    * in the class.
    */
   public CWResources getCWResources() {
      return mResources;
   }

   /**
    * Returns the first listed child whose name, lowercased with the US locale, ends with ext. It
    * returns null when p is null, listing fails or nothing matches. ext itself is not lowercased,
    * so it must be passed in lower case: ".xml" matches SUMMARY.XML, but ".XML" matches nothing.
    */
   @Nullable
   protected Path getFirstChildEndsWith(DataSourceTransaction tx, @Nullable final Path p, String ext) {
      if (p == null) {
         return null;
      }

      Result<List<DTO>, DSErr> lsResult = DS.list(tx, p);

      if (!lsResult.hasErr()) {
         for (DTO d : lsResult.get()) {
            // Children without a path entry are skipped instead of ending the search.
            Path childPath = d.get(DTPath.class, null);
            if (childPath == null) {
               continue;
            }

            if (childPath.getName().toLowerCase(Locale.US).endsWith(ext)) {
               return childPath;
            }
         }
      }
      return null;
   }


   /**
    * Mirrors the root project element of a legacy project file. mProjectFolder and revisions carry
    * no XML annotation and are transient, so they are excluded from Java serialization.
    */
   @Root(name = "project")
   public static class LegacyPhotoProject implements Serializable {


      /**
       * Keys for property maps, as used by getProperties.
       */
      public static final String CREATED_AT = "CREATED_AT";
      public static final String LASTUPDATED_AT = "LASTUPDATED_AT";
      public static final String PROPERTY_TITLE = "TITLE";
      @Deprecated
      public static final String ARTICLE_ID = "ARTICLE_ID";
      public static final String PROJECTMANAGER_ID = "PROJECTMANAGER_ID";
      public static final String PROJECT_ID = "PROJECT_ID";
      public static final String COMMIT_ID = "COMMIT_ID";
      @Deprecated
      public static final String NR_OF_ARTICLES = "NR_OF_ARTICLES";
      public static final String VERSION = "VERSION";
      public static final String SUMMARY_XML = "summary.xml";
      public static final int PROJECT_TYPE_PHOTOBOOK = 1;
      public static final int PROJECT_TYPE_CARD = 2;
      public static final int PROJECT_TYPE_PHOTOS_XTCI = 3;
      public static final int PROJECT_TYPE_PHOTOS_OMS = 4;
      public static final int PROJECT_TYPE_CALENDAR = 5;

      /**
       * MCF
       */
      public static final int SERIALIZATION_TYPE_MCF = 0;

      @Attribute(datePattern = "yyyy.MM.dd-HH:mm:ss")
      Date createdAt;

      @Attribute
      String id;

      @Attribute(datePattern = "yyyy.MM.dd-HH:mm:ss")
      Date lastSaved;

      /**
       * Derived from id on demand by getProjectFolder and excluded from serialization.
       */
      private transient File mProjectFolder;

      @Attribute
      String productFile;

      @Attribute
      int projectType;

      /**
       * Top-level Properties of the project; the calendar holder and its background each carry
       * their own.
       */
      @Element
      Properties properties;

      @Element(name = "properties_calendar")
      LegacyPropertiesCalendar propertiesCalendar;

      transient int revisions;

      @Attribute
      int serializationType;
      @Attribute
      String title;

      public String getTitle() {
         return title;
      }

      public void setTitle(String title) {
         this.title = title;
      }

      public String getId() {
         return id;
      }

      public LegacyPropertiesCalendar getPropertiesCalendar() {
         return propertiesCalendar;
      }

      public void setPropertiesCalendar(LegacyPropertiesCalendar propertiesCalendar) {
         this.propertiesCalendar = propertiesCalendar;
      }

      public Properties getProperties() {
         return properties;
      }

      public void setProperties(Properties properties) {
         this.properties = properties;
      }

      public String getProductFile() {
         return productFile;
      }


      public int getSerializationType() {
         return serializationType;
      }

      public Date getCreatedAt() {
         return createdAt;
      }

      public Date getLastSaved() {
         return lastSaved;
      }

      /**
       * Creates a File from id on the first call and caches it, so id is treated as a path
       * relative to the working directory. A null id makes the File constructor throw a
       * NullPointerException.
       */
      public File getProjectFolder() {
         if (mProjectFolder == null) {
            mProjectFolder = new File(id);
         }
         return mProjectFolder;
      }

      /**
       * Combines the same annotated fields that equals compares, using the 31-multiplier scheme,
       * so equal projects hash equally; mProjectFolder and revisions are left out of both.
       */
      @Override
      public int hashCode() {
         final int prime = 31;
         int result = 1;
         result = prime * result + ((createdAt == null) ? 0 : createdAt.hashCode());
         result = prime * result + ((id == null) ? 0 : id.hashCode());
         result = prime * result + ((lastSaved == null) ? 0 : lastSaved.hashCode());
         result = prime * result + ((productFile == null) ? 0 : productFile.hashCode());
         result = prime * result + projectType;
         result = prime * result + ((properties == null) ? 0 : properties.hashCode());
         result = prime * result + ((propertiesCalendar == null) ? 0 : propertiesCalendar.hashCode());
         result = prime * result + serializationType;
         result = prime * result + ((title == null) ? 0 : title.hashCode());
         return result;
      }

      /**
       * Requires exactly the same class, so an instance of a subclass never equals a
       * LegacyPhotoProject. For each field, two nulls count as equal.
       */
      @Override
      public boolean equals(Object obj) {
         if (this == obj) {
            return true;
         }
         if (obj == null) {
            return false;
         }
         if (getClass() != obj.getClass()) {
            return false;
         }
         LegacyPhotoProject other = (LegacyPhotoProject) obj;
         if (createdAt == null) {
            if (other.createdAt != null) {
               return false;
            }
         } else if (!createdAt.equals(other.createdAt)) {
            return false;
         }
         if (id == null) {
            if (other.id != null) {
               return false;
            }
         } else if (!id.equals(other.id)) {
            return false;
         }
         if (lastSaved == null) {
            if (other.lastSaved != null) {
               return false;
            }
         } else if (!lastSaved.equals(other.lastSaved)) {
            return false;
         }
         if (productFile == null) {
            if (other.productFile != null) {
               return false;
            }
         } else if (!productFile.equals(other.productFile)) {
            return false;
         }
         if (projectType != other.projectType) {
            return false;
         }
         if (properties == null) {
            if (other.properties != null) {
               return false;
            }
         } else if (!properties.equals(other.properties)) {
            return false;
         }
         if (propertiesCalendar == null) {
            if (other.propertiesCalendar != null) {
               return false;
            }
         } else if (!propertiesCalendar.equals(other.propertiesCalendar)) {
            return false;
         }
         if (serializationType != other.serializationType) {
            return false;
         }
         if (title == null) {
            if (other.title != null) {
               return false;
            }
         } else if (!title.equals(other.title)) {
            return false;
         }
         return true;
      }

      public int getProjectType() {
         return projectType;
      }

      public int getRevisions() {
         return revisions;
      }

   }

   /**
    * Bound to properties_calendar: a calendar background plus its own Properties.
    */
   @Root(name = "properties_calendar")
   public static class LegacyPropertiesCalendar implements Serializable {

      @Element(name = "calendar_background")
      LegacyCalendarBackground calendarBackground;

      @Element
      Properties properties;

      public Properties getProperties() {
         return properties;
      }

      public void setProperties(Properties properties) {
         this.properties = properties;
      }

      public LegacyCalendarBackground getCalendarBackground() {
         return calendarBackground;
      }

      public void setCalendarBackground(LegacyCalendarBackground calendarBackground) {
         this.calendarBackground = calendarBackground;
      }

      /**
       * Uses the same two fields as equals, so equal instances hash equally.
       */
      @Override
      public int hashCode() {
         final int prime = 31;
         int result = 1;
         result = prime * result + ((calendarBackground == null) ? 0 : calendarBackground.hashCode());
         result = prime * result + ((properties == null) ? 0 : properties.hashCode());
         return result;
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj) {
            return true;
         }
         if (obj == null) {
            return false;
         }
         if (getClass() != obj.getClass()) {
            return false;
         }
         LegacyPropertiesCalendar other = (LegacyPropertiesCalendar) obj;
         if (calendarBackground == null) {
            if (other.calendarBackground != null) {
               return false;
            }
         } else if (!calendarBackground.equals(other.calendarBackground)) {
            return false;
         }
         if (properties == null) {
            if (other.properties != null) {
               return false;
            }
         } else if (!properties.equals(other.properties)) {
            return false;
         }
         return true;
      }

   }

   /**
    * Innermost bound element, holding only Properties; its equality and hash depend on that field
    * alone.
    */
   @Root(name = "calendar_background")
   public static class LegacyCalendarBackground implements Serializable {

      @Element
      Properties properties;

      public Properties getProperties() {
         return properties;
      }

      public void setProperties(Properties properties) {
         this.properties = properties;
      }

      @Override
      public int hashCode() {
         final int prime = 31;
         int result = 1;
         result = prime * result + ((properties == null) ? 0 : properties.hashCode());
         return result;
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj) {
            return true;
         }
         if (obj == null) {
            return false;
         }
         if (getClass() != obj.getClass()) {
            return false;
         }
         LegacyCalendarBackground other = (LegacyCalendarBackground) obj;
         if (properties == null) {
            if (other.properties != null) {
               return false;
            }
         } else if (!properties.equals(other.properties)) {
            return false;
         }
         return true;
      }

   }


}
