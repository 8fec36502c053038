/*
 * Downloads everything a project depends on. It starts one task per font, clipart, design and
 * design style, waits for all of them, and turns the first error into an exception.
 * Interruption-type errors also interrupt every started task. The project-level entry point first
 * reads the dependency list stored with the project's index entry. If the entry has none, it loads
 * the project, gathers its dependencies from the document model and writes them back before
 * downloading.
 */
package de.brilaro.cewe.applib.core.dlc;

import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.modules.ICWMWorkspace;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.util.UtilDownload;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.wdyppm.v1.DTDependencies;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

import java.util.ArrayList;

import std.Err;
import std.None;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

public class UtilDependencies {

    public static void downloadDependencies(UIController uiController, DTDependencies.CWDependencies dependencies) throws InterruptedException, Err.ErrException {
        // One DLC manager starts the font, clipart and design requests; each call returns a task
        // that is collected here without waiting on it.
        DLCManager manager = uiController.getCEWE().getModule(CWMResources.class).getFactory().getDlcManager();

        ArrayList<Task<?>> tasks = new ArrayList<>();

        for (String f : dependencies.getFonts()){
            tasks.add(manager.ensureFont(f));
        }

        for (String clipartId : dependencies.getClipart()){

            tasks.add(manager.getClipart(clipartId));

        }

        for (String designId : dependencies.getDesigns()){
            tasks.add(manager.getDesign(designId));
        }

        for (String designStyleId : dependencies.getDesignStyles()){

            // Each design style gets its own background task that resolves the style and then
            // downloads its dependencies; any Throwable, errors included, becomes a Failed
            // AsyncErr result instead of escaping the task.
            Task<None> task = Task.create(Exec.inBackground(), () -> {

                try {
                    DesignStyleV2 ds = manager.getDesignStyle(designStyleId);

                    UtilDownload.downloadStyleDependencies(uiController
                                    .getCEWE()
                                    .getModule(CWMResources.class)
                                    .getFactory()
                                    .getDlcManager()
                            , ds, 4);


                    return Result.none();
                }
                catch (Throwable t){
                    return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, t));
                }
            });

            tasks.add(task);

        }

        // add an already finished task, then flatten all results
        // to one result and the async error
        tasks.add(Task.create(Result.<AsyncErr>none()));

        // Because of the already finished task added above, the array passed to withAll always
        // holds at least one task, even when every dependency list is empty.
        Task<None> dependencyTask = Task.withAll(Exec.inBackground(), res -> {
            // Only the first errored result in list order is reported; later errors are ignored.
            for (Result<?, AsyncErr> r : res){
                if (r.hasErr()){
                    return AsyncErr.failed(r.getErr());
                }
            }

            return Result.none();

        }, tasks.toArray(new Task[tasks.size()]));

        Result<None, AsyncErr> r = dependencyTask.await();

        if (r.hasErr()){

            // Interrupted and Ignored errors interrupt every collected task and are rethrown as
            // InterruptedException; any other error is rethrown through asException.
            if (r.getErr().getType() == AsyncErr.AsyncErrType.Interrupted || r.getErr().getType()
                                                                             == AsyncErr.AsyncErrType.Ignored){
                for (Task<?> t : tasks){
                    t.interrupt();
                }

                throw new InterruptedException();
            }
            else{
                throw r.getErr().asException();
            }
        }

    }

    public static void downloadProjectIndexDepdendencies(UIController uiController, String projectID) throws Exception {

        DataSource index = uiController.getWorkspace().getIndex().assertOk().get();

        DTO dest = DS.get(index, Id.create(index.getId(), projectID)).assertOk().get();

        // Null is the default when the index entry carries no dependencies, and it selects the
        // fallback branch below.
        DTDependencies.CWDependencies dependencies = dest.get(DTDependencies.class, null);


        if (dependencies != null){

            downloadDependencies(uiController, dependencies);


        }
        else{
            // try to load CWProject, read the dependencies and write them into the project index

            try {


                CWProject project = uiController.getCEWE().getModule(ICWMWorkspace.class).getWorkspace()
                                               .load(projectID).get();


                DTDependencies.CCWDependencies dep = new DTDependencies.CCWDependencies();

                Object m = project.getModel().asNullable();

                // A model that is not a ProjectDocument leaves dep empty; it is still written and
                // passed on for download, so only the already finished task runs.
                if (m instanceof ProjectDocument)
                    ((ProjectDocument) m).gatherDependencies(dep);


                // The gathered dependencies are written before the download starts, so they are
                // stored even if the download then fails.
                project.getData().execute( DataSource.IsolationLevel.Default, t ->{

                    CWProjectIndex.writeProjectDependencies(t, new DTDependencies(dep));

                    return Result.none();
                });


                downloadDependencies(uiController,dep);


            }  catch (Throwable throwable) {
                // Every Throwable, including InterruptedException from the download, leaves this
                // method wrapped in a plain Exception.
                throw new Exception(throwable);
            }


        }



    }
}
