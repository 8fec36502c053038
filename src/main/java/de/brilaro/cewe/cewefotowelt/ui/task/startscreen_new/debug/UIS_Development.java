/*
 * Builds a developer screen whose view offers one button per test action; the constructor binds a
 * Runnable to each button, and nothing runs until a button is pressed. Most actions either switch
 * to another UI state, or create a project in the workspace on a limited background executor and
 * then, on the main thread, open its editor or show an exception dialog. Two actions instead read
 * the workspace index and open the first saved project of a given type. The rest show test dialogs
 * or log leak reports. The actions share the controller, the context and the workspace module, and
 * getProjectName supplies date-based names for new projects.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.debug;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.adventcalendar.CWProjectAdventCalendar;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.appsetup.SetupProgress;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.UIS_CheckoutExpress;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.ui.task.info.licenses.license.InfoBundle;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationFinderFactory;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationQuery;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.ui.task.startscreen.debug.AbsUISDevelopment;
import de.brilaro.cewe.applib.core.ui.task.workspace.UIS_Workspace;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.DesignCategory;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.calendar.CWProjectCalendar;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.card.CWProjectCard;
import de.brilaro.cewe.card.designs.Design;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.service.ServicePrefetchDLC;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.design_chooser.UIS_DesignChooser;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.design_chooser.ViewDesignChooser;
import de.brilaro.cewe.postcard.CWProjectPostcard;
import de.brilaro.cewe.poster.CWProjectPoster;
import de.brilaro.cewe.poster.CWProjectWallDeco;
import de.brilaro.cewe.printcreative.CWProjectPrintCreative;
import de.brilaro.cewe.photoscreen.CWProjectPhotoscreen;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.util.UtilDownload;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.projectmanager.meta.DTProjectType;
import de.brilaro.wacom.model.Drawing;
import de.brilaro.wacom.model.PenSettings;
import de.brilaro.wacom.ui.DrawingAreas;
import de.brilaro.wacom.ui.DrawingToolbar;
import de.brilaro.wacom.ui.IDrawingArea;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.slf4j.LoggerFactory;

import std.Lang;
import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.concurrent.TaskWithProgress;
import std.datasource.AsyncIterator;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;
import std.services.ServiceContainer;

/**
 * Development class only
 */
public class UIS_Development extends AbsUISDevelopment {

