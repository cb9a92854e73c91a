/*
 * Checks the JSON form of store products and purchases. Each must survive a write and a read
 * through a JSONArray. Missing keys may fall back to defaults only where the reader allows it.
 * Enum fields are written as integers, and any integer out of range is rejected. Round trips are
 * compared by serializing both objects again, so a single field that is dropped or altered makes
 * the texts differ.
 */
package android.com.ideateca.service.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class StoreJsonTest {

    @Test
    public void productsAndPurchasesRoundTripThroughJsonArrays() throws JSONException {
        StoreProduct product = new StoreProduct();
        product.productAlias = "gems";
        product.productId = "com.example.gems";
        // A type other than the CONSUMABLE default is used, so losing this field on the way
        // through would show. The test expects it to be written as 2.
        product.productType = StoreProduct.ProductType.AUTO_RENEWABLE_SUBSCRIPTION;
        product.title = "Gems";
        product.description = "A bag of gems";
        product.price = 0.99;
        product.localizedPrice = "0,99 €";
        product.downloadURL = "http://127.0.0.1/gems";

        JSONArray products = StoreProduct.toJSONArray(new ArrayList<StoreProduct>(Arrays.asList(product)));
        assertEquals(2, products.getJSONObject(0).getInt("productType"));
        // The array is parsed again from its text, so the read works only from what was
        // serialized.
        StoreProduct read = StoreProduct.fromJSONArray(new JSONArray(products.toString())).get(0);
        assertEquals(StoreProduct.toJSONObject(product).toString(), StoreProduct.toJSONObject(read).toString());

        StorePurchase purchase = new StorePurchase();
        purchase.transactionId = "token-1";
        purchase.notificationId = "order-1";
        purchase.purchaseTime = "1700000000000";
        purchase.purchaseState = StorePurchase.PurchaseState.REFUNDED;
        purchase.productId = "com.example.gems";
        purchase.quantity = 3;

        JSONArray purchases = StorePurchase.toJSONArray(new ArrayList<StorePurchase>(Arrays.asList(purchase)));
        // REFUNDED is also expected to be written as 2.
        assertEquals(2, purchases.getJSONObject(0).getInt("purchaseState"));
        StorePurchase readPurchase = StorePurchase.fromJSONArray(new JSONArray(purchases.toString())).get(0);
        assertEquals(StorePurchase.toJSONObject(purchase).toString(), StorePurchase.toJSONObject(readPurchase).toString());
    }

    @Test
    public void missingProductKeysTakeTheirDefaults() throws JSONException {
        // The asserted defaults differ by field: a missing title stays null, while a missing
        // localizedPrice becomes the text "0" rather than an empty string.
        StoreProduct product = StoreProduct.fromJSONObject(new JSONObject("{\"productId\":\"a\"}"));
        assertEquals("a", product.productId);
        assertEquals(StoreProduct.ProductType.CONSUMABLE, product.productType);
        assertNull(product.title);
        assertEquals(0.0, product.price, 0.0);
        assertEquals("0", product.localizedPrice);
    }

    @Test
    public void missingPurchaseKeysDefaultOnlyWhereOptional() throws JSONException {
        // The optional keys notificationId and quantity are left out, and the test expects an
        // empty string and 1 in their place.
        StorePurchase purchase = StorePurchase.fromJSONObject(new JSONObject(
                "{\"transactionId\":\"t\",\"purchaseTime\":\"1\",\"purchaseState\":0,\"productId\":\"p\"}"));
        assertEquals("", purchase.notificationId);
        assertEquals(1, purchase.quantity);

        // Each pass removes one required key from a fresh serialized copy of the valid purchase,
        // so exactly one key is missing each time. fail is reached only if fromJSONObject accepts
        // the object.
        for (String required : new String[] {"transactionId", "purchaseTime", "purchaseState", "productId"}) {
            JSONObject json = StorePurchase.toJSONObject(purchase);
            json.remove(required);
            try {
                StorePurchase.fromJSONObject(json);
                fail("no error without " + required);
            } catch (JSONException expected) {
            }
        }
    }

    /**
     * Type 3 lies past the range the test allows, and the expected result is
     * ArrayIndexOutOfBoundsException, not a fallback to the default type.
     */
    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void anUnknownProductTypeOrdinalIsRejected() throws JSONException {
        StoreProduct.fromJSONObject(new JSONObject("{\"productType\":3}"));
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void anUnknownPurchaseStateOrdinalIsRejected() throws JSONException {
        // State 4 must throw. The JSON reader gives no fallback for an out-of-range state, unlike
        // PurchaseState.valueOf in StoreCodesTest, which maps 7 to CANCELED.
        StorePurchase.fromJSONObject(new JSONObject(
                "{\"transactionId\":\"t\",\"purchaseTime\":\"1\",\"purchaseState\":4,\"productId\":\"p\"}"));
    }
}
