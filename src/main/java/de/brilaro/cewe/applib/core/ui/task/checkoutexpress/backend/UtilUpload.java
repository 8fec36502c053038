/*
 * Estimates how much data the cart's orders will upload, as whole megabytes plus a count of files.
 * getMegaBytesToUpload loads each order's project from the workspace and builds a data source pool
 * for it. It then adds two parts: videos placed behind QR-code areas, sized from their target
 * bitrate and duration, and the other model resources, sized from their stored blob size. A
 * resource that cannot be resolved adds neither size nor a file count. The results of all orders
 * accumulate in one FileSizeUploadInfo, which is returned.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.bitmap.VideoCreatorQueue;

import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.cewe.wdyppm.v1.VideoResourceHolder;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.Order;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.LoggerFactory;

import std.Panic;
import std.Result;
import std.datasource.DS;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

public class UtilUpload
{
    /**
     * Result holder shared by all orders of a cart. totalSize is in whole megabytes, and
     * numberOfFiles counts only resources whose size could be found.
     */
    public static class FileSizeUploadInfo
    {
        public long totalSize = 0;
        public int  numberOfFiles = 0;
    }

    public static FileSizeUploadInfo getMegaBytesToUpload(CWWorkspace workspace, Cart cart) throws Exception
    {
        FileSizeUploadInfo uploadInfo = new FileSizeUploadInfo();
        for (Order order : cart.getOrders())
        {
            // If an order's project fails to load, that order is skipped without a log entry and
            // adds nothing.
            var prjSRes = workspace.load(order.getContentId());
            if (prjSRes.isOk())
            {
                CWProject project = prjSRes.get();
                // The pool merged from the project is used for both video and blob lookups below,
                // and it gets the VFS cache before any lookup.
                DataSourcePool pool = DataSourcePool.merge(project.getDSPool());
                pool.setCache(VFS.getCache());

                //fetch all ids from model except videos
                List<ProjectResourceAccess.ResourceHolder> holders = ((ProjectResourceAccess) project.getModel().get()).getResources();
                Set<Id> idsModel = new HashSet<>();
                for (ProjectResourceAccess.ResourceHolder holder : holders)
                {
                    // Videos are left out here because they are sized from bitrate and duration
                    // further down. Ids without a value and ids whose data source id is "cw" are
                    // also dropped, and the set removes duplicate ids.
                    if (!(holder instanceof VideoResourceHolder) && (holder.getId() != null)
                            && !holder.getId().getDataSourceId().equals("cw"))
                    {
                        idsModel.add(holder.getId());
                    }
                }

                // fetch videos
                if (project.getModel().get() instanceof ProjectDocument)
                {
                    ProjectDocument pDoc = ((ProjectDocument) project.getModel().get());
                    // Collects the set-meta strings of every area marked as a QR code for video
                    // storage. Only videos whose area set meta is in this set are counted.
                    Set<String> markedVideoSets = new HashSet<>();
                    for (Group group : pDoc.getGroups())
                    {
                        for (Area a : group.getSortedAreas())
                        {
                            if (a.getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class)
                                    .has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE))
                            {
                                for (String meta : a.getMarkers().get(Markers.Namespace.AREA_SET_META))
                                {
                                    markedVideoSets.add(meta);
                                }
                            }
                        }

                    }

                    // The sum is kept in megabits and truncated to a whole number after each
                    // video. Multiplying by 0.125 at the end turns it into megabytes.
                    long videoMegaBits = 0;
                    for (PropertiesVideo properties : pDoc.getProperties(PropertiesVideo.class))
                    {
                        if (markedVideoSets.contains(properties.getAreaSetMeta()))
                        {
                            Id id = null;
                            try
                            {
                                // A URI the pool cannot resolve leaves id null, so the video is
                                // skipped. A failed lookup is logged and is skipped in the same
                                // way.
                                if (pool.canResolve(properties.getVideoURI()))
                                {

                                    id = DS.get(pool, properties.getVideoURI()).assertOk().get().get(DTId
                                            .class).assertOk().get();
                                }
                            }
                            catch (Exception | Panic e)
                            {
                                LoggerFactory.getLogger(UtilUpload.class).error("failed to " +
                                        "resolve uri for export " + properties.getVideoURI(), e);
                            }
                            if (id != null)
                            {
                                // Worked example: a target bitrate of 2,000,000 gives 2.0 Mbit/s.
                                // A 60-second video then adds 120 megabits, which the conversion
                                // below turns into 15 megabytes. The duration is cut to whole
                                // seconds before the multiplication.
                                float megaBitsPerSecondVideo = (float) properties.getTargetBitrate() / (float) 1000000.0;
                                float size = VideoCreatorQueue.decodeVideoInfo(pool, id).get().getLength()
                                        .getAs(Scalar.UnitTime.SECONDS).longValue() * megaBitsPerSecondVideo;
                                videoMegaBits = (long) (videoMegaBits + size);
                                uploadInfo.numberOfFiles++;
                            }
                        }
                    }

                    // transform megabits to megaBytes stored in info
                    uploadInfo.totalSize += (long) (videoMegaBits * 0.125f);
                }

                // The bytes of this project's resources are divided by 1048576 and added to
                // totalSize. The sum is truncated to a whole number once per project.
                long totalBytes = 0;
                for (Id id : idsModel)
                {
                    long size;
                    try
                    {
                        if (pool.canResolve(id))
                        {
                            size = DS.get(pool, id).assertOk().get().get(DTBlobSize.class).assertOk()
                                    .get();
                        }
                        else
                        {
                            // -1 marks "size unknown", both for ids the pool cannot resolve and
                            // for failed lookups. Such ids count neither toward the bytes nor
                            // toward numberOfFiles.
                            size = -1;
                        }
                    }
                    catch (Exception | Panic e)
                    {
                        size = -1;
                        LoggerFactory.getLogger(UtilUpload.class).error("failed to resolve uri " +
                                "for calculating size " + id.toString(), e);
                    }
                    if (size != -1)
                    {
                        totalBytes += size;
                        uploadInfo.numberOfFiles++;
                    }
                }

                // transform bytes to megaBytes stored in info
                uploadInfo.totalSize = (long) (uploadInfo.totalSize + totalBytes / 1048576.0);
            }

        }

        return uploadInfo;
    }
}
