/*
 * Decides when to compact the WIZ resource store held by CWMResources and runs the compaction. The
 * data-source isCompactingNeeded uses a call counter, while the UIController overload measures
 * real fragmentation. compactIfNeeded and compactNow both run truncpack with an optional progress
 * sink and time the work with PerfCtr. Both finish through signalCompletion, which hands a
 * ResourcesWizCompactingDone marker to Services for the controller. An IOException in either
 * method is rethrown as Panic, and in that case no completion is signalled.
 */
package de.brilaro.cewe.applib.core.modules;

import android.os.Build;

import com.brilaro.wiz.Fragmentation;
import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.resources.module.CWMResources;

import java.io.IOException;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Panic;
import std.Result;
import std.concurrent.Progress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Path;
import std.services.Services;

/**
 * Resources defragmentation strategies.
 */
public final class ResourcesWizCompacter {

    /**
     * Note: pre API 21 a call counter stored under "checkCounter" recommends compacting once it reached ten,
     * from API 21 on compacting is never recommended.
     *
     * @param dataSource the data source holding the counter
     */
    public static boolean isCompactingNeeded(DataSource dataSource) {
        int x;
        // From API 21 on the counter is neither read nor written.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                Path path = Path.create("checkCounter");
                // A missing or unreadable counter is reset to "0" and the call returns false.
                Result<String, DSErr> counterStr = DS.readUTF8(dataSource, path);
                if (counterStr.isOk()) {
                    try {
                        x = Integer.parseInt(counterStr.get());
                        // Starting from "0", calls 1 to 10 write 1 to 10 and return false. Call 11
                        // reads 10, writes "0" and returns true, and the cycle repeats. Write
                        // errors are only logged through logErr.
                        if (x >= 10) {
                            // write to 0
                            DS.writeUTF8(dataSource, path, "0").logErr();
                            return true;
                        } else {
                            DS.writeUTF8(dataSource, path, Integer.toString(x + 1)).logErr();
                            return false;
                        }
                    } catch (NumberFormatException e) {
                        // write to 0
                        DS.writeUTF8(dataSource, path, "0").logErr();
                        // A non-numeric counter is reset without recommending compaction.
                        return false;
                    }
                } else {
                    // write to 0
                    DS.writeUTF8(dataSource, path, "0").logErr();
                    return false;
                }
            } catch (Exception e) {
                LoggerFactory.getLogger(ResourcesWizCompacter.class).error("Could not determine, if defragmentation is recommended!", e);
                // Here a failure means "not needed", the opposite of the UIController overload.
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Checks, if the fragmentation is too high, lets defragment it then.
     *
     * @param controller The UIController
     * @deprecated slow for the real application, use ResourcesWizCompacter#compactNow to force defragmentation
     */
    @Deprecated
    public static void compactIfNeeded(UIController controller, @Nullable Progress<Float> progress) {
        try {
            WIZDataSource wizResources = controller.getCEWE().getModule(CWMResources.class).getFactory().getResources();
            long m = PerfCtr.startMeasure();
            // Only this fragmentation check is timed; the truncpack below is outside the
            // measurement.
            Fragmentation fragmentation = wizResources.getWiz().getFragmentation();
            LoggerFactory.getLogger(ResourcesWizCompacter.class).debug(fragmentation.toString());
            PerfCtr.stopMeasure("compactIfNeeded", m);
            if (fragmentation.isDefragmentationRecommended()) {
                // Compaction runs only when the fragmentation report recommends it. progress may
                // be null, as the parameter annotation allows.
                wizResources.getWiz().truncpack(progress);
            }
        } catch (IOException e) {
            throw new Panic(e);
        }
        // Reached whether or not compaction ran, so listeners get the signal after every
        // successful check.
        signalCompletion(controller);
    }

    /**
     * Note: always defragments, regardless of the current fragmentation.
     *
     * @param controller The UIController
     */
    public static void compactNow(UIController controller, @Nullable Progress<Float> progress) {
        try {
            WIZDataSource wizResources = controller.getCEWE().getModule(CWMResources.class).getFactory().getResources();
            long m = PerfCtr.startMeasure();
            wizResources.getWiz().truncpack(progress);
            // Recorded under the same "compactIfNeeded" label, so timings from both methods share
            // one name.
            PerfCtr.stopMeasure("compactIfNeeded", m);
        } catch (IOException e) {
            throw new Panic(e);
        }
        signalCompletion(controller);
    }

    public static void signalCompletion(UIController controller) {
        // The marker type has no fields, so only its type carries the completion signal.
        Services.provide(controller, new ResourcesWizCompactingDone()).start();
    }

    /**
     * Empty marker instance published by signalCompletion.
     */
    public static final class ResourcesWizCompactingDone {

    }

    /**
     * Note: determines the current fragmentation including iterating over all files
     *
     * @param controller The UIController
     * @deprecated blocks the calling thread
     */
    @Deprecated
    public static boolean isCompactingNeeded(UIController controller) {
        try {
            WIZDataSource wizResources = controller.getCEWE().getModule(CWMResources.class).getFactory().getResources();
            // getFragmentation is called once here, only to log the pack files, and again below
            // for the timed measurement.
            LoggerFactory.getLogger(ResourcesWizCompacter.class).debug("Pack files: " + wizResources.getWiz().getFragmentation().getPacks());
            long m = PerfCtr.startMeasure();
            Fragmentation fragmentation = wizResources.getWiz().getFragmentation();
            LoggerFactory.getLogger(ResourcesWizCompacter.class).debug(fragmentation.toString());
            PerfCtr.stopMeasure("isCompactingNeeded", m);
            return fragmentation.isDefragmentationRecommended();
        } catch (Exception e) {
            LoggerFactory.getLogger(ResourcesWizCompacter.class).error("Could not determine, if defragmentation is recommended!", e);
            // Any failure here recommends compaction, which is the opposite of the counter-based
            // overload.
            return true;
        }
    }
}
