/*
 * Declares the client contract for a remote order service, with each operation returning a typed
 * response model. Most methods take an XTCIServerData target plus either an XTCIClientData
 * describing the caller or a sessionId string. User, coupon, order declaration and finishing,
 * upload and push-event calls take a sessionId, while price, location, pickup point, key account,
 * terms and address lookups take client data. Failures surface as XTCIException; only formatDate,
 * the callback accessors and destroy declare none. getSitemap and downloadAddressLayouts take a
 * base URL and a ReloadableResourcesCache instead of a server.
 */
package de.brilaro.cewe.xtci;

import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.KeyaccountsVisibility;
import de.brilaro.cewe.xtci.enums.SessionEndMode;
import de.brilaro.cewe.xtci.enums.SessionEndReason;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.cewe.xtci.enums.TransferModel;
import de.brilaro.cewe.xtci.internal.ReloadableResourcesCache;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.AddressCheckResponse;
import de.brilaro.cewe.xtci.model.AddressLayoutFile;
import de.brilaro.cewe.xtci.model.CouponCheckResponse;
import de.brilaro.cewe.xtci.model.EndSessionResponse;
import de.brilaro.cewe.xtci.model.GenericKeyaccountsResponse;
import de.brilaro.cewe.xtci.model.LocationListResponse;
import de.brilaro.cewe.xtci.model.LoginResponse;
import de.brilaro.cewe.xtci.model.OrderDeclarationRequest;
import de.brilaro.cewe.xtci.model.OrderDeclarationResponse;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationRequest;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationResponse;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationStatelessRequest;
import de.brilaro.cewe.xtci.model.OrderFinishResponse;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.PickupPointListResponse;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.PusheventsResponse;
import de.brilaro.cewe.xtci.model.PusheventsUpdateResponse;
import de.brilaro.cewe.xtci.model.ReloadableResourceResponse;
import de.brilaro.cewe.xtci.model.SendNewPasswordResponse;
import de.brilaro.cewe.xtci.model.SessionResponse;
import de.brilaro.cewe.xtci.model.TermsResponse;
import de.brilaro.cewe.xtci.model.Upload;
import de.brilaro.cewe.xtci.model.UploadCtrlResponse;
import de.brilaro.cewe.xtci.model.UserDeleteResponse;
import de.brilaro.cewe.xtci.model.UserInsertRequest;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.cewe.xtci.model.UserUpdateRequest;
import de.brilaro.cewe.xtci.model.UserUpdateResponse;
import de.brilaro.cewe.xtci.model.order_info.OrderInfoList;
import de.brilaro.core.lang.Function;
import de.brilaro.core.lang.ProgressByteStream;
import de.brilaro.core.lang.ProgressCallback;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;

public interface XTCI
{
   /**
    * Returns nothing: progress reaches the caller only through the callback, typed with
    * ProgressByteStream.ProgressBytes, and any failure arrives as XTCIException.
    */
   void uploadEntity(XTCIServerData server, Upload upload, String sessionId, File file, ProgressCallback<ProgressByteStream.ProgressBytes> progressCallback) throws XTCIException;

   /**
    * Takes one server and returns a list of XTCIServerData, the same type every server-bound
    * method here accepts as its target.
    */
   List< XTCIServerData > getLoadBalancingServer(XTCIServerData server, XTCIClientData clientData) throws XTCIException;

   ReloadableResourceResponse getReloadableResources(XTCIServerData server, XTCIClientData clientData) throws XTCIException;

   TermsResponse getTerms(XTCIServerData server, XTCIClientData clientData) throws XTCIException;

   LoginResponse login(XTCIServerData server, String accountNumber, String password, String sessionIdRequest) throws XTCIException;

   OrderingDetailsResponse getOrderingDetails(XTCIServerData server, XTCIClientData clientData) throws XTCIException;

   /**
    * Differs from createSessionOnBalancedServer only by the stayLogedIn flag; both take the same
    * credentials, session id suggestion and feature list and return SessionResponse.
    */
   SessionResponse createSession(XTCIServerData server, XTCIClientData clientData, String userId, String password, boolean stayLogedIn, String sessionIdSuggestion, List< String > requestedFeatures) throws XTCIException;

   SessionResponse createSessionOnBalancedServer(XTCIServerData server, XTCIClientData clientData, String userId, String password, String sessionIdSuggestion, List< String > requestedFeatures) throws XTCIException;

   /**
    * The two calculateOrder overloads differ by context: this one takes client data and a
    * stateless request, the next a sessionId and a session-bound request.
    */
   OrderFamilyCalculationResponse calculateOrder(XTCIServerData server, XTCIClientData clientData, OrderFamilyCalculationStatelessRequest orderFamilyCalculationStatelessRequest) throws XTCIException;

   OrderFamilyCalculationResponse calculateOrder(XTCIServerData server, String sessionId, OrderFamilyCalculationRequest request) throws XTCIException;

   EndSessionResponse destroySession(XTCIServerData server, String sessionId, SessionEndMode endMode, SessionEndReason endReason, String comment) throws XTCIException;

   UserUpdateResponse insertUser(XTCIServerData server, String sessionId, UserInsertRequest request) throws XTCIException;

   UserUpdateResponse updateUser(XTCIServerData server, String sessionId, UserUpdateRequest request) throws XTCIException;

