/*
 * Drives Play's in-app billing service through its AIDL interface: startSetup binds and checks
 * support, and every other operation needs that setup to have succeeded, since checkSetupDone
 * throws otherwise. A purchase stores its listener and request code, and the host activity must
 * pass its activity results into handleActivityResult to finish the flow. Inventory and consume
 * calls each start their own thread, read mService once, and post their listener to the main
 * looper. dispose unbinds and drops pending purchase state, and a connection callback that is no
 * longer current is ignored.
 */
package com.lorvorix.inapp.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

// Talks to Google Play's In-app Billing service (API version 3).
// Purchase results come back through handleActivityResult; inventory queries
// and consumptions run on a background thread and report on the UI thread.
public class IabHelper {

    /**
     * Billing API version passed on every service call.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";
    /**
     * SKU detail requests are split into batches of this size; e.g. 45 SKUs go as 20, 20 and 5.
     */
    private static final int SKU_DETAILS_BATCH = 20;

    // Billing response codes used here
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Also reported when the Play service is missing or the bind fails, so listeners see one code
     * for all three cases.
     */
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // Helper codes (GooglePurchase maps -1000..-1010 to server codes)
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int IABHELPER_MISSING_TOKEN = -1007;
    private static final int IABHELPER_UNKNOWN_ERROR = -1008;
    private static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    private static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    // Bundle keys of the billing protocol
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * Present while getPurchases has more pages; queryPurchases loops until it is empty.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";

    /**
     * Called once: from onServiceConnected on the main thread, or synchronously inside startSetup
     * when binding can't start.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * inv is null whenever result is a failure.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * info is non-null only on success and when signature verification fails.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Delivered on the main thread after consumeAsync's worker thread finishes.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The application context, so no activity is held; bind and unbind both use it, which keeps
     * the pair matched.
     */
    private final Context mContext;
    /**
     * Volatile because worker threads read it while the main thread sets or clears it; set only
     * after checkSupport succeeds.
     */
    private volatile IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * True only while bindService reported success; dispose unbinds only then.
     */
    private boolean mBound;
    /**
     * Set by a successful checkSupport, cleared on disconnect and by dispose; checkSetupDone tests
     * it before each operation.
     */
    private volatile boolean mSetupDone;
    private volatile boolean mSubscriptionsSupported;

