/*
 * Base tile for one project in the workspace: a fixed-size preview, a one-line title and a
 * one-line subtitle stacked in a column, plus an edit button in the top-end corner that opens a
 * popup menu. setModel stores the view model and refills the texts from its DTO, and id, type and
 * description are all read from that DTO. Subclasses name the project id their actions work on and
 * add menu entries in onOpenMenu. Deleting asks for confirmation and then goes through
 * ServiceProjects, as does retrying a failed job.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.projectmanager.meta.DTProjectType;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * A project tile of the workspace: preview, name, kind, and a menu of project actions (the
 * subclasses for local and cloud projects add their actions in {@link #onOpenMenu}).
 */
public abstract class ViewProject extends FrameLayout {
	/**
	 * 140 dp in pixels, used for the preview's width and height and for the width of both text
	 * lines, so long names are cut off.
	 */
	protected final int mImagePreviewSize;
	/**
	 * Pattern from the resources, formatted in the device's default locale.
	 */
	protected final SimpleDateFormat mSdf;
	protected final ProjectsDataSet mProjectsDataSet;

	private final AbsAnalyticsCewe mAnalytics;
	private final ServiceProjects mServiceProjects;
	private final AdapterPageWorkspace.MobileWarningInfoProvider mMobileWarnerInfoProvider;

	private final ViewImage2 mImagePreview;
	private final TextView mTitle;
	private final TextView mSubtitle;
	/**
	 * Null until setModel is called; until then the DTO, id and type getters return null.
	 */
	private ViewModel mModel;

