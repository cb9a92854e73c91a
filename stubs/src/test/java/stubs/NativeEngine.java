/*
 * Stand-in for the native engine that drives the store service: a Robolectric shadow of
 * AbstractStoreService's static native methods. Each call is recorded as one line (method,
 * service pointer, arguments) and printed. Registered for every run in robolectric.properties.
 */
package stubs;

import android.com.ideateca.service.store.AbstractStoreService;
import android.com.ideateca.service.store.StoreProduct;
import android.com.ideateca.service.store.StorePurchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(AbstractStoreService.class)
public class NativeEngine {

    public static final List<String> events = new ArrayList<String>();

    @Resetter
    public static void reset() {
        events.clear();
    }

    private static void record(String method, long servicePtr, Object... args) {
        StringBuilder line = new StringBuilder(method).append(' ').append(servicePtr);
        for (Object arg : args) {
            line.append(' ').append(arg);
        }
        System.out.println(line);
        events.add(line.toString());
    }

    @Implementation
    protected static void nativeProductsFetchStarted(long servicePtr) {
        record("nativeProductsFetchStarted", servicePtr);
    }

    @Implementation
    protected static void nativeProductsFetchCompleted(long servicePtr, StoreProduct[] products)
            throws JSONException {
        record("nativeProductsFetchCompleted", servicePtr,
                StoreProduct.toJSONArray(new ArrayList<StoreProduct>(Arrays.asList(products))));
    }

    @Implementation
    protected static void nativeProductsFetchFailed(long servicePtr, String errorMessage) {
        record("nativeProductsFetchFailed", servicePtr, errorMessage);
    }

    @Implementation
    protected static void nativeProductPurchaseCompleted(long servicePtr, StorePurchase purchase)
            throws JSONException {
        record("nativeProductPurchaseCompleted", servicePtr, StorePurchase.toJSONObject(purchase));
    }

    @Implementation
    protected static void nativeProductPurchaseVerificationRequestReceived(long servicePtr,
            String productId, String data) {
        record("nativeProductPurchaseVerificationRequestReceived", servicePtr, productId, data);
    }

    @Implementation
    protected static void nativeProductPurchaseStarted(long servicePtr, String productId) {
        record("nativeProductPurchaseStarted", servicePtr, productId);
    }

    @Implementation
    protected static void nativeProductPurchaseFailed(long servicePtr, String productId,
            String errorMessage) {
        record("nativeProductPurchaseFailed", servicePtr, productId, errorMessage);
    }

    @Implementation
    protected static void nativeRestorePurchasesStarted(long servicePtr) {
        record("nativeRestorePurchasesStarted", servicePtr);
    }

    @Implementation
    protected static void nativeRestorePurchasesCompleted(long servicePtr) {
        record("nativeRestorePurchasesCompleted", servicePtr);
    }

    @Implementation
    protected static void nativeRestorePurchasesFailed(long servicePtr, String errorMessage) {
        record("nativeRestorePurchasesFailed", servicePtr, errorMessage);
    }

    @Implementation
    protected static void nativeConsumePurchaseStarted(long servicePtr, String transactionId) {
        record("nativeConsumePurchaseStarted", servicePtr, transactionId);
    }

    @Implementation
    protected static void nativeConsumePurchaseCompleted(long servicePtr, String transactionId) {
        record("nativeConsumePurchaseCompleted", servicePtr, transactionId);
    }

    @Implementation
    protected static void nativeConsumePurchaseFailed(long servicePtr, String transactionId,
            String errorMessage) {
        record("nativeConsumePurchaseFailed", servicePtr, transactionId, errorMessage);
    }

    @Implementation
    protected static int nativeGetStoreType(long servicePtr) {
        record("nativeGetStoreType", servicePtr);
        return 0;
    }
}
