/*
 * Starts a project upload from the UI inside WaitingDialog.forRunnable. push first asks the
 * running ServiceProjects to bring the project's data sources online, which records success or
 * failure in a ConditionalBoolean, and stops if that failed. It then runs the optional hook set
 * through setPrePushRunnnable and gives the cart session fresh timestamps. Finally it calls
 * ServiceProjects.push with the same dataToTransfers list the first call filled.
 */
package de.brilaro.cewe.applib.core.service.projects;

import android.content.Context;

import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.cewe.cmp2.projects.CMPNewProject;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.core.concurrent.ConditionalBoolean;
import de.brilaro.core.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import std.services.ServiceContainer;
import std.services.ServiceDSL;
import std.services.Services;

public class UtilServiceProjects
{

    /**
     * Static hook shared by every push; null means no pre-upload step.
     */
    static PreUploadRunnable sPrePushRunnable;

	public static void push(String id, Context context, AbsAnalyticsCewe analytics, CWResourcesFactory resourcesFactory, File thumbnailsDir, boolean uploadRaw, @Nullable CMPNewProject.OpsOrderData orderData)
	{
		// Without a cart session, no "cwcloud" source is requested and the session passed on stays
		// null.
		push(id,context,analytics,resourcesFactory,thumbnailsDir,uploadRaw,orderData,null);
	}

    public static void setPrePushRunnnable(PreUploadRunnable r){
        sPrePushRunnable = r;
    }

	public static void push(String id, Context context, AbsAnalyticsCewe analytics, CWResourcesFactory resourcesFactory, File thumbnailsDir, boolean uploadRaw, @Nullable CMPNewProject.OpsOrderData orderData, @Nullable CMPSession forCartSession)
	{
		WaitingDialog.forRunnable(context, false, null, () ->
		{
			try
			{
				ConditionalBoolean RunOnProjectsState = new ConditionalBoolean();

				// With a cart session, "cwcloud" is also brought online; otherwise the source list
				// is empty.
				String[] sources = (forCartSession == null)? new String[0]: new String[]{"cwcloud"};
				// Filled by bringDataSourcesOnline and then handed to the second service call, so
				// both calls share this list.
				List<String> dataToTransfers = new ArrayList<>();
				Services.runOnce(AbsApplicationCewe.getInstance(context),
						ServiceDSL.ifExport(ServiceProjects.class, ServiceContainer.ServiceStatus.Running),
						ServiceProjects.class,
						(projects) -> projects.bringDataSourcesOnline(() -> RunOnProjectsState.set(true),
								() -> RunOnProjectsState.set(false),
								id,
								context, dataToTransfers, sources));
				// If the failure callback set the state to false, nothing is uploaded and the
				// dialog's runnable ends.
				if(!RunOnProjectsState.get())
				{
					return;
				}

                if(sPrePushRunnable!=null){
                    sPrePushRunnable.preUpload(context, id);
                }

				CMPSession s = rewriteExpirationDate(forCartSession);

				Services.runOnce(AbsApplicationCewe.getInstance(context),
						ServiceDSL.ifExport(ServiceProjects.class, ServiceContainer.ServiceStatus.Running),
						ServiceProjects.class,
						(projects) -> projects.push(id, context, analytics, resourcesFactory, thumbnailsDir, uploadRaw, orderData, s, dataToTransfers));
			}
			catch (InterruptedException e)
			{
				// ignore
			}
		});
	}

	public static CMPNewProject.OpsOrderData getOpsOrderData(DTOrderInformation.CWOrderInfomation cwOrderInfomation, String projectId)
	{
		// Returns null when the order has no project data for projectId; otherwise the order id,
		// session token and order position id are combined.
		DTOrderInformation.CWOrderInfomation.ProjectData projectData = DTOrderInformation.CWOrderInfomation.ProjectData.findProjectData(cwOrderInfomation
				.getProjectData(), projectId);
		if(projectData == null)
		{
			return null;
		}
		return new CMPNewProject.OpsOrderData(cwOrderInfomation.getOrderId(),
				projectData.sessionToken,
				projectData.orderPositionId);
	}

	protected static CMPSession rewriteExpirationDate(CMPSession session)
	{

		if(session == null)
		{
			// No cart session stays null, so push passes null on.
			return null;
		}

		JSONObject sessCfg = session.getRawJSON();

		//keep the lifetime of the session, but let it look newly created
		long dt = session.getSession().getValidUntil() - session.getSession().getCreatedAt();

		//the new creation date lies 5 minutes in the past
		long safeTime = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5);

		// Example: created at T and valid until T+3,600,000 ms gives dt=3,600,000; with now=N,
		// createdAt becomes N-300,000 and validUntil N+3,300,000.
		sessCfg.put("validUntil", safeTime + dt);
		sessCfg.put("createdAt", safeTime);

		session = new CMPSession(sessCfg);
		return session;
	}

    /**
     * Hook run before upload; throwing InterruptedException stops that push without an error.
     */
    public interface PreUploadRunnable{
        void preUpload(Context ctx, String projectId) throws InterruptedException;
    }
}
