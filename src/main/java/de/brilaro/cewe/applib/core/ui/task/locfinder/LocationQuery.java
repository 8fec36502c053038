/*
 * Builds location lookups around a coordinate pair. Each static factory returns an anonymous
 * subclass whose execute sends one request through the protected helpers and returns the location
 * list. Printers and stores differ only in the flag passed to getLocations, while pickup points
 * use a separate request keyed by shipment method id. All three send the same fixed distance and
 * force-hit values and turn a response without content into an empty list.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.XTCI;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIServerData;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.internal.XTCIImpl;
import de.brilaro.cewe.xtci.model.LocationListResponse;
import de.brilaro.cewe.xtci.model.LocationListResponseContent;
import de.brilaro.cewe.xtci.model.PickupPointListResponse;
import de.brilaro.cewe.xtci.model.PickupPointListResponseContent;
import de.brilaro.cewe.xtci.model.StoreLocation;

import java.util.ArrayList;
import java.util.List;

public abstract class LocationQuery {
    /**
     * Distance value sent with every request, whatever the query type.
     */
    private static final int DISTANCE = 15;
    /**
     * Sent as forceHit with every request.
     */
    private static final boolean FORCE_HIT = true;
    private final CWCXTCIService mXTCIConfiguration;
    private final XTCI mXTCI;

    public static LocationQuery queryPrinters(CWCXTCIService xtciConfiguration) {
        return new LocationQuery(xtciConfiguration) {
            @Override
            public List<StoreLocation> execute(double lat, double lng) throws XTCIException {
                // Same request as queryStores except that isIBooth is true.
                LocationListResponse response = getLocations(lat, lng, DISTANCE, FORCE_HIT, true);
                LocationListResponseContent content = response.getContent();
                // A response without content yields a new empty list instead of null.
                if (content == null) {
                    return new ArrayList<>();
                }
                return content.getLocations();
            }
        };
    }

    public static LocationQuery queryStores(CWCXTCIService xtciConfiguration) {
        return new LocationQuery(xtciConfiguration) {
            @Override
            public List<StoreLocation> execute(double lat, double lng) throws XTCIException {
                LocationListResponse response = getLocations(lat, lng, DISTANCE, FORCE_HIT, false);
                LocationListResponseContent content = response.getContent();
                if (content == null) {
                    return new ArrayList<>();
                }

                return content.getLocations();
            }
        };
    }

    public static LocationQuery queryPickupPoints(CWCXTCIService xtciConfiguration, ShipmentMethod shipmentMethod) {
        return new LocationQuery(xtciConfiguration) {
            @Override
            public List<? extends StoreLocation> execute(double lat, double lng) throws XTCIException {
                // Pickup points are requested for the numeric id of the given shipment method.
                PickupPointListResponse response = getPickupPointLocations(lat, lng, DISTANCE, FORCE_HIT, shipmentMethod.getId());
                PickupPointListResponseContent content = response.getContent();
                if (content == null) {
                    return new ArrayList<>();
                }
                return content.getLocations();
            }
        };
    }

    /**
     * May throw XTCIException from the underlying request, which callers must handle.
     */
    public abstract List<? extends StoreLocation> execute(double aLat, double aLong) throws XTCIException;

    protected LocationQuery(CWCXTCIService xtciConfiguration) {
        this.mXTCIConfiguration = xtciConfiguration;
        // Each query owns its own XTCI client, with request and response logging callbacks
        // attached before any request is made.
        mXTCI = new XTCIImpl();
        mXTCI.setRequestCallback(new XTCIImpl.DEBUG_Log());
        mXTCI.setResponseCallback(new XTCIImpl.DEBUG_Log());
    }

    protected LocationListResponse getLocations(double aLat, double aLng, double distance, boolean forceHit, boolean isIBooth) throws XTCIException {
        // Client and server data are read from the configuration at each call rather than cached
        // in the query.
        XTCIClientData getXTCIClientData = mXTCIConfiguration.getXTCIClientData();
        XTCIServerData xtciServerData = mXTCIConfiguration.getXTCIServerData();
        return mXTCI.getLocations(xtciServerData, getXTCIClientData, aLat, aLng, distance, forceHit, isIBooth);
    }

    protected PickupPointListResponse getPickupPointLocations(double aLat, double aLng, double distance, boolean forceHit, int shipmentMethodId) throws XTCIException {
        XTCIClientData getXTCIClientData = mXTCIConfiguration.getXTCIClientData();
        XTCIServerData xtciServerData = mXTCIConfiguration.getXTCIServerData();
        return mXTCI.getPickupPointLocations(xtciServerData, getXTCIClientData, aLat, aLng, distance, forceHit, shipmentMethodId);
    }
}
