/*
 * Lets callers follow the default network without touching framework callback types: each
 * NetworkCallbackCompat owns one framework NetworkCallback that forwards events to its own
 * overridable methods, and the manager registers or unregisters that inner object. Unregistering
 * needs the same NetworkCallbackCompat that was registered, because only its inner callback is
 * known to the framework. The base event methods do nothing, so a subclass overrides the ones it
 * needs.
 */
package com.norrelio.compat.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

/**
 * Wraps the system's ConnectivityManager. Every call catches its own exceptions and then does
 * nothing or returns null.
 */
public class ConnectivityManagerCompat {
	/**
	 * Receives the framework callback's events, each Network wrapped as a NetworkCompat.
	 */
	public static class NetworkCallbackCompat {
		/**
		 * Every event wraps its Network in a new NetworkCompat, so two events for one network
		 * never share a wrapper.
		 */
		private final ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				NetworkCallbackCompat.this.onAvailable(new NetworkCompat(network));
			}

			@Override
			public void onLost(Network network) {
				NetworkCallbackCompat.this.onLost(new NetworkCompat(network));
			}

			@Override
			public void onUnavailable() {
				NetworkCallbackCompat.this.onUnavailable();
			}
		};

		public void onAvailable(NetworkCompat networkCompat) {
		}

		public void onLost(NetworkCompat networkCompat) {
		}

		public void onUnavailable() {
		}
	}

	public static ConnectivityManagerCompat getInstance(final Context context) {
		return new ConnectivityManagerCompat(context);
	}

	private final ConnectivityManager mConnectivityManager;

	private ConnectivityManagerCompat(final Context context) {
		mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public void registerDefaultNetworkCallback(final NetworkCallbackCompat networkCallbackCompat) {
		try {
			// A failure here, such as a missing permission, leaves the callback unregistered with
			// no sign to the caller.
			mConnectivityManager.registerDefaultNetworkCallback(networkCallbackCompat.mNetworkCallback);
		} catch (Exception ex) {
			// nothing to do
		}
	}

	public void unregisterNetworkCallback(final NetworkCallbackCompat networkCallbackCompat) {
		try {
			mConnectivityManager.unregisterNetworkCallback(networkCallbackCompat.mNetworkCallback);
		} catch (Exception ex) {
			// nothing to do
		}
	}

	public NetworkInfo getActiveNetworkInfo() {
		try {
			return mConnectivityManager.getActiveNetworkInfo();
		} catch (Exception ex) {
			return null;
		}
	}
}
