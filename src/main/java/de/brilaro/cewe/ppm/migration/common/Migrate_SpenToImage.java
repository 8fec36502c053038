/*
 * Retypes every area whose type is ImageSamsung to Image in the project document, and saves only
 * when at least one area changed. A missing document or no matching areas leaves the transaction
 * untouched.
 */
package de.brilaro.cewe.ppm.migration.common;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.internal.XMLDoc;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.projectmanager.ProjectProcessor;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

/**
 * Turns Samsung image areas into plain image areas.
 */
public class Migrate_SpenToImage implements ProjectProcessor<None> {
   private final CWProject<?> mProjectManager;

   public Migrate_SpenToImage(CWProject<?> projectManager) {
      mProjectManager = projectManager;
   }



   @Override
   public Result<None, DSErr> apply(DataSourceTransaction tx) {

      XMLDoc doc = XMLDoc.parse(tx);
      if (doc == null) {
         return Result.none();
      }
      boolean dirty = false;

      //Retype the samsung areas
      for(XMLElement e:doc.match("//area[@type='ImageSamsung']")) {
         e.setAttribute("type","Image");
         dirty = true;
      }

      if (dirty) {
         // The save result is returned as is, so a failed save reaches the caller.
         return doc.save(tx);
      } else {
         return Result.none();
      }
   }

   @Override
   public JSONObject describe() {
      return new JSONObject();
   }
}
