/*
 * Stand-in for the Play Games requests API (sign-in service): holds the requests sent to this
 * player until they are accepted, and builds the send intent from its arguments.
 */
package com.google.android.gms.games.request;

import android.content.Intent;
import android.graphics.Bitmap;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Requests {

	public static final String ACTION_SEND_REQUEST = "com.google.android.gms.games.SEND_REQUEST";
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_DATA = "data";
	public static final String EXTRA_LIFETIME = "lifetime";
	public static final String EXTRA_ICON = "icon";
	public static final String EXTRA_DESCRIPTION = "description";

	public interface UpdateRequestsResult extends Result {
		Set<String> getRequestIds();
		int getRequestOutcome(String requestId);
	}

	private final List<GameRequest> pending = new ArrayList<>();

	/** A request from another player arrives. */
	public synchronized void addPendingRequest(GameRequest request) {
		pending.add(request);
	}

	/** The requests not yet accepted. */
	public synchronized ArrayList<GameRequest> getPendingRequests() {
		return new ArrayList<>(pending);
	}

	public Intent getSendIntent(GoogleApiClient apiClient, int type, byte[] data, int requestLifetimeDays, Bitmap icon, String description) {
		return new Intent(ACTION_SEND_REQUEST)
				.putExtra(EXTRA_TYPE, type)
				.putExtra(EXTRA_DATA, data)
				.putExtra(EXTRA_LIFETIME, requestLifetimeDays)
				.putExtra(EXTRA_ICON, icon)
				.putExtra(EXTRA_DESCRIPTION, description);
	}

	/** Accepts each id; accepted requests are no longer pending. */
	public synchronized PendingResult<UpdateRequestsResult> acceptRequests(GoogleApiClient apiClient, List<String> requestIds) {
		final Set<String> ids = new LinkedHashSet<>(requestIds);
		pending.removeIf(request -> ids.contains(request.getRequestId()));
		return new PendingResult<UpdateRequestsResult>(new UpdateRequestsResult() {
			@Override
			public Set<String> getRequestIds() {
				return ids;
			}

			@Override
			public int getRequestOutcome(String requestId) {
				return ids.contains(requestId) ? 0 : -1;
			}

			@Override
			public Status getStatus() {
				return new Status(CommonStatusCodes.SUCCESS);
			}
		});
	}
}
