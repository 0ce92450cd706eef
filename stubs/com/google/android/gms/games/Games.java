/*
 * Stand-in for the Play Games API entry points (sign-in service): the two APIs the app uses.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.request.Requests;

public final class Games {

	public static final Achievements Achievements = new Achievements();

	public static final Requests Requests = new Requests();
}
