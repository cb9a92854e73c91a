/*
 * Drives PlayStoreService end to end under Robolectric. Background AsyncTask work is held on a
 * paused executor and flushed by idle(), billing calls go to PlayStoreBilling, and custom-server
 * calls go to BackendServer. Each test starts a service with pointer 7, triggers one job and
 * checks, in order, the strings that NativeEngine.events recorded for the native calls. setUp
 * sells one in-app product and one subscription, and gives the backend a product list that holds
 * only the in-app one; tearDown stops the backend. events() drains the recorded list, so each
 * check sees only what happened since the last drain.
 */
package android.com.ideateca.service.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.BackendServer;
import stubs.NativeEngine;
import stubs.PlayStoreBilling;

@RunWith(RobolectricTestRunner.class)
public class PlayStoreServiceTest {

    /**
     * The first is sold as an in-app item and the second as a subscription in setUp, and tests
     * refer to both through these constants.
     */
    private static final String GEMS = "com.example.gems", VIP = "com.example.vip";
    /**
     * Request code the buy intent is expected to be launched with; handleContent claims only
     * results that carry it, which the RC_REQUEST + 1 case checks.
     */
    private static final int RC_REQUEST = 10001;

    private final PausedExecutorService background = new PausedExecutorService();
    private Activity activity;
    private PlayStoreBilling billing;
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // This must run before the service executes any request, so that every doInBackground
        // waits on the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // sell takes the id, item type, localized price, price in micros, title and description;
        // 4990000 micros is the 4.99 that the fetch test expects.
        billing = new PlayStoreBilling(activity.getApplication(), false)
                .sell(GEMS, "inapp", "0,99 €", 990000, "Gems", "A bag of gems")
                .sell(VIP, "subs", "4,99 €", 4990000, "VIP", "Monthly VIP pass");
        // The backend lists only the in-app product, so a custom-server fetch returns exactly one
        // product.
        backend = new BackendServer(new ArrayList<StoreProduct>(Arrays.asList(product(GEMS, StoreProduct.ProductType.CONSUMABLE))));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Builds a product with only its id and type set, which is enough for the purchase and consume
     * calls made here.
     */
    private static StoreProduct product(String productId, StoreProduct.ProductType productType) {
        StoreProduct product = new StoreProduct();
        product.productId = productId;
        product.productType = productType;
        return product;
    }

    /**
     * Entries alternate key and value; an odd count throws on the last key, and a key that is not
     * a String fails the cast.
     */
    private static HashMap<String, Object> properties(Object... keysAndValues) {
        HashMap<String, Object> properties = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return properties;
    }

