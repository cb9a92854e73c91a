/*
 * Checks, under Robolectric so that Bundle and Intent work on the JVM, how numeric store codes
 * become StoreResponse and PurchaseState values and descriptions, and how a response code is read
 * from a Bundle or from an Intent's extras.
 */
package android.com.ideateca.service.store;

import static org.junit.Assert.assertEquals;

import android.com.ideateca.service.store.consts.ResponseCode;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreCodesTest {

    @Test
    public void codesOutOfRangeMapToTheirFallbacks() {
        // Codes in the table map to their own constant, and the test expects 9, one past
        // ITEM_NOT_OWNED at 8, to fall back to BILLING_RESPONSE_RESULT_ERROR.
        assertEquals(StoreResponse.BILLING_RESPONSE_RESULT_OK, StoreResponse.valueOf(0));
        assertEquals(StoreResponse.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, StoreResponse.valueOf(8));
        assertEquals(StoreResponse.BILLING_RESPONSE_RESULT_ERROR, StoreResponse.valueOf(9));

        assertEquals(StorePurchase.PurchaseState.EXPIRED, StorePurchase.PurchaseState.valueOf(3));
        // For purchase states the expected fallback is CANCELED, so 7 gives CANCELED while 3 keeps
        // its own value, EXPIRED.
        assertEquals(StorePurchase.PurchaseState.CANCELED, StorePurchase.PurchaseState.valueOf(7));
    }

    @Test
    public void responseCodeIsReadAsIntegerOrLongAndAbsentMeansOk() {
        Bundle bundle = new Bundle();
        assertEquals(0, ResponseCode.getResponseCodeFromBundle(bundle));
        bundle.putInt("RESPONSE_CODE", 7);
        assertEquals(7, ResponseCode.getResponseCodeFromBundle(bundle));
        // A long under the same key replaces the int, so this read expects 4 from the long, not
        // the earlier 7.
        bundle.putLong("RESPONSE_CODE", 4L);
        assertEquals(4, ResponseCode.getResponseCodeFromBundle(bundle));

        // The Intent reader treats extras the same way: no extra gives 0, the OK code, and a long
        // 1 gives 1.
        assertEquals(0, ResponseCode.getResponseCodeFromIntent(new Intent()));
        assertEquals(1, ResponseCode.getResponseCodeFromIntent(new Intent().putExtra("RESPONSE_CODE", 1L)));
    }

    @Test
    public void responseDescriptionsComeFromStoreResponse() {
        assertEquals("BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE", ResponseCode.getResponseDesc(3));
        // An unknown code such as 42 gets the ERROR name rather than an exception or null.
        assertEquals("BILLING_RESPONSE_RESULT_ERROR", ResponseCode.getResponseDesc(42));
    }
}
