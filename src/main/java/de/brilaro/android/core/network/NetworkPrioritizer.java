package de.brilaro.android.core.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import java.util.ArrayList;

public class NetworkPrioritizer {

    /**
     * Stack of saved preferences shared by every caller in the process; on API 21+ it holds
     * Network objects, below it holds Integer network types, and pops must match pushes in reverse
     * order.
     */
    static ArrayList mNetworkPrefs = new ArrayList();

    /**
     * Wraps the ConnectivityManager.setNetworkPreference functionality but
     * also supports the process default network of higher Android versions.
     *
     * @param context    The current application context.
     * @param preference The network type, i.e. wifi or mobile. For A list of
     *                   possible values which may be used here look at ConnectivityManager class.
     * @return False if an error occured, true otherwise.
     */
    public static boolean prioritizeNetworkType(Context context,
                                                int preference) {
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // requires API level 21
            Network[] networks = conMgr.getAllNetworks();
            for (Network network : networks) {
                // Compares the type of each live network against the requested type; the first
                // network of that type wins, later ones are never tried.
                int netType = conMgr.getNetworkInfo(network).getType();
                if (netType == preference) {
                    try {
                        // save the old preference
                        Network oldPref = ConnectivityManager.getProcessDefaultNetwork();
                        // set the new preference by using the current one
                        ConnectivityManager.setProcessDefaultNetwork(network);
                        // push this onto the stack so we don't forget to
                        // reconnect later on
                        mNetworkPrefs.add(oldPref);
                        return true;
                    } catch (Exception e) {
                        // Nothing is pushed when setting the default fails, so no pop must be
                        // paired with a false return.
                        return false;
                    }
                }
            }

            // Reached when no live network has the requested type; the stack is left unchanged.
            return false;
        }


        // Pre-21 path: the old global preference is pushed before being overwritten so
        // popNetworkPreference can restore it.
        int oldPref = conMgr.getNetworkPreference();
        // add net pref to list
        mNetworkPrefs.add(new Integer(oldPref));
        // change net pref to new one
        conMgr.setNetworkPreference(preference);// deprecated
        return true;
    }

    /**
     * Reverts to the previous {@link ConnectivityManager} network preferences.
     * Note: Care must be taken here to note have more <code>pop</code> calls
     * then <code>prioritize</code> calls unless you planning a crash. The
     * method here checks before removing the past entry from the
     * {@link ArrayList} to see if the stack size is greater than zero.
     *
     * @param context The current application context.
     * @return True if the preferences were popped successfully, false
     * otherwise.
     */
    public static boolean popNetworkPreference(Context context) {
        // With an empty stack nothing is restored and false is returned instead of removing from
        // an empty list.
        if (mNetworkPrefs.size() == 0) {
            // do not crash us if there are more pops than pushes!
            return false;
        }

        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int lastIndex = mNetworkPrefs.size() - 1;
            try {
                // The entry is removed before restoring, so a failed restore still consumes it.
                Network oldNetwork = (Network) mNetworkPrefs.get(lastIndex);
                mNetworkPrefs.remove(lastIndex);
                // If restoring fails, the next older entry is tried by recursion until one
                // succeeds or the stack is empty, which then yields false.
                return ConnectivityManager.setProcessDefaultNetwork(oldNetwork) ? true : popNetworkPreference(context);
            } catch (Exception e) {
                return popNetworkPreference(context);
            }
        }

        // remove last entry
        int oldPref = (Integer) mNetworkPrefs.remove(mNetworkPrefs.size() - 1);
        // restore the previous net pref
        conMgr.setNetworkPreference(oldPref);// deprecated
        return true;
    }

    /**
     * Simply wraps around the 2 methods above to allow developers to not have
     * to bother with pairing & popping.
     */
    public static class NetworkPreference {
        /**
         * Null after destroy, so a second destroy or the finalizer does not pop a second time.
         */
        Context mContext = null;

        public NetworkPreference(Context context, int networkType) {
            // The context is kept only when an entry was pushed, so destroy pops only its own
            // entry.
            if (prioritizeNetworkType(context, networkType)) {
                this.mContext = context;
            }
        }

        public void destroy() {
            if (mContext != null) {
                popNetworkPreference(mContext);
                mContext = null;
            }
        }

        @Override
        protected void finalize() {
            // Finalizer runs destroy as a fallback when destroy was not called, at an
            // unpredictable time.
            destroy();
        }
    }

}