    /** Waits for the background requests, running what they post back to the main looper. */
    private void idle() {
        // Delivering a posted result can start another background request, so the loop repeats
        // until runAll finds nothing left to run.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    /** A service started by the engine with pointer 7 and connected to the billing stand-in. */
    private PlayStoreService connected(boolean remote) {
        // The billing service is installed before init, so the bind made there can reach it.
        billing.install();
        PlayStoreService service = new PlayStoreService(activity, properties("url", backend.url(), "remote", remote));
        // Every expected event string names this 7 right after its native method.
        service.init(7);
        idle();
        // Drops the events from connecting, so tests see only what their own calls produce.
        NativeEngine.events.clear();
        return service;
    }

    private static List<String> events() {
        // Copies the list first, then clears it, so the returned list survives the clear.
        List<String> events = new ArrayList<String>(NativeEngine.events);
        NativeEngine.events.clear();
        return events;
    }

    private static JSONArray fetchedProducts(String event) throws JSONException {
        // If the event is not a products-fetch completion, the assertion fails with the event
        // itself as its message; otherwise the rest of the string is parsed as the products' JSON
        // array.
        assertTrue(event, event.startsWith("nativeProductsFetchCompleted 7 "));
        return new JSONArray(event.substring("nativeProductsFetchCompleted 7 ".length()));
    }

    // Job 1: configure

    @Test
    public void propertiesLeftOutKeepTheirValues() {
        // url and debug come from the constructor map, while remote is absent and stays false.
        PlayStoreService service = new PlayStoreService(activity, properties("url", "http://127.0.0.1:1", "debug", true));
        assertEquals("http://127.0.0.1:1", service.mUrl);
        assertFalse(service.mRemote);
        assertTrue(service.mDebug);

        // A later map changes only the keys it holds, and a null map changes nothing.
        service.requestInitialization(properties("remote", true));
        assertEquals("http://127.0.0.1:1", service.mUrl);
        assertTrue(service.mRemote);
        assertTrue(service.mDebug);

        service.requestInitialization(null);
        assertTrue(service.mRemote);
    }

    @Test
    public void theBackendHelperFollowsTheNewUrlAndDebug() throws Exception {
        PlayStoreService service = connected(true);
        // With the url pointing where nothing answers, the next custom fetch fails as event 1,
        // after its started event.
        service.requestInitialization(properties("url", "http://127.0.0.1:1"));
        service.fetchProductsFromCustomServer();
        idle();
        assertTrue(events().get(1).startsWith("nativeProductsFetchFailed 7 "));

        // The log is cleared so that the first IDTK line is the request made with debug on.
        ShadowLog.clear();
        service.requestInitialization(properties("url", backend.url(), "debug", true));
        service.fetchProductsFromCustomServer();
        idle();
        assertEquals(GEMS, fetchedProducts(events().get(2)).getJSONObject(0).getString("productId"));
        // With debug on, BackendHelper logs the GET to url/products with platform=1, so this
        // service names platform 1.
        assertTrue(ShadowLog.getLogsForTag("IDTK").get(0).msg.startsWith("Backend request: GET " + backend.url() + "/products?platform=1"));
    }

    // Job 2: connect

    @Test
    public void initBindsTheBillingServiceAndEndUnbindsIt() {
        // Built with true, unlike in setUp; with it, both purchase and subscription support are
        // expected after connecting.
        billing = new PlayStoreBilling(activity.getApplication(), true);
        PlayStoreService service = connected(false);
        assertTrue(service.canPurchase());
        assertTrue(service.isSubscriptionSupported());

        service.end();
        // After end, exactly one connection has been unbound, and a store callback reaches no
        // native method because the pointer is back to 0.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
        service.onProductsFetchStarted();
        assertEquals(Collections.emptyList(), events());
    }

    @Test
    public void withoutTheBillingServiceOrV3SupportBillingStaysUnavailable() {
        // No billing service is installed and no properties are given, so after init a fetch fails
        // at once, with no started event.
        PlayStoreService service = new PlayStoreService(activity, null);
        service.init(7);
        idle();
        assertFalse(service.canPurchase());
        service.fetchProductsFromStore(new String[] {GEMS});
        assertEquals(Arrays.asList("nativeProductsFetchFailed 7 BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE"), events());

        // Answering 3 for API version 3 and 0 otherwise leaves both purchase and subscription
        // support off.
        billing = new PlayStoreBilling(activity.getApplication(), true) {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return apiVersion == 3 ? 3 : 0;
            }
        };
        service = connected(false);
        assertFalse(service.canPurchase());
        assertFalse(service.isSubscriptionSupported());
    }

    // Job 3: fetch products from the store

    @Test
    public void fetchProductsFromStoreReportsTheProductsItSells() throws Exception {
        PlayStoreService service = connected(false);
        // Three ids are asked for, one of them not sold: only the two sold ones come back, in the
        // order they were asked.
        service.fetchProductsFromStore(new String[] {VIP, "com.example.unknown", GEMS});
        idle();
        List<String> events = events();
        assertEquals("nativeProductsFetchStarted 7", events.get(0));
        JSONArray products = fetchedProducts(events.get(1));
        assertEquals(2, products.length());
        JSONObject vip = products.getJSONObject(0);
        assertEquals(VIP, vip.getString("productId"));
        // The subs item comes back as AUTO_RENEWABLE_SUBSCRIPTION and, at 788, the inapp item as
        // CONSUMABLE, both sent as enum ordinals.
        assertEquals(StoreProduct.ProductType.AUTO_RENEWABLE_SUBSCRIPTION.ordinal(), vip.getInt("productType"));
        // 4990000 micros divided by 1,000,000 gives 4.99, and the delta of 0 demands that exact
        // double.
        assertEquals(4.99, vip.getDouble("price"), 0.0);
        assertEquals("4,99 €", vip.getString("localizedPrice"));
        assertEquals("Monthly VIP pass", vip.getString("description"));
        assertEquals(StoreProduct.ProductType.CONSUMABLE.ordinal(), products.getJSONObject(1).getInt("productType"));
    }

