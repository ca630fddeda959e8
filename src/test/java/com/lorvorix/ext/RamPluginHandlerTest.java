/*
 * Starts BattleAlert under Robolectric and feeds it numbered messages through
 * BattleAlert.sendMessage, then drains the main looper and checks what came out: dialogs, toasts,
 * started intents, log lines and the engine calls recorded by EngineShadows. Calls into
 * third-party SDKs are checked through the lines they log under tags such as "MobclickAgent" or
 * "Leanplum". A message bundle holds its values under msg1, msg2 and so on, except that message
 * 1000 takes its first value under url. Other tests read the device JSON passed to initData and
 * the static helpers for the manifest, accounts and stored ids.
 */
package com.lorvorix.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import com.hg.es.R;
import com.lorvorix.EngineShadows;
import com.lorvorix.rts.BattleAlert;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

// The engine's messages through RamPluginHandler, DeviceHelper's device facts and BattleAlert's statics.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineShadows.ShadowBattleAlert.class, EngineShadows.ShadowNative.class, EngineShadows.ShadowWebDialog.class})
public class RamPluginHandlerTest {

    // The recorded calls are static, so without this a test would see entries left by an earlier
    // one.
    @Before
    public void clear() {
        EngineShadows.calls.clear();
    }

    // setup() takes the activity through create, start and resume; idling then runs the work it
    // posted while starting, so checks such as initData() see it done.
    private static BattleAlert start(Intent intent) {
        BattleAlert activity = Robolectric.buildActivity(BattleAlert.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // Values are stored in order as msg1, msg2 and so on. For id 1000 the first value goes under
    // url instead, so send(1000, u) gives {url: u}, while send(2100, a, b, c, d) gives msg1 to
    // msg4. The looper is idled so the handler has finished when this returns.
    private static void send(int id, String... msgs) {
        Bundle data = new Bundle();
        for (int i = 0; i < msgs.length; i++) {
            data.putString(i == 0 && id == 1000 ? "url" : "msg" + (i + 1), msgs[i]);
        }
        BattleAlert.sendMessage(id, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Collects the message text of each line logged under the tag, oldest first.
    private static List<String> logs(String tag) {
        List<String> found = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            found.add(item.msg);
        }
        return found;
    }

    // Parses the JSON after the newest recorded initData call. Each start() adds one, so after a
    // restart this reads the latest; with none recorded, get(-1) throws.
    private static JSONObject initData() throws Exception {
        List<String> init = EngineShadows.calls("initData ");
        return new JSONObject(init.get(init.size() - 1).substring("initData ".length()));
    }

    @Test
    public void webDialogShowsOnTheUrl() {
        start(null);
        send(1000, "http://127.0.0.1/notice");
        // Message 1000 alone is enough to show a dialog for its url.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void alertButtonsReachTheEngineWithTheDialogCode() {
        start(null);
        // Message 2100 carries the text, the positive label, the negative label and a dialog code;
        // pressing the negative button posts "<code> cancel" to the engine.
        send(2100, "Quit the game?", "OK", "Cancel", "dlg7");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Quit the game?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, EngineShadows.calls("postNotification dlg7 cancel").size());

        // An empty negative label hides that button. The positive one posts "ok", and the total of
        // 2 shows that each click was posted only once.
        send(2100, "Saved", "OK", "", "dlg8");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, EngineShadows.calls("postNotification dlg8 ok").size());
        assertEquals(2, EngineShadows.calls("postNotification").size());
    }

    @Test
    public void networkFailShowsAToastAndMarketOpensThenExits() {
        BattleAlert activity = start(null);
        // Message 11 shows only the network_fail string as a toast.
        send(11);
        assertEquals(activity.getString(R.string.network_fail), ShadowToast.getTextOfLatestToast());

        // The kill record is global, so it is cleared to let the check below see only a kill
        // caused by message 44.
        ShadowProcess.clearKilledProcesses();
        // Message 44 opens its URL with ACTION_VIEW, then finishes the activity and kills its own
        // process.
        send(44, "market://details?id=com.hg.es");
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.hg.es", market.getDataString());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void umengEventAndCrashLogGoOutOnlyInARelease() throws Exception {
        BattleAlert activity = start(null);
        // The crash log is made first so the test can see message 10020 delete it.
        File crash = new File(activity.getFilesDir(), "rts_crash.log");
        assertTrue(crash.createNewFile());
        // Message 10000 sends an event name and value and 10020 a crash text; in a build that is
        // not debuggable both are logged under MobclickAgent and the crash file is removed.
        send(10000, "level_up", "5");
        send(10020, "native crash");
        assertTrue(logs("MobclickAgent").contains("onEvent level_up 5"));
        assertTrue(logs("MobclickAgent").contains("reportError native crash"));
        assertFalse(crash.exists());

        // appInfo is replaced by reflection with a copy that has FLAG_DEBUGGABLE set, so the
        // activity acts as a debug build. The copy constructor keeps every other field.
        Field field = BattleAlert.class.getDeclaredField("appInfo");
        field.setAccessible(true);
        ApplicationInfo debug = new ApplicationInfo((ApplicationInfo) field.get(activity));
        debug.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        field.set(activity, debug);
        assertTrue(crash.createNewFile());
        // The count is taken first because earlier lines stay in the log; in the debug state
        // neither message adds a line, and the crash file is kept.
        int before = logs("MobclickAgent").size();
        send(10000, "level_up", "6");
        send(10020, "other crash");
        assertEquals(before, logs("MobclickAgent").size());
        assertTrue(crash.exists());
    }

    @Test
    public void trackingMessagesReachTheirSdks() throws Exception {
        BattleAlert activity = start(null);
        // Message 10031 passes two values to advanceTo and 10032 one to track, as the logged lines
        // show.
        send(10031, "battle", "wave 3");
        send(10032, "won");
        assertTrue(logs("Leanplum").contains("advanceTo battle wave 3"));
        assertTrue(logs("Leanplum").contains("track won"));

        // Message 40001 appends its text to the "logs" string in the testin_logs preferences.
        send(40001, "crumb-40001");
        String crumbs = activity.getSharedPreferences("testin_logs", Activity.MODE_PRIVATE).getString("logs", "");
        assertTrue(crumbs, crumbs.contains("crumb-40001"));

        // Message 40002 becomes an af_login trackEvent whose values include af_description set to
        // the text.
        send(40002, "player-login");
        String last = logs("AppsFlyerLib").get(logs("AppsFlyerLib").size() - 1);
        assertTrue(last, last.startsWith("trackEvent af_login ") && last.contains("af_description=player-login"));

        // 30001 signs in and 30002 signs out, so the newest two lines are read in reverse order.
        send(30001);
        send(30002);
        List<String> games = logs("GoogleGameServiceHelper");
        assertEquals("signOut", games.get(games.size() - 1));
        assertEquals("signIn", games.get(games.size() - 2));

        // No looper idle follows, so message 444444 records initData with the literal TESTDATA
        // before sendMessage returns.
        BattleAlert.sendMessage(444444, null);
        assertEquals("initData TESTDATA", EngineShadows.calls.get(EngineShadows.calls.size() - 1));
    }

    @Test
    public void initDataCarriesTheDeviceFactsAndAKeptDeviceId() throws Exception {
        BattleAlert activity = start(null);
        JSONObject info = initData();
        assertEquals("1.0", info.getString("vn"));
        assertEquals("1", info.getString("vc"));
        // dn joins manufacturer and model with one space, os_sdk is SDK_INT as text, and c and l
        // come from the default locale.
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, info.getString("dn"));
        assertEquals(Build.VERSION.RELEASE, info.getString("dv"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), info.getString("os_sdk"));
        assertEquals(Locale.getDefault().getCountry(), info.getString("c"));
        assertEquals(Locale.getDefault().getLanguage(), info.getString("l"));
        assertEquals("googleplay", info.getString("ch"));
        assertEquals("release", info.getString("url"));
        String id = info.getString("id");
        assertFalse(id.isEmpty());
        // The id is kept under DeviceId in the DeviceHelper preferences.
        assertEquals(id, activity.getSharedPreferences("DeviceHelper", Activity.MODE_PRIVATE).getString("DeviceId", ""));

        // the OpenUDID is forgotten: the next start still has the kept id
        activity.getSharedPreferences("openudid_prefs", Activity.MODE_PRIVATE).edit().clear().commit();
        // Restarting with the OpenUDID preferences cleared still reports the kept id.
        start(null);
        assertEquals(id, initData().getString("id"));
        // A DeviceId extra on the launch intent wins over the kept id.
        start(new Intent().putExtra("DeviceId", "given-id"));
        assertEquals("given-id", initData().getString("id"));
    }

