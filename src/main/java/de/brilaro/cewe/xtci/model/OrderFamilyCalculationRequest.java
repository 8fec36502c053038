/*
 * Extends the order declaration request, mapped to the element "orderfamilycalculation_request",
 * with full_check and shipping_times_enabled attributes. Its copy constructor chains to the
 * parent's, and copy() keeps the subclass type. Its hashCode extends the parent's hash with the
 * two new fields.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name="orderfamilycalculation_request")
public class OrderFamilyCalculationRequest extends OrderDeclarationRequest {
	@Attribute(name = "full_check")
	private Boolean fullCheck;

	@Attribute(name = "shipping_times_enabled")
	private int shippingTimesEnabled = 1;


	public OrderFamilyCalculationRequest() {
	}

	public OrderFamilyCalculationRequest(OrderFamilyCalculationRequest request) {
		super(request);
		this.fullCheck = request.fullCheck;
		this.shippingTimesEnabled = request.shippingTimesEnabled;
	}

	public int getShippingTimesEnabled() {
		return shippingTimesEnabled;
	}

	public void setShippingTimesEnabled(int shippingTimesEnabled) {
		this.shippingTimesEnabled = shippingTimesEnabled;
	}

	public Boolean getFullCheck() {
		return fullCheck;
	}

	public void setFullCheck(Boolean fullCheck) {
		this.fullCheck = fullCheck;
	}

	@Override
	public OrderFamilyCalculationRequest copy() {
		return new OrderFamilyCalculationRequest(this);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// A null or false fullCheck gives 65535 and true gives 4883, so null and false hash the
		// same.
		result = prime * result + ((fullCheck == null || !fullCheck) ? 65535 : 4883);
		// With the default value of 1, this adds 136793594 after multiplying by 31.
		result = prime * result + shippingTimesEnabled * 136793594;
		return result;
	}
}