    @Test
    public void withoutMicrosThePriceIsReadFromTheLocalizedPrice() throws Exception {
        // With micros at -1, the price is read from the localized text, so "$0.99" gives 0.99 and
        // "4,99 €" gives 4.99, with the comma taken as the decimal point.
        billing.sell(GEMS, "inapp", "$0.99", -1, "Gems", "A bag of gems")
                .sell(VIP, "subs", "4,99 €", -1, "VIP", "Monthly VIP pass");
        PlayStoreService service = connected(false);
        service.fetchProductsFromStore(new String[] {VIP, GEMS});
        idle();
        JSONArray products = fetchedProducts(events().get(1));
        assertEquals(4.99, products.getJSONObject(0).getDouble("price"), 0.0);
        assertEquals(0.99, products.getJSONObject(1).getDouble("price"), 0.0);
    }

    @Test
    public void fetchingAnEmptyIdListFails() {
        PlayStoreService service = connected(false);
        // An empty id array still reports started, then fails with a message asking for product
        // ids.
        service.fetchProductsFromStore(new String[0]);
        idle();
        assertEquals(Arrays.asList("nativeProductsFetchStarted 7",
                "nativeProductsFetchFailed 7 You must supply a valid array of product ids to be fetched"), events());
    }

    // Job 4: fetch products from the custom server

    @Test
    public void fetchProductsFromCustomServerTakesTheIdsFromTheBackend() throws Exception {
        // With remote on, the ids come from the backend, which lists only gems, and the details
        // come from the store, hence the title Gems; the completion is the third event.
        PlayStoreService service = connected(true);
        service.fetchProductsFromCustomServer();
        idle();
        JSONArray products = fetchedProducts(events().get(2));
        assertEquals(1, products.length());
        assertEquals("Gems", products.getJSONObject(0).getString("title"));
    }

    @Test
    public void fetchProductsFromCustomServerFailsWhenNotRemoteOrTheBackendIsDown() {
        // Without remote, the fetch fails synchronously, with no idle needed, right after its
        // started event.
        PlayStoreService service = connected(false);
        service.fetchProductsFromCustomServer();
        List<String> events = events();
        assertEquals("nativeProductsFetchStarted 7", events.get(0));
        assertTrue(events.get(1).startsWith("nativeProductsFetchFailed 7 Remote parameter has not been set."));

        // With remote on but the backend stopped, exactly two events come out: started, then
        // failed.
        service.requestInitialization(properties("remote", true));
        backend.stop();
        service.fetchProductsFromCustomServer();
        idle();
        events = events();
        assertEquals(2, events.size());
        assertTrue(events.get(1).startsWith("nativeProductsFetchFailed 7 "));
    }

    // Job 5: purchase

