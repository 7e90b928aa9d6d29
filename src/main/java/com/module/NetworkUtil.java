package com.module;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.text.TextUtils;

/**
 * System Wi-Fi and location services, and the request that joins the camera's Wi-Fi. The request's
 * callback is static so any instance can release it.
 */
public class NetworkUtil {
	private static ConnectivityManager.NetworkCallback mNetworkCallback = null;
	private final Context mContext;

	public NetworkUtil(Context context) {
		mContext = context.getApplicationContext();
	}

	public WifiManager getWifiManager() {
		return (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
	}

	public LocationManager getLocationManager() {
		return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	private ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Asks Android to join ssid (open when pwd is empty) and binds the process to it once
	 * available. An earlier request is released first. An empty ssid requests nothing.
	 */
	public void connectWifi(String ssid, String pwd) {
		if (TextUtils.isEmpty(ssid)) {
			return;
		}
		WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder().setSsid(ssid);
		if (!TextUtils.isEmpty(pwd)) {
			builder.setWpa2Passphrase(pwd);
		}
		NetworkRequest request = new NetworkRequest.Builder()
				.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
				.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				.setNetworkSpecifier(builder.build())
				.build();
		unregisterNetwork();
		final ConnectivityManager cm = getConnectivityManager();
		mNetworkCallback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				cm.bindProcessToNetwork(network);
			}
		};
		cm.requestNetwork(request, mNetworkCallback);
	}

	public void unregisterNetwork() {
		if (mNetworkCallback != null) {
			ConnectivityManager cm = getConnectivityManager();
			cm.unregisterNetworkCallback(mNetworkCallback);
			cm.bindProcessToNetwork(null);
			mNetworkCallback = null;
		}
	}
}
