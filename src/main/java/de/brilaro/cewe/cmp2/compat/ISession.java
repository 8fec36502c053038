/*
 * Declares the session operations a client uses against the project and photo service. These cover
 * listing, locking and editing projects, uploading, replacing and reading files, connecting media,
 * and searching and downloading photos. Every fallible call reports failure as a Result carrying
 * DSErr instead of throwing. Reads that stream data hand the InputStream to a caller-supplied
 * function, which may throw IOException, and that function's Result becomes the call's result.
 */
package de.brilaro.cewe.cmp2.compat;

import de.brilaro.cewe.cmp2.photos.CMPPhoto;
import de.brilaro.cewe.cmp2.photos.PhotosEndpoint;
import de.brilaro.cewe.cmp2.photos.upload.CMPPartialUpload;
import de.brilaro.cewe.cmp2.projects.CMPNewProject;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.cmp2.projects.files.CMPFile;
import de.brilaro.cewe.cmp2.projects.previews.CMPPreview;
import de.brilaro.httpclient.HTTPBody;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.annotation.Nullable;

import std.Err;
import std.ExceptionalFunction;
import std.None;
import std.Result;
import std.datasource.DSErr;

public interface ISession {
    Result<None, DSErr> delete(CMPProject project);

    /**
     * Yields a project rather than an empty result, so callers should go on with the returned
     * instance. UploadOnlySession, for one, returns its stored instance when the id matches.
     */
    Result<CMPProject, DSErr> forceLock(CMPProject project);

    /**
     * Implementations may leave the lock in place: UploadOnlySession makes this a no-op, so
     * success here does not prove the lock was released.
     */
    Result<None, DSErr> deleteLock(CMPProject project);

    Result<List<CMPProject>, DSErr> getProjects();

    Result<CMPProject, DSErr> getProject(String id);

    Result<List<CMPFile>, DSErr> getFiles(CMPProject project);

    <R> Result<CMPFile, DSErr> replace(CMPProject project, String fileId, HTTPBody.MultipartStreamProducer<R> body, long length, @Nullable String md5);

    <R> Result<CMPFile, DSErr> replace(CMPProject project, String fileId, String title, String role, String mimetype, HTTPBody.MultipartStreamProducer<R> body, long length, @Nullable String md5);

    <R> Result<CMPFile, DSErr> upload(CMPProject project, String title, HTTPBody.MultipartStreamProducer<R> body, long length, @Nullable String md5);

    <R> Result<CMPFile, DSErr> upload(CMPProject project, String title, String role, String mimetype, String mediaId, HTTPBody.MultipartStreamProducer<R> body, long length, @Nullable String md5);

    Result<CMPProject, DSErr> updateMetaInfo(CMPProject project, String name, String description, @Nullable CMPNewProject.OpsOrderData ops);

    /**
     * Unlike upload, this takes a plain InputStream and yields a CMPPartialUpload rather than a
     * finished CMPFile.
     */
    Result<CMPPartialUpload, DSErr> uploadMedia(CMPProject project, String filename, InputStream body, long length, @Nullable CMPNewProject.OpsOrderData ops);

    Result<List<CMPPhoto>, DSErr> listConnectedMedia(CMPProject project);

    Result<CMPProject, DSErr> updateUploadPercent(CMPProject project, float percent,
                                                  @Nullable CMPNewProject.OpsOrderData ops);

    /**
     * The calls on id lists report only overall success or failure, with no outcome per id.
     */
    Result<None, DSErr> deleteFiles(CMPProject project, List<String> deleteFileIds);

    Result<None, DSErr> connectMedia(CMPProject project, List<String> connectMediaIds);

    Result<None, DSErr> disconnectMedia(CMPProject project, List<String> connectMediaIds);

    /**
     * Overload of updateMetaInfo that also sets a tag.
     */
    Result<CMPProject, DSErr> updateMetaInfo(CMPProject project, String name, String description, String tag, @Nullable CMPNewProject.OpsOrderData ops);

    /**
     * Width, height and duration are longs, and tag and ops may be null.
     */
    Result<CMPProject, DSErr> createProject(String name, long ppWidth, long ppHeight, long duration, String pptype, String description, @Nullable String tag, @Nullable CMPNewProject.OpsOrderData ops);

    <Res> Result<Res, DSErr> getFile(CMPProject project, String fileId, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> fn);

    <Res> Result<Res, DSErr> getFileByName(CMPProject project, String filename, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> fn);

    <Res> Result<Res, DSErr> getPreview(CMPProject project, ExceptionalFunction<Result<Res, Err>, InputStream, IOException> fn);

    Result<CMPPreview, DSErr> updatePreview(CMPProject project, InputStream x, long size);

    <Res> Result<Res, DSErr> downloadPhoto(CMPPhoto photo, PhotosEndpoint.PhotoSize size, ExceptionalFunction<Result<Res, Err>, InputStream, IOException> fn);

    /**
     * One search overload narrows by a single media_type; the other takes a list of field names.
     */
    Result<List<CMPPhoto>, DSErr> search(String q, String media_type);

    Result<List<CMPPhoto>, DSErr> search(String q, List<String> fields);

    /**
     * Returns a plain String with no Result, so it has no way to report a failure.
     */
    String tryGuessOriginalFilename(CMPPhoto photo);

    /**
     * Retrieves detailed photo information.
     */
    Result<CMPPhoto, DSErr> getDetailedPhoto(String photoId);

    Result<None, DSErr> connectXTCISession(String session);

    /**
     * Returns a plain boolean, so errors cannot be reported through it.
     */
    boolean isLockedBySameDevice(CMPProject project);
}