    @Test
    public void aPurchaseLaunchesTheBuyIntentAndItsResultGoesToNativeForVerification() throws Exception {
        PlayStoreService service = connected(false);
        service.purchaseFeature(product(GEMS, StoreProduct.ProductType.CONSUMABLE));
        idle();
        // Only the started event is sent before the buy intent is launched with RC_REQUEST.
        assertEquals(Arrays.asList("nativeProductPurchaseStarted 7 " + GEMS), events());
        assertEquals(RC_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        // Without remote, the service wraps the result's purchase data and signature as a
        // signedData/signature JSON and sends it to native with every quote escaped, so each "
        // appears as \".
        Intent result = billing.buy(GEMS);
        assertTrue(service.handleContent(RC_REQUEST, Activity.RESULT_OK, result));
        String data = "{\"signedData\": " + result.getStringExtra("INAPP_PURCHASE_DATA")
                + ", \"signature\": \"" + result.getStringExtra("INAPP_DATA_SIGNATURE") + "\"}";
        assertEquals(Arrays.asList("nativeProductPurchaseVerificationRequestReceived 7 " + GEMS + " "
                + data.replace("\"", "\\\"")), events());
    }

    @Test
    public void aRemotePurchaseIsVerifiedByTheBackend() throws Exception {
        PlayStoreService service = connected(true);
        service.purchaseFeature(product(GEMS, StoreProduct.ProductType.CONSUMABLE));
        idle();
        Intent result = billing.buy(GEMS);
        events();

        assertTrue(service.handleContent(RC_REQUEST, Activity.RESULT_OK, result));
        idle();
        List<String> events = events();
        assertEquals(1, events.size());
        JSONObject purchase = new JSONObject(events.get(0).substring("nativeProductPurchaseCompleted 7 ".length()));
        JSONObject data = new JSONObject(result.getStringExtra("INAPP_PURCHASE_DATA"));
        // The backend's verified purchase arrives as the single completion event, with the
        // purchase token as its transactionId and the order id as its notificationId.
        assertEquals(data.getString("purchaseToken"), purchase.getString("transactionId"));
        assertEquals(data.getString("orderId"), purchase.getString("notificationId"));
        assertEquals(GEMS, purchase.getString("productId"));

        // An empty signature makes the backend answer 403, which BackendHelper turns into the
        // "Backend error 403: ..." failure message.
        result.putExtra("INAPP_DATA_SIGNATURE", "");
        service.handleContent(RC_REQUEST, Activity.RESULT_OK, result);
        idle();
        assertEquals(Arrays.asList("nativeProductPurchaseFailed 7 " + GEMS
                + " Backend error 403: The purchase data is not signed"), events());
    }

    @Test
    public void purchasesTheStoreRefusesFail() throws Exception {
        PlayStoreService service = connected(false);
        // An unknown id fails as unavailable; buying GEMS through billing first makes the next
        // purchase fail as already owned; and the subscription fails at once, with no started
        // event, because this connection lacks subscription support.
        service.purchaseFeature(product("com.example.unknown", StoreProduct.ProductType.CONSUMABLE));
        idle();
        billing.buy(GEMS);
        service.purchaseFeature(product(GEMS, StoreProduct.ProductType.CONSUMABLE));
        idle();
        service.purchaseFeature(product(VIP, StoreProduct.ProductType.AUTO_RENEWABLE_SUBSCRIPTION));
        assertEquals(Arrays.asList(
                "nativeProductPurchaseStarted 7 com.example.unknown",
                "nativeProductPurchaseFailed 7 com.example.unknown BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE",
                "nativeProductPurchaseStarted 7 " + GEMS,
                "nativeProductPurchaseFailed 7 " + GEMS + " BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED",
                "nativeProductPurchaseFailed 7 " + VIP + " Subscription not supported by your PlayStore version"),
                events());
    }

    @Test
    public void purchaseResultsThatAreNotAPurchaseFail() {
        PlayStoreService service = connected(false);
        // With no purchase pending, even a result that carries RC_REQUEST is not claimed.
        assertFalse(service.handleContent(RC_REQUEST, Activity.RESULT_OK, new Intent()));
        service.purchaseFeature(product(GEMS, StoreProduct.ProductType.CONSUMABLE));
        idle();
        events();

        assertFalse(service.handleContent(RC_REQUEST + 1, Activity.RESULT_OK, new Intent()));
        // Each of these is claimed and fails in turn: null data, a cancel whose code 1 is named
        // through ResponseCode.getResponseDesc, data without a signature, and code 6, named the
        // same way.
        assertTrue(service.handleContent(RC_REQUEST, Activity.RESULT_OK, null));
        assertTrue(service.handleContent(RC_REQUEST, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1)));
        assertTrue(service.handleContent(RC_REQUEST, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{}")));
        assertTrue(service.handleContent(RC_REQUEST, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6)));
        assertEquals(Arrays.asList(
                "nativeProductPurchaseFailed 7 " + GEMS + " Null data in IAB activity result.",
                "nativeProductPurchaseFailed 7 " + GEMS + " BILLING_RESPONSE_RESULT_USER_CANCELED",
                "nativeProductPurchaseFailed 7 " + GEMS + " BUG: either purchaseData or dataSignature is null.",
                "nativeProductPurchaseFailed 7 " + GEMS + " BILLING_RESPONSE_RESULT_ERROR"),
                events());
    }

    // Job 6: consume

    @Test
    public void consumingAnOwnedPurchaseCompletesOnce() throws Exception {
        PlayStoreService service = connected(false);
        // The token is read from the purchase data that billing.buy returns; the first consume
        // completes, and the second fails because the item is no longer owned.
        String token = new JSONObject(billing.buy(GEMS).getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken");
        StoreProduct gems = product(GEMS, StoreProduct.ProductType.CONSUMABLE);
        service.consumePurchase(token, gems);
        idle();
        service.consumePurchase(token, gems);
        idle();
        assertEquals(Arrays.asList(
                "nativeConsumePurchaseStarted 7 " + token,
                "nativeConsumePurchaseCompleted 7 " + token,
                "nativeConsumePurchaseStarted 7 " + token,
                "nativeConsumePurchaseFailed 7 " + token + " BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED"),
                events());
    }

    @Test
    public void consumingASubscriptionFailsWithoutAskingTheStore() {
        PlayStoreService service = connected(false);
        // Consuming a subscription fails right after its started event, with a message that names
        // the subs type.
        service.consumePurchase("token-1", product(VIP, StoreProduct.ProductType.AUTO_RENEWABLE_SUBSCRIPTION));
        idle();
        assertEquals(Arrays.asList("nativeConsumePurchaseStarted 7 token-1",
                "nativeConsumePurchaseFailed 7 token-1 Items of type 'subs' can't be consumed."), events());
    }

    // Job 7: restore

    @Test
    public void restoreSendsEachOwnedItemToNativeForVerification() throws Exception {
        // Built with true, so subscriptions are listed too; QueryPurchasedItemsRequest lists
        // in-app items before subscriptions, which is why GEMS comes before VIP and the completed
        // event comes last.
        billing = new PlayStoreBilling(activity.getApplication(), true)
                .sell(GEMS, "inapp", "0,99 €", 990000, "Gems", "A bag of gems")
                .sell(VIP, "subs", "4,99 €", 4990000, "VIP", "Monthly VIP pass");
        PlayStoreService service = connected(false);
        billing.buy(GEMS);
        billing.buy(VIP);
        service.restorePurchases();
        idle();
        List<String> events = events();
        assertEquals(4, events.size());
        assertEquals("nativeRestorePurchasesStarted 7", events.get(0));
        assertTrue(events.get(1).startsWith("nativeProductPurchaseVerificationRequestReceived 7 " + GEMS + " {\\\"signedData\\\": "));
        assertTrue(events.get(2).startsWith("nativeProductPurchaseVerificationRequestReceived 7 " + VIP + " "));
        assertEquals("nativeRestorePurchasesCompleted 7", events.get(3));
    }

    @Test
    public void aRemoteRestoreVerifiesEachOwnedItemWithTheBackend() throws Exception {
        PlayStoreService service = connected(true);
        billing.buy(GEMS);
        service.restorePurchases();
        idle();
        List<String> events = events();
        // With remote on, the restore completes before the backend's verified purchase arrives,
        // and its transactionId is expected to be token-1.
        assertEquals(Arrays.asList("nativeRestorePurchasesStarted 7", "nativeRestorePurchasesCompleted 7"), events.subList(0, 2));
        assertTrue(events.get(2).startsWith("nativeProductPurchaseCompleted 7 {\"transactionId\":\"token-1\""));
    }

    @Test
    public void restoreFailsWhenBillingIsUnavailable() {
        PlayStoreService service = new PlayStoreService(activity, null);
        service.init(7);
        // With no billing service installed, the restore fails at once with billing unavailable
        // and no started event.
        service.restorePurchases();
        assertEquals(Arrays.asList("nativeRestorePurchasesFailed 7 BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE"), events());
    }

    // Job 9: store events

    @Test
    public void storeEventsReachTheEngineOnlyWhileAPointerIsSet() {
        PlayStoreService service = new PlayStoreService(activity, null);
        // Before init and after end the pointer is 0, so only the two calls made in between reach
        // NativeEngine.
        service.onRestorePurchasesStarted();
        service.init(7);
        service.onRestorePurchasesStarted();
        service.onProductPurchaseFailed(GEMS, "declined");
        service.end();
        service.onRestorePurchasesCompleted();
        assertEquals(Arrays.asList("nativeRestorePurchasesStarted 7",
                "nativeProductPurchaseFailed 7 " + GEMS + " declined"), events());
    }
}
