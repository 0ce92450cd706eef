/*
 * Runs one form-encoded POST on AsyncTask's background thread and reports the result on the main
 * thread. doInBackground builds the body, sends it and returns the UTF-8 body of a 200 response.
 * Any exception, including one raised for a non-200 status, is stored in error and null is
 * returned. onPostExecute then calls exactly one listener method, or none when no listener was
 * set.
 */
package jp.valdefen.network;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import jp.valdefen.config.Config;
import jp.valdefen.util.HTTP;

/**
 * POSTs the params form-encoded (UTF-8) and hands the response body, or the exception, to the
 * listener on the main thread.
 */
public class HttpPostAsyncTask extends AsyncTask<Void, Void, String> {

	private final String url;
	private final Map<String, String> params;
	private HttpRequestListener listener;
	/**
	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs only after the
	 * background work finishes.
	 */
	private Exception error;

	/**
	 * @param config the app's settings; the request itself needs none of them (the caller puts the
	 * session and version into params).
	 */
	public HttpPostAsyncTask(String url, Map<String, String> params, Config config) {
		this.url = url;
		this.params = params;
	}

	public void setListener(HttpRequestListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Void... unused) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> param : params.entrySet()) {
				// Joins the pairs with &, so {sid: "a b"} becomes sid=a+b. A null key or value
				// makes URLEncoder throw, and that exception becomes the error.
				if (body.length() > 0) body.append('&');
				body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(HTTP.CONNECT_TIMEOUT_MILLIS);
			conn.setReadTimeout(HTTP.READ_TIMEOUT_MILLIS);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			// A non-200 status becomes an IOException such as "HTTP 500", so the listener receives
			// it as an error.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			ByteArrayOutputStream resp = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0; ) {
					resp.write(buf, 0, n);
				}
			}
			// Decoding only after every byte has been collected keeps intact any multi-byte
			// character that spans two reads.
			return resp.toString("UTF-8");
		} catch (Exception e) {
			error = e;
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	@Override
	protected void onPostExecute(String resp) {
		if (listener == null) return;
		if (error != null) {
			listener.onReceiveError(this, error);
		} else {
			listener.onReceiveResponse(this, resp);
		}
	}
}
