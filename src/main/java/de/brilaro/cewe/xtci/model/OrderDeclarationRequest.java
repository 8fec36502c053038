/*
 * A reflection-mapped, serializable model of an order declaration request whose fields become
 * attributes or child elements of the XML element "orderdeclaration_request". It carries the
 * order's addresses, positions, payment, fees, taxes, coupons and flags. The copy constructor
 * gives a copy its own lists for coupons, transfer models and discount types, but shares every
 * other object, including the order-position list. Besides accessors, it offers two hashes:
 * hashCode over nearly all own fields, and a narrower coupon-validation hash. It also has helpers
 * that sum declared upload bytes, drop coupons without a code and check position prices.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.core.lang.Copyable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Child elements use order values 2 through 22, each exactly once, while title,
 * form_based_payment, check_for_duplicates and photopack_enabled are attributes without an order.
 */
@Root(name = "orderdeclaration_request")
public class OrderDeclarationRequest extends ClientSessionRequest implements Serializable, Copyable<OrderDeclarationRequest> {

	@Element(name = "billing_address", order = 12)
	protected Address billingAddress;
	@ElementList(entry = "coupon_campaign", order = 19)
	protected List<CouponCampaign> couponCampaign;
	@Element(name = "currency", order = 11)
	protected Currency currency;
	@Element(name = "debit_info", order = 21)
	protected DebitInfo debitInfo;
	@Element(name = "delivery_type", order = 7)
	protected DeliveryType deliveryType;
	@Attribute(name = "form_based_payment")
	protected Boolean formBasedPayment;
	@Element(name = "form_based_payment_info", order = 22)
	protected FormBasedPaymentInfo formBasedPaymentInfo;
	@Element(name = "group", order = 5)
	protected Group group;
	@Element(name = "input_source", order = 6)
	protected InputSource inputSource;
	@Element(name = "location", order = 9)
	protected Location location;
	/**
	 * hasValidPrices and getHashDataForCouponValidation handle a null list, but
	 * getDeclaredBytesToUpload requires it to be non-null.
	 */
	@ElementList(entry = "orderposition", order = 20)
	protected List<OrderPosition> orderPositions;
	@Element(name = "pay_method", order = 8)
	protected PayMethod payMethod;
	@Element(name = "shipping_address", order = 13)
	protected Address shippingAddress;
	@Attribute(name = "title")
	protected String title;
	@Element(name = "transfer", order = 14)
	protected OrderDeclarationTransfer transfer;
	@Element(name = "paymethod_fee", order = 15)
	protected OrderDeclarationPaymethodFee payMethodFee;
	@Element(name = "shipment_method_fee", order = 16)
	protected OrderDeclarationShipmentFee shipmentMethodFee;

	@Element(name = "shipment_method", order = 10)
	protected OrderDeclarationShipmentMethod shipmentMethod;

	@Attribute(name = "check_for_duplicates")
	protected Boolean checkForDuplicates;

	@Element(name = "sales_tax", order = 17)
	protected OrderDeclarationSalesTax salesTax;

	@Element(name = "provincial_sales_tax", order = 18)
	protected OrderDeclarationProvincialSalesTax provincialSalesTax;

	@Element(name = "family", order = 2)
	protected OrderDeclarationFamily family;

	/**
	 * Primitive, so it is never null and a new request starts at 1; hashCode scales it by a fixed
	 * factor instead of a null check.
	 */
	@Attribute(name = "photopack_enabled")
	private int photopackEnabled = 1;

	@ElementList(entry = "transfer_model", order = 3)
	private List<InnerElementInt> transferModels;
	@ElementList(entry = "discount_type", order = 4)
	private List<InnerElementString> discountTypes;

	public OrderDeclarationRequest() {
	}

