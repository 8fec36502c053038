package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.cart.XTCIBuilderConverter;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.CouponCondition;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.cewe.xtci.model.OrderDeclarationRequest;
import de.brilaro.cewe.xtci.model.OrderDeclarationTransfer;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationRequest;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.cewe.xtci.model.OrderSource;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.cewe.xtci.model.ShipmentMethod;
import de.brilaro.cewe.xtci.model.UserResponseContent;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.projectmanager.meta.DTProjectType;
import de.brilaro.shoppingcart.AbstractCartManager;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.Order;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;

/**
 * Manages a cart - the state and the properties (attributes) of a cart.
 */
public class CEWECartManager {
	public CEWECartManager(CWWorkspace projectWorkspace,CWResources cwResources) {
		mProjectWorkspace = projectWorkspace;
		mCWResources = cwResources;
	}
	
	/**
	 * Note: This method reccords the state of the cart at the time ths method is called. So the future may be calculated at any time now or in the future, but it will deliver the state of the cart at the time this method
	 * was invoked.
	 *
	 * @param cart
	 * @param xtciService
	 * @return
	 */
	public ListenableFuture<CartState> createState(Cart cart, final XTCIService xtciService) {
		// Snapshot the cart before submitting, so later edits by the caller do not leak into the
		// background calculation. The state always reflects the cart as it was at this call.
		final Cart copy = new Cart(cart);
		
		return GCD.submit("createState", new Callable<CartState>() {
			@Override
			public CartState call() throws Exception {
				return internalCreateState(copy, xtciService);
			}
		});
	}
	
	public ListenableFuture<CartState> setShippingAddress(Cart cart, final XTCIService xtciService, Long addressId) {
		// The wrapper writes through to the cart's own property map, so the caller's cart is
		// changed before the snapshot in createState is taken.
		CEWECartProperties settings = new CEWECartProperties(cart.getProperties());
		settings.setShippingAddress(addressId);
		return createState(cart, xtciService);
	}
	
	public ListenableFuture<CartState> setBillingAddress(Cart cart, final XTCIService xtciService, Long addressId) {
		CEWECartProperties settings = new CEWECartProperties(cart.getProperties());
		settings.setBillingAddress(addressId);
		return createState(cart, xtciService);
	}
	
	public ListenableFuture<CartState> setPayment(Cart cart, final XTCIService xtciService, Payment payment) {
		CEWECartProperties settings = new CEWECartProperties(cart.getProperties());
		settings.setPaymentMethod(payment.getMethod());
		settings.setCreditCardType(payment.getCreditCard());
		settings.setOnlineTransferMethod(payment.getOnlineTransferMethod());
		return createState(cart, xtciService);
	}
	
	public ListenableFuture<CartState> setDeliveryType(Cart cart, final XTCIService xtciService, DeliveryType deliveryType) {
		CEWECartProperties settings = new CEWECartProperties(cart.getProperties());
		settings.setDeliveryType(deliveryType);
		// A point-of-sales location only has meaning for POINT_OF_SALES delivery, so any other
		// type clears it. Passing POINT_OF_SALES keeps the stored location.
		if(deliveryType != DeliveryType.POINT_OF_SALES) {
			settings.setPointOfSalesLocationId(null); // reset POS location
		}
		return createState(cart, xtciService);
	}
	
	public ListenableFuture<CartState> setShipmentMethod(Cart cart, final XTCIService xtciService, ShipmentMethod shipmentMethod) {
		CEWECartProperties settings = new CEWECartProperties(cart.getProperties());
		// The model's shipment method is mapped to the enum by id, because the properties store
		// the enum type, not the model object.
		settings.setShipmentMethod(de.brilaro.cewe.xtci.enums.ShipmentMethod.fromId(Integer.valueOf(shipmentMethod.getId())));
		return createState(cart, xtciService);
	}
	
