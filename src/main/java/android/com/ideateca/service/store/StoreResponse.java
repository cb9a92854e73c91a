/*
 * Lists billing results in the order of the Google Play In-app Billing response codes 0 to 8, so a
 * numeric code maps to its constant by position.
 */
package android.com.ideateca.service.store;

public enum StoreResponse {
	BILLING_RESPONSE_RESULT_OK,
	BILLING_RESPONSE_RESULT_USER_CANCELED,
	BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE,
	BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
	BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
	BILLING_RESPONSE_RESULT_DEVELOPER_ERROR,
	BILLING_RESPONSE_RESULT_ERROR,
	BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED,
	BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED
	;


	/**
	 * For example, 7 gives ITEM_ALREADY_OWNED, while -1 or 9 falls back to
	 * BILLING_RESPONSE_RESULT_ERROR.
	 */
	public static StoreResponse valueOf(int value) {
		StoreResponse[] types = StoreResponse.values();
		if (value >= 0 && value < types.length) {
			return types[value];
		} else {
			return BILLING_RESPONSE_RESULT_ERROR;
		}
	}
}
