/*
 * Lists the four ways of ordering at home: transfer by cable or internet, combined with paying in
 * store or over the internet. Each constant names its two categories and decides support from the
 * order sources the XTCI service reports. A source counts only when its input source matches and
 * its delivery type is 2. The pay-in-store variants then need the store payment method, while the
 * internet-payment variants need any other method. Every support check fetches the ordering
 * details again, and service exceptions propagate to the caller.
 */
package de.brilaro.cewe.applib.print.model;

import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.model.OrderSource;
import de.brilaro.core.collections.Collections;

import java.util.Arrays;
import java.util.List;

public enum OrderAtHomeVariant {
	/**
	 * The constant names are split on the underscore: the transfer part and the payment part each
	 * map to one Category.
	 */
	TransferByCable_PayInStore {
		@Override
		List<Category> getCategories() {
			return Arrays.asList(Category.TransferByCable, Category.PayInStore);
		}

		@Override
		public boolean isSupported(XTCIService xtciService) throws XTCIException, XTCIServiceException {
			return Collections.any(getOrderSources(xtciService),
					orderSource -> {
						if (orderSource.getInputSource() == 4 // cable transfer
								&& orderSource.getDeliveryType() == 2) { // at home
							return Collections.any(orderSource.getPermittedPayMethods(),
									payMethod -> payMethod.getId() == PaymentMethod.PAYMENT_AT_STORE.getId());
						}
						return false;
					});
		}
	},
	TransferByCable_PayPerInternet {
		@Override
		List<Category> getCategories() {
			return Arrays.asList(Category.TransferByCable, Category.PayPerInternet);
		}

		@Override
		public boolean isSupported(XTCIService xtciService) throws XTCIException, XTCIServiceException {
			return Collections.any(getOrderSources(xtciService),
					orderSource -> {
						if (orderSource.getInputSource() == 4 // cable transfer
								&& orderSource.getDeliveryType() == 2) { // at home
							// Any method other than payment at store qualifies. A source that
							// permits both kinds therefore supports this variant and
							// TransferByCable_PayInStore at once.
							return Collections.any(orderSource.getPermittedPayMethods(),
									payMethod -> payMethod.getId() != PaymentMethod.PAYMENT_AT_STORE.getId());
						}
						return false;
					});
		}
	},
	TransferByInternet_PayInStore {
		@Override
		List<Category> getCategories() {
			return Arrays.asList(Category.TransferByInternet, Category.PayInStore);
		}

		@Override
		public boolean isSupported(XTCIService xtciService) throws XTCIException, XTCIServiceException {
			return Collections.any(getOrderSources(xtciService),
					orderSource -> {
						if (orderSource.getInputSource() == 0 // internet transfer
								&& orderSource.getDeliveryType() == 2) { // at home
							return Collections.any(orderSource.getPermittedPayMethods(),
									payMethod -> payMethod.getId() == PaymentMethod.PAYMENT_AT_STORE.getId());
						}
						return false;
					});
		}
	},
	TransferByInternet_PayPerInternet {
		@Override
		List<Category> getCategories() {
			return Arrays.asList(Category.TransferByInternet, Category.PayPerInternet);
		}

		@Override
		public boolean isSupported(XTCIService xtciService) throws XTCIException, XTCIServiceException {
			return Collections.any(getOrderSources(xtciService),
					orderSource -> {
						if (orderSource.getInputSource() == 0 // internet transfer
								&& orderSource.getDeliveryType() == 2) { // at home
							return Collections.any(orderSource.getPermittedPayMethods(),
									payMethod -> payMethod.getId() != PaymentMethod.PAYMENT_AT_STORE.getId());
						}
						return false;
					});
		}
	};

	/**
	 * Each constant returns exactly two categories: one transfer category and one payment
	 * category.
	 */
	abstract List<Category> getCategories();

	public boolean isPayInStore() {
		return getCategories().contains(Category.PayInStore);
	}

	public boolean isPayPerInternet() {
		return getCategories().contains(Category.PayPerInternet);
	}

	public boolean isTransferByCable() {
		return getCategories().contains(Category.TransferByCable);
	}

	public boolean isTransferByInternet() {
		return getCategories().contains(Category.TransferByInternet);
	}

	public abstract boolean isSupported(XTCIService xtciService) throws XTCIException, XTCIServiceException;

	/**
	 * Asks the service each time it is called, so results are not cached between variants or
	 * calls.
	 */
	List<OrderSource> getOrderSources(XTCIService xtciService) throws XTCIException, XTCIServiceException {
		return xtciService.getOrderingDetails().getContent().getOrderSources().getOrderSources();
	}

	/**
	 * The category test runs first, so isSupported, and with it the service call, runs only for
	 * variants containing the category. For PayInStore, only the two pay-in-store variants are
	 * queried. The method returns false when none of them is supported.
	 */
	public static boolean hasSupportedCategory(XTCIService xtciService, Category category) throws XTCIException, XTCIServiceException {
		for (OrderAtHomeVariant orderAtHomeVariant : OrderAtHomeVariant.values()) {
			if (orderAtHomeVariant.getCategories().contains(category) && orderAtHomeVariant.isSupported(xtciService))
				return true;
		}
		return false;
	}

	public enum Category {
		TransferByCable,
		TransferByInternet,
		PayInStore,
		PayPerInternet
	}
}
