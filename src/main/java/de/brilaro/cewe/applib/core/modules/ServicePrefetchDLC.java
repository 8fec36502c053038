/*
 * Loads the built-in fonts on the calling thread, then registers and downloads design styles,
 * fonts and backgrounds in the background. prefetch first blocks until each hardcoded font family
 * is added to the resources for both graphics backends, four at a time. It then forks one
 * background task into its own thread group. That task runs one job per style, font and
 * background, four at a time, and each job adds defaults to the DLCManager. After the jobs it
 * signals PrefetchingDone and logs the elapsed time, then makes a second, sequential pass that
 * downloads each style's dependencies. addDefault calls are synchronized on the manager because
 * the jobs run in parallel.
 */
package de.brilaro.cewe.applib.core.modules;

import android.content.Context;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.resources.CWFonts;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.OrientationEnum;
import de.brilaro.cewe.resources.designstyle.V2.util.UtilDownload;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.log.Log;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Result;
import std.concurrent.Exec;
import std.services.Services;

/**
 * Prefetches the hardcoded fonts and, in the background, the configured design styles, fonts and backgrounds.
 */
public class ServicePrefetchDLC {
    public static final String ID = "de.brilaro.cewe.applib.core.modules.ServicePrefetchDLC";

    /**
     * Limit used for both Forked stages and passed to UtilDownload for each style.
     */
    public static final int MAX_SIMULTANEOUS_DOWNLOADS = 4;

