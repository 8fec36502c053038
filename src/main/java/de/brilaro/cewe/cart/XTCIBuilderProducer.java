/*
 * Builds XTCI order declaration requests from a shopping cart. createOrderdeclarations validates
 * the cart properties, then createPositions loads each order's project, lets its producer write
 * output into a folder per project and groups the resulting positions by shipping group. Each
 * group becomes one request, filled from cart properties, payment data and coupons.
 * modifyPostDeclaration is later run on a single request: it applies each project's postprocessor,
 * drops request-level shipping data when a position carries its own shipping address, and
 * fillInPrice copies taxes, transfer and fees for that group from a remote calculation.
 */
package de.brilaro.cewe.cart;

import de.brilaro.cewe.cart.ProducerContext.FileType;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor.FulfillmentProgress;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor.VideoProducerProgress;
import de.brilaro.cewe.ordertxt.model.TxTObject;
import de.brilaro.cewe.ppm.checker.CheckerFactory;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.CouponCampaign;
import de.brilaro.cewe.xtci.model.Currency;
import de.brilaro.cewe.xtci.model.FormBasedPaymentInfo;
import de.brilaro.cewe.xtci.model.Group;
import de.brilaro.cewe.xtci.model.InputSource;
import de.brilaro.cewe.xtci.model.Location;
import de.brilaro.cewe.xtci.model.OrderDeclarationFamily;
import de.brilaro.cewe.xtci.model.OrderDeclarationPaymethodFee;
import de.brilaro.cewe.xtci.model.OrderDeclarationProvincialSalesTax;
import de.brilaro.cewe.xtci.model.OrderDeclarationRequest;
import de.brilaro.cewe.xtci.model.OrderDeclarationSalesTax;
import de.brilaro.cewe.xtci.model.OrderDeclarationShipmentFee;
import de.brilaro.cewe.xtci.model.OrderDeclarationShipmentMethod;
import de.brilaro.cewe.xtci.model.OrderDeclarationTransfer;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationRequest;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationResponseOrder;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.cewe.xtci.model.PayMethod;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.lang.RefInt;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.CostType;
import de.brilaro.shoppingcart.Coupon;
import de.brilaro.shoppingcart.Order;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.LoggerFactory;

/**
 * Holds the workspace used to load each order's project, the resources passed to producers and
 * converters, and the production settings shared by all orders of a cart.
 */
public class XTCIBuilderProducer
{
	/**
	 * Projects are loaded from here by the order's content id, both during production and again in
	 * modifyPostDeclaration.
	 */
	private CWWorkspace			mProjectWorkspace;
	private CWResources			mCWResources;
	/**
	 * Supplies the base folder, rendering hints and the shared production cache for every
	 * ProducerContext.
	 */
	private ProductionSettings	mSettings;


	public XTCIBuilderProducer(CWWorkspace projectWorkspace, CWResources cwResources, ProductionSettings settings)
	{
		super();
		mProjectWorkspace = projectWorkspace;
		mCWResources = cwResources;
		mSettings = settings;

	}

