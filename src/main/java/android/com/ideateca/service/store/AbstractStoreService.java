package android.com.ideateca.service.store;

import android.app.Activity;

import com.ideateca.core.util.Service;

import java.util.ArrayList;
import java.util.Map;

/**
 * Service that handles the native side and its callback methods
 */
public abstract class AbstractStoreService extends Service implements
        StoreService, StoreServiceListener {

    /**
     * Url of the custom backend server
     */
    protected String mUrl = "";

    /**
     * Whether the store should use the custom backend server or not.
     */
    protected boolean mRemote = false;

    /**
     * Whether the store shall log debug messages or not.
     */
    protected boolean mDebug = false;

    /**
     * Keys for properties map
     */
    protected static final String URL_KEY = "url",
            REMOTE_KEY = "remote",
            DEBUG_KEY = "debug";

    /**
     * Whether or not in-app billing is available.
     */
    protected boolean isBillingAvailable = false;

    /**
     * Creates an abstract store service.
     *
     * @param activity
     *      The activity used by the service
     * @param properties
     *      The properties used for the service
     */
    public AbstractStoreService(final Activity activity, final Map<String, Object> properties) {
        // The base constructor runs before setProperties, so the field defaults declared above are
        // already in place and act as fallbacks for any key the map leaves out.
        super(activity, properties);
        // Billing starts unavailable; a subclass sets it true only after it has confirmed support
        // with the store.
        setProperties(properties);
        isBillingAvailable = false;
    }

    /**
     * Keys missing from the map keep their current values, so a later call only overrides what it
     * names. A null map leaves every field as it was.
     */
    protected void setProperties(final Map<String, Object> properties) {
        if (properties != null) {
            // The value is cast without a check, so a non-String under "url" throws
            // ClassCastException, and a key mapped to null sets mUrl to null.
            mUrl = properties.containsKey(URL_KEY) ? (String)properties.get(URL_KEY) : mUrl;
            // A key present but mapped to null throws NullPointerException on unboxing, and a
            // non-Boolean value throws ClassCastException.
            mRemote = properties.containsKey(REMOTE_KEY) ? (Boolean)properties.get(REMOTE_KEY) : mRemote;
            mDebug = properties.containsKey(DEBUG_KEY) ? (Boolean)properties.get(DEBUG_KEY) : mDebug;
        }
    }

    /**************************************************
     * StoreServiceListener implementation.
     **************************************************/

    @Override
    public void onIsStoreAvailable(final boolean storeOpen) {

    }

    /**
     * Each listener callback forwards to native only while the native pointer is valid, so events
     * that arrive before init or after teardown are dropped quietly.
     */
    @Override
    public void onProductPurchaseCompleted(final StorePurchase purchase) {
        // Purchase succeeded. Notify native side
        if (hasValidNativeServicePtr()) {
            nativeProductPurchaseCompleted(nativeServicePtr,
                    purchase);
        }
    }

    /**
     * The data is passed through unchanged, and the native side is expected to verify it.
     */
    @Override
    public void onProductPurchaseVerificationRequestReceived(
            final String productId, final String data) {
        // Wait for server verification on native side
        if (hasValidNativeServicePtr()) {
            nativeProductPurchaseVerificationRequestReceived(nativeServicePtr,
                    productId, data);
        }
    }

    @Override
    public void onProductPurchaseFailed(final String productId, final String errorMessage) {
        // Purchase failed. Notify native side
        if (hasValidNativeServicePtr()) {
            nativeProductPurchaseFailed(nativeServicePtr,
                    productId, errorMessage);
        }
    }

    @Override
    public void onProductPurchaseStarted(final String productId) {
        if (hasValidNativeServicePtr()) {
            nativeProductPurchaseStarted(nativeServicePtr,
                    productId);
        }
    }

    @Override
    public void onProductsFetchStarted() {
        if (hasValidNativeServicePtr()) {
            nativeProductsFetchStarted(nativeServicePtr);
        }
    }

    /**
     * Products must not be null when the pointer is valid. The list is copied into an array
     * because the native method takes StoreProduct[].
     */
    @Override
    public void onProductsFetchCompleted(final ArrayList<StoreProduct> products) {
        if (hasValidNativeServicePtr()) {
            StoreProduct[] productsArray =
                    products.toArray(new StoreProduct[products.size()]);
            nativeProductsFetchCompleted(nativeServicePtr,
                    productsArray);
        }
    }

    @Override
    public void onProductsFetchFailed(final String error) {
        if (hasValidNativeServicePtr()) {
            nativeProductsFetchFailed(nativeServicePtr, error);
        }
    }

    @Override
    public void onRestorePurchasesCompleted() {
        if (hasValidNativeServicePtr()) {
            nativeRestorePurchasesCompleted(nativeServicePtr);
        }
    }

    @Override
    public void onRestorePurchasesFailed(final String errorMessage) {
        if (hasValidNativeServicePtr()) {
            nativeRestorePurchasesFailed(nativeServicePtr, errorMessage);
        }
    }

    @Override
    public void onRestorePurchasesStarted() {
        if (hasValidNativeServicePtr()) {
            nativeRestorePurchasesStarted(nativeServicePtr);
        }
    }

    // ////////////////////
    // Native methods
    // ////////////////////

    /**
     * Native method to notify the native service that the products fetch process is started.
     *
     * @param servicePtr pointer to the native service
     */
    public native static void nativeProductsFetchStarted(long servicePtr);

    /**
     * Native method to notify the native service that the products fetch process is completed.
     *
     * @param servicePtr pointer to the native service.
     * @param products products array.
     */
    public native static void nativeProductsFetchCompleted(long servicePtr,
                                                           StoreProduct[] products);

    /**
     * Native method to notify the native service that the products fetch process failed.
     *
     * @param servicePtr pointer to the native service.
     * @param errorMessage the error message.
     */
    public native static void nativeProductsFetchFailed(long servicePtr, String errorMessage);

    /**
     * Native method to notify the native service that the product purchase is completed.
     *
     * @param servicePtr pointer to the native service.
     * @param purchase the StorePurchase object representing the purchase information.
     */
    public native static void nativeProductPurchaseCompleted(long servicePtr,
                                                             StorePurchase purchase);

    /**
     * Native method to notify the native service that the product purchase verification
     * request has been received from the store.
     *
     * @param servicePtr pointer to the native service.
     * @param productId the product identifier
     * @param data data to be verified.
     */
    public native static void nativeProductPurchaseVerificationRequestReceived(long servicePtr,
                                                                               String productId,
                                                                               String data);

    /**
     * Native method to notify the native service that the product purchase
     * is started.
     *
     * @param servicePtr pointer to the native service.
     * @param productId the productId identifier
     */
    public native static void nativeProductPurchaseStarted(long servicePtr, String productId);

    /**
     * Native method to notify the native service that the product purchase has failed.
     *
     * @param servicePtr pointer to the native service.
     * @param productId the productId identifier
     * @param errorMessage the error message.
     */
    public native static void nativeProductPurchaseFailed(long servicePtr,
                                                           String productId, String errorMessage);

    /**
     * Native method to notify the native service that the restore purchase process is started.
     *
     * @param servicePtr pointer to the native service.
     */
    public native static void nativeRestorePurchasesStarted(long servicePtr);

    /**
     * Native method to notify the native service that the restore purchases process is completed.
     *
     * @param servicePtr pointer to the native service.
     */
    public native static void nativeRestorePurchasesCompleted(long servicePtr);

    /**
     * Native method to notify the native service that the restore purchases process has failed.
     *
     * @param servicePtr pointer to the native service.
     * @param errorMessage the error message.
     */
    public native static void nativeRestorePurchasesFailed(long servicePtr, String errorMessage);

    /**
     * Native method to notify the native service that the consume purchase process is started.
     *
     * @param servicePtr pointer to the native service.
     * @param transactionId the transaction identifier.
     */
    public native static void nativeConsumePurchaseStarted(long servicePtr, String transactionId);

    /**
     * Native method to notify the native service that the consume purchase process is completed.
     *
     * @param servicePtr pointer to the native service.
     * @param transactionId the transaction identifier.
     */
    public native static void nativeConsumePurchaseCompleted(long servicePtr, String transactionId);

    /**
     * Native method to notify the native service that the consume purchase process has failed.
     *
     * @param servicePtr pointer to the native service.
     * @param transactionId the transaction identifier.
     * @param errorMessage the error message.
     */
    public native static void nativeConsumePurchaseFailed(long servicePtr, String transactionId,
                                                                     String errorMessage);

    /**
     * Native method to get the store type
     *
     * @param servicePtr pointer to the native service.
     *
     * @return store type enum value
     */
    public native static int nativeGetStoreType(long servicePtr);
}
