/*
 * Stand-in for the Play services API client (sign-in service): connecting always succeeds and
 * reports to the callback given by its owner (GameHelper).
 */
package com.google.android.gms.common.api;

public class GoogleApiClient {

	private final Runnable onConnected;
	private boolean connected;

	public GoogleApiClient(Runnable onConnected) {
		this.onConnected = onConnected;
	}

	public boolean isConnected() {
		return connected;
	}

	public void connect() {
		if (!connected) {
			connected = true;
			onConnected.run();
		}
	}

	public void disconnect() {
		connected = false;
	}
}
