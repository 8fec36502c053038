/*
 * Queries the Google geocoding JSON service by address text or by coordinates and turns the
 * response into address objects. Each public lookup URL-encodes its input, reads the whole HTTP
 * response as text and hands it to one of two converters: convert fills platform Address objects,
 * convert2 fills the package's own Address type. Both converters use hasType to match component
 * types and throw OverQueryLimitException when the service reports its quota exceeded. Network
 * errors surface as IOException and malformed responses as JSONException.
 */
package de.brilaro.android.core.geo;

import de.brilaro.android.core.utils.UtilsString;
import de.brilaro.core.log.Log;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Geocoder {

	private static final String TYPE_ZIP = "postal_code";

	private static final String TYPE_CITY = "locality";

	private static final String TYPE_CITY2 = "administrative_area_level_3";

	private static final String TYPE_STATE = "administrative_area_level_1";

	private static final String TYPE_COUNTRY = "country";

	private static final String TYPE_STREET_NUMBER = "street_number";

	private static final String TYPE_ROUTE = "route";

	/**
	 * When true, the lookups that check it log the request URL and the raw response.
	 */
	private boolean DEBUG = false;

	/**
	 * Returns a list of available addresses for the given name using the Google
	 * geocoding service.
	 */
	@SuppressWarnings("deprecation")
	public List<android.location.Address> getFromLocationName(String location, int maxResults)
			throws IOException, JSONException, OverQueryLimitException {
		// UTF-8 form encoding turns spaces into '+', so "New York" is sent as "New+York".
		String s = URLEncoder.encode(location, "UTF-8");
		URL url = new URL("https://maps.googleapis.com/maps/api/geocode/json?address=" + s + "&sensor=true");
		// Reads the full response body into a string before parsing; a network failure throws
		// IOException here.
		String myLocation = UtilsString.loadTextFromFile(url.openStream());
		
		if (DEBUG) {
			Log.d(getClass(), "url: " + url);
			Log.d(getClass(), "my loc is: " + myLocation);
		}
		
		return convert(myLocation);
	}

	/**
	 * Same request as above, converted with convert2 into the package's own Address type.
	 */
	@SuppressWarnings("deprecation")
	public List<Address> getFromLocationName2(String location, Locale local) throws IOException, JSONException,
			OverQueryLimitException {
		String s = URLEncoder.encode(location, "UTF-8");
		URL url = new URL("https://maps.googleapis.com/maps/api/geocode/json?address=" + s + "&sensor=true");
		String myLocation = UtilsString.loadTextFromFile(url.openStream());

		return convert2(myLocation);
	}

	@SuppressWarnings("deprecation")
	public List<android.location.Address> getFromLocationName(String location, int maxResults, String country)
			throws IOException, JSONException,
			OverQueryLimitException {
		URL url;
		String myLocation;
		// A leading digit prefixes the country for any country; for "GB" a digit at index 1 or 2
		// of a text longer than 2 also does. E.g. "10115" with "DE" sends "DE-10115", and "SW1A
		// 1AA" with "GB" sends "GB-SW1A+1AA". An empty location throws
		// StringIndexOutOfBoundsException.
		if (Character.isDigit(location.charAt(0)) || ((location.length() > 2 && (Character.isDigit(location.charAt(1)) ||
				Character.isDigit(location.charAt(2))) && country.equals("GB")))) {
			String s = URLEncoder.encode(location, "UTF-8");
			// The country code is joined unencoded in front of the encoded text.
			url = new URL("https://maps.googleapis.com/maps/api/geocode/json?address=" + country + "-" + s + "&sensor=true");
			myLocation = UtilsString.loadTextFromFile(url.openStream());
		} else {
			String s = URLEncoder.encode(location, "UTF-8");
			url = new URL("https://maps.googleapis.com/maps/api/geocode/json?address=" + s + "&sensor=true");
			myLocation = UtilsString.loadTextFromFile(url.openStream());
		}

		if (DEBUG) {
			Log.d(getClass(), "url: " + url);
			Log.d(getClass(), "my loc is: " + myLocation);
		}

		return convert(myLocation);
	}

	/**
	 * Builds one platform Address in the default locale per entry of "results", in response order,
	 * taking coordinates from geometry.location; a result missing that object or its lat or lng
	 * throws JSONException.
	 */
	private List<android.location.Address> convert(String json) throws JSONException, OverQueryLimitException {
		JSONObject jsonObject = new JSONObject(json);
		List<android.location.Address> foundAddresses = new ArrayList<android.location.Address>();
		String status = jsonObject.getString("status");
		JSONArray json_results = jsonObject.getJSONArray("results");

		// A quota error aborts the whole conversion; a status with an empty results array yields
		// an empty list.
		if (status.equals("OVER_QUERY_LIMIT")) {
			throw new OverQueryLimitException();
		}

		for (int i = 0; i < json_results.length(); i++) {

			android.location.Address address = new android.location.Address(Locale.getDefault());
			JSONObject result = json_results.getJSONObject(i);
			JSONArray addressParts = result.getJSONArray("address_components");

			for (int j = 0; j < addressParts.length(); j++) {
				JSONObject addressPart = addressParts.getJSONObject(j);

				// The else-if chain assigns each component to at most one field, so a component
				// typed both locality and country only sets the locality; a later component of the
				// same type overwrites an earlier one.
				if (this.hasType(addressPart, "types", TYPE_CITY)) {
					address.setLocality(addressPart.getString("long_name"));
				} else if (this.hasType(addressPart, "types", TYPE_COUNTRY)) {
					// A component of type country is written into the country
					// name and country code.
					address.setCountryName(addressPart.getString("long_name"));
					address.setCountryCode(addressPart.getString("short_name"));
				} else if (this.hasType(addressPart, "types", TYPE_ZIP)) {
					address.setPostalCode(addressPart.getString("long_name"));
				} else if (this.hasType(addressPart, "types", TYPE_ROUTE)) {
					// Street name and number take short_name, while city and postal code take
					// long_name.
					address.setThoroughfare(addressPart.getString("short_name"));
				} else if (this.hasType(addressPart, "types", TYPE_STREET_NUMBER)) {
					address.setSubThoroughfare(addressPart.getString("short_name"));
				}
			}
			JSONObject geometry = result.getJSONObject("geometry");
			JSONObject location = geometry.getJSONObject("location");
			double lat = location.getDouble("lat");
			double lng = location.getDouble("lng");
			address.setLatitude(lat);
			address.setLongitude(lng);
			foundAddresses.add(address);
		}
		return foundAddresses;
	}

	/**
	 * Mirrors convert but tests country last, storing its short_name as ISO code and long_name as
	 * country name.
	 */
	private List<Address> convert2(String json) throws JSONException, OverQueryLimitException {
		JSONObject jsonObject = new JSONObject(json);
		List<Address> foundAddresses = new ArrayList<Address>();
		String status = jsonObject.getString("status");
		JSONArray json_results = jsonObject.getJSONArray("results");

		if (status.equals("OVER_QUERY_LIMIT")) {
			throw new OverQueryLimitException();
		}

		for (int i = 0; i < json_results.length(); i++) {

			Address address = new Address();
			JSONObject result = json_results.getJSONObject(i);
			JSONArray addressParts = result.getJSONArray("address_components");

			for (int j = 0; j < addressParts.length(); j++) {
				JSONObject addressPart = addressParts.getJSONObject(j);

				if (this.hasType(addressPart, "types", TYPE_CITY)) {
					address.setCity(addressPart.getString("long_name"));
				} else if (this.hasType(addressPart, "types", TYPE_ZIP)) {
					address.setPostalCode(addressPart.getString("long_name"));
				} else if (this.hasType(addressPart, "types", TYPE_ROUTE)) {
					address.setStreet(addressPart.getString("short_name"));
				} else if (this.hasType(addressPart, "types", TYPE_STREET_NUMBER)) {
					address.setStreetNumber(addressPart.getString("short_name"));
				} else if (this.hasType(addressPart, "types", TYPE_COUNTRY)) {
					address.setCountryISO(addressPart.getString("short_name"));
					address.setCountry(addressPart.getString("long_name"));
				}
			}
			JSONObject geometry = result.getJSONObject("geometry");
			JSONObject location = geometry.getJSONObject("location");
			double lat = location.getDouble("lat");
			double lng = location.getDouble("lng");
			address.setLatitude(lat);
			address.setLongitude(lng);
			foundAddresses.add(address);
		}
		return foundAddresses;
	}

	/**
	 * Scans the string array under key what and returns true on the first exact, case-sensitive
	 * match; a missing key throws JSONException instead of returning false.
	 */
	private boolean hasType(JSONObject json, String what, String type) throws JSONException {
		JSONArray types = json.getJSONArray(what);
		for (int i = 0; i < types.length(); i++) {
			if (types.getString(i).equals(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Coordinates are joined with a comma that is encoded as %2C, e.g. 52.52 and 13.405 send
	 * latlng=52.52%2C13.405; the response goes through convert like the name lookups.
	 */
	@SuppressWarnings("deprecation")
	public List<android.location.Address> getFromLocation(double latitude, double longitude) throws IOException,
			JSONException,
			OverQueryLimitException {
		String s = URLEncoder.encode(latitude + "," + longitude, "UTF-8");
		URL url = new URL("https://maps.googleapis.com/maps/api/geocode/json?latlng=" + s + "&sensor=true");
		String myLocation = UtilsString.loadTextFromFile(url.openStream());
		return convert(myLocation);
	}

	/**
	 * Thrown by both converters when the status is OVER_QUERY_LIMIT, always with the same fixed
	 * message.
	 */
	public static class OverQueryLimitException extends Exception {
		public OverQueryLimitException() {
			super("Over Query Limit");
		}
	}

}
