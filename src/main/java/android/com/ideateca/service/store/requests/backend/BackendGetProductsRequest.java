/*
 * Fetches the product list from the backend in a background task and hands it to a listener.
 * setServerHelper must be called before execute: without a helper, doInBackground fails with a
 * fixed message. Otherwise it calls BackendHelper.getProducts and turns an IOException, which
 * includes a status other than 200, or a JSONException into an error carrying that exception's
 * message. onPreExecute reports started, and onPostExecute reports either completed with the
 * products or failed with the message.
 */
package android.com.ideateca.service.store.requests.backend;

import android.app.Activity;
import android.com.ideateca.service.store.StoreProduct;
import android.com.ideateca.service.store.requests.RequestResponse;
import android.com.ideateca.service.store.requests.RequestResponseError;
import android.com.ideateca.service.store.requests.RequestResponseSuccess;
import android.com.ideateca.service.store.requests.StoreRequest;
import android.com.ideateca.service.store.requests.backend.util.BackendHelper;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Fetches the product list from the custom backend server.
 */
public class BackendGetProductsRequest extends StoreRequest {

	public interface BackendGetProductsRequestListener {
		void onBackendGetProductsStarted(BackendGetProductsRequest request);
		void onBackendGetProductsFailed(BackendGetProductsRequest request, String errorMessage);
		void onBackendGetProductsCompleted(BackendGetProductsRequest request, ArrayList<StoreProduct> products);
	}

	private BackendGetProductsRequestListener listener;

	private BackendHelper serverHelper = null;

	public BackendGetProductsRequest(Activity activity, BackendGetProductsRequestListener listener) {
		// The billing service is null because this request only talks to the backend.
		super(activity, null);
		this.listener = listener;
	}

	public void setServerHelper(BackendHelper serverHelper) {
		this.serverHelper = serverHelper;
	}

	@Override
	protected void onPreExecute() {
		this.listener.onBackendGetProductsStarted(this);
	}

	@Override
	protected RequestResponse doInBackground(Void... voids) {
		RequestResponse requestResponse = null;

		if (serverHelper == null) {
			requestResponse = new RequestResponseError("No backend helper has been set");
		} else {
			try {
				// getProducts does network I/O, so it has to run here on the background thread and
				// not in the callbacks.
				requestResponse = new RequestResponseSuccess(serverHelper.getProducts());
			} catch (IOException e) {
				requestResponse = new RequestResponseError(e.getLocalizedMessage());
			} catch (JSONException e) {
				requestResponse = new RequestResponseError(e.getLocalizedMessage());
			}
		}

		return requestResponse;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onPostExecute(RequestResponse requestResponse) {
		if (requestResponse.isSuccess()) {
			// The cast holds because the only success built above wraps the list from getProducts.
			this.listener.onBackendGetProductsCompleted(this, (ArrayList<StoreProduct>)requestResponse.getResponse());
		} else {
			this.listener.onBackendGetProductsFailed(this, requestResponse.getError());
		}
	}
}
