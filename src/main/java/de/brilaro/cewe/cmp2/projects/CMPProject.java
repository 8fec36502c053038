/*
 * Represents a project as returned by the service, parsed field by field from a JSON object that
 * is kept for getJson. The static factories turn a raw response string into one project or a list
 * of them, and ProjectsEndpoint hands them to the API for GET, POST and PUT replies. A second
 * constructor builds a bare instance with only an id and a lock id. A few setters allow local
 * edits before the project is copied into a CMPNewProject or CMPUpdateProject. equals and hashCode
 * cover the same subset of seventeen fields.
 */
package de.brilaro.cewe.cmp2.projects;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public class CMPProject {

    /**
     * Original JSON this instance was parsed from. It is null for the id-and-lock-id constructor
     * and is not updated by the setters.
     */
    private JSONObject json;

    @Nonnull
    private String id;

    @Nonnull
    private String title;

    @Nonnull
    private String productDescription;

    @Nullable
    private String lockHint;

    @Nonnull
    private String clientVersion;

    @Nonnull
    private String orderTxtToken;

    @Nullable
    private String clientMetaInfo;

    @Nullable
    private String lockId;

    @Nullable
    private String previewId;

    @Nullable
    private String originatorUserId;

    /**
     * Stored as int, while CMPNewProject keeps the same ids as long, so the copy there widens
     * them.
     */
    private int tradingPartnerId;

    private int clientId;

    private int articleId;

    private int articleGroupId;

    private long tsCreated;

    private long tsContentChanged;

    private long storageUsedInBytes;

    @Nullable
    private Integer opsProjectId;

    @Nullable
    private Long lockTimestamp;

    @Nullable
    private Long realStorageUsedInBytes;

    @Nullable
    private Integer uploadPercent;

    @Nullable
    private Integer opsOrderId;

    @Nullable
    private Integer opsPositionId;

    private boolean detailPreviewAvailable;

    /**
     * Creates a project that only carries its id and lock id.
     * @param id The unique project id
     * @param lockId The lock id of this project
     */
    public CMPProject(@Nonnull String id, String lockId) {
        // All other fields keep their defaults: the @Nonnull strings such as title stay null,
        // numbers are 0 and detailPreviewAvailable is false. Most getters therefore return nothing
        // useful on such an instance.
        this.id = id;
        this.lockId = lockId;
    }

    /**
     * Keys read with has() are optional and become null when absent. Every other key, including
     * detailPreviewAvailable, is read unconditionally, so its presence is a precondition for
     * parsing. The four ids are read as ints, and the timestamps and storage size as longs.
     */
    public CMPProject(JSONObject json) {
        this.json = json;
        this.id = json.getString("id");
        this.title = json.getString("title");
        this.productDescription = json.getString("productDescription");
        this.lockHint = json.has("lockHint") ? json.getString("lockHint") : null;
        this.clientVersion = json.getString("clientVersion");
        this.orderTxtToken = json.getString("orderTxtToken");
        this.clientMetaInfo = json.has("clientMetaInfo") ? json.getString("clientMetaInfo") : null;
        this.lockId = json.has("lockId") ? json.getString("lockId") : null;
        this.previewId = json.has("previewId") ? json.getString("previewId") : null;
        this.originatorUserId = json.has("originatorUserId") ? json.getString("originatorUserId") : null;
        this.tradingPartnerId = json.getInt("tradingPartnerId");
        this.clientId = json.getInt("clientId");
        this.articleId = json.getInt("articleId");
        this.articleGroupId = json.getInt("articleGroupId");
        this.tsCreated = json.getLong("tsCreated");
        this.tsContentChanged = json.getLong("tsContentChanged");
        this.storageUsedInBytes = json.getLong("storageUsedInBytes");
        // Nullable boxed types let an absent key be told apart from a real value of 0.
        this.opsProjectId = json.has("opsProjectId") ? json.getInt("opsProjectId") : null;
        this.lockTimestamp = json.has("lockTimestamp") ? json.getLong("lockTimestamp") : null;
        this.realStorageUsedInBytes = json.has("realStorageUsedInBytes")
                ? json.getLong("realStorageUsedInBytes")
                : null;
        this.uploadPercent = json.has("uploadPercent") ? json.getInt("uploadPercent") : null;
        this.opsOrderId = json.has("opsOrderId") ? json.getInt("opsOrderId") : null;
        this.opsPositionId = json.has("opsPositionId") ? json.getInt("opsPositionId") : null;
        this.detailPreviewAvailable = json.getBoolean("detailPreviewAvailable");
    }

    @Nonnull
    public static CMPResponseFactory<List<CMPProject>> listFactory() {
        // The response is a whole JSON object whose projects array is parsed in order, one
        // CMPProject per element. An empty array yields an empty list, not null.
        return response -> {
            JSONObject responseJson = new JSONObject(response);
            JSONArray dataArray = responseJson.getJSONArray("projects");
            List<CMPProject> data = new ArrayList<>();
            for (int i = 0; i < dataArray.length(); i++) {
                data.add(new CMPProject(dataArray.getJSONObject(i)));
            }
            return data;
        };
    }

    @Nonnull
    public static CMPResponseFactory<CMPProject> factory() {
        // Parses the whole response body as a single project object rather than looking inside a
        // wrapper key.
        return response -> new CMPProject(new JSONObject(response));
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public String getTitle() {
        return title;
    }

    /**
     * title takes part in equals and hashCode, so changing it on a project stored in a HashSet or
     * used as a HashMap key makes it unfindable there.
     */
    public void setTitle(@Nonnull String title) {
        this.title = title;
    }

    @Nonnull
    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(@Nonnull String productDescription) {
        this.productDescription = productDescription;
    }

    @Nullable
    public String getLockHint() {
        return this.lockHint;
    }

    @Nonnull
    public String getClientVersion() {
        return clientVersion;
    }

    @Nonnull
    public String getOrderTxtToken() {
        return orderTxtToken;
    }

    @Nullable
    public String getClientMetaInfo() {
        return clientMetaInfo;
    }

    @Nullable
    public String getLockId() {
        return lockId;
    }

    /**
     * Will return the contents of {@link #getLockId()} but will never return null.
     */
    public @NotNull String getNonNullLockId() {
        // Throws NullPointerException instead of returning null. Call it only where a lock id is
        // known to be present, for example after a project was read from JSON that had a lockId
        // key.
        return Objects.requireNonNull(lockId);
    }

    @Nullable
    public String getPreviewId() {
        return previewId;
    }

    @Nullable
    public String getOriginatorUserId() {
        return originatorUserId;
    }

    public int getTradingPartnerId() {
        return tradingPartnerId;
    }

    public int getClientId() {
        return clientId;
    }

    public int getArticleId() {
        return articleId;
    }

    public int getArticleGroupId() {
        return articleGroupId;
    }

    public long getTsCreated() {
        return tsCreated;
    }

    public long getTsContentChanged() {
        return tsContentChanged;
    }

    public long getStorageUsedInBytes() {
        return storageUsedInBytes;
    }

    @Nullable
    public Integer getOpsProjectId() {
        return opsProjectId;
    }

    @Nullable
    public Long getLockTimestamp() {
        return lockTimestamp;
    }

    @Nullable
    public Long getRealStorageUsedInBytes() {
        return realStorageUsedInBytes;
    }

    @Nullable
    public Integer getUploadPercent() {
        return uploadPercent;
    }

    @Nullable
    public Integer getOpsOrderId() {
        return opsOrderId;
    }

    @Nullable
    public Integer getOpsPositionId() {
        return opsPositionId;
    }

    public boolean isDetailPreviewAvailable() {
        return detailPreviewAvailable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Comparing exact classes means a subclass instance is never equal to a base one, which
        // keeps equals symmetric.
        if (o == null || getClass() != o.getClass())
            return false;

        CMPProject that = (CMPProject) o;

        // Primitive fields are compared first as the cheap checks. previewId, originatorUserId,
        // clientId, realStorageUsedInBytes, opsOrderId, opsPositionId, detailPreviewAvailable and
        // the raw JSON are ignored, so two projects that differ only there are equal.
        if (tradingPartnerId != that.tradingPartnerId)
            return false;
        if (articleId != that.articleId)
            return false;
        if (articleGroupId != that.articleGroupId)
            return false;
        if (storageUsedInBytes != that.storageUsedInBytes)
            return false;
        if (tsCreated != that.tsCreated)
            return false;
        if (tsContentChanged != that.tsContentChanged)
            return false;
        if (id != null ? !id.equals(that.id) : that.id != null)
            return false;
        if (title != null ? !title.equals(that.title) : that.title != null)
            return false;
        if (productDescription != null ? !productDescription.equals(that.productDescription)
                : that.productDescription != null)
            return false;
        if (lockHint != null ? !lockHint.equals(that.lockHint) : that.lockHint != null)
            return false;
        if (clientVersion != null ? !clientVersion.equals(that.clientVersion) : that.clientVersion != null)
            return false;
        if (orderTxtToken != null ? !orderTxtToken.equals(that.orderTxtToken) : that.orderTxtToken != null)
            return false;
        if (clientMetaInfo != null ? !clientMetaInfo.equals(that.clientMetaInfo) : that.clientMetaInfo != null)
            return false;
        if (lockId != null ? !lockId.equals(that.lockId) : that.lockId != null)
            return false;
        if (opsProjectId != null ? !opsProjectId.equals(that.opsProjectId) : that.opsProjectId != null)
            return false;
        if (lockTimestamp != null ? !lockTimestamp.equals(that.lockTimestamp) : that.lockTimestamp != null)
            return false;
        return uploadPercent != null ? uploadPercent.equals(that.uploadPercent) : that.uploadPercent == null;

    }

    @Override
    public int hashCode() {
        // Combines exactly the fields that equals compares, so equal projects get equal hashes.
        // Each step multiplies the running value by 31 and adds the next field's hash, using 0 for
        // null.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (productDescription != null ? productDescription.hashCode() : 0);
        result = 31 * result + (lockHint != null ? lockHint.hashCode() : 0);
        result = 31 * result + (clientVersion != null ? clientVersion.hashCode() : 0);
        result = 31 * result + (orderTxtToken != null ? orderTxtToken.hashCode() : 0);
        result = 31 * result + (clientMetaInfo != null ? clientMetaInfo.hashCode() : 0);
        result = 31 * result + (lockId != null ? lockId.hashCode() : 0);
        // int shift by 32 is a shift by 0, so these three terms are always 0
        result = 31 * result + (tradingPartnerId ^ (tradingPartnerId >>> 32));
        result = 31 * result + (articleId ^ (articleId >>> 32));
        result = 31 * result + (articleGroupId ^ (articleGroupId >>> 32));
        // Folds a long into an int by XOR of its high and low words. For 4294967301, which is 2^32
        // + 5, the high word 1 and the low word 5 give 4.
        result = 31 * result + (int) (storageUsedInBytes ^ (storageUsedInBytes >>> 32));
        result = 31 * result + (int) (tsCreated ^ (tsCreated >>> 32));
        result = 31 * result + (int) (tsContentChanged ^ (tsContentChanged >>> 32));
        result = 31 * result + (opsProjectId != null ? opsProjectId.hashCode() : 0);
        result = 31 * result + (lockTimestamp != null ? lockTimestamp.hashCode() : 0);
        result = 31 * result + (uploadPercent != null ? uploadPercent.hashCode() : 0);
        return result;
    }

    private void set(CMPProject project) {
        this.id = project.id;
        this.title = project.title;
        this.productDescription = project.productDescription;
        this.lockHint = project.lockHint;
        this.clientVersion = project.clientVersion;
        this.orderTxtToken = project.orderTxtToken;
        this.clientMetaInfo = project.clientMetaInfo;
        this.lockId = project.lockId;
        this.tradingPartnerId = project.tradingPartnerId;
        this.articleId = project.articleId;
        this.articleGroupId = project.articleGroupId;
        this.storageUsedInBytes = project.storageUsedInBytes;
        this.tsCreated = project.tsCreated;
        this.tsContentChanged = project.tsContentChanged;
    }

    /**
     * A CMPNewProject or CMPUpdateProject copied later picks this value up through getLockId. Once
     * it is set to null, getNonNullLockId throws.
     */
    public void setLockId(@Nullable String lockId) {
        this.lockId = lockId;
    }

    public void setClientMetaInfo(@Nullable String clientMetaInfo) {
        this.clientMetaInfo = clientMetaInfo;
    }

    public void setUploadPercent(@Nullable Integer uploadPercent) {
        this.uploadPercent = uploadPercent;
    }

    public void setLockHint(@Nullable String lockHint) {
        this.lockHint = lockHint;
    }

    /**
     * Returns the raw object given to the JSON constructor, or null for the id-and-lock-id
     * constructor. Setter changes are not reflected in it.
     */
    public JSONObject getJson() {
        return json;
    }
}