	public ListenableFuture<CartState> setPointOfSales(Cart cart, final XTCIService xtciService, long ultimaId) {
		CEWECartProperties settings = new CEWECartProperties(cart.getProperties());
		// Choosing a store also forces the delivery type, so the location id never stands without
		// POINT_OF_SALES.
		settings.setDeliveryType(DeliveryType.POINT_OF_SALES);
		settings.setPointOfSalesLocationId(ultimaId);
		return createState(cart, xtciService);
	}
	
	/**
	 * Copies the computed state back onto the live cart. The order list is rebuilt from the keys
	 * of the order map, so its order follows that map's iteration order, not the order the cart
	 * had before.
	 */
	public void updateCart(CartState cartState, Cart cartToBeUpdated) {
		cartToBeUpdated.setProperties(cartState.getSettings().getProperties());
		cartToBeUpdated.setOrders(new ArrayList<Order>(cartState.getOrders().keySet()));
	}
	
	public ListenableFuture<CartOrderpartsCalculations> calculate(Cart cart, XTCIService xtciService) {
		return calculate(cart, xtciService, false);
	}
	
	/**
	 * Calculates the cart asynchronously on a copy of the given cart.
	 *
	 * @param cart
	 * @param xtciService
	 * @param fullCheck
	 * @return
	 */
	public ListenableFuture<CartOrderpartsCalculations> calculate(Cart cart, final XTCIService xtciService, final boolean fullCheck) {
		// Same snapshot rule as in createState: the calculation works on a copy taken at call
		// time.
		final Cart copy = new Cart(cart);
		
		return GCD.submit("calcCart", new Callable<CartOrderpartsCalculations>() {
			@Override
			public CartOrderpartsCalculations call() throws Exception {
				return UtilCalculation.createCartWithCalculation(mCWResources, mProjectWorkspace, copy, xtciService, fullCheck, null);
			}
		});
	}
	
