/*
 * Maps a project address to the order model's address class.
 */
package de.brilaro.cewe.postcard;

import de.brilaro.cewe.xtci.model.Address;

public class UtilPostcard {


	/**
	 * Copies the same thirteen fields as getShippingAddress but does not call
	 * fillNullWithEmptyStrings, so null fields stay null.
	 */
	public static Address convertAddresses(de.brilaro.cewe.wdyppm.v1.Address inAddr) {
		Address adr = new Address();
		adr.setSalutation(inAddr.getSalutation());
		adr.setLayout(inAddr.getLayout());
		adr.setCompany(inAddr.getCompany());

		adr.setFirstname(inAddr.getFirstname());
		adr.setLastname(inAddr.getLastname());
		adr.setStreet(inAddr.getStreet());
		adr.setCityPart(inAddr.getCityPart());
		adr.setZip(inAddr.getZip());
		adr.setCity(inAddr.getCity());
		adr.setStateProvince(inAddr.getStateProvince());
		adr.setCountry(inAddr.getCountry());
		adr.setIsoCountry(inAddr.getIsoCountry());
		adr.setTitle(inAddr.getTitle());
		return adr;
	}

}
