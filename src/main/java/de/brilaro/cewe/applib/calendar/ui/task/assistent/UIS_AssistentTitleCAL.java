/*
 * Drives the assistant step where the user enters a project title and picks the calendar start
 * month and year, then creates the calendar project. The step shows a ViewProjectTitleCAL. On
 * "next", nextView turns the view's input into title, name and CalendariumSettings and creates the
 * project in the workspace. A background task then downloads calendar dependencies, retrying while
 * the user accepts an error dialog, and fills the new project. When the task ends, the main thread
 * either switches forward to the project or shows an error toast. mNextViewLock is taken when
 * nextView starts and released only in the task's completion handler, or in the catch block if
 * setup throws before the task starts.
 */
package de.brilaro.cewe.applib.calendar.ui.task.assistent;

import android.view.View;
import android.widget.Toast;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.cewe.applib.calendar.ui.task.editor.UtilCalenderDependencies;
import de.brilaro.cewe.applib.calendar.ui.task.editor.settings.EditorSettingsCalendar;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.calendar.CWProjectCalendar;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import io.IOErr;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

import std.Err;
import std.Function;
import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.FlatLock;
import std.concurrent.Task;
import std.concurrent.TaskWithProgress;

/**
 * The task assistent that asks for the project title and the calendar configuration and creates the calendar project.
 */
public class UIS_AssistentTitleCAL extends AbsUISAssistent<UIController<?>, WDYActivity> {

    private ViewProjectTitleCAL mViewProjectTitle;
    /**
     * Blocks repeated "next" clicks: it stays locked from a successful tryLock until the task's
     * whenDone handler or nextView's catch block releases it.
     */
    private final FlatLock      mNextViewLock = new FlatLock();
    /**
     * Start month and year that the view had preselected, captured when the view is built in
     * createAssistentTitleProject.
     */
    private CalendariumSettings.Month mMonthPreselect;
    private int mYearPreselect;

    public UIS_AssistentTitleCAL(UIController controller, InfoAssistent assistentInfo) throws SwitchingException {
        super(controller, assistentInfo, true);

        // sets the structured background directly on the window of the activity
        getController().getActivity().getWindow().getDecorView().setBackgroundDrawable(
                controller.getContext().getResources().getDrawable(de.brilaro.cewe.applib.core.R.drawable.default_structured_background));
        Log.d(getClass(), "########### style selected:" + assistentInfo.getStyle());
    }

    @Override
    protected void createContentView() {
        // Stored in a field because nextView later reads the entered title and the calendar
        // configuration from this same view instance.
        mViewProjectTitle = createAssistentTitleProject();
        setContentView(mViewProjectTitle);
    }

    @Override
    protected void goBackToPriorUIState() {
        mController.goBackward();
    }

    @Override
    protected boolean isPriceInformationVisible() {
        return false;
    }

    @Override
    public String getName() {
        return "assistent title";
    }

    @Override
    public int getTimelineProgress() {
        return 3;
    }

    @Override
    protected int getResIdActionBar() {
        return de.brilaro.cewe.applib.calendar.R.string.assistant_calendar_adapt_title;
    }

