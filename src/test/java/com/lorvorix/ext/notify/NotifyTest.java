/*
 * Drives the game's notification code under Robolectric and checks only what can be observed from
 * outside: scheduled alarms, posted notifications, the shared-preference caches, started
 * activities and the engine calls recorded in EngineShadows.calls. Reminders go in through
 * NotifyManager.sendNotify, and remindAndFire fires their alarm by sending its PendingIntent and
 * then idling the main looper. Pushes are handed straight to ParseCustomReceiver.onReceive.
 * Whether the game counts as in front comes from a faked running-task list, so a test that needs
 * the game in front calls inFront before the action it checks.
 */
package com.lorvorix.ext.notify;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;

import com.lorvorix.EngineShadows;
import com.lorvorix.rts.BattleAlert;
import com.lorvorix.rts.advertiser.TrackerBroadcastReceiver;
import com.lorvorix.rts.util.CloudAnalysisUitl;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystem;

// Reminders, Parse pushes, network changes and the install referrer, as the receivers and the service get them.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineShadows.ShadowBattleAlert.class, EngineShadows.ShadowNative.class})
public class NotifyTest {
    private Application app;
    // Both shadows are fetched again in setUp for every test, so alarms and notifications from one
    // test never show up in the next.
    private ShadowNotificationManager notes;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // EngineShadows.calls is static and shared by every test, so it must be emptied first or
        // assertions on it would also see calls made by earlier tests.
        EngineShadows.calls.clear();
        app = RuntimeEnvironment.getApplication();
        notes = shadowOf(app.getSystemService(NotificationManager.class));
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    // Makes the activity manager report a single running task whose top activity is BattleAlert in
    // package com.hg.es. The tests below show that reminders, pushes and network changes all
    // behave differently once this is set.
    private void inFront() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.hg.es", "com.lorvorix.rts.BattleAlert");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(asList(task));
    }

    // sets a reminder, then lets its alarm fire
    private void remindAndFire(int id, String ticker, String title, String message) throws Exception {
        // The last argument is a delay in seconds: the first test expects 60 to schedule the alarm
        // 60000 ms after now.
        NotifyManager.sendNotify(app, id, ticker, title, message, 60);
        // getNextScheduledAlarm removes the alarm from the shadow's list, so each call to this
        // helper fires only the reminder it has just scheduled.
        alarms.getNextScheduledAlarm().operation.send();
        // The broadcast from the PendingIntent is queued on the main looper, so idling is what
        // actually runs the reminder handler before the caller makes its checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Reads the cached reminder for an id from the "notifyCache" preferences, under the key
    // "notifyCache" plus the id; for example, id 5 reads key notifyCache5. It returns null when
    // nothing is cached.
    private String kept(int id) {
        return app.getSharedPreferences("notifyCache", 0).getString("notifyCache" + id, null);
    }

    private void push(String msg) throws Exception {
        // A null msg sends "{}" with no msg key at all, which is how the tests produce an empty
        // push. Any other value is wrapped as {"msg": msg}.
        String data = msg == null ? "{}" : new JSONObject().put("msg", msg).toString();
        new ParseCustomReceiver().onReceive(app, new Intent().putExtra("com.parse.Data", data));
    }

    // Reads the inbox-style text lines of the notification posted under NOTIFICATION_ID. If no
    // such notification was posted, this fails with a NullPointerException.
    private List<String> parseLines() {
        List<String> lines = new ArrayList<String>();
        for (CharSequence line : notes.getNotification(ParseCustomReceiver.NOTIFICATION_ID).extras
                .getCharSequenceArray(Notification.EXTRA_TEXT_LINES)) {
            lines.add(line.toString());
        }
        return lines;
    }

    @Test
    public void aReminderBecomesANotificationOnlyWhileTheGameIsAway() throws Exception {
        // The time is read before scheduling, and the exact-equality check below relies on the
        // shadow clock not moving between the two reads.
        long now = ShadowSystem.currentTimeMillis();
        NotifyManager.sendNotify(app, 5, "tick", "Back", "Ready", 60);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(now + 60000, alarm.triggerAtTime);
        // The reminder stays cached from the moment it is scheduled until it is shown.
        assertNotNull(kept(5));

        inFront();
        // While the game is in front, the fired alarm posts nothing at all.
        remindAndFire(5, "tick", "Back", "Ready");
        assertEquals(0, notes.size());

        // An empty task list makes the game count as away.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(new ArrayList<ActivityManager.RunningTaskInfo>());
        remindAndFire(5, "tick", "Back", "Ready");
        Notification shown = notes.getNotification(5);
        // The title shown is the app name, "Battle Alert", and not the title "Back" that was
        // passed in; the text shown is the message.
        assertEquals("Battle Alert", shadowOf(shown).getContentTitle());
        assertEquals("Ready", shadowOf(shown).getContentText());
        // Showing the reminder removes its cache entry.
        assertNull(kept(5));
    }

    @Test
    public void anApkReminderOpensTheInstallerWhileTheFileIsThere() throws Exception {
        // A reminder whose title is "apk" and whose message is a file path opens the installer
        // instead of posting a notification.
        File apk = File.createTempFile("update", ".apk");
        remindAndFire(8, "install", "apk", apk.getPath());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("file://" + apk.getPath(), install.getDataString());

        // Once the file is gone, the same reminder starts nothing and posts nothing.
        assertTrue(apk.delete());
        remindAndFire(8, "install", "apk", apk.getPath());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, notes.size());
    }

    @Test
    public void cancelTakesBackAlarmNotificationAndDataAndClearForgetsAll() throws Exception {
        // Reminder 3 has been shown once and then scheduled again, so a single cancel has to
        // remove an alarm, a posted notification and a cache entry together.
        remindAndFire(3, "tick", "t", "1");
        NotifyManager.sendNotify(app, 3, "tick", "t", "2", 60);
        NotifyManager.cancelNotify(app, 3);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(notes.getNotification(3));
        assertNull(kept(3));

        NotifyManager.sendNotify(app, 1, "tick", "t", "1", 60);
        NotifyManager.sendNotify(app, 2, "tick", "t", "2", 90);
        // clearNotify empties the whole preferences file, including ids that were never cancelled
        // one by one.
        NotifyManager.clearNotify(app);
        assertTrue(app.getSharedPreferences("notifyCache", 0).getAll().isEmpty());
    }

    @Test
    public void parsePushesListTheNewestFiveDistinctMessagesWhileTheGameIsAway() throws Exception {
        // A push with no msg key and a push with an empty msg both post nothing.
        push(null);
        push("");
        assertEquals(0, notes.size());
        // A repeated message moves to the newest position instead of being listed twice. The order
        // a,b,a,c,d,e,f therefore becomes b,a,c,d,e,f, and the newest five, newest first, are
        // f,e,d,c,a, so b is the one dropped.
        for (String msg : new String[] {"a", "b", "a", "c", "d", "e", "f"}) push(msg);
        assertEquals(asList("f", "e", "d", "c", "a"), parseLines());
        assertEquals("Battle Alert", notes.getNotification(ParseCustomReceiver.NOTIFICATION_ID)
                .extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // After the cache is cleared only "g" is listed. "h", pushed while the game is in front,
        // leaves the posted list unchanged.
        NotifyManager.clearParseMsgCached(app);
        push("g");
        inFront();
        push("h");
        assertEquals(asList("g"), parseLines());
    }

    @Test
    public void theServiceClearsTheParseListOrExitsForTheApkDownload() throws Exception {
        push("old");
        // Handling an intent whose id is NOTIFICATION_ID clears the cached push list, so the next
        // push is listed on its own.
        Robolectric.buildIntentService(MyIntentService.class,
                new Intent().putExtra("id", ParseCustomReceiver.NOTIFICATION_ID)).handleIntent();
        push("new");
        assertEquals(asList("new"), parseLines());

        BattleAlert game = Robolectric.buildActivity(BattleAlert.class).setup().get();
        // A msg of "downloadAPK" finishes the running game and kills this process; ShadowProcess
        // records the kill instead of performing it.
        Robolectric.buildIntentService(MyIntentService.class, new Intent().putExtra("msg", "downloadAPK")).handleIntent();
        assertTrue(game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void networkChangesReachTheGameOnlyWhileItIsInFront() {
        ConnectionChangeReceiver receiver = new ConnectionChangeReceiver();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // With no task in front, the receiver does not call the engine.
        receiver.onReceive(app, change);
        assertTrue(EngineShadows.calls.isEmpty());

        inFront();
        // With the shadow's default network this first change is reported as "on".
        receiver.onReceive(app, change);
        ShadowConnectivityManager net = shadowOf(app.getSystemService(ConnectivityManager.class));
        // With no active network and only a disconnected wifi network left, the next change is
        // reported as "off".
        net.setActiveNetworkInfo(null);
        net.clearAllNetworks();
        net.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        receiver.onReceive(app, change);
        // Adding a connected mobile network brings the report back to "on", even though the active
        // network is still null.
        net.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        receiver.onReceive(app, change);
        String status = "postNotification onPlatformNetworkStatusChanged ";
        assertEquals(asList(status + "on", status + "off", status + "on"), EngineShadows.calls);
    }

    @Test
    public void theInstallReferrerIsKeptAndSeedsAppsFlyerOnTheNextStart() throws Exception {
        // The game is started before any referrer arrives.
        Robolectric.buildActivity(BattleAlert.class).setup();
        // the referrer also goes to XingCloud: keep that on this machine
        Field url = CloudAnalysisUitl.class.getDeclaredField("mXingCloudAnalysisURL");
        url.setAccessible(true);
        url.set(null, "http://127.0.0.1:1/x?");
        TrackerBroadcastReceiver receiver = new TrackerBroadcastReceiver();
        String install = "com.android.vending.INSTALL_REFERRER";
        // An intent with the wrong action and an install intent with an empty referrer both store
        // nothing.
        receiver.onReceive(app, new Intent("other").putExtra("referrer", "utm_content=x"));
        receiver.onReceive(app, new Intent(install).putExtra("referrer", ""));
        assertNull(TrackerBroadcastReceiver.getAdReferrer(app));

        // The referrer arrives URL-encoded. When utm_source is mobpartner, the stored value is
        // source and campaign joined by ";", which gives "mobpartner;c1".
        receiver.onReceive(app, new Intent(install).putExtra("referrer",
                URLEncoder.encode("utm_source=mobpartner&utm_campaign=c1", "utf-8")));
        assertEquals("mobpartner;c1", TrackerBroadcastReceiver.getAdReferrer(app));
        // The value is encoded twice, so utm_content only becomes "promo one" after the receiver
        // has decoded both layers; for any other source, only the content is kept.
        receiver.onReceive(app, new Intent(install).putExtra("referrer",
                URLEncoder.encode("utm_source=google&utm_content=promo%20one", "utf-8")));
        assertEquals("promo one", TrackerBroadcastReceiver.getAdReferrer(app));
        // checkReffer accepts "promo" against the stored value "promo one".
        assertTrue(TrackerBroadcastReceiver.checkReffer(app, "promo"));

        // The start that follows the referrer copies it into the "referrer" key of appsflyer-data.
        // A later referrer followed by another start does not replace that seed.
        Robolectric.buildActivity(BattleAlert.class).setup();
        receiver.onReceive(app, new Intent(install).putExtra("referrer", "utm_content%3Dlater"));
        Robolectric.buildActivity(BattleAlert.class).setup();
        assertEquals("promo one", app.getSharedPreferences("appsflyer-data", 0).getString("referrer", null));
    }
}
