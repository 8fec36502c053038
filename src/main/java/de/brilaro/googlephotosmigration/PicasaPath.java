/*
 * Describes one photo by album title, item title, taken-at value and source id, and matches Picasa
 * entries against Google Photos entries. Entries are built from data-source records in two ways:
 * one id at a time with retries (getPicasaFile, getPicasaFiles), or by a recursive walk of a
 * folder tree (getAllPicasaFiles), where each directory's display name becomes the album title of
 * the files directly inside it. Collections are saved and loaded as a Gson JSON object whose
 * pathFile field holds the list. On both fetch paths, abortOnFail decides whether an error stops
 * the work or the entry is skipped. matchScore and findBestMatchIn pair entries by title, album
 * and time.
 */
package de.brilaro.googlephotosmigration;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.log.Log;
import de.brilaro.google.GoogleClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import std.Function;
import std.Lang;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.Iterator;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.implementations.DataSourceCache;

public class PicasaPath {

    public PicasaPath(Id id,String albumTitle,String itemTitle,long takenAt) {
        this.albumTitle = albumTitle;
        this.itemTitle = itemTitle;
        this.takenAt = takenAt;
        // The id is kept in its JSON form; readPicasaPaths keys loaded entries by this string, and
        // Id.parse turns a copied googlePhotosId back into an Id.
        this.picasaId= id.toJson();
    }

    /**
     * mergePathInfos sets this on Picasa entries once a match is found; on Google Photos entries
     * it holds the entry's own id, moved here from picasaId by gatherGooglePhotosPaths.
     */
    String googlePhotosId;
    public String getGooglePhotosId() {
        return googlePhotosId;
    }
    public void setGooglePhotosId(String googlePhotosId) {
        this.googlePhotosId = googlePhotosId;
    }


    String albumTitle;
    String itemTitle;
    /**
     * Copied from DTTakenAt, or -1 when the record has none; matchScore compares it by absolute
     * difference.
     */
    long takenAt;
    String picasaId;

    public static void writePicasaPaths(OutputStream os,Collection<PicasaPath> picasaPaths) throws IOException{
        // Closing the writer also closes the caller's stream, and any failure, Gson runtime errors
        // included, is rethrown as IOException.
        try(JsonWriter wr = new JsonWriter(new OutputStreamWriter(os))){
            GoogleClient.gson().toJson(new PicasaPathFile(picasaPaths),PicasaPathFile.class,wr);
        }catch (Throwable e){
            throw new IOException(e);
        }
    }

    public static PicasaPath makePicasaPath(DSHandle h,DTO dto,DTO dtoParent)throws Exception{

        try{
            // Ids with other than two segments give null, which every caller here skips rather
            // than treats as an error.
            if (dto.get(DTId.class).get().getSegmentCount()!=2) {
                return null;
            }
            long takenAt=dto.get(DTTakenAt.class,-1L);
            String itemTitle=dto.get(DTDisplayName.class).get();
            String albumTitle=dtoParent.get(DTDisplayName.class).get();
            return new PicasaPath(dto.get(DTId.class).get(),albumTitle,itemTitle,takenAt);
        }catch (Throwable e){
            // Any failure while reading the record or its parent is wrapped, so callers see a
            // checked Exception.
            throw new Exception(e);
        }
    }

    /**
     * Wrapper whose single field gives the JSON document its shape: an object with a pathFile
     * array. The no-arg constructor starts with an empty list.
     */
    public static class PicasaPathFile {
        Collection<PicasaPath> pathFile;
        public PicasaPathFile(){
            pathFile = new ArrayList<>();
        }
        public PicasaPathFile(Collection<PicasaPath> picasaPaths) {
            this.pathFile=picasaPaths;
        }
    }

    public static Map<String,PicasaPath> readPicasaPaths(InputStream is) throws IOException {
        try{
            PicasaPathFile f = GoogleClient.gson().fromJson(new JsonReader(new InputStreamReader(is)), PicasaPathFile.class);
            TreeMap<String, PicasaPath> res = new TreeMap<>();
            // A document without pathFile gives an empty map.
            if (f.pathFile!=null) {
                for (PicasaPath path : f.pathFile) {
                    // Picasa entries are keyed by picasaId; Google Photos entries, whose picasaId
                    // is cleared, are keyed by googlePhotosId. Entries with neither are dropped,
                    // and a later duplicate key replaces the earlier entry.
                    if (path.picasaId!=null) {
                        res.put(path.picasaId,path);
                    } else if (path.googlePhotosId!=null) {
                        res.put(path.googlePhotosId,path);
                    }
                }
            }
            return res;
        }catch (JsonSyntaxException e){
            throw new IOException(e);
        }
    }

