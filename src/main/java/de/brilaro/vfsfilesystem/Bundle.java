/*
 * Holds fixed bundle metadata (manifest-style properties, a version change log and licence
 * entries), built once in the static initializer and handed out as read-only collections. Licences
 * are first collected as License objects and then flattened by convert into one string map per
 * licence, so callers never see the License type.
 */
package de.brilaro.vfsfilesystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Bundle
{

   /**
    * Immutable licence record. It exists only so the static initializer can collect entries before
    * they are turned into maps.
    */
   private static final class License
   {
      private final String name;
      private final String description;
      private final String type;
      private final String link;
      private final String fullLicense;
      private final String author;
      private License( String cname, String cdescription, String ctype, String clink, String cfullLicense, String cauthor)
      {
         super( );
         this.name = cname;
         this.description = cdescription;
         this.type = ctype;
         this.link = clink;
         this.fullLicense = cfullLicense;
         this.author = cauthor;
      }
      public String getName( )
      {
         return name;
      }
      public String getModuleDescription( )
      {
         return description;
      }
      public String getType( )
      {
         return type;
      }
      public String getLink( )
      {
         return link;
      }
      public String getFullLicense( )
      {
         return fullLicense;
      }
      public String getAuthor( )
      {
         return author;
      }
      /**
       * The keys are fixed lower-case names, and the TreeMap keeps them sorted. The returned view
       * rejects changes, and null fields are stored as null values.
       */
      public Map<String,String> asMap()
      {
         TreeMap<String,String> out = new TreeMap<String,String>();
         out.put("name",getName( ));
         out.put("module",getModuleDescription( ));
         out.put("type",getType( ));
         out.put("link",getLink( ));
         out.put("fulllicense",getFullLicense( ));
         out.put("author",getAuthor( ));
         return Collections.unmodifiableMap( out );
      }
      
   }

   private static final Map<String,String> sProperties;
   private static final Map<String,String> sLog;
   private static final List<Map<String,String>> sLicenses;
   /**
    * Runs once when the class is loaded. Every map and list is wrapped as unmodifiable before
    * being assigned, so the static getters can hand out the same instances.
    */
   static
   {
      final TreeMap<String,String> properties = new TreeMap<String,String>();
      properties.put( "Bundle-Name", "vfsfilesystem" );
      properties.put( "Bundle-SymbolicName", "de.brilaro" );
      properties.put( "Bundle-ManifestVersion", "2" );
      properties.put( "Bundle-Description", "Provides a basic filesystem implementation " );
      properties.put( "Bundle-Version", "1.11" );
      properties.put( "Bundle-Activator", ""  );
      properties.put( "Bundle-git-commit", "7084078703d7668dcae825efb30aabee0ab32fbb" );
      properties.put( "Bundle-git-branch", "master" );
      properties.put( "Bundle-git-consistent", "false" );
      properties.put( "Bundle-git-remotetrackingbranch", "origin/master" );
      properties.put( "Bundle-git-remoteorigin", "/scm/git/projects_examplevendor" );
      properties.put( "Bundle-compile-user", "builduser" );
      properties.put( "Bundle-compile-date", "Thu May 15 12:00:00 CEST 2014" );
      
      sProperties = Collections.unmodifiableMap( properties );
      
      // Keys sort as text, so a key such as "1.10" would sort before "1.2".
      final TreeMap<String,String> changeLog = new TreeMap<String,String>();
      final List<License> licence = new ArrayList<Bundle.License>();
      changeLog.put( "1.0", "Initial version." );
      changeLog.put( "1.2", "Updated to new gradle release" );
      changeLog.put( "1.3", "Distribution for perfectly clear" );
      changeLog.put( "1.4", "fixed versions in dependencies" );
      licence.add( new License( "Example Vendor custom license", "vfsfilesystem", "bundle", "http://vendor.example", "", "Example Vendor" ) );
      
      sLog = Collections.unmodifiableMap( changeLog );
      // Must follow the licence additions, since convert copies the list at this point.
      sLicenses = convert( licence );
   }
   /**
    * Maps each licence to its asMap view in the same order. An empty list gives an empty read-only
    * list.
    */
   private static List<Map<String,String>> convert( List<License> licences )
   {
      final ArrayList<Map<String,String>> out = new ArrayList<Map<String,String>>( licences.size() );
      for(int i = 0, n = licences.size(); i < n; i++)
      {
         out.add( licences.get( i ).asMap( ) );
      }
      return Collections.unmodifiableList( out );
   }
   /**
    * Returns the same shared instance on every call. Attempts to modify it throw
    * UnsupportedOperationException.
    */
   public static Map<String,String> getProperties()
   {
      return sProperties;
   }
   public static Map<String,String> getChangeLog()
   {
      return sLog;
   }
   public static List<Map<String,String>> getLicenses()
   {
      return sLicenses;
   }



}
