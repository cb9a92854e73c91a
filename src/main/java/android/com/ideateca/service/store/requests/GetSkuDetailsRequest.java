/*
 * Fetches details for a list of product ids from the Google Play billing service and turns each
 * returned JSON string into a StoreProduct. doInBackground only validates the id array and makes
 * the getSkuDetails call. Reading the RESPONSE_CODE, parsing the details and calling the listener
 * all happen in onPostExecute on the returned Bundle. Setters must be called before execution,
 * because doInBackground reads productIds once.
 */
package android.com.ideateca.service.store.requests;

import android.app.Activity;
import android.com.ideateca.service.store.StoreProduct;
import android.com.ideateca.service.store.StoreProduct.ProductType;
import android.com.ideateca.service.store.consts.ApiVersion;
import android.com.ideateca.service.store.consts.GetSkuDetailsRequestKey;
import android.com.ideateca.service.store.consts.ItemTypes;
import android.com.ideateca.service.store.consts.ResponseCode;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSkuDetailsRequest extends StoreRequest {

	public interface GetSkuDetailsRequestListener {
		void onSkuDetailsRequestStarted(GetSkuDetailsRequest request);
		void onSkuDetailsRequestFailed(GetSkuDetailsRequest request, String error);
		void onSkuDetailsRequestCompleted(GetSkuDetailsRequest request, ArrayList<StoreProduct> featureList);
	}
	
	private GetSkuDetailsRequestListener listener;
	
	private boolean remote = false;
	private String[] productIds = null;
	
	public GetSkuDetailsRequest(Activity activity, IInAppBillingService service, GetSkuDetailsRequestListener listener) {
		super(activity, service);
		this.listener = listener;
	}
	
	public boolean isRemote() {
		return remote;
	}

	public void setRemote(boolean fetchFromRemote) {
		this.remote = fetchFromRemote;
	}

	public String[] getProductIds() {
		return productIds;
	}

	public void setProductIds(String[] productIds) {
		this.productIds = productIds;
	}







	@Override
	protected void onPreExecute() {
		this.listener.onSkuDetailsRequestStarted(this);
	}

	@Override
	protected RequestResponse doInBackground(Void... voids) {
    	RequestResponse requestResponse = null;
    	
    	// A null or empty array fails at once, without contacting the service.
    	if (productIds == null || productIds.length == 0) {
    		requestResponse = new RequestResponseError("You must supply a valid array of product ids to be fetched");
    	} else {
    		// Copies into a java.util.ArrayList, because Bundle.putStringArrayList needs one and
    		// Arrays.asList returns a fixed-size list of another class.
    		ArrayList<String> featureList = new ArrayList<String>(Arrays.asList(productIds));
    		Bundle querySkus = new Bundle();
    		querySkus.putStringArrayList(GetSkuDetailsRequestKey.GET_SKU_DETAILS_ITEM_LIST, featureList);

    		try {
    			// The query always uses the in-app item type, whatever the ids are.
    			Bundle skuDetails = service.getSkuDetails(ApiVersion.API_VERSION_3, 
    					activity.getPackageName(), 
    					ItemTypes.ITEM_TYPE_INAPP, 
    					querySkus);
    			
    			// The raw Bundle is passed on unparsed and is checked in onPostExecute.
    			requestResponse = new RequestResponseSuccess(skuDetails);
    			
    		} catch (RemoteException e) {
    			requestResponse = new RequestResponseError(e.getLocalizedMessage());
    		}
    	}
    	
    	return requestResponse;
	}
	
	@Override
	protected void onPostExecute(RequestResponse requestResponse) {
    	if (requestResponse.isSuccess()) {
    		Bundle skuDetails = (Bundle)requestResponse.getResponse();

    		if (skuDetails != null) {
    			// Bundle.getInt returns 0 when RESPONSE_CODE is absent, and 0 counts as success.
    			int response = skuDetails.getInt("RESPONSE_CODE");
    			if (response == 0) {

    				ArrayList<String> responseList
    					= skuDetails.getStringArrayList("DETAILS_LIST");

    				// fill product list
    				ArrayList<StoreProduct> productList = new ArrayList<StoreProduct>();
    				// An entry that fails JSON parsing or lacks a required key is printed and
    				// skipped, so the list can hold fewer products than ids requested.
    				for (String thisResponse : responseList) {
    					JSONObject object;
    					try {
    						object = new JSONObject(thisResponse);

    						String sku = object.getString("productId");
    						String type = object.getString("type");
    						String localizedPrice = object.getString("price");
    						String title = object.getString("title");
    						String description = object.getString("description");
    						String price = "0";
    						
    				        // Micros give the price directly: 990000 / 1000000f is 0.99f, which
    				        // becomes the string "0.99".
    				        if (object.has("price_amount_micros")) {
    				        	long rawPrice = object.getLong("price_amount_micros");
    				        	price = String.valueOf(rawPrice / 1000000f);
    				        } else {
    				        	// Without micros, the localized text is normalized: "$0,99"
    				        	// becomes "$0.99", and stripping everything but digits and dots
    				        	// leaves "0.99".
    				        	String tmpPrice = localizedPrice.replace(",", ".");

    				        	price = tmpPrice.replaceAll("[^0-9.]", "");
    				        }
                        	
        					StoreProduct product = new StoreProduct();
        					product.productId = sku;
        					// The details carry no separate alias, so the sku serves as both id
        					// and alias.
        					product.productAlias = sku;
        					product.price = new BigDecimal(price).doubleValue();
        					product.localizedPrice = localizedPrice;
        					product.title = title;
        					product.description = description;
        					
        					// The type field only separates in-app from subscription, so every
        					// in-app item is reported as CONSUMABLE.
        					if (type.equalsIgnoreCase(ItemTypes.ITEM_TYPE_INAPP)) {
            					product.productType = ProductType.CONSUMABLE;
        					} else if (type.equalsIgnoreCase(ItemTypes.ITEM_TYPE_SUBSCRIPTION)) {
            					product.productType = ProductType.AUTO_RENEWABLE_SUBSCRIPTION;
        					}

        					productList.add(product);

    					} catch (JSONException e) {
    						e.printStackTrace();
    					}
    				}

    				// Called even when every entry was skipped, in which case the list is empty.
    				this.listener.onSkuDetailsRequestCompleted(this, productList);
    			} else {

    				// A non-zero billing code reaches the listener as its text from
    				// ResponseCode.getResponseDesc.
    				this.listener.onSkuDetailsRequestFailed(this, ResponseCode.getResponseDesc(response));
    			}
    		}
    	} else {
    		this.listener.onSkuDetailsRequestFailed(this, requestResponse.getError());
    	}
	}
}
