/*
 * Holds one framework Network, fixed at construction, for callback events.
 */
package com.norrelio.compat.net;

import android.net.Network;

/**
 * Wraps a Network handed to a NetworkCallbackCompat.
 */
public class NetworkCompat {
	private final Network mNetwork;

	public NetworkCompat(final Network network) {
		mNetwork = network;
	}
}
