/*
 * Update body for ProjectsEndpoint.put. It serializes like CMPNewProject but without lockHint, and
 * may add a removeOrderData flag.
 */
package de.brilaro.cewe.cmp2.projects;

import de.brilaro.core.json.JSONObject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CMPUpdateProject extends CMPNewProject {

    @Nullable
    private Boolean removeOrderData;

    /**
     * The int ids widen to the parent's long fields. removeOrderData is sent only when it is
     * non-null.
     */
    public CMPUpdateProject(@Nonnull String title, int tradingPartnerId, int articleGroupId, int articleId, @Nonnull String orderTxtToken, @Nonnull String productDescription, @Nonnull String lockHint, Integer uploadPercent, OpsOrderData opsOrderData, String sharingSession, Boolean removeOrderData, String clientMetaInfo) {
        super(title, tradingPartnerId, articleGroupId, articleId, orderTxtToken, productDescription, lockHint, uploadPercent, opsOrderData, sharingSession, clientMetaInfo);
        this.removeOrderData = removeOrderData;
    }

    public CMPUpdateProject(CMPProject project, OpsOrderData opsOrderData) {
        super(project, opsOrderData);
        // keep the lock id out of the JSON body
        this.lockId = null;
    }

    /**
     * Builds on the parent's JSON, where lockHint is already skipped for this class, then appends
     * removeOrderData when it is set.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject data = super.toJSON();
        if (removeOrderData != null) {
            data.put("removeOrderData", removeOrderData);
        }
        return data;
    }

}
