/*
 * Mutable holder for one photopack article: its id and name, the shipping group it belongs to, two
 * unit counts and the money saved. The constructor is the only place that fixes the currency, by
 * setting the saved money to zero in it. setSavedMoney can later replace that value with any
 * Money.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;

public class ModelPhotopack {

	private int mArtId, mAmountBeforeOrdering, mUsedUnitsOfPhotopack;
	/**
	 * The shipping group starts as an empty string, not null. The article name starts as null.
	 */
	private String mArtName, mShippingGroup = "";
	private Money mSavedMoney;

	/**
	 * A new photopack reports zero saved money in the given currency until setSavedMoney is
	 * called.
	 */
	public ModelPhotopack(CurrencyCode currencyCode) {
		mSavedMoney = Money.moneyOf(currencyCode, 0L);
	}

	public String getArtName() {
		return mArtName;
	}

	public void setArtName(String name) {
		this.mArtName = name;
	}

	public int getAmountBeforeOrdering() {
		return mAmountBeforeOrdering;
	}

	public void setAmountBeforeOrdering(int amount) {
		this.mAmountBeforeOrdering = amount;
	}

	public int getUsedUnitsOfPhotopack() {
		return mUsedUnitsOfPhotopack;
	}

	public void setUsedUnitsOfPhotopack(int units) {
		this.mUsedUnitsOfPhotopack = units;
	}

	public int getArtId() {
		return mArtId;
	}

	public void setArtId(int artId) {
		this.mArtId = artId;
	}

	public Money getSavedMoney() {
		return mSavedMoney;
	}

	public void setSavedMoney(Money savedMoney) {
		this.mSavedMoney = savedMoney;
	}

	public String getShippingGroup() {
		return mShippingGroup;
	}

	public void setShippingGroup(String shippingGroup) {
		this.mShippingGroup = shippingGroup;
	}
}
