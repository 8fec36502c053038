/*
 * Imports tab-separated postal code files into a postalcode table through ORMLite and answers city
 * lookups from that table. onCreate must run first, because it stores the connection source and
 * builds the DAO that the other methods use. Both the import and the lookup key each row as
 * country, then a pipe, then the postal code.
 */
package de.brilaro.cewe.resources.provider.postalcodeprovider;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.table.TableUtils;

import de.brilaro.core.collections.TypedMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.LoggerFactory;

public class ImplPostalCodeProvider implements PostalCodeProvider {
	private Dao<PostalCode, String> postalCodeDao;
	private JdbcConnectionSource    src;

	@Override
	public void onCreate(TypedMap config, JdbcConnectionSource src) throws SQLException {

		this.src = src;
		postalCodeDao = DaoManager.createDao(this.src, PostalCode.class);
	}

	@Override
	public void databaseInit() throws SQLException {
		TableUtils.createTableIfNotExists(src, PostalCode.class);
	}

	@Override
	public void databaseDrop() throws SQLException {
		TableUtils.dropTable(src, PostalCode.class, true);
	}

	@Override
	public void databaseUpdate(File dir) throws Exception {
		File[] files = dir.listFiles();
		for (File f : files) {
			if (!f.getName().startsWith(".")) {
				// Files whose names start with a dot are skipped; the country is the name minus
				// its last extension, so DE.txt gives DE, and a name with no dot is used whole.
				String country = f.getName().replaceFirst("[.][^.]+$", "");
				try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)))) {
					br.lines().map(l -> l.split("\\t")).forEach(
							d -> {
								try {
									PostalCode p = new PostalCode();
									p.setCountryPostalCode(country + "|" + d[0]);
									p.setCity(d[1]);
									postalCodeDao.create(p);
								} catch (SQLException e) {
									org.slf4j.LoggerFactory.getLogger(
											getClass()).error("failed executing SQL", e);
									// Rethrown unchecked because the forEach lambda cannot throw
									// SQLException, and the exception ends the import.
									throw new RuntimeException(e);
								}
							});
				}
			}
		}
	}

	@Override
	public List<String> getCities(String country, String postalCode) {
		try {
			// Several rows with the same key give several cities, and duplicates are kept; an SQL
			// failure is logged and the empty list is returned.
			List<PostalCode> postalCodes = postalCodeDao.queryForEq("countrypostalcode", country + "|" + postalCode);
			if (postalCodes != null) {
				List<String> returnCityList = new ArrayList<>();
				for (PostalCode p : postalCodes) {
					returnCityList.add(p.getCity());
				}
				return returnCityList;
			}
		} catch (SQLException e) {
			org.slf4j.LoggerFactory.getLogger(
					getClass()).error("failed executing SQL", e);
		}
		return Collections.emptyList();
	}

	@Override
	public void onDestroy() throws SQLException {

	}

}