    @Test
    public void staticsReadTheManifestAccountsAndStoredIds() throws Exception {
        BattleAlert activity = start(null);
        assertEquals("googleplay", BattleAlert.getChannel());
        assertEquals("Battle Alert", BattleAlert.getAppName());
        assertEquals(R.drawable.icon, BattleAlert.getAppIcon());

        ShadowAccountManager accounts = shadowOf(AccountManager.get(activity));
        // Only accounts of type com.google are listed, with their names joined by ";" in the order
        // added; the com.other account is left out.
        accounts.addAccount(new Account("a@gmail.com", "com.google"));
        accounts.addAccount(new Account("b@gmail.com", "com.google"));
        accounts.addAccount(new Account("c@mail.com", "com.other"));
        assertEquals("a@gmail.com;b@gmail.com", BattleAlert.getPrimaryGmailAddress());
        accounts.removeAllAccounts();
        accounts.addAccount(new Account("Player One", "com.google"));
        accounts.addAccount(new Account("d@gmail.com", "com.google"));
        assertEquals("d@gmail.com", BattleAlert.getPrimaryGmailAddress());

        // A stored AdvertisingId is returned as it is.
        Cocos2dxHelper.setStringForKey("AdvertisingId", "ad-42");
        assertEquals("ad-42", BattleAlert.getAdvertisingId());
        Cocos2dxHelper.setStringForKey("AdvertisingId", "");
        // With the stored id empty and the isGetingAdvertisingId flag reset by reflection, the
        // getter returns "" at once and starts a fetch whose outcome is only logged later.
        Field fetching = BattleAlert.class.getDeclaredField("isGetingAdvertisingId");
        fetching.setAccessible(true);
        fetching.set(null, false);
        ShadowLog.clear();
        assertEquals("", BattleAlert.getAdvertisingId());
        // The tag is the literal format string the fetch logs under; the loop polls it every 20 ms
        // for up to 3 seconds.
        String tag = "!!========getAdvertsingID=========%s! ";
        for (long end = System.currentTimeMillis() + 3000; logs(tag).isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // The fetch logs GooglePlayServicesNotAvailableException and leaves the stored id empty.
        assertEquals("GooglePlayServicesNotAvailableException", logs(tag).get(0));
        assertEquals("", Cocos2dxHelper.getStringForKey("AdvertisingId", ""));

        // alert and toast are static and need a looper drain before their dialog or toast can be
        // checked.
        BattleAlert.alert("Server busy");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Server busy", shadowOf(alert).getMessage().toString());
        BattleAlert.toast(R.string.app_name);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Battle Alert", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theObbIsInPlaceAndItsPathReachesTheEngine() {
        BattleAlert activity = start(null);
        // The first line logged under Cocos2dxHelper at startup sets the expansion path to the
        // main OBB file under Android/obb/com.hg.es.
        String path = logs("Cocos2dxHelper").get(0);
        assertTrue(path, path.startsWith("setExpansionPath ") && path.endsWith("/Android/obb/com.hg.es/main.123.com.hg.es.obb"));
        // With that file present no download is needed, so the activity neither finishes nor
        // starts another screen.
        assertFalse(OBBManager.needDownloadOBB(activity));
        assertFalse(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
