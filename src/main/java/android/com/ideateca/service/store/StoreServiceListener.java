/*
 * Receives store events in four groups: availability, product fetch, purchase and restore. Each
 * group except availability has a start callback and completed and failed outcomes, and purchases
 * also get a verification request that carries a receipt.
 */
package android.com.ideateca.service.store;

import java.util.ArrayList;

public interface StoreServiceListener 
{
	public void onIsStoreAvailable(boolean isStoreAvailable);
	public void onProductsFetchStarted();
	public void onProductsFetchFailed(String error);
	public void onProductsFetchCompleted(ArrayList<StoreProduct> featureList);
	
	public void onProductPurchaseStarted(String productId);
	public void onProductPurchaseVerificationRequestReceived(String productId, String receipt);
	public void onProductPurchaseCompleted(StorePurchase purchase);
	public void onProductPurchaseFailed(String error, String productId);
	
	public void onRestorePurchasesStarted();
	public void onRestorePurchasesCompleted();
	public void onRestorePurchasesFailed(String error);
}
