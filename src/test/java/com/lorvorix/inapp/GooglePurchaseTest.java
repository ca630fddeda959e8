/*
 * Runs GooglePurchase against a fake billing service bound through Robolectric. Engine messages
 * are posted with BattleAlert.sendMessage, and activity results are delivered by calling
 * Activity.onActivityResult through reflection. What GooglePurchase reports back is read from
 * EngineShadows.calls entries that start with "onGooglePayStatus <tag> ", and analytics side
 * effects are read from ShadowLog tags. Some reports arrive only after the message has been
 * handled, so await polls against a five-second deadline while idling the main looper. The @Before
 * method disposes the billing helper and empties the static SKU map, so no test sees another
 * test's setup.
 */
package com.lorvorix.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.lorvorix.EngineShadows;
import com.lorvorix.ext.RequestCodeMaker;
import com.lorvorix.inapp.util.Security;
import com.lorvorix.rts.BattleAlert;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

// Google Play billing as the engine drives it: RamPluginHandler messages 2000..2003 and activity results.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineShadows.ShadowBattleAlert.class, EngineShadows.ShadowGooglePurchase.class})
public class GooglePurchaseTest {
    // The SKU is offered, owned and priced by the fake service. Its price of 4990000 micros is
    // what later shows up as 4.99 in the tracking logs.
    private static final String SKU = "coin_id_500_inapp";
    private static final String OWNED = "{\"orderId\":\"o1\",\"productId\":\"" + SKU + "\",\"purchaseToken\":\"tok1\"}";
    private static final String DETAILS = "{\"productId\":\"" + SKU
            + "\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\"}";

    // The Play Store's billing service: owns OWNED, lists DETAILS, records what it is asked.
    static class Billing extends IInAppBillingService.Stub {
        /**
         * The list is synchronized because the service may record calls on another thread while
         * the test is reading the list.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Both responses are set by the test and read inside service calls, and they default to 0.
         * In the tests, setting buyResponse to 7 leads to errcode 107.
         */
        volatile int buyResponse;
        volatile int consumeResponse;

        public int isBillingSupported(int api, String pkg, String type) {
            return 0;
        }

        public Bundle getSkuDetails(int api, String pkg, String type, Bundle skus) {
            // Details are returned only for an inapp query whose ITEM_ID_LIST contains SKU; every
            // other query gets an empty DETAILS_LIST.
            boolean asked = "inapp".equals(type) && skus.getStringArrayList("ITEM_ID_LIST").contains(SKU);
            Bundle b = new Bundle();
            b.putStringArrayList("DETAILS_LIST", list(asked ? new String[] {DETAILS} : new String[0]));
            return b;
        }

