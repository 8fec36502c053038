/*
 * Loads the designs a card document refers to and makes sure the fonts they need are available
 * locally. downloadRequirements goes through the document's design ids in order and fetches each
 * design in the background through the DLCManager. For each design it builds a Design, starts a
 * download task for every font missing from the Skia font manager, and waits for all of them. The
 * first design that fails stops the loop with an exception. downloadRequirementsWithWaitingDialog
 * instead runs ProjectSpecifics.downloadRequirements as a cancelable future under a waiting dialog
 * and turns interruption or failure into an AsyncErr result; both methods block the calling
 * thread.
 */
package de.brilaro.cewe.applib.card.ui.task.editor.util;

import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.card.ProjectDocumentCard;
import de.brilaro.cewe.card.designs.Design;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import std.Err;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;

public class Utils {

    /**
     * Loads all designs of the document and downloads their missing fonts.
     */
    public static List<Design> downloadRequirements(final UIController controller, ProjectDocumentCard prDoc) throws Exception {
        // Delegates with tryForceDownload set to true, which is passed on to every font download.
        return downloadRequirements(controller, prDoc, true);
    }

    /**
     * Designs are handled one after another in document order; if one fails, the exception is
     * thrown and the designs already loaded are not returned.
     */
    public static List<Design> downloadRequirements(final UIController controller, ProjectDocumentCard prDoc, boolean tryForceDownload) throws Exception {
        List<Design> designs = new ArrayList<>();

        final DLCManager dlcManager = controller.getCEWE().getModule(CWMResources.class).getFactory().getDlcManager();
        //------------ download requirements for all designs, including fonts
        for (int i = 0; i < prDoc.getNumDesigns(); i++) {
            // Null ids are skipped, so the returned list can be shorter than getNumDesigns().
            String dlpId = prDoc.getDesign(i);

            if (dlpId != null) {

                //------------ get DLE from dlp
                Result<Design, AsyncErr> author = dlcManager.getDesign(dlpId)
                        .whenDone(Exec.inBackground(), dle -> {

                            //------------ get all requirements (fonts) from dle and download it
                            if (dle.hasErr()) {
                                return Result.err(dle.getErr());
                            } else {
                                try {
                                    Design design = new Design(controller.getCEWE().getModule(CWMResources.class).getFactory(), dle.get());
                                    ArrayList<Task> tasks = new ArrayList<>(8);
                                    for (final String f : design.getRequiredFonts()) {
                                        // Only font families that the Skia font manager does not
                                        // already know get a download task.
                                        if (SkiaGraphics.getInstance().getFontManager().getFontFamily(f) == null) {
                                            //------------ download missing fonts
                                            tasks.add(Task.create(Exec.inLimitedBackground(), () -> {
                                                // A failed font download is only logged, and the
                                                // task still returns none, so a missing font does
                                                // not make the design fail.
                                                dlcManager.ensureFont(f, tryForceDownload).await().logErr();
                                                return Result.none();
                                            }));
                                        }
                                    }

                                    // An already finished task is always appended, so withAll gets
                                    // at least one task even when no font is missing.
                                    tasks.add(Task.create(Result.none()));
                                    // The first error found among the task results becomes the
                                    // result; otherwise the design is returned. Example: two font
                                    // tasks plus the finished task, all returning none, give
                                    // Result.ok(design).
                                    Result<Design, AsyncErr> result = Task.withAll(Exec.inBackground(), results -> {
                                                        for (Result<?, AsyncErr> r : results) {
                                                            if (r.hasErr()) {
                                                                return Result.err(r.getErr());
                                                            }
                                                        }
                                                        return Result.ok(design);
                                                    },
                                                    tasks.toArray(new Task[tasks.size()]))
                                            .await();

                                    if (result.hasErr()) {
                                        // When the wait was interrupted, the font tasks are
                                        // interrupted as well so they do not keep running after
                                        // the caller has given up.
                                        if (result.getErr().getType() == AsyncErr.AsyncErrType.Interrupted) {
                                            for (Task task : tasks) {
                                                task.interrupt();
                                            }
                                        }
                                    }
                                    return result;

                                } catch (final Exception e) {
                                    // Any exception raised while building the design or scheduling
                                    // its tasks becomes a Failed error instead of escaping the
                                    // background callback.
                                    return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, new Err(new Throwable(), e)));
                                }
                            }
                        })
                        .await();

                // Turning the error back into an exception lets callers handle it with an ordinary
                // try/catch.
                if (author.hasErr()) {
                    //------------ error downloading or parsing the design
                    throw author.getErr().asException();
                }

                designs.add(author.get());
            }

        }
        return designs;

    }


    /**
     * Downloads the requirements of the project while a cancelable waiting dialog is shown.
     */
    @NotInMain
    public static Result<CWProject, AsyncErr> downloadRequirementsWithWaitingDialog(final UIController controller, final Result<? extends CWProject, AsyncErr> project) {
        // If an error result is passed in, no work starts and that same error is returned at the
        // end.
        if (project.isOk()) {
            final ListenableFuture<Result<CWProject, AsyncErr>> future = GCD.submit("downloadRequirements", new Callable<Result<CWProject, AsyncErr>>() {
                @Override
                public Result<CWProject, AsyncErr> call() throws Exception {
                    try {
                        ProjectSpecifics.downloadRequirements(controller, project.get());
                        return Result.ok(project.get());
                    } catch (final Exception e) {
                        return Result.err(AsyncErr.failed(new Err(new Throwable(), e)));
                    }
                }
            });
            // Attaching the future through the controller's future manager shows the waiting
            // dialog and lets the user cancel it.
            controller.getFutureManager().prepare(future).setCancelable(true).attach();
            try {
                // Blocks the calling thread until the download finishes, which is why the method
                // is marked NotInMain.
                return future.get();
            } catch (final InterruptedException e) {
                // Cancelling with interruption also stops the background download.
                future.cancel(true);
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
            } catch (final ExecutionException e) {
                // Execution failures are wrapped in a Failed error rather than being rethrown.
                return Result.err(AsyncErr.failed(new Err(e)));
            }
        }
        return Result.err(project.getErr());
    }

}
