/*
 * Keeps one project's lock while uploading and gives readers an unlocked view of it. setProject
 * stores the locked project and builds a copy with lock hint and lock id cleared. getProject for
 * that id returns the copy, while forceLock and both upload overloads use the stored locked
 * instance for any project with a matching id. deleteLock does nothing, so the lock stays until
 * unlockForDownloads calls the parent's deleteLock. getFiles reports an empty list for every
 * project.
 */
package de.brilaro.cewe.cmp2.compat;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.cmp2.projects.files.CMPFile;
import de.brilaro.httpclient.HTTPBody;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import std.None;
import std.Result;
import std.datasource.DSErr;

public class UploadOnlySession extends CompatSession {
   /**
    * The project as set, lock data included; other projects are matched against it by id.
    */
   CMPProject mProject;
   /**
    * Lock-free copy of mProject, null whenever mProject is null.
    */
   CMPProject mUnlockedProject;

   public UploadOnlySession(API api) {
      super(api);
   }

   public CMPProject getProject() {
      return mProject;
   }

   public void setProject(CMPProject project) {
      mProject = project;
      if (mProject != null) {
         mUnlockedProject = new CMPProject(mProject.getJson());
         mUnlockedProject.setLockHint(null);
         mUnlockedProject.setLockId(null);
      } else {
         mUnlockedProject = null;
      }
   }

   @Override
   public Result<CMPProject, DSErr> forceLock(CMPProject project) {
      // Never asks the server for a lock. For the current project it returns the stored instance,
      // and any other project is returned as given.
      if (mProject != null && mProject.getId().equals(project.getId())) {
         return Result.ok(mProject);
      }
      return Result.ok(project);
   }

   @Override
   public Result<None, DSErr> deleteLock(CMPProject project) {
      // the lock is kept; unlockForDownloads releases it
      return Result.none();
   }

   @Override
   public Result<CMPProject, DSErr> getProject(String id) {
      if (mProject != null && mProject.getId().equals(id)) {
         // Readers get the copy without lock hint or lock id, not the locked instance.
         return Result.ok(mUnlockedProject);
      }
      return super.getProject(id);
   }

   public Result<None, DSErr> unlockForDownloads(CMPProject project) {
      return super.deleteLock(project);
   }

   @Override
   public Result<List<CMPFile>, DSErr> getFiles(CMPProject project) {
      // An empty list regardless of the project, so callers see no existing files.
      return Result.ok(new ArrayList<>());
   }

   @Override
   public <R> Result<CMPFile, DSErr> upload(CMPProject project, String title, HTTPBody.MultipartStreamProducer<R> body, long length, @Nullable String md5) {
      CMPProject p;
      // Uploads for the current project use the stored instance that carries the lock, not a
      // caller's copy such as the unlocked one from getProject.
      if (mProject != null && mProject.getId().equals(project.getId())) {
         p = mProject;
      } else {
         p = project;
      }
      return super.upload(p, title, body, length, md5);
   }

   @Override
   public <R> Result<CMPFile, DSErr> upload(CMPProject project, String title, String role, String mimetype, String mediaID, HTTPBody.MultipartStreamProducer<R> body, long length, @Nullable String md5) {
      CMPProject p;
      if (mProject != null && mProject.getId().equals(project.getId())) {
         p = mProject;
      } else {
         p = project;
      }
      return super.upload(p, title, role, mimetype, mediaID, body, length, md5);
   }


}