	/**
	 * Produces the cart and returns a map of groups with positions assigned to it
	 */
	private Map<String, List<OrderPosition>> createPositions(final Cart cart, final ProgressCallback<FulfillmentProgress> progress, CartOrderpartsCalculations calculations) throws Exception
	{
		// shipping group -> positions map
		Map<String, List<OrderPosition>> poPerGroup = new HashMap<String, List<OrderPosition>>();
		// Divisor for rescaling per-order progress; with no orders the loop never runs, so the
		// callback is never invoked and no division happens.
		int totalOrders = cart.getOrders().size();
		// A mutable holder is needed because the anonymous callback can only capture effectively
		// final locals; it counts finished orders and is advanced after each order.
		final RefInt currentOrder = new RefInt();
		// Wraps the caller's callback so that each order's own progress is mapped onto the whole
		// cart before being forwarded.
		ProgressCallback<FulfillmentProgress> orderProgress = new ProgressCallback<FulfillmentProgress>()
		{
			@Override
			public void notifyProgress(FulfillmentProgress progressObj)
			{
				if (!(progressObj instanceof VideoProducerProgress))
				{
					// Adds the number of finished orders and divides by the total, so each order
					// fills an equal slice; if per-order progress runs from 0 to 1, half of the
					// second of four orders reports (1 + 0.5) / 4 = 0.375.
					progressObj.setProgress((currentOrder.get() + progressObj.getProgress()) / totalOrders);
				}
				// Video progress objects skip the rescaling above but are still forwarded.
				progress.notifyProgress(progressObj);
			}

			@Override
			public boolean isInterrupted()
			{
				return progress.isInterrupted();
			}

			// Does nothing, so interrupting the wrapper has no effect; isInterrupted still reports
			// the outer callback's state.
			@Override
			public void interrupt()
			{

			}
		};

		// The same cache instance goes into the context of every order in the cart.
		Map<String, TxTObject> globalProductionCache = mSettings.getGlobalProductionCache();

		// produce
		List<XTCIProducer> cwProducers = new ArrayList<>();
		for (Order order : cart.getOrders())
		{
			CWProject<?> project = UtilCheck.unwrap(mProjectWorkspace.load(order.getContentId()));

			// Create Producer
			XTCIProducer cwProducer = project.createXTCIProducer();
			// Producers are kept so that every one of them can postprocess the grouped positions
			// after all orders are produced.
			cwProducers.add(cwProducer);

			// Produce
			File targetFolder = new File(mSettings.getBaseFolder(), project.getId());
			LoggerFactory.getLogger(getClass()).info("producing project " + project.getId() + " in " + targetFolder);
			// A folder that cannot be created aborts the whole cart; later orders are not
			// produced.
			if (!UtilFile.mkDirs(targetFolder))
			{
				throw new IOException("not able to create folder for production " + targetFolder);
			}
			// Every order gets its own target folder but the same hints, cache and wrapped
			// progress callback.
			ProducerContext context = new ProducerContext(mCWResources, globalProductionCache, project, targetFolder, mSettings.getHintOverscale(), mSettings.getHintFileType(), mSettings.getHintCompressionQuality(),
					orderProgress, mSettings.isProduceTextAsPDF());

			List<OrderPosition> productionResults = null;
			try
			{
				// The order's count is handed to the producer, which returns the positions for
				// this project.
				productionResults = cwProducer.produce(context, order.getCount());
			}
			catch (CheckerFactory.ProductionException e)
			{
				// Tags the exception with the project id before rethrowing, so the caller can tell
				// which project failed.
				e.setProjectId(project.getId());
				throw e;
			}

			for (OrderPosition position : productionResults)
			{
				int artIdObj = position.getArtId();
				// Article ids must be positive; one invalid position aborts production of the
				// entire cart.
				if (artIdObj <= 0)
				{
					throw new RuntimeException("got a produced position, which has an invalid ArticleId: " + artIdObj);
				}

				// Other fields:
				String shippingGroupOfContent = calculations.getShippingGroupOfContent(order.getContentId());
				// The originating order is attached to each position as its payload.
				position.setWdyOrderPayload(order);

				// Positions are bucketed by shipping group; the key is later parsed as an integer
				// in createOrderdeclarations, so it must be a numeric string.
				List<OrderPosition> orderPositionsOfGroup = poPerGroup.get(shippingGroupOfContent);
				if (orderPositionsOfGroup == null)
				{
					orderPositionsOfGroup = new ArrayList<>();
					poPerGroup.put(shippingGroupOfContent, orderPositionsOfGroup);
				}

				orderPositionsOfGroup.add(position);

			}
			// Advanced only after all positions of the order are grouped, so progress from the
			// next order is offset by one more slice.
			currentOrder.incrementAfter();
		}

		// Postprocess
		for (Entry<String, List<OrderPosition>> anEntry : poPerGroup.entrySet())
		{
			// Each group's list is passed through every producer in turn, each receiving the
			// previous producer's output; with two orders and two groups, each group's list goes
			// through both producers.
			for (XTCIProducer cwProducer : cwProducers)
			{
				List<OrderPosition> postProcess = cwProducer.postProcessPositions(anEntry.getValue());
				anEntry.setValue(postProcess);
			}
		}

		return poPerGroup;
	}

