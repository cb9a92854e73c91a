package android.com.ideateca.service.store.requests;

import android.app.Activity;
import android.os.AsyncTask;

import com.android.vending.billing.IInAppBillingService;

/**
 * A store call run off the UI thread: started in onPreExecute, the call in doInBackground, and
 * its outcome handed to the request's listener in onPostExecute.
 */
public abstract class StoreRequest extends AsyncTask<Void, Void, RequestResponse> {

	protected Activity activity;
	/**
	 * Null for the backend requests, which reach the custom server instead of the store.
	 */
	protected IInAppBillingService service;

	public StoreRequest(Activity activity, IInAppBillingService service) {
		this.activity = activity;
		this.service = service;
	}
}
