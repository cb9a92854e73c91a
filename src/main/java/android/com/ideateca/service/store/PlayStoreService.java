/*
 * Implements Play Store billing on top of AbstractStoreService. It binds to the in-app billing
 * service and turns each store operation into a request object whose listener callbacks are
 * relayed to the native service through nativeServicePtr. The connection callbacks set mService,
 * isBillingAvailable and mSubscriptionsSupported. Fetch, purchase, consume and restore check these
 * first and try to bind again when billing is unavailable. A purchase is launched through a
 * PurchaseItemRequest and finished in handleContent from the activity result. The signed purchase
 * data then goes either to the custom backend for verification (when mRemote) or to native as a
 * verification request. A custom-server product fetch gets product ids from the backend and then
 * feeds them into the store fetch.
 */
package android.com.ideateca.service.store;

import android.app.Activity;
import android.com.ideateca.service.store.consts.ApiVersion;
import android.com.ideateca.service.store.consts.ItemTypes;
import android.com.ideateca.service.store.consts.ResponseCode;
import android.com.ideateca.service.store.requests.ConsumeItemRequest;
import android.com.ideateca.service.store.requests.GetSkuDetailsRequest;
import android.com.ideateca.service.store.requests.PurchaseItemRequest;
import android.com.ideateca.service.store.requests.QueryPurchasedItemsRequest;
import android.com.ideateca.service.store.requests.backend.BackendGetProductsRequest;
import android.com.ideateca.service.store.requests.backend.BackendVerificationRequest;
import android.com.ideateca.service.store.requests.backend.util.BackendHelper;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.ideateca.core.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PlayStoreService extends AbstractStoreService {

  /**
   * RC_REQUEST is the request code given to every purchase request and compared in handleContent;
   * PLAYSTORE_PLATFORM is passed only to the BackendHelper.
   */
  private static final int RC_REQUEST = 10001, PLAYSTORE_PLATFORM = 1;
  private IInAppBillingService mService = null;
  private boolean mSubscriptionsSupported = false;
  /**
   * Only the most recent purchase is tracked: each purchaseFeature call replaces this.
   * handleContent matches activity results against it and takes the product id for every failure
   * or verification call from it.
   */
  private PurchaseItemRequest mCurrentPurchaseRequest = null;
  /**
   * Built from mUrl and mDebug as they stand after construction; requestInitialization pushes
   * later changes into it.
   */
  private BackendHelper backendHelper = null;

  public PlayStoreService(final Activity activity, final Map<String, Object> properties) {
    super(activity, properties);

    // mUrl and mDebug are already filled from the properties map here, because the super
    // constructor calls setProperties.
    backendHelper = new BackendHelper(activity, PLAYSTORE_PLATFORM, mUrl, mDebug);
  }

  public boolean isSubscriptionSupported() {
    return mSubscriptionsSupported;
  }

  /**
   * Binding happens only if some service in the com.android.vending package resolves the bind
   * intent; otherwise billing is marked unavailable. The bind is asynchronous, so
   * isBillingAvailable becomes true only later, in mServiceConn.onServiceConnected.
   */
  private void bindToService() {
    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    serviceIntent.setPackage("com.android.vending");
    if (!activity.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
      activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    } else {
      isBillingAvailable = false;
    }
  }

  @Override
  public void init(long servicePtr) {
    super.init(servicePtr);

    // Until the connection callback has run, each store operation fails with the description of
    // response code 3 and calls bindToService again.
    bindToService();
  }

  @Override
  public void end() {
    super.end();

    // mServiceConn is nulled after unbinding, so a second end call skips the unbind.
    if (mServiceConn != null) {
      if (activity != null) {
        activity.unbindService(mServiceConn);
      }
      mServiceConn = null;
      mService = null;
    }
  }

  @Override
  public void start() {
  }

  /**
   * Returns false when no purchase is tracked or the request code differs, so the result is left
   * to other handlers. Every other path returns true after reporting exactly one outcome to native
   * (or, in remote mode, starting backend verification).
   */
  @Override
  public boolean handleContent(int requestCode, int resultCode, Intent data) {
    if (mCurrentPurchaseRequest == null) {
      return false;
    }

    if (requestCode != mCurrentPurchaseRequest.getRequestCode()) {
      // not handled, so we just return false
      return false;
    }

    // A result without data still counts as handled; the failure is reported against the tracked
    // product id.
    if (data == null) {

      String error = "Null data in IAB activity result.";
      Log.log(Log.LogLevel.IDTK_LOG_ERROR, error);

      nativeProductPurchaseFailed(nativeServicePtr, mCurrentPurchaseRequest.getProductId(),
              error);

      return true;
    }

    // The response code is read from the result intent; the purchase data and signature extras are
    // needed only on the success path.
    int responseCode = ResponseCode.getResponseCodeFromIntent(data);
    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

    // Success needs both RESULT_OK and a billing response of 0; RESULT_OK with any other response
    // falls through to the next branch.
    if (resultCode == Activity.RESULT_OK && responseCode == 0) {
      Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Successful resultcode from purchase activity.");
      Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Purchase data: " + purchaseData);
      Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Data signature: " + dataSignature);
      Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Extras: " + data.getExtras());
      Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Expected item type: " + mCurrentPurchaseRequest.getProductType());

      // A success result missing either extra is reported to native as a purchase failure rather
      // than passed on for verification.
      if (purchaseData == null || dataSignature == null) {
        String error = "BUG: either purchaseData or dataSignature is null.";

        Log.log(Log.LogLevel.IDTK_LOG_ERROR, error);
        Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Extras: " + data.getExtras().toString());

        nativeProductPurchaseFailed(nativeServicePtr, mCurrentPurchaseRequest.getProductId(),
                error);

        return true;
      }

      // Format unverified purchase data so that it can be passed to the backend or native
      StringBuilder unverifiedDataBuilder = new StringBuilder();
      // purchaseData is embedded without quotes, so it must already be JSON text, while the
      // signature is quoted. For example, data {"orderId":"a"} with signature S gives
      // {"signedData": {"orderId":"a"}, "signature": "S"}.
      unverifiedDataBuilder.append("{\"signedData\": " + purchaseData).append(", ");
      unverifiedDataBuilder.append("\"signature\": \"" + dataSignature + "\"}");

      // The backend listener turns verification results into native completed or failed calls. The
      // failure path reads mCurrentPurchaseRequest when the callback runs, not when the request
      // was created.
      if (mRemote) {
        BackendVerificationRequest verificationRequest =
                new BackendVerificationRequest(activity,
                        new BackendVerificationRequest.BackendVerificationRequestListener() {
                          @Override
                          public void onBackendVerificationStarted(BackendVerificationRequest request) {
                            // No need to hook onto this event
                          }

                          @Override
                          public void onBackendVerificationFailed(BackendVerificationRequest request,
                                                                  String errorMessage) {
                            PlayStoreService.this.nativeProductPurchaseFailed(nativeServicePtr, mCurrentPurchaseRequest.getProductId(),
                                    errorMessage);
                          }

                          @Override
                          public void onBackendVerificationCompleted(
                                  BackendVerificationRequest request,
                                  StorePurchase purchase) {

                            PlayStoreService.this.nativeProductPurchaseCompleted(nativeServicePtr,
                                    purchase);
                          }
                        });
        verificationRequest.setServerHelper(backendHelper);
        verificationRequest.setData(unverifiedDataBuilder.toString());
        verificationRequest.execute();
      } else {
        // Each double quote is preceded by a backslash before the string is handed to native, so
        // {"signedData": becomes {\"signedData\":.
        PlayStoreService.this.nativeProductPurchaseVerificationRequestReceived(nativeServicePtr, mCurrentPurchaseRequest.getProductId(),
                unverifiedDataBuilder.toString().replace("\"", "\\\""));
      }
    } else if (resultCode == Activity.RESULT_OK) {
      // result code was OK, but in-app billing response was not OK.
      String errorMessage = ResponseCode.getResponseDesc(responseCode);
      // RESULT_OK with a nonzero billing response is a failure, described by ResponseCode for that
      // response.
      Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Result code was OK but in-app billing " +
              "response was not OK: " + errorMessage);

      nativeProductPurchaseFailed(nativeServicePtr, mCurrentPurchaseRequest.getProductId(),
              errorMessage);

    } else if (resultCode == Activity.RESULT_CANCELED) {
      // user canceled.
      String errorMessage = ResponseCode.getResponseDesc(responseCode);
      // A cancelled activity is reported to native as a purchase failure, the same as any other
      // error.
      Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Purchase canceled - Response: " + errorMessage);

      nativeProductPurchaseFailed(nativeServicePtr, mCurrentPurchaseRequest.getProductId(),
              errorMessage);

    } else {
      // purchase failed
      String errorMessage = ResponseCode.getResponseDesc(responseCode);
      // Any other result code is logged by its number, for example "Result code: 5", and then
      // reported as a failure.
      Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Purchase failed. Result code: "
              + Integer.toString(resultCode)
              + ". Response: " + errorMessage);

      nativeProductPurchaseFailed(nativeServicePtr, mCurrentPurchaseRequest.getProductId(),
              errorMessage);
    }

    return true;
  }

  @Override
  public boolean canPurchase() {
    // Shows the last known connection state: false until the billing connection has checked
    // support, and false again after a failed rebind attempt.
    return isBillingAvailable;
  }

  /**
   * Keys missing from the map keep their earlier values. The helper receives only the URL and
   * debug flag; mRemote is read directly by each operation when it runs.
   */
  @Override
  public void requestInitialization(HashMap<String, Object> properties) {
    // Re-define the store properties (URL, REMOTE and DEBUG)
    setProperties(properties);

    // Update the backend helper.
    if (backendHelper != null) {
      backendHelper.setUrl(mUrl);
      backendHelper.setDebug(mDebug);
    }
  }

  @Override
  public void fetchProductsFromCustomServer() {
    // Works in two stages: the backend supplies the product list, and the store then supplies the
    // details. Started and failed events from the backend go through the inherited listener
    // methods, which check the native pointer first.
    if (mRemote) {
      BackendGetProductsRequest getProducts =
              new BackendGetProductsRequest(activity,
                      new BackendGetProductsRequest.BackendGetProductsRequestListener() {
                        @Override
                        public void onBackendGetProductsStarted(BackendGetProductsRequest request) {
                          PlayStoreService.this.onProductsFetchStarted();
                        }

                        @Override
                        public void onBackendGetProductsFailed(BackendGetProductsRequest request,
                                                               String errorMessage) {
                          PlayStoreService.this.onProductsFetchFailed(errorMessage);
                        }

                        @Override
                        public void onBackendGetProductsCompleted(BackendGetProductsRequest request,
                                                                  ArrayList<StoreProduct> products) {
                          // Only each backend product's id is kept; the details sent to native
                          // come from the store fetch that follows.
                          String[] productIds = new String[products.size()];
                          for (int i = 0; i < products.size(); ++i) {
                            StoreProduct product = products.get(i);
                            productIds[i] = product.productId;
                          }

                          PlayStoreService.this.fetchProductsFromStore(productIds);
                        }
                      });

      getProducts.setServerHelper(backendHelper);
      getProducts.execute();
    } else {
      // Without remote mode, native receives a started event immediately followed by a failure, so
      // it still sees a complete fetch cycle.
      PlayStoreService.this.nativeProductsFetchStarted(nativeServicePtr);
      PlayStoreService.this.nativeProductsFetchFailed(nativeServicePtr
              , "Remote parameter has not been set. Fetching products from a custom server " +
                      "requires that the remote enabled.");
    }
  }

  @Override
  public void fetchProductsFromStore(final String[] productIds) {
    // The call isn't queued: the failure goes out at once and the bind is retried, so the caller
    // must request again after billing connects.
    if (!isBillingAvailable || mService == null) {
      String errorMessage = ResponseCode.getResponseDesc(3);
      PlayStoreService.this.nativeProductsFetchFailed(nativeServicePtr, errorMessage);

      // Try in-app billing re-initialization
      bindToService();

      return;
    }

    // The request is created and executed on the UI thread; this method itself returns before any
    // listener callback runs.
    activity.runOnUiThread(new Runnable() {
      public void run() {
        GetSkuDetailsRequest getSkuDetails = new GetSkuDetailsRequest(activity,
                mService, new GetSkuDetailsRequest.GetSkuDetailsRequestListener() {
          @Override
          public void onSkuDetailsRequestStarted(GetSkuDetailsRequest request) {
            PlayStoreService.this.nativeProductsFetchStarted(nativeServicePtr);
          }

          @Override
          public void onSkuDetailsRequestFailed(GetSkuDetailsRequest request, String errorMessage) {
            PlayStoreService.this.nativeProductsFetchFailed(nativeServicePtr, errorMessage);
          }

          @Override
          public void onSkuDetailsRequestCompleted(GetSkuDetailsRequest request, ArrayList<StoreProduct> products) {
            // The listener's list is converted to an array because the native method takes
            // StoreProduct[].
            StoreProduct[] productsArray =
                    products.toArray(new StoreProduct[products.size()]);

            PlayStoreService.this.nativeProductsFetchCompleted(nativeServicePtr,
                    productsArray);
          }
        });
        getSkuDetails.setProductIds(productIds);
        // Product details always come from the store here, whatever mRemote is.
        getSkuDetails.setRemote(false);
        getSkuDetails.execute();
      }
    });
  }

  @Override
  public void purchaseFeature(final StoreProduct product) {
    if (!isBillingAvailable || mService == null) {
      String errorMessage = ResponseCode.getResponseDesc(3);
      PlayStoreService.this.nativeProductPurchaseFailed(nativeServicePtr, product.productId, errorMessage);

      // Try in-app billing re-initialization
      bindToService();

      return;
    }

    // This is also rejected while the subscription check hasn't succeeded, because
    // mSubscriptionsSupported starts false and is cleared on disconnect.
    if (product.productType == StoreProduct.ProductType.AUTO_RENEWABLE_SUBSCRIPTION
            && !mSubscriptionsSupported) {
      String errorMessage = "Subscription not supported by your PlayStore version";
      PlayStoreService.this.nativeProductPurchaseFailed(nativeServicePtr, product.productId, errorMessage);

      return;
    }

    activity.runOnUiThread(new Runnable() {
      public void run() {
        // Auto-renewable subscriptions map to the subscription item type; every other product type
        // is bought as an in-app item.
        String type = ItemTypes.ITEM_TYPE_INAPP;
        if (product.productType == StoreProduct.ProductType.AUTO_RENEWABLE_SUBSCRIPTION) {
          type = ItemTypes.ITEM_TYPE_SUBSCRIPTION;
        }

        // The listener covers only start and failure; the outcome of the purchase screen reaches
        // this class through handleContent, which needs this field set.
        mCurrentPurchaseRequest = new PurchaseItemRequest(activity,
                mService, new PurchaseItemRequest.PurchaseItemRequestListener() {

          @Override
          public void onItemPurchaseStarted(PurchaseItemRequest request, String productId) {
            PlayStoreService.this.nativeProductPurchaseStarted(nativeServicePtr,
                    productId);
          }

          @Override
          public void onItemPurchaseFailed(PurchaseItemRequest request, String productId, String errorMessage) {
            PlayStoreService.this.nativeProductPurchaseFailed(nativeServicePtr, productId,
                    errorMessage);
          }
        });

        // This code must match the requestCode checked in handleContent, or the result is ignored
        // there.
        mCurrentPurchaseRequest.setRequestCode(RC_REQUEST);
        mCurrentPurchaseRequest.setProductId(product.productId);
        mCurrentPurchaseRequest.setProductType(type);
        mCurrentPurchaseRequest.execute();
      }
    });
  }

  /**
   * Intentionally does nothing for this store.
   */
  @Override
  public void finishPurchase(String transactionId) {
    // Not used
  }

  @Override
  public void consumePurchase(final String transactionId, final StoreProduct product) {
    // Same guard as the other operations, but the failure is reported through the consume callback
    // keyed by transactionId.
    if (!isBillingAvailable || mService == null) {
      String errorMessage = ResponseCode.getResponseDesc(3);
      PlayStoreService.this.nativeConsumePurchaseFailed(nativeServicePtr, transactionId, errorMessage);

      // Try in-app billing re-initialization
      bindToService();

      return;
    }

    activity.runOnUiThread(new Runnable() {
      public void run() {
        ConsumeItemRequest consumeItemRequest = new ConsumeItemRequest(activity,
                mService, new ConsumeItemRequest.ConsumeItemRequestListener() {

          @Override
          public void onItemConsumptionStarted(ConsumeItemRequest request, String transactionId) {
            PlayStoreService.this.nativeConsumePurchaseStarted(nativeServicePtr,
                    transactionId);
          }

          @Override
          public void onItemConsumptionCompleted(ConsumeItemRequest request, String transactionId) {
            PlayStoreService.this.nativeConsumePurchaseCompleted(nativeServicePtr,
                    transactionId);
          }

          @Override
          public void onItemConsumptionFailed(ConsumeItemRequest request, String transactionId, String errorMessage) {
            PlayStoreService.this.nativeConsumePurchaseFailed(nativeServicePtr, transactionId,
                    errorMessage);
          }
        });

        // The product supplies both the id and its StoreProduct type; the type is passed as is,
        // not mapped to an ItemTypes string as in purchaseFeature.
        consumeItemRequest.setProductId(product.productId);
        consumeItemRequest.setTransactionId(transactionId);
        consumeItemRequest.setType(product.productType);
        consumeItemRequest.execute();
      }
    });
  }

  @Override
  public void restorePurchases() {
    // Same guard and rebind retry as fetchProductsFromStore, reported as a restore failure.
    if (!isBillingAvailable || mService == null) {
      String errorMessage = ResponseCode.getResponseDesc(3);
      PlayStoreService.this.nativeRestorePurchasesFailed(nativeServicePtr, errorMessage);

      // Try in-app billing re-initialization
      bindToService();

      return;
    }

    activity.runOnUiThread(new Runnable() {
      public void run() {
        QueryPurchasedItemsRequest queryPurchasedItemsRequest =
                new QueryPurchasedItemsRequest(activity,
                        mService, new QueryPurchasedItemsRequest.QueryPurchasedItemsRequestListener() {

          // Called once for each purchased item found; each item goes through the same
          // verification route as a fresh purchase in handleContent. A failed verification is
          // reported as a purchase failure for that item, not as a restore failure.
          @Override
          public void onQueryPurchasedItemsRequestResponse(QueryPurchasedItemsRequest request,
                                                           final String productId,
                                                           String signedData, String signature) {
            // Format unverified purchase data so that it can be passed to the backend or native
            StringBuilder unverifiedDataBuilder = new StringBuilder();
            // Same format as in handleContent: signedData is embedded unquoted and the signature
            // is quoted.
            unverifiedDataBuilder.append("{\"signedData\": " + signedData).append(", ");
            unverifiedDataBuilder.append("\"signature\": \"" + signature + "\"}");

            if (mRemote) {
              BackendVerificationRequest verificationRequest =
                      new BackendVerificationRequest(activity,
                              new BackendVerificationRequest.BackendVerificationRequestListener() {
                                @Override
                                public void onBackendVerificationStarted(BackendVerificationRequest request) {
                                  // No need to hook onto this event
                                }

                                @Override
                                public void onBackendVerificationFailed(BackendVerificationRequest request,
                                                                        String errorMessage) {
                                  // Uses the productId captured for this item, so the failure is
                                  // tied to the right item even when several verifications are
                                  // running.
                                  PlayStoreService.this.nativeProductPurchaseFailed(nativeServicePtr, productId,
                                          errorMessage);
                                }

                                @Override
                                public void onBackendVerificationCompleted(
                                        BackendVerificationRequest request,
                                        StorePurchase purchase) {

                                  PlayStoreService.this.nativeProductPurchaseCompleted(nativeServicePtr,
                                          purchase);
                                }
                              });
              verificationRequest.setServerHelper(backendHelper);
              verificationRequest.setData(unverifiedDataBuilder.toString());
              verificationRequest.execute();
            } else {
              PlayStoreService.this.nativeProductPurchaseVerificationRequestReceived(nativeServicePtr, productId,
                      unverifiedDataBuilder.toString().replace("\"", "\\\""));
            }
          }

          @Override
          public void onQueryPurchasedItemsRequestStarted(QueryPurchasedItemsRequest request) {
            PlayStoreService.this.nativeRestorePurchasesStarted(nativeServicePtr);
          }

          @Override
          public void onQueryPurchasedItemsRequestFailed(QueryPurchasedItemsRequest request,
                                                         String errorMessage) {
            PlayStoreService.this.nativeRestorePurchasesFailed(nativeServicePtr,
                    errorMessage);
          }

          @Override
          public void onQueryPurchasedItemsRequestCompleted(
                  QueryPurchasedItemsRequest request) {
            // This signals the end of the query, not of any backend verifications started for
            // items, which finish on their own.
            PlayStoreService.this.nativeRestorePurchasesCompleted(nativeServicePtr);
          }
        });

        // The query receives the remote flag and the subscription support found when billing
        // connected.
        queryPurchasedItemsRequest.setRemote(mRemote);
        queryPurchasedItemsRequest.setSubscriptionSupported(isSubscriptionSupported());
        queryPurchasedItemsRequest.execute();
      }
    });
  }

  /**
   * Holds the connection state every operation depends on; end nulls it after unbinding.
   */
  ServiceConnection mServiceConn = new ServiceConnection() {
    @Override
    public void onServiceDisconnected(ComponentName name) {
      // isBillingAvailable is left as it was, but the operation guards still fail because mService
      // is now null.
      Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Connection with Billing service lost!");
      mService = null;
      mSubscriptionsSupported = false;
    }

    @Override
    public void onServiceConnected(ComponentName name,
                                   IBinder service) {
      // mService is set before the support checks, so it can be non-null while isBillingAvailable
      // is still false.
      mService = IInAppBillingService.Stub.asInterface(service);

      String packageName = activity.getPackageName();

      try {
        Log.log(Log.LogLevel.IDTK_LOG_INFO, "Checking for in-app billing 3 support.");

        // check for in-app billing v3 support
        int response = mService.isBillingSupported(ApiVersion.API_VERSION_3, packageName, ItemTypes.ITEM_TYPE_INAPP);
        // Any nonzero in-app support response disables billing and subscriptions and returns
        // before availability is set.
        if (response != 0) {
          mSubscriptionsSupported = false;
          isBillingAvailable = false;

          return;
        } else {
          Log.log(Log.LogLevel.IDTK_LOG_INFO, "In-app billing version 3 supported for " + packageName);
        }

        // check for v3 subscriptions support
        response = mService.isBillingSupported(ApiVersion.API_VERSION_3, packageName, ItemTypes.ITEM_TYPE_SUBSCRIPTION);
        // The subscription check sets only mSubscriptionsSupported; in-app billing stays available
        // whatever it returns.
        if (response == 0) {
          Log.log(Log.LogLevel.IDTK_LOG_INFO, "Subscriptions AVAILABLE.");
          mSubscriptionsSupported = true;
        } else {
          Log.log(Log.LogLevel.IDTK_LOG_INFO, "Subscriptions NOT AVAILABLE. Response: " + response);
        }
      } catch (RemoteException e) {
        // A RemoteException from either check disables billing. If it comes from the second check,
        // mSubscriptionsSupported keeps its earlier value.
        Log.log(Log.LogLevel.IDTK_LOG_ERROR, e.getLocalizedMessage());
        isBillingAvailable = false;

        return;
      }

      // Reached only when the in-app check returned 0 and neither check threw.
      isBillingAvailable = true;
    }
  };
}
