package android.com.ideateca.service.store.consts;

/**
 * Bundle keys; ITEM_ID_LIST carries the SKU list passed to getSkuDetails.
 */
public class GetSkuDetailsRequestKey {

	/**
	 * A request parameter for getSkuDetails API of Google Play Billing v3
	 * required by Google In-app Billing V3 
	 */
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	public static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";
}