        public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
            calls.add("getBuyIntent " + sku + " " + type + " " + payload);
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", buyResponse);
            // A PendingIntent for an unhandled "buy" action, so the bundle carries a buy intent
            // for GooglePurchase to launch.
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("buy"), 0));
            return b;
        }

        public Bundle getPurchases(int api, String pkg, String type, String token) {
            calls.add("getPurchases " + type);
            // Only inapp owns anything. The signature list has one "sig" for each owned item,
            // keeping all three lists the same length.
            String[] owned = "inapp".equals(type) ? new String[] {OWNED} : new String[0];
            Bundle b = new Bundle();
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", list(owned));
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", list(owned));
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", list(owned.length == 0 ? owned : new String[] {"sig"}));
            return b;
        }

        public int consumePurchase(int api, String pkg, String token) {
            calls.add("consume " + token);
            return consumeResponse;
        }
    }

    private static ArrayList<String> list(String[] items) {
        return new ArrayList<String>(Arrays.asList(items));
    }

    @Before
    @SuppressWarnings("unchecked")
    public void clear() throws Exception {
        EngineShadows.calls.clear();
        // Static billing state would otherwise carry over from one test to the next, since every
        // test starts the game again.
        GooglePurchase.disposeIAB();
        Field skus = GooglePurchase.class.getDeclaredField("mSkuMap");
        skus.setAccessible(true);
        ((Map<String, ?>) skus.get(null)).clear();
    }

    private static void send(int id, String... msgs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < msgs.length; i++) {
            // Arguments go in as msg1, msg2, and so on, in the order given.
            bundle.putString("msg" + (i + 1), msgs[i]);
        }
        BattleAlert.sendMessage(id, bundle);
        // Idling runs the main-thread handler, so the message has been handled by the time send
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Messages of one tag that reached GooglePurchase.onGooglePayStatus
    private static List<String> engine(String tag) {
        List<String> found = new ArrayList<String>();
        // Strips the prefix from each call; for example, "onGooglePayStatus sku {...}" read with
        // tag "sku" yields "{...}".
        for (String call : EngineShadows.calls("onGooglePayStatus " + tag + " ")) {
            found.add(call.substring(("onGooglePayStatus " + tag + " ").length()));
        }
        return found;
    }

    private static List<String> logs(String tag) {
        List<String> found = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            found.add(item.msg);
        }
        return found;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The final check reports every recorded call when the condition never became true.
        assertTrue(EngineShadows.calls.toString(), done.getAsBoolean());
    }

    private static void await(String prefix, int count) throws InterruptedException {
        // The count is a minimum, so extra matching calls still pass.
        await(() -> EngineShadows.calls(prefix).size() >= count);
    }

    private static JSONObject handled(String tag) throws Exception {
        // Returns the first PRODUCT_HANDLE report whose JSON "tag" matches, such as "owned",
        // "purchase", "consume" or "Subscription".
        for (String msg : engine("PRODUCT_HANDLE")) {
            JSONObject json = new JSONObject(msg);
            if (json.getString("tag").equals(tag)) return json;
        }
        throw new AssertionError("no PRODUCT_HANDLE " + tag + " in " + EngineShadows.calls);
    }

    private static JSONObject lastFailure() throws Exception {
        List<String> failed = engine("PURCHASE_FAILED");
        // Uses the newest failure report and throws when there is none.
        return new JSONObject(failed.get(failed.size() - 1));
    }

    // Starts the game with the test's billing service bound, set up and its inventory reported.
    private static Billing startWithBilling() throws Exception {
        Billing billing = new Billing();
        Application app = RuntimeEnvironment.getApplication();
        // The resolve info lets bindService find a service for the billing intent, and the next
        // call makes that binding hand back this Billing stub.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "Billing";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "Billing"), billing);
        Robolectric.buildActivity(BattleAlert.class).setup();
        // Message 2000 starts the billing setup. The sku_add_over report marks the end of what the
        // setup reports.
        send(2000);
        await("onGooglePayStatus sku_add_over", 1);
        return billing;
    }

    private static void result(int resultCode, Intent data) throws Exception {
        // A result is only meaningful while a purchase dialog is open, and it must carry
        // GooglePurchase's current request code to be handled.
        assertEquals("GooglePurchase", BattleAlert.DialogType);
        // onActivityResult is protected in Activity, which is why it is called through reflection.
        Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        m.setAccessible(true);
        m.invoke(BattleAlert.getInstance(), GooglePurchase.mCurrentRequestCode, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent bought(String json) {
        return new Intent().putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "sig");
    }

    @Test
    public void withoutABillingServiceAPurchaseFailsWith255AndAnAlert() throws Exception {
        Robolectric.buildActivity(BattleAlert.class).setup();
        send(2000);
        // Without a billing service, setup only logs PURCHASE_DISABLED and reports nothing to the
        // engine.
        assertTrue(logs("MobclickAgent").contains("onEvent IAB-Debug PURCHASE_DISABLED"));
        assertTrue(EngineShadows.calls("onGooglePayStatus").isEmpty());

        // Message 2002 carries the SKU as msg1 and the payload as msg2; getBuyIntent is later seen
        // with "extra" as its payload.
        send(2002, SKU, "extra", "500");
        JSONObject failed = lastFailure();
        assertEquals(255, failed.getInt("errcode"));
        assertEquals("UnSupport", failed.getString("msg"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Play services present but no billing service: BILLING_UNAVAILABLE (3)
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        send(2002, SKU, "extra", "500");
        // Billing response 3 maps to 103, following the scheme checked in the last test.
        assertEquals(103, lastFailure().getInt("errcode"));
    }

    @Test
    public void setupReportsOwnedPurchasesThenSkus() throws Exception {
        Billing billing = startWithBilling();
        assertTrue(billing.calls.contains("getPurchases inapp"));
        JSONObject owned = handled("owned");
        assertEquals("inapp", owned.getString("type"));
        assertEquals(OWNED, owned.getString("info"));
        assertEquals("sig", owned.getString("signature"));
        assertEquals(Arrays.asList(DETAILS), engine("sku"));
        List<String> order = EngineShadows.calls("onGooglePayStatus");
        // Owned purchases are reported before any SKU details, and sku_add_over comes last.
        assertTrue(order.get(0).startsWith("onGooglePayStatus PRODUCT_HANDLE"));
        assertEquals("onGooglePayStatus sku_add_over sku_add_over", order.get(order.size() - 1));
    }

    @Test
    public void aPurchaseCompletesThroughTheActivityResult() throws Exception {
        Billing billing = startWithBilling();
        send(2002, SKU, "extra", "500");
        assertTrue(billing.calls.contains("getBuyIntent " + SKU + " inapp extra"));
        String bought = OWNED.replace("tok1", "tok2");
        result(Activity.RESULT_OK, bought(bought));
        JSONObject purchase = handled("purchase");
        assertEquals(bought, purchase.getString("info"));
        assertEquals("sig", purchase.getString("signature"));
        // Handling the result closes the purchase dialog state.
        assertNull(BattleAlert.DialogType);
        assertTrue(engine("PURCHASE_FAILED").isEmpty());
    }

    @Test
    public void cancelledOwnedAndSubscriptionPurchases() throws Exception {
        Billing billing = startWithBilling();
        send(2002, SKU, "extra", "500");
        // A cancelled purchase reports errcode 205 and shows no alert.
        result(Activity.RESULT_CANCELED, new Intent());
        assertEquals(205, lastFailure().getInt("errcode"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Buy response 7 reports 107, then queries the owned inapp purchases again: a second
        // getPurchases call and a second PRODUCT_HANDLE report.
        billing.buyResponse = 7;
        send(2002, SKU, "extra", "500");
        assertEquals(107, lastFailure().getInt("errcode"));
        await("onGooglePayStatus PRODUCT_HANDLE", 2);
        assertEquals(2, Collections.frequency(billing.calls, "getPurchases inapp"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        billing.buyResponse = 0;
        // An unlisted SKU like vip_month is bought as a subscription, and its result is handled
        // under the tag "Subscription".
        send(2002, "vip_month", "extra", "0");
        assertTrue(billing.calls.contains("getBuyIntent vip_month subs extra"));
        result(Activity.RESULT_OK, bought(OWNED.replace(SKU, "vip_month")));
        assertEquals("subs", handled("Subscription").getString("type"));
    }

    @Test
    public void consumeTracksTheSaleOrReportsARetriedFailure() throws Exception {
        Billing billing = startWithBilling();
        // A purchase of boat_upgrade_2, which has no details from the fake service, is tracked at
        // 1.99 and is not passed to Leanplum's purchase tracking.
        send(2003, "inapp", OWNED.replace(SKU, "boat_upgrade_2"), "sig", "false");
        await(() -> logs("AppsFlyerLib").contains("sendTrackingWithEvent purchase 1.99"));
        assertFalse(logs("Leanplum").toString().contains("trackGooglePlayPurchase"));

        // The listed SKU is tracked at 4.99, taken from its 4990000 micros, passed to Leanplum
        // with price, currency, data and signature, and consumed by its token tok1.
        send(2003, "inapp", OWNED, "sig", "false");
        await(() -> logs("AppsFlyerLib").contains("sendTrackingWithEvent purchase 4.99"));
        assertTrue(logs("Leanplum").contains("trackGooglePlayPurchase " + SKU + " 4990000 USD " + OWNED + " sig"));
        assertTrue(billing.calls.contains("consume tok1"));

        // When the consume answers 8, the purchase is reported back to the engine under the tag
        // "consume".
        billing.consumeResponse = 8;
        send(2003, "inapp", OWNED, "sig", "true");
        await("onGooglePayStatus PRODUCT_HANDLE", 2);
        assertEquals(OWNED, handled("consume").getString("info"));
    }

    @Test
    public void errorCodesRequestCodesAndVerification() throws Exception {
        Method code = GooglePurchase.class.getDeclaredMethod("getServerErrorCode", int.class);
        code.setAccessible(true);
        // Each pair is a billing response and the code the engine gets. Responses 1 to 8 become
        // 100 plus the response; -1000 to -1010 become 200 plus the distance from -1000, so -1010
        // gives 210; every other case becomes 255.
        int[][] cases = {{1, 101}, {8, 108}, {0, 255}, {9, 255}, {-1000, 200}, {-1010, 210},
                {-999, 255}, {-1011, 255}, {254, 255}};
        for (int[] c : cases) {
            assertEquals("code " + c[0], c[1], code.invoke(null, c[0]));
        }

        // Codes made from base 10000 always fall in [10000, 20000), while base 9001 comes back
        // unchanged.
        for (int i = 0; i < 200; i++) {
            int request = RequestCodeMaker.makeRandomRequestCode(10000);
            assertTrue(request >= 10000 && request < 20000);
        }
        assertEquals(9001, RequestCodeMaker.makeRandomRequestCode(9001));
        assertTrue(RequestCodeMaker.isRequestCodeInType(10000, 10000));
        assertTrue(RequestCodeMaker.isRequestCodeInType(10000, 19999));
        assertFalse(RequestCodeMaker.isRequestCodeInType(10000, 9999));
        assertFalse(RequestCodeMaker.isRequestCodeInType(10000, 20000));
        assertTrue(RequestCodeMaker.isRequestCodeInType(9001, 9001));
        assertFalse(RequestCodeMaker.isRequestCodeInType(9001, 10000));

        assertTrue(Security.verifyPurchase(null, OWNED, "sig"));
        assertFalse(Security.verifyPurchase(null, "", "sig"));
        assertFalse(Security.verifyPurchase(null, OWNED, ""));
        assertFalse(Security.verifyPurchase(null, null, "sig"));
    }
}
