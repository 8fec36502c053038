package de.brilaro.cewe.applib.print.ui.task.dfm_order.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.Date;

import javax.annotation.Nullable;

/**
 * Represents a local debug_print entry which was sent to cloud and can be accessed with access code in DM.
 * The access code is displayed to the user during order process in the app.
 * File is posted with projectId to server and received a debug_print orderId which is mapped to access code. Entry will be shown in DM.
 * LocalId is used to map order initially to the specific project id. Later on it's not more used.
 * <ul>
 * <li>xtciOrder.id is null until a CHECKOUT on a XTCI-Order was done and this debug_print job was transferred</li>
 * <li>xtciOrder.id is assigned during transfer of data, its the ID with which the transferred order can be found to reorder</li>
 * </ul>
 */
@Root(name = "entry")
public class DfmOrder {

    @Attribute
    String mId;
    @Attribute
    String mAccessCode;
    @Attribute
    String mProjectId;
    @Attribute
    int mNumImageFiles;
    @Attribute
    int mNumTotalPrints;
    @Attribute
    Date mLastUpdated;

    /**
     * Used for debug_print job as long as there is no local assigned project id, such as Xtci Order Id.
     */
    @Attribute
    String mLocalId;
    /**
     * Is Null until a XTCI-Order is submitted and with its ID the debug_print job was transferred.
     */
    @Attribute
    String mXtciOrderId;
    /**
     * Set if order was paid on server, which is only possible if server debug_print job was already created.
     */
    @Attribute
    boolean mIsPaid;
    @Attribute
    boolean mIsTransferOnline;
    @Attribute
    boolean mIsSticky;
    @Attribute
    @Nullable
    String mStoreAddress;
    //new fields should be Objects to be compliant with old entries

    /**
     * Constructor for serialization only.
     */
    public DfmOrder() {

    }

    /**
     * The store address is encoded on the way in, while every other value is stored as given.
     */
    public DfmOrder(String id, String accessCode, String projectId, int numImageFiles, int numTotalPrints, Date lastUpdated, @Nullable String localId, @Nullable String xtciOrderId, boolean isPaid, boolean isTransferOnline, boolean isSticky, @Nullable String storeAddress) {
        mId = id;
        mAccessCode = accessCode;
        mProjectId = projectId;
        mNumImageFiles = numImageFiles;
        mNumTotalPrints = numTotalPrints;
        mLastUpdated = lastUpdated;
        mLocalId = localId;
        mXtciOrderId = xtciOrderId;
        mIsPaid = isPaid;
        mIsTransferOnline = isTransferOnline;
        mIsSticky = isSticky;
        // The store address is kept with each line break written as "&#10;", and getStoreAddress
        // turns it back. Setting it here rather than directly keeps stored values in one form.
        mStoreAddress = encode(storeAddress);
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getAccessCode() {
        return mAccessCode;
    }

    public void setAccessCode(String accessCode) {
        mAccessCode = accessCode;
    }

    public String getProjectId() {
        return mProjectId;
    }

    public void setProjectId(String projectId) {
        mProjectId = projectId;
    }

    public int getNumImageFiles() {
        return mNumImageFiles;
    }

    public void setNumImageFiles(int numImageFiles) {
        mNumImageFiles = numImageFiles;
    }

    public int getNumTotalPrints() {
        return mNumTotalPrints;
    }

    public void setNumTotalPrints(int numTotalPrints) {
        mNumTotalPrints = numTotalPrints;
    }

    public Date getLastUpdated() {
        return mLastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        mLastUpdated = lastUpdated;
    }

    public String getLocalId() {
        return mLocalId;
    }

    public void setLocalId(String localId) {
        mLocalId = localId;
    }

    public String getXtciOrderId() {
        return mXtciOrderId;
    }

    public void setXtciOrderId(String xtciOrderId) {
        mXtciOrderId = xtciOrderId;
    }

    public boolean isPaid() {
        return mIsPaid;
    }

    public boolean isTransferOnline() {
        return mIsTransferOnline;
    }

    /**
     * @param online defines is ON means transfer via HTTP request to DFM ELSE sent with Cable. Cable transfer means take SD-Card and deliver it to the store
     */
    public void setTransferOnline(boolean online) {
        mIsTransferOnline = online;
    }

    public void setSticky(boolean sticky) {
        mIsSticky = sticky;
    }

    public void setPaid(boolean paid) {
        mIsPaid = paid;
    }

    /**
     * @return IF ReturnValue is TRUE then it means the debug_print user should hold this device and Code should be prompted directly to the user, alternatively means
     * {@link #isTransferOnline()} NO then it means the user should take the SDCard to a paired store, for this case this pairs store is shown instead of Code, and Code is needed if user
     * tries to retransfer in Orders view
     */
    public boolean isSticky() { return mIsSticky;}

    /**
     * Same effect as setSticky. Both setters write mIsSticky.
     */
    public void setIsSticky(boolean isSticky) { mIsSticky = isSticky; }

    @Nullable
    public String getStoreAddress() { return decode(mStoreAddress); }

    public void setStoreAddress(@Nullable String storeAddress) { mStoreAddress = encode(storeAddress); }



    @Override
    public String toString() {
        return "DfmOrder{" +
                "mId='" + mId + '\'' +
                ", mAccessCode='" + mAccessCode + '\'' +
                ", mProjectId='" + mProjectId + '\'' +
                ", mNumImageFiles=" + mNumImageFiles +
                ", mNumTotalPrints=" + mNumTotalPrints +
                ", mLastUpdated=" + mLastUpdated +
                ", mLocalId='" + mLocalId + '\'' +
                ", mXtciOrderId='" + mXtciOrderId + '\'' +
                ", mIsPaid=" + mIsPaid +
                ", mIsTransferOnline=" + mIsTransferOnline +
                ", mIsSticky=" + mIsSticky +
                ", mStoreAddress=" + decode(mStoreAddress) +
                '}';
    }

    /**
     * Replaces every "\n" with "&#10;" so a multi-line address survives being stored as an XML
     * attribute. Null stays null. For example, "Main St\nCity" is stored as "Main St&#10;City".
     */
    private static String encode(String text){
        if(text == null){
            return null;
        }
        return text.replaceAll("\n", "&#10;");
    }

    /**
     * The inverse of encode, turning each "&#10;" back into "\n". Null stays null. Text that
     * already held a literal "&#10;" before encoding also comes back as a line break.
     */
    private static String decode(String text){
        if(text == null){
            return null;
        }
        return text.replaceAll("&#10;", "\n");
    }
}
