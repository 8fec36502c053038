/*
 * Keeps one process-wide DfmOrderList, loaded from an XML file in the app's private files, and
 * offers static operations to create, look up, change and remove orders in it. An order may own a
 * local directory under the files dir, named by its localId, that holds exported print data.
 * Removing an order, or clearing its localId, deletes that directory recursively. Callers change
 * an order through updateOrder, which compares the access code and localId before and after the
 * change so the files on disk stay in step, and then saves the list. Removal and update only log
 * save failures, while createLocalOrder passes IOException on.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order;

import android.content.Context;
import android.util.Log;

import de.brilaro.cewe.applib.core.ui.task.locfinder.UtilStoreLocation;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.cabletransfer.util.UtilAccessCode;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrderList;
import de.brilaro.cewe.prints.CWProjectOMSPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.text.UtilText;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import std.Procedure;
import std.annotations.NotInMain;

public class DfmOrderManager
{
    private final static String LOG_TAG = DfmOrderManager.class.getSimpleName();
    
    /**
     * Resolved with Context.getFileStreamPath, so the list file sits in the app's private files
     * directory.
     */
    public static String DFM_ORDER_LIST_FILENAME = "dfmOrderList.xml";
    /**
     * Both slashes are needed because getLocalDir joins the files dir, this segment and the
     * localId by plain string concatenation.
     */
    public static String DFM_LOCAL_ORDERS_PATH   = "/dfmLocalOrders/";
    /**
     * Created lazily in getDfmOrderList and used by every method here, so all callers share the
     * same in-memory entries.
     */
    private static       DfmOrderList singletonDfmOrderList;
    
    
    /**
     * Double-checked locking on the DfmOrderList class object. The outer null test skips the lock
     * once the list is loaded, and the inner test stops two threads that both saw null from
     * building two lists. Only the first successful call's context locates the file. A failed load
     * is rethrown as RuntimeException and the field stays null, so the next call tries again.
     */
    public static DfmOrderList getDfmOrderList(final Context context)
    {
        if(singletonDfmOrderList==null) {
            synchronized(DfmOrderList.class) {
                if(singletonDfmOrderList==null) {
                    try {
                        singletonDfmOrderList = new DfmOrderList(context.getFileStreamPath(DFM_ORDER_LIST_FILENAME));
                    } catch(IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return singletonDfmOrderList;
    }

    
    /**
     * An order is kept if it is sticky, or if it is a paid order that is not transferred online.
     * Example: sticky=false, transferOnline=false, paid=true gives !(false || true) = false, so it
     * is kept. With transferOnline=true it gives !(false || false) = true, so it is disposable.
     */
    public static boolean isDisposable(DfmOrder order)
    {
        return !(order.isSticky() || ((!order.isTransferOnline() && order.isPaid())));
    }

    /**
     * A disposable order is removed with its files. A kept sticky order only loses its sticky
     * flag, saved through updateOrder. A kept non-sticky order is left as it is.
     */
    public static void buryOrder(Context context, DfmOrder order)
    {
        if(order==null) return;
        if(isDisposable(order)) {
            removeOrder(context, order);
        } else if(order.isSticky()){
            updateOrder(context, order, () -> order.setIsSticky(false));
        }
    }
    
    public static void removeDisposableOrders(Context context)
    {
        // Matches are taken from getEntriesCopy() and passed to removeOrders, which also deletes
        // their local directories and saves once.
        Collection<DfmOrder> discardables = Collections.filter(getDfmOrderList(context).getEntriesCopy(), DfmOrderManager::isDisposable);
        removeOrders(context, discardables);
    }
    
    
    /**
     * A failed write is only logged, so callers get no signal, and the file may lag behind memory
     * until the next successful save.
     */
    private static void save(Context context)
    {
        try {
            getDfmOrderList(context).save();
        } catch(IOException e) {
            Log.e(LOG_TAG, "Could not commit order changes");
        }
    }
    
    
    // ----------------------------------------------
    // Local orders - takes care about directories and files for this orders
    // ----------------------------------------------
    private static void removeLocalIdInternal(Context context, DfmOrder order)
    {
        // Without a localId there is no directory, so nothing is deleted. Otherwise the path must
        // be built before the id is cleared, because getLocalDir reads the id from the order.
        String localId = order.getLocalId();
        if(localId!=null) {
            File localdir = getLocalDir(context, order);
            UtilFile.deleteRecursive(localdir);
            order.setLocalId(null);
        }
    }
    
    
    /**
     * Creates a new localId and exports the print-data as local-order
     *
     * @param order this method will insert a new localId into this {@link DfmOrder}
     */
    private static void createLocalDirInternal(
            Context context,
            CWProjectOMSPrints project,
            DfmOrder order,
            Procedure<Integer> progress)
            throws IOException, InterruptedException
    {
        // The new id is set first because getLocalDir derives the directory from it. The export
        // then writes into that directory with the order's access code and reports progress
        // through the callback.
        order.setLocalId(UUID.randomUUID().toString());
        File localDir = getLocalDir(context, order);
        project.exportAsDfmLocalOrder(localDir, order.getAccessCode(), progress);
    }

    
    public static File getLocalDir(Context context, DfmOrder order)
    {
        // Example: files dir /data/x/files, plus /dfmLocalOrders/, plus localId abc gives
        // /data/x/files/dfmLocalOrders/abc.
        return new File(context.getFilesDir() + DFM_LOCAL_ORDERS_PATH + order.getLocalId());
    }
    
    public static File getLocalFile(Context context, DfmOrder order, String filename)
    {
        return new File(getLocalDir(context, order), filename);
    }
    
    
    
    
    /**
     * This method will create and order and save the printdata as local-order
     */
    @NotInMain
    public static DfmOrder createLocalOrder(
            Context context,
            CWProjectOMSPrints project,
            @Nullable Procedure<Integer> progress)
            throws IOException, InterruptedException
    {
        // numberPages counts print entries and sumPhotos adds up their quantities. Example: two
        // prints with quantities 3 and 1 give numberPages 2 and sumPhotos 4.
        int numberPages = project.getPrints().size();
        int sumPhotos = 0;
        for(Print print : project.getPrints()) {
            sumPhotos += print.quantity().get();
        }
        StoreLocation storeLocation = UtilStoreLocation.getStoreLocation(project);
        String storeInfo = null;
        // storeInfo holds the store name and flat address on two lines, and stays null when the
        // project has no store location.
        if(storeLocation != null){
            storeInfo = String.format("%s\n%s", UtilStoreLocation.getNameFromStore(storeLocation), UtilStoreLocation.getFlatAddressFromStore(storeLocation));
        }
        DfmOrder order = new DfmOrder(UUID.randomUUID().toString(), UtilAccessCode.createLocalRandomCode(), project.getId(), numberPages, sumPhotos, new Date(), null, null, false, false, false, storeInfo);
        // The export runs before the order is added, so a failed or interrupted export leaves the
        // list without the new entry.
        createLocalDirInternal(context, project, order, progress);
        getDfmOrderList(context).addEntry(order);
        // Saved directly instead of through save(), so a write failure reaches the caller as
        // IOException.
        getDfmOrderList(context).save();
        return order;
    }
    // ----------------------------------------------
    
    
    // ----------------------------------------------
    // Orders - taking care about orders and files for this orders
    // ----------------------------------------------
    /**
     * Removes the given order if contained within the DfmOrderList. Will do nothing else if not contained.
     */
    public static void removeOrder(Context context, DfmOrder order)
    {
        if(order==null) return;
        getDfmOrderList(context).removeEntry(order);
        removeLocalIdInternal(context, order);
        save(context);
    }
    
    public static void removeOrders(Context context, Collection<DfmOrder> collection)
    {
        // All entries leave the list in one call, each directory is then deleted, and a single
        // save covers the whole batch.
        getDfmOrderList(context).removeEntries(collection);
        for(DfmOrder order : collection) {
            removeLocalIdInternal(context, order);
        }
        save(context);
    }
    
    public static DfmOrder getById(Context context, String orderId)
    {
        return getDfmOrderList(context).getById(orderId);
    }
    
    public static List<DfmOrder> getByProjectId(Context context, String projectId)
    {
        return getDfmOrderList(context).getByProjectId(projectId);
    }
    
    public static DfmOrder getLastUpdated(Context context)
    {
        return getDfmOrderList(context).getLastUpdated();
    }
    
    public static DfmOrder getLastStickyOrder(Context context)
    {
        return getDfmOrderList(context).getLastStickyOrder();
    }
    
    public static DfmOrder getByAccessCode(Context context, String accessCode)
    {
        return getDfmOrderList(context).getByAccessCode(accessCode);
    }
    
    private static void setAccessCodeInOrderTxt(Context context, DfmOrder order, String newAccessCode)
    {
        // Rewrites only the first ACCESSCODE= followed by word characters in order.txt. Example:
        // ACCESSCODE=AB12 becomes ACCESSCODE=XY99 for the new code XY99. A read or write failure
        // is logged and not passed on.
        File filename = getLocalFile(context, order, "order.txt");
    
        try {
            String content = UtilText.readUTF(filename);
            
            content = content.replaceFirst("ACCESSCODE=\\w*", "ACCESSCODE=" + newAccessCode);
            
            UtilText.writeUTF(filename, content);
        } catch(IOException e) {
            Log.e(LOG_TAG, "Could not change access code in order.txt");
        }
    }
    
    
    /**
     * @param runnable this runnable is used to do changes (and only changes) to order
     */
    public static boolean updateOrder(Context context, DfmOrder order, Runnable runnable)
    {
        if(order == null) return false;
        
        // Snapshot of the two fields whose change needs file work, taken before the runnable edits
        // the order.
        String oldAccessCode = order.getAccessCode();
        String oldLocalId    = order.getLocalId();
        runnable.run();
        
        String newAccessCode = order.getAccessCode();
        String newLocalId    = order.getLocalId();
        
        // When the localId is cleared, its directory is deleted. When the localId stays the same
        // but the access code changes, order.txt is rewritten to match. Example: u1 to u1 with
        // code A to B rewrites order.txt, and u1 to null deletes the u1 directory. Other changes,
        // such as a new localId, touch no files.
        if(newLocalId==null && oldLocalId!=null) {
            // The old localId is put back briefly so that the directory path is built from it.
            order.setLocalId(oldLocalId);
            removeLocalIdInternal(context, order); // sets local id in order to null!
        } else if(newLocalId!=null && newLocalId.equals(oldLocalId) && newAccessCode!=null && !newAccessCode.equals(oldAccessCode)) {
            setAccessCodeInOrderTxt(context, order, newAccessCode);
        }
        
        // Saves in every case, even when only a flag changed, such as setIsSticky(false) from
        // buryOrder.
        save(context);
        
        return true;
    }
}