	/**
	 * Carries production hints and a cache for TxT objects; the cache is created per instance, so
	 * reusing one settings object for several carts would share the cache between them.
	 */
	public static class ProductionSettings
	{
		private final File										baseFolder;
		private final float										hintOverscale;
		private final FileType									hintFileType;
		private final int										hintCompressionQuality;
		private final boolean									produceTextAsPDF;
		/**
		 * A cache shared by the productions of all orders within a cart
		 */
		private final Map<String, TxTObject>					globalProductionCache;

		public ProductionSettings(File baseFolder, float hintOverscale, FileType hintFileType, int hintCompressionQuality, boolean produceTextAsPDF)
		{
			super();
			this.baseFolder = baseFolder;
			this.hintOverscale = hintOverscale;
			this.hintFileType = hintFileType;
			this.hintCompressionQuality = hintCompressionQuality;
			this.produceTextAsPDF = produceTextAsPDF;
			// Created empty here and filled only through the map returned by
			// getGlobalProductionCache.
			this.globalProductionCache = new HashMap<String, TxTObject>();
		}

		public boolean isProduceTextAsPDF()
		{
			return produceTextAsPDF;
		}

		public File getBaseFolder()
		{
			return baseFolder;
		}

		public float getHintOverscale()
		{
			return hintOverscale;
		}

		public FileType getHintFileType()
		{
			return hintFileType;
		}

		public int getHintCompressionQuality()
		{
			return hintCompressionQuality;
		}

		public Map<String, TxTObject> getGlobalProductionCache()
		{
			return globalProductionCache;
		}

	}

	/**
	 * Rejects a cart that lacks anything the declaration needs, throwing IllegalArgumentException
	 * for the first missing property.
	 */
	public static void checkCartPropertiesForDeclaration(Cart cart) throws IllegalArgumentException
	{
		CEWECartProperties prop = new CEWECartProperties(cart.getProperties());
		if (prop.getInputSource() == null)
		{
			throw new IllegalArgumentException("inputsource may not be null");
		}
		if (prop.getDeliveryType() == null)
		{
			throw new IllegalArgumentException("deliverytype may not be null");
		}
		if (prop.getCurrency() == null)
		{
			throw new IllegalArgumentException("currency may not be null");
		}
		if (prop.getPaymentMethod() == null)
		{
			throw new IllegalArgumentException("payment method must not be null");
		}
		// A location id is required only for point-of-sales delivery; mail order needs none.
		if (prop.getDeliveryType() == DeliveryType.POINT_OF_SALES)
		{
			if (prop.getPointOfSalesLocationId() == null)
			{
				throw new IllegalArgumentException("location must be given. If you don't need one, ensure that it is set to mail order");
			}
		}
		if (prop.getCurrency() == null)
		{
			throw new IllegalArgumentException("currency must be given");
		}
		// createOrderdeclarations wraps the billing address unconditionally, so it must be present
		// here.
		if (prop.getBillingAddress() == null)
		{
			throw new IllegalArgumentException("billing address must be given");
		}
	}

	/**
	 * Calculation needs only input source, delivery type and currency; payment method, location
	 * and billing address are not checked.
	 */
	public static void checkCartPropertiesForCalculation(Cart cart) throws IllegalArgumentException
	{
		CEWECartProperties prop = new CEWECartProperties(cart.getProperties());
		if (prop.getInputSource() == null)
		{
			throw new IllegalArgumentException("inputsource may not be null");
		}
		if (prop.getDeliveryType() == null)
		{
			throw new IllegalArgumentException("deliverytype may not be null");
		}
		if (prop.getCurrency() == null)
		{
			throw new IllegalArgumentException("currency may not be null");
		}
	}