    /**
     * Returns true when an error should stop the whole run and false when the affected entry may
     * be skipped. For the google data source the default is to abort, with AbstractionNotAvailable
     * in the trace mapped to false. For other data sources only channel, service-unavailable,
     * authentication and permission errors abort.
     */
    protected static boolean abortOnFail(String dataSourceId, Throwable err){
        if (dataSourceId.equals("google")) {
            return Lang.matchTrace(err,it->true
                    ,Lang.is(DSErr.class, DSErr.DSErrType.AbstractionNotAvailable,it->false)
            );
        }
        return Lang.matchTrace(err,it->false
                ,Lang.is(DSErr.class, DSErr.DSErrType.ChannelError,it->true)
                ,Lang.is(DSErr.class, DSErr.DSErrType.ServiceUnavailable,it->true)
                ,Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied,it->true)
                ,Lang.is(DSErr.class, DSErr.DSErrType.PermissionDenied,it->true)
        );

    }

    public static PicasaPath getPicasaFile(DataSourcePool pool,Id id)throws Exception{
        int cnt=0;
        Result<DTO, DSErr> res = null;
        for (;;){
            // Each pass fetches the entry and then its parent through DTParentId; a failure in
            // either lookup or in building the entry lands in the catch.
            res = DS.get(pool,id);
            try{
                Result<DTO, DSErr> parRes = DS.get(pool,res.get().get(DTParentId.class).get());
                // A null from makePicasaPath is returned at once, without retrying.
                return makePicasaPath(pool,res.get(),parRes.get());
            }catch (Throwable e){
                cnt++;
                Interrupt.rethrow(e);
                // Each of the first three failures waits a second and tries again; the fourth goes
                // to abortOnFail. An id therefore gets at most four attempts: cnt 1, 2 and 3
                // sleep, and cnt 4 either throws or returns null.
                if (cnt<=3) {
                    Thread.sleep(1000);
                }
                else {
                    if(abortOnFail(id.getDataSourceId(), e)){
                        Log.e(PicasaPath.class,"giving up on error",e);
                        throw new Exception(e);
                    }
                    else {
                        return null;
                    }
                }
            }
        }
    }

    /**
     * Resolves ids one by one in list order and leaves out nulls; the first exception ends the
     * call and discards the paths already gathered.
     */
    public static List<PicasaPath> getPicasaFiles(DataSourcePool pool,List<Id> ids)throws Exception{
        List<PicasaPath> files = new ArrayList<>();
        for (Id id : ids) {
            try {
                PicasaPath f = getPicasaFile(pool, id);
                if (f!=null){
                    files.add(f);
                }
            }
            catch (Exception e){//throw Exception because abortOnFail will be handled in getPicasaFile
                throw e;
            }
        }
        return files;
    }

    /**
     * Collects every file below parId by recursing into each Directory child with its own query,
     * and adds files from subfolders to the same result list. parDto supplies the album title for
     * Regular files directly under parId.
     */
    public static List<PicasaPath> getAllPicasaFiles(DataSourcePool pool,Id parId,DTO parDto)throws Exception{
        List<PicasaPath> files = new ArrayList<>(64);
        DataSource ds = pool.getDataSource(parId.getDataSourceId()).get();

        // Selects the columns that makePicasaPath and the type switch read, restricted to direct
        // children of parId, in no particular order.
        DSQuery.Query query= DSQuery.Query.create(
                DSQuery.ProjectionBuilder.select(DTId.class,DTParentId.class,DTEntryType.class,DTDisplayName.class,DTTakenAt.class),
                DSQuery.FilterBuilder.declare().where(DTParentId.class).is(parId).finish(),
                DSQuery.SortingBuilder.none());

        // Consumes the query iterator one entry at a time. It returns an error result to stop the
        // walk and Result.none() when the walk is done.
        Function<Result, Iterator> f = qi -> {
            Result<Long, DSErr> r = null;
            long tmLastCache=System.currentTimeMillis();

            Move:
            for (;;){

                // A positive count means the iterator reached a new entry; a count of zero or less
                // falls through and ends the walk.
                r = qi.move(1);
                if (r.hasErr()) {
                    // A stopping error becomes the walk's result, which the caller turns into an
                    // exception through assertOk.
                    if(abortOnFail(parId.getDataSourceId(), r.getErr().asException())){
                        return Result.castErr(r);
                    }
                }
                else if (r.get()>0){
                    //persist the iterator position about once a minute
                    if (60*1000+tmLastCache<System.currentTimeMillis()) {
                        // Storing the iterator under this data source and query lets a later call
                        // resume from the VFS cache instead of restarting the query.
                        DataSourceCache.putIterator(VFS.getCache(), ds, query, qi);
                        tmLastCache=System.currentTimeMillis();
                    }
                    Throwable lastErr = null;
                    // Each entry is read up to three times. Directory and Regular leave through
                    // continue Move, so the code after the try runs only after an exception.
                    LoopRetries: for(int numRetries=0;numRetries<3;numRetries++) {
                        try {
                            DTO dto = (DTO) qi.getCurrent().get();

                            switch (dto.get(DTEntryType.class).get()) {
                                case Directory: {
                                    // The recursive call gets the directory's own record, so its
                                    // display name becomes the album title of the files inside it.
                                    List<PicasaPath> c = getAllPicasaFiles(pool,dto.get(DTId.class).get(), dto);
                                    files.addAll(c);
                                    continue Move;
                                }
                                case Regular: {
                                    PicasaPath file = makePicasaPath(pool,dto,parDto);
                                    if (file != null) {
                                        files.add(file);
                                    }
                                    continue Move;
                                }
                                // Unknown types clear lastErr and re-read the same entry without
                                // sleeping; after three tries, the null lastErr makes the walk
                                // skip the entry silently.
                                case Unknown:
                                default:
                                    lastErr = null;
                                    continue LoopRetries;
                            }
                        } catch (Throwable e) {
                            lastErr=e;
                            if (Interrupt.traceContainsInterrupt(e)){
                                Log.e(PicasaPath.class,"Stopping on interrupt");
                                return Result.err(DSErr.auto(e));
                            }
                            Log.e(PicasaPath.class,"Error converting ",e);
                        }
                        // No sleep follows the last attempt: numRetries 0 and 1 wait a second, and
                        // numRetries 2 goes straight to the decision below.
                        if (numRetries+1<3) {
                            Log.e(PicasaPath.class,"retrying after ",lastErr);
                            try{
                                Thread.sleep(1000);
                            }catch(InterruptedException e){
                                return Result.err(DSErr.auto(e));
                            }
                        }
                    }
                    if (lastErr == null) {
                        continue;
                    }
                    // After three failed attempts, abortOnFail chooses between ending the walk
                    // with the error and logging it and moving to the next entry.
                    if(abortOnFail(parId.getDataSourceId(),lastErr)){
                        Log.e(PicasaPath.class,"giving up on error",lastErr);
                        return Result.err(DSErr.auto(lastErr));
                    }
                    else{
                        Log.e(PicasaPath.class,"Ignoring error",lastErr);
                        continue;
                    }
                }
                // The walk ends here when no entry is left or after a move error that abortOnFail
                // tolerates; every other path either continues Move or returns.
                return Result.none();
            }
        };

        try {
            // A cached iterator for the same data source and query is revalidated and resumed. If
            // none exists or revalidation fails, the query runs fresh inside a transaction that
            // feeds its iterator to f.
            Result<Iterator, DSErr> rd = DataSourceCache.getIterator(VFS.getCache(), ds, query);
            if (rd.isOk()){
                rd=rd.get().revalidate();
            }
            if (!rd.isOk()){ //and revalidation did not work
                DS.executeTransaction(ds, DataSource.IsolationLevel.Default, tx -> tx.getAbstraction(DSQuery.class).get().withEntries(query,(Function) f)).assertOk();
            }
            else {
                f.apply(rd.get()).assertOk();
            }
        } catch (Throwable e) {
            // An error whose trace holds an interrupt surfaces as InterruptedException; any other
            // error is logged and wrapped.
            if (Interrupt.traceContainsInterrupt(e)) {
                throw new InterruptedException();
            }
            else {
                Log.e(PicasaPath.class, "Failed to gather files", e);
                throw new Exception(e);
            }
        }

        return files;
    }

    /**
     * Scores how well a Google Photos entry fits a Picasa entry. Equal item titles add
     * 1,000,000,000 and equal album titles add 500,000,000, so title outweighs album, which
     * outweighs time. The time term is 1,000,000 minus the taken-at difference, capped at
     * 1,000,000. The maximum, 1,501,000,000, fits in an int. Example: same title, other album,
     * times 250,000 apart gives 1,000,000,000 + 750,000 = 1,000,750,000.
     */
    protected static int matchScore(PicasaPath googlePhotosPath,PicasaPath picasaPath){
        long x = 1000000 - Math.min(Math.abs(googlePhotosPath.takenAt-picasaPath.takenAt),1000000);
        if (Objects.equals(googlePhotosPath.albumTitle,picasaPath.albumTitle)){
            x+=500000000;
        }
        if (Objects.equals(picasaPath.itemTitle,googlePhotosPath.itemTitle)){
            x+=1000000000;
        }
        return (int)x;
    }

    /**
     * Returns the highest-scoring candidate, keeping the first one on ties. It returns null when
     * the collection is empty or the best score is below 1,000,000,000. Album and time together
     * reach at most 501,000,000, so only a candidate with the same item title can pass.
     */
    public PicasaPath findBestMatchIn(Collection<PicasaPath> googlePhotos){
        int max=Integer.MIN_VALUE;
        PicasaPath res=null;
        for (PicasaPath p : googlePhotos) {
            int m = matchScore(p,this);
            if (max<m){
                res=p;
                max=m;
            }
        }
        if(max<1000000000){
            return null;
        }
        return res;
    }
}
