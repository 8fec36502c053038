/*
 * Shows the project list in a frame with a local/online selector and swaps the list frame's
 * content between the project scroll view, a login view and a progress spinner. The constructor
 * creates the adapter through main.ran, wires a logout action, inflates the layout, selects the
 * starting mode and requests a data refresh. Selecting local shows the list at once. Selecting
 * online may first run an asynchronous online check, and setupRemote then shows the list, the
 * login view or falls back to local. mLocalMode, mFirstOnlineRefresh and mBusy are shared across
 * these paths, and subclasses are told of mode changes through onChangeViewMode.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.mvw.modstate.DefaultStateSetter;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.applib.core.ui.views.LinedTextView;
import de.brilaro.core.log.Log;

import std.Result;
import std.concurrent.Exec;

public abstract class ViewProjectsWithoutTabs extends FrameLayout
{

    private final ProjectsDataSet                          mProjectsDataSet;
    private final ProjectScrollViewFactory.AbsProjectScrollView mScrollView;
    private AdapterProjects                     mAdapter;
    private final AdapterPageWorkspace.MobileWarningInfoProvider mMobileWarningInfoProvider;
    private final ViewGroup mOuterFrame;
    private final ViewGroup mOptionsFrame;
    private final ViewGroup mListFrame;
    private final LinedTextView mvLocalProjects;
    private final LinedTextView mvOnlineProjects;
    private       boolean mLocalMode;
    private final de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe mAnalyticsCewe;
    /**
     * True until the online list has been refreshed after entering online mode.
     * selectLocalProjects sets it back, so each later switch to online refreshes once more.
     */
    private boolean mFirstOnlineRefresh = true;
    private       boolean       mBusy;
    private       ProgressBar   mProgress;

    public ViewProjectsWithoutTabs(Context context, ProjectScrollViewFactory scrollViewFactory, ProjectsDataSet dataSet, de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe analyticsCewe, ProjectType[] visibleTypes, boolean localMode)
    {
        super(context);


        mProjectsDataSet = dataSet;
        mScrollView = scrollViewFactory.create();
        // Holds a single flag, starting true, that the adapter reads and writes through this
        // provider.
        this.mMobileWarningInfoProvider = new AdapterPageWorkspace.MobileWarningInfoProvider(){

            boolean needsToBeShown = true;
            @Override
            public boolean warnerNeedsToBeShown()
            {
                return needsToBeShown;
            }

            @Override
            public void setWarnerNeedsToBeShown(boolean needsToBeShown)
            {
                this.needsToBeShown = needsToBeShown;
            }
        };

        try
        {
            main.ran(()->{
                mAdapter = new AdapterProjects(
                        mProjectsDataSet,
                        analyticsCewe,
                        mMobileWarningInfoProvider,
                        this::onEmptyProjectsViewShown,
                        visibleTypes);
                mScrollView.setAdapter(mAdapter);

                // On logout, both sides of the data set are refreshed and the view switches to
                // local mode on the main thread, and the cloud source is logged out.
                mAdapter.setOnClickLogout(()->{
                    main.run(()->{
                        mProjectsDataSet.refresh(true, true);
                        setLocalMode(true);
                    });
                    ISourceManager.ISource cwSource = SM.get().getSourceBySourceId("SourceCWCloud").asNullable();
                    cwSource.logout(UIController.getInstance(ViewProjectsWithoutTabs.this.getContext()));
                });

            });
        }
        catch(InterruptedException e)
        {
            e.printStackTrace();
        }

        // Restoring a view only deselects it. Clearing all states is always allowed, nothing is
        // cleaned up, and touches are never consumed.
        mScrollView.getModview().setDefaultStateHandler(new DefaultStateSetter()
        {
            @Override
            public void restoreState(View view)
            {
                view.setSelected(false);
            }

            @Override
            public void clearAllStates()
            {

            }

            @Override
            public void destroy()
            {

            }

            @Override
            public boolean onTouchEvent(MotionEvent event)
            {
                return false;
            }

            @Override
            public boolean isAllowedToClearAllStates()
            {
                return true;
            }
        });
        mAnalyticsCewe = analyticsCewe;

        mOuterFrame = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.project_list,null);
        mOptionsFrame = (ViewGroup) mOuterFrame.findViewById(R.id.options_frame);
        mvLocalProjects = (LinedTextView) mOuterFrame.findViewById(R.id.local_projects);
        mvOnlineProjects = (LinedTextView) mOuterFrame.findViewById(R.id.online_projects);
        mListFrame = (ViewGroup) mOuterFrame.findViewById(R.id.list_frame);

        addView(mOuterFrame,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        mvLocalProjects.setOnClickListener(v -> selectLocalProjects(v));
        mvOnlineProjects.setOnClickListener(v -> selectOnlineProjects(v));
        // Without a registered cloud source the local/online selector is hidden, so only the local
        // list can be reached.
        if (!SM.get().getSourceBySourceId("SourceCWCloud").isPresent()){
            mOptionsFrame.setVisibility(GONE);
        }
        if(localMode){
            selectLocalProjects(mvLocalProjects);
        }else{
            selectOnlineProjects(mvOnlineProjects);
        }
        // Passes the mode and its negation, so localMode true requests refresh(true, false) and
        // false requests refresh(false, true).
        dataSet.refresh(localMode, !localMode);
        Log.d(getClass(), "Constructed");

    }

    public void setVisibleTypes(ProjectType... visibleTypes)
    {


        // Arrays inherit Object.equals, so this returns early only when the very same array
        // instance is passed again.
        if (visibleTypes.equals(((AdapterProjects)mScrollView.getAdapter()).getVisibleTypes())){
            return;
        }
        ((AdapterProjects)mScrollView.getAdapter()).setVisibleTypes( visibleTypes);
        // After the types change, the spinner is cleared and the adapter's view mode is set again
        // from mLocalMode.
        setBusy(false);



        if(mLocalMode){
            ((AdapterProjects)mScrollView.getAdapter()).setViewMode(AdapterProjects.ViewMode.LOCAL);
        }else{
            ((AdapterProjects)mScrollView.getAdapter()).setViewMode(AdapterProjects.ViewMode.ONLINE);
        }
    }


    /**
     * Goes through the same selection methods as tapping the selector, so styling and the subclass
     * callback follow the mode.
     */
    public void setLocalMode(boolean localMode){
        setBusy(false);
        if(localMode){
            selectLocalProjects(mvLocalProjects);
        }else{
            selectOnlineProjects(mvOnlineProjects);
        }
    }
    /**
     * Called with the new mode. One switch to online can call it more than once, from
     * selectOnlineProjects and again from setupRemote.
     */
    protected abstract void onChangeViewMode(boolean localMode);

    private void selectLocalProjects(View view)
    {
        mLocalMode = true;
        mFirstOnlineRefresh = true;
        setBusy(false);
        mAdapter.setViewMode(AdapterProjects.ViewMode.LOCAL);
        onChangeViewMode(true);
        // The frame is emptied before the scroll view is re-added, because a view can have only
        // one parent.
        mListFrame.removeAllViews();
        mListFrame.setBackgroundColor(Color.WHITE);
        mListFrame.addView(mScrollView.getThis());
        mvLocalProjects.setUnderLineColor(getContext().getResources().getColor(R.color.cd_main));
        mvLocalProjects.setTextColor(getContext().getResources().getColor(R.color.cd_main));
        mvOnlineProjects.setTextColor(Color.DKGRAY);
        mvLocalProjects.showUnderline(true);
        mvOnlineProjects.showUnderline(false);
        mvLocalProjects.invalidate();
        mvOnlineProjects.invalidate();

    }

    /**
     * Unlike the local path, this method adds no list view itself. setupRemote later adds the
     * scroll view or a login view to the emptied frame.
     */
    private void selectOnlineProjects(View view)
    {
        mLocalMode = false;

        setBusy(false);
        onChangeViewMode(false);
        mListFrame.removeAllViews();
        mListFrame.setBackgroundColor(getContext().getResources().getColor(R.color.background_section));
        mvOnlineProjects.setUnderLineColor(getContext().getResources().getColor(R.color.cd_main));
        mvOnlineProjects.setTextColor(getContext().getResources().getColor(R.color.cd_main));
        mvLocalProjects.setTextColor(Color.DKGRAY);
        mvLocalProjects.showUnderline(false);
        mvOnlineProjects.showUnderline(true);
        mvLocalProjects.invalidate();
        mvOnlineProjects.invalidate();
        SourceCWCloud source = (SourceCWCloud) SM.get().getSourceBySourceId("SourceCWCloud").asNullable();
        // With no cloud source there is nothing online to show, so it falls back to local mode.
        if (source == null){
            selectLocalProjects(null);

            return;
        }
        // An already logged-in remote state skips the online check and shows the list directly.
        if (mProjectsDataSet.getRemoteState()== ProjectsDataSet.RemoteState.LOGGED_IN){
            setupRemote(true);
        }else{
            // The spinner stays up while isOnline runs, and the result is handled on the main
            // thread.
            setBusy(true);
            source.isOnline(UIController.getInstance(getContext()), true).whenDone(Exec.inMain(), p->{
                // the user may have switched back to local mode while the check was running
                if(!mLocalMode){
                    setBusy(false);
                    // An error is passed on as null, which makes setupRemote fall back to local. A
                    // result is passed on as its true or false value.
                    if (!p.hasErr()){
                        setupRemote(p.get());
                    }else{
                        setupRemote(null);
                    }
                }
                return Result.none();
            }).whenDone(Exec.inMain(),p->{
                return p;
            });
        }
    }

    public boolean isLocalMode ()
    {
        return mLocalMode;
    }
    /**
     * Null selects local mode, true shows the online list, and false shows a login view in the
     * list frame.
     */
    protected void setupRemote(Boolean result)
    {
        if (result == null){
            selectLocalProjects(null);
        }else{
            mLocalMode = false;
            if (result){
                // For example, the first online switch calls refresh(false, true) and clears the
                // flag. Later online switches skip the refresh until local mode is selected again.
                if(mFirstOnlineRefresh){
                    mAdapter.refresh(false, true);
                    mFirstOnlineRefresh = false;
                }
                onChangeViewMode(false);
                mAdapter.setViewMode(AdapterProjects.ViewMode.ONLINE);
                mListFrame.addView(mScrollView.getThis());
            }else{
                // After login, the online list is refreshed and the flag is cleared so the
                // following selectOnlineProjects does not refresh a second time. Selection then
                // runs again to replace the login view.
                ViewCmpLogin vLogin = new ViewCmpLogin(getContext()){

                    @Override
                    protected void onLogin ()
                    {
                        onChangeViewMode(false);
                        mAdapter.refresh(false, true);
                        mFirstOnlineRefresh  = false;
                        selectOnlineProjects(null);
                    }
                };

                mListFrame.addView(vLogin);
                onChangeViewMode(false);
            }
        }
    }

    /**
     * Clears any selection in the project scroll view, guarding against a missing scroll view.
     */
    public void exitActionMode()
    {
        if (mScrollView != null){
            mScrollView.clearSelection();
        }
    }

    protected abstract void onEmptyProjectsViewShown();

    /**
     * True hides the scroll view and centres a single, lazily created, indeterminate 48dp spinner
     * in the list frame. False shows the scroll view again and takes the spinner out of the list
     * frame.
     */
    public void setBusy(boolean b){
        mBusy = b;
        if (mBusy){
            mScrollView.getThis().setVisibility(GONE);
            if(mProgress == null){
                mProgress = new ProgressBar(getContext());
                mProgress.setIndeterminate(true);

            }
            LayoutParams layoutParams = new LayoutParams(UIProperties.dipToPix(48f),UIProperties.dipToPix(48f));
            layoutParams.gravity = Gravity.CENTER;
            // The spinner is detached from any earlier parent first, since adding a view that
            // already has a parent throws IllegalStateException.
            if(mProgress!=null && mProgress.getParent()!=null){
                ((ViewGroup) mProgress.getParent()).removeView(mProgress);
            }
            mListFrame.addView(mProgress,layoutParams);
        }else{
            mScrollView.getThis().setVisibility(VISIBLE);
            mListFrame.removeView(mProgress);
        }
    }

    /**
     * Has the same signature as the abstract callback, and the constructor hands
     * this::onEmptyProjectsViewShown to the adapter.
     */
    interface ListenerOnEmptyProjectsShown{
        void onEmptyProjectsViewShown();
    }
}
