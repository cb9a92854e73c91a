/*
 * Holds one store product's data and converts it to and from org.json objects and arrays, in both
 * directions. The array methods only loop over the single-object methods, so both directions share
 * one field mapping. productType travels as its enum ordinal, which ties the JSON format to the
 * declaration order of ProductType.
 */
package android.com.ideateca.service.store;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreProduct {

	/**
	 * The declaration order is the JSON encoding: 0 is CONSUMABLE, 1 NON_CONSUMABLE and 2
	 * AUTO_RENEWABLE_SUBSCRIPTION.
	 */
	public enum ProductType {
		CONSUMABLE,
		NON_CONSUMABLE,
		AUTO_RENEWABLE_SUBSCRIPTION
	};
	
	
	public String productAlias;
	public String productId;
	public ProductType productType;
	public String title;
	public String description;
	public double price;
	public String localizedPrice;
	public String downloadURL;
	
	
	
	public static JSONObject toJSONObject(StoreProduct product) throws JSONException {
		JSONObject jsonObj = new JSONObject();
		// A null field leaves its key out, because Android's JSONObject.put removes the mapping
		// for a null value; fromJSONObject reads such keys back as null.
		jsonObj.put("productAlias", product.productAlias);
		jsonObj.put("productId", product.productId);
		// productType must be set, or ordinal() throws NullPointerException.
		jsonObj.put("productType", product.productType.ordinal());
		jsonObj.put("title", product.title);
		jsonObj.put("description", product.description);
		jsonObj.put("price", product.price);
		jsonObj.put("localizedPrice", product.localizedPrice);
		jsonObj.put("downloadURL", product.downloadURL);
		
		return jsonObj;
	}
	
	
	public static JSONArray toJSONArray(ArrayList<StoreProduct> arrayOfProducts) throws JSONException {
		JSONArray jsonArray = new JSONArray();
		
		for (StoreProduct product : arrayOfProducts) {
			jsonArray.put(toJSONObject(product));
		}
		
		return jsonArray;
	}
	
	
	public static StoreProduct fromJSONObject(JSONObject jsonObj) throws JSONException {
		StoreProduct product = new StoreProduct();
		
		product.productAlias = jsonObj.optString("productAlias", null);
		product.productId = jsonObj.optString("productId", null);
		// A missing key gives 0, which is CONSUMABLE; a number outside 0 to 2 throws
		// ArrayIndexOutOfBoundsException.
		product.productType = ProductType.values()[jsonObj.optInt("productType", 0)];
		product.title = jsonObj.optString("title", null);
		product.description = jsonObj.optString("description", null);
		product.price = jsonObj.optDouble("price", 0.0D);
		// Unlike the other text fields, a missing localizedPrice becomes "0" rather than null.
		product.localizedPrice = jsonObj.optString("localizedPrice", "0");
		product.downloadURL = jsonObj.optString("downloadURL", null);
		
		return product;
	}
	
	
	public static ArrayList<StoreProduct> fromJSONArray(JSONArray jsonArray) throws JSONException {
		ArrayList<StoreProduct> arrayOfProducts = new ArrayList<StoreProduct>();
		
		for (int i = 0; i < jsonArray.length(); ++i) {
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			StoreProduct product  = fromJSONObject(jsonObj);
			
			arrayOfProducts.add(product);
		}
		
		return arrayOfProducts;
	}
}