	/**
	 * Copies field by field: coupon campaigns, transfer models and discount types get new
	 * ArrayLists holding the same elements, while orderPositions and all other objects are shared
	 * with the source. Inherited fields are copied by the parent constructor.
	 */
	public OrderDeclarationRequest(OrderDeclarationRequest request) {
		super(request);

		this.billingAddress = request.billingAddress;
		// A separate list lets removeHiddenCoupons on the copy leave the source's coupon list
		// untouched.
		this.couponCampaign = request.couponCampaign != null ? new ArrayList<>(request.couponCampaign) : null;
		this.currency = request.currency;
		this.debitInfo = request.debitInfo;
		this.deliveryType = request.deliveryType;
		this.formBasedPayment = request.formBasedPayment;
		this.formBasedPaymentInfo = request.formBasedPaymentInfo;
		this.group = request.group;
		this.inputSource = request.inputSource;
		this.location = request.location;
		// The list itself is shared, so adding or removing positions on either request changes
		// both.
		this.orderPositions = request.orderPositions;
		this.payMethod = request.payMethod;
		this.shippingAddress = request.shippingAddress;
		this.title = request.title;
		this.transfer = request.transfer;

		this.payMethodFee = request.payMethodFee;
		this.shipmentMethodFee = request.shipmentMethodFee;

		this.shipmentMethod = request.shipmentMethod;

		this.checkForDuplicates = request.checkForDuplicates;
		this.salesTax = request.salesTax;
		this.provincialSalesTax = request.provincialSalesTax;

		this.family = request.family;

		this.photopackEnabled = request.photopackEnabled;

		// When the source list is null, the field keeps its default null.
		if (request.transferModels != null) {
			this.transferModels = new ArrayList<>(request.transferModels);
		}
		if (request.discountTypes != null) {
			this.discountTypes = new ArrayList<>(request.discountTypes);
		}

	}

	public List<InnerElementInt> getTransferModels() {
		return transferModels;
	}

	public void setTransferModels(List<InnerElementInt> transferModels) {
		this.transferModels = transferModels;
	}

	public List<InnerElementString> getDiscountTypes() {
		return discountTypes;
	}

	public void setDiscountTypes(List<InnerElementString> discountTypes) {
		this.discountTypes = discountTypes;
	}

	public List<CouponCampaign> getCouponCampaign() {
		return couponCampaign;
	}

