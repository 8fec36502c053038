/*
 * Keeps two maps of PicasaPath entries, persisted as JSON files in baseDir: Picasa sources keyed
 * by picasaId and Google Photos entries keyed by googlePhotosId. It uses them to translate a
 * Picasa id into the matching Google Photos id. Each gather method reloads both files under the
 * object's lock, merges new entries in, reruns mergePathInfos to copy best-match ids onto Picasa
 * entries, and writes both files back. The fetches run outside the lock unless the caller already
 * holds it, as mapPicasaId does. A null map means its file was absent or unreadable, and mapping
 * needs both maps.
 */
package de.brilaro.googlephotosmigration;

import de.brilaro.core.collections.Arrays;
import de.brilaro.core.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.LoggerFactory;

import std.annotations.NotInMain;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

@NotInMain
public class PicasaToGooglePhotosMapper {
    Map<String,PicasaPath> googlePhotosPaths;
    Map<String,PicasaPath> picasaPaths;
    File baseDir;
    DataSourcePool pool;
    /**
     * The maps stay null until init or a gather method reads the files.
     */
    public PicasaToGooglePhotosMapper(File baseDir,DataSourcePool pool){
        this.baseDir=baseDir;
        this.pool=pool;
        gpFile(baseDir);
        picasaFile(baseDir);
    }

    public void init(){
        readPathFiles();
    }

    protected static File gpFile(File baseDir){
        return new File(baseDir,"googlePhotos.paths");
    }

    protected static File picasaFile(File baseDir){
        return new File(baseDir,"picasa.paths");
    }

    public static boolean allFilesPresent(File baseDir){
        return gpFile(baseDir).exists() && picasaFile(baseDir).exists();
    }


    /**
     * A missing file leaves the matching map as it was; an unreadable file is deleted and logged,
     * and its map is also left unchanged.
     */
    protected void readPathFiles(){
        File gpFile=gpFile(baseDir);
        File picasaFile=picasaFile(baseDir);
        try {
            googlePhotosPaths = PicasaPath.readPicasaPaths(new FileInputStream(gpFile));
        } catch (FileNotFoundException e) {
            //nop
        } catch (IOException e) {
            gpFile.delete();
            Log.e(getClass(),"error reading gp paths",e);
        }
        try {
            picasaPaths = PicasaPath.readPicasaPaths(new FileInputStream(picasaFile));
        } catch (FileNotFoundException e) {
            //nop
        } catch (IOException e) {
            picasaFile.delete();
            Log.e(getClass(),"error reading picasa paths",e);
        }
        mergePathInfos();
    }

