/*
 * Holds the fields a client sends to create a project and turns them into the JSON body that
 * ProjectsEndpoint.post submits. An instance is built either from explicit values or by copying an
 * existing CMPProject together with fresh order data. toJSON always writes the ids, title, token
 * and description, and adds each optional field only when it is non-null. OpsOrderData is nested
 * as its own object. The subclass CMPUpdateProject reuses the same serialization, which is why
 * toJSON checks the runtime class.
 */
package de.brilaro.cewe.cmp2.projects;

import de.brilaro.core.json.JSONObject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CMPNewProject {

    @Nonnull
    private String title;
    private long tradingPartnerId;
    private long articleGroupId;
    private long articleId;
    @Nonnull
    private String orderTxtToken;
    @Nonnull
    private String productDescription;
    @Nonnull
    private String lockHint;
    @Nullable
    private Integer uploadPercent;
    @Nullable
    private OpsOrderData opsOrderData;
    @Nullable
    private String sharingSession;
    /**
     * Protected so CMPUpdateProject can clear it. The explicit-value constructor never sets it, so
     * it stays null and is left out of the JSON.
     */
    @Nullable
    protected String lockId;
    private String clientMetaInfo;

    public CMPNewProject(@Nonnull String title, long tradingPartnerId, long articleGroupId, long articleId, @Nonnull String orderTxtToken, @Nonnull String productDescription, @Nonnull String lockHint, Integer uploadPercent, OpsOrderData opsOrderData, String sharingSession, String clientMetaInfo) {
        this.title = title;
        this.tradingPartnerId = tradingPartnerId;
        this.articleGroupId = articleGroupId;
        this.articleId = articleId;
        this.orderTxtToken = orderTxtToken;
        this.productDescription = productDescription;
        this.lockHint = lockHint;
        this.uploadPercent = uploadPercent;
        this.opsOrderData = opsOrderData;
        this.sharingSession = sharingSession;
        this.clientMetaInfo = clientMetaInfo;
    }

    /**
     * Copies the stored project and widens its int ids to long. sharingSession is always null here
     * and the lock id is carried over, so a base instance built this way sends lockId in its JSON.
     */
    public CMPNewProject(CMPProject project, OpsOrderData opsOrderData) {
        this.title = project.getTitle();
        this.tradingPartnerId = project.getTradingPartnerId();
        this.articleGroupId = project.getArticleGroupId();
        this.articleId = project.getArticleId();
        this.orderTxtToken = project.getOrderTxtToken();
        this.productDescription = project.getProductDescription();
        this.lockHint = project.getLockHint();
        this.uploadPercent = project.getUploadPercent();
        this.opsOrderData = opsOrderData;
        this.sharingSession = null;
        this.lockId = project.getLockId();
        this.clientMetaInfo = project.getClientMetaInfo();
    }

    public JSONObject toJSON() {
        JSONObject data = new JSONObject();
        data.put("title", title);
        data.put("tradingPartnerId", tradingPartnerId);
        data.put("articleGroupId", articleGroupId);
        data.put("articleId", articleId);
        data.put("orderTxtToken", orderTxtToken);
        data.put("productDescription", productDescription);
        if (clientMetaInfo != null) {
            data.put("clientMetaInfo", clientMetaInfo);
        }
        // isAssignableFrom is true for CMPUpdateProject and any subclass of it. Only plain
        // creation bodies carry lockHint, and update bodies never include it even when the field
        // is set.
        if (!CMPUpdateProject.class.isAssignableFrom(getClass())) {
            data.put("lockHint", lockHint);
        }
        if (lockId != null) {
            data.put("lockId", lockId);
        }
        if (uploadPercent != null) {
            data.put("uploadPercent", uploadPercent);
        }
        if (sharingSession != null) {
            data.put("sharingSession", sharingSession);
        }
        if (opsOrderData != null) {
            data.put("opsOrderData", opsOrderData.toJson());
        }
        return data;
    }

    @Nonnull
    public String getTitle() {
        return title;
    }

    public long getTradingPartnerId() {
        return tradingPartnerId;
    }

    public long getArticleGroupId() {
        return articleGroupId;
    }

    public long getArticleId() {
        return articleId;
    }

    @Nonnull
    public String getOrderTxtToken() {
        return orderTxtToken;
    }

    @Nonnull
    public String getProductDescription() {
        return productDescription;
    }

    @Nullable
    public Integer getUploadPercent() {
        return uploadPercent;
    }

    @Nullable
    public OpsOrderData getOpsOrderData() {
        return opsOrderData;
    }

    @Nullable
    public String getSharingSession() {
        return sharingSession;
    }

    public String getClientMetaInfo() {
        return clientMetaInfo;
    }

    /**
     * Order reference attached to a project. toJson and fromJson use the same three keys, so an
     * object written by one can be read back by the other.
     */
    public static class OpsOrderData {
        public String orderId;
        public String xtciToken;
        public int positionId;

        public OpsOrderData(String orderId, String xtciToken, int positionId) {
            this.orderId = orderId;
            this.xtciToken = xtciToken;
            this.positionId = positionId;
        }

        /**
         * Field-by-field copy of another instance. Sharing the String references is harmless
         * because String is immutable.
         */
        public OpsOrderData(OpsOrderData data) {
            this.orderId = data.orderId;
            this.xtciToken = data.xtciToken;
            this.positionId = data.positionId;
        }

        public JSONObject toJson() {
            JSONObject data = new JSONObject();
            data.put("orderId", orderId);
            data.put("positionId", positionId);
            data.put("xtciToken", xtciToken);
            return data;
        }

        /**
         * A null argument yields null rather than an object, so callers can pass an absent nested
         * object straight through.
         */
        public static OpsOrderData fromJson(JSONObject data) {
            if (data == null) {
                return null;
            }
            return new OpsOrderData(data.getString("orderId"), data.getString("xtciToken"), data.getInt("positionId"));
        }
    }
}