	/**
	 * Builds a complete CartState on a background thread. The order of steps matters:
	 * server-controlled properties are reset first, then coupon and delivery defaults are applied,
	 * and only then is the cart calculated, because the calculation reads these settings.
	 */
	private CartState internalCreateState(Cart cart, XTCIService xtciService) throws Exception {
		CEWECartProperties settings = new CEWECartProperties(cart.getProperties());
		// Must run first, because getAllowedDeliveryTypes later reads the input source that is set
		// here.
		resetNonUserProperties(settings, xtciService);
		
		// recommendations collected throughout the process
		Set<Recommendation> recommendations = new HashSet<>();
		
		// A coupon the service rejects up front is dropped from the settings, so the calculation
		// below is not run with it.
		Recommendation couponRecommendation = UtilRecommendations.getCouponRecommendation(settings, xtciService);
		if(couponRecommendation != null) {
			recommendations.add(couponRecommendation);
			settings.setCouponData(null);
		}
		
		// With no delivery type the calculation cannot proceed, so a default is set and the user
		// is also asked to choose one.
		if(settings.getDeliveryType() == null) {
			recommendations.add(new Recommendation(RecommendationType.SET_DELIVERY));
			setDeliveryTypeToDefault(settings);
		}
		
		UtilRecommendations.getOrderRecommendations(mProjectWorkspace, mCWResources, cart, recommendations);
		
		// prepare calculation output data
		Map<Order, List<OrderPart>> parts = new HashMap<>();
		
		// This stays null when a conversion error is turned into a recommendation. Every later use
		// therefore checks for null, and the state is still returned, but without risk or payment
		// data.
		CartOrderpartsCalculations cartToCalculations = null;
		try {
			parts = createOrderParts(cart);
			cartToCalculations = UtilCalculation.createCartWithCalculation(mCWResources, mProjectWorkspace, cart, xtciService, false, recommendations);
		} catch(AbstractCartManager.ConversionException e) {
			// Conversion failures are matched by message text or by service error code 508. Any
			// other failure is rethrown, so callers see the exception through the future.
			if(e.getMessage().contains("shipping method")) {
				recommendations.add(new Recommendation(RecommendationType.REMOVE_SHIPPING_METHOD));
			} else if(XTCIException.isException(e, 508)) {
				recommendations.add(new Recommendation(RecommendationType.SET_DELIVERY));
			} else {
				throw e;
			}
		} catch(XTCIException e) {
			// handle expired discount coupon
			CouponRecommendation couponCalculationRecommendation = UtilCalculation.getCouponRecommendationFromException(e);
			if(couponCalculationRecommendation != null) {
				settings.setCouponData(null);
				recommendations.add(couponCalculationRecommendation);
				parts = createOrderParts(cart);
				cartToCalculations = UtilCalculation.createCartWithCalculation(mCWResources, mProjectWorkspace, cart, xtciService, false, recommendations);
			} else {
				throw e;
			}
		}
		
		// collect a list of all order parts in cart for further calculations
		ArrayList<OrderPart> allPartsInCart = new ArrayList<>();
		Set<CartIndicator> cartIndicators = new HashSet<>();
		
		// The flat list feeds the article-availability checks. Parts of all orders are checked
		// together.
		for(List<OrderPart> orderParts : parts.values()) {
			allPartsInCart.addAll(orderParts);
		}
		
		// if not logged in: no payments, shipping destinations or addresses are available
		if(xtciService.isLoggedIn() == false) {
			cartIndicators.add(CartIndicator.NOT_LOGGED_IN);
			recommendations.add(new Recommendation(RecommendationType.LOGIN_USER));
			
			Set<DeliveryType> allowedDeliveryTypes = getAllowedDeliveryTypes(settings, allPartsInCart, xtciService, cartIndicators);
			Set<ShipmentMethod> allowedShipmentMethods = UtilShipment.getAllowedShipmentMethods(allPartsInCart, xtciService, cartToCalculations, allowedDeliveryTypes);
			
			Set<Payment> allowedPayments = new HashSet<>(0);
			Set<ShippingDestination> shippingDestinations = new HashSet<>(0);
			
			UtilRecommendations.determineRecommendations(xtciService, settings, allowedPayments, shippingDestinations, allowedDeliveryTypes, recommendations, allowedShipmentMethods);
			
			CartState cartState = new CartState(parts, cart.getProperties(), allowedPayments, shippingDestinations, allowedDeliveryTypes, cartIndicators,
									recommendations, new ArrayList<Address>(0), allowedShipmentMethods);
			if(cartToCalculations != null) {
				cartState.setRiskyCart(cartToCalculations.isRiskyCart());
				Set<Payment> allPayments = UtilPayment.getAllPayments(xtciService, cart, mProjectWorkspace, new TreeSet<CartIndicator>(), cartToCalculations);
				cartState.setAllPayments(allPayments);
			}
			return cartState;
		}
		
		// user logged in. So determine values considering account data (addresses, etc)
		
		UserResponseContent userAccount = xtciService.getUser().getContent();
		// A null address container from the account is treated as having no addresses.
		List<Address> addresses = userAccount.getAddresses() != null ? userAccount.getAddresses().getAddresses() : new ArrayList<Address>(0);
		
		// set possible delivery type
		Set<DeliveryType> allowedDeliveryTypes = getAllowedDeliveryTypes(settings, allPartsInCart, xtciService, cartIndicators);
		Set<ShipmentMethod> allowedShipmentMethods = UtilShipment.getAllowedShipmentMethods(allPartsInCart, xtciService, cartToCalculations, allowedDeliveryTypes);
		Set<Payment> allowedPayments = UtilPayment.getAllowedPayments(xtciService, cart, mProjectWorkspace, cartIndicators, true, cartToCalculations);
		Set<ShippingDestination> shippingDestinations = UtilShipment.determineShippingAddresses(allPartsInCart, settings, cartIndicators);

		UtilRecommendations.determineRecommendations(xtciService, settings, allowedPayments, shippingDestinations, allowedDeliveryTypes, recommendations, allowedShipmentMethods);
	
		CartState cartState = new CartState(parts, cart.getProperties(), allowedPayments, shippingDestinations, allowedDeliveryTypes, cartIndicators, recommendations, addresses,
											allowedShipmentMethods);
		
		if(cartToCalculations != null) {
			cartState.setRiskyCart(cartToCalculations.isRiskyCart());
			Set<Payment> allPayments = UtilPayment.getAllPayments(xtciService, cart, mProjectWorkspace, new TreeSet<CartIndicator>(), cartToCalculations);
			cartState.setAllPayments(allPayments);
		}
				
		return cartState;
	}
	
	
	/**
	 * Set default delivery type into property collection. Default is mail order if exists, otherwise point of sales if exists, otherwise the first delivery type provided.
	 * @param settings
	 * @throws EntityNotFoundException 
	 */
	private void setDeliveryTypeToDefault(CEWECartProperties settings) throws EntityNotFoundException {
		// Applies the default only when no delivery type is set. A value the user chose is never
		// overwritten.
		if(settings.getDeliveryType() == null) {
			DeliveryType defaultDeliveryType = getDefaultDeliveryType(mCWResources);
			settings.setDeliveryType(defaultDeliveryType);
		}
	}
	
