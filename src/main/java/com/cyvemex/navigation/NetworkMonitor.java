/*
 * Reports the device's active network as text. Whenever a connectivity broadcast arrives, it
 * pushes that text to NavigationNexus.fire_event as "OnNetworkStatusChanged". start registers a
 * receiver with the stored context and stop unregisters it, so stop before start does nothing. The
 * text is either "Connected=false" or "Connected=true", a newline, and a ConnectionType line
 * naming wifi, mobile or the raw type number.
 */
package com.cyvemex.navigation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkMonitor {
	static String LOG_NS = "NetworkMonitor";
	private BroadcastReceiver broadcastReceiver = null;
	private Context context = null;
	private ConnectivityManager connMgr = null;

	public NetworkMonitor(Context context) {
		this.context = context;
		this.connMgr = (ConnectivityManager) this.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Returns false when there is no active network, because getActiveNetworkInfo then gives null.
	 */
	public boolean internetConnected() {
		NetworkInfo networkInfo = this.connMgr.getActiveNetworkInfo();
		boolean isConnected = false;
		if ((networkInfo != null) && (networkInfo.isConnected())) {
			isConnected = networkInfo.isConnected();
		}

		return isConnected;
	}

	public String getNetworkStatus() {
		NetworkInfo networkInfo = this.connMgr.getActiveNetworkInfo();
		boolean isConnected = false;
		if ((networkInfo != null) && (networkInfo.isConnected())) {
			isConnected = networkInfo.isConnected();
		}

		String result;

		if (isConnected) {
			// networkInfo is non-null here because isConnected turns true only after the null
			// check passed.
			int connectionType = networkInfo.getType();
			// On a simulator, mobile is reported as wifi, and other types are reported by number.
			if (connectionType == ConnectivityManager.TYPE_WIFI)
				result = "Connected=true" + "\n" + "ConnectionType=" + "wifi";
			else if (connectionType == ConnectivityManager.TYPE_MOBILE)
				if (Util.isSimulator())
					result = "Connected=true" + "\n" + "ConnectionType="
							+ "wifi";
				else {
					result = "Connected=true" + "\n" + "ConnectionType="
							+ "mobile";
				}
			else {
				// Any other type is written as its numeric constant, so a type value of 9 yields
				// "ConnectionType=9".
				result = "Connected=true" + "\n" + "ConnectionType="
						+ Integer.toString(connectionType);
			}

		} else {
			result = "Connected=false";
		}

		return result;
	}

	public void start() {
		Log.d("Qt", "start network monitor");
		this.broadcastReceiver = new BroadcastReceiver() {
			// Runs for each connectivity change. Failures in building the status or firing the
			// event are logged, so no exception leaves onReceive.
			public void onReceive(Context inContext, Intent inIntent) {
				try {
					NavigationNexus.fire_event("OnNetworkStatusChanged",
							NetworkMonitor.this.getNetworkStatus());
				} catch (Exception e) {
					Logger.logError(NetworkMonitor.LOG_NS,
							"Could not get network status, error:"
									+ e.toString());
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// The receiver stays registered against this context until stop is called.
		this.context.registerReceiver(this.broadcastReceiver, intentFilter);
	}

	public void stop() {
		// Without this guard, calling stop before start would pass null to unregisterReceiver.
		if ((this.context != null) && (this.broadcastReceiver != null))
			this.context.unregisterReceiver(this.broadcastReceiver);
	}
}
