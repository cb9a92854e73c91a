package android.com.ideateca.service.store.consts;

import android.com.ideateca.service.store.StoreResponse;
import android.content.Intent;
import android.os.Bundle;

/**
 * Reads the billing response code that the store puts under RESPONSE_CODE, and describes it by
 * its StoreResponse name.
 */
public class ResponseCode {

	/**
	 * The store's bundles and intents carry the billing result code under this key.
	 */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";

	/**
	 * An absent code means OK; the store sends it as an Integer or a Long.
	 */
	public static int getResponseCodeFromBundle(Bundle bundle) {
		Object code = bundle.get(RESPONSE_CODE);
		if (code == null) {
			return 0;
		} else if (code instanceof Long) {
			return ((Long)code).intValue();
		} else {
			// Any value that is neither null nor a Long is cast to Integer, so another type throws
			// ClassCastException.
			return ((Integer)code).intValue();
		}
	}

	public static int getResponseCodeFromIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		// An intent with no extras reads as 0, the same as a bundle that lacks the key.
		return extras == null ? 0 : getResponseCodeFromBundle(extras);
	}

	public static String getResponseDesc(int code) {
		return StoreResponse.valueOf(code).name();
	}
}
