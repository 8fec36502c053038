/*
 * Base screen state for the post-order screens that supplies two background jobs to run after a
 * purchase. trackH264Usage scans the ordered projects and sends one analytics event when an
 * ordered video's preview decodes with an h264 codec. writeOrderInformationToProjects merges each
 * order record into the stored order list of every project listed for it. Both submit their work
 * to GCD with an ExceptionCallback attached, so they return at once and errors thrown inside the
 * job go to that callback, not to the caller.
 */
package de.brilaro.cewe.applib.core.ui.task.ordersuccess;

import android.view.View;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.VideoInfo;
import com.brilaro.wdg.bitmap.VideoCreatorQueue;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.core.concurrent.ExceptionCallback;
import de.brilaro.core.concurrent.GCD;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;

public abstract class AbsUIS_OrderSuccess<UICtrl extends UIController<?>, Act extends AbsActivityCewe<? extends AbsApplicationCewe>>
        extends AbsUIS<UICtrl, Act> {

    public AbsUIS_OrderSuccess(UICtrl controller, String tag, View... customViews)
            throws SwitchingException {
        super(controller, tag, customViews);
        setBackgroundColor(controller.getDefaultColorBackground(), false);
    }

    /**
     * Projects are scanned in list order, and the scan stops at the first h264 match, so one call
     * sends at most one event even when several ordered videos use h264.
     */
    protected void trackH264Usage(List<String> contentIds) {
        // better track this stuff asynchronous (BACKGROUND)
        GCD.submit("checking h264 usage", () -> {
            for (String id : contentIds) {
                // The loaded result is unwrapped without an isOk check, unlike the preview and
                // decode lookups below.
                CWProject<?> projectToOrder = getCEWE().getModule(AbsCWMWorkspace.class).getWorkspace().load(id).get();
                // Only projects whose data is a ProjectDocument carry video properties; any other
                // project kind is skipped.
                if (projectToOrder.getData() instanceof ProjectDocument) {
                    for (PropertiesVideo videoToOrder : ((ProjectDocument) projectToOrder.getModel().get()).getProperties(PropertiesVideo.class)) {
                        // Entries without a video URI are skipped, but the codec is read from the
                        // preview URI; the video URI is only used in the log line.
                        if (videoToOrder.getVideoURI() != null) {

                            final Result<DTO, ?> videoDtoRes = DS.get(projectToOrder.getData(), videoToOrder.getPreviewURI());
                            // decode preview, read info codec
                            if (videoDtoRes.isOk()) {
                                // The decoder needs the project's DS pool and the DTId of the
                                // preview DTO; a failed decode just moves on to the next video.
                                Result<VideoInfo, DecErr> vidInfoRes = VideoCreatorQueue.decodeVideoInfo(projectToOrder.getDSPool(), videoDtoRes.get().get(DTId.class).get());
                                if (vidInfoRes.isOk()) {
                                    LoggerFactory.getLogger(getClass())
                                            .info("found codec {} in {}", vidInfoRes.get()
                                                    .getCodecName(), videoToOrder.getVideoURI());
                                    // The match ignores case and also accepts the text inside a
                                    // longer name, so a codec name of "H264" lowercases to "h264"
                                    // and matches; a null codec name is skipped.
                                    if (vidInfoRes.get().getCodecName() != null && vidInfoRes.get()
                                            .getCodecName()
                                            .toLowerCase()
                                            .contains("h264")) {
                                        getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventH264VideoOrdered();
                                        // Returning here ends the whole job, not just the inner
                                        // loop.
                                        return None.NIL;
                                    }

                                }

                            }
                        }
                    }
                }
            }
            return None.NIL;
        }).addCallback(new ExceptionCallback());
    }

    /**
     * Each key's project ids are loaded and saved one by one as a Maintenance save. A project id
     * listed under two keys is saved twice, and each save merges a different record into its list.
     */
    protected void writeOrderInformationToProjects(Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap) {
        GCD.submit("writing order information to projects", () -> {

            for (DTOrderInformation.CWOrderInfomation orderInformation : orderInformationToProjectIdsMap.keySet()) {
                for (String projectId : orderInformationToProjectIdsMap.get(orderInformation)) {
                    CWProject<?> projectToPushInCloud = getCEWE().getModule(AbsCWMWorkspace.class).getWorkspace().load(projectId).get();
                    final Result saveResult =
                            projectToPushInCloud.save(CWProject.SafeKind.Maintenance,
                                    scope -> {

                                        // The lambda runs inside the save scope, so reading the
                                        // old list and writing the new one both go through the
                                        // same scope.
                                        DTOrderInformation.CWOrderInformations cwOrderInformations = null;

                                        Result<DTOrderInformation, ?> previousInformation =
                                                CWProjectIndex.readProjectOrderInformations(scope);

                                        // If the project already holds order information, the new
                                        // list is built from that previous list plus this record.
                                        // Otherwise it holds only this record.
                                        if (previousInformation.isOk()){
                                            LoggerFactory.getLogger(getClass()).info("Found previous information!");
                                            // Each previous record is logged as order id,
                                            // timestamp and overall order hash.
                                            for (
                                                    DTOrderInformation.CWOrderInfomation information : previousInformation.get()
                                                            .getValue().getOrderInformations()) {
                                                LoggerFactory.getLogger(getClass()).info(
                                                    information.getOrderId() + ", " +
                                                            information.getTimestamp() + ", " +
                                                            information.getOverallOrderHash());
                                            }
                                            cwOrderInformations = DTOrderInformation.CWOrderInformations.create(
                                                previousInformation.get().getValue(), orderInformation);
                                        } else {
                                            LoggerFactory.getLogger(getClass()).info("Found no previous information!");
                                            cwOrderInformations = DTOrderInformation.CWOrderInformations.create(orderInformation);
                                        }

                                        DTOrderInformation dtOrderInformation = new DTOrderInformation(cwOrderInformations);
                                        // The write result is returned from the lambda and becomes
                                        // the saveResult checked below.
                                        return CWProjectIndex.writeProjectOrderInformations(scope, dtOrderInformation);
                                    });
                    // A failed save is only logged, and the loop goes on with the next project.
                    if (saveResult.hasErr()) {
                        saveResult.logErr();
                    }

                }
            }

            return None.NIL;
        }).addCallback(new ExceptionCallback());
    }

}
