/*
 * Rewrites the resource references in a project document from virtual file system URIs to data
 * source ids, renames the cached previews keyed by those URIs, and writes the document back. apply
 * parses the document and finds the document's own id through docId. It then rewrites the file,
 * uri, mask and clipartOverlay attributes, recording each old URI's hash against its new id, and
 * uses that map to rename the entries under previews. The rename step runs only when every
 * non-empty attribute parsed as a VFS URI and the transaction offers path moves; the document is
 * written in either case.
 */
package de.brilaro.cewe.ppm.migration.common;

import de.brilaro.cewe.ppm.migration.common.stubs.VFSURIStub;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.internal.XMLDoc;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.log.Log;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.projectmanager.ProjectProcessor;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathMove;

/**
 * Replaces virtual file system references in the project document by their data source equivalents
 * and renames the matching previews.
 */
public class Migrate_RewriteVirtualFileSystemToDataSource implements ProjectProcessor<None> {
   private final CWProject<?> mProjectManager;

   /**
    * Data source ids found in old ids and the ids they are mapped to; UID_CWRES appears only as a
    * target, and UID_DATA is matched as a prefix rather than exactly.
    */
   private static final String UID_ASSETS = "assets";
   private static final String UID_CMP = "cwcloud";
   private static final String UID_CWRES = "cw";
   private static final String UID_DATA = "data";
   private static final String UID_DROPBOX = "dropbox";
   private static final String UID_PRODUCTION_BACKGROUNDS = "cewe-production-backgrounds";
   private static final String UID_RAW = "cewe-raw";
   private static final String UID_SMB = "smb";

   public Migrate_RewriteVirtualFileSystemToDataSource(CWProject<?> projectManager) {
      mProjectManager = projectManager;
   }


   /**
    * Tries project.ppm and then prints.xml and returns the id of the first one that exists, or
    * null when neither does; a failed exists check counts as absent. The result decides where data
    * ids are rebased and where apply writes the document.
    */
   Id docId(DataSourceTransaction tx){

      for (Path p:new Path[]{Path.create("project.ppm"),Path.create("prints.xml")}) {
         Result<Boolean, DSErr> existss = DS.exists(tx, p);
         if(existss.isOk() && existss.get()){
            return DS.get(tx, p).get().get(DTId.class).get();
         }
      }

      return null;
   }