	/**
	 * Produces all orders and returns one declaration request per shipping group, in HashMap
	 * iteration order of the groups.
	 */
	public List<OrderDeclarationRequest> createOrderdeclarations(Cart cart, ProgressCallback<FulfillmentProgress> progress,
			boolean checkForDuplicates, CartOrderpartsCalculations calculations, int totalQuantity)
			throws Exception
	{
		// Validation runs before production, so a missing property fails before any project output
		// is written.
		checkCartPropertiesForDeclaration(cart);
		List<OrderDeclarationRequest> result = new ArrayList<>();
		Map<String, List<OrderPosition>> createPositions = createPositions(cart, progress, calculations);
		CEWECartProperties cartProperties = new CEWECartProperties(cart.getProperties());
		// One-based counter of the group being built, used as the current part of a family.
		int part = 1;
		for (Entry<String, List<OrderPosition>> anEntry : createPositions.entrySet())
		{
			OrderDeclarationRequest orderDeclaration = new OrderDeclarationRequest();
			// A family block is added only when the cart splits into several shipping groups; with
			// three groups the requests become parts 1 to 3 of 3, though which group gets which
			// part follows HashMap order.
			if (createPositions.keySet().size() > 1)
			{
				// <orderdeclaration>
				OrderDeclarationFamily familyDeclaration = new OrderDeclarationFamily();
				familyDeclaration.setId("");
				familyDeclaration.setCurrentPart(part);
				familyDeclaration.setTotalParts(createPositions.size());
				familyDeclaration.setTotalProductsQuantity(totalQuantity);
				// The gross product sum of the whole cart is converted to int by a cast, so any
				// fractional part is truncated.
				familyDeclaration.setTotalProductsSum((int) calculations.getCost(CostType.PRODUCT_SUM).getGross().getValue());
				orderDeclaration.setFamily(familyDeclaration);
			}
			// <group>
			orderDeclaration.setGroup(new Group(Integer.parseInt(anEntry.getKey())));

			// <checkforduplicates>
			orderDeclaration.setCheckForDuplicates(checkForDuplicates);

			// <inputsource>
			orderDeclaration.setInputSource(new InputSource(cartProperties.getInputSource().getId()));

			// <currency>
			orderDeclaration.setCurrency(new Currency(cartProperties.getCurrency().getISOCode()));

			// <deliverytype>
			orderDeclaration.setDeliveryType(new de.brilaro.cewe.xtci.model.DeliveryType(cartProperties.getDeliveryType().getId()));
			// Applied to the group's list before it is attached; fillInPrice later matches
			// calculated positions to these by their pos value.
			XTCIBuilderConverter.enumeratePositions(anEntry.getValue());
			orderDeclaration.setOrderPositions(anEntry.getValue());

			orderDeclaration.setDeliveryType(new de.brilaro.cewe.xtci.model.DeliveryType(cartProperties.getDeliveryType().getId()));

			if (cartProperties.getPaymentMethod() != null)
			{
				orderDeclaration.setPayMethod(new PayMethod(cartProperties.getPaymentMethod().getId()));

				orderDeclaration.setFormBasedPayment(cartProperties.getPaymentMethod().isFormbased());
				if (cartProperties.getPaymentMethod().isFormbased())
				{
					FormBasedPaymentInfo fbpi = new FormBasedPaymentInfo();
					// A credit card payment without a card type fails here, after the projects
					// have already been produced.
					if (cartProperties.getPaymentMethod() == PaymentMethod.CREDIT_CARD)
					{
						if (cartProperties.getCreditCardType() == null)
						{
							throw new IllegalArgumentException(
									"paymethod is set to creditcard, thus you also have to specify the creditcard type");
						}
					}
					if (cartProperties.getPaymentMethod() == PaymentMethod.CREDIT_CARD)
					{
						fbpi.setCcBrand(cartProperties.getCreditCardType().getBrandId());
					}
					else
					{
						fbpi.setCcBrand(null);
					}

					if (cartProperties.getPaymentMethod() == PaymentMethod.ONLINE_TRANSFER)
					{
						fbpi.setOtfBrand(cartProperties.getOnlineTransferMethod().getBrandId());
					}
					else
					{
						fbpi.setOtfBrand(null);
					}

					// Both flags are sent as the strings "yes" and "no".
					fbpi.setForceServerSideURLCalculation("yes");
					fbpi.setTemplate("no");
					fbpi.setPaymethodId(cartProperties.getPaymentMethod().getId());
					orderDeclaration.setFormBasedPaymentInfo(fbpi);
				}
			}
			Location location = new Location();
			// Without a point-of-sales location the id 0 is sent.
			if (cartProperties.getPointOfSalesLocationId() != null)
			{
				location.setId(cartProperties.getPointOfSalesLocationId());
			}
			else
			{
				location.setId(0);
			}
			orderDeclaration.setLocation(location);
			// When no shipment method is set, standard delivery is declared, with no pickup point,
			// user id or phone.
			if (cartProperties.getShipmentMethod() != null)
			{
				OrderDeclarationShipmentMethod shipmentMethod = new OrderDeclarationShipmentMethod();
				shipmentMethod.setId(cartProperties.getShipmentMethod().getId());
				shipmentMethod.setPickupPointId(cartProperties.getShipmentMethodPickupPointId());
				shipmentMethod.setUserId(cartProperties.getShipmentMethodUserId());
				shipmentMethod.setMobilePhone(cartProperties.getShipmentMethodMobilePhone());
				orderDeclaration.setShipmentMethod(shipmentMethod);
			}
			else
			{
				OrderDeclarationShipmentMethod shipmentMethod = new OrderDeclarationShipmentMethod();
				shipmentMethod.setId(ShipmentMethod.STANDARD_DELIVERY.getId());
				orderDeclaration.setShipmentMethod(shipmentMethod);
			}

			orderDeclaration.setBillingAddress(new Address(cartProperties.getBillingAddress()));

			// Add shipping address when possible and logical
			addShippingAddressWhenPossible(cartProperties, orderDeclaration);

			// Last, assign to collection
			result.add(orderDeclaration);
			
			// Runs after the request is added to the result; as it is the same object, its changes
			// appear in the returned list.
			XTCIBuilderConverter.repairDeliveryType(mCWResources, orderDeclaration);
			
			// Coupons are looked up by the group id of this request; a null list leaves the coupon
			// campaign unset.
			List<Coupon> couponCodesForOrderGroupId = calculations.getCouponCodesForOrderGroupId(orderDeclaration.getGroup().getId());
			if(couponCodesForOrderGroupId != null)
			{
				List<CouponCampaign> couponCampaigns = new ArrayList<>();
				for(Coupon coupon : couponCodesForOrderGroupId)
				{
					CouponCampaign camp = new CouponCampaign();
					camp.setCode(coupon.getCode());
					couponCampaigns.add(camp);
					
				}
				orderDeclaration.setCouponCampaign(couponCampaigns);
			}
			part++;
		}
		return result;
	}

