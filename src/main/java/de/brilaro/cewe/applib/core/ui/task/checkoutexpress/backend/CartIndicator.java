package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

/**
 * Why a cart choice is not available (found when the cart is checked).
 */
public enum CartIndicator {
	/** the user must log in first */
	NOT_LOGGED_IN,
	/** an article of the cart can't be sent by mail */
	DLVY_MAIL_NA_DUE_TO_ARTICLE,
	/** an article of the cart can't be picked up at a store */
	DLVY_POS_NA_DUE_TO_ARTICLE,
	/** invoice payment isn't possible with directly sent articles (postcards) */
	PYMT_BILL_NA_DUE_TO_DIRECTARTICLE,
	/** no shipping address with directly sent articles */
	SHPADR_NA_DUE_TO_DIRECTARTICLE,
	/** no shipping address when picking up at a store */
	SHPADR_NA_DUE_TO_DELIVERYPOS
}
