/*
 * Removes content held by DLCManager that no project in the workspace still needs, then either
 * moves on to resource compaction or signals completion. It loads the project index and builds one
 * aggregate dependency set from the defaults, the backgrounds array and each project's stored or
 * freshly generated dependencies. It widens that set with the dependencies of used local design
 * styles and deletes available items outside it unless they are defaults. Progress is split over
 * fixed ranges of one callback: index 0–0.2, projects 0.2–0.5, removal 0.5–1.
 */
package de.brilaro.cewe.applib.core.modules;

import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_CompactResources;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.dlp.DLCManager.DLCType;
import de.brilaro.cewe.wdyppm.v1.DTDependencies;
import de.brilaro.cewe.wdyppm.v1.DTDependencies.CCWDependencies;
import de.brilaro.cewe.wdyppm.v1.DTDependencies.CWDependencies;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.ComposedProgress;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.meta.DTProjectType;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Function;
import std.Lang;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.ds.DSQuery;

public class CEWEResourcesCleaner {

   /**
    * Runs on the calling thread and blocks on the index load with await(). Any failure is rethrown
    * as a RuntimeException, but only after the compaction-or-completion step has been triggered.
    * progress may be null.
    */
   public void cleanupCWResources( final UIController controller,
                                   final CWWorkspace workspace,
                                   final CWMResources resources,
                                   final @Nullable std.concurrent.Progress<Float> progress ) {
      // Pairs a content type with the call that deletes one item of that type; the list built
      // further down drives the generic removal loop, which ignores the returned Result.
      class ABC {
         DLCType dlcType;
         Function<Result, String> remover;

         public ABC( DLCType dlcType,
                     Function<Result, String> remover ) {
            this.dlcType = dlcType;
            this.remover = remover;
         }
      }

      // Root of the progress tree: it never reports interruption and interrupt() does nothing, so
      // the nested interval callbacks cannot cancel the run; values reach progress only when it is
      // non-null.
      @SuppressWarnings("unchecked") ProgressCallback<Float> rootCallback = new ProgressCallback<Float>() {
         @Override
         public void interrupt() {

         }

         @Override
         public boolean isInterrupted() {
            return false;
         }

         @Override
         public void notifyProgress( Float aFloat ) {
            if (progress != null) {
               progress.publishProgress(aFloat);
            }
         }
      };
      // The first 20% of the overall progress is reserved for loading the project index.
      ProgressCallback<Float> callback = ComposedProgress.interval(rootCallback, 0f, 0.2f);

      long t0 = PerfCtr.startMeasure();

      try {
         long t = PerfCtr.startMeasure();
         // Blocks until the index is available; its progress handler is dispatched with
         // Exec.inMain() and forwarded into the 0–0.2 range.
         Result<DataSource, AsyncErr> asyncErrRes = workspace.getIndexAsync().withProgress(Exec.inMain(), ( interruptible, progress1 ) -> {
            callback.notifyProgress(progress1);
         }).await();
         // Closes the index range even if the load reported no final value.
         callback.notifyProgress(1.0f);
         PerfCtr.stopMeasure("get index", t);
         DLCManager dlcManager = resources.getFactory().getDlcManager();

         // A failed index load is thrown here and lands in the catch below, which still advances
         // the UI before rethrowing.
         if (!asyncErrRes.isOk()) {
            throw asyncErrRes.getErr().asException();
         }

         DataSource projectIndex = asyncErrRes.get();
         t = PerfCtr.startMeasure();
         // Lists every index entry with all fields, no filter and no sorting; each DTO carries one
         // project's id, type and stored dependencies.
         Result<List<DTO>, DSErr> res1 = DS.list(projectIndex, DSQuery.Query.create(DSQuery.ProjectionBuilder.all(), DSQuery.FilterBuilder.none(), DSQuery.SortingBuilder.none()));
         PerfCtr.stopMeasure("list project index", t);
         if (!res1.isOk()) {
            throw res1.getErr().asException();
         }

         // Seeding with the manager's default dependencies and the backgrounds from
         // R.array.backgrounds makes those items count as used in every removal check below.
         CCWDependencies allDeps = new CCWDependencies(dlcManager.getDefaultDependencies());
         allDeps.addBackgrounds(controller.getContext().getResources().getStringArray(R.array.backgrounds));


         /*
          * first, we need to iterate over all projects to collect the dependencies which are
          * explicitly requested
          */

         int totalNum = res1.get().size();
         ProgressCallback<Float> projectsProgress = ComposedProgress.interval(rootCallback, 0.2f, 0.5f);

         int i = 0;

         for (DTO dto : res1.get()) {
            // Projects share the 0.2–0.5 range, and project i gets the slice i/totalNum to
            // (i+1)/totalNum of it. For example, with 4 projects the second gets 0.25 to 0.5.
            ProgressCallback<Float> projectProgress = ComposedProgress.interval(projectsProgress,
                     (float) i / (totalNum),
                     (i + 1f) / (totalNum));
            CWDependencies depsEntry = dto.get(DTDependencies.class, null);
            boolean needsGeneration = false;
            // Only a stored entry of version 1 is reused; a missing entry or any other version
            // triggers regeneration from the project itself.
            if (depsEntry != null && depsEntry.getVersion() == 1) {
               allDeps.add(depsEntry);
               projectProgress.notifyProgress(0.5f);
            } else {
               needsGeneration = true;
            }

            if (needsGeneration) {
               // Generating dependencies uses the first half of this project's slice.
               ProgressCallback<Float> depsProgress = ComposedProgress.interval(projectProgress, 0f, 0.5f);
               String projectType = dto.get(DTProjectType.class).get("");
               // Projects whose type has no registered model kind are skipped without being loaded
               // or getting dependencies written.
               if (workspace.getProjectModelKinds().get(projectType) == null) {
                  /*
                   * silently ignore these
                   */
                  continue;
               }
               Log.d(getClass(),String.format("Generating dependency entry for project '%s'", dto.get(DTId.class).get()));
               var pRes = workspace.load(dto.get(DTId.class).get().getLastSegment()).logErr();
               if (!pRes.isOk()) {
                  String pid = dto.get(DTId.class).get().getLastSegment();
                  // An UnsupportedProjectTypeException anywhere in the cause chain leaves the
                  // project untouched; any other load failure is treated as damage.
                  if (Lang.traceContains(pRes.getErr().asException(), CWWorkspace.UnsupportedProjectTypeException.class)) {
                     Log.d(getClass(),String.format("Project '%s' is unsupported - leaving as is",pid));
                     continue;
                  } else {
                     Log.d(getClass(),String.format("Project '%s' is damaged - writing empty dependencies",pid));
                     // An empty dependency set is written into the project's own data source, so
                     // this project adds nothing to allDeps and keeps no resources alive.
                     CCWDependencies writeEmpty = new CCWDependencies();
                     DTDependencies writeMe = new DTDependencies(writeEmpty);
                     Result<DataSource, DSErr> dsRes = workspace.loadProjectDataSource(pid);
                     if (dsRes.isOk()){
                        dsRes.get().execute(DataSource.IsolationLevel.None, tx ->{
                           CWProjectIndex.writeProjectDependencies(tx, writeMe).logErr();
                           return Result.none();
                        }).logErr();
                     } else {
                        Log.e(getClass(),String.format("Project '%s' is seriously damaged! No DataSource available. Consider deleting (or moving to quarantine).",pid),dsRes.getErr().asException());
                     }
                     projectProgress.notifyProgress(0.5f);
                  }
               } else {
                  CWProject project = pRes.get();
                  // asNullable() lets the instanceof check also cover a missing model; only a
                  // ProjectDocument can gather dependencies.
                  if (project.getModel().asNullable() instanceof ProjectDocument){
                     ProjectDocument pd = (ProjectDocument)project.getModel().get();
                     CCWDependencies deps = new CCWDependencies();
                     pd.gatherDependencies(deps);
                     /*
                      * check dependency status of every used design style
                      */
                     String[] designStyles = deps.getDesignStyles();
                     int total = designStyles.length;
                     int c=0;
                     // Each design style used by the document adds all of its own dependencies,
                     // and depsProgress reports (c+1)/total. For example, the second of 4 styles
                     // reports 0.5.
                     for (String desStyle : designStyles){
                        try {
                               deps.add(dlcManager.getDesignStyle(desStyle).gatherAllDependencies());
                               depsProgress.notifyProgress((c+1.0f)/total);
                               ++c;
                        } catch (DLCManager.DLCManagerException ex){
                           // A DLCManagerException whose trace mentions ResourceNotFound only
                           // skips that style; any other one aborts the whole cleanup through the
                           // outer catch.
                           if (Objects.traceContainsMessage(ex, "ResourceNotFound")){
                              LoggerFactory.getLogger(getClass()).error("Skipped style because it is not available",ex);
                           } else {
                              throw ex;
                           }
                        }
                     }
                     DTDependencies writeMe = new DTDependencies(deps);
                     // The regenerated set is written in a transaction on the project's data
                     // source before it is merged into allDeps.
                     project.getData().execute(DataSource.IsolationLevel.None, tx->{
                        CWProjectIndex.writeProjectDependencies(tx, writeMe).logErr();
                        return Result.none();
                     });
                     allDeps.add(deps);
                     depsProgress.notifyProgress(1f);

                  } else {
                     // Loaded projects whose model is not a ProjectDocument are handled like
                     // damaged ones: empty dependencies are written and nothing is added to
                     // allDeps.
                     String pid = dto.get(DTId.class).get().getLastSegment();
                     Log.d(getClass(),String.format("Project '%s' is no ProjectDocument. Writing empty deps",pid));
                     CCWDependencies writeEmpty = new CCWDependencies();
                     DTDependencies writeMe = new DTDependencies(writeEmpty);
                     Result<DataSource, DSErr> dsRes = workspace.loadProjectDataSource(pid);
                     if (dsRes.isOk()){
                        dsRes.get().execute(DataSource.IsolationLevel.None, tx ->{
                           CWProjectIndex.writeProjectDependencies(tx, writeMe).logErr();
                           return Result.none();
                        }).logErr();
                     } else {
                        Log.e(getClass(),String.format("Project '%s' is seriously damaged! No DataSource available. Consider deleting (or moving to quarantine).",pid),dsRes.getErr().asException());
                     }
                     projectProgress.notifyProgress(0.5f);
                  }
               }

            }

            // Completes this project's slice whichever branch ran.
            projectProgress.notifyProgress(1f);

            ++i;
         }

         /*
          * start to remove everything that is not necessary
          */

         ProgressCallback<Float> dlcProgress = ComposedProgress.interval(rootCallback, 0.5f, 1f);

         long tRest = PerfCtr.startMeasure();
         // Removal uses 0.5–1 of the overall progress, and 0.6 of that range is reported before
         // any style is inspected.
         dlcProgress.notifyProgress(0.6f);
         t = PerfCtr.startMeasure();
         DLCManager.DesignStyleMeta[] localStyles = dlcManager.getAllLocallyPresentDesignStyles();
         PerfCtr.stopMeasure("pcMeta", t);
         // Local design styles that some project depends on add their own dependencies, so the
         // resources they need survive the passes below.
         for (DLCManager.DesignStyleMeta style : localStyles) {
            if (DTDependencies.Type.DT_DESIGNSTYLE.contain(allDeps, style.getDesignElementId())) {
               allDeps.add(style.getDependencies());
            }
         }
         // Designs are removed only after the styles above added theirs, so a design used only
         // through a style of a project stays.
         for (String pC : dlcManager.getAvailable(DLCType.DESIGN)) {
            // This pass removes any available design not in allDeps, without the getDefault check
            // used in the loop further down.
            if (!DTDependencies.Type.DT_DESIGN.contain(allDeps, pC)) {
               dlcManager.removeDesign(pC).logErr();
            }
         }

         dlcProgress.notifyProgress(0.75f);
         // The last quarter of the overall progress is split evenly over the content types.
         ProgressCallback<Float> removeUnusedProgresses = ComposedProgress.interval(rootCallback, 0.75f, 1);
         t = PerfCtr.startMeasure();
         // Types are processed in this order, so DESIGN gets a second removal pass.
         List<ABC> instances = new ArrayList<ABC>();
         instances.add(new ABC(DLCType.FONT, s -> {
            return dlcManager.removeFont(s);
         }));
         instances.add(new ABC(DLCType.CLIPART, s -> {
            return dlcManager.removeClipart(s);
         }));
         instances.add(new ABC(DLCType.BACKGROUND, s -> {
            return dlcManager.removeBackground(s);
         }));
         instances.add(new ABC(DLCType.LAYOUT_COLLECTION, s -> {
            return dlcManager.removeLayoutCollection(s);
         }));
         instances.add(new ABC(DLCType.DESIGN_STYLE, s -> {
            return dlcManager.removeDesignStyle(s);
         }));
         instances.add(new ABC(DLCType.DESIGN, s -> {
            return dlcManager.removeDesign(s);
         }));
         int j = 0;
         int numRe = instances.size();
         for (ABC a : instances) {
            for (String p : dlcManager.getAvailable(a.dlcType)) {
               // An item survives when allDeps holds it under the type's dependency kind or when
               // it is among the manager's defaults for that type.
               if (!a.dlcType.getDepType().contain(allDeps, p) && !dlcManager.getDefault(a.dlcType).contains(p)) {
                  a.remover.apply(p);
               }
            }
            // Reports after each finished type. For example, with 6 types the third reports 3/6 =
            // 0.5 of the 0.75–1 range.
            removeUnusedProgresses.notifyProgress((1f + j) / numRe);
            j++;
         }
         PerfCtr.stopMeasure("cleanup rest", tRest);
         PerfCtr.stopMeasure("remove unneeded resources", t);

         t = PerfCtr.startMeasure();
         // Compaction runs as a separate UI state when the resources need it; otherwise the
         // controller is told the cleanup is finished.
         boolean needsCompact = ResourcesWizCompacter.isCompactingNeeded(resources.getFactory().getResources());
         if (needsCompact) {
            UIStates.setGoingForward(controller, () -> new UIS_CompactResources(controller));
         } else {
            ResourcesWizCompacter.signalCompletion(controller);
         }

         PerfCtr.stopMeasure("compact wiz", t);

      } catch (Exception e) {
         // The catch repeats the compaction-or-completion step so the UI flow moves on even after
         // a failure, then wraps the exception.
         if (ResourcesWizCompacter.isCompactingNeeded(resources.getFactory().getResources())) {
            UIStates.setGoingForward(controller, () -> new UIS_CompactResources(controller));
         } else {
            ResourcesWizCompacter.signalCompletion(controller);
         }
         e.printStackTrace();
         throw new RuntimeException(e);
      } finally {
         // The total timing is recorded whether the run succeeded or failed.
         PerfCtr.stopMeasure("cleanup Resources", t0);
      }
   }


}
