/*
 * Stand-in for the Play Store's in-app billing service. It sells the products its caller gives
 * it and answers from that state. It answers unpaid: nothing is owned until a test's own call to
 * buy records a purchase. install makes Robolectric resolve and bind it as it would the real one.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreBilling extends IInAppBillingService.Stub {

    private static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
            ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private final Application application;
    private final boolean subscriptionsSupported;
    /** Sku to its details. */
    private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    /** Purchase token to {sku, type, purchase data, signature}. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private int orders = 0;

    public PlayStoreBilling(Application application, boolean subscriptionsSupported) {
        this.application = application;
        this.subscriptionsSupported = subscriptionsSupported;
    }

    /** A negative priceMicros leaves price_amount_micros out of the entry, as older stores do. */
    public PlayStoreBilling sell(String sku, String type, String price, long priceMicros,
            String title, String description) throws JSONException {
        products.put(sku, new JSONObject().put("productId", sku).put("type", type)
                .put("price", price).put("price_amount_micros", priceMicros < 0 ? null : priceMicros)
                .put("title", title).put("description", description));
        return this;
    }

    public PlayStoreBilling install() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        ComponentName component = new ComponentName("com.android.vending",
                "com.android.vending.billing.InAppBillingService");
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = component.getPackageName();
        resolveInfo.serviceInfo.name = component.getClassName();
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(intent, resolveInfo);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, component, this);
        return this;
    }

    /**
     * A test's own purchase of the sku: records it as owned and returns what the purchase screen
     * hands back to onActivityResult.
     */
    public Intent buy(String sku) throws JSONException {
        String token = "token-" + (++orders);
        String data = new JSONObject().put("orderId", "order-" + orders).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", token).toString();
        // The signature is a plain string, unlike the Play Store's Base64 RSA signature over the
        // purchase data, so it would fail a real signature check.
        String signature = "signature-" + token;
        owned.put(token, new String[] {sku, products.get(sku).getString("type"), data, signature});
        return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        boolean supported = type.equals("inapp") || (type.equals("subs") && subscriptionsSupported);
        return apiVersion == 3 && supported ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        // Unlike the Play Store, which lists only the skus of the requested type, this stub
        // ignores type and apiVersion and returns the details of any sku it sells.
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(sku)) {
                details.add(products.get(sku).toString());
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle answer = new Bundle();
        if (!products.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
        } else if (ownedSku(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
        } else {
            answer.putInt("RESPONSE_CODE", OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(application, 0,
                    new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }

    private boolean ownedSku(String sku) {
        for (String[] item : owned.values()) {
            if (item[0].equals(sku)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(),
                signatures = new ArrayList<String>();
        // Every owned item of the type comes back in one answer, with no INAPP_CONTINUATION_TOKEN,
        // and continuationToken is ignored. The Play Store splits long lists into pages.
        for (String[] item : owned.values()) {
            if (item[1].equals(type)) {
                skus.add(item[0]);
                data.add(item[2]);
                signatures.add(item[3]);
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String[] item = owned.get(purchaseToken);
        if (item == null || !item[1].equals("inapp")) {
            return ITEM_NOT_OWNED;
        }
        owned.remove(purchaseToken);
        return OK;
    }
}