	/**
	 * A shipping address is declared only for mail order; for other delivery types it is dropped
	 * with a warning.
	 */
	private void addShippingAddressWhenPossible(CEWECartProperties cartProperties, OrderDeclarationRequest orderDeclaration)
	{
		if (cartProperties.getShippingAddress() != null)
		{
			if (cartProperties.getDeliveryType() == DeliveryType.MAIL_ORDER)
			{
				orderDeclaration.setShippingAddress(new Address(cartProperties.getShippingAddress()));
			}
			else
			{
				LoggerFactory.getLogger(getClass()).warn("deliverytype is set to {} and a shipping address is set => Shipping address "
						+ "is ignored.", cartProperties.getDeliveryType());
			}
		}
	}

	/**
	 * Collects all available XTCI postprocessors and calls {@link XTCIPostprocessor#modifyDeclaration(XTCIService, CWWorkspace, OrderDeclarationRequest)} on
	 * them
	 */
	public void modifyPostDeclaration(Cart cart, XTCIService upload, OrderDeclarationRequest request) throws Exception
	{
		// Call postprocessors
		for (Order ord : cart.getOrders())
		{
			// Each project is loaded again by content id, since this runs separately from
			// production.
			CWProject<?> project = UtilCheck.unwrap(mProjectWorkspace.load(ord.getContentId()));
			XTCIPostprocessor xtci = project.createXTCIPostprocessor();
			// A project that returns no postprocessor is skipped.
			if (xtci != null)
			{
				xtci.modifyDeclaration(upload, mProjectWorkspace, request);
			}
		}

		// Positions with their own shipping address replace the shipping data of the request
		boolean isShipping = false;
		// Stops at the first position that carries its own shipping address.
		for (OrderPosition position : request.getOrderPositions())
		{
			if (position.getShippingAddress() != null)
			{
				isShipping = true;
				break;
			}
		}

		if (isShipping)
		{
			// Request-level address and shipment method are cleared so only the per-position
			// shipping data remains.
			request.setShippingAddress(null);
			request.setShipmentMethod(null);
		}

		// Now fill in price
		fillInPrice(cart, upload, request);

	}

