/*
 * Asks the Google Play billing service to consume one in-app purchase and reports the start,
 * success or failure to a listener. Callers set productId, transactionId and type before running
 * it. onPreExecute reports the start, and doInBackground validates the fields and calls
 * consumePurchase with API version 3. onPostExecute then turns the resulting RequestResponse into
 * the completed or failed callback. The transactionId is the value sent as the purchase token,
 * while productId is only checked and logged.
 */
package android.com.ideateca.service.store.requests;

import android.app.Activity;
import android.com.ideateca.service.store.StoreProduct.ProductType;
import android.com.ideateca.service.store.consts.ApiVersion;
import android.com.ideateca.service.store.consts.ItemTypes;
import android.com.ideateca.service.store.consts.ResponseCode;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.ideateca.core.util.Log;
import com.ideateca.core.util.Log.LogLevel;

public class ConsumeItemRequest extends StoreRequest {

	public interface ConsumeItemRequestListener
	{
		void onItemConsumptionStarted(ConsumeItemRequest request, String transactionId);
		void onItemConsumptionFailed(ConsumeItemRequest request, String transactionId, String error);
		void onItemConsumptionCompleted(ConsumeItemRequest request, String transactionId);
	}
	
	private ConsumeItemRequestListener listener;
	
    private String productId = null;
    private String transactionId = null;
    private String type = null;
	
	public ConsumeItemRequest(Activity activity, IInAppBillingService service, ConsumeItemRequestListener listener)
	{
		super(activity, service);
		this.listener = listener;
	}
	
	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getType() {
		return type;
	}

	/**
	 * Consumable and non-consumable both map to the in-app type. Any other value, including null,
	 * maps to the subscription type, which doInBackground then rejects.
	 */
	public void setType(ProductType productType) {
		if (productType == ProductType.CONSUMABLE || productType == ProductType.NON_CONSUMABLE) {
			this.type = ItemTypes.ITEM_TYPE_INAPP;
		} else {
			this.type = ItemTypes.ITEM_TYPE_SUBSCRIPTION; 
		}
	}

	
	
	
	
	
	
	
    @Override
    protected void onPreExecute() {
        this.listener.onItemConsumptionStarted(this, this.transactionId);
    }
    
    @Override
    protected RequestResponse doInBackground(Void... voids) {
    	RequestResponse requestResponse = null;
    	
    	// The checks run in order and stop at the first failure, so a missing productId is
    	// reported even when transactionId is missing too.
    	if (productId == null || productId.equalsIgnoreCase("")) {
        	requestResponse = new RequestResponseError("Product id is not valid");
    	} else if (transactionId == null || transactionId.equalsIgnoreCase("")) {
        	requestResponse = new RequestResponseError("Transaction id is not valid");
    	} else if (type == null || type.equalsIgnoreCase("")) {
        	requestResponse = new RequestResponseError("Product ype is not valid");
    	} else if (!type.equalsIgnoreCase(ItemTypes.ITEM_TYPE_INAPP) || type.equals(ItemTypes.ITEM_TYPE_SUBSCRIPTION)) {
    		requestResponse = new RequestResponseError("Items of type '" + type + "' can't be consumed.");
    	} else {
    		try {
    			
    			if (this.transactionId == null || this.transactionId.equals("")) {
    				requestResponse = new RequestResponseError("Can't consume '" + productId + "'. No transactionId.");
    			} else {
    				Log.log(LogLevel.IDTK_LOG_DEBUG, "Consuming sku: " + productId + ", transactionId: " + this.transactionId);
    				int response = this.service.consumePurchase(ApiVersion.API_VERSION_3, 
    						this.activity.getPackageName(), 
    						this.transactionId);
    				
    		        // Zero is the billing OK code; any other code becomes an error carrying the
    		        // text from ResponseCode.getResponseDesc.
    		        if (response != 0) {
    		        	requestResponse = new RequestResponseError(ResponseCode.getResponseDesc(response));
    		        } else {
    		        	// The success payload is the transactionId, although onPostExecute reads
    		        	// the id from the field instead.
    		        	requestResponse = new RequestResponseSuccess(transactionId);
    		        }
    			}
    		} catch (RemoteException e) {
    			// A RemoteException from the service binding becomes an error with the exception's
    			// message, so the listener still gets a failed callback.
    			requestResponse = new RequestResponseError(e.getLocalizedMessage());
    		}
    	} 
		
		return requestResponse;
    }
    
    @Override
    protected void onPostExecute(RequestResponse requestResponse) 
    {
    	// Every run ends in exactly one of the two listener callbacks, and both pass the
    	// transactionId field.
    	if (requestResponse.isSuccess()) 
    	{
    		Log.log(LogLevel.IDTK_LOG_DEBUG, "Successfully consumed productId: " + this.productId);
    		this.listener.onItemConsumptionCompleted(this, this.transactionId);
    	} 
    	else 
    	{
    		Log.log(LogLevel.IDTK_LOG_ERROR, requestResponse.getError());
    		this.listener.onItemConsumptionFailed(this, this.transactionId, requestResponse.getError());
    	}
    }	
}
