/*
 * Immutable pair of login name and partner name for the checkout overview; getValue and
 * getLoginName return the same string.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview;

/**
 * Who is logged in: the login (mail) and the name of the account's partner.
 */
public class ModelLogin {
	private final String loginName;
	private final String partnerName;

	public ModelLogin(String loginName, String partnerName) {
		this.loginName = loginName;
		this.partnerName = partnerName;
	}

	public String getLoginName() {
		return loginName;
	}

	public String getPartnerName() {
		return partnerName;
	}

	/**
	 * @return the login shown in the overview
	 */
	public String getValue() {
		return loginName;
	}
}
