/*
 * Runs the store's purchase query off the UI thread and reports each owned item to a listener.
 * onPreExecute fires the started call first. doInBackground then asks for in-app items and, if
 * setSubscriptionSupported(true) was called before execute and the in-app query succeeded, for
 * subscriptions, gathering both into one list; an error from either query, or a RemoteException,
 * becomes a RequestResponseError. onPostExecute, back on the UI thread, either sends each item to
 * the response callback in the order gathered and then one completed call, or sends one failed
 * call.
 */
package android.com.ideateca.service.store.requests;

import android.app.Activity;
import android.com.ideateca.service.store.consts.ApiVersion;
import android.com.ideateca.service.store.consts.ItemTypes;
import android.com.ideateca.service.store.consts.ResponseCode;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * Lists the items the user owns, in-app ones and, when supported, subscriptions; each item goes
 * to the listener with its signed data and signature, then the query completes.
 */
public class QueryPurchasedItemsRequest extends StoreRequest {

	public interface QueryPurchasedItemsRequestListener {
		void onQueryPurchasedItemsRequestStarted(QueryPurchasedItemsRequest request);
		void onQueryPurchasedItemsRequestResponse(QueryPurchasedItemsRequest request, String productId, String signedData, String signature);
		void onQueryPurchasedItemsRequestFailed(QueryPurchasedItemsRequest request, String error);
		void onQueryPurchasedItemsRequestCompleted(QueryPurchasedItemsRequest request);
	}

	private QueryPurchasedItemsRequestListener listener;

	private boolean remote = false;
	/**
	 * Read in doInBackground, so it must be set before execute for subscriptions to be listed.
	 */
	private boolean subscriptionSupported = false;

	public QueryPurchasedItemsRequest(Activity activity, IInAppBillingService service, QueryPurchasedItemsRequestListener listener) {
		super(activity, service);
		this.listener = listener;
	}

	public void setRemote(boolean remote) {
		this.remote = remote;
	}

	public void setSubscriptionSupported(boolean subscriptionSupported) {
		this.subscriptionSupported = subscriptionSupported;
	}

	@Override
	protected void onPreExecute() {
		this.listener.onQueryPurchasedItemsRequestStarted(this);
	}

	@Override
	protected RequestResponse doInBackground(Void... voids) {
		RequestResponse requestResponse = null;

		// Each item is {productId, signedData, signature}.
		ArrayList<String[]> items = new ArrayList<String[]>();
		try {
			String error = queryPurchasedItems(ItemTypes.ITEM_TYPE_INAPP, items);
			// If the in-app query fails, any pages already added to items are dropped, since only
			// the error goes into the response.
			if (error == null && subscriptionSupported) {
				error = queryPurchasedItems(ItemTypes.ITEM_TYPE_SUBSCRIPTION, items);
			}

			if (error != null) {
				requestResponse = new RequestResponseError(error);
			} else {
				requestResponse = new RequestResponseSuccess(items);
			}
		} catch (RemoteException e) {
			requestResponse = new RequestResponseError(e.getLocalizedMessage());
		}

		return requestResponse;
	}

	/**
	 * Follows the continuation token until the store has listed every owned item of the type.
	 * Returns the error description of a nonzero response code, or null.
	 */
	private String queryPurchasedItems(String itemType, ArrayList<String[]> items) throws RemoteException {
		// A null token asks the store for the first page.
		String continuationToken = null;
		do {
			Bundle ownedItems = this.service.getPurchases(ApiVersion.API_VERSION_3,
					this.activity.getPackageName(),
					itemType,
					continuationToken);

			// A nonzero code on any page ends the whole query with that code's StoreResponse name,
			// discarding the pages read before it.
			int response = ResponseCode.getResponseCodeFromBundle(ownedItems);
			if (response != 0) {
				return ResponseCode.getResponseDesc(response);
			}

			ArrayList<String> productIds = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			ArrayList<String> purchaseData = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The three lists are parallel: index i of each describes the same item, and the loop
			// length comes from purchaseData.
			for (int i = 0; i < purchaseData.size(); ++i) {
				items.add(new String[] { productIds.get(i), purchaseData.get(i), signatures.get(i) });
			}

			// A page without a token is the last one, which ends the loop.
			continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		} while (continuationToken != null);

		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onPostExecute(RequestResponse requestResponse) {
		if (requestResponse.isSuccess()) {
			// The cast holds because the only success built above wraps the list of {productId,
			// signedData, signature} triples.
			for (String[] item : (ArrayList<String[]>)requestResponse.getResponse()) {
				this.listener.onQueryPurchasedItemsRequestResponse(this, item[0], item[1], item[2]);
			}
			this.listener.onQueryPurchasedItemsRequestCompleted(this);
		} else {
			this.listener.onQueryPurchasedItemsRequestFailed(this, requestResponse.getError());
		}
	}
}