    @Override
    protected void nextView(View v) {
        // A click that arrives while an earlier click's task is still running is dropped without
        // any feedback.
        if (!mNextViewLock.tryLock()) {
            return;
        }

        try {
            // The finished-assistant listener fires before the project is created, so it runs even
            // if creation later fails.
            if (mSettings.getListenerOnFinishedAssistant() != null) {
                mSettings.getListenerOnFinishedAssistant().onFinish(getContext());
            }
            String titleValue = mViewProjectTitle.getSelectedInformation();
            // If the title is missing or still equals the default placeholder string, a "created
            // at" title with today's date in the device's date format is generated and the name is
            // set to empty. Otherwise the typed text becomes both title and name.
            if (titleValue == null || titleValue.equals(mContext.getString(de.brilaro.cewe.applib.calendar.R.string.as_title_project_calendar))) {
                DateFormat df = android.text.format.DateFormat.getDateFormat(getContext());
                titleValue = getContext().getString(de.brilaro.cewe.applib.calendar.R.string.sc_created_at, df.format(new Date()));
                mSettings.setTitle(titleValue);
                mSettings.setName("");
            } else {
                mSettings.setTitle(titleValue);
                mSettings.setName(titleValue);
            }
            EditorSettingsCalendar config = mViewProjectTitle.getConfigurations();
            // Analytics key made from the lower-cased first three letters of the month constant's
            // name; a constant named MARCH would give "mar".
            final String sMonth = config.getStartMonth().name().substring(0, 3).toLowerCase();

            final CWMAnalytics analytics =
                    getController().getCEWE().getModule(CWMAnalytics.class);
            analytics.getAnalytics().eventCalendarStartMonthChange(sMonth);

            // Combines the user's start month, year and holiday choice with the locale from the
            // setup module and the style data from the assistant settings.
            final CalendariumSettings sett = new CalendariumSettings();
            sett.setStartMonth(config.getStartMonth());
            sett.setStartYear(config.getStartYear());
            sett.setHolidays(config.isHolidays());
            final CWMSetup module = getController().getCEWE().getModule(CWMSetup.class);
            sett.setLocale(module.getConfiguration().getLocale());
            sett.setDesignId(mSettings.getStyle());
            sett.setCustomDefaultStyle(mSettings.getCustomDefaultStyle());

            // The workspace create call runs here on the calling thread, but its result is only
            // checked inside the task, so a creation error reaches the user through the task's
            // error path.
            Result<CWProjectCalendar, std.datasource.DSErr> prj = getCEWE().getModule(AbsCWMWorkspace.class).getWorkspace().create(
                    CWProjectCalendar.class,
                    titleValue,
                    DTProjectStatus.ProjectStatus.Normal);

            final CWMCustomization cwmCustomization = getController().getCEWE().getModule(CWMCustomization.class);

            // Public use of the project is disabled for two specific customizations and allowed
            // for all others.
            boolean allowPublic = !cwmCustomization.isCustPixum() && !cwmCustomization.isCustKruidvat();

            Task task = TaskWithProgress.create(Exec.inLimitedBackground(), Float.class, context -> {
                try {
                    if (prj.hasErr()) {
                        return Result.err(prj.getErr());
                    }

                    // Retry loop. If the dependency download throws, an error dialog is posted to
                    // the main thread while this worker thread waits on sThen. The confirm
                    // callback sets sYes and leads to another attempt; dismissing the dialog
                    // clears sYes, and the original exception is rethrown.
                    for (; ; ) {
                        try {
                            UtilCalenderDependencies.downloadCalendarDependencies((UIController<?>) mController, sett.getDesignId());
                        } catch (Exception e) {
                            final SimpleCondition sThen = new SimpleCondition();
                            final AtomicBoolean sYes = new AtomicBoolean();
                            main.run(() -> Dlg.fixShowError(
                                    getContext(),
                                    IOErr.fromException(e),
                                    () -> {
                                        sYes.set(true);
                                        sThen.signal();
                                    },
                                    dismissed -> {
                                        sYes.set(false);
                                        sThen.signal();
                                    },
                                    Optional.some(new DefaultSourceNameProvider())).show());
                            // Only the background thread blocks here; the dialog runs on the main
                            // thread via main.run, so the UI stays responsive while the user
                            // decides.
                            sThen.await();
                            if (!sYes.get()) {
                                throw e;
                            }
                            continue;
                        }
                        break;
                    } //endless until success or user cancels


                    // Reads the title and name stored in mSettings at the start of nextView, so
                    // those assignments must happen before the task is created.
                    prj.get().initEmpty(
                            mSettings.getIdArticle(), mSettings.getTitle(), mSettings.getName(),
                            sett, allowPublic);

                    analytics.getAnalytics().eventCreateProject(getController().getCEWE().getModule(CWMResources.class).getFactory(), prj.get());
                } catch (Exception ex) {
                    // Every exception, including a download failure the user declined to retry, is
                    // wrapped as a Failed AsyncErr, which the whenDone handler turns into a toast.
                    return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, ex));
                }

                return Result.none();
            }).withProgress(Exec.inMain(),
                    (taskProgressInterruptionListener, aFloat) -> Lang.println(
                            "{} ",
                            aFloat))
                    .whenDone(Exec.inMain(),
                    new Function<Result<None, ? extends Err<?>>, Result<None, AsyncErr>>() {
                @NotNull
                @Override
                public Result<None, ? extends Err<?>> apply(@NotNull Result<None,
                        AsyncErr> result) {
                    try {

                        // Interrupted, Failed and Ignored errors are logged and shown as a short
                        // toast; other error types end silently without leaving the step.
                        if (result.hasErr()) {
                            switch (result.getErr().getType()) {
                                case Interrupted:
                                case Failed:
                                case Ignored:
                                    result.logErr();
                                    Toast.makeText(mContext, "Error!", Toast.LENGTH_SHORT).show();
                                    break;
                                default:
                                    break;
                            }
                        } else if (result.isOk()) {
                            // On success, moves forward to the project-specific UI state with the
                            // newly created project.
                            ProjectSpecifics.switchToUIS(
                                    UIStates.UIDirection.Forward, getController(),
                                    "clicking on bastelmenu",
                                    prj.get(), true);
                        }

                        return Result.none();
                    } finally {
                        // Runs however the handler exits, including an exception from the UI
                        // switch, so the next click can get the lock again.
                        mNextViewLock.unlock();
                    }
                }
            });

            // The task runs behind a progress dialog that cannot be cancelled; the user can only
            // leave through the download error dialog.
            Dlg.showTask(getContext(), Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE,
                    task);
        } catch (Throwable t) {
            mNextViewLock.unlock(); // the task will not be started, so the async never will call the unlock
            throw t;
        }
    }

    @Override
    public boolean dispatchBackButtonClick() {
        // Hardware back goes to the previous state and reports whether the controller handled it.
        return mController.goBackward();
    }

    private ViewProjectTitleCAL createAssistentTitleProject() {
        ViewProjectTitleCAL view = new ViewProjectTitleCAL(mController);
        view.setHintText(getRString(de.brilaro.cewe.applib.calendar.R.string.assistant_title_field_hint));
        // The view's constructor has already applied its month and year preselection, so these
        // reads get the preselected values.
        mMonthPreselect = view.getConfigurations().getStartMonth();
        mYearPreselect = view.getConfigurations().getStartYear();
        return view;
    }

}
