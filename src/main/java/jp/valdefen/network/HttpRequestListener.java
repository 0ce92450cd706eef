package jp.valdefen.network;

/**
 * Result of an HttpPostAsyncTask, called on the main thread.
 */
public interface HttpRequestListener {
	void onReceiveResponse(HttpPostAsyncTask httpAsync, String resp);
	void onReceiveError(HttpPostAsyncTask httpAsync, Exception e);
}
