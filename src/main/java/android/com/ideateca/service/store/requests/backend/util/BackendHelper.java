/*
 * Talks HTTP to the backend at the base address url and tags every call with the platform as a
 * query parameter. getProducts sends GET to products and parses the answer as a JSON array of
 * StoreProducts. verifyPurchase POSTs the purchase data to verify and parses the answer as one
 * StorePurchase object. Both go through request, which throws an IOException for any status but
 * 200 and, while debug is set, logs the request and the answer at debug level. setUrl and setDebug
 * affect only calls made after them.
 */
package android.com.ideateca.service.store.requests.backend.util;

import android.app.Activity;
import android.com.ideateca.service.store.StoreProduct;
import android.com.ideateca.service.store.StorePurchase;

import com.ideateca.core.util.Log;
import com.ideateca.core.util.Log.LogLevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Speaks HTTP to the custom backend server at url: GET products lists the products, POST verify
 * turns unverified purchase data into a verified purchase. Both name the platform.
 */
public class BackendHelper {

	private Activity activity;
	private int platform;
	private String url;
	private boolean debug;

	public BackendHelper(Activity activity, int platform, String url, boolean debug) {
		this.activity = activity;
		this.platform = platform;
		this.url = url;
		this.debug = debug;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public ArrayList<StoreProduct> getProducts() throws IOException, JSONException {
		return StoreProduct.fromJSONArray(new JSONArray(request("GET", "products", null)));
	}

	public StorePurchase verifyPurchase(String data) throws IOException, JSONException {
		return StorePurchase.fromJSONObject(new JSONObject(request("POST", "verify", data)));
	}

	/**
	 * Returns the answer's text; any status but 200 throws with that text.
	 */
	private String request(String method, String path, String body) throws IOException {
		// For example, base url B, path products and platform 1 give B/products?platform=1.
		URL address = new URL(url + "/" + path + "?platform=" + platform);
		if (debug) {
			Log.log(LogLevel.IDTK_LOG_DEBUG, "Backend request: " + method + " " + address + (body != null ? " " + body : ""));
		}

		HttpURLConnection connection = (HttpURLConnection)address.openConnection();
		try {
			connection.setRequestMethod(method);
			if (body != null) {
				// setDoOutput has to come before getOutputStream; the body is sent as UTF-8 bytes.
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes(StandardCharsets.UTF_8));
				out.close();
			}

			int status = connection.getResponseCode();
			// Statuses of 400 and above carry their text on the error stream; getErrorStream can
			// return null, which is read as an empty answer.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			if (debug) {
				Log.log(LogLevel.IDTK_LOG_DEBUG, "Backend answer: " + status + " " + answer);
			}

			// The status is checked only after the body is read, so the exception message includes
			// the server's text, as in the "Backend error 403: ..." that a test expects.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("Backend error " + status + ": " + answer);
			}
			return answer;
		} finally {
			// The finally block means the connection is released both on return and on every throw
			// above.
			connection.disconnect();
		}
	}
}
