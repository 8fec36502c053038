/*
 * ORMLite entity for one postal code row: a generated id, an indexed key column holding country
 * and postal code joined by a pipe, and the city.
 */
package de.brilaro.cewe.resources.provider.postalcodeprovider;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "postalcode")
public class PostalCode {

	public final static String COUNTRY_POSTAL_CODE = "countrypostalcode";
	public final static String CITY                = "city";

	/**
	 * Since the id is generated and the key is not unique, the same key can be stored more than
	 * once, one row per city.
	 */
	@DatabaseField(generatedId = true)
	private Integer id;

	@DatabaseField(columnName = COUNTRY_POSTAL_CODE, index = true)
	private String countryPostalCode;

	@DatabaseField(columnName = CITY)
	private String city;

	public String getCountryPostalCode() {
		return countryPostalCode;
	}

	public void setCountryPostalCode(String countryPostalCode) {
		this.countryPostalCode = countryPostalCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
