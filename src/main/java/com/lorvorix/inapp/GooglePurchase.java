/*
 * Connects Google Play in-app billing to the game's native code. The class keeps one shared
 * IabHelper and runs setup, inventory queries, purchases and consumes with it, then reports
 * results as a tag plus a string through the native onGooglePayStatus, posted to the GL thread.
 * Setup success sends Code_Google_Purchase_Inventory. An inventory result reports owned purchases
 * and fills the SKU cache once. A purchase result is reported as PRODUCT_HANDLE JSON, which the
 * native side can hand back to doConsume. The entry points call initIAB first so a helper exists,
 * and disposeIAB or dispose reset the shared state so the next call builds a new one.
 */
package com.lorvorix.inapp;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.leanplum.Leanplum;
import com.lorvorix.ext.DeviceHelper;
import com.lorvorix.ext.RequestCodeMaker;
import com.lorvorix.inapp.util.IabHelper;
import com.lorvorix.inapp.util.IabResult;
import com.lorvorix.inapp.util.Inventory;
import com.lorvorix.inapp.util.Purchase;
import com.lorvorix.inapp.util.SkuDetails;
import com.lorvorix.rts.BattleAlert;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePurchase {

    public final static String MyName = "GooglePurchase";

    /**
     * Built lazily by initIAB and set back to null by disposeIAB and dispose. While it is null,
     * the next entry point creates a fresh helper and starts its setup.
     */
    public static IabHelper mHelper = null;

    /**
     * Holds a failed setup result so getStatusCode_IAB can return its response code. Only
     * disposeIAB clears it.
     */
    public static IabResult mSetupError_IabResult = null;

    /**
     * Set to true just before a purchase flow is launched. The flow's listener and doPurchase's
     * catch block set it back to false.
     */
    public static boolean mPurchaseShow = false;

    /**
     * Caches SKU details by SKU id. It is filled only by the first successful inventory query that
     * finds it empty, and trackGooglePlayPurchase_Leanplum reads prices from it.
     */
    private static Hashtable<String, SkuDetails> mSkuMap = new Hashtable<String, SkuDetails>();

    /**
     * Holds the request code of the most recently launched purchase flow.
     */
    public static int mCurrentRequestCode = 0;

    public static final void callC(String strTag, String strMsg) {

        // The anonymous Runnable captures these final copies of the arguments.
        final String fStrTag = strTag;

        final String fStrMag = strMsg;

        // The native callback runs on the GL thread, not on the thread that produced the result.
        BattleAlert.getInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onGooglePayStatus(fStrTag, fStrMag);
            }
        });
    }

    /**
     * Wraps a purchase in JSON with fields tag, type, info and signature, and sends it under the
     * outer tag PRODUCT_HANDLE. The inner tag (owned, purchase, Subscription or consume) tells the
     * native side where the purchase came from. A null purchase is dropped silently, and if JSON
     * building throws, only the stack trace is printed and nothing is sent.
     */
    public static final void callC(Purchase purchase, String strTag){
        if(null == purchase){
            return;
        }
        try{
            BattleAlert.log("Purchase data callC.");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("tag", strTag);
            jsonObject.put("type", purchase.getItemType());
            jsonObject.put("info", purchase.getOriginalJson());
            jsonObject.put("signature", purchase.getSignature());
            String strJson = jsonObject.toString();
            callC("PRODUCT_HANDLE", strJson);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends PURCHASE_FAILED with the code mapped by getServerErrorCode. The analytics debug log
     * gets the raw code, and the purchase log gets the mapped code.
     */
    private static final void callCError(int errcode, String errMsg){
        try{
            BattleAlert.log("Purchase Error callC.");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("tag", "PURCHASE_FAILED");
            jsonObject.put("errcode", getServerErrorCode(errcode));
            jsonObject.put("msg", errMsg);
            String strJson = jsonObject.toString();
            Log.d("IabHelper", "callCError:" +strJson);
            callC("PURCHASE_FAILED", strJson );
            DeviceHelper.debugLogIABToUmeng("failed:" + errcode + "-" + errMsg);
            DeviceHelper.logPurchaseIABToUmeng(String.valueOf(getServerErrorCode(errcode)));
        }catch (Exception e ){
            e.printStackTrace();
        }
    }

    public final static int Code_Google_Purchase_Init = 2000;
    public final static int Code_Google_Purchase_Inventory = 2001;
    /**
     * Code_Google_Purchase_Inventory is the message the setup listener sends once billing is
     * enabled.
     */
    public final static int Code_Google_Purchase_Purchase = 2002;
    public final static int Code_Google_Purchase_Consume = 2003;


    // Maps billing response codes (1..8) and helper codes (-1000..-1010) to server error codes
    private static int getServerErrorCode(int errcode) {
        // Billing response codes 1 to 8 move up by 100, so response 7 becomes 107.
        if (errcode > 0 && errcode <= 8) {
            errcode += 100;
        } else if (errcode <= -1000 && errcode >= -1010) {
            // Helper codes -1000 to -1010 map to 200 to 210. For example, -1005 becomes 1005 - 800
            // = 205.
            errcode = (errcode * -1) - 800;
        } else {
            // Every other value becomes 255, including 0, 253 and 254.
            errcode = 255;
        }
        return errcode;

    }

    /**
     * Lists the SKU ids requested by queryInventory. It is built once when the class loads.
     */
    private static final List<String> RTS_SKU_LIST = new ArrayList<String>();

    /**
     * Maps each SKU to its USD price as a string. doConsume reads it after a successful consume,
     * and a SKU that is not listed yields null.
     */
    private static final Hashtable<String, String> ConfigIAP_USDValue = new Hashtable<String, String>();

    static {
        // Google Play
        RTS_SKU_LIST.add("coin_id_500_inapp");
        RTS_SKU_LIST.add("coin_id_1200_inapp");
        RTS_SKU_LIST.add("coin_id_2500_inapp");
        RTS_SKU_LIST.add("coin_id_6500_inapp");
        RTS_SKU_LIST.add("coin_id_14000_inapp");
        RTS_SKU_LIST.add("boat_upgrade_2");
        RTS_SKU_LIST.add("boat_upgrade_3");
        RTS_SKU_LIST.add("boat_upgrade_4");
        RTS_SKU_LIST.add("boat_upgrade_5");
        RTS_SKU_LIST.add("boat_upgrade_6");
        RTS_SKU_LIST.add("boat_upgrade_7");
        RTS_SKU_LIST.add("boat_upgrade_8");
        RTS_SKU_LIST.add("boat_upgrade_9");
        RTS_SKU_LIST.add("boat_upgrade_10");
        RTS_SKU_LIST.add("boat_upgrade_11");
        RTS_SKU_LIST.add("pack_1");
        RTS_SKU_LIST.add("pack_2");
        RTS_SKU_LIST.add("pack_3");
        RTS_SKU_LIST.add("pack_4");
        RTS_SKU_LIST.add("pack_5");
        // This check runs once in the static initializer, so the extra SKU and its price depend on
        // the country and language at class load.
        if (isIapInRussia()) {
            RTS_SKU_LIST.add("coin_id_99_inapp");
            ConfigIAP_USDValue.put("coin_id_99_inapp", "1.99");
        }
        ConfigIAP_USDValue.put("coin_id_500_inapp", "4.99");
        ConfigIAP_USDValue.put("coin_id_1200_inapp", "9.99");
        ConfigIAP_USDValue.put("coin_id_2500_inapp", "19.99");
        ConfigIAP_USDValue.put("coin_id_6500_inapp", "49.99");
        ConfigIAP_USDValue.put("coin_id_14000_inapp", "99.99");
        ConfigIAP_USDValue.put("boat_upgrade_2", "1.99");
        ConfigIAP_USDValue.put("boat_upgrade_3", "2.99");
        ConfigIAP_USDValue.put("boat_upgrade_4", "3.99");
        ConfigIAP_USDValue.put("boat_upgrade_5", "4.99");
        ConfigIAP_USDValue.put("boat_upgrade_6", "5.99");
        ConfigIAP_USDValue.put("boat_upgrade_7", "6.99");
        ConfigIAP_USDValue.put("boat_upgrade_8", "7.99");
        ConfigIAP_USDValue.put("boat_upgrade_9", "8.99");
        ConfigIAP_USDValue.put("boat_upgrade_10", "9.99");
        ConfigIAP_USDValue.put("boat_upgrade_11", "10.99");
        ConfigIAP_USDValue.put("pack_1", "4.99");
        ConfigIAP_USDValue.put("pack_2", "9.99");
        ConfigIAP_USDValue.put("pack_3", "19.99");
        ConfigIAP_USDValue.put("pack_4", "49.99");
        ConfigIAP_USDValue.put("pack_5", "99.99");
    }

    /**
     * Returns true when the device country is RU or the device language is ru, ignoring case. The
     * language is checked only when the country does not match.
     */
    private static boolean isIapInRussia() {
        String country = DeviceHelper.getCountry();
        boolean isRussia = "RU".equalsIgnoreCase(country);
        // Country is Russia, or the device language is Russian
        if (!isRussia) {
            isRussia = "ru".equalsIgnoreCase(DeviceHelper.getLanguage());
        }
        return isRussia;
    }

    /**
     * On failure the listener only logs. On success it reports each owned purchase with the tag
     * owned. The SKU map is built only while it is empty: each SKU is sent as "sku", then
     * "sku_add_over" marks the end, so later queries do not send SKU details again.
     */
    static IabHelper.QueryInventoryFinishedListener mQueryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            BattleAlert.log("Query inventory finished.");
            if (result.isFailure()) {
                BattleAlert.log("Failed to query inventory: " + result);
            } else {
                BattleAlert.log("Success to query inventory: " + result);
                List<Purchase> thePurchaseList = inventory.getAllPurchases();
                for (Purchase purchase : thePurchaseList) {
                    callC(purchase, "owned");
                }

                //sku map
                if (mSkuMap.isEmpty()) {
                    List<SkuDetails> theSkuList = inventory.getAllSkus();
                    for (SkuDetails sku : theSkuList) {
                        mSkuMap.put(sku.getSku(),sku);
                        callC("sku", sku.toString());
                    }
                    callC("sku_add_over","sku_add_over");
                    DeviceHelper.debugLogIABToUmeng("sku.list:" + theSkuList.toString());
                }
                DeviceHelper.debugLogIABToUmeng("Query.sku.success");
            }
            BattleAlert.log("End query inventory flow.");
        }
    };

    /**
     * Does nothing when a helper already exists. Setup finishes later in its listener, so a caller
     * that goes on right away may reach a helper whose setup is not done yet.
     */
    public static void initIAB() {
        if (mHelper == null) {

            BattleAlert.log("call initIAB");
            DeviceHelper.debugLogIABToUmeng("initIAB");
            mHelper = new IabHelper(BattleAlert.getInstance());


            BattleAlert.log("Starting setup.");

            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    try {
                        // A failed result is kept for getStatusCode_IAB. Only a successful setup
                        // sends the inventory message.
                        if (!result.isSuccess()) {
                            // Oh noes, there was a problem.
                            DeviceHelper.debugLogIABToUmeng("PURCHASE_DISABLED");
                            DeviceHelper.logPurchaseIABToUmeng("UnSupport");
                            BattleAlert.log("PURCHASE_DISABLED");
                            mSetupError_IabResult = result;
                        } else {
                            DeviceHelper.debugLogIABToUmeng("PURCHASE_ENABLED");
                            BattleAlert.log("PURCHASE_ENABLED");
                            BattleAlert.sendMessage(Code_Google_Purchase_Inventory);
                        }
                        // Subscription support is only logged and changes no state.
                        if (mHelper.subscriptionsSupported()) {
                            BattleAlert.log("PURCHASE_SUB_ENABLED");
                        } else {
                            BattleAlert.log("PURCHASE_SUB_DISABLED");
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });




        }
    }

    /**
     * The price comes from parsing SkuDetails.toString as JSON. price_amount_micros holds
     * millionths of the currency unit, so 4.99 is 4990000. Nothing is tracked when the SKU is not
     * in mSkuMap, which happens when no inventory query has filled it. A JSON error is logged and
     * any other exception is ignored.
     */
    private static void trackGooglePlayPurchase_Leanplum(Purchase purchase) {
        try {
            if (mSkuMap.containsKey(purchase.getSku())) {
                SkuDetails skuDetails = mSkuMap.get(purchase.getSku());
                JSONObject skuData = new JSONObject(skuDetails.toString());
                Leanplum.trackGooglePlayPurchase(purchase.getSku(),
                        skuData.getLong("price_amount_micros"),
                        skuData.getString("price_currency_code"),
                        purchase.getOriginalJson(), purchase.getSignature());
            }
        } catch (JSONException e) {
            Log.e("Leanplum", "Cannot get purchase price from improperly formatted SKU");
        } catch (Exception ex){
        }
    }

    /**
     * Disposes the helper only when its setup is done, and clears the stored setup error so the
     * next initIAB starts fresh.
     */
    public static void disposeIAB(){
        if (mHelper != null && mHelper.isSetupDone()) {
            mHelper.dispose();
        }
        mSetupError_IabResult = null;
        mHelper = null;
    }

    /**
     * Product ids that contain "vip" go through the subscription flow and all others through the
     * in-app flow. extra is passed to the flow as its last argument.
     */
    public static void doPurchase(String strProductId, String extra, String coinValue) {

        initIAB();

        BattleAlert.log("call doPurchase");
        DeviceHelper.debugLogIABToUmeng("doPurchase");
        DeviceHelper.logPurchaseIABToUmeng("click-Purchase");
        // Marks the billing dialog as open. Each listener clears the mark only if it still holds
        // MyName.
        BattleAlert.DialogType = MyName;

        // The random request code is made for the Google purchase app type and kept in
        // mCurrentRequestCode.
        int requestCode = RequestCodeMaker.makeRandomRequestCode(RequestCodeMaker.APP_TYPE_GOOGLE_PURCHASE);

        BattleAlert.log("ProductId, " + strProductId);
        BattleAlert.log("extra, " + extra);
        mCurrentRequestCode = requestCode;
        BattleAlert.log("requestCode, " + requestCode);

        try {
            mPurchaseShow = true;
            if (strProductId.indexOf("vip") >= 0) {
                mHelper.launchSubscriptionPurchaseFlow(BattleAlert.getInstance(), strProductId, requestCode, new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        mPurchaseShow = false;
                        if(BattleAlert.DialogType == MyName) {
                            BattleAlert.DialogType = null;
                        }
                        BattleAlert.log("Subscription Purchase finished: " + result + ", purchase: " + purchase);
                        if (result.isFailure()) {
                            BattleAlert.log("Error Subscription purchasing: " + result);
                            callCError(result.getResponse(), result.getMessage());

                            // Response 7 triggers a new inventory query, so the already owned
                            // purchase is reported to native code with the tag owned.
                            if (result.getResponse() == 7) {
                                // This query passes no SKU list, so it does not request SKU
                                // details.
                                if (mHelper != null) mHelper.queryInventoryAsync(mQueryInventoryListener);
                            }
                        } else {
                            BattleAlert.log("Success Subscription purchasing: " + result);
                            callC(purchase, "Subscription");
                        }

                        BattleAlert.log("End Subscription purchasing flow.");
                        mPurchaseShow = false;
                    }
                }, extra);
            } else {
                mHelper.launchPurchaseFlow(BattleAlert.getInstance(), strProductId, requestCode, new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        mPurchaseShow = false;
                        if(BattleAlert.DialogType == MyName) {
                            BattleAlert.DialogType = null;
                        }
                        BattleAlert.log("Purchase finished: " + result + ", purchase: " + purchase);
                        if (result.isFailure()) {
                            callCError(result.getResponse(), result.getMessage());
                            BattleAlert.log("Error purchasing: " + result);

                            // because already buy this in-app goods;
                            if (result.getResponse() == 7) {// "Item already owned by user",
                                if (mHelper != null) {
                                    mHelper.queryInventoryAsync(mQueryInventoryListener);
                                }
                            } else if (result.getResponse() != -1005) {// -1005: payment canceled by user, no alert
                                // Failures other than 7 and -1005 are also shown to the user as an
                                // alert with the billing message.
                                BattleAlert.alert(result.getMessage());
                            }
                        } else {
                            BattleAlert.log("Success purchasing: " + result);
                            // A successful one-time purchase is reported with the tag purchase.
                            // Consuming it is left to a later doConsume call.
                            callC(purchase, "purchase");
                            DeviceHelper.debugLogIABToUmeng("Success purchasing");
                            DeviceHelper.logPurchaseIABToUmeng("Success purchasing");
                        }

                        BattleAlert.log("End purchasing flow.");
                        mPurchaseShow = false;
                    }
                }, extra);
            }

        } catch (Throwable e) {
            // When the helper exists but its setup is not done, the failure code comes from
            // getStatusCode_IAB with the message UnSupport. Otherwise 254 is sent with the message
            // UnKnow, which maps to 255, and the exception is logged to analytics.
            if (null != mHelper && !mHelper.isSetupDone()) {
                callCError(getStatusCode_IAB(), "UnSupport");
            } else {
                callCError(254, "UnKnow");
                DeviceHelper.logToUmeng("IAB-Error", e.toString());
            }
            mPurchaseShow = false;
            BattleAlert.log(e.getMessage());
            // In both branches the exception message is shown as an alert.
            BattleAlert.alert(e.getMessage());
        }
    }

    /**
     * Passing true asks for SKU details of RTS_SKU_LIST, which the listener needs to fill mSkuMap.
     */
    public static void queryInventory() {
        initIAB();
        BattleAlert.log("call queryInventory");
        if (null != mHelper)
            mHelper.queryInventoryAsync(true, RTS_SKU_LIST, mQueryInventoryListener);
    }

    /**
     * Rebuilds a Purchase from the type, JSON and signature that were earlier sent in
     * PRODUCT_HANDLE. A failure is reported back with the tag consume only for retry purchases,
     * and other failed consumes are only logged. Exceptions, such as bad purchase JSON or a
     * missing helper, are only logged.
     */
    public static void doConsume(String type , String info, String sign, String isReTry){
        initIAB();
        BattleAlert.log("call doConsume");
        DeviceHelper.debugLogIABToUmeng("doConsume");
        try{
            Purchase purchase = new Purchase(type, info ,sign);
            // Only the exact string "true" marks the purchase as a retry.
            purchase.isReTry = isReTry.equals("true");
            mHelper.consumeAsync(purchase,
                    new IabHelper.OnConsumeFinishedListener() {
                        public void onConsumeFinished(Purchase purchase,
                                                      IabResult result) {
                            BattleAlert.log("Consumption finished. Purchase: " + purchase
                                    + ", result: " + result);
                        if (result.isSuccess()) {
                            BattleAlert.log("Consumption successful. Provisioning.");
                            DeviceHelper.debugLogIABToUmeng("Consumption successful");
                            DeviceHelper.logPurchaseIABToUmeng("consume-ok");
                            // usd_value is null for any SKU that ConfigIAP_USDValue does not list.
                            String usd_value = ConfigIAP_USDValue.get(purchase.getSku());
                            BattleAlert.sendIAPSuccessEventToAppsFlyer(usd_value);
                            trackGooglePlayPurchase_Leanplum(purchase);
                        } else {
                                if (purchase.isReTry) {
                                        callC(purchase, "consume");
                                }
                        }
                    }
                });
        }catch (Exception e){
            BattleAlert.log("doConsume is fail, " + e.getMessage());
        }
    }

    // We're being destroyed. It's important to dispose of the helper here!
    public static void dispose() {
        // Unlike disposeIAB, this disposes the helper whatever its setup state and keeps
        // mSetupError_IabResult.
        BattleAlert.log("Destroying helper.");
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
    }

    /**
     * Checks in order and returns the first failure found. Play services not available gives 253,
     * no billing service found gives 3, and a stored setup error gives its response code;
     * otherwise the result is 0. For example, a stored setup response of 3 returns 3, which
     * getServerErrorCode maps to 103.
     */
    public static int getStatusCode_IAB() {
        int errorCode = 0;
        int theCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(BattleAlert.getInstance());
        if (theCode != 0) {//ConnectionResult.SUCCESS
            errorCode = 253;
            return errorCode;
        }
        try {
            //Check for in-app billing v3 support
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            // Any exception from resolving the billing service is ignored, and the checks after it
            // still run.
            List<ResolveInfo> intentServices = BattleAlert.getInstance().getPackageManager().queryIntentServices(serviceIntent, 0);
            // Only an empty list counts as missing billing support, and a null list falls through
            // to the next check.
            if (intentServices != null && intentServices.isEmpty()) {
                errorCode = 3;
                return errorCode;
            }
        } catch (Exception ex) {

        }
        if (mSetupError_IabResult != null) {
            errorCode = mSetupError_IabResult.getResponse();
            return errorCode;
        }

        return errorCode;
    }

    /**
     * Implemented in native code and called here only from the Runnable that callC posts to the GL
     * thread.
     */
    public static native void onGooglePayStatus(String tag,String msg);
}