    public static void prefetch(Context ctx, final CWResources resources, final DLCManager manager) {

        String[] hardcodedFonts = ctx.getResources().getStringArray(R.array.hardcoded_resourcesbuilder_fonts);
        List<Forked.Job> fontForkables = new ArrayList<>(hardcodedFonts.length);
        // Add default hardcoded fonts
        manager.addDefault(DLCManager.DLCType.FONT, Arrays.asList(hardcodedFonts));
        // Each font family is added to both the Skia and the Android graphics instance.
        final IGraphics[] gs = {SkiaGraphics.getInstance(), AndroidGraphics.getInstance()};
        for (final String font : hardcodedFonts) {
            fontForkables.add(() -> {
                try {
                    CWFonts.addFontFamily(resources, font, gs);
                } catch (IOException e) {
                    // An IOException for a single font leaves the job as a RuntimeException.
                    throw new RuntimeException(e);
                }
            });
        }
        try {
            // Blocks the caller until all font jobs finish. Interruption is rethrown unchecked.
            Forked.forked(fontForkables, MAX_SIMULTANEOUS_DOWNLOADS);
        } catch (InterruptedException e) {
            throw new InterruptedRuntimeException(e);
        }

        // The arrays are read on the calling thread and captured by the background lambdas.
        final String[] designStyles = ctx.getResources().getStringArray(R.array.photobook_styles);
        final String[] downloadFonts = ctx.getResources().getStringArray(R.array.fonts);
        final String[] downloadBGs = ctx.getResources().getStringArray(R.array.backgrounds);

        // A child group of the caller's group, named after this class, holds the background task.
        ThreadGroup group = new ThreadGroup(Thread.currentThread().getThreadGroup(), ServicePrefetchDLC.class.getName());
        Forked.forkInto(group, () -> {
            try {
                long m = PerfCtr.startMeasure();
                try {
                    List<Forked.Job> forkables = new ArrayList<Forked.Job>(32);
                    for (final String extendedStyle : designStyles) {
                        forkables.add(() -> {
                            // get a valid design style
                            try {
                                // If the style cannot be resolved, the error is logged and that
                                // style's defaults are skipped; the other jobs continue.
                                DesignStyleV2 ds = manager.getDesignStyle(extendedStyle);

                                List<String> sl = new ArrayList<String>();
                                sl.add(extendedStyle);

                                // Holding the lock across the five calls registers one style's
                                // defaults together, without other jobs' additions in between.
                                synchronized (manager) {
                                    manager.addDefault(DLCManager.DLCType.DESIGN_STYLE, sl);
                                    manager.addDefault(DLCManager.DLCType.CLIPART, Arrays.asList(ds.gatherRequiredPassepartouts()));
                                    manager.addDefault(DLCManager.DLCType.CLIPART, Arrays.asList(ds.gatherRequiredCliparts()));
                                    manager.addDefault(DLCManager.DLCType.BACKGROUND, Arrays.asList(ds.gatherRequiredBackgrounds()));
                                    manager.addDefault(DLCManager.DLCType.FONT, Arrays.asList(ds.gatherRequiredFonts()));
                                }

                                // find cwproject layout collections in design style ...
                                for (OrientationEnum e : OrientationEnum.values()) {
                                    synchronized (manager) {
                                        manager.addDefault(DLCManager.DLCType.LAYOUT_COLLECTION, Arrays.asList(ds.gatherRequiredLayoutCollections(e)));
                                    }
                                }
                            } catch (DLCManager.DLCManagerException e) {
                                LoggerFactory.getLogger(ServicePrefetchDLC.class).error("Could not prefetch designStyle: " + extendedStyle, e);
                            }
                        });
                    }

                    for (final String font : downloadFonts) {
                        forkables.add(() -> {
                            LoggerFactory.getLogger(ServicePrefetchDLC.class).info("Trying to download font: " + font);
                            // The download failure is only logged by the whenDone callback on a
                            // background executor. The job does not check the result and registers
                            // the font as a default either way.
                            manager.ensureFont(font).logErr()
                                    .whenDone(Exec.inBackground(), result -> {
                                    if (result.hasErr()) {
                                        LoggerFactory.getLogger(ServicePrefetchDLC.class).info("Download for font failed: " + font);
                                    }
                                    return Result.none();
                                });

                            synchronized (manager) {
                                manager.addDefault(DLCManager.DLCType.FONT, Arrays.asList(font));
                            }

                        });
                    }

                    for (final String bg : downloadBGs) {
                        forkables.add(() -> {
                            LoggerFactory.getLogger(ServicePrefetchDLC.class).info("Trying to download bg: " + bg);
                            // Same pattern as for fonts: a failure is only logged, and the
                            // background is registered as a default regardless.
                            manager.getBackground(bg).logErr()
                                    .whenDone(Exec.inBackground(), result -> {
                                        if (result.hasErr()) {
                                            LoggerFactory.getLogger(ServicePrefetchDLC.class).info("Download for bg failed: " + bg);
                                        }
                                        return Result.none();
                                    });

                            synchronized (manager) {
                                manager.addDefault(DLCManager.DLCType.BACKGROUND, Arrays.asList(bg));
                            }

                        });
                    }

                    // Waits for all jobs. Because signalCompletion sits in finally,
                    // PrefetchingDone is sent even if this throws or is interrupted, and always
                    // before the second pass.
                    Forked.forked(forkables, MAX_SIMULTANEOUS_DOWNLOADS);
                } finally {
                    signalCompletion(ctx);
                    PerfCtr.stopMeasure("prefetch resources", m);
                }

                // The second pass handles styles one after another, and each style downloads its
                // dependencies with up to four in parallel.
                for (String extendedStyle : designStyles) {
                    try {
                        DesignStyleV2 ds = manager.getDesignStyle(extendedStyle);
                        UtilDownload.downloadStyleDependencies(manager, ds, MAX_SIMULTANEOUS_DOWNLOADS, false, new UtilDownload.ErrorCallback() {
                            @Override
                            public void onError(String type, String name, Throwable e) {
                                // Download errors are only logged and do not stop the remaining
                                // dependencies or styles.
                                Log.e(getClass(), String.format("Download failed for %s %s (%s)", type, name, e.toString()));
                            }
                        });
                    } catch (DLCManager.DLCManagerException e) {
                        // nothing to do here, it was logged already during the first pass
                    }
                }
            } catch (InterruptedException e) {
                // not relevant
            }
        });
    }

    private static void signalCompletion(Context ctx) {
        // The controller is looked up from the context, so the signal reaches the same target that
        // ResourcesWizCompacter uses for its marker.
        UIController controller = UIController.getInstance(ctx);
        Services.provide(controller, new PrefetchingDone()).start();
    }

    /**
     * Empty marker instance published once the first prefetch pass has ended.
     */
    public static final class PrefetchingDone {
    }

}