    /**
     * Runs once when the state is entered: it stops setup progress, sets ViewBastel as the content
     * view, then registers every button action, so none of the actions run during construction.
     */
    public UIS_Development(final UIController cntrl) throws SwitchingException {
        super(cntrl);

        // Stops the setup progress operation before the debug view is created and shown.
        SetupProgress.stopOperation();

        ViewBastel bastel = new ViewBastel(cntrl);

        setContentView(bastel);

        // Submits a callable that always throws to GCD. The future is wrapped with the
        // controller's future manager via prepare and then attach, so the thrown RuntimeException
        // goes through that manager's failure handling rather than crashing the click handler
        // directly.
        bastel.setActionCrashFuture(new Runnable() {
            @Override
            public void run() {
                mController.getFutureManager().prepare(GCD.submit("crash provoke", new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        throw new RuntimeException("provoked crash");
                    }
                })).attach();
            }
        });
        // Opens the management console as a dialog on top of this state, using the constructor's
        // controller.
        bastel.setActionShowServiceDialog(new Runnable() {
            @Override
            public void run() {
                ViewManagementConsole.showAsDialog(cntrl);
            }
        });
        // Switches forward to the workspace state. UIStates.setGoingForward receives the core
        // UIController type, the ServiceProjects service type and the UIS_Workspace constructor
        // reference, so the state is built only when the switch takes place.
        bastel.setActionWorkspace(() -> UIStates.setGoingForward(getController(),
                de.brilaro.cewe.applib.core.ui.UIController.class,
                ServiceProjects.class,
                UIS_Workspace::new));
        bastel.setActionAssistent(new Runnable() {
            @Override
            public void run() {
            }
        });
        bastel.setActionLocFinder(new Runnable() {
            @Override
            public void run() {
                // Casts mController to the core UIController that the location finder expects. The
                // search callback queries stores using the configuration abstraction of the XTCI
                // service module, and the selection callback only logs the selected store.
                LocationFinderFactory.getInstance().showDialogSelectStore((de.brilaro.cewe.applib.core.ui.UIController) mController,
                        false,
                        finder -> finder.search(LocationQuery.queryStores(((de.brilaro.cewe.applib.core.ui.UIController) mController)
                                .getCEWE().getModule(CWMXTCIService.class).getConfigurationAbstraction())),
                        (selection, b) -> LoggerFactory.getLogger(getClass()).info("selected {}",
                                selection));
            }
        });

        bastel.setActionCart(new Runnable() {
            @Override
            public void run() {
                // Builds the shopping cart state inside switchState, so a SwitchingException
                // thrown by its constructor is raised through the switch callback instead of in
                // this click handler.
                setGoingForward(new AbsUserInterfaceState.OnSwitchState() {
                    @Override
                    public AbsUserInterfaceState switchState() throws SwitchingException {
                        return new UIS_Shoppingcart<>(cntrl);
                    }
                });
            }
        });

        // Opens an existing postcard. The workspace index is loaded asynchronously, an iterator is
        // run over all projects with Normal status, and the first postcard that loads is shown in
        // its editor.
        bastel.setActionEditorPostcard(new Runnable() {
            @Override
            public void run() {

                // Declared final because the iterator observer further down calls ws.load from
                // inside an anonymous class.
                final CWWorkspace ws = cntrl.getCEWE().getModule(CWMWorkspace.class).getWorkspace();
                // Progress values are only printed on the main thread. whenDone also runs on the
                // main thread, so the dialog and iterator work below happen on the UI thread.
                ws.getIndexAsync().withProgress(Exec.inMain(), (interruptible, aFloat) -> Lang.println("{} ", aFloat)).whenDone(Exec.inMain(), result -> {
                    // An error shows the exception dialog. A result that is neither an error nor
                    // ok matches neither branch, and only Result.none() is returned.
                    if (result.hasErr()) {
                        DefaultFutureManager.showExceptionDialog(mContext, result.getErr(), null, null, null);
                    } else if (result.isOk()) {
                        DataSource ds = result.get();
                        // Requests every property of the projects whose status is Normal, sorted
                        // by last modification in ascending order. The least recently changed
                        // match is therefore tried first: with a book changed at t=1 and postcards
                        // at t=2 and t=3, the postcard from t=2 is opened.
                        AsyncIterator iter = AsyncIterator.withEntries(Exec.inMain(), ds, DSQuery.Query.create(DSQuery.ProjectionBuilder.all(), // we want all props
                                DSQuery.FilterBuilder.declare().where(DTProjectStatus.class).is(DTProjectStatus.ProjectStatus.Normal).finish(), DSQuery.SortingBuilder.declare().sortBy(DTLastMod.class, DSQuery.SortingDirection.Ascending).finish()
                        ));
                        // Only a NoChanges event triggers loading. That event carries the full
                        // entry list, which the loop below scans.
                        iter.registerDataSetObserver(new AsyncIterator.DataSetObserver() {
                            @Override
                            public void onDataSetChanged(AsyncIterator.DataSetChangedEvent event) {
                                switch (event.getType()) {
                                    // Failed, Invalidated and Appended events are ignored, so a
                                    // failing index query never opens anything and shows nothing.
                                    case Failed:
                                    case Invalidated:
                                    case Appended:
                                        break;
                                    case NoChanges:
                                        // Casts through a raw List to turn the entry list into
                                        // List<DTO>. The compiler does not check this cast.
                                        List<DTO> all = (List<DTO>) (List) event.getEntries().get();
                                        for (DTO dto : all) {
                                            // Matches the project type by the exact string value;
                                            // get() is called on the type abstraction without
                                            // first checking that it is present.
                                            if (dto.getAbstraction(DTProjectType.class).get().getValue().equals("cwpostcard")) {
                                                // Loads the project by the last segment of its id
                                                // path, which is the form of key that ws.load is
                                                // given here.
                                                Result load = ws.load(dto.get(DTId.class).get().getLastSegment());
                                                if (load.isOk()) {
                                                    ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward,
                                                            cntrl,
                                                            "clicking on bastelmenu",
                                                            (CWProject) load.get(),
                                                            false);
                                                    // This break leaves only the for loop, so at most
                                                    // one project is opened. A project that fails to
                                                    // load is skipped and the next candidate is tried.
                                                    break;
                                                }
                                            }
                                        }
                                        // Leaves the switch after the NoChanges branch, whether or
                                        // not a project was opened.
                                        break;
                                    default:
                                        // Any event type not listed above raises a Panic on the
                                        // main thread.
                                        throw new Panic();
                                }
                            }
                        });
                        // Asks the iterator for entries up to Long.MAX_VALUE, which means the
                        // whole result set. The observer is registered before update() is called,
                        // so it is already attached when update reports its result.
                        iter.provideIndex(Long.MAX_VALUE);
                        iter.update();
                    }
                    return Result.none();
                });
            }
        });

        // Same flow as the postcard editor action, but the first loadable project whose type is
        // "cwbook" is opened.
        bastel.setActionEditorBook(new Runnable() {
            @Override
            public void run() {

                final CWWorkspace ws = cntrl.getCEWE().getModule(CWMWorkspace.class).getWorkspace();
                ws.getIndexAsync().withProgress(Exec.inMain(), (interruptible, aFloat) -> Lang.println("{} ", aFloat)).whenDone(Exec.inMain(), result -> {
                    if (result.hasErr()) {
                        DefaultFutureManager.showExceptionDialog(mContext, result.getErr(), null, null, null);
                    } else if (result.isOk()) {
                        DataSource ds = result.get();
                        AsyncIterator iter = AsyncIterator.withEntries(Exec.inMain(), ds, DSQuery.Query.create(DSQuery.ProjectionBuilder.all(), // we want all props
                                DSQuery.FilterBuilder.declare().where(DTProjectStatus.class).is(DTProjectStatus.ProjectStatus.Normal).finish(), DSQuery.SortingBuilder.declare().sortBy(DTLastMod.class, DSQuery.SortingDirection.Ascending).finish()
                        ));
                        iter.registerDataSetObserver(new AsyncIterator.DataSetObserver() {
                            @Override
                            public void onDataSetChanged(AsyncIterator.DataSetChangedEvent event) {
                                switch (event.getType()) {
                                    case Failed:
                                    case Invalidated:
                                    case Appended:
                                        break;
                                    case NoChanges:
                                        List<DTO> all = (List<DTO>) (List) event.getEntries().get();
                                        for (DTO dto : all) {
                                            // Only the type string differs from the postcard
                                            // action. The sort by ascending last change still
                                            // picks the oldest matching book first.
                                            if (dto.getAbstraction(DTProjectType.class).get().getValue().equals("cwbook")) {
                                                Result load = ws.load(dto.get(DTId.class).get().getLastSegment());
                                                if (load.isOk()) {
                                                    ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward,
                                                            cntrl,
                                                            "clicking on bastelmenu",
                                                            (CWProject) load.get(),
                                                            false);
                                                    // Exits only the for loop after the first successful
                                                    // load, so at most one book editor is opened.
                                                    break;
                                                }
                                            }
                                        }
                                        break;
                                    default:
                                        throw new Panic();
                                }
                            }
                        });
                        // Requests every entry, then triggers the query. The observer is already
                        // registered at this point.
                        iter.provideIndex(Long.MAX_VALUE);
                        iter.update();
                    }
                    return Result.none();
                });
            }
        });

        bastel.setActionStartScreen(new Runnable() {
            @Override
            public void run() {
                // Switches forward to the start screen state, with a fixed reason string
                // describing why the switch happens.
                ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Forward, cntrl, "new Startscreen");
            }
        });

        bastel.setActionOldStartScreen(new Runnable() {
            @Override
            public void run() {
                // The old start screen button only shows a long toast and does not switch states.
                Toast.makeText(getContext(), "Already removed! :O", Toast.LENGTH_LONG).show();
            }
        });

        // Creates a new postcard. Its name is built from the current date on the main thread, the
        // project is created and initialised on a limited background executor, and the result is
        // handled back on the main thread.
        bastel.setActionNewPostcard52(new Runnable() {
            @Override
            public void run() {
                // The date and name are computed before the task starts, so the background lambda
                // captures one final string and reads no context resources itself.
                String now = DateFormat.getDateFormat(mContext).format(new Date());
                final String defaultName = getRString(R.string.sc_created_at, now);

                // Workspace creation and initialisation run off the main thread. Their Result is
                // passed on as the task's value to whenDone.
                TaskWithProgress.create(Exec.inLimitedBackground(), Float.class, ctx -> {
                    CWWorkspace ws = getCEWE().getModule(CWMWorkspace.class).getWorkspace();
                    Result<CWProjectPostcard, DSErr> res = ws.create(CWProjectPostcard.class, defaultName, DTProjectStatus.ProjectStatus.Normal);
                    if (res.isOk()) {
                        CWProjectPostcard pc = res.get();
                        try {
                            // Initialises the new postcard with a hard-coded numeric argument, the
                            // default name and two null arguments. Any exception thrown here is
                            // converted to a DSErr by DSErr.auto.
                            pc.initEmpty(8838, defaultName, null, null);
                            return Result.ok(pc);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return Result.err(DSErr.auto(e));
                        }
                    }
                    // When ws.create fails, its DSErr is passed on unchanged and initEmpty is not
                    // called.
                    return Result.err(res.getErr());
                }).withProgress(Exec.inMain(), (interruptible, aFloat) -> Lang.println("{} ", aFloat)).whenDone(Exec.inMain(), result -> {
                    if (result.isOk()) {
                        // Opens the created project with the last argument set to true. Projects
                        // loaded from the index are opened with false.
                        ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward,
                                cntrl,
                                "clicking on bastelmenu",
                                result.get(),
                                true);
                    } else {
                        // The exception dialog gets an empty dismiss listener, so closing it has
                        // no further effect and the user stays on this screen.
                        DefaultFutureManager.showExceptionDialog(mContext, result.getErr(), null, null, new Dialog.ListenerOnDismiss() {
                            @Override
                            public void onDismiss(final Dialog dialog, final boolean b) {

                            }
                        });
                    }
                    return Result.none();
                });
            }
        });

        // Runs the same creation steps as the previous postcard action, with the same numeric
        // argument and the same date-based name.
        bastel.setActionNewPostcard53(new Runnable() {
            @Override
            public void run() {
                String now = DateFormat.getDateFormat(mContext).format(new Date());
                final String defaultName = getRString(R.string.sc_created_at, now);

                TaskWithProgress.create(Exec.inLimitedBackground(), Float.class, ctx -> {
                    CWWorkspace ws = getCEWE().getModule(CWMWorkspace.class).getWorkspace();
                    Result<CWProjectPostcard, DSErr> res = ws.create(CWProjectPostcard.class, defaultName, DTProjectStatus.ProjectStatus.Normal);
                    if (res.isOk()) {
                        CWProjectPostcard pc = res.get();
                        try {
                            // Uses the same hard-coded numeric argument and null arguments as the
                            // previous postcard action.
                            pc.initEmpty(8838, defaultName, null, null);
                            return Result.ok(pc);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return Result.err(DSErr.auto(e));
                        }
                    }
                    return Result.err(res.getErr());
                }).withProgress(Exec.inMain(), (interruptible, aFloat) -> Lang.println("{} ", aFloat)).whenDone(Exec.inMain(), result -> {
                    if (result.isOk()) {
                        // Opens the postcard editor with the last argument set to true, as for the
                        // other newly created projects.
                        ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward,
                                cntrl,
                                "clicking on bastelmenu",
                                result.get(),
                                true);
                    } else {
                        DefaultFutureManager.showExceptionDialog(mContext, result.getErr(), null, null, new Dialog.ListenerOnDismiss() {
                            @Override
                            public void onDismiss(final Dialog dialog, final boolean b) {

                            }
                        });
                    }
                    return Result.none();
                });
            }
        });

        // Creates a book named "Super Urlaub". Before initialising it, the action fetches a fixed
        // design style, ensures its previews and downloads the style's dependencies, all on the
        // background executor.
        bastel.setActionNewBook(new Runnable() {
            @Override
            public void run() {
                TaskWithProgress.create(Exec.inLimitedBackground(), Float.class, ctx -> {
                    CWWorkspace ws = getCEWE().getModule(CWMWorkspace.class).getWorkspace();
                    // The workspace project name is a fixed string, while initEmpty below receives
                    // separate name and title strings.
                    Result<CWProjectBook, DSErr> res = ws.create(CWProjectBook.class, "Super Urlaub", DTProjectStatus.ProjectStatus.Normal);
                    if (res.isOk()) {
                        CWProjectBook book = res.get();
                        try {
                            // first fetch the required design
                            CWResources factory = getCEWE().getModule(CWMResources.class).getFactory();
                            DLCManager dlcManager = factory.getDlcManager();
                            // Looks up the style by a fixed id string. The same id is then passed
                            // to ensureDesignStylePreviews.
                            DesignStyleV2 style = dlcManager.getDesignStyle("125105");

                            // A failure or an interruption while ensuring previews is only logged,
                            // under the ServicePrefetchDLC logger, and the book is still created.
                            try {
                                dlcManager.ensureDesignStylePreviews("125105");
                            } catch (DLCManager.DLCManagerException e) {
                                LoggerFactory.getLogger(ServicePrefetchDLC.class).error("Could not ensure previews", e);
                            } catch (InterruptedException e) {
                                LoggerFactory.getLogger(ServicePrefetchDLC.class).error("Could not ensure previews", e);
                            }

                            // load required resources for the design
                            UtilDownload.downloadStyleDependencies(dlcManager, style, 4);

                            // now generate the book
                            book.initEmpty(8068, "testbuch", "Super Urlaub", 26, style);

                            // Reached only after the style download and initEmpty have both
                            // returned without throwing.
                            return Result.ok(book);
                        } catch (Exception e) {
                            // Any exception from the style download or from initEmpty becomes a
                            // DSErr. The workspace entry created by ws.create is not removed on
                            // this path.
                            e.printStackTrace();
                            return Result.err(DSErr.auto(e));
                        }
                    }
                    return Result.err(res.getErr());
                }).withProgress(Exec.inMain(), (interruptible, aFloat) -> Lang.println("{} ", aFloat)).whenDone(Exec.inMain(), result -> {
                    // On success the book editor opens. On failure the exception dialog is shown
                    // and this screen stays visible.
                    if (result.isOk()) {
                        ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward,
                                cntrl,
                                "clicking on bastelmenu",
                                result.get(),
                                true);
                    } else {
                        DefaultFutureManager.showExceptionDialog(mContext, result.getErr(), null, null, new Dialog.ListenerOnDismiss() {
                            @Override
                            public void onDismiss(final Dialog dialog, final boolean b) {

                            }
                        });
                    }
                    return Result.none();
                });
            }
        });

        // Creates a calendar. The calendar settings are built on the main thread and captured by
        // the background task.
        bastel.setActionNewCalendar(new Runnable() {
            @Override
            public void run() {

                // Sets a fixed design id, a January start month, holidays turned off and a German
                // locale. initEmpty receives these settings below.
                final CalendariumSettings setting = new CalendariumSettings();
                setting.setDesignId("488-CAL11-SF");
                setting.setStartMonth(CalendariumSettings.Month.JANUARY);
                setting.setStartYear(2014);
                setting.setHolidays(false);
                setting.setLocale(Locale.GERMANY);

                // A fixed name, used both for the workspace entry and as an argument to initEmpty.
                final String defaultName = "dein superkalenderjahr";

                TaskWithProgress.create(Exec.inLimitedBackground(), Float.class, ctx -> {
                    CWWorkspace ws = getCEWE().getModule(CWMWorkspace.class).getWorkspace();
                    Result<CWProjectCalendar, DSErr> res = ws.create(CWProjectCalendar.class, defaultName, DTProjectStatus.ProjectStatus.Normal);
                    if (res.isOk()) {
                        CWProjectCalendar pc = res.get();
                        try {

                            // Passes a hard-coded numeric argument, a fixed type string, the name,
                            // the settings and true.
                            pc.initEmpty(9286, "calendar", defaultName, setting, true);
                            return Result.ok(pc);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return Result.err(DSErr.auto(e));
                        }
                    }
                    return Result.err(res.getErr());
                }).withProgress(Exec.inMain(), (interruptible, aFloat) -> Lang.println("{} ", aFloat)).whenDone(Exec.inMain(), result -> {
                    if (result.isOk()) {
                        // Opens the new calendar with the last argument set to true, as for the
                        // other newly created projects.
                        ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward,
                                cntrl,
                                "clicking on bastelmenu",
                                result.get(),
                                true);
                    } else {
                        DefaultFutureManager.showExceptionDialog(mContext, result.getErr(), null, null, new Dialog.ListenerOnDismiss() {
                            @Override
                            public void onDismiss(final Dialog dialog, final boolean b) {

                            }
                        });
                    }
                    return Result.none();
                });
            }
        });

        // Opens the price list with the categories from getCategoriesToPricelist. The last two
        // arguments are null.
        bastel.setActionPriceList(new Runnable() {
            @Override
            public void run() {
                ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward,
                        getController(),
                        "Coming from assistant",
                        getCategoriesToPricelist(),
                        null,
                        null);
            }
        });

        // Reads the license bundles and shows them as a short toast from inside the switch
        // callback, which returns null rather than a new state.
        bastel.setActionLicenses(new Runnable() {
            @Override
            public void run() {
                setGoingForward(new AbsUserInterfaceState.OnSwitchState() {
                    @Override
                    public AbsUserInterfaceState switchState() throws SwitchingException {

                        List<InfoBundle> infoBundles = InfoBundle.getXMLBundles();
                        Toast.makeText(mContext, "Licenses: " + infoBundles, Toast.LENGTH_SHORT).show();
                        return null;
                    }
                });
            }
        });

        // Builds the express checkout state inside switchState, with its boolean argument set to
        // true.
        bastel.setActionExpressCheckout(new Runnable() {
            @Override
            public void run() {
                setGoingForward(new AbsUserInterfaceState.OnSwitchState() {
                    @Override
                    public AbsUserInterfaceState switchState() throws SwitchingException {
                        return new UIS_CheckoutExpress<>(cntrl, true);
                    }
                });
            }
        });

        // Creates a wall decoration project. getProjectName is called on the background thread,
        // both for the workspace entry and for initEmpty.
        bastel.setActionWallDeco(new Runnable() {
            @Override
            public void run() {

                TaskWithProgress.create(Exec.inLimitedBackground(), Float.class, ctx -> {

                    CWWorkspace ws = getCEWE().getModule(CWMWorkspace.class).getWorkspace();
                    Result<CWProjectWallDeco, DSErr> res = ws.create(CWProjectWallDeco.class, getProjectName(), DTProjectStatus.ProjectStatus.Normal);
                    if (res.isOk()) {
                        CWProjectWallDeco wd = res.get();
                        try {
                            // Initialises with a hard-coded numeric argument, the project name and
                            // the default orientation.
                            wd.initEmpty(8192, getProjectName(), UtilWDYPPM.Orientation.DEFAULT);
                            return Result.ok(wd);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return Result.err(DSErr.auto(e));
                        }
                    }
                    return Result.err(res.getErr());
                }).withProgress(Exec.inMain(), (interruptible, aFloat) -> Lang.println("{} ", aFloat)).whenDone(Exec.inMain(), result -> {
                    if (result.isOk()) {
                        // Reads the controller through getController() rather than the
                        // constructor's cntrl reference.
                        ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward,
                                getController(),
                                "clicking on bastelmenu",
                                result.get(),
                                true);
                    } else {
                        DefaultFutureManager.showExceptionDialog(mContext, result.getErr(), null, null, new Dialog.ListenerOnDismiss() {
                            @Override
                            public void onDismiss(final Dialog dialog, final boolean b) {

                            }
                        });
                    }
                    return Result.none();
                });
            }
        });

        // Creates a poster with the same steps as the wall decoration action; only the project
        // class and the numeric argument differ.
        bastel.setActionPoster(new Runnable() {
            @Override
            public void run() {
                TaskWithProgress.create(Exec.inLimitedBackground(), Float.class, ctx -> {

                    CWWorkspace ws = getCEWE().getModule(CWMWorkspace.class).getWorkspace();
                    Result<CWProjectPoster, DSErr> res = ws.create(CWProjectPoster.class, getProjectName(), DTProjectStatus.ProjectStatus.Normal);
                    if (res.isOk()) {
                        CWProjectPoster wd = res.get();
                        try {
                            // The poster variable is named wd, like the wall decoration variable
                            // in the previous action.
                            wd.initEmpty(7074, getProjectName(), UtilWDYPPM.Orientation.DEFAULT);
                            return Result.ok(wd);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return Result.err(DSErr.auto(e));
                        }
                    }
                    return Result.err(res.getErr());
                }).withProgress(Exec.inMain(), (interruptible, aFloat) -> Lang.println("{} ", aFloat)).whenDone(Exec.inMain(), result -> {
                    if (result.isOk()) {
                        ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward,
                                getController(),
                                "clicking on bastelmenu",
                                result.get(),
                                true);
                    } else {
                        DefaultFutureManager.showExceptionDialog(mContext, result.getErr(), null, null, new Dialog.ListenerOnDismiss() {
                            @Override
                            public void onDismiss(final Dialog dialog, final boolean b) {

                            }
                        });
                    }
                    return Result.none();
                });
            }
        });

        // Creates an advent calendar with the same steps as the wall decoration and poster
        // actions.
        bastel.setActionNewAdventCalendar(new Runnable() {
            @Override
            public void run() {

                TaskWithProgress.create(Exec.inLimitedBackground(), Float.class, ctx -> {

                    CWWorkspace ws = getCEWE().getModule(CWMWorkspace.class).getWorkspace();
                    Result<CWProjectAdventCalendar, DSErr> res = ws.create(CWProjectAdventCalendar.class, getProjectName(), DTProjectStatus.ProjectStatus.Normal);
                    if (res.isOk()) {
                        CWProjectAdventCalendar c = res.get();
                        try {
                            // Passes a hard-coded numeric argument, the date-based name and the
                            // default orientation.
                            c.initEmpty(7723, getProjectName(), UtilWDYPPM.Orientation.DEFAULT);
                            return Result.ok(c);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return Result.err(DSErr.auto(e));
                        }
                    }
                    return Result.err(res.getErr());
                }).withProgress(Exec.inMain(), (interruptible, aFloat) -> Lang.println("{} ", aFloat)).whenDone(Exec.inMain(), result -> {
                    if (result.isOk()) {
                        ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward,
                                getController(),
                                "clicking on bastelmenu",
                                result.get(),
                                true);
                    } else {
                        DefaultFutureManager.showExceptionDialog(mContext, result.getErr(), null, null, new Dialog.ListenerOnDismiss() {
                            @Override
                            public void onDismiss(final Dialog dialog, final boolean b) {

                            }
                        });
                    }
                    return Result.none();
                });
            }
        });

        // Creates a print creative project. Its initEmpty takes only the name, with no numeric
        // argument or orientation.
        bastel.setActionPrintCreative(new Runnable() {
            @Override
            public void run() {
                TaskWithProgress.create(Exec.inLimitedBackground(), Float.class, ctx -> {

                    CWWorkspace ws = getCEWE().getModule(CWMWorkspace.class).getWorkspace();
                    Result<CWProjectPrintCreative, DSErr> res = ws.create(CWProjectPrintCreative.class, getProjectName(), DTProjectStatus.ProjectStatus.Normal);
                    if (res.isOk()) {
                        CWProjectPrintCreative wd = res.get();
                        try {
                            wd.initEmpty(getProjectName());
                            return Result.ok(wd);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return Result.err(DSErr.auto(e));
                        }
                    }
                    return Result.err(res.getErr());
                }).withProgress(Exec.inMain(), (interruptible, aFloat) -> Lang.println("{} ", aFloat)).whenDone(Exec.inMain(), result -> {
                    if (result.isOk()) {
                        // Unlike the other creation actions, this one opens the editor with the
                        // last argument set to false.
                        ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward,
                                getController(),
                                "clicking on bastelmenu",
                                result.get(),
                                false);
                    } else {
                        DefaultFutureManager.showExceptionDialog(mContext, result.getErr(), null, null, new Dialog.ListenerOnDismiss() {
                            @Override
                            public void onDismiss(final Dialog dialog, final boolean b) {

                            }
                        });
                    }
                    return Result.none();
                });
            }
        });

        // Creates a photoscreen project with a fixed name, used both for the workspace entry and
        // for initEmpty.
        bastel.setActionNewPhotoscreen(new Runnable() {
            @Override
            public void run() {

                TaskWithProgress.create(Exec.inLimitedBackground(), Float.class, ctx -> {

                    CWWorkspace ws = getCEWE().getModule(CWMWorkspace.class).getWorkspace();
                    Result<CWProjectPhotoscreen, DSErr> res = ws.create(CWProjectPhotoscreen.class, "testLeinwand", DTProjectStatus.ProjectStatus.Normal);
                    if (res.isOk()) {
                        CWProjectPhotoscreen ps = res.get();
                        try {
                            // Passes a hard-coded numeric argument, the fixed name and the default
                            // orientation.
                            ps.initEmpty(9082, "testLeinwand", UtilWDYPPM.Orientation.DEFAULT);
                            return Result.ok(ps);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return Result.err(DSErr.auto(e));
                        }
                    }
                    return Result.err(res.getErr());
                }).withProgress(Exec.inMain(), (interruptible, aFloat) -> Lang.println("{} ", aFloat)).whenDone(Exec.inMain(), result -> {
                    if (result.isOk()) {
                        ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward,
                                getController(),
                                "clicking on bastelmenu",
                                result.get(),
                                true);
                    } else {
                        DefaultFutureManager.showExceptionDialog(mContext, result.getErr(), null, null, new Dialog.ListenerOnDismiss() {
                            @Override
                            public void onDismiss(final Dialog dialog, final boolean b) {

                            }
                        });
                    }
                    return Result.none();
                });
            }
        });

        // Opens the card design chooser for a category built locally from JSON. The chooser is
        // given a provider that creates the card project only after a design has been picked.
        bastel.setActionGoToCardDesignChooser(new Runnable() {
            @Override
            public void run() {
                // The lambda builds the chooser state when the switch takes place. The JSON and
                // the resource lookups therefore run at switch time, not when the button is bound.
                mController.setGoingForward(() -> {
                    // Builds a category with a fixed id and empty representatives, price class and
                    // subcategory arrays, so the DesignCategory constructor receives every key set
                    // here.
                    final JSONObject json = new JSONObject();
                    json.put("id", "category-wedding");
                    json.put("representatives", new JSONArray());
                    json.put("priceClasses", new JSONArray());
                    json.put("subCategories", new JSONArray());
                    final DesignCategory cat = new DesignCategory(json, "");

                    CWResources factory = cntrl.getCEWE().getModule(CWMResources.class).getFactory();
                    DLCManager dlcManager = factory.getDlcManager();

                    // Passes the same hard-coded numeric argument that createWithDesign receives
                    // below, together with the article provider and the DLC manager from the
                    // resource factory.
                    return new UIS_DesignChooser<>((UIController) mController, "coming from ScreenGreetingCards to UIS_DesignChooser", cat, 9101, factory.getArticleProvider(), dlcManager, false, new ViewDesignChooser.IProjectDataProvider() {
                        @Override
                        public Result<? extends CWProject, DSErr> createProjectWithDesign(DesignsProvider.DesignDefinition designDefinition) {
                            // Called by the chooser with the picked design. It creates the
                            // workspace entry, builds the Design, installs its fonts and then
                            // fills the card. Every failure is returned as a DSErr, and none is
                            // thrown.
                            CWWorkspace ws = getController().getCEWE().getModule(CWMWorkspace.class).getWorkspace();
                            Result<CWProjectCard, DSErr> res = ws.create(CWProjectCard.class, "testKarte", DTProjectStatus.ProjectStatus.Normal);
                            if (!res.isOk()) {
                                return Result.err(res.getErr());
                            }

                            CWProjectCard card = res.get();
                            try {
                                // Declares its own factory, of type CWResourcesFactory, which
                                // hides the outer factory of type CWResources inside this method.
                                CWResourcesFactory factory = getController().getCEWE().getModule(CWMResources.class).getFactory();
                                Design design = new Design(factory, designDefinition);

                                // ensure that the required fonts are installed
                                for (final String s : design.getRequiredFonts()) {
                                    // Each await blocks until that font is ensured. Fonts are
                                    // installed one after another, and all of them before
                                    // createWithDesign runs.
                                    dlcManager.ensureFont(s).await();
                                }
                                // Fills the card from the design, using a date-based name that
                                // differs from the fixed "testKarte" workspace name.
                                card.createWithDesign(factory, 9101, getProjectName(), design);
                                return Result.ok(card);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return Result.err(DSErr.auto(e));
                            }
                        }
                    });
                });
            }
        });

        // Creates an empty card with a fixed name. createEmpty also needs the resource factory,
        // which the background task looks up itself.
        bastel.setActionNewCard(new Runnable() {
            @Override
            public void run() {

                TaskWithProgress.create(Exec.inLimitedBackground(), Float.class, ctx -> {

                    CWWorkspace ws = getCEWE().getModule(CWMWorkspace.class).getWorkspace();
                    Result<CWProjectCard, DSErr> res = ws.create(CWProjectCard.class, "testKarte", DTProjectStatus.ProjectStatus.Normal);
                    if (res.isOk()) {
                        CWProjectCard card = res.get();
                        try {
                            CWResourcesFactory factory = getCEWE().getModule(CWMResources.class).getFactory();
                            // Passes the factory, a hard-coded numeric argument and the fixed
                            // name.
                            card.createEmpty(factory, 7235, "testKarte");
                            return Result.ok(card);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return Result.err(DSErr.auto(e));
                        }
                    }
                    return Result.err(res.getErr());
                }).withProgress(Exec.inMain(), (interruptible, aFloat) -> Lang.println("{} ", aFloat)).whenDone(Exec.inMain(), result -> {
                    if (result.isOk()) {
                        ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward,
                                getController(),
                                "clicking on bastelmenu",
                                result.get(),
                                true);
                    } else {
                        DefaultFutureManager.showExceptionDialog(mContext, result.getErr(), null, null, new Dialog.ListenerOnDismiss() {
                            @Override
                            public void onDismiss(final Dialog dialog, final boolean b) {

                            }
                        });
                    }
                    return Result.none();
                });
            }
        });

        // Shows a dialog for trying out the drawing tools: a vertical layout with the toolbar on
        // top and a texture-view drawing area below it.
        bastel.setActionDrawingSettings(new Runnable() {
            @Override
            public void run() {

                LinearLayout ll = new LinearLayout(getContext());
                ll.setOrientation(LinearLayout.VERTICAL);

                Drawing drawing = new Drawing();

                DrawingToolbar toolbar = new DrawingToolbar(getContext(), new PenSettings());

                // The drawing area is built with its own new Drawing and is linked to the toolbar
                // created just above.
                final IDrawingArea drawingArea = DrawingAreas.createTextureViewArea(getContext(), new Drawing(), toolbar);
                // Turns on smoothing on the area.
                drawingArea.setSmoothAll(true);
                ll.setDrawingCacheEnabled(false);
                // Gives the layout a minimum width of 800 px, while the toolbar is laid out at a
                // fixed 1000 px below.
                ll.setMinimumWidth(800);

                ll.addView(toolbar.getMainLayout(), new LinearLayout.LayoutParams(1000, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The drawing area fills the space left in the layout.
                ll.addView(drawingArea.getMainView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
                ad.setView(ll);
                // The OK button only dismisses the dialog, and the drawing is not kept.
                ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                ad.create().show();
            }
        });

        // Logs a leak report: every module tracking in the application's service container that
        // reports hasLeaked is logged, each followed by a blank line, between "LEAK REPORT" and
        // "END" markers.
        bastel.setActionLeakDetection(() -> {

            // Gets the application instance through the context, which gives access to its service
            // container.
            AbsApplicationCewe app = AbsApplicationCewe.getInstance(getContext());

            LoggerFactory.getLogger(getClass()).info("LEAK REPORT");

            List<ServiceContainer.ModuleTrackings> moduleTrackings = app.getServiceContainer().getTrackings();
            for (ServiceContainer.ModuleTrackings track : moduleTrackings) {
                // Trackings that have not leaked are skipped, so an empty report contains only the
                // two markers.
                if (track.hasLeaked()) {
                    LoggerFactory.getLogger(getClass()).info(track.toString());
                    LoggerFactory.getLogger(getClass()).info("  ");
                }
            }
            LoggerFactory.getLogger(getClass()).info("END");
        });

        // Shows the internet error dialog on the main thread for a ServiceUnavailable error. The
        // error carries an empty Id for a named data source.
        bastel.setActionTestInternetDialog(() -> Task.create(Exec.inMain(), () -> {
            DSErr err = new DSErr(DSErr.DSErrType.ServiceUnavailable);
            err.setId(Id.createEmpty("dropbox"));

            // Both callbacks are empty, so either button only closes the dialog. The error is
            // passed in as an exception.
            DefaultFutureManager.getDialogErrorInternet(mContext,
                    () -> {
                    },
                    () -> {
                    },
                    err.asException(),
                    null,
                    false).show();
            return Result.none();
        }));

        // Shows the error dialog for a ServiceUnavailable error on the "local-fs" data source,
        // with a sample file path and no optional extra.
        bastel.setActionTestLocalChannelErrorDialog(() -> Task.create(Exec.inMain(), () -> {
            DSErr err = new DSErr(DSErr.DSErrType.ServiceUnavailable);
            err.setDataSourceId("local-fs");
            err.setPath(Path.create("local-fs", "test", "test.jpg"));
            // Uses the controller's context rather than mContext.
            Dlg.fixShowError(getController().getContext(), err, Optional.none()).show();
            return Result.none();
        }));
    }

    /**
     * Returns the full list from allCategories without filtering, so the price list action shows
     * every category.
     */
    @Override
    protected List<PriceListCategories> getCategoriesToPricelist() {
        List<PriceListCategories> all = PriceListCategories.allCategories();
        return all;
    }

    /**
     * @return a project name containing today's localized date
     */
    final String getProjectName() {
        // Formats today's date with the context's date format and inserts it into the
        // R.string.sc_created_at template. All calls on the same day give the same name.
        return getRString(R.string.sc_created_at, DateFormat.getDateFormat(mContext).format(new Date()));
    }

    /**
     * Returns false for every back-button click, whatever this screen is showing.
     */
    @Override
    public boolean dispatchBackButtonClick() {
        return false;
    }

    /**
     * Reports the fixed name "startscreen" for this state.
     */
    @Override
    public String getName() {

        return "startscreen";
    }
}
