/*
 * Runs the store service end to end in one Robolectric test against the billing and backend stubs,
 * printing a step name before each call so that the native events printed by the shadow can be
 * read in order. Background requests wait on a paused executor, and idle releases them, so each
 * step's work, and what that work posts to the main looper, finishes before the next step starts.
 * The executor override and the billing install both come before the service is created, and init
 * comes before any request.
 */
package android.com.ideateca.service.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.BackendServer;
import stubs.PlayStoreBilling;

/**
 * The start: does the host's part, as the native engine and its activity would, and drives the
 * store service through each job. The native events are printed as they come.
 * Run with: mvn -q test -Dtest=StoreExample
 */
@RunWith(RobolectricTestRunner.class)
public class StoreExample {

    /**
     * Holds every AsyncTask's background work until runAll is called, so the test decides when
     * requests run.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    private static StoreProduct product(String productId, StoreProduct.ProductType productType) {
        StoreProduct product = new StoreProduct();
        product.productId = productId;
        product.productType = productType;
        return product;
    }

    /** Waits for the background requests, running what they post back to the main looper. */
    private void idle() {
        // This loops because background work posts results to the main looper and main-looper
        // tasks may start new background work. It ends on the first pass where runAll finds
        // nothing to run.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    private static void step(String name) {
        System.out.println("-- " + name);
    }

    @Test
    public void run() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(background);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both product kinds are sold with subscriptions supported. The micro prices are the shown
        // prices times a million: 0.99 gives 990000.
        new PlayStoreBilling(activity.getApplication(), true)
                .sell("com.example.gems", "inapp", "0,99 €", 990000, "Gems", "A bag of gems")
                .sell("com.example.vip", "subs", "4,99 €", 4990000, "VIP", "Monthly VIP pass")
                .install();
        StoreProduct gems = product("com.example.gems", StoreProduct.ProductType.CONSUMABLE);
        BackendServer backend = new BackendServer(new ArrayList<StoreProduct>(Arrays.asList(
                gems, product("com.example.vip", StoreProduct.ProductType.AUTO_RENEWABLE_SUBSCRIPTION))));

        HashMap<String, Object> properties = new HashMap<String, Object>();
        properties.put("url", backend.url());
        properties.put("remote", false);
        PlayStoreService store = new PlayStoreService(activity, properties);
        store.init(1L);
        idle();

        step("canPurchase: " + store.canPurchase());

        step("fetchProductsFromStore");
        // The billing stub does not sell com.example.unknown, so its details are left out of the
        // answer instead of failing the request.
        store.fetchProductsFromStore(new String[] {"com.example.gems", "com.example.vip", "com.example.unknown"});
        idle();

        step("fetchProductsFromCustomServer, remote");
        // The same map is switched to remote true and handed to requestInitialization before the
        // custom-server fetch, whose products come from the backend's GET /products.
        properties.put("remote", true);
        store.requestInitialization(properties);
        store.fetchProductsFromCustomServer();
        idle();

        step("purchaseFeature, then the user cancels");
        // No purchase screen runs here. handleContent then feeds back the canceled result that the
        // screen would return, with response code 1.
        store.purchaseFeature(gems);
        idle();
        store.handleContent(10001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));

        step("consumePurchase of a token nobody owns");
        // The billing stub answers ITEM_NOT_OWNED for any token it never recorded.
        store.consumePurchase("token-nobody", gems);
        idle();

        step("restorePurchases");
        // Nothing was bought during the run, so the stub's getPurchases returns empty lists.
        store.restorePurchases();
        idle();

        store.end();
        // stop(0) shuts the backend down without waiting for exchanges still in progress.
        backend.stop();
    }
}