   UserResponse getUser(XTCIServerData server, String sessionId) throws XTCIException;

   AddressCheckResponse checkAddress(XTCIServerData server, XTCIClientData clientData, List< Address > addresses) throws XTCIException;

   CouponCheckResponse checkCoupon(XTCIServerData server, String sessionId, String couponCode) throws XTCIException;

   /**
    * Three price-list variants: this one filters by shipping groups, transfer models and discount
    * types; getPricelistArtIds replaces shipping groups with article numbers; getPricelistForStore
    * takes article numbers plus int store and catalogue numbers.
    */
   PricelistResponse getPricelist(XTCIServerData server, XTCIClientData clientData, List< ShippingGroup > shippingGroups, List< TransferModel > transferModels, List< DiscountType > discountTypes) throws XTCIException;

   PricelistResponse getPricelistArtIds(XTCIServerData server, XTCIClientData clientData, List< TransferModel > transferModels, List< DiscountType > discountTypes, List< Integer > artNrs) throws XTCIException;

   PricelistResponse getPricelistForStore(XTCIServerData server, XTCIClientData clientData, List< Integer > artNrs, int storeNr, int catalogNr) throws XTCIException;

   OrderDeclarationResponse declareOrder(XTCIServerData server, String sessionId, OrderDeclarationRequest request) throws XTCIException;

   OrderFinishResponse finishOrder(XTCIServerData server, String sessionId, String orderId) throws XTCIException;

   UploadCtrlResponse startUpload(XTCIServerData server, String sessionId) throws XTCIException;

   UploadCtrlResponse finishUpload(XTCIServerData server, String sessionId) throws XTCIException;

   OrderInfoList getOrderInfo(XTCIServerData server, String sessionId, String orderId) throws XTCIException;

   /**
    * start and count page through the key accounts, which are narrowed by a filter string and a
    * visibility value.
    */
   GenericKeyaccountsResponse getKeyaccounts(XTCIServerData server, XTCIClientData clientData, int start, int count, String filter, KeyaccountsVisibility visibility) throws XTCIException;

   UserDeleteResponse deleteUser(XTCIServerData server, String sessionId) throws XTCIException;

   /**
    * The coordinate overload takes a primitive withOpeningTime, so it must always be given; the
    * zip, city and street overload takes a boxed Boolean, which may be null.
    */
   PickupPointListResponse getPickupPointLocations(XTCIServerData server, XTCIClientData clientData, double latitude, double longitude, double distance, boolean withOpeningTime, int maxResults) throws XTCIException;

   PickupPointListResponse getPickupPointLocations(XTCIServerData server, XTCIClientData clientData, String zipCode, String city, String street, Boolean withOpeningTime, int maxResults) throws XTCIException;

   /**
    * Of the four getLocations overloads, the zip and city pair takes boxed Integer and Boolean
    * values that accept null, and the coordinate pair takes primitives. In each pair the second
    * form adds an includeOffers flag.
    */
   LocationListResponse getLocations(XTCIServerData server, XTCIClientData clientData, String zipCode, String city, Integer distance, Boolean withOpeningTime, Boolean includeServices) throws XTCIException;

   LocationListResponse getLocations(XTCIServerData server, XTCIClientData clientData, String zipCode, String city, Integer distance, Boolean withOpeningTime, Boolean includeServices, boolean includeOffers) throws XTCIException;

   LocationListResponse getLocations(XTCIServerData server, XTCIClientData clientData, double latitude, double longitude, double distance, boolean withOpeningTime, boolean includeServices) throws XTCIException;

   LocationListResponse getLocations(XTCIServerData server, XTCIClientData clientData, double latitude, double longitude, double distance, boolean withOpeningTime, boolean includeServices, boolean includeOffers) throws XTCIException;

   PusheventsResponse getPushevents(XTCIServerData server, String sessionId) throws XTCIException;

   /**
    * The three flags are told apart only by position, since all are boolean.
    */
   PusheventsUpdateResponse updatePushevents(XTCIServerData server, String sessionId, boolean firstEvent, boolean secondEvent, boolean thirdEvent) throws XTCIException;

   void registerFeature(XTCIServerData server, XTCIClientData clientData, String featureName, String featureValue) throws XTCIException;

   String formatDate(Date date);

   /**
    * The request and response hooks are Function<String, Void>, so a callback receives a String
    * and can only return null.
    */
   Function< String, Void > getRequestCallback();

   void setRequestCallback(Function< String, Void > callback);

   Function< String, Void > getResponseCallback();

   void setResponseCallback(Function< String, Void > callback);

   Document getSitemap(String baseUrl, ReloadableResourcesCache cache, int timeoutMilliseconds, Date lastModified) throws XTCIException;

   SendNewPasswordResponse getNewPassword(XTCIServerData server, String userId, String email) throws XTCIException;

   boolean isClientSupported(XTCIServerData server, XTCIClientData clientData) throws XTCIException;

   /**
    * Takes the same inputs as getSitemap but in another order, with lastModified before the cache,
    * so arguments must be rearranged when moving between the two.
    */
   AddressLayoutFile downloadAddressLayouts(String baseUrl, Date lastModified, ReloadableResourcesCache cache, int timeoutMilliseconds) throws XTCIException;

   void destroy();
}
