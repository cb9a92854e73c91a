/*
 * Checks whether Google Play in-app billing version 3 supports in-app items for this package, and
 * hands the listener a single boolean. A non-zero response code or a RemoteException both yield
 * false. The listener gets no error text, so the reason for a false is not passed on.
 */
package android.com.ideateca.service.store.requests;

import android.app.Activity;
import android.com.ideateca.service.store.consts.ApiVersion;
import android.com.ideateca.service.store.consts.ItemTypes;
import android.com.ideateca.service.store.consts.ResponseCode;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

public class IsBillingAvailableRequest extends StoreRequest {

	public interface IsBillingAvailableRequestListener {
		void onIsBillingAvailableRequestCompleted(IsBillingAvailableRequest request, boolean isBillingAvailable);
	}
	
	private IsBillingAvailableRequestListener listener;
	
	public IsBillingAvailableRequest(Activity activity, IInAppBillingService service, IsBillingAvailableRequestListener listener) {
		super(activity, service);
		this.listener = listener;
	}

	/**
	 * There is no start notification, because the listener interface has only a completion method.
	 */
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected RequestResponse doInBackground(Void... arg0) {
		RequestResponse requestResponse = null;

		try {
			int response = service.isBillingSupported(ApiVersion.API_VERSION_3, activity.getPackageName(), ItemTypes.ITEM_TYPE_INAPP);

			// Zero is the billing OK code; the code itself is kept as the success payload.
			if (response == 0) {
				requestResponse = new RequestResponseSuccess(response);
			} else {
				requestResponse = new RequestResponseError(ResponseCode.getResponseDesc(response));
			}
		} catch (RemoteException e) {
			requestResponse = new RequestResponseError(e.getLocalizedMessage());
		}

		return requestResponse;
	}

	@Override
	protected void onPostExecute(RequestResponse requestResponse) {
		if (requestResponse.isSuccess()) {
			this.listener.onIsBillingAvailableRequestCompleted(this, true);
		} else {
			this.listener.onIsBillingAvailableRequestCompleted(this, false);
		}
	}
}
