package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.xtci.enums.AddressEnums;
import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.ShipmentMethod;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.shoppingcart.Order;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * State of a shopping cart.
 *
 */
public final class CartState {
	/**
	 * Orders.
	 */
	private final Map<Order, List<OrderPart>> mOrders;
	/**
	 * Settings provider of selected values.
	 */
	private final CEWECartProperties mSettings;
	
	/**
	 * Available payments.
	 */
	private final Set<Payment> mAvailablePayments;
	/**
	 * Available destinations for this cart.
	 */
	private final Set<ShippingDestination> mAvailableShippingDestinations;
	/**
	 * Available delivery types in current cart state. Considers limitations because of cart content.
	 */
	private final Set<DeliveryType> mAvailableDeliveryTypes;
	/**
	 * Available Shipment methods in curent cart state. 
	 */
	private final Set<ShipmentMethod> mAvailableShipmentMethods;
	
	/**
	 * Indicators (e.g. icons or messages) for this cart.
	 */
	private final Set<CartIndicator> mCartIndicators;
	/**
	 * True if the order is rated risky by the service.
	 */
	private boolean mRiskyCart;
	
	/**
	 * Recommendations. E.g. change delivery.
	 */
	private final Set<Recommendation> mRecommendations;
	
	/**
	 * This is a timestamp annotating the internal state of this object, that reflects the time when this object was instantiated.
	 */
	private final long mTimestamp;
	
	
	/**
	 * Stays null unless a calculation succeeded and setAllPayments was called.
	 */
	private Set<Payment> mAllPayments;
	private final List<Address> mAvailableAddresses;
	
	
	CartState(Map<Order, List<OrderPart>> orders, TypedMap settings, Set<Payment> availablePayments, Set<ShippingDestination> availableShippingDestinations, Set<DeliveryType> availableDeliveryTypes,
			  Set<CartIndicator> cartIndicators, Set<Recommendation> recommendations, List<Address> availableAddresses, 
			  Set<de.brilaro.cewe.xtci.model.ShipmentMethod> availableShipmentMethods) {
		// The maps and sets are wrapped as read-only views, not copied. The caller must not change
		// the originals afterwards.
		this.mOrders = Collections.unmodifiableMap(orders);
		// The settings are frozen into an immutable map, so later edits to the cart do not change
		// this state.
		this.mSettings = new CEWECartProperties(TypedMap.createImmutable(settings));
		
		this.mAvailablePayments = Collections.unmodifiableSet(availablePayments);
		this.mAvailableShippingDestinations = Collections.unmodifiableSet(availableShippingDestinations);
		this.mAvailableDeliveryTypes = Collections.unmodifiableSet(availableDeliveryTypes);
		this.mAvailableShipmentMethods = Collections.unmodifiableSet(availableShipmentMethods);
		
		mCartIndicators = Collections.unmodifiableSet(cartIndicators);
		mRecommendations = Collections.unmodifiableSet(recommendations);
		// The address list is stored without a wrapper. Getters hand out copies of each Address
		// instead.
		mAvailableAddresses = availableAddresses;
		
		// Records the time the state was built. Callers can use it to tell which of two states is
		// newer.
		mTimestamp = System.currentTimeMillis();
	}
	
	public Set<Payment> getAllPayments() {
		return mAllPayments;
	}
	
	public void setAllPayments(Set<Payment> allPayments) {
		mAllPayments = allPayments;
	}
	
	public boolean isRiskyCart() {
		return mRiskyCart;
	}
	
	public void setRiskyCart(boolean riskyCart) {
		mRiskyCart = riskyCart;
	}

	/**
	 * Returns the available addresses of this user.
	 * @return
	 */
	public List<Address> getAvailableAddresses() {
		// Returns fresh copies, so callers may change the addresses without affecting this state.
		ArrayList<Address> addresses = new ArrayList<>(mAvailableAddresses.size());
		for(Address address : mAvailableAddresses) {
			addresses.add(new Address(address));
		}
		return addresses;
	}
	
	/**
	 * Returns a copy of the first billing address, or null if there is none.
	 */
	public Address getAvailableBillingAddress() {
		for(Address address : mAvailableAddresses) {
			if(address.getAddressType() == AddressEnums.Type.Billing)
				return new Address(address);
		}
		return null;
	}

	public Map<Order, List<OrderPart>> getOrders() {
		return mOrders;
	}
	
	public CEWECartProperties getSettings() {
		return mSettings;
	}
	
	public Set<Payment> getAvailablePayments() {
		return mAvailablePayments;
	}
	
	/**
	 * Returns the available Shipment methods in current cart state.
	 * @return
	 */
	public Set<ShipmentMethod> getAvailableShipmentMethods() {
		return mAvailableShipmentMethods;
	}
	
	/**
	 * Checks if the given pay method is available for current cart state.
	 *
	 * @param paymentMethod
	 * @return
	 */
	public boolean hasPaymentMethodAvailable(PaymentMethod paymentMethod) {
		// Null is rejected because payments without a method would compare equal to it.
		if(paymentMethod == null) {
			throw new IllegalArgumentException("a null method does not exist");
		}
		
		for(Payment payment : mAvailablePayments) {
			if(payment.getMethod() == paymentMethod) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks if the given credit card is available for current cart state.
	 *
	 * @param creditCard
	 * @return
	 */
	public boolean hasCreditCardAvailable(CreditCard creditCard) {
		if(creditCard == null) {
			throw new IllegalArgumentException("this would return true for any payment");
		}
		
		for(Payment payment : mAvailablePayments) {
			if(payment.getCreditCard() == creditCard) {
				return true;
			}
		}
		return false;
	}
	
	
	public boolean hasOnlineTransferMethodAvailable(OnlineTransferMethod onlineTransferMethod) {
		if(onlineTransferMethod == null) {
			throw new IllegalArgumentException("this would return true for any payment");
		}
		
		for(Payment payment : mAvailablePayments) {
			if(payment.getOnlineTransferMethod() == onlineTransferMethod) {
				return true;
			}
		}
		return false;
	}
	
	public Set<ShippingDestination> getAvailableShippingDestinations() {
		return mAvailableShippingDestinations;
	}
	
	public Set<DeliveryType> getAvailableDeliveryTypes() {
		return mAvailableDeliveryTypes;
	}
	
	public long getTimestamp() {
		return mTimestamp;
	}
	
	public Set<Recommendation> getRecommendations() {
		return mRecommendations;
	}
	
	public Set<RecommendationType> getRecommendationTypes() {
		Set<RecommendationType> result = new HashSet<>();
		for(Recommendation recommendation : mRecommendations) {
			result.add(recommendation.getRecommendationType());
		}
		return result;
	}
	
	public Set<CartIndicator> getCartIndicators() {
		return mCartIndicators;
	}
	
	@Override
	public String toString() {
		return "CartState{" + "mOrders=" + mOrders + ", mSettings=" + mSettings + ", mAvailablePayments=" + mAvailablePayments + ", mAvailableShippingDestinations=" + mAvailableShippingDestinations
				+ ", mAvailableDeliveryTypes=" + mAvailableDeliveryTypes + ", mCartIndicators=" + mCartIndicators + ", mRecommendations=" + mRecommendations + ", mTimestamp=" + mTimestamp + '}';
	}
}