	/**
	 * Returns the default delivery type. Does not check if available via webservice.
	 * Default is mail order if exists, otherwise point of sales if exists, otherwise the first present.
	 *
	 * @param cwResources
	 * @return
	 */
	public static DeliveryType getDefaultDeliveryType(CWResources cwResources) throws EntityNotFoundException {
		return getDefaultDeliveryType(cwResources.getArticleProvider());
	}
	
	
	/**
	 * Returns the default delivery type.
	 * Default is mail order if exists, otherwise point of sales if exists, otherwise the first present.
	 *
	 * @param articleProvider
	 * @return
	 */
	public static DeliveryType getDefaultDeliveryType(ArticleProvider articleProvider) throws EntityNotFoundException {
		// Preference is MAIL_ORDER, then POINT_OF_SALES, then the first listed type. An empty list
		// makes get(0) throw IndexOutOfBoundsException.
		final List<DeliveryType> presentDeliveryTypes = articleProvider.getDeliveryTypes();
		
		if(presentDeliveryTypes.contains(DeliveryType.MAIL_ORDER)) {
			return DeliveryType.MAIL_ORDER;
		} else if(presentDeliveryTypes.contains(DeliveryType.POINT_OF_SALES)) {
			return DeliveryType.POINT_OF_SALES;
		}
		
		return presentDeliveryTypes.get(0);
	}
	
	
	/**
	 * Resets all properties that can not be changed by the user in an untrusted way.
	 *
	 * @param settings
	 * @param xtciService
	 * @throws Exception
	 */
	private void resetNonUserProperties(CEWECartProperties settings, XTCIService xtciService) throws Exception {
		// With ON_SITE delivery the existing input source is kept. For any other type it is taken
		// from the client data of the service.
		if(settings.getDeliveryType() != DeliveryType.ON_SITE) {
			settings.setInputSource(xtciService.getClientData().getInputSource());
		}
		
		// Currency, discount types and transfer models always come from the article provider, so
		// values stored in the cart are replaced.
		settings.setCurrency(mCWResources.getArticleProvider().getCurrency());
		settings.setDiscountTypes(mCWResources.getArticleProvider().getDiscountTypes());
		settings.setTransferModels(mCWResources.getArticleProvider().getTransferModels());
	}
	
