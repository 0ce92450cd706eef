/*
 * Stand-in for the Play Games achievements API (sign-in service): the achievements screen intent
 * and unlocking, which succeeds (status 0) only while the client is connected.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class Achievements {

	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

	public interface UpdateAchievementResult extends Result {
		String getAchievementId();
	}

	public Intent getAchievementsIntent(GoogleApiClient apiClient) {
		return new Intent(ACTION_SHOW_ACHIEVEMENTS);
	}

	/**
	 * Nothing is unlocked or stored, and the status shows only whether the client is connected;
	 * the result is ready at once rather than coming from the Play Games service.
	 */
	public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient apiClient, final String id) {
		final Status status = new Status(apiClient.isConnected() ? CommonStatusCodes.SUCCESS : CommonStatusCodes.SIGN_IN_REQUIRED);
		return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult() {
			@Override
			public String getAchievementId() {
				return id;
			}

			@Override
			public Status getStatus() {
				return status;
			}
		});
	}
}
