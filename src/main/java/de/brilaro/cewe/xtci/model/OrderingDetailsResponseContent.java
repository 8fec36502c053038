/*
 * Holds the parsed content of an ordering-details response, with each XML child element mapped
 * through the serializer annotations to one field. Most fields are wrapper objects that stay null
 * when their element is absent, while pushNotifications is a primitive boolean with no absent
 * state. The getters and setters hand the stored references in and out directly, so callers share
 * the nested objects with this instance. equals and hashCode cover the same seventeen fields,
 * keeping their contract consistent. equalsInImportantAspects is a narrower check over two of
 * those fields.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.InnerElementText;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * This class maps the returned xml file and represents the content of an ordering details
 * response request
 * 
 */
@Root(name = "content")
public class OrderingDetailsResponseContent implements Serializable {

	@Element(name = "address_check")
	private InnerElementBoolean addressCheck;

	@Element
	private Groups groups;
	
	@Element
	private InnerElementInt doi;

	@Element
	private Currencies currencies;

	@Element(name = "pay_methods")
	private PayMethods payMethods;

	@Element(name = "credit_cards")
	private CreditCards creditCards;

	@Element(name = "online_transfer_methods")
	private OnlineTransferMethods onlineTransferMethods;

	@Element(name = "loyalty_partners")
	private LoyaltyPartners loyaltyPartners;

	@Element(name = "order_sources")
	private OrderSources orderSources;

	@Element(name = "discount_types")
	private DiscountTypes discountTypes;
	
	@Element(name="shipment_methods")
	private ShipmentMethods shipmentMethods;

	@Element
	private Countries countries;

	@Element(name = "client_strategy_exceptions")
	private ClientStrategyExceptions clientStrategyExceptions;

	@Element
	private Languages languages;

	@Element(name="service_api_resources")
	private ServiceApiResources serviceApiResources;
	
	@Element(name="sales_tax")
	private InnerElementInt salesTax;
  
	/**
	 * A primitive, so it is never null: equals compares it by value, and hashCode branches on it
	 * instead of using a null-guarded hashCode call like the other fields.
	 */
	@InnerElementText(name="push_notifications")
	private boolean pushNotifications;

	/**
	 * Returns the stored reference, not a copy; changing the returned object changes this
	 * instance's equals and hashCode results too.
	 */
	public InnerElementBoolean getAddressCheck() {
		return addressCheck;
	}

	public void setAddressCheck(final InnerElementBoolean addressCheck) {
		this.addressCheck = addressCheck;
	}
	
	public InnerElementInt getDoi() {
		return doi;
	}

	public void setDoi(final InnerElementInt doi) {
		this.doi = doi;
	}

	public Groups getGroups() {
		return groups;
	}

	public void setGroups(final Groups groups) {
		this.groups = groups;
	}

	public Currencies getCurrencies() {
		return currencies;
	}

	public void setCurrencies(final Currencies currencies) {
		this.currencies = currencies;
	}

	public PayMethods getPayMethods() {
		return payMethods;
	}

	public void setPayMethods(final PayMethods payMethods) {
		this.payMethods = payMethods;
	}

	public CreditCards getCreditCards() {
		return creditCards;
	}

	public void setCreditCards(final CreditCards creditCards) {
		this.creditCards = creditCards;
	}

	public OnlineTransferMethods getOnlineTransferMethods() {
		return onlineTransferMethods;
	}

	public void setOnlineTransferMethods(
			final OnlineTransferMethods onlineTransferMethods) {
		this.onlineTransferMethods = onlineTransferMethods;
	}

	public LoyaltyPartners getLoyaltyPartners() {
		return loyaltyPartners;
	}

	public void setLoyaltyPartners(final LoyaltyPartners loyaltyPartners) {
		this.loyaltyPartners = loyaltyPartners;
	}

	public OrderSources getOrderSources() {
		return orderSources;
	}

	public void setOrderSources(final OrderSources orderSources) {
		this.orderSources = orderSources;
	}

