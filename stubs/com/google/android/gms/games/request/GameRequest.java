/*
 * Stand-in for a Play Games request (gift or wish) sent by another player.
 */
package com.google.android.gms.games.request;

public class GameRequest {

	public static final int TYPE_GIFT = 1;
	public static final int TYPE_WISH = 2;

	private final String requestId;
	private final int type;
	private final byte[] data;

	public GameRequest(String requestId, int type, byte[] data) {
		this.requestId = requestId;
		this.type = type;
		this.data = data;
	}

	public String getRequestId() {
		return requestId;
	}

	public int getType() {
		return type;
	}

	public byte[] getData() {
		return data;
	}
}
