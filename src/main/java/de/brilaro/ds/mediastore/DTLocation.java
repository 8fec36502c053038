/*
 * Holds an entry's geographic position as a data field and converts it to and from a JSON object
 * under the field name "location" with "lat" and "lng" doubles. DTLocation wraps any ILocation,
 * CLocation is a mutable holder, and DTOJSLocation is the factory tying field class, name and
 * constructor together.
 */
package de.brilaro.ds.mediastore;

import de.brilaro.core.json.JSONObject;

import std.datasource.DTOFactory;
import std.datasource.abstractions.dao.Field;

public class DTLocation implements Field<DTLocation.ILocation> {

	/**
	 * Protokoll fuer Location Objekte, mit Breitengrad(lat) und Laengengrad(lng)
	 */
	public interface ILocation {
		double getLatitude();

		double getLongitude();
	}

	public static class CLocation implements ILocation {
		private double latitude;
		private double longitude;

		public CLocation() {
		}

		public CLocation(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}

		/**
		 * Copies both coordinates through set, so later changes to the source do not affect this
		 * copy.
		 */
		public CLocation(CLocation loc) {
			set(loc);
		}

		public void set(ILocation loc) {
			setLatitude(loc.getLatitude());
			setLongitude(loc.getLongitude());
		}

		public double getLatitude() {
			return latitude;
		}

		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public void setLongitude(double longitude) {
			this.longitude = longitude;
		}
	}


	/**
	 * Objekt, welches den Breitengrad und Langengrad beschreibt
	 */
	ILocation mLocation;

	public DTLocation(ILocation mLocation) {
		this.mLocation = mLocation;
	}


	@Override
	public ILocation getValue() {
		return mLocation;
	}

	/**
	 * Fabrik zum Konstruieren des DataTransferObjects
	 */
	public static class DTOJSLocation extends DTOFactory.AbsDTOJS<DTLocation> {

		public DTOJSLocation() {
			// The cast picks the single-argument constructor as the factory's way to build a field
			// from a location value.
			super(DTLocation.class, "location", (std.Function<DTLocation, ILocation>) DTLocation::new);
		}

		@Override
		public DTLocation read(JSONObject obj) {

			// With no object under the field name, null is returned, so entries without a location
			// read as null.
			JSONObject location = obj.optJSONObject(getFieldName());
			if (location == null) {
				return null;
			}
			return new DTLocation(new
					CLocation(location.getDouble("lat"), location.getDouble("lng")));
		}

		@Override
		public void write(DTLocation field, JSONObject obj) {
			// Writes the same nested shape that read parses.
			JSONObject location = new JSONObject();
			location.put("lat", field.getValue().getLatitude());
			location.put("lng", field.getValue().getLongitude());
			obj.put(getFieldName(), location);
		}
	}
}