	public DiscountTypes getDiscountTypes() {
		return discountTypes;
	}

	public ShipmentMethods getShipmentMethods() {
		return shipmentMethods;
	}

	public void setShipmentMethods(ShipmentMethods shipmentMethods) {
		this.shipmentMethods = shipmentMethods;
	}

	public void setDiscountTypes(final DiscountTypes discountTypes) {
		this.discountTypes = discountTypes;
	}

	public Countries getCountries() {
		return countries;
	}

	public void setCountries(final Countries countries) {
		this.countries = countries;
	}

	public ClientStrategyExceptions getClientStrategyExceptions() {
		return clientStrategyExceptions;
	}

	public void setClientStrategyExceptions(
			final ClientStrategyExceptions clientStrategyExceptions) {
		this.clientStrategyExceptions = clientStrategyExceptions;
	}

	public Languages getLanguages() {
		return languages;
	}

	public void setLanguages(final Languages languages) {
		this.languages = languages;
	}

	public ServiceApiResources getServiceApiResources() {
		return serviceApiResources;
	}

	public void setServiceApiResources(ServiceApiResources serviceApiResources) {
		this.serviceApiResources = serviceApiResources;
	}

	public InnerElementInt getSalesTax() {
		return salesTax;
	}

	public void setSalesTax(InnerElementInt salesTax) {
		this.salesTax = salesTax;
	}

	/**
	 * The matching getter is near the end of the class and uses the get prefix rather than is.
	 */
	public void setPushNotifications(boolean pushNotifications) {
	  this.pushNotifications = pushNotifications;
	}

