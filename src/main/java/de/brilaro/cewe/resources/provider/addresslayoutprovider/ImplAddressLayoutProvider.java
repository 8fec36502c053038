/*
 * Serves address layouts, field sets and state lists for a region by passing each lookup to one
 * AddressLayout.Cache built over the given data source and cache directory. updateFromXTCI asks
 * the XTCI service for a download URL, handing over the cache's on-disk timestamp, then streams
 * the returned ZIP into that cache; reset and the update are synchronized on this provider.
 */
package de.brilaro.cewe.resources.provider.addresslayoutprovider;

import de.brilaro.cewe.resources.address_layouts.AddressLayout;
import de.brilaro.cewe.resources.address_layouts.xml.CountryStates;
import de.brilaro.cewe.resources.address_layouts.xml.Field;
import de.brilaro.cewe.resources.address_layouts.xml.Layout;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.core.net.HTTPClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import std.annotations.NotInMain;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

public class ImplAddressLayoutProvider implements AddressLayoutProvider {
	public static final Id DEFAULT_BASE_PATH = Id.create("cw", "address_layouts");
	
	
	private AddressLayout.Cache mLayoutCache;
	

	public ImplAddressLayoutProvider(DataSource dataSource, Id cacheDir){
		mLayoutCache = new AddressLayout.Cache(dataSource, cacheDir);
	}

	
	@Override
	@NotInMain
	public Layout getAddressLayout(LayoutType layoutType, String regionCode, @Nullable int type) throws IOException, InterruptedException {
	    // The enum's layout id, not the enum constant, is what the cache looks up, so a
	    // setLayoutId call changes which layout is fetched.
	    return mLayoutCache.getLayout(layoutType.getLayoutId(), regionCode, type);
	}
	
	@Override
	@NotInMain
	public Field.Fields getFields(String regionCode, @Nullable int addressType) throws IOException, InterruptedException {
	    return mLayoutCache.loadFields(regionCode, addressType);
	}
	
	@Override
	@NotInMain
	public List<CountryStates.State> getStates(String regionCode) throws IOException, InterruptedException {
		return mLayoutCache.getStates(regionCode);
	}
	
	
	@Override
	public synchronized void reset() {
		mLayoutCache.reset();
	}
	
	@Override
	public boolean isValid() {
		return mLayoutCache.isValid();
	}
	
	@Override
	public synchronized void updateFromXTCI(XTCIService xtciService) throws InterruptedException, IOException {
		// A one-element array lets getAddressLayoutsUrl write a timestamp back; whatever index 0
		// holds after that call is passed to streamZIPToDisk.
		long [] timestamps = new long[] { mLayoutCache.getOnDiskTimestamp() };
		try {
			String url = xtciService.getAddressLayoutsUrl(timestamps);
			// With a null URL nothing is downloaded and the cache is left as it was.
			if (url != null) {
				InputStream is = new HTTPClient().streamGet(new URL(url));
				if (is != null) {
					try {
						mLayoutCache.streamZIPToDisk(is, timestamps[0]);
					} finally {
						// Closing in finally releases the HTTP stream even when writing the ZIP
						// throws.
						is.close();
					}
				}
			}
		} catch (XTCIException e) {
			// Both XTCI exception types are wrapped so callers only handle IOException and
			// InterruptedException.
			throw new IOException(e);
		} catch (XTCIServiceException e) {
			throw new IOException(e);
		}
	}

}
