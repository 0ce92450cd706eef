/*
 * Stand-in for the Play Games sign-in helper (sign-in service): signing in always succeeds and is
 * reported to the listener; on start it signs in only when told to connect on start.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.request.GameRequest;

import java.util.ArrayList;

public class GameHelper {

	private static final String TAG = "GameHelper";

	public interface GameHelperListener {
		void onSignInFailed();
		void onSignInSucceeded();
	}

	private GameHelperListener listener;
	private GoogleApiClient apiClient;
	private boolean connectOnStart = true;
	private boolean debugLog;

	public GameHelper(Activity activity, int clientsToUse) {
	}

	public void enableDebugLog(boolean enabled) {
		debugLog = enabled;
	}

	public void setup(final GameHelperListener listener) {
		this.listener = listener;
		apiClient = new GoogleApiClient(new Runnable() {
			@Override
			public void run() {
				if (debugLog) Log.d(TAG, "signed in");
				listener.onSignInSucceeded();
			}
		});
	}

	public GoogleApiClient getApiClient() {
		return apiClient;
	}

	public void setConnectOnStart(boolean connectOnStart) {
		this.connectOnStart = connectOnStart;
	}

	public void onStart(Activity activity) {
		if (connectOnStart) {
			apiClient.connect();
		}
	}

	public void onStop() {
		apiClient.disconnect();
	}

	/** Sign-in here needs no resolution screen, so there is no result to handle. */
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
	}

	public void reconnectClient() {
		apiClient.disconnect();
		apiClient.connect();
	}

	public void beginUserInitiatedSignIn() {
		if (apiClient.isConnected()) {
			listener.onSignInSucceeded();
		} else {
			apiClient.connect();
		}
	}

	public ArrayList<GameRequest> getRequests() {
		return Games.Requests.getPendingRequests();
	}
}
