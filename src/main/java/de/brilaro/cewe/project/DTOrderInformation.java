package de.brilaro.cewe.project;

import de.brilaro.cewe.xtci.model.OrderDeclarationRequest;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.shoppingcart.Order;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.Optional;
import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * Provides DataTransfers for Order Information Datas
 *
 */
public class DTOrderInformation extends ImmutableDataTransfer<DTOrderInformation.CWOrderInformations> {

    public DTOrderInformation(final CWOrderInformations value) {
        super(value);
    }

    @Override
    public ImmutableDataTransfer<CWOrderInformations> setValue(final CWOrderInformations newValue) {
        // Returns null instead of a new transfer object, so callers must not rely on this method
        // to replace the value.
        return null;
    }

    public static final class CWOrderInformations {
        private List<CWOrderInfomation> mInformations;

        public static CWOrderInformations empty() {
            return new CWOrderInformations(new ArrayList<CWOrderInfomation>(0));
        }

        public static CWOrderInformations create(final CWOrderInfomation... orderInfomations) {
            ArrayList<CWOrderInfomation> orderInfos = new ArrayList<>();

            for (CWOrderInfomation orderInfo : orderInfomations) {
                orderInfos.add(orderInfo);
            }

            return new CWOrderInformations(orderInfos);
        }

        /**
         * Copies the existing informations first and then appends the new ones, so the input
         * object is left unchanged. A null input is treated as empty.
         */
        public static CWOrderInformations create(final CWOrderInformations orderInformations, final CWOrderInfomation... orderInfomations) {
            ArrayList<CWOrderInfomation> orderInfos = new ArrayList<>();

            if (orderInformations != null && orderInformations.getOrderInformations() != null) {
                for (CWOrderInfomation orderInfo : orderInformations.getOrderInformations()) {
                    orderInfos.add(orderInfo);
                }
            }

            for (CWOrderInfomation orderInfo : orderInfomations) {
                orderInfos.add(orderInfo);
            }

            return new CWOrderInformations(orderInfos);
        }

        CWOrderInformations(final List<CWOrderInfomation> informations){
            mInformations = informations;
        }

        public List<CWOrderInfomation> getOrderInformations() {
            return mInformations;
        }

        public static Optional<CWOrderInformations> read(final String cwOrderInformsationsName, final JSONObject jsonParent) {
            final JSONObject project = jsonParent.optJSONObject(cwOrderInformsationsName);

            if (project == null) {
                return Optional.none();
            }

            final JSONArray articlesList = project.getJSONArray("list");

            final List<CWOrderInfomation> results = new ArrayList<>(articlesList.length());

            for (int i = 0; i < articlesList.length(); ++i) {
                final JSONObject job = articlesList.getJSONObject(i);

                results.add(CWOrderInfomation.read(job));
            }

            // Lists read from JSON are unmodifiable, while lists built by create can be changed.
            return Optional.some(new CWOrderInformations(Collections.unmodifiableList(results)));
        }


        public void write(final String cwOrderInformattionsName, final JSONObject jsonParent) {
            final JSONArray arrayProjects = new JSONArray();

            for (final CWOrderInfomation project : mInformations) {
                final JSONObject entry = new JSONObject();
                project.write(entry);

                arrayProjects.put(entry);
            }

            final JSONObject main = new JSONObject();
            main.put("list", arrayProjects);

            jsonParent.put(cwOrderInformattionsName, main);
        }

    }


    public static final class CWOrderInfomation implements Serializable {

        private final String mTimestamp;
        private final String mOrderId;
        private final String mOverallOrderHash;
        private String mDFMAccessCode;
        private boolean mWasPaid;

        public static class ProjectData implements Serializable{
            /** project id as String for project identification */
            public String projectId;
            /** position id of the order position */
            public int orderPositionId;
            /** specifies the session token belonging to the order position above */
            public String sessionToken;

            public ProjectData(final String projectId,final int orderPositionId, final String sessionToken) {
                super();
                this.projectId = projectId;
                this.orderPositionId = orderPositionId;
                this.sessionToken = sessionToken;
            }

