/*
 * Provider over File, the directory type databaseUpdate takes, adding city lookup by country and
 * postal code.
 */
package de.brilaro.cewe.resources.provider.postalcodeprovider;

import de.brilaro.cewe.resources.Provider;

import java.io.File;
import java.util.List;

public interface PostalCodeProvider extends Provider<File> {
	List<String> getCities(String country, String postalCode);
}