   @Override
   public Result<None, DSErr> apply(DataSourceTransaction tx) {
      // Maps String.hashCode of each old VFS URI to the id that replaced it, because preview names
      // carry that hash in hex.
      Map<Integer, Id> knownhashToNewIdMapping = new TreeMap<>();
      XMLDoc doc = XMLDoc.parse(tx);
      // Without a parseable document nothing is changed, previews included.
      if (doc == null) {
         return Result.none();
      }

      Id docId = docId(tx);

      // An element carrying several of these attributes is matched only once, so each of its
      // attributes is rewritten a single time.
      List<XMLElement> matches = doc.match("//*[@file or @uri or @mask or @clipartOverlay]");

      boolean canRename = true; //cleared as soon as an attribute is no VFS URI

      for (XMLElement e : matches) {

         // The attributes the elements were selected by, each rewritten where it holds an id.
         String[] stuffToTry={"file","uri","mask", "clipartOverlay"};
         for(String attrName : stuffToTry){
            String file = e.getAttribute(attrName);
            if (file == null || file.isEmpty()) {
               continue;
            }
            // Stays zero when the value does not parse as a VFS URI, and only non-zero hashes are
            // put into the map.
            int fileHash = 0;
            try {

               // Built only to check the format; a failure leaves fileHash at zero and turns off
               // the preview rename for the whole document.
               new VFSURIStub(file);
               fileHash = file.hashCode();
            } catch (Exception ignored) {
               canRename = false;
            }
            // Values that do not parse as an id keep their old text, even when they were valid VFS
            // URIs.
            Optional<Id> id = Id.parse(file);
            if (!id.isPresent()) {
               continue;
            }

            Id newId;
            switch (id.get().getDataSourceId()){

               // assets, raw and production backgrounds all move under the cw data source and keep
               // only the last segment; an assets id ending in x.png becomes the cw id with
               // segments assets and x.png.
               case UID_ASSETS:
                  newId = Id.create(UID_CWRES,UID_ASSETS,id.get().getLastSegment());
                  break;
               case UID_RAW:
                  newId = Id.create(UID_CWRES,"raw",id.get().getLastSegment());
                  break;


               case UID_PRODUCTION_BACKGROUNDS:
                  newId=Id.create(UID_CWRES,"backgrounds",id.get().getLastSegment());
                  break;

               // Cloud ids keep their data source but are reduced to Photo plus the last segment.
               case UID_CMP:
                  newId = Id.create(UID_CMP, "Photo",id.get().getLastSegment());
                  break;

               // Keeps every segment, lowercased.
               case UID_DROPBOX: {
                  String[] segments = new String[id.get().getSegmentCount()];
                  for (int i = 0; i < id.get().getSegmentCount(); i++) {
                     segments[i] = id.get().getSegment(i).toLowerCase();
                  }
                  newId = Id.create(UID_DROPBOX, segments);
                  break;
               }

               // Copies the segments from index 1 onward into the same positions of an array sized
               // for all segments.
               case UID_SMB: {
                  String[] segments = new String[id.get().getSegmentCount()];
                  for (int i = 1; i < id.get().getSegmentCount(); i++) {
                     segments[i] = id.get().getSegment(i);
                  }
                  newId = Id.create(UID_SMB, segments);
                  break;
               }

               default:
                  // Any data source id that starts with data is moved onto the document's own data
                  // source, keeping the old id's path.
                  if (id.get().getDataSourceId().startsWith(UID_DATA)) {
                     newId = Id.create(docId.getDataSourceId(), id.get().toPath());
                  } else { //unknown DS, keep the id as it is
                     newId = id.get();
                  }
               break;


            }

            // From here the attribute holds the new id as JSON text instead of a URI.
            JSONObject json = new JSONObject(newId.toJson());
            e.setAttribute(attrName, json.toString());
            if(fileHash != 0) {
               knownhashToNewIdMapping.put(fileHash, newId);
            }
         }
      }

      //okay, now we try the same on the preview props!
      if (canRename && tx.getAbstraction(DSPathMove.class).isOk()) {
         DSPathMove pathCtrl = tx.getAbstraction(DSPathMove.class).get();
         Result<List<DTO>, DSErr> previewDTOsResult = DS.list(tx, Path.create("previews"));
         if (previewDTOsResult.hasErr()) {
            Log.e(getClass(), "Failed to list previews");
         } else {
            for (DTO d : previewDTOsResult.get()) {
               String curName = DS.getReadableName(d);
               // Preview names are read as a hex hash followed by underscore-separated parts, such
               // as 1a2b_123.
               String[] fileHashAndLastSaved = curName.split(Pattern.quote("_"));

               boolean delete = false;

               try {
                  // Parsed as a long and then cast to int so that hashes written by
                  // Integer.toHexString for negative values still match: ffffffff parses to
                  // 4294967295, which casts to -1.
                  long fileHashValue = Long.parseLong(fileHashAndLastSaved[0], 16);
                  Id match = knownhashToNewIdMapping.get((int) fileHashValue);
                  if (match == null) {
                     Log.e(getClass(), "Cannot match preview: " + curName + ". Deleting...");
                     delete = true;
                  } else {
                     // Swaps in the hex hash of the new id's string form and rejoins the other
                     // parts with underscores, so 1a2b_123 becomes that new hash followed by _123.
                     String hexString = Integer.toHexString(match.toString().hashCode());
                     fileHashAndLastSaved[0] = hexString;
                     String newName = "";
                     for (int i = 0; i < fileHashAndLastSaved.length; i++) {
                        String s = fileHashAndLastSaved[i];
                        if (i > 0) {
                           newName += "_";
                        }

                        newName += s;
                     }

                     Log.d(getClass(), "Matching preview: " + curName + " <-> " + newName);
                     Path p = d.get(DTPath.class).get();
                     Result<None, DSErr> moveResult = pathCtrl.move(p, Path.create("previews", newName));
                     if (moveResult.hasErr()) {
                        moveResult.logErr();
                        delete = true;
                     }


                  }

               } catch (NumberFormatException nfe) {
                  Log.e(getClass(), "Found malformed preview-name: " + curName + ". Deleting...");
                  delete = true;
               }

               // Previews that are unmatched, malformed or could not be moved are all deleted.
               if (delete) {
                  DS.delete(tx, d.get(DTId.class).get());
               }
            }
         }

      }


      //and finally save it
      XMLDoc finalDoc = doc;
      return DS.write(tx,docId,out->{
         finalDoc.getDocument().write(out);
         return Result.none();
      });
   }

   @Override
   public JSONObject describe() {
      return new JSONObject();
   }
}