	/**
	 * Folds every field into the result in a fixed order, multiplying the running value by 31
	 * before adding each field's hash, with 0 for a null field. Position therefore matters even
	 * for null fields. For example, if addressCheck has hash h, the first step gives 31 * 1 + h =
	 * 31 + h, and every later field multiplies that again. The int arithmetic is allowed to
	 * overflow and wrap.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((addressCheck == null) ? 0 : addressCheck.hashCode());
		result = prime
				* result
				+ ((clientStrategyExceptions == null) ? 0
						: clientStrategyExceptions.hashCode());
		result = prime * result + ((countries == null) ? 0 : countries.hashCode());
		result = prime * result
				+ ((creditCards == null) ? 0 : creditCards.hashCode());
		result = prime * result
				+ ((currencies == null) ? 0 : currencies.hashCode());
		result = prime * result
				+ ((discountTypes == null) ? 0 : discountTypes.hashCode());
		result = prime * result
        + ((shipmentMethods == null) ? 0 : shipmentMethods.hashCode());
		result = prime * result + ((doi == null) ? 0 : doi.hashCode());
		result = prime * result + ((groups == null) ? 0 : groups.hashCode());
		result = prime * result
				+ ((languages == null) ? 0 : languages.hashCode());
		result = prime * result
				+ ((loyaltyPartners == null) ? 0 : loyaltyPartners.hashCode());
		result = prime
				* result
				+ ((onlineTransferMethods == null) ? 0 : onlineTransferMethods
						.hashCode());
		result = prime * result
				+ ((orderSources == null) ? 0 : orderSources.hashCode());
		result = prime * result
				+ ((payMethods == null) ? 0 : payMethods.hashCode());
		result = prime
				* result
				+ ((serviceApiResources == null) ? 0 : serviceApiResources
						.hashCode());
		result = prime * result
				+ ((salesTax == null) ? 0 : salesTax.hashCode());
    // The boolean contributes one of two fixed constants, so two objects that differ only in this
    // flag get different hashes.
    if (pushNotifications) {
        result = prime * result + 251592446;
    } else {
      result = prime * result + 13421772;
    }
		return result;
	}

	/**
	 * Compares the same seventeen fields that hashCode uses, so equal objects always produce equal
	 * hashes. A null field equals only a null field, and non-null fields defer to their own
	 * equals.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so an instance of a subclass is never equal to an instance of this
		// class, even with identical field values.
		if (getClass() != obj.getClass())
			return false;
		final OrderingDetailsResponseContent other = (OrderingDetailsResponseContent) obj;
		if (addressCheck == null) {
			if (other.addressCheck != null) {
				return false;
			}
		} else if (!addressCheck.equals(other.addressCheck)) {
			return false;
		}
		if (clientStrategyExceptions == null) {
			if (other.clientStrategyExceptions != null) {
				return false;
			}
		} else if (!clientStrategyExceptions
				.equals(other.clientStrategyExceptions)) {
			return false;
		}
		if (countries == null) {
			if (other.countries != null) {
				return false;
			}
		} else if (!countries.equals(other.countries)) {
			return false;
		}
		if (creditCards == null) {
			if (other.creditCards != null) {
				return false;
			}
		} else if (!creditCards.equals(other.creditCards)) {
			return false;
		}
		if (currencies == null) {
			if (other.currencies != null) {
				return false;
			}
		} else if (!currencies.equals(other.currencies)) {
			return false;
		}
		if (discountTypes == null) {
			if (other.discountTypes != null) {
				return false;
			}
		} else if (!discountTypes.equals(other.discountTypes)) {
			return false;
		}
		  if (shipmentMethods == null) {
	      if (other.shipmentMethods != null) {
	          return false;
	      }
	    } else if (!shipmentMethods.equals(other.shipmentMethods)) {
	        return false;
	      }
	    if (doi == null) {
			if (other.doi != null) {
				return false;
			}
		} else if (!doi.equals(other.doi)) {
			return false;
		}
		if (groups == null) {
			if (other.groups != null) {
				return false;
			}
		} else if (!groups.equals(other.groups)) {
			return false;
		}
		if (languages == null) {
			if (other.languages != null) {
				return false;
			}
		} else if (!languages.equals(other.languages)) {
			return false;
		}
		if (loyaltyPartners == null) {
			if (other.loyaltyPartners != null) {
				return false;
			}
		} else if (!loyaltyPartners.equals(other.loyaltyPartners)) {
			return false;
		}
		if (onlineTransferMethods == null) {
			if (other.onlineTransferMethods != null) {
				return false;
			}
		} else if (!onlineTransferMethods.equals(other.onlineTransferMethods)) {
			return false;
		}
		if (orderSources == null) {
			if (other.orderSources != null) {
				return false;
			}
		} else if (!orderSources.equals(other.orderSources)) {
			return false;
		}
		if (payMethods == null) {
			if (other.payMethods != null) {
				return false;
			}
		} else if (!payMethods.equals(other.payMethods)) {
			return false;
		}
		if (serviceApiResources == null) {
			if (other.serviceApiResources != null) {
				return false;
			}
		} else if (!serviceApiResources.equals(other.serviceApiResources)) {
			return false;
		}
		if (salesTax == null) {
			if (other.salesTax != null) {
				return false;
			}
		} else if (!salesTax.equals(other.salesTax)) {
			return false;
		}
    // Checked last, and compared directly because a primitive has no null case.
    if (pushNotifications != other.pushNotifications) {
				return false;
		}
		return true;
	}
	
  /**
   * A weaker comparison than equals with the same identity, null and exact-class checks up front.
   * Two objects that differ in any other field can still pass here while failing equals and
   * hashing differently, so this result must not stand in for equals in hashed collections.
   */
  public boolean equalsInImportantAspects(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    final OrderingDetailsResponseContent other = (OrderingDetailsResponseContent) obj;
    // compare only groups and discount types
    if (groups == null) {
      if (other.groups != null) {
        return false;
      }
    } else if (!groups.equals(other.groups)) {
      return false;
    }
    if (discountTypes == null) {
      if (other.discountTypes != null) {
        return false;
      }
    } else if (!discountTypes.equals(other.discountTypes)) {
      return false;
    }
    return true;
  }

	
	/**
	 * Reads the primitive flag, so it returns false whenever no true value was ever stored.
	 */
	public boolean getPushNotifications() {
	    return pushNotifications;
	}
}
