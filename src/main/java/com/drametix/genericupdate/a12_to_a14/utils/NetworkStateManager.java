/*
 * Wraps the system ConnectivityManager to classify the active network into one of the int states
 * and to hold one registered NetworkCallback. getNetworkStatus and isNetworkConnected query the
 * active network on every call and cache nothing. registerNetWorkCallback stores the callback so
 * triggerNetworkOnAvailable can replay onAvailable and unregisterNetWorkCallback can remove it. A
 * later registration replaces the stored reference, so only the latest callback can be replayed or
 * unregistered.
 */
package com.drametix.genericupdate.a12_to_a14.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

public class NetworkStateManager {
    private ConnectivityManager mConnectivityManager;
    private ConnectivityManager.NetworkCallback mCallback;

    public final static int NO_INTERNET = 0;
    public final static int WIFI_CONNECTING = 1;
    public final static int MOBILE_CONNECTING = 2;
    public final static int ETHERNET_CONNECTING = 3;
    public final static int OTHER_CONNECTING = 4;

    public NetworkStateManager(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Returns an integer indicating state of network
     * <p>
     * If there is no internet, it returns NO_INTERNET (0)
     * <p>
     * If there is internet and activeNetworkInfo type is TYPE_WIFI, then it returns
     * WIFI_CONNECTING(1) . If the activeNetworkInfo of type TYPE_MOBILE then it returns
     * MOBILE_CONNECTING(2). If the activeNetworkInfo is TYPE_ETHERNET then it returns
     * ETHERNET_CONNECTING(3)
     *
     * @return state of network
     */
    public int getNetworkStatus() {
        if (mConnectivityManager != null) {
            NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            // Only a connected network counts, so a network that is still connecting yields
            // NO_INTERNET here. isNetworkConnected, by contrast, accepts connecting networks.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                switch (activeNetworkInfo.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        return WIFI_CONNECTING;
                    case ConnectivityManager.TYPE_MOBILE:
                        return MOBILE_CONNECTING;
                    case ConnectivityManager.TYPE_ETHERNET:
                        return ETHERNET_CONNECTING;
                    default:
                        // Any transport type other than Wi-Fi, mobile or Ethernet maps to
                        // OTHER_CONNECTING.
                        return OTHER_CONNECTING;
                }
            }
        }
        return NO_INTERNET;
    }

    /**
     * Returns a boolean to indicate if internet is connected or connecting
     *
     * @return the connection status
     */
    public boolean isNetworkConnected() {
        if (mConnectivityManager == null) {
            return false;
        }

        NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
    }

    public void registerNetWorkCallback(ConnectivityManager.NetworkCallback callback) {
        // A null callback is ignored and any earlier one stays stored.
        if (callback != null) {
            mCallback = callback;
            mConnectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), mCallback);
        }
    }
	
    public void triggerNetworkOnAvailable() {
		// Re-run the registered callback for the currently active network
        if (mCallback != null) {
			// Calls onAvailable directly on the caller's thread. The active network passed in may
			// be null when nothing is connected.
			mCallback.onAvailable(mConnectivityManager.getActiveNetwork());
        }
    }

    public void unregisterNetWorkCallback() {
        if (mConnectivityManager != null) {
            mConnectivityManager.unregisterNetworkCallback(mCallback);
        }
    }
}
