/*
 * Walks a workspace's project index to find projects whose images still use the "picasa" data
 * source. Each entry is filtered by its migrated marker and project type, then loaded and checked;
 * when the scan is not stopping early, projects found clean are marked so later scans skip them.
 */
package de.brilaro.cewe.applib.core.utils.googlePhotosMigration;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTPicasaUrisMigrated;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.projectmanager.meta.DTProjectType;

import java.util.List;

import std.annotations.NotInMain;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

public class UtilWorkspaceMigration {
   @NotInMain
   static public boolean scanForProjectsWithPicasaIds(final CWWorkspace wpm, boolean stopWhenFound,
                                                          List<Id> total)
         throws Exception {

      try {
         DataSource index = wpm.getIndex().get();

         List<DTO> list = DS.list(index, Id.createEmpty(index.getId())).get();
         boolean ret = false;
         for (DTO item : list) {
            try {
               // these exist already, we don't need to process them further ..
               long v = item.get(DTPicasaUrisMigrated.class, 0L);
               if (v > 0L) {
                  continue;
               }


               String type = item.get(DTProjectType.class).get();

               Class aClass = wpm.getProjectModelKinds().get(type);
               // Types with no known model class, or one that cannot be migrated, are skipped
               // without loading.
               if (aClass == null || !GooglePhotosMigration.canMigrateProjectType(aClass)) {
                  continue;
               }

               CWProject load;
               try {
                  load = wpm.load(item.get(DTId.class).get().getLastSegment()).get();
               } catch (Throwable t) {
                  // projects that cannot be loaded are skipped
                  continue;
               }

               if (GooglePhotosMigration.projectNeedsMigration(load, total)) {
                  // With stopWhenFound the first hit ends the scan and nothing is written;
                  // otherwise it continues so total can collect images from every project.
                  if (stopWhenFound) {
                     return true;
                  }
                  ret = true;
                  // project needs migration ....
               }

               else if (!stopWhenFound) {
                  load.getData().execute(DataSource.IsolationLevel.Default,
                                         tran -> DTPicasaUrisMigrated.write(tran, new DTPicasaUrisMigrated()));
               }
            } catch (Throwable t) {
               // A failure on one entry only skips that entry; interruptions still end the scan.
               Interrupt.rethrow(t);
            }
         }
         return ret;
      }

      catch (Throwable e) {
         throw new Exception(e);
      }
   }

}