    // The purchase flow waiting for handleActivityResult
    private boolean mPurchasePending;
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx) {
        mContext = ctx.getApplicationContext();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Throws only while a previous setup stands; after a failed setup, a disconnect or dispose
        // the flag is false again.
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        mServiceConn = new ServiceConnection() {
            // Kept inside the connection so it fires once; a later reconnection of this same
            // connection finds it null.
            private OnIabSetupFinishedListener mListener = listener;

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Until the system reconnects and checkSupport sets the flag again, operations
                // throw IllegalStateException.
                mService = null;
                mSetupDone = false;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // dispose sets mServiceConn to null, so a late callback on a dropped connection
                // returns here and can't restore mService.
                if (mServiceConn != this) {
                    return; // disposed meanwhile
                }
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                if (service == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device.");
                } else {
                    result = checkSupport(service);
                }
                // A later reconnection re-checks support but does not notify again
                OnIabSetupFinishedListener l = mListener;
                mListener = null;
                if (l != null) {
                    l.onIabSetupFinished(result);
                }
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limiting the intent to the Play Store package makes only that app's service a bind
        // target; queryIntentServices first checks that one exists.
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services != null && !services.isEmpty()) {
            // bindService returns false when the bind can't start; that case, like a missing
            // service, falls through to the unavailable result below.
            mBound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
            if (mBound) {
                return; // the listener is told in onServiceConnected
            }
        }
        // Here the listener runs before startSetup returns, on the caller's thread.
        if (listener != null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * In-app support is checked first; only when it is OK are subscriptions asked about, and their
     * failure just records false while setup still succeeds. mService and mSetupDone are set only
     * on the success path.
     */
    private IabResult checkSupport(IInAppBillingService service) {
        String packageName = mContext.getPackageName();
        try {
            int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                mSubscriptionsSupported = false;
                return new IabResult(response, "Error checking for billing v3 support.");
            }
            response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS);
            mSubscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK;
        } catch (RemoteException e) {
            // A RemoteException leaves mSubscriptionsSupported as it was.
            return new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "RemoteException while setting up in-app billing.");
        }
        mService = service;
        mSetupDone = true;
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    public void dispose() {
        // Clearing the flag first makes later operations fail in checkSetupDone; with the pending
        // purchase dropped, a late handleActivityResult for it returns false.
        mSetupDone = false;
        if (mBound && mServiceConn != null) {
            try {
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                // not bound any more
            }
        }
        mBound = false;
        mServiceConn = null;
        mService = null;
        mPurchasePending = false;
        mPurchaseListener = null;
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        launchFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        launchFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    private void launchFlow(Activity act, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        // Throws IllegalStateException before setup; every other failure reaches the listener
        // synchronously on the caller's thread.
        checkSetupDone("launchPurchaseFlow");
        // Subscription purchases are refused before any service call when checkSupport found them
        // unsupported.
        if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
            notifyPurchase(listener, new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(),
                    sku, itemType, extraData);
            // A null bundle counts as a bad response, while a bundle without a code counts as OK
            // through readResponseCode.
            int response = buyIntentBundle == null ? IABHELPER_BAD_RESPONSE
                    : readResponseCode(buyIntentBundle.get(RESPONSE_CODE));
            if (response != BILLING_RESPONSE_RESULT_OK) {
                notifyPurchase(listener, new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            if (pendingIntent == null) {
                notifyPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE,
                        "No buy intent in the response."), null);
                return;
            }
            // The flow is stored before the intent starts so handleActivityResult can match it;
            // both catches below roll it back.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            mPurchasePending = true;
            // Opens the Play purchase screen; its result reaches act's onActivityResult with
            // requestCode and must be forwarded to handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                    new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            mPurchasePending = false;
            mPurchaseListener = null;
            notifyPurchase(listener, new IabResult(IABHELPER_SEND_INTENT_FAILED,
                    "Failed to send intent."), null);
        } catch (RemoteException e) {
            mPurchasePending = false;
            mPurchaseListener = null;
            notifyPurchase(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // False means the result isn't this helper's and the caller should handle it; true means
        // it was consumed and the listener got exactly one call.
        if (!mPurchasePending || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        String itemType = mPurchasingItemType;
        // Clearing the pending state before notifying lets the listener start a new purchase from
        // inside its callback.
        mPurchasePending = false;
        mPurchaseListener = null;

        if (data == null) {
            notifyPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        Bundle extras = data.getExtras();
        // Missing extras read as OK, so then the outcome rests on resultCode alone.
        int responseCode = readResponseCode(extras == null ? null : extras.get(RESPONSE_CODE));

        // Only this branch can yield a Purchase; e.g. RESULT_OK with code 7 reports 7 in the next
        // branch, and RESULT_CANCELED reports the user-cancelled code whatever the response code.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (purchaseData == null || signature == null) {
                notifyPurchase(listener, new IabResult(IABHELPER_UNKNOWN_ERROR,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                // Parsing comes before verification so a verification failure can name the SKU.
                purchase = new Purchase(itemType, purchaseData, signature);
            } catch (JSONException e) {
                notifyPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
                return true;
            }
            // A purchase that fails verification is still handed to the listener, alongside the
            // verification-failed code.
            if (!Security.verifyPurchase(null, purchaseData, signature)) {
                notifyPurchase(listener, new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            notifyPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            notifyPurchase(listener, new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            notifyPurchase(listener, new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            notifyPurchase(listener, new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    private static void notifyPurchase(OnIabPurchaseFinishedListener listener, IabResult result,
            Purchase purchase) {
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
    }

    // RESPONSE_CODE comes as Integer or Long; absent means OK
    private static int readResponseCode(Object o) {
        // Any other type maps to a bad response; a Long is narrowed to int by keeping its low 32
        // bits.
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Integer) {
            return (Integer) o;
        } else if (o instanceof Long) {
            return (int) ((Long) o).longValue();
        }
        return IABHELPER_BAD_RESPONSE;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // Fetches owned items and details for their SKUs, with no extra SKUs.
        queryInventoryAsync(true, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        // The setup check runs on the caller's thread, so its exception reaches the caller rather
        // than the worker.
        checkSetupDone("queryInventory");
        // moreSkus is copied before the thread starts, so later changes by the caller don't reach
        // the worker.
        final List<String> skus = moreSkus == null ? null : new ArrayList<String>(moreSkus);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                final IabResult result = queryInventory(inv, querySkuDetails, skus);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            // On failure a partly filled inventory is dropped and the listener
                            // gets null.
                            listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
                        }
                    }
                });
            }
        }, "IabHelper-inventory").start();
    }

    private IabResult queryInventory(Inventory inv, boolean querySkuDetails, List<String> moreSkus) {
        // mService is read once into a local so a disconnect mid-query can't change the service in
        // use.
        IInAppBillingService service = mService;
        if (service == null) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service disconnected.");
        }
        try {
            // Order is owned in-app items, their details, then subscriptions and their details;
            // the first non-OK code ends the query with that code.
            int r = queryPurchases(service, inv, ITEM_TYPE_INAPP);
            if (r != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(r, "Error refreshing inventory (querying owned items).");
            }
            if (querySkuDetails) {
                // In-app details cover owned SKUs plus moreSkus; subscriptions below pass null, so
                // only owned subscription SKUs are asked about.
                r = querySkuDetails(service, inv, ITEM_TYPE_INAPP, moreSkus);
                if (r != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(r, "Error refreshing inventory (querying prices of items).");
                }
            }
            // Skipped entirely when setup found subscriptions unsupported.
            if (mSubscriptionsSupported) {
                r = queryPurchases(service, inv, ITEM_TYPE_SUBS);
                if (r != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(r, "Error refreshing inventory (querying owned subscriptions).");
                }
                if (querySkuDetails) {
                    r = querySkuDetails(service, inv, ITEM_TYPE_SUBS, null);
                    if (r != BILLING_RESPONSE_RESULT_OK) {
                        return new IabResult(r, "Error refreshing inventory (querying prices of subscriptions).");
                    }
                }
            }
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE,
                    "Error parsing JSON response while refreshing inventory.");
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    // Owned items of one type, page by page; purchases failing verification are skipped
    private int queryPurchases(IInAppBillingService service, Inventory inv, String itemType)
            throws RemoteException, JSONException {
        // A null token asks for the first page.
        String continueToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), itemType,
                    continueToken);
            if (owned == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            int response = readResponseCode(owned.get(RESPONSE_CODE));
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> items = owned.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
            ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> sigList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            if (items == null || dataList == null || sigList == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            // Iteration follows dataList; where the signature list is shorter, the remaining
            // entries are checked with a null signature.
            for (int i = 0; i < dataList.size(); i++) {
                String data = dataList.get(i);
                String sig = i < sigList.size() ? sigList.get(i) : null;
                if (Security.verifyPurchase(null, data, sig)) {
                    inv.addPurchase(new Purchase(itemType, data, sig));
                }
            }
            // An empty or absent token ends the loop; e.g. with two pages, the second returns no
            // token and the loop stops.
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    // Details of the owned SKUs of one type plus moreSkus, at most 20 per call
    private int querySkuDetails(IInAppBillingService service, Inventory inv, String itemType,
            List<String> moreSkus) throws RemoteException, JSONException {
        // LinkedHashSet drops duplicates and keeps order: owned [a] with moreSkus [b, a, null]
        // gives [a, b].
        Set<String> skuSet = new LinkedHashSet<String>();
        for (Purchase p : inv.getAllPurchases()) {
            if (itemType.equals(p.getItemType())) {
                skuSet.add(p.getSku());
            }
        }
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (sku != null) {
                    skuSet.add(sku);
                }
            }
        }
        List<String> skus = new ArrayList<String>(skuSet);
        // An empty set makes no service call and returns OK.
        for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH) {
            Bundle query = new Bundle();
            query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(
                    skus.subList(start, Math.min(start + SKU_DETAILS_BATCH, skus.size()))));
            // Each batch is its own call; when a later batch fails, details from earlier batches
            // are already in inv.
            Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
            if (details == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            int response = readResponseCode(details.get(RESPONSE_CODE));
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> list = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            if (list == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (String json : list) {
                // addSkuDetails keys by SKU, so a repeated SKU keeps the last details.
                inv.addSkuDetails(new SkuDetails(itemType, json));
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Throws before setup on the caller's thread; otherwise one worker thread per call, with
        // the listener run on the main thread.
        checkSetupDone("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IabResult result = consume(purchase);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onConsumeFinished(purchase, result);
                        }
                    }
                });
            }
        }, "IabHelper-consume").start();
    }

    private IabResult consume(Purchase purchase) {
        // Only in-app items can be consumed; any other type, like a missing token or service,
        // returns without a service call.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            return new IabResult(IABHELPER_INVALID_CONSUMPTION,
                    "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }
        String sku = purchase.getSku();
        String token = purchase.getToken();
        if (TextUtils.isEmpty(token)) {
            return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + sku);
        }
        IInAppBillingService service = mService;
        if (service == null) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service disconnected.");
        }
        try {
            // The service consumes by token; any non-zero code passes straight through as the
            // result.
            int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + sku);
            }
            return new IabResult(response, "Error consuming sku " + sku);
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + sku);
        }
    }

    private static void runOnUiThread(Runnable r) {
        // Posting to a main-looper handler runs listeners on the main thread even though the work
        // ran on a worker thread.
        new Handler(Looper.getMainLooper()).post(r);
    }
}