            /**
             * Creates an array of ProjectData for the given order declaration
             *
             * @param orderDeclarationRequest the request
             * @param sessionToken the session token, which is saved in the ProjectData object
             * @return an array of ProjectData which has the same size as the amount of order positions inside the declaration or smaller, because order positions without payload, position or contentId are skipped
             */
            public static ProjectData[] fromOrderDeclaration(final OrderDeclarationRequest orderDeclarationRequest, final String sessionToken) {
                // The initial capacity of 16 only sizes the buffer and does not limit the number
                // of positions.
                final ArrayList<ProjectData> projectDatas = new ArrayList<>(16);
                for (final OrderPosition individualPosition : orderDeclarationRequest.getOrderPositions()) {
                    // This cast throws ClassCastException if a position carries a payload that is
                    // not an Order.
                    final Order projectOrderPayload = (Order) individualPosition.getWdyOrderPayload();
                    final Integer positionId = individualPosition.getPos();
                    // A position is skipped unless it has a payload, a position number and a
                    // content id, so the result can be shorter than the position list.
                    if (projectOrderPayload != null && positionId != null &&  projectOrderPayload.getContentId() != null) {
                        final ProjectData projectData = new ProjectData(projectOrderPayload.getContentId(), positionId, sessionToken);
                        projectDatas.add(projectData);
                    }
                }
                return projectDatas.toArray(new ProjectData[projectDatas.size()]);
            }

            /**
             * Gets the ProjectData object with the given project ID out of the given ProjectData array
             * @param projectId the project ID of the requested object
             * @param projectDatas the array containing the search space
             * @return the ProjectData object containing the given project ID; {@code null} if the array is null or does not contain the requested object
             */
            public static ProjectData findProjectData(final ProjectData[] projectDatas, final String projectId){
                if(projectDatas == null){
                    return null;
                }
                // A null projectId argument never matches, and a null entry in the array throws
                // here.
                for(ProjectData pd : projectDatas){
                    if(pd.projectId.equals(projectId)){
                        return pd;
                    }
                }
                //if not found
                return null;
            }

        }

        private ProjectData[] mProjectData;


        public CWOrderInfomation(final String orderId, final String timestamp,
                                 final String overallOrderHash, final ProjectData... projectData) {
            mTimestamp = timestamp;
            mOrderId = orderId;
            mOverallOrderHash = overallOrderHash;
            // With no varargs this is an empty array rather than null, unless a null array is
            // passed explicitly.
            mProjectData = projectData;
        }


        public String getTimestamp() {
            return mTimestamp;
        }


        public String getOrderId() {
            return mOrderId;
        }

        /**
         * get the overallOrderHash set for this order
         * @return null, if not set
         * @see #mOverallOrderHash
         */
        public String getOverallOrderHash() {
            return mOverallOrderHash;
        }


        public String getDFMAccessCode() {
            return mDFMAccessCode;
        }

        public boolean isPaid() {
            return mWasPaid;
        }

        public void setPaid(boolean wasPaid) {
            mWasPaid = wasPaid;
        }

        /**
         * gets the saved ProjectData Objects for this order information
         *
         * @return may be {@code null}
         */
        public ProjectData[] getProjectData() {
            return mProjectData;
        }

        public void setDFMAccessCode(final String DFMAccessCode) {
            mDFMAccessCode = DFMAccessCode;
        }


        static CWOrderInfomation read(final JSONObject obj) {

            // Project data, DFM access code and the paid flag are not passed in here. The
            // access code and the paid flag are restored below; project data stays empty.
            final CWOrderInfomation result = new CWOrderInfomation(obj.getString("orderid"), obj.getString("timestamp"), obj.optString("overallorderhash", null));

            // The access code is optional in JSON and becomes null when absent.
            result.setDFMAccessCode(obj.optString("dfmAccessCode", null));
            result.setPaid(obj.optBoolean("wasPaid", false));
            return result;
        }


        void write(final JSONObject obj) {
            obj.put("orderid", mOrderId);
            obj.put("timestamp", mTimestamp);
            obj.put("overallorderhash", mOverallOrderHash);
            // The paid flag is written here and restored by read.
            obj.put("dfmAccessCode", mDFMAccessCode);
            obj.put("wasPaid", mWasPaid);
        }
    }

}
