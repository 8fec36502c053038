/*
 * Holds one store location, with each value wrapped in an element object, and converts it to and
 * from a JSONObject under the same names as its XML elements. toJSON writes a key only for a value
 * whose wrapper is set. fromJSON creates a wrapper only for a key that is present, so a location
 * passes through JSON with its unset fields staying null. The copy constructor gives a second
 * object that points at the same element objects.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.core.json.JSONObject;
import de.brilaro.xml.serializer.reflection.*;

@Root(name = "store_location")
public class StoreLocation implements java.io.Serializable {

    @Element(name = "id", order = 1)
    protected InnerElementString id;

    @Element(name = "loc_id", order = 2)
    protected InnerElementInt locId;

    @Element(name = "customer_id", order = 3)
    protected InnerElementInt customerId;

    @Element(name = "keyacc_id", order = 4)
    protected InnerElementInt keyaccId;

    @Element(name = "name", order = 5)
    protected InnerElementString name;

    @Element(name = "street", order = 6)
    protected InnerElementString street;

    @Element(name = "zip", order = 7)
    protected InnerElementString zip;

    @Element(name = "city", order = 8)
    protected InnerElementString city;

    @Element(name = "phone", order = 9)
    protected InnerElementString phone;

    @Element(name = "latitude", order = 10)
    protected InnerElementDouble latitude;

    @Element(name = "longitude", order = 11)
    protected InnerElementDouble longitude;

    @Element(name = "distance", order = 12)
    protected InnerElementDouble distance;

    @Element(name = "on_site_printer", order = 13)
    protected OnSitePrinter onSitePrinter;

    /**
     * Leaves every field null; fromJSON starts from this and then sets each field itself.
     */
    public StoreLocation() {
    }

    /**
     * A copy sharing the element objects of the source (they are not changed once read).
     */
    public StoreLocation(StoreLocation s) {
        // Only the references are copied. A change made inside a shared element object shows in
        // both locations, while a setter on either one replaces just that object's field.
        id = s.id;
        locId = s.locId;
        customerId = s.customerId;
        keyaccId = s.keyaccId;
        name = s.name;
        street = s.street;
        zip = s.zip;
        city = s.city;
        phone = s.phone;
        latitude = s.latitude;
        longitude = s.longitude;
        distance = s.distance;
        onSitePrinter = s.onSitePrinter;
    }

    public JSONObject toJSON() {
        JSONObject o = new JSONObject();
        // A missing wrapper is passed to putOpt as null; the numeric fields below are instead
        // guarded by an explicit null test before put.
        o.putOpt("id", id == null ? null : id.getValue());
        // A missing wrapper leaves the key out, and fromJSON's has test reads that back as a null
        // field.
        if (locId != null) o.put("loc_id", locId.getValue());
        if (customerId != null) o.put("customer_id", customerId.getValue());
        if (keyaccId != null) o.put("keyacc_id", keyaccId.getValue());
        o.putOpt("name", name == null ? null : name.getValue());
        o.putOpt("street", street == null ? null : street.getValue());
        o.putOpt("zip", zip == null ? null : zip.getValue());
        o.putOpt("city", city == null ? null : city.getValue());
        o.putOpt("phone", phone == null ? null : phone.getValue());
        if (latitude != null) o.put("latitude", latitude.getValue());
        if (longitude != null) o.put("longitude", longitude.getValue());
        if (distance != null) o.put("distance", distance.getValue());
        // The printer is nested as its own JSON object, built by OnSitePrinter.toJSON.
        if (onSitePrinter != null) o.put("on_site_printer", onSitePrinter.toJSON());
        return o;
    }

    /**
     * The location written by {@link #toJSON()}; null gives null.
     */
    public static StoreLocation fromJSON(JSONObject o) {
        if (o == null) {
            // A null input gives null, not an empty location.
            return null;
        }
        StoreLocation s = new StoreLocation();
        // Each field is set only when its key is present, and then gets a fresh wrapper around the
        // opt value, so an absent key and a null field map onto each other. Example: {"loc_id": 7}
        // gives locId wrapping 7 and leaves every other field null.
        s.id = o.has("id") ? new InnerElementString(o.optString("id")) : null;
        s.locId = o.has("loc_id") ? new InnerElementInt(o.optInt("loc_id")) : null;
        s.customerId = o.has("customer_id") ? new InnerElementInt(o.optInt("customer_id")) : null;
        s.keyaccId = o.has("keyacc_id") ? new InnerElementInt(o.optInt("keyacc_id")) : null;
        s.name = o.has("name") ? new InnerElementString(o.optString("name")) : null;
        s.street = o.has("street") ? new InnerElementString(o.optString("street")) : null;
        s.zip = o.has("zip") ? new InnerElementString(o.optString("zip")) : null;
        s.city = o.has("city") ? new InnerElementString(o.optString("city")) : null;
        s.phone = o.has("phone") ? new InnerElementString(o.optString("phone")) : null;
        // The three coordinates and the distance are read with optDouble into double wrappers,
        // under the same presence rule.
        s.latitude = o.has("latitude") ? new InnerElementDouble(o.optDouble("latitude")) : null;
        s.longitude = o.has("longitude") ? new InnerElementDouble(o.optDouble("longitude")) : null;
        s.distance = o.has("distance") ? new InnerElementDouble(o.optDouble("distance")) : null;
        // The printer is read only when optJSONObject yields an object for the key; otherwise the
        // field stays null.
        s.onSitePrinter = o.optJSONObject("on_site_printer") == null ? null : OnSitePrinter.fromJSON(o.optJSONObject("on_site_printer"));
        return s;
    }

    /**
     * The accessors take and return the wrapper objects themselves, so a null return means the
     * value is not set, not that it is empty.
     */
    public InnerElementString getId() {
        return id;
    }

    public void setId(InnerElementString id) {
        this.id = id;
    }

    public InnerElementInt getLocId() {
        return locId;
    }

    public void setLocId(InnerElementInt locId) {
        this.locId = locId;
    }

    public InnerElementInt getCustomerId() {
        return customerId;
    }

    public void setCustomerId(InnerElementInt customerId) {
        this.customerId = customerId;
    }

    public InnerElementInt getKeyaccId() {
        return keyaccId;
    }

    public void setKeyaccId(InnerElementInt keyaccId) {
        this.keyaccId = keyaccId;
    }

    public InnerElementString getName() {
        return name;
    }

    public void setName(InnerElementString name) {
        this.name = name;
    }

    public InnerElementString getStreet() {
        return street;
    }

    public void setStreet(InnerElementString street) {
        this.street = street;
    }

    public InnerElementString getZip() {
        return zip;
    }

    public void setZip(InnerElementString zip) {
        this.zip = zip;
    }

    public InnerElementString getCity() {
        return city;
    }

    public void setCity(InnerElementString city) {
        this.city = city;
    }

    public InnerElementString getPhone() {
        return phone;
    }

    public void setPhone(InnerElementString phone) {
        this.phone = phone;
    }

    public InnerElementDouble getLatitude() {
        return latitude;
    }

    public void setLatitude(InnerElementDouble latitude) {
        this.latitude = latitude;
    }

    public InnerElementDouble getLongitude() {
        return longitude;
    }

    public void setLongitude(InnerElementDouble longitude) {
        this.longitude = longitude;
    }

    public InnerElementDouble getDistance() {
        return distance;
    }

    public void setDistance(InnerElementDouble distance) {
        this.distance = distance;
    }

    public OnSitePrinter getOnSitePrinter() {
        return onSitePrinter;
    }

    public void setOnSitePrinter(OnSitePrinter onSitePrinter) {
        this.onSitePrinter = onSitePrinter;
    }

}
