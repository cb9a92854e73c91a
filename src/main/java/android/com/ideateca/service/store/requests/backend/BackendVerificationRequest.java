/*
 * Sends purchase data to the backend in a background task and reports the verified purchase to a
 * listener. setServerHelper and setData must both be called before execute, since doInBackground
 * reads them. BackendHelper.verifyPurchase POSTs the data and parses the answer as a
 * StorePurchase. A missing helper fails with a fixed message, and an IOException, including a
 * status other than 200, or a JSONException fails with its own message. Started is reported in
 * onPreExecute, then completed or failed in onPostExecute.
 */
package android.com.ideateca.service.store.requests.backend;

import android.app.Activity;
import android.com.ideateca.service.store.StorePurchase;
import android.com.ideateca.service.store.requests.RequestResponse;
import android.com.ideateca.service.store.requests.RequestResponseError;
import android.com.ideateca.service.store.requests.RequestResponseSuccess;
import android.com.ideateca.service.store.requests.StoreRequest;
import android.com.ideateca.service.store.requests.backend.util.BackendHelper;

import java.io.IOException;

import org.json.JSONException;

/**
 * Sends unverified purchase data to the custom backend server, which answers the verified
 * purchase.
 */
public class BackendVerificationRequest extends StoreRequest {

	public interface BackendVerificationRequestListener {
		void onBackendVerificationStarted(BackendVerificationRequest request);
		void onBackendVerificationFailed(BackendVerificationRequest request, String errorMessage);
		void onBackendVerificationCompleted(BackendVerificationRequest request, StorePurchase purchase);
	}

	private BackendVerificationRequestListener listener;

	private BackendHelper serverHelper = null;
	/**
	 * Passed unchanged to verifyPurchase; if it is left null, the POST goes out with no body,
	 * because request writes only a non-null body.
	 */
	private String data = null;

	public BackendVerificationRequest(Activity activity, BackendVerificationRequestListener listener) {
		super(activity, null);
		this.listener = listener;
	}

	public void setServerHelper(BackendHelper serverHelper) {
		this.serverHelper = serverHelper;
	}

	public void setData(String data) {
		this.data = data;
	}

	@Override
	protected void onPreExecute() {
		this.listener.onBackendVerificationStarted(this);
	}

	@Override
	protected RequestResponse doInBackground(Void... voids) {
		RequestResponse requestResponse = null;

		if (serverHelper == null) {
			requestResponse = new RequestResponseError("No backend helper has been set");
		} else {
			try {
				requestResponse = new RequestResponseSuccess(serverHelper.verifyPurchase(data));
			} catch (IOException e) {
				requestResponse = new RequestResponseError(e.getLocalizedMessage());
			} catch (JSONException e) {
				requestResponse = new RequestResponseError(e.getLocalizedMessage());
			}
		}

		return requestResponse;
	}

	@Override
	protected void onPostExecute(RequestResponse requestResponse) {
		if (requestResponse.isSuccess()) {
			// The cast holds because the only success built above wraps verifyPurchase's
			// StorePurchase.
			this.listener.onBackendVerificationCompleted(this, (StorePurchase)requestResponse.getResponse());
		} else {
			this.listener.onBackendVerificationFailed(this, requestResponse.getError());
		}
	}
}
