/*
 * Builds BattleAlert with Robolectric and checks, at each lifecycle step, what reaches the engine
 * through EngineShadows.calls and what the wrapped SDKs log through ShadowLog tags.
 * BAApplication's uncaught-exception handler is already installed when a test starts, because the
 * runner creates the application first. messages gathers the log messages of one tag in the order
 * they were logged.
 */
package com.lorvorix.rts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.lorvorix.EngineShadows;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

// The program's start: BAApplication and BattleAlert through their whole lifecycle.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineShadows.ShadowBattleAlert.class, EngineShadows.ShadowNative.class})
public class BattleAlertStartTest {

    @Before
    public void clear() {
        // EngineShadows.calls is static, so it is emptied before each test.
        EngineShadows.calls.clear();
    }

    private static List<String> messages(String tag) {
        List<String> found = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            found.add(item.msg);
        }
        return found;
    }

    @Test
    public void startsTheGameAndEndsCleanly() throws Exception {
        assertSame(BAApplication.RAMExceptionHandler, Thread.getDefaultUncaughtExceptionHandler());

        ActivityController<BattleAlert> controller = Robolectric.buildActivity(BattleAlert.class).setup();
        BattleAlert activity = controller.get();
        // Idling runs any work the start posted to the main looper before the engine calls are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity, BattleAlert.getInstance());

        List<String> init = EngineShadows.calls("initData ");
        // Startup sends exactly one initData call, whose JSON must contain every listed field.
        assertEquals(1, init.size());
        JSONObject info = new JSONObject(init.get(0).substring("initData ".length()));
        for (String field : new String[] {"id", "url", "ch", "name", "vn", "vc", "push", "aid", "gmail"}) {
            assertTrue(field, info.has(field));
        }
        assertEquals("googleplay", info.getString("ch"));
        assertEquals("Battle Alert", info.getString("name"));
        assertFalse(info.getString("id").isEmpty());

        assertTrue(EngineShadows.calls.contains("nativeSetABTestValue ABTestPersianRechargeGear true"));
        assertTrue(EngineShadows.calls.contains("nativeSetABTestValue TestPersianGear2 true"));
        assertTrue(EngineShadows.calls.contains("nativeSetABTestValue ABTestPerian2ndTime true"));
        // A plain start does not log in through notify.
        assertTrue(EngineShadows.calls("nativeLoginByNotifyMsg").isEmpty());

        // Destroying the activity clears the static instance. The Chartboost tag logs its start
        // first and then each lifecycle step in order.
        controller.pause().stop().destroy();
        assertNull(BattleAlert.getInstance());
        assertEquals(java.util.Arrays.asList("startWithAppId YOUR_CHARTBOOST_APP_ID YOUR_CHARTBOOST_APP_SIGNATURE",
                "onCreate", "onStart", "onResume", "onPause", "onStop", "onDestroy"), messages("Chartboost"));
    }

    @Test
    public void aNotificationStartLogsInThroughTheEngine() {
        Intent intent = new Intent().putExtra("Elex_Notify", "add by dev");
        Robolectric.buildActivity(BattleAlert.class, intent).setup();
        // The "Elex_Notify" extra makes the start log in through the engine exactly once.
        assertEquals(1, EngineShadows.calls("nativeLoginByNotifyMsg").size());
    }

    @Test
    public void backKeyGoesToChartboostFirstThenFinishes() {
        BattleAlert activity = Robolectric.buildActivity(BattleAlert.class).setup().get();
        activity.onBackPressed();
        assertTrue(messages("Chartboost").contains("onBackPressed"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void activityResultsReachGameServicesOrThePlugins() {
        ActivityController<BattleAlert> controller = Robolectric.buildActivity(BattleAlert.class).setup();
        BattleAlert activity = controller.get();
        // Request code 9001 goes to the game-services helper, and 64206 goes to both the plugin
        // wrapper and the Facebook wrapper.
        activity.onActivityResult(9001, -1, null);
        assertTrue(messages("GoogleGameServiceHelper").contains("onActivityResult 9001 -1 null"));
        activity.onActivityResult(64206, 0, null);
        assertTrue(messages("PluginWrapper").contains("onActivityResult 64206 0 null"));
        assertTrue(messages("FacebookWrapper").contains("onAcitivityResult 64206 0 null"));

        // A new intent and a saved state keep the same static instance.
        controller.newIntent(new Intent());
        controller.saveInstanceState(new Bundle());
        assertTrue(messages("FacebookWrapper").get(messages("FacebookWrapper").size() - 1).startsWith("onSaveInstanceState"));
        assertSame(activity, BattleAlert.getInstance());
    }
}
