package de.brilaro.android.core.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import de.brilaro.core.concurrent.FutureEvent;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class helps to find and connect to WiFi networks based on their SSID.
 */
public class WifiFinder {
    private Context mContext;

    private List<String> mFilter;

    public WifiFinder(final Context ctx, final String... defaultFilter) {
        this.mContext = ctx;
        mFilter = new ArrayList<String>();
        for (String s : defaultFilter) {
            mFilter.add(s);
        }
    }

    public void setFilter(List<String> filters) {
        mFilter = filters;
    }

    public static ListenableFuture<List<ScanResult>> wifimanagerScanResults(final Context context) {
        final WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final FutureEvent<List<ScanResult>> event = new FutureEvent<List<ScanResult>>();

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        final AtomicBoolean done = new AtomicBoolean(false);

        final BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver unregisters itself on the first broadcast, so the future is
                // completed once.
                if (!done.compareAndSet(false, true)) {
                    return;
                }
                context.unregisterReceiver(this);
                // getScanResults can return null, in which case the future is published with null.
                event.publishResult(manager.getScanResults());
                Log.w(getClass(), "received scan result");
            }
        };
        context.registerReceiver(receiver, filter);
        // Receiver is registered before the scan starts so a fast result broadcast is not missed.
        // If the scan is refused, no broadcast may come, so the current results are published.
        if (!manager.startScan() && done.compareAndSet(false, true)) {
            context.unregisterReceiver(receiver);
            event.publishResult(manager.getScanResults());
        }

        return event.getFuture();
    }

    /**
     * get all networks in range
     *
     * @param filtered if true, the list is filtered throug the provided criteria
     * @return future
     */
    public ListenableFuture<List<ScanResult>> getNetworks(final boolean filtered) {

        final WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        return GCD.submit("getNetworks", new Callable<List<ScanResult>>() {
            @Override
            public List<ScanResult> call() throws Exception {
                // initial enable
                if (!manager.isWifiEnabled()) {

                    // Enabling wifi may fail, for example without permission; that case fails the
                    // future.
                    if (!manager.setWifiEnabled(true)) {
                        throw new RuntimeException("cannot enable wifi");
                    }
                }
                manager.startScan(); // hints for prefetching
                List<ScanResult> result = manager.getScanResults();

                // getScanResults may return null instead of an empty list, so poll until it is available
                while (result == null) {
                    result = manager.getScanResults();
                    // Polls every 100 ms; on interrupt the loop exits and null is returned.
                    Thread.sleep(100);
                    Log.w(getClass(), "found bug in Android API, waiting to resolve");
                    if (Thread.interrupted()) {
                        return result;
                    }
                }


                // Unfiltered results are returned in the order the scan produced.
                if (!filtered) {
                    return result;
                }
                List<ScanResult> filteredList = filter(result);
                // An empty filtered list triggers one fresh scan, waiting for its broadcast
                // (or using the current results if the scan is refused), before giving up.
                if (filteredList.size() == 0) {
                    List<ScanResult> onceMoreFuckTheBuggyApi = wifimanagerScanResults(mContext).get();
                    if (onceMoreFuckTheBuggyApi == null) {
                        throw new RuntimeException("another bug");
                    }
                    filteredList = filter(onceMoreFuckTheBuggyApi);
                }
                return filteredList;

            }
        });
    }

    /**
     * filter the networks
     *
     * @param lst get the full list of available networks
     * @return list with only prio(your filter)
     */
    private List<ScanResult> filter(final List<ScanResult> lst) {
        // now filter by the prioLst and add the detailed result for do connect
        List<ScanResult> result = new ArrayList<ScanResult>();
        for (int i = 0; i < lst.size(); i++) {
            ScanResult curResult = lst.get(i);
            ResultFitGrade grade = checkResult(curResult);
            switch (grade) {
                case MATCH_EXACTLY:
                    // Exact SSID matches are prepended, so among exact matches the last one
                    // scanned comes first.
                    result.add(0, curResult); // prepend
                    break;
                case MATCH_NONE:
                    break;
                case MATCH_PARTIAL:
                    result.add(curResult); // append
                    break;
                default:
                    break;

            }
        }
        return result;
    }

    /**
     * very simple implementation: the networks ssid contains a string from the prioLst
     */
    private ResultFitGrade checkResult(ScanResult scanResult) {
        ResultFitGrade result = ResultFitGrade.MATCH_NONE;
        // An exact match on any filter wins at once; otherwise one substring match is enough for
        // partial, and an empty filter yields no match.
        for (String curPrio : mFilter) {
            if (curPrio.equals(scanResult.SSID)) {
                return ResultFitGrade.MATCH_EXACTLY;
            } else {
                // A null SSID throws here.
                if (scanResult.SSID.contains(curPrio)) {
                    result = ResultFitGrade.MATCH_PARTIAL;
                }
            }
        }
        return result;
    }

    /**
     * finds the best network from the given list.
     * This method picks the network with the highest signal level, ignoring
     * the order of the provided list.
     */
    public ListenableFuture<Boolean> connectToBestNetwork(final List<ScanResult> lst) {
        ScanResult best = null;
        for (ScanResult i : lst) {
            // Keeps the strongest signal; on equal levels the earlier entry stays.
            if (best == null || WifiManager.compareSignalLevel(best.level, i.level) < 0) {
                best = i;
            }
        }
        if (best == null) {
            return GCD.submit("fail", new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    Log.w(getClass(), "no wifi found");
                    return false;
                }
            });
        }

        Log.d(getClass(), best.SSID + " is best WIFI.");
        // The boolean result of connect is ignored; success is judged only by the polling below.
        connect(best);
        final String connectToSSID = best.SSID;
        // and query for success
        return GCD.submit("wififinder_connecttobestnetwork", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Thread.sleep(200);
                // Polls up to ten times one second apart after a 200 ms start, so about 10.2
                // seconds at most.
                for (int i = 0; i < 10; i++) {
                    if (Thread.interrupted()) {
                        return false;
                    }
                    if (isConnected(connectToSSID) && hasInet()) {
                        return true;
                    }
                    Thread.sleep(1000);
                }
                return false;
            }
        });
    }

    private boolean hasInet() {
        WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        // An IP address of 0 means no address has been assigned yet.
        if (info.getIpAddress() == 0) {
            return false;
        } else {
            return true;
        }
    }

    private boolean isConnected(String expectedSSID) {
        // check if we are connected to wanted SSID
        NetworkInfo networkInfo = null;
        ConnectivityManager conManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conManager != null)
            networkInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        int address = info.getIpAddress();
        if (networkInfo != null && address != 0
                && networkInfo.isConnected()
                && info.getSSID().contains(expectedSSID)) {
            return true;
        }
        return false;
    }

    public static ListenableFuture<Boolean> connect(final Context context, final int networkStateId) {
        return GCD.submit("wififinder_connecttobestnetwork", new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                // The network is enabled before wifi is turned on; the result reflects only
                // enableNetwork.
                boolean result = manager.enableNetwork(networkStateId, true);
                try {
                    manager.setWifiEnabled(true);
                } catch (Throwable t) {
                    Log.w(WifiFinder.class, "seen this on Samsung Galaxy S4");
                    t.printStackTrace();
                }
                return result;
            }
        });
    }

    public static boolean disconnect(final Context context) {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return manager.disconnect();
    }

    public static int getCurrentNetworkId(final Context ctx) throws IOException {
        NetworkInfo networkInfo = null;
        ConnectivityManager conManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conManager != null)
            networkInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // No wifi network info or no connection throws instead of returning an id.
        if (networkInfo == null || !networkInfo.isConnected()) {
            throw new IOException("not connected");
        }

        WifiManager manager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        return info.getNetworkId();
    }

    /**
     * connects to given network as an open network.
     *
     * @return True, if already connected to the network or enabling the configured network succeeded,
     * false otherwise.
     */
    public boolean connect(final ScanResult scanResult) {
        Log.d(getClass(), "Connecting to: " + scanResult.SSID);
        WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();

        // getSSID usually returns the name in double quotes, so this plain comparison matches only
        // when it is unquoted.
        if (scanResult.SSID != null && scanResult.SSID.equals(info.getSSID())) {
            Log.w(getClass(), "already connected to " + scanResult.SSID + ". ignoring request");
            return true;
        }

        // otherwise add to the list before connect
        WifiConfiguration configuration = new WifiConfiguration();
        // WifiConfiguration expects the SSID in double quotes.
        configuration.SSID = "\"" + scanResult.SSID + "\"";
        // open network, no security
        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        // and add to configured networks
        manager.addNetwork(configuration);
        boolean result = false;
        try {
            List<WifiConfiguration> list = manager.getConfiguredNetworks();
            for (WifiConfiguration i : list) {
                if (i.SSID != null && i.SSID.equals("\"" + scanResult.SSID + "\"")) {
                    // Disconnect before enabling so enableNetwork with disableOthers can switch
                    // networks, followed by reconnect.
                    manager.disconnect();
                    Log.d(getClass(), "### trying to connect to: " + scanResult.SSID);
                    result = manager.enableNetwork(i.networkId, true);
                    Log.d(getClass(), "### enableNetwork returned " + result);
                    manager.reconnect();
                    break;
                }
            }

        } catch (Throwable t) {
            Log.w(getClass(), "seen this on Samsung Galaxy S4");
            t.printStackTrace();
        }

        Log.d(getClass(), "enableNetwork returned " + result);

        return result;
    }

    private enum ResultFitGrade {
        MATCH_NONE, MATCH_PARTIAL, MATCH_EXACTLY;
    }

}