    /**
     * Writes both maps, skipping null ones, with up to three attempts one second apart. A failing
     * file is deleted before the error moves on to the retry, and after three failures the method
     * returns without throwing. An interrupt during the wait restores the thread's interrupt flag,
     * and the loop goes on.
     */
    protected synchronized void writePathFiles()throws IOException{
        for (int numRetries=0;numRetries<3;numRetries++) {
            try {
                try {
                    if (googlePhotosPaths!=null) {
                        PicasaPath.writePicasaPaths(new FileOutputStream(gpFile(baseDir)), googlePhotosPaths.values());
                    }
                } catch (Throwable e) {
                    gpFile(baseDir).delete();
                    LoggerFactory.getLogger(getClass()).error("Error writing gp path!",e);
                    throw e;
                }
                try {
                    if (picasaPaths!=null) {
                        PicasaPath.writePicasaPaths(new FileOutputStream(picasaFile(baseDir)), picasaPaths.values());
                    }
                } catch (Throwable e) {
                    picasaFile(baseDir).delete();
                    LoggerFactory.getLogger(getClass()).error("Error writing picasa path!",e);
                    throw e;
                }
                break;
            }catch (Throwable e) {
                Log.e(getClass(), e);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException interruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public void gatherPicasaPaths(List<Id> ids)throws Exception{
        synchronized (this){
            readPathFiles();
            if (picasaPaths!=null) {
                // Removes the ids already recorded from ids, which must therefore be modifiable.
                // The loop walks backwards so that removals do not shift indexes not yet visited.
                for (int i = ids.size() - 1; i >= 0; i--) {
                    Id next = ids.get(i);
                    if (picasaPaths.get(next.toString()) != null) {
                        ids.remove(i);
                    }
                }
            }
        }
        if (ids.isEmpty()){
            return;
        }
        // The fetch runs without this block's lock; the files are reread afterwards, so entries
        // written in the meantime by another gather are kept.
        List<PicasaPath> paths = PicasaPath.getPicasaFiles(pool,ids);
        synchronized (this) {
            TreeMap<String, PicasaPath> newPicasaPaths = new TreeMap<>();
            readPathFiles();
            if (picasaPaths != null) {
                // Works on a copy and swaps it in at the end.
                newPicasaPaths = new TreeMap<>(picasaPaths);
            }
            for (PicasaPath path : paths) {
                newPicasaPaths.put(path.picasaId, path);
            }
            picasaPaths = newPicasaPaths;
            mergePathInfos();
            writePathFiles();
        }
    }

    public void gatherGooglePhotosPaths()throws Exception{

        // Walks the whole google data source from its empty root id. makePicasaPath stores the
        // entry's own id in picasaId, so the loop moves it to googlePhotosId, which
        // readPicasaPaths and mergePathInfos use for these entries.
        List<PicasaPath> googlePhotosPaths = PicasaPath.getAllPicasaFiles(pool, Id.createEmpty("google"), null);
        TreeMap<String, PicasaPath> newGooglePhotosPaths = new TreeMap<>();
        for (PicasaPath googlePhotosPath : googlePhotosPaths) {
            googlePhotosPath.googlePhotosId=googlePhotosPath.picasaId;
            googlePhotosPath.picasaId=null;
            newGooglePhotosPaths.put(googlePhotosPath.googlePhotosId,googlePhotosPath);
        }
        synchronized (this){
            readPathFiles();
            if (this.googlePhotosPaths!=null) {
                // New entries replace stored ones with the same id; stored entries not seen in
                // this walk are kept.
                for (Map.Entry<String, PicasaPath> e : newGooglePhotosPaths.entrySet()) {
                    this.googlePhotosPaths.put(e.getKey(),e.getValue());
                }
            }
            else {
                this.googlePhotosPaths=newGooglePhotosPaths;
            }
            mergePathInfos();
            writePathFiles();
        }
    }

    /**
     * For each Picasa entry, finds the best Google Photos match and copies its id; entries with no
     * match keep any earlier link. It scores every pair of entries and does nothing until both
     * maps are loaded.
     */
    protected synchronized void mergePathInfos(){
        if (googlePhotosPaths==null || picasaPaths==null) {
            return;
        }
        for (PicasaPath f : picasaPaths.values()) {
            PicasaPath gP = f.findBestMatchIn(googlePhotosPaths.values());
            if(gP!=null){
                f.googlePhotosId=gP.googlePhotosId;
            }
        }
    }

    public synchronized PicasaPath getPicasaPath(Id picasaId){
        if (picasaPaths==null){
            return null;
        }
        return picasaPaths.get(picasaId.toString());
    }

    public boolean hasPicasaPaths(){
        return picasaPaths!=null;
    }

    public boolean hasGooglePhotosPaths(){
        return googlePhotosPaths!=null;
    }

    public boolean canMap(){
        return googlePhotosPaths!=null && picasaPaths!=null;
    }

    public synchronized Id mapPicasaId(Id picasaId) throws Exception {
        return mapPicasaId(picasaId,false);
    }

    /**
     * Returns the stored Google Photos id for a Picasa id, or null. With gatherMissing it fetches
     * an id it cannot map and looks again; since this method holds the lock, that fetch runs with
     * the lock held.
     */
    public synchronized Id mapPicasaId(Id picasaId,boolean gatherMissing) throws Exception {

        if (picasaPaths==null){
            return null;
        }

        PicasaPath pP=picasaPaths.get(picasaId.toString());
        if (pP!=null && pP.googlePhotosId!=null) {
            return Id.parse(pP.googlePhotosId).get();
        }
        if (gatherMissing){
            gatherPicasaPaths(Arrays.asList(picasaId));
            pP=picasaPaths.get(picasaId.toString());
        }
        if (pP!=null && pP.googlePhotosId!=null) {
            return Id.parse(pP.googlePhotosId).get();
        }
        return null;
    }

}
