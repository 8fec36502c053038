/*
 * A split view that shows one selected project: a preview image in the left column, and its name,
 * description and action rows in the right column. setProject records the selection in mCurrent on
 * the caller's thread. It then chains a background task that waits for the previous load and asks
 * the Options and then the Preview to refresh. Each part first waits until its layout has been
 * inflated and attached (its mLoaded flag); the Preview also waits until a measure pass has seen
 * its image frame with a height (mMeasured). They then compute on the background thread and post
 * view changes to the main looper. When a refresh ends with InterruptedException, its abortPost
 * flag makes its queued updates do nothing.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatImageView;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.bitmap.BitmapLookAndFeelFactory;
import com.brilaro.wdg.bitmap.StandardBitmapLoader;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.WaitingView;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.SplitView23;
import de.brilaro.cewe.applib.core.utils.DebounceLock;
import de.brilaro.cewe.applib.core.utils.UtilsBitmap;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTRemoteProjectId;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.meta.DTProjectType;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Err;
import std.Lang;
import std.Optional;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class ViewProjectDetails extends SplitView23 {
	/**
	 * Fallback drawable that loadProjectPreviewOrError uses when it is passed a resource of 0.
	 */
	public static final int DEFAULT_IMAGE_MISSING_RESOURCE =R.drawable.ic_crop_original_black_48dp;
	UIController mController;
	/**
	 * Always this view itself; the constructor assigns it.
	 */
	SplitView23 mColumns;
	ServiceProjects mServiceProjects;
	CWWorkspace mWorkspace;
	/**
	 * One lock shared by every option click handler, so the handlers guard each other as well as
	 * themselves.
	 */
	protected DebounceLock mDebounceLock=new DebounceLock();
	IOptions mOptions;
	Preview mPreview;
	SimpleDateFormat mSdf;
	WaitingView mWaitingView;
	AbsAnalyticsCewe mAnalytics;
	AdapterPageWorkspace.MobileWarningInfoProvider mMobileWarningInfoProvider;
	/**
	 * Project chosen by the last setProject, or null for none. Click handlers and
	 * Options.setProject read it under this view's monitor.
	 */
	CurrentData mCurrent;
	/**
	 * Last load task that was started. The first load awaits this initial task, which is built
	 * from Result.none().
	 */
	Task mSetProject=Task.SettableTask.create(Result.none());
	/**
	 * Handler on the main looper behind the overridden post, so posted work runs on the main
	 * thread whether or not this view is attached.
	 */
	Handler mHandler=new Handler(Looper.getMainLooper());
	/**
	 * Set to true once by onMeasure and never reset here. Background loads wait on it through
	 * isMeasured.
	 */
	AtomicBoolean mMeasured=new AtomicBoolean(false);

	public ViewProjectDetails(UIController ctrl, ServiceProjects serviceProjects, AbsAnalyticsCewe analytics, AdapterPageWorkspace.MobileWarningInfoProvider mobileWarningInfoProvider) {
		super(ctrl.getContext());
		mController=ctrl;
		mColumns=this;
		mServiceProjects=serviceProjects;
		mWorkspace=serviceProjects.getWorkspace();
		// The split ratio is chosen here and again on every configuration change.
		setSplitRatio();
		mAnalytics=analytics;
		mMobileWarningInfoProvider=mobileWarningInfoProvider;
		mWaitingView = new WaitingView(getContext());
		addView(mWaitingView);
		// The waiting view is added as a child but starts hidden; showWait and hideWait toggle it.
		hideWait();
		// Both parts are created while holding this view's monitor, the same monitor setProject
		// takes. Their constructors start the asynchronous building of their layouts.
		synchronized (this){
			mPreview = new Preview();
			mPreview.setImageMissingResource(R.drawable.ic_crop_original_black_48dp);
			mOptions = createOptions();
		}

	}

	/**
	 * Clears the selection without taking the monitor. After this, setProject(null) returns at
	 * once, and setProject with the previous id reloads instead of being skipped.
	 */
	protected void resetCurrent() {
		mCurrent = null;
	}
	protected void showWait(){
		mWaitingView.showWait();
	}

	protected void hideWait(){
		mWaitingView.hideWait();
	}

	/**
	 * A landscape tablet gets a 3:2 split; every other screen gets 1:1.
	 */
	private void setSplitRatio() {
		if(isLandscapeTablet()){
			mColumns.setSplitRatio(3,2);
		} else {
			mColumns.setSplitRatio(1,1);
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setSplitRatio();
	}

	/**
	 * Landscape is decided by comparing display width and height in pixels, not by reading the
	 * orientation setting.
	 */
	private boolean isLandscapeTablet(){
		Resources res = getResources();
		return res.getDisplayMetrics().widthPixels > res.getDisplayMetrics().heightPixels
				&& UIProperties.IsScreenTablet();
	}


	protected UIController getController() {
		return mController;
	}

	/**
	 * True only after the preview layout is attached and its image frame has a measured height
	 * above zero. onMeasure reads it to decide whether a measure pass counts.
	 */
	protected boolean allLoaded() {
		return mPreview.mLoaded.get()&&mPreview.mImageFrame!=null&&mPreview.mImageFrame.getMeasuredHeight()>0;
	}

	/**
	 * Skips the work when the same project id is selected again, or when null is passed while
	 * nothing is selected. For example, two calls with DTOs of equal DTId start only one load.
	 */
	public synchronized void setProject(DTO projectDTO) {
		Id projectId = (projectDTO!=null)?projectDTO.get(DTId.class).get():null;
		if(mCurrent!=null&&projectId!=null&&projectId.equals(mCurrent.projectId)){
			return;
		}
		if(projectId==null&&mCurrent==null){
			return;
		}
		// Stops the running load so that its waits end and its queued UI updates are aborted
		// before a new load replaces it.
		mSetProject.interrupt();
		if(projectId!=null) {
			CurrentData newData = new CurrentData();
			newData.projectDTO = projectDTO;
			newData.projectId = projectId;
			// Data source ids with this prefix mark online projects, the same test isOnlineProject
			// uses. Online: primaryId is segment 0 and secondaryId is the last segment. Local:
			// primaryId is the last segment and secondaryId is the remote project id.
			if(!projectId.getDataSourceId().startsWith("cmp-only-project")){
				newData.primaryId = projectId.getLastSegment();
				newData.secondaryId = projectDTO.get(DTRemoteProjectId.class).get("");
				// An empty remote id is stored as null, so secondaryId is either a real id or
				// null.
				if(newData.secondaryId.isEmpty())
					newData.secondaryId=null;
				newData.online=false;
			} else {
				newData.primaryId = projectId.getSegment(0);
				newData.secondaryId = projectId.getLastSegment();
				newData.online = true;
			}
			mCurrent=newData;
		} else {
			mCurrent=null;
		}

		// Each load runs in the background after the previous load task has finished or was
		// interrupted above; an interrupted load ends quickly and drops its queued UI updates.
		final Task t = mSetProject;
		// The previous task t is captured before mSetProject is reassigned, so the new task waits
		// on its predecessor and not on itself.
		mSetProject = Task.create(Exec.inBackground(),()->{
			try {
				Result r = t.await();
				// If this task was interrupted while it waited (the previous one was not), it ends
				// with an Interrupted error that wraps the earlier one instead of loading a stale
				// project; a previous task that was interrupted itself does not stop this load.
				if(r.hasErr()&&((AsyncErr)r.getErr()).getType()== AsyncErr.AsyncErrType.Interrupted&&!t.isInterrupted()){
					r.logErr();
					return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, ((AsyncErr)r.getErr())));
				}
				try {

					// Options update first because the preview may block until the view is
					// measured. A null projectDTO makes both parts clear their content.
					mOptions.setProject(projectDTO);
					mPreview.setProject(projectDTO);

				} catch (InterruptedException e) {
					e.printStackTrace();
					return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted,e));
				}
			} catch(Throwable e){
				// Any other failure is printed and rethrown out of the task.
				e.printStackTrace();
				throw e;
			}
			return Result.none();
		});
	}

	/**
	 * Routes every post from this view and its inner parts to the main-looper handler. A refused
	 * post, as when the looper is quitting, throws instead of returning false.
	 */
	@Override
	public boolean post(Runnable r) {
		boolean ret = mHandler.post(r);
		if(!ret)throw new RuntimeException();
		return ret;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// allLoaded is read before super.onMeasure, so it reflects layout from earlier passes. The
		// flag is set only on a pass with a positive height spec after the preview frame already
		// had a height.
		boolean f = allLoaded();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(MeasureSpec.getSize(heightMeasureSpec)>0&&f&&!mMeasured.get()) {
			synchronized (mMeasured) {
				// Set and notify under the monitor that isMeasured waits on, so a waiter cannot
				// miss the change.
				mMeasured.set(true);
				mMeasured.notifyAll();
			}
		}
	}

	/**
	 * Blocks until onMeasure has set mMeasured, with a lock-free fast path once it is set.
	 * onMeasure runs on the main thread, so calling this there would block the thread that must
	 * set the flag.
	 */
	protected void isMeasured() throws InterruptedException {
		if(mMeasured.get()) return;
		synchronized (mMeasured) {
			while(!mMeasured.get()) mMeasured.wait();
		}
	}

	/**
	 * Hook for subclasses; the default allows renaming. It runs from the constructor, before any
	 * subclass field initializers have run.
	 */
	protected IOptions createOptions() {
		return new Options(true);
	}

	/**
	 * Left column: an image view with a loading spinner stacked on top inside the layout's image
	 * frame.
	 */
	protected class Preview {

		private ViewGroup mMainLayout;
		private FrameLayout mImageFrame;
		private ImageView mImage;
		private ViewPleaseWait mLoadingSpinner;
		private int mImageMissingResource;
		private AtomicBoolean mLoaded=new AtomicBoolean(false);

		/**
		 * The views are built in the block given to UIController.asyncViewInit. Adding them to the
		 * frame and to the left side is posted to the main thread. mLoaded is set in a finally
		 * block, so waiters are released even if attaching throws.
		 */
		public Preview() {
			UIController.asyncViewInit(()->{
				synchronized (this){
					mMainLayout = (ViewGroup)LayoutInflater.from(ViewProjectDetails.this.getContext()).inflate(R.layout.project_details_preview, null);
					mImageFrame = (FrameLayout)mMainLayout.findViewById(R.id.image_frame);
					mImage = new AppCompatImageView(ViewProjectDetails.this.getContext());
					// Transparent background and 30dp padding on every side; the padding is part
					// of the measured size later used as the preview target size.
					mImage.setBackgroundColor(0);
					int px30dp = UIProperties.dipToPix(30f);
					mImage.setPadding(px30dp, px30dp, px30dp, px30dp);
					mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
				FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				imageLayoutParams.gravity = Gravity.CENTER;
				synchronized (ViewProjectDetails.this){
					ViewProjectDetails.this.post(() -> {
						synchronized (this){
							try {
								mLoadingSpinner = new ViewPleaseWait(ViewProjectDetails.this.getContext());
								mImageFrame.addView(mImage, imageLayoutParams);
								mImageFrame.addView(mLoadingSpinner, imageLayoutParams);
								ViewProjectDetails.this.setLeftSideContent(mMainLayout, 1);
							} finally {
								synchronized (mLoaded){
									mLoaded.set(true);
									mLoaded.notifyAll();
								}
							}
						}
					});
				}
			});
		}
		/**
		 * Blocks until the posted attach step has run. Both setImage and setProject need
		 * mLoadingSpinner, which is only created there.
		 */
		protected void isLoaded() throws InterruptedException {
			if(mLoaded.get()) return;
			synchronized (mLoaded){
				while(!mLoaded.get()) mLoaded.wait();
			}
		}

		/**
		 * Must run on the main thread. A null bitmap only shows the spinner over whatever image is
		 * present; a non-null one hides the spinner and replaces the image.
		 */
		protected void setImage(Bitmap bmp) {
			if(bmp==null) {
				mLoadingSpinner.setVisibility(View.VISIBLE);
			} else {
				mLoadingSpinner.setVisibility(View.GONE);
				mImage.setImageBitmap(bmp);
			}
		}

		public int getImageMissingResource() {
			return mImageMissingResource;
		}

		public void setImageMissingResource(int imageMissingResource) {
			mImageMissingResource = imageMissingResource;
		}

		/**
		 * -- this method is expected to be called in a background thread --
		 * @postcondition every thrown InterruptedException happens always after ensuring to abort the corresponding post operation
		 */
		@NotInMain
		public void setProject(@Nullable DTO projectDTO) throws InterruptedException {
			// Shared by the posts of this call alone. It is set when this call ends with
			// InterruptedException, so updates it queued earlier skip their work.
			AtomicBoolean abortPost = new AtomicBoolean(false);
			try {
				isLoaded();
				if(Thread.currentThread().isInterrupted()) throw new InterruptedException();
				if(projectDTO == null) {
					// A null project just shows the spinner.
					post(()->setImage(null));
				} else {
					post(()->{
						if(abortPost.get()) return;
						setImage(null);
					});
					// The image view must have its real size first, because its measured width and
					// height become the size the preview is fitted inside.
					isMeasured();
					if(Thread.currentThread().isInterrupted()) throw new InterruptedException();
					try {
						AtomicBoolean dependendOnDownload = new AtomicBoolean();
						// Loads on this background thread. A failure other than interruption
						// yields the tinted missing-image bitmap, or null if that drawable cannot
						// be decoded.
						Bitmap bmp = loadProjectPreviewOrError(getContext(),projectDTO,mServiceProjects,mImage.getMeasuredWidth(),mImage.getMeasuredHeight(),mImageMissingResource,dependendOnDownload);
						if(Thread.currentThread().isInterrupted()) throw new InterruptedException();
						post(()->{
							if(abortPost.get()) return;
							mLoadingSpinner.setVisibility(View.GONE);
							mImage.setImageBitmap(bmp);
						});
					} catch (InterruptedException e) {
						// Rethrown to the outer handler, which sets abortPost before propagating.
						throw e;
					}
				}
				if(Thread.currentThread().isInterrupted()) throw new InterruptedException();
			} catch (InterruptedException e) {
				abortPost.set(true);
				throw e;
			}

		}
	}
	/**
	 * Right column: two text lines, an optional third text layout, and a list of option rows built
	 * by the subclass. Each row's view is created at once, but it is attached on the main thread
	 * later.
	 */
	public abstract class OptionsBase implements IOptions {
		protected ViewGroup mMainLayout;
		protected ViewGroup mOptionsLayout;
		protected ViewGroup mTexts;
		protected TextView mTextLine1;
		protected TextView mTextLine2;
		protected LinearLayout mTextLine3Layout;
		protected AtomicBoolean mLoaded=new AtomicBoolean(false);

		protected OptionsBase() {
			UIController.asyncViewInit(()-> {
				try {
					// The date pattern comes from a string resource. An invalid pattern is logged
					// and replaced by the default SimpleDateFormat. mSdf belongs to the outer view
					// and is later used when restoring.
					mSdf = new SimpleDateFormat(getContext().getString(R.string.pm_tile_lastsavedat_datepattern));
				} catch(IllegalArgumentException e) {
					LoggerFactory.getLogger(getClass()).error("the date pattern is wrong: " + getContext().getString(R.string.pm_tile_lastsavedat_datepattern));
					mSdf = new SimpleDateFormat();
				}
				synchronized (this) {
					mMainLayout = (ViewGroup)LayoutInflater.from(getContext()).inflate(R.layout.project_details_options, null);
					mOptionsLayout = (ViewGroup)mMainLayout.findViewById(R.id.options_layout);
					mTexts = (ViewGroup)mMainLayout.findViewById(R.id.texts);
					mTextLine1 = (TextView)mTexts.findViewById(R.id.text_line1);
					mTextLine2 = (TextView)mTexts.findViewById(R.id.text_line2);
					mTextLine3Layout = (LinearLayout)mTexts.findViewById(R.id.text_line3_layout);

					mTextLine1.setText("");
					mTextLine2.setText("");
					// Tablets get the medium text appearance; other screens get the small one.
					mTextLine1.setTextAppearance(getContext(), UIProperties.IsScreenTablet() ? R.style.TextAppearance_Medium : R.style.TextAppearance_Small);
					mTextLine2.setTextAppearance(getContext(), UIProperties.IsScreenTablet() ? R.style.TextAppearance_Medium : R.style.TextAppearance_Small);
					// Rows are created here, while this object's monitor is held, and before the
					// layout is attached to the right side.
					createOptions();
					fillTextLine3Layout(mTextLine3Layout);
				}
				post(() -> {
					synchronized (this) {
						try {
							// mLoaded is set in the finally block, so setProject callers stop
							// waiting even if attaching fails.
							setRightSideContent(mMainLayout,1);
						} finally{
							synchronized (mLoaded) {
								mLoaded.set(true);
								mLoaded.notifyAll();
							}
						}
					}
				});
			});

		}

		/**
		 * Empty hook; subclasses can add views to the third text line.
		 */
		protected void fillTextLine3Layout(LinearLayout mTextLine3Layout) {
		}

		@NotInMain
		protected abstract void createOptions();

		/**
		 * Reads mCurrent when the debounced action runs, not when it is tapped. Online projects
		 * get their own confirmation text. Only the Yes button deletes by primaryId and then calls
		 * parentCloseView.
		 */
		void onClickDelete(View v) {
			mDebounceLock.tryDebounced(500,()->{
				final CurrentData cur;
				synchronized (ViewProjectDetails.this){
					cur=mCurrent;
				}
				if(cur==null) return;
				String pName = cur.projectDTO.get(DTDisplayName.class, "");
				String msg;
				if(cur.online) {
					msg = getContext().getString(R.string.pm_msg_reallydelete_on_cewe_myphotos, pName);
				} else {
					msg = getContext().getString(R.string.pm_msg_reallydelete, pName);
				}
				DialogBuilderFactory.showNoYesDialog(getContext(), null, TextRes.from(msg),(dialog)->dialog.dismiss(),(dialog)->{
					dialog.dismiss();
					mServiceProjects.delete(cur.primaryId, true);
					parentCloseView();
				});

			});
		}

		protected void setTextLine1(CharSequence text) {
			mTextLine1.setText(text);
		}

		protected void setTextLine2(CharSequence text) {
			mTextLine2.setText(text);
		}

		/**
		 * The row is inflated on the caller's thread and returned at once. It is added to
		 * mOptionsLayout on the main thread, starting as GONE until setProject shows it. Without
		 * an info listener the info button is made INVISIBLE, so it keeps its space and the rows
		 * stay aligned.
		 */
		protected View option(String text, OnClickListener l, @Nullable OnClickListener lInfo) {
			ViewGroup optionView = (ViewGroup)LayoutInflater.from(getContext()).inflate(R.layout.project_details_option, null);
			// The looked-up views are handed to the main-thread post under the row's monitor, so
			// that thread sees them.
			synchronized (optionView){
				TextView text1 = (TextView)optionView.findViewById(R.id.option_text);
				View infoButton = optionView.findViewById(R.id.info_button);
				post(()->{
					synchronized (optionView){
						optionView.setVisibility(View.GONE);
						mOptionsLayout.addView(optionView);
						optionView.setOnClickListener(l);
						text1.setText(text);
						text1.setTextAppearance(getContext(), UIProperties.IsScreenTablet() ? R.style.TextAppearance_Medium : R.style.TextAppearance_Small);
						text1.setTextColor(getContext().getResources().getColor(R.color.href));
						if(lInfo != null) {
							infoButton.setOnClickListener(lInfo);
						} else {

							infoButton.setVisibility(View.INVISIBLE);
						}
					}
				});
			}
			return optionView;
		}

		protected View option(@StringRes int resid, OnClickListener l, @Nullable OnClickListener lInfo) {
			return option(getContext().getResources().getString(resid), l, lInfo);
		}

		protected void isLoaded() throws InterruptedException {
			if(mLoaded.get()) return;
			synchronized (mLoaded){
				while(!mLoaded.get()) mLoaded.wait();
			}
		}
	}
	/**
	 * Same data source prefix test that setProject uses to set CurrentData.online.
	 */
	public static boolean isOnlineProject(DTO projectDTO) {
		return projectDTO.getDataSourceId().startsWith("cmp-only-project");
	}
	/**
	 * Default option set with eight rows. Which rows show depends on whether the project is
	 * online, whether a cloud source exists, the snapshot count and the renaming flag.
	 */
	protected class Options extends OptionsBase {
		private View mOptionEdit;
		private View mOptionRename;
		private View mOptionDownload;

		private View mOptionDuplicate;
		private View mOptionRestore;
		private View mOptionExport;
		private View mOptionUpload;
		private View mOptionDelete;
		private boolean mRenamingAllowed;

		/**
		 * With false, the rename row stays hidden for every project.
		 */
		Options(boolean allowRenaming) {
			mRenamingAllowed=allowRenaming;
		}

		@NotInMain
		@Override
		protected void createOptions() {
			// Removes only rows already attached; the rows created below are attached later
			// through posts.
			if(mOptionsLayout!=null) {
				mOptionsLayout.removeAllViews();
			}
			mOptionEdit = option(R.string.open, this::onClickEdit, null);

			mOptionDuplicate = option(R.string.pm_action_cloneproject, this::onClickDuplicate, null);
			mOptionDelete = option(R.string.editor_contextmenu_delete, this::onClickDelete, null);
			mOptionRestore = option(R.string.pm_action_restore, this::onClickRestore, null);
			mOptionExport = option(R.string.pm_action_export, this::onClickExport, null);
			mOptionUpload = option(R.string.online_projects_upload, this::onClickUpload, null);
			mOptionRename = option(R.string.pm_action_rename, this::onClickRename, null);
			mOptionDownload = option(R.string.online_projects_download, this::onClickDownload,null);

		}

		@NotInMain
		@Override
		public void setProject(DTO projectDTO) throws InterruptedException {
			// First posts a step that clears the texts and hides all rows. Visibilities are then
			// computed on this thread and shown by a second post. Both posts check abortPost, so
			// an interrupted call leaves neither step to run.
			AtomicBoolean abortPost = new AtomicBoolean(false);
			try {
				isLoaded();
				post(()->{
					synchronized (this){
						if(abortPost.get()) return;
						setTextLine1(null);
						setTextLine2(null);
						mOptionExport.setVisibility(View.GONE);
						mOptionRestore.setVisibility(View.GONE);
						mOptionDelete.setVisibility(View.GONE);
						mOptionDuplicate.setVisibility(View.GONE);
						mOptionEdit.setVisibility(View.GONE);
						mOptionUpload.setVisibility(View.GONE);
						mOptionRename.setVisibility(View.GONE);
						mOptionDownload.setVisibility(View.GONE);
					}
				});
				if(Thread.currentThread().isInterrupted()) throw new InterruptedException();
				final CurrentData cur;
				synchronized (ViewProjectDetails.this){
					cur=mCurrent;
				}

				// With no selection, the rows stay hidden after the clearing step.
				if(cur==null) return;
				// Online projects show only download and delete. Local projects show edit,
				// duplicate, export and delete. Upload appears only when the "SourceCWCloud"
				// source exists, rename only when renaming is allowed, and restore depends on the
				// snapshot count.
				final int editVisibility = cur.online? View.GONE:View.VISIBLE;
				final int duplicateVisibility = cur.online?View.GONE:View.VISIBLE;
				final int exportVisibility = cur.online?View.GONE:View.VISIBLE;
				final int uploadVisibility = cur.online||!SM.get().getSourceBySourceId("SourceCWCloud").isPresent()?View.GONE:View.VISIBLE;
				final int renameVisibility= cur.online||!mRenamingAllowed ? View.GONE : View.VISIBLE;
				final int downloadVisibility=cur.online?View.VISIBLE:View.GONE;
				final String pName = projectDTO.get(DTDisplayName.class, "");
				// An empty display name falls back to the unnamed-project title.
				final String line2=pName.isEmpty()?getContext().getString(R.string.as_title_project_unnamed):pName;
				final String line1=ViewProject.getProjectDescription(getContext(),projectDTO);
				if(Thread.currentThread().isInterrupted()) throw new InterruptedException();
				// restoring needs at least two snapshots
				final int restoreVisibility=cur.online?View.GONE:ViewProjectLocal.getSnapshots(getContext(),mServiceProjects,cur.primaryId).size()>=2?View.VISIBLE:View.GONE;
				// Delete is passed as VISIBLE for every selected project.
				post(()->showTextsAndOptions(abortPost, line1, line2, View.VISIBLE, editVisibility, duplicateVisibility,
						restoreVisibility, exportVisibility, uploadVisibility, renameVisibility, downloadVisibility));

			} catch (InterruptedException e) {
				abortPost.set(true);
				throw e;
			}
		}

		/**
		 * Shows the project's texts and the option rows with the computed visibilities, unless the
		 * update was aborted meanwhile (the delete row is always shown by the caller).
		 */
		void showTextsAndOptions(AtomicBoolean abortPost, String line1, String line2,
				int deleteVisibility, int editVisibility, int duplicateVisibility, int restoreVisibility, int exportVisibility,
				int uploadVisibility, int renameVisibility, int downloadVisibility) {
			// Takes the same monitor as the clearing post, so a clear and a show never interleave.
			synchronized (this){
				if(abortPost.get()) return;
				setTextLine1(line1);
				setTextLine2(line2);
				mOptionDelete.setVisibility(deleteVisibility);
				mOptionEdit.setVisibility(editVisibility);
				mOptionDuplicate.setVisibility(duplicateVisibility);
				mOptionRestore.setVisibility(restoreVisibility);
				mOptionExport.setVisibility(exportVisibility);
				mOptionUpload.setVisibility(uploadVisibility);
				mOptionRename.setVisibility(renameVisibility);
				mOptionDownload.setVisibility(downloadVisibility);
			}
		}
		/**
		 * Uses tryLocked instead of a 500 ms debounce. Downloads by primaryId, which for an online
		 * project is segment 0 of its id, then closes the view.
		 */
		void onClickDownload(View v) {
			mDebounceLock.tryLocked(() -> {
				final CurrentData cur;
				synchronized (ViewProjectDetails.this){
					cur=mCurrent;
				}
				if (cur!=null) {
					ViewProjectRemote.onClickDownload(
							ViewProjectDetails.this.getContext(),
							mMobileWarningInfoProvider,
							mServiceProjects,
							mAnalytics,
							cur.primaryId);
					parentCloseView();
				}
			});
		}
		/**
		 * Holds the debounce lock by hand. The callback passed to openWorkspaceProject unlocks it
		 * after 500 ms, and any throwable unlocks it at once before being rethrown.
		 */
		void onClickEdit(View v) {
			if(!mDebounceLock.tryLock()) return;
			try {
				final CurrentData cur;
				synchronized (ViewProjectDetails.this){
					cur=mCurrent;
				}
				if(cur!=null) {
					((AbsUIS)mController.getCurrentUIS()).openWorkspaceProject(mWorkspace,cur.primaryId,()->mDebounceLock.unlockDelayed(500));
				}
			} catch(Throwable e) {
				mDebounceLock.unlock();
				throw e;
			}
		}

		/**
		 * Clones the local project, prefixing the copy's name with the localized copy-of text,
		 * then closes the view.
		 */
		void onClickDuplicate(View v) {
			mDebounceLock.tryDebounced(500,()->{
				final CurrentData cur;
				synchronized (ViewProjectDetails.this){
					cur=mCurrent;
				}
				if(cur== null || cur.primaryId==null) return;
				ProjectType.fromId(cur.projectDTO.get(DTProjectType.class, ""));
				final String prefix = getContext().getString(R.string.pm_copy_of);
				mServiceProjects.clone(cur.primaryId, Optional.some(prefix));
				ViewProjectDetails.this.parentCloseView();
			});
		}

		/**
		 * Fetches the snapshot list again when the click runs and formats snapshot dates with the
		 * shared mSdf.
		 */
		void onClickRestore(View v) {
			mDebounceLock.tryDebounced(500,()->{
				final CurrentData cur;
				synchronized (ViewProjectDetails.this){
					cur=mCurrent;
				}
				if(cur==null) return;
				ViewProjectLocal.onRestore(getContext(), mServiceProjects, cur.projectDTO, cur.primaryId, ViewProjectLocal.getSnapshots(getContext(), mServiceProjects, cur.primaryId), mSdf, mAnalytics,ViewProjectDetails.this::parentCloseView);
			});
		}

		void onClickExport(View v) {
			mDebounceLock.tryDebounced(500,()->{
				final CurrentData cur;
				synchronized (ViewProjectDetails.this){
					cur=mCurrent;
				}
				if(cur==null) return;
				ViewProjectLocal.onExport(getContext(), cur.projectDTO, cur.primaryId, mAnalytics, mServiceProjects, ViewProjectDetails.this::parentCloseView);
			});
		}

		/**
		 * Reads the PPM2MCF export setting, the resources factory and the app's cache directory
		 * when the click runs, then hands everything to ViewProjectLocal.onUpload.
		 */
		void onClickUpload(View v) {
			mDebounceLock.tryLocked(()->{
				final CurrentData cur;
				synchronized (ViewProjectDetails.this){
					cur=mCurrent;
				}
				if(cur==null) return;
				final boolean ppm2MCFExportEnabled = getController().getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().isPPM2MCFExportEnabled();
				CWResourcesFactory rResources = mController.getCEWE().getModule(CWMResources.class).getFactory();
				File cacheDirs = mController.getContext().getCacheDir();
				ViewProjectLocal.onUpload(getContext(), cur.primaryId, mMobileWarningInfoProvider, mServiceProjects, mAnalytics, ViewProjectDetails.this::parentCloseView, rResources, cacheDirs, ppm2MCFExportEnabled);
			});
		}

		void onClickRename(View v) {
			mDebounceLock.tryDebounced(500,()->{
				CurrentData cur;
				synchronized (ViewProjectDetails.this){
					cur=mCurrent;
				}
				if(cur==null) return;
				ViewProjectLocal.onRename(getContext(), cur.projectDTO, cur.primaryId, mServiceProjects, () -> ViewProjectDetails.this.parentCloseView());
			});
		}

		/**
		 * Runnable that forwards its twelve captured values to
		 * ViewProjectDetails.Options.showTextsAndOptions, so the call can run later on another thread or
		 * queue.
		 */
		public static final class Update implements Runnable {
			/**
			 * Target instance; run holds no lock itself, since showTextsAndOptions takes the
			 * Options monitor.
			 */
			private final ViewProjectDetails.Options options;
			private final AtomicBoolean abortPost;
			private final int renameVisibility;
			private final int downloadVisibility;
			private final String line1;
			private final String line2;
			private final int deleteVisibility;
			private final int editVisibility;
			private final int duplicateVisibility;
			private final int restoreVisibility;
			private final int exportVisibility;
			private final int uploadVisibility;

			public Update(ViewProjectDetails.Options options, AtomicBoolean abortPost, String line1, String line2, int deleteVisibility, int editVisibility, int duplicateVisibility, int restoreVisibility, int exportVisibility, int uploadVisibility, int renameVisibility, int downloadVisibility) {
				this.options = options;
				this.abortPost = abortPost;
				this.line1 = line1;
				this.line2 = line2;
				this.deleteVisibility = deleteVisibility;
				this.editVisibility = editVisibility;
				this.duplicateVisibility = duplicateVisibility;
				this.restoreVisibility = restoreVisibility;
				this.exportVisibility = exportVisibility;
				this.uploadVisibility = uploadVisibility;
				this.renameVisibility = renameVisibility;
				this.downloadVisibility = downloadVisibility;
			}

			/**
			 * The argument order differs from the field order: renameVisibility and downloadVisibility are
			 * passed last, after uploadVisibility, matching the constructor's last two parameters.
			 */
			public final void run() {
				this.options.showTextsAndOptions(this.abortPost, this.line1, this.line2, this.deleteVisibility, this.editVisibility, this.duplicateVisibility, this.restoreVisibility, this.exportVisibility, this.uploadVisibility, this.renameVisibility, this.downloadVisibility);
			}
		}
	}

	/**
	 * Values derived by setProject from the selected DTO; online marks ids whose data source has
	 * the cmp-only-project prefix.
	 */
	static class CurrentData {
		boolean online;
		/**
		 * Id every action passes to the project service.
		 */
		String primaryId;
		/**
		 * Null for a local project with no remote id.
		 */
		String secondaryId;
		Id projectId;
		DTO projectDTO;
	}
	public interface IOptions {
		/**
		 * -- this method is expected to be called in a background thread --
		 * @postcondition every thrown InterruptedException happens always after ensuring to abort the corresponding post operation
		 */
		@NotInMain
		void setProject(DTO dto) throws InterruptedException;
	}
	/**
	 * Empty hook called after delete, download and duplicate, and passed as the completion
	 * callback to restore, export, upload and rename.
	 */
	protected void parentCloseView() {

	}
	/**
	 * Online projects load through ViewProjectRemote using segment 0 of the id. Local projects
	 * open the project's data source and fit its teaser image inside width by height with the
	 * sloppy loader. The source is destroyed in finally on every path.
	 */
	public static IBitmap loadProjectPreview(DTO projectDTO, ServiceProjects serviceProjects, int width, int height) throws Exception {
		if(isOnlineProject(projectDTO)) {
			return ViewProjectRemote.loadPreview(serviceProjects, projectDTO.get(DTId.class).get().getSegment(0));
		} else {
			String projectId = projectDTO.get(DTId.class).get().getLastSegment();
			DataSource source = serviceProjects.getWorkspace().loadProjectDataSource(projectId).get();
			try {
				DataSourcePool pool = DataSourcePool.create(source);
				pool.setCache(VFS.getCache());
				BitmapLookAndFeel.AdvancedBitmapResult r;
				r = BitmapLookAndFeelFactory.fitInside(AndroidGraphics.getInstance(), width, height).execute(pool, Path.create(CWProject.EXTRA_IMAGE_FOLDER_ID,CWProject.EXTRA_IMAGE_TEASER_ID).toId("data"+projectId),StandardBitmapLoader.SLOPPY);
				IBitmap bmp = r.getBitmap().asNullable();
				if(bmp==null) {
					// With no bitmap, the first decoder error is raised. If its trace contains an
					// interruption, a plain InterruptedException is thrown instead, so callers can
					// tell cancellation from failure.
					Err.ErrException e = r.getDecoderError().get(0).asException();
					if(Objects.traceContains(e, InterruptedException.class)) throw new InterruptedException();
					Log.e(ViewProjectDetails.class,"Failed to load preview for " + projectId);
					throw e;
				}
				if(Thread.currentThread().isInterrupted()) throw new InterruptedException();
				return bmp;
			} finally {
				Lang.destroy(source);
			}
		}
	}
	/**
	 * Interruption propagates. Every other failure returns a copy of the missing-image drawable
	 * tinted opaque light grey with SRC_ATOP, which colours only the drawable's non-transparent
	 * pixels. When dependendOnDownload is non-null, it is set to true on success and false on
	 * failure.
	 */
	public static Bitmap loadProjectPreviewOrError(Context context,DTO projectDTO, ServiceProjects mServiceProjects, int mWidth, int mHeight, int imageMissingResource, AtomicBoolean dependendOnDownload) throws InterruptedException {
		try {
			IBitmap preview = loadProjectPreview(projectDTO, mServiceProjects, mWidth ,mHeight);
			if(Thread.currentThread().isInterrupted()) throw new InterruptedException();
			if(dependendOnDownload!=null)
				dependendOnDownload.set(true);
			return ((AndroidBitmap) preview).unwrap();
		} catch(InterruptedException e) {
			throw e;
		} catch(Throwable e) {
			if(dependendOnDownload!=null)
				dependendOnDownload.set(false);
			// 0 means no resource was configured, so the default drawable is used.
			if(imageMissingResource==0)
				imageMissingResource=DEFAULT_IMAGE_MISSING_RESOURCE;

			Bitmap tmp = BitmapFactory.decodeResource(context.getResources(), imageMissingResource);
			Bitmap missing=null;
			// If the drawable cannot be decoded, null is returned and the caller shows a null
			// bitmap.
			if(tmp!=null) {
				missing = ((AndroidBitmap) UtilBitmap.copy(AndroidBitmap.wrap(tmp))).unwrap();
				UtilsBitmap.tint(missing, PorterDuff.Mode.SRC_ATOP, 0xFFCCCCCC);
			}
			if(Thread.currentThread().isInterrupted()) throw new InterruptedException();
			return missing;
		}

	}
}
