/*
 * Starts the Google Play purchase flow for one product. Callers set the request code, productId,
 * productType and payload first. doInBackground asks the billing service for a buy intent with API
 * version 3 and launches it through startIntentSenderForResult under that request code. Success
 * here means only that the purchase screen was launched; the outcome comes back later through the
 * activity's result for the same request code. For that reason the listener hears only about the
 * start and about failures.
 */
package android.com.ideateca.service.store.requests;

import android.app.Activity;
import android.app.PendingIntent;
import android.com.ideateca.service.store.consts.ApiVersion;
import android.com.ideateca.service.store.consts.ResponseCode;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.ideateca.core.util.Log;
import com.ideateca.core.util.Log.LogLevel;

public class PurchaseItemRequest extends StoreRequest {

	public interface PurchaseItemRequestListener {
		void onItemPurchaseStarted(PurchaseItemRequest request, String productId);
		void onItemPurchaseFailed(PurchaseItemRequest request, String productId, String error);
	}

	private PurchaseItemRequestListener listener;

	/**
	 * Stays 0 if setRequestCode is never called; the activity's result handling must use the same
	 * value.
	 */
	private int requestCode;
	private String productId;
	private String productType;
	private String payload;
	
	public PurchaseItemRequest(Activity activity, IInAppBillingService service, PurchaseItemRequestListener listener) {
		super(activity, service);
		this.listener = listener;
	}
	
	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}
	
	public void setProductId(String productId) {
		this.productId = productId;
	}
	
	public void setProductType(String productType) {
		this.productType = productType;
	}
	
	public void setPayload(String payload) {
		this.payload = payload;
	}
	
	
	public int getRequestCode() {
		return this.requestCode;
	}
	public String getProductId() {
		return this.productId;
	}
	
	public String getProductType() {
		return productType;
	}
	
	public String getPayload() {
		return payload;
	}

	
	
	
	
	@Override
	protected void onPreExecute() {
		this.listener.onItemPurchaseStarted(this, this.productId);
	}

	@Override
	protected RequestResponse doInBackground(Void... voids) {
    	RequestResponse requestResponse = null;
    	
    	// Only productId is validated; productType and payload go to the service exactly as set.
    	if (productId == null || this.productId.equalsIgnoreCase("")) {
    		requestResponse = new RequestResponseError("Product id is not valid");
    	} else {
    		try {
    			Bundle buyIntentBundle = this.service.getBuyIntent(ApiVersion.API_VERSION_3, 
						this.activity.getPackageName(), 
						this.productId, 
    					this.productType,
						this.payload);

    			// Reads the response code from the bundle through ResponseCode, before BUY_INTENT
    			// is used.
    			int response = ResponseCode.getResponseCodeFromBundle(buyIntentBundle);

    			if (response != 0) {
    				Log.log(LogLevel.IDTK_LOG_ERROR, 
    						"Unable to buy item, Error response: " 
    						+ ResponseCode.getResponseDesc(response));
    				requestResponse = new RequestResponseError(ResponseCode.getResponseDesc(response));
    			} else {
    				// BUY_INTENT is read only after a zero response code, which is when the
    				// service supplies it.
    				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

					Log.log(LogLevel.IDTK_LOG_DEBUG, "Launching buy intent for " + this.productId + ". Request code: " + requestCode);
    				// Launches with a new empty Intent and zero flag values. The result is
    				// delivered to the activity under requestCode.
    				activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
    						requestCode, new Intent(),
    						0, 0, 0);
    				// The success payload is null, because the purchase result arrives later
    				// through the activity.
    				requestResponse = new RequestResponseSuccess(null);

    			}
    		} catch (IntentSender.SendIntentException e) {
    			requestResponse = new RequestResponseError(e.getLocalizedMessage());
    		} catch (RemoteException e) {
    			requestResponse = new RequestResponseError(e.getLocalizedMessage());
    		}
    	}
		
		return requestResponse;
	}

	@Override
	protected void onPostExecute(RequestResponse requestResponse) {
		// A successful launch produces no callback; only errors reach the listener, together with
		// the productId.
		if (!requestResponse.isSuccess()) {
			this.listener.onItemPurchaseFailed(this, this.productId, requestResponse.getError());
		}
	}
}
