/*
 * Migrates ProjectDocument models by walking every group's sorted areas and handling each
 * non-empty image area whose image comes from the "picasa" data source. needsMigration only
 * detects and collects such images; migrateProject replaces each with the id the mapper returns.
 */
package de.brilaro.cewe.applib.core.utils.googlePhotosMigration;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.googlephotosmigration.PicasaToGooglePhotosMapper;

import java.util.ArrayList;
import java.util.List;

import std.datasource.abstractions.dao.Id;

class PPMMigrator implements GooglePhotosMigration.ProjectMigrator {
   @Override
   public boolean needsMigration(CWProject _project, List<Id> photosFound) {

      // A project without a model reports nothing to migrate; migrateProject assumes the model is
      // present.
      if (!_project.getModel().isPresent()) {
         return false;
      }

      boolean ret = false;
      ProjectDocument document = (ProjectDocument) _project.getModel().get();
      for (Group group : document.getGroups()) {
         for (Area area : group.getSortedAreas()) {
            if (area.hasAbstraction(AreaImage.class)) {
               AreaImage abstraction = area.getAbstraction(AreaImage.class);
               if (abstraction.isEmpty()) {
                  continue;
               }
               if (abstraction.getImage().getDataSourceId().equals("picasa")) {
                  // A null list makes this a quick test that stops at the first "picasa" image;
                  // with a list, every such image is added and the walk runs to the end.
                  if (photosFound == null) {
                     return true;
                  }
                  photosFound.add(abstraction.getImage());
                  ret = true;
               }
            }
         }
      }
      return ret;
   }

   @Override
   public void migrateProject(PicasaToGooglePhotosMapper gphotos, CWProject _project) throws Exception {

      ProjectDocument document = (ProjectDocument) _project.getModel().get();

      ArrayList<Forked.Job> jobs = new ArrayList<>();

      for (Group group : document.getGroups()) {
         for (Area area : group.getSortedAreas()) {
            if (area.hasAbstraction(AreaImage.class)) {
               AreaImage abstraction = area.getAbstraction(AreaImage.class);
               if (abstraction.isEmpty()) {
                  continue;
               }
               if (abstraction.getImage().getDataSourceId().equals("picasa")) {

                  // One job per image; each job reads and writes only its own area's abstraction,
                  // so jobs share no state.
                  jobs.add(() -> {
                     try {
                        Id picasaId = gphotos.mapPicasaId(abstraction.getImage());

                        if (picasaId == null) {
                           // images that cannot be mapped are removed from the area
                           abstraction.setImage(null);
                        }

                        else {
                           abstraction.setImage(picasaId);
                        }
                     } catch (Throwable e1) {
                        // Every throwable, checked or not, leaves the job as a RuntimeException.
                        throw new RuntimeException(e1);
                     }
                  });
               }
            }
         }
      }
      try {
         Forked.forked(jobs, 4);
      } catch (Throwable e) {
         // Interruptions go to Interrupt.rethrow first; anything else is wrapped in an Exception
         // for the caller.
         Interrupt.rethrow(e);
         throw new Exception(e);
      }
   }

}
