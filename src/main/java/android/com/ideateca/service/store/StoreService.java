/*
 * Declares the store operations: initialization from a parameter map, an availability check,
 * product fetching from the store or a custom server, and buying, restoring, consuming and
 * finishing purchases.
 */
package android.com.ideateca.service.store;

import java.util.HashMap;

public interface StoreService 
{
	public void requestInitialization(HashMap<String, Object> storeParameters);
	public boolean canPurchase();
	public void start();
	public void fetchProductsFromCustomServer();
	public void fetchProductsFromStore(String[] productIds);
	public void purchaseFeature(StoreProduct product);
	public void restorePurchases();
	public void consumePurchase(String transactionId, StoreProduct product);
	public void finishPurchase(String transactionId);
}