	/**
	 * Fills in the request's pricing from a remote calculation of the whole cart, using only the
	 * response order whose group id equals the request's group.
	 */
	private void fillInPrice(Cart cart, XTCIService upload, OrderDeclarationRequest request) throws Exception
	{
		// Builds the calculation request for the full cart; its discount types and transfer models
		// are copied onto the declaration.
		OrderFamilyCalculationRequest orderFamilyCalculationRequest = new XTCIBuilderConverter(mProjectWorkspace, mCWResources).createOrdercalculations(cart, null);
		// take over discount types and transfer models of the calculation request
		request.setDiscountTypes(orderFamilyCalculationRequest.getDiscountTypes());
		request.setTransferModels(orderFamilyCalculationRequest.getTransferModels());

		for (OrderFamilyCalculationResponseOrder order : upload.calculateOrder(orderFamilyCalculationRequest).getContent().getOrders())
		{
			// Response orders for other shipping groups are ignored.
			if (order.getGroupId().getValue() != request.getGroup().getId())
			{
				continue;
			}
			// Process DiscountTypes
			for (int i = 0; i < order.getOrderpositions().size(); i++)
			{
				OrderPosition position = order.getOrderpositions().get(i);
				// Matches each calculated position to the declared position with the same pos
				// number; every match has its price and discount cleared.
				int posNum = position.getPos();
				for (OrderPosition foundPosition : request.getOrderPositions())
				{
					if (foundPosition.getPos() == posNum)
					{
						// For discount type "W" the quantity is replaced by the photo count plus
						// all part quantities; 20 photos with parts of 2 and 3 give a quantity of
						// 25.
						if (position.getDiscountType() != null && position.getDiscountType().equals("W"))
						{
							// Quantity becomes the number of photos plus all part quantities
							foundPosition.setDiscountType(null);
							foundPosition.setDiscountLevel(null);
							int photos = position.getNumberOfPhotos();

							// append parts
							if (position.getParts() != null && position.getParts().getParts() != null)
							{
								for (OrderPositionPart part : position.getParts().getParts())
								{
									photos += part.getQuantity();
								}
							}

							foundPosition.setPrice(null);
							foundPosition.setQuantity(photos);

						}
						else
						{
							// For any other discount type only price and discount are cleared; the
							// declared quantity stays.
							foundPosition.setPrice(null);
							foundPosition.setDiscountType(null);
							foundPosition.setDiscountLevel(null);
						}
					}
				}
			}

			// Set taxes, transfer and fees of the matching group
			if (order.getGroupId().getValue() == request.getGroup().getId())
			{
				// match
				if (order.getSalesTax() != null)
				{
					// Sales taxes are set only when the calculation returns them; otherwise the
					// request keeps whatever it had.
					request.setSalesTax(OrderDeclarationSalesTax.createFromPrice(order.getSalesTax().getValue()));
				}

				if (order.getProvincialSalesTax() != null)
				{
					request.setProvincialSalesTax(OrderDeclarationProvincialSalesTax.createFromPrice(order.getProvincialSalesTax().getValue()));
				}

				// Transfer is taken over without a null check, unlike the taxes and fees around
				// it.
				request.setTransfer(OrderDeclarationTransfer.create(order.getTransfer()));

				if (order.getShipmentMethodFee() != null)
				{
					// Shipment and payment method fees are copied only when present in the
					// response.
					request.setShipmentMethodFee(OrderDeclarationShipmentFee.create(order.getShipmentMethodFee()));
				}

				if (order.getPaymethodFee() != null)
				{
					request.setPayMethodFee(OrderDeclarationPaymethodFee.create(order.getPaymethodFee()));
				}
			}
		}
	}
}