	public ViewProject(Context context, AbsAnalyticsCewe analytics, ServiceProjects serviceProjects,
			AdapterPageWorkspace.MobileWarningInfoProvider mobileWarnerInfoProvider, ProjectsDataSet projectsDataSet) {
		super(context);
		mAnalytics = analytics;
		mServiceProjects = serviceProjects;
		mMobileWarnerInfoProvider = mobileWarnerInfoProvider;
		mProjectsDataSet = projectsDataSet;
		mImagePreviewSize = UIProperties.dipToPix(140);
		mSdf = new SimpleDateFormat(context.getString(R.string.pm_tile_lastsavedat_datepattern), Locale.getDefault());

		int pad = UIProperties.GetPadding();
		LinearLayout column = new LinearLayout(context);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setPadding(pad, pad, pad, pad);
		mImagePreview = new ViewImage2(context);
		column.addView(mImagePreview, new LinearLayout.LayoutParams(mImagePreviewSize, mImagePreviewSize));
		mTitle = new TextView(context);
		mTitle.setSingleLine();
		column.addView(mTitle, new LinearLayout.LayoutParams(mImagePreviewSize, LayoutParams.WRAP_CONTENT));
		mSubtitle = new TextView(context);
		mSubtitle.setSingleLine();
		column.addView(mSubtitle, new LinearLayout.LayoutParams(mImagePreviewSize, LayoutParams.WRAP_CONTENT));
		addView(column, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		ImageButton menu = new ImageButton(context);
		menu.setImageResource(R.drawable.ico_common_edit);
		menu.setBackgroundColor(0);
		menu.setContentDescription("Project actions");
		// A new popup is built on every tap, so onOpenMenu fills it afresh each time.
		menu.setOnClickListener(v -> {
			PopupMenu popup = new PopupMenu(getContext(), v);
			onOpenMenu(popup);
			popup.show();
		});
		// A 40 dp square placed over the column at the top-end corner of the frame.
		addView(menu, new LayoutParams(UIProperties.dipToPix(40), UIProperties.dipToPix(40), Gravity.TOP | Gravity.END));
	}

	/* ---- model ---- */

	public void setModel(ViewModel model) {
		mModel = model;
		populateView();
	}

	public ViewModel getModel() {
		return mModel;
	}

	public DTO getModelDTO() {
		return mModel == null ? null : mModel.getDTO();
	}

	/**
	 * @return the id of the local project (last segment of the model's id); null without a model
	 */
	public String getProjectId() {
		DTO dto = getModelDTO();
		if (dto == null) {
			return null;
		}
		// A DTO without an id gives null rather than failing.
		Id id = dto.get(DTId.class, null);
		return id == null ? null : id.getLastSegment();
	}

	public ProjectType getProjectType() {
		DTO dto = getModelDTO();
		// A missing type is looked up as an empty id.
		return dto == null ? null : ProjectType.fromId(dto.get(DTProjectType.class, ""));
	}

	/**
	 * @return the id the project's actions work on
	 */
	protected abstract String getPrimaryProjectId();

	/**
	 * @return all ids the project is known by (local, remote)
	 */
	protected List<String> getProjectIds() {
		// The list has one entry, which is null when there is no model.
		return java.util.Collections.singletonList(getProjectId());
	}

	/* ---- view ---- */

	protected void populateView() {
		populateView((String) null);
	}

	/**
	 * Shows name and kind; a search text is not highlighted.
	 */
	protected void populateView(String searchText) {
		DTO dto = getModelDTO();
		// Without a model both lines are cleared, so a reused tile shows nothing stale.
		if (dto == null) {
			mTitle.setText("");
			mSubtitle.setText("");
			return;
		}
		String name = dto.get(DTDisplayName.class, "");
		// A missing or empty name shows the unnamed-project text instead.
		mTitle.setText(name == null || name.isEmpty() ? getContext().getString(R.string.as_title_project_unnamed) : name);
		mSubtitle.setText(getProjectDescription(getContext(), dto));
	}

	/**
	 * Adds the actions every project has; subclasses add theirs after calling this.
	 */
	protected void onOpenMenu(PopupMenu menu) {
	}

	protected ViewImage2 getImagePreview() {
		return mImagePreview;
	}

	/**
	 * @return the image shown when the preview can't be made
	 */
	protected int getImageMissingRes() {
		return R.drawable.global_project_no_image;
	}

	protected static String formatTimestamp(SimpleDateFormat sdf, Date date) {
		return sdf.format(date);
	}

	/**
	 * Asks and then deletes the project (and its cloud copy if purge).
	 */
	protected void onDelete(boolean purge) {
		final String id = getPrimaryProjectId();
		// Without an id nothing is asked and nothing is deleted.
		if (id == null) {
			return;
		}
		Dlg.buildMessage(getContext())
				.setMessage(TextRes.from(getContext().getString(R.string.pm_msg_reallydelete, id)))
				.addButton(R.string.editor_contextmenu_delete, dialog -> {
					dialog.dismiss();
					// Deletes only after the user confirms; closing the dialog leaves the project
					// as it is.
					mServiceProjects.delete(id, purge);
				})
				.addButtonClose(Dialog::dismiss)
				.create()
				.show();
	}

	public AbsAnalyticsCewe getAnalytics() {
		return mAnalytics;
	}

	public ServiceProjects getServiceProjects() {
		return mServiceProjects;
	}

	public AdapterPageWorkspace.MobileWarningInfoProvider getMobileWarnerInfoProvider() {
		return mMobileWarnerInfoProvider;
	}

	/* ---- shared helpers ---- */

	/**
	 * @return the localized name of the project kind
	 */
	public static String getLocalizedProjectType(Context context, PhotoworldProjectType type) {
		ProjectType projectType = type == null ? null : ProjectType.fromId(type.getId());
		return ViewWorkspace.getProjectTypeName(context, projectType);
	}

	/**
	 * @return the kind of the project as a line for the project's tile or details
	 */
	public static String getProjectDescription(Context context, DTO projectDTO) {
		ProjectType type = ProjectType.fromId(projectDTO.get(DTProjectType.class, ""));
		// Unknown and damaged projects get an empty line.
		if (type == null || type == ProjectType.DAMAGED) {
			return "";
		}
		return ViewWorkspace.getProjectTypeName(context, type);
	}

	/**
	 * Runs the failed job of the project again.
	 */
	public static void onRetry(Context context, ServiceProjects serviceProjects, String projectId, Throwable failReason) {
		// Nothing happens when the id is null or the service says the job can't be retried.
		if (projectId != null && serviceProjects.isRetryable(projectId)) {
			serviceProjects.retry(projectId);
		}
	}
}
