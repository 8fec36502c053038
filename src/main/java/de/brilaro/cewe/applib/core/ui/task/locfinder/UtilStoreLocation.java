/*
 * Reads and stores a StoreLocation and formats store fields as display text. getStoreLocation
 * reads from a project's data source. loadLastStoreLocation and saveLastStoreLocation use the same
 * transient key and scope class, so a load looks up the entry that the save writes.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;

import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.xtci.model.StoreLocation;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;

/**
 * Utility class used when working with store location
 */
public class UtilStoreLocation {

    public static StoreLocation getStoreLocation(CWProject project) {
        // Read at the Best isolation level through the project index. On error a warning is logged
        // and null is returned, so null also results from a failed read.
        Result<StoreLocation, DSErr> read = project.getData()
                .execute(DataSource.IsolationLevel.Best,
                        CWProjectIndex::readStoreLocation);

        if (read.isOk()) {
            return read.get();
        } else {
            Logger log = LoggerFactory.getLogger(UtilStoreLocation.class);
            log.warn("failed to read store location: ", read.getErr()
                    .asException());
        }

        return null;
    }

    public static StoreLocation loadLastStoreLocation(Context context) {
        UIController c = UIController.getInstance(context);
        StoreLocation obj;
        try {
            // The raw cast lets this utility class act as the scope key for the transient store.
            // get() blocks until the load finishes; an interruption or a failed load yields null.
            obj = (StoreLocation) c.loadDataTransient("last_dfm_store",
                    (Class<? extends AbsUserInterfaceState>) (Class) UtilStoreLocation.class).get();

            return obj;
        } catch (InterruptedException | ExecutionException e) {
            /* ignore */
        }
        return null;
    }

    public static void saveLastStoreLocation(Context context, StoreLocation dfmStore) {
        UIController c = UIController.getInstance(context);
        c.saveDataTransient("last_dfm_store", (Class<? extends AbsUserInterfaceState>) (Class) UtilStoreLocation.class, dfmStore);
    }

    public static String getNameFromStore(StoreLocation store) {
        return store.getName().getValue();
    }

    /**
     * Street first, then zip on a new line, then city after a space if a zip exists or else on its
     * own line, then the phone on a new line. For street "Main St", zip "12345", city "Town" and
     * no phone the result is "Main St\n12345 Town". The phone is checked for both a missing field
     * and a missing value.
     */
    public static String getFlatAddressFromStore(StoreLocation store) {
        StringBuilder builder = new StringBuilder();

        String street = store.getStreet().getValue();
        if (street != null) {
            builder.append(street);
        }

        String zipCode = store.getZip().getValue();
        if (zipCode != null) {
            builder.append("\n");
            builder.append(zipCode);
        }

        String city = store.getCity().getValue();
        if (city != null) {
            if (zipCode != null) {
                builder.append(" ");
            } else {
                builder.append("\n");
            }
            builder.append(city);
        }

        if (store.getPhone() != null && store.getPhone().getValue() != null) {
            builder.append("\n");
            builder.append(store.getPhone().getValue());
        }

        return builder.toString();
    }

}