	/**
	 * Creates a list of all order parts in shopping cart.
	 *
	 * @param cart
	 * @return
	 * @throws Exception
	 */
	private Map<Order, List<OrderPart>> createOrderParts(Cart cart) throws Exception {
		// Order parts are derived from the same request the service calculation uses, so the parts
		// match what is priced. Each position is tagged with its Order as payload.
		OrderFamilyCalculationRequest request = new XTCIBuilderConverter(mProjectWorkspace, mCWResources).createOrdercalculations(cart, null);
		Map<Order, List<OrderPart>> orderToOrderPartMap = new HashMap<>();
		for(OrderPosition orderPosition : request.getOrderPositions()) {
			Order order = (Order) orderPosition.getWdyOrderPayload();
			
			// Requires the order's content id to exist in the workspace index. get() waits on the
			// index and asserts success.
			ProjectType projectType = ProjectType.fromId(get(mProjectWorkspace, order.getContentId(), DTProjectType.class));
			// Several positions can belong to one Order. Their parts are appended to the same
			// list, with the main article first and then its sub-parts.
			List<OrderPart> orderParts = orderToOrderPartMap.get(order);
			if(orderParts == null) {
				orderParts = new ArrayList<>();
				orderToOrderPartMap.put(order, orderParts);
			}
			
			final OrderPart mainOrderPart = new OrderPart(order, projectType, orderPosition.getArtId(), orderPosition.getQuantity());
			orderParts.add(mainOrderPart);
			if(orderPosition.getParts() != null && orderPosition.getParts().getParts() != null) {
				for(OrderPositionPart part : orderPosition.getParts().getParts()) {
					final OrderPart orderPart = new OrderPart(order, projectType, part.getArtId(), part.getQuantity());
					orderParts.add(orderPart);
				}
			}
		}
		
		// Lists are frozen only after all positions are added. Callers get read-only views.
		for(Map.Entry<Order, List<OrderPart>> entry : orderToOrderPartMap.entrySet()) {
			entry.setValue(Collections.unmodifiableList(entry.getValue()));
		}
		
		return orderToOrderPartMap;
	}
	
	
	/**
	 * Determines which delivery types can be provided from member properties
	 *
	 * @param settings
	 * @param orderParts
	 * @param xtciService
	 * @param cartIndicators collection of cart indicators, will be annotated in this method.
	 * @return
	 * @throws XTCIException
	 */
	private Set<DeliveryType> getAllowedDeliveryTypes(CEWECartProperties settings, Collection<OrderPart> orderParts, XTCIService xtciService, Set<CartIndicator> cartIndicators)
			throws XTCIException, XTCIServiceException {
		Set<DeliveryType> result = new HashSet<>();
		
		final OrderingDetailsResponse orderingDetails = xtciService.getOrderingDetails();
		
		// Needs an input source to be set. resetNonUserProperties sets one unless the delivery
		// type is ON_SITE.
		int inputSource = settings.getInputSource().getId();
		
		// Starts from the delivery types that the service offers for this input source. Duplicates
		// collapse in the set.
		for(int i = 0, n = orderingDetails.getContent().getOrderSources().getOrderSources().size(); i < n; i++) {
			OrderSource orderSource = orderingDetails.getContent().getOrderSources().getOrderSources().get(i);
			if(orderSource.getInputSource() == inputSource) {
				result.add(DeliveryType.fromId(orderSource.getDeliveryType()));
			}
		}
		
		// remove delivery types for which article is not available
		for(final Iterator<DeliveryType> iterator = result.iterator(); iterator.hasNext();) {
			DeliveryType deliveryType = iterator.next();
			for(OrderPart orderPart : orderParts) {
				int articleId = orderPart.getArticleId();
				// check for article in all addons
				boolean addonExistsForPartner = addonExistsForPartner(articleId, inputSource, deliveryType.getId());
				// check for article in all articles
				boolean articleExistsForPartner = articleExistsForPartner(articleId, inputSource, deliveryType.getId());
				
				if(!(addonExistsForPartner || articleExistsForPartner)) {
					LoggerFactory.getLogger(getClass())
							.warn("article {} for inputsource {} and delivery {}\u00a0does not exist for partner", articleId, inputSource, deliveryType);
					iterator.remove();
					// The unavailability indicator is recorded only for MAIL_ORDER and
					// POINT_OF_SALES. Other types are dropped without an indicator.
					if(deliveryType == DeliveryType.MAIL_ORDER) {
						cartIndicators.add(CartIndicator.DLVY_MAIL_NA_DUE_TO_ARTICLE);
					} else if(deliveryType == DeliveryType.POINT_OF_SALES) {
						cartIndicators.add(CartIndicator.DLVY_POS_NA_DUE_TO_ARTICLE);
					}
					break;
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * An article counts as available if it has a base price for this exact input source and
	 * delivery type id. A missing add-on, whether null or not found, counts as not available.
	 */
	private boolean addonExistsForPartner(int articleId, int inputSource, int deliveryType) {
		AddOn addOnById;
		try {
			addOnById = mCWResources.getArticleProvider().getAddOnById(articleId);
			if(addOnById == null) {
				return false;
			}
		} catch(EntityNotFoundException e) {
			return false;
		}
		
		for(int i = 0, n = addOnById.getBasePrices().getPrices().size(); i < n; i++) {
			Price price = addOnById.getBasePrices().getPrices().get(i);
			if(price.getInputSource() == inputSource && price.getDeliveryType() == deliveryType) {
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Same rule as addonExistsForPartner, applied to the regular article catalogue.
	 */
	private boolean articleExistsForPartner(int articleId, int inputSource, int deliveryType) {
		Article articleById;
		try {
			articleById = mCWResources.getArticleProvider().getArticleById(articleId);
			if(articleById == null) {
				return false;
			}
		} catch(EntityNotFoundException e) {
			return false;
		}
		
		for(int i = 0, n = articleById.getBasePrices().getPrices().size(); i < n; i++) {
			Price price = articleById.getBasePrices().getPrices().get(i);
			if(price.getInputSource() == inputSource && price.getDeliveryType() == deliveryType) {
				return true;
			}
		}
		
		return false;
	}
	
	
	private CWWorkspace mProjectWorkspace;
	private CWResources mCWResources;
	
	
	/**
	 * Reads a field value of the entity with the given content id from the index of the workspace.
	 *
	 * @param projectWorkspace
	 * @param contentId Needs to exist inside the workspace somewhere.
	 * @param entityId  Datatype given as class. E.g. DTProjectType.class.
	 * @param <X>       The "formal" data type as the {@link std.datasource.DS}-Library uses internally "java.lang.Object" for all get() methods.
	 * @param <T>       The field type class of the data type (e.g. de.brilaro.projectmanager.meta.DTProjectType.class).
	 * @return
	 */
	@Nullable
	public static <X, T extends Field<X>> X get(CWWorkspace projectWorkspace, String contentId, Class<T> entityId) {
		// Blocks the calling thread until the workspace index is ready, and asserts success on
		// both the index and the lookup.
		final DataSource dsIndex = projectWorkspace.getIndexAsync().await().assertOk().get();
		final DTO dto = DS.get(dsIndex, Id.create(dsIndex.getId(), contentId)).assertOk().get();
		// Returns null when the entity has no value for this field.
		return dto.get(entityId, null);
	}
	
	
	/**
	 * Extracts a list of {@link OrderDeclarationRequest} from the given List and returns a list of {@link OrderDeclarationRequest} that can be applied for the given {@link CouponData}.
	 *
	 * @param orderDeclarationRequests
	 * @param couponData
	 * @return
	 * @throws EntityNotFoundException
	 */
	public static List<OrderDeclarationRequest> getOrdersApplicableForTransferCoupon(List<? extends OrderDeclarationRequest> orderDeclarationRequests, CouponData couponData)
			throws EntityNotFoundException {
		// A request is included once for every coupon condition whose article id equals its
		// transfer id, so several matches add several copies. Requests without a transfer are
		// skipped. The copies are what get returned, so the input requests are not shared with the
		// result.
		List<OrderDeclarationRequest> result = new ArrayList<>();
		for(int i = 0; i < orderDeclarationRequests.size(); i++) {
			OrderDeclarationRequest orderDeclarationRequest = orderDeclarationRequests.get(i);
			if(orderDeclarationRequest.getTransfer() != null) {
				OrderDeclarationTransfer transfer = orderDeclarationRequest.getTransfer();
				for(CouponCondition condition : couponData.getCoupon().getConditions()) {
					if(condition.getArtId() == transfer.getId()) {
						result.add(orderDeclarationRequest.copy());
					}
				}
			}
		}
		return result;
	}

}
