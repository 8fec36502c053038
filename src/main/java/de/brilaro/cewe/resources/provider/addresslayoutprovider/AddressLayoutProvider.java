package de.brilaro.cewe.resources.provider.addresslayoutprovider;

import de.brilaro.cewe.resources.address_layouts.xml.CountryStates;
import de.brilaro.cewe.resources.address_layouts.xml.Field;
import de.brilaro.cewe.resources.address_layouts.xml.Layout;
import de.brilaro.cewe.xtci.XTCIService;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import std.annotations.NotInMain;

/**
 * Address layout provider.
 */
public interface AddressLayoutProvider {
	
	/**
	 * Enums for possible formatter types.
	 */
	enum LayoutType {
		/**
		 * Each third argument is the 1-based position of the counterpart in values(), so
		 * reordering or inserting constants breaks the pairing; 0 means no counterpart.
		 */
		LOGIN("login", true, 0),
		REGISTRATION("registration", true, 0),
		/**
		 * Points at 4, BILLING_COMPANY, which points back at 3, this constant.
		 */
		BILLING_PRIVATE("billingPrivate", true, 4),
		BILLING_COMPANY("billingCompany", false, 3),
		POSTCARD("postcard", true, 0),
		/**
		 * Points at 7, SHIPPING_COMPANY, which points back at 6; the POS pair likewise uses 9 and
		 * 8.
		 */
		SHIPPING_PRIVATE("shippingPrivate", true, 7),
		SHIPPING_COMPANY("shippingCompany", false, 6),
		POS_PRIVATE("posPrivate", true, 9 ),
		POS_COMPANY("posCompany" ,false, 8);
		
		String layoutId;
		boolean isPrivate;
		// 1-based index of the counterpart variant in values(), 0 if there is none
		int companyOrPrivateVariant;
		
		LayoutType(String layoutId, boolean isPrivate, @Nullable int companyOrPrivateVariant) {
			this.layoutId = layoutId;
			this.isPrivate = isPrivate;
			this.companyOrPrivateVariant = companyOrPrivateVariant;
		}
		
		/**
		 * False for LOGIN, REGISTRATION and POSTCARD, whose index is 0.
		 */
		public boolean hasPrivateOrCompanyVariant(){
			return companyOrPrivateVariant != 0;
		}
		
		public boolean isPrivateVariant(){
			return isPrivate;
		}
		
		/**
		 * Returns this when already private or when there is no counterpart, so the result is
		 * never null.
		 */
		public LayoutType getPrivateVariant(){
			if (isPrivate) {
				return this;
			} else {
				if (companyOrPrivateVariant == 0) {
					return this;
				} else {
					// Subtracting 1 turns the 1-based index into an array position, e.g.
					// BILLING_COMPANY's 3 selects values()[2], BILLING_PRIVATE.
					return LayoutType.values()[companyOrPrivateVariant - 1];
				}
			}
		}
		
		/**
		 * Mirror of getPrivateVariant; a private type without a counterpart returns itself
		 * although it is not a company type.
		 */
		public LayoutType getCompanyVariant(){
			if (!isPrivate) {
				return this;
			} else {
				if (companyOrPrivateVariant == 0) {
					return this;
				} else {
					return LayoutType.values()[companyOrPrivateVariant - 1];
				}
			}
		}
		
		public String getLayoutId() {
			return layoutId;
		}
		
		/**
		 * Mutates the shared enum constant, so the new id is seen by every caller using this type.
		 */
		public void setLayoutId(String layoutId) {
			this.layoutId = layoutId;
		}
	}
	
	/**
	 * Returns <code>Layout</code> instance for a given region and formater type.
	 *
	 * @param layoutType The layoutType to get.
	 * @param regionCode The region code.
	 * @param type	     The type of address.
	 *
	 * @throws java.io.IOException
	 * @throws java.lang.InterruptedException
	 */
	@NotInMain
	Layout getAddressLayout(LayoutType layoutType, String regionCode, @Nullable int type ) throws IOException, InterruptedException;
	
	/**
	 *
	 * @param regionCode	The region code.
	 * @param addressType      The type of address.
	 * @return	a Fields instance containing all available fields for the given region
	 * @throws java.io.IOException
	 * @throws java.lang.InterruptedException
	 */
	@NotInMain
	Field.Fields getFields(String regionCode, @Nullable int addressType) throws IOException, InterruptedException;
	
	/**
	 *
	 * @param regionCode	The region code.
	 * @return	A list with all states for the given region
	 * @throws java.io.IOException
	 * @throws java.lang.InterruptedException
	 */
	@NotInMain
	List<CountryStates.State> getStates(String regionCode) throws IOException, InterruptedException;
	
	void reset();
	
	boolean isValid();
	
	void updateFromXTCI(XTCIService xtciService) throws InterruptedException, IOException;
	
}