	public void setCouponCampaign(List<CouponCampaign> couponCampaign) {
		this.couponCampaign = couponCampaign;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Boolean isFormBasedPayment() {
		return formBasedPayment;
	}

	public void setFormBasedPayment(Boolean formBasedPayment) {
		this.formBasedPayment = formBasedPayment;
	}

	public OrderDeclarationShipmentMethod getShipmentMethod() {
		return shipmentMethod;
	}

	public void setShipmentMethod(OrderDeclarationShipmentMethod shipmentMethod) {
		this.shipmentMethod = shipmentMethod;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public InputSource getInputSource() {
		return inputSource;
	}

	public void setInputSource(InputSource inputSource) {
		this.inputSource = inputSource;
	}

	public DeliveryType getDeliveryType() {
		return deliveryType;
	}

	public void setDeliveryType(DeliveryType deliveryType) {
		this.deliveryType = deliveryType;
	}

	public PayMethod getPayMethod() {
		return payMethod;
	}

	public void setPayMethod(PayMethod payMethod) {
		this.payMethod = payMethod;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public OrderDeclarationTransfer getTransfer() {
		return transfer;
	}

	public void setTransfer(OrderDeclarationTransfer transfer) {
		this.transfer = transfer;
	}

	public List<OrderPosition> getOrderPositions() {
		return orderPositions;
	}

	public void setOrderPositions(List<OrderPosition> orderPositions) {
		this.orderPositions = orderPositions;
	}

	/**
	 * @return a {@link FormBasedPaymentInfo} instance or null.
	 */
	public FormBasedPaymentInfo getFormBasedPaymentInfo() {
		return formBasedPaymentInfo;
	}

	/**
	 * @param formBasedPaymentInfo is a {@link FormBasedPaymentInfo} instance or null.
	 */
	public void setFormBasedPaymentInfo(FormBasedPaymentInfo formBasedPaymentInfo) {
		this.formBasedPaymentInfo = formBasedPaymentInfo;
	}

	public Address getBillingAddress() {
		return billingAddress;
	}

	public void setBillingAddress(Address billingAddress) {
		this.billingAddress = billingAddress;
	}

	public Address getShippingAddress() {
		return shippingAddress;
	}

	public void setShippingAddress(Address shippingAddress) {
		this.shippingAddress = shippingAddress;
	}

	public DebitInfo getDebitInfo() {
		return debitInfo;
	}

	/**
	 * @param debitInfo a {@link DebitInfo} instance.
	 */
	public void setDebitInfo(DebitInfo debitInfo) {
		this.debitInfo = debitInfo;
	}

	/**
	 * Adds up the file size of every part of every position, skipping parts with no size. Each
	 * part adds its intValue() into a long sum. For example, parts of sizes 1000, null and 2500
	 * give 3500. It needs non-null positions and a non-null parts holder on each position.
	 */
	public long getDeclaredBytesToUpload() {
		long sum = 0;
		for (OrderPosition position : orderPositions) {
			for (OrderPositionPart part : position.getParts().getParts()) {
				if (part.getFilesize() != null) {
					sum += part.getFilesize().intValue();
				}
			}
		}

		return sum;
	}

	public OrderDeclarationPaymethodFee getPayMethodFee() {
		return payMethodFee;
	}

	public void setPayMethodFee(OrderDeclarationPaymethodFee payMethodFee) {
		this.payMethodFee = payMethodFee;
	}

	public OrderDeclarationShipmentFee getShipmentMethodFee() {
		return shipmentMethodFee;
	}

	public void setShipmentMethodFee(OrderDeclarationShipmentFee shipmentMethodFee) {
		this.shipmentMethodFee = shipmentMethodFee;
	}

	public Boolean getCheckForDuplicates() {
		return checkForDuplicates;
	}

	public void setCheckForDuplicates(Boolean checkForDuplicates) {
		this.checkForDuplicates = checkForDuplicates;
	}

	public OrderDeclarationSalesTax getSalesTax() {
		return salesTax;
	}

	public void setSalesTax(OrderDeclarationSalesTax salesTax) {
		this.salesTax = salesTax;
	}

	public OrderDeclarationProvincialSalesTax getProvincialSalesTax() {
		return provincialSalesTax;
	}

	public void setProvincialSalesTax(OrderDeclarationProvincialSalesTax provincialSalesTax) {
		this.provincialSalesTax = provincialSalesTax;
	}

	public int getPhotopackEnabled() {
		return photopackEnabled;
	}

	public void setPhotopackEnabled(int photopackEnabled) {
		this.photopackEnabled = photopackEnabled;
	}

	public OrderDeclarationFamily getFamily() {
		return family;
	}

	public void setFamily(OrderDeclarationFamily family) {
		this.family = family;
	}

	/**
	 * Starts from 1, not from super.hashCode(), so inherited fields do not affect the result. Each
	 * field in turn is folded in as result = 31 * result + fieldHash, with null counting as 0. The
	 * last three fields instead use fixed constants for null or as a multiplier. The list fields
	 * hash by content and order.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + ((formBasedPayment == null) ? 0 : formBasedPayment.hashCode());
		result = prime * result + ((checkForDuplicates == null) ? 0 : checkForDuplicates.hashCode());
		result = prime * result + ((group == null) ? 0 : group.hashCode());
		result = prime * result + ((inputSource == null) ? 0 : inputSource.hashCode());
		result = prime * result + ((deliveryType == null) ? 0 : deliveryType.hashCode());
		result = prime * result + ((payMethod == null) ? 0 : payMethod.hashCode());
		result = prime * result + ((location == null) ? 0 : location.hashCode());
		result = prime * result + ((shipmentMethod == null) ? 0 : shipmentMethod.hashCode());
		result = prime * result + ((currency == null) ? 0 : currency.hashCode());
		result = prime * result + ((billingAddress == null) ? 0 : billingAddress.hashCode());
		result = prime * result + ((shippingAddress == null) ? 0 : shippingAddress.hashCode());
		result = prime * result + ((transfer == null) ? 0 : transfer.hashCode());
		result = prime * result + ((payMethodFee == null) ? 0 : payMethodFee.hashCode());
		result = prime * result + ((shipmentMethodFee == null) ? 0 : shipmentMethodFee.hashCode());
		result = prime * result + ((couponCampaign == null) ? 0 : couponCampaign.hashCode());
		result = prime * result + ((orderPositions == null) ? 0 : orderPositions.hashCode());
		result = prime * result + ((debitInfo == null) ? 0 : debitInfo.hashCode());
		result = prime * result + ((formBasedPaymentInfo == null) ? 0 : formBasedPaymentInfo.hashCode());
		result = prime * result + ((salesTax == null) ? 0 : salesTax.hashCode());
		result = prime * result + ((provincialSalesTax == null) ? 0 : provincialSalesTax.hashCode());
		result = prime * result + ((family == null) ? 0 : family.hashCode());
		// For example, with photopackEnabled 1 this step adds 8549219 after multiplying the
		// running result by 31.
		result = prime * result + 8549219 * photopackEnabled;
		// A null list contributes 135672347 rather than 0, and an empty list contributes 1, so the
		// two cases hash differently.
		result = prime * result + ((transferModels == null) ? 135672347 : transferModels.hashCode());
		result = prime * result + ((discountTypes == null) ? 8533839 : discountTypes.hashCode());
		return result;
	}

	/**
	 * Return the hash value depending on the given fields.
	 * @return the hash value depending on the given fields.
	 */
	public int getHashDataForCouponValidation() {
		int ret = 1;
		LoggerFactory.getLogger(getClass().getSimpleName()).info("CouponValidation: "+ ret);
		ret = 31 * ret + (title == null ? 0 : title.hashCode());
		LoggerFactory.getLogger(getClass().getSimpleName()).info("CouponValidation: "+ ret+ " "+title);
		ret = 31 * ret + (group == null ? 0 : group.hashCode());
		LoggerFactory.getLogger(getClass().getSimpleName()).info("CouponValidation: "+ ret+ " "+group);
		ret = 31 * ret + (inputSource == null ? 0 : inputSource.hashCode());
		LoggerFactory.getLogger(getClass().getSimpleName()).info("CouponValidation: "+ ret+ " "+inputSource);
		ret = 31 * ret + (deliveryType == null ? 0 : deliveryType.hashCode());
		LoggerFactory.getLogger(getClass().getSimpleName()).info("CouponValidation: "+ ret+ " "+deliveryType);
		ret = 31 * ret + (payMethod == null ? 0 : payMethod.hashCode());
		LoggerFactory.getLogger(getClass().getSimpleName()).info("CouponValidation: "+ ret+ " "+payMethod);
		ret = 31 * ret + (location == null ? 0 : location.hashCode());
		LoggerFactory.getLogger(getClass().getSimpleName()).info("CouponValidation: "+ ret+ " "+location);
		ret = 31 * ret + (shipmentMethod == null ? 0 : shipmentMethod.hashCode());
		LoggerFactory.getLogger(getClass().getSimpleName()).info("CouponValidation: "+ ret+ " "+shipmentMethod);
		ret = 31 * ret + (currency == null ? 0 : currency.hashCode());
		LoggerFactory.getLogger(getClass().getSimpleName()).info("CouponValidation: "+ ret+ " "+currency);
		ret = 31 * ret + (billingAddress == null ? 0 : billingAddress.hashCode());
		LoggerFactory.getLogger(getClass().getSimpleName()).info("CouponValidation: "+ ret+ " "+billingAddress);
		ret = 31 * ret + (shippingAddress == null ? 0 : shippingAddress.hashCode());
		LoggerFactory.getLogger(getClass().getSimpleName()).info("CouponValidation: "+ ret+ " "+shippingAddress);

		// A null or empty position list leaves the value as it stood after the shipping address.
		if (orderPositions != null) {
			for (OrderPosition p : orderPositions) {
				ret = 31 * ret + (p.getHashDataForCouponValidation());
				LoggerFactory.getLogger(getClass().getSimpleName()).info("CouponValidation: "+ ret);
			}
		}
		return ret;
	}


	/**
	 * Subclasses override this so that a copy keeps its runtime type.
	 */
	@Override
	public OrderDeclarationRequest copy() {
		return new OrderDeclarationRequest(this);
	}

	/**
	 * Removes, in place, every campaign whose code is null or only whitespace. It walks backwards
	 * so that removing index i does not shift an unvisited element into that slot. For example,
	 * codes ["A", " ", null] leave ["A"]. It needs non-null list elements, and it changes whatever
	 * list was handed to setCouponCampaign.
	 */
	public void removeHiddenCoupons() {
		if (couponCampaign != null) {
			for (int i = couponCampaign.size() - 1; i >= 0; i--) {
				CouponCampaign campaign = couponCampaign.get(i);
				if (campaign.getCode() == null || campaign.getCode().trim().isEmpty()) {
					couponCampaign.remove(i);
				}
			}

			// An emptied list becomes null, so hashCode then counts it as 0, the same as a request
			// with no coupons, rather than as an empty list's 1.
			if (couponCampaign.isEmpty()) {
				couponCampaign = null;
			}
		}
	}

	/**
	 * Returns false when there are no positions at all, or when any position's price is null or
	 * its intValue() is below zero. An empty position list passes.
	 */
	public boolean hasValidPrices(){
		if (orderPositions==null){
			return false;
		}
		for (OrderPosition p : orderPositions){
			if (p.getPrice()==null||p.getPrice().intValue()<0){
				return false;
			}
		}
		return true;
	}

	/**
	 * Validity currently means only that the prices pass hasValidPrices.
	 */
	public boolean isValid(){
		return hasValidPrices();
	}
}
