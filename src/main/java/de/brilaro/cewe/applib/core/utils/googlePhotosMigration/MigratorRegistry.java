/*
 * Holds one shared list of project-class-to-migrator entries and looks migrators up by project
 * class.
 */
package de.brilaro.cewe.applib.core.utils.googlePhotosMigration;

import java.util.ArrayList;

public class MigratorRegistry {
   private static MigratorRegistry migratorRegistry = new MigratorRegistry();

   public static synchronized MigratorRegistry migratorRegistry() {
      return migratorRegistry;
   }

   ArrayList<Entry> migrators = new ArrayList<>();

   public void addMigrator(Class clca, GooglePhotosMigration.ProjectMigrator migrator) {
      migrators.add(new Entry(clca, migrator));
   }

   /**
    * Returns the first entry whose class is the queried class or a supertype of it, so
    * registration order decides between overlapping entries; null when none matches.
    */
   public GooglePhotosMigration.ProjectMigrator getMigrator(Class clca) {
      for (Entry entry : migrators) {
         if (entry.clas.isAssignableFrom(clca)) {
            return entry.migrator;
         }
      }
      return null;
   }

   static class Entry {

      public Entry(Class clas, GooglePhotosMigration.ProjectMigrator migrator) {
         this.clas = clas;
         this.migrator = migrator;
      }

      Class clas;
      GooglePhotosMigration.ProjectMigrator migrator;
   }

}
