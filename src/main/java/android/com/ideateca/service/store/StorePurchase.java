/*
 * Holds one purchase record and converts it to and from org.json, with lists handled by looping
 * over the single-object methods. Reading is stricter than for products. transactionId,
 * purchaseTime, purchaseState and productId are required and throw JSONException when absent.
 * notificationId and quantity fall back to defaults.
 */
package android.com.ideateca.service.store;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorePurchase {

	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED,
		EXPIRED;
		
		/**
		 * Maps a position to a state and returns CANCELED for any index outside 0 to 3; for
		 * example, valueOf(4) gives CANCELED.
		 */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] types = PurchaseState.values();
			if (index >= 0 && index < types.length) {
				return types[index];
			} else {
				return CANCELED;
			}
		}
	};
	
	
	public String transactionId;
	public String notificationId;
	public String purchaseTime;
	public PurchaseState purchaseState;
	public String productId;
	public int quantity;



	
	public static JSONObject toJSONObject(StorePurchase purchase) throws JSONException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("transactionId", purchase.transactionId);
		jsonObj.put("notificationId", purchase.notificationId);
		jsonObj.put("purchaseTime", purchase.purchaseTime);
		// The state is stored by ordinal: 0 PURCHASED, 1 CANCELED, 2 REFUNDED, 3 EXPIRED.
		jsonObj.put("purchaseState", purchase.purchaseState.ordinal());
		jsonObj.put("productId", purchase.productId);
		jsonObj.put("quantity", purchase.quantity);
		
		return jsonObj;
	}
	
	
	public static JSONArray toJSONArray(ArrayList<StorePurchase> arrayOfPurchases) throws JSONException {
		JSONArray jsonArray = new JSONArray();
		
		for (StorePurchase purchase : arrayOfPurchases) {
			jsonArray.put(toJSONObject(purchase));
		}
		
		return jsonArray;
	}
	
	
	public static StorePurchase fromJSONObject(JSONObject jsonObj) throws JSONException {
		StorePurchase purchase = new StorePurchase();
		
		purchase.transactionId = jsonObj.getString("transactionId");
		purchase.notificationId = jsonObj.optString("notificationId", "");
		purchase.purchaseTime = jsonObj.getString("purchaseTime");
		// Indexes values() directly, so a stored number outside 0 to 3 throws
		// ArrayIndexOutOfBoundsException instead of taking the CANCELED fallback of valueOf(int).
		purchase.purchaseState = PurchaseState.values()[jsonObj.getInt("purchaseState")];
		purchase.productId = jsonObj.getString("productId");
		// A missing quantity counts as one item.
		purchase.quantity = jsonObj.optInt("quantity", 1);
		
		return purchase;
	}
	
	
	public static ArrayList<StorePurchase> fromJSONArray(JSONArray jsonArray) throws JSONException {
		ArrayList<StorePurchase> arrayOfPurchases = new ArrayList<StorePurchase>();
		
		for (int i = 0; i < jsonArray.length(); ++i) {
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			StorePurchase purchase = fromJSONObject(jsonObj);
			
			arrayOfPurchases.add(purchase);
		}
		
		return arrayOfPurchases;
	}
}
