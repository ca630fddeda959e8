/*
 * Starts BattleAlert under Robolectric with a local HttpServer and checks three screens: the share
 * list opened by message 40003, the web dialog opened by message 1000 and the APK download started
 * by UpdateHelper.Update(). The server answers any path ending in .apk with a fixed 20000-byte
 * body and any other path with 404; /slow.apk first waits on the release latch, so a test can hold
 * a download while it is running. Each test gets a new activity, server and latch. Helpers build
 * message bundles from key/value pairs, register fake share apps, find views and wait for the
 * download thread.
 */
package com.lorvorix.ext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hg.es.R;
import com.lorvorix.EngineShadows;
import com.lorvorix.ext.notify.NotifyBroadcastReceiver;
import com.lorvorix.rts.BattleAlert;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

// The share dialog (40003), the web dialog (1000) and the self-update download.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineShadows.ShadowBattleAlert.class, EngineShadows.ShadowNative.class,
        EngineShadows.ShadowWebDialog.class})
public class ScreensTest {
    private BattleAlert activity;
    private HttpServer server;
    // After start() byte i holds i mod 256, as (byte) i wraps, so a shortened or reordered
    // download fails the byte comparison.
    private final byte[] apk = new byte[20000];
    // A single countDown, from the cancel test or from stop(), frees every /slow.apk request
    // waiting on it.
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void start() throws Exception {
        EngineShadows.calls.clear();
        // The killed-process record is global, so each test starts with it empty.
        ShadowProcess.clearKilledProcesses();
        activity = Robolectric.buildActivity(BattleAlert.class).setup().get();
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        // Port 0 lets the system pick a free port, which url() reads back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow.apk")) {
                try {
                    // Waits at most 5 seconds and then answers anyway; an interrupt ends the
                    // exchange with no response.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
            }
            boolean found = path.endsWith(".apk");
            // A length of -1 sends the 404 with no body, while the 200 declares the exact APK
            // length.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? apk.length : -1);
            OutputStream out = exchange.getResponseBody();
            if (found) out.write(apk);
            out.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // The latch opens before stop(0), so a handler still waiting in await returns and the
        // server does not stop under it.
        release.countDown();
        server.stop(0);
    }

    private void send(int id, String... pairs) {
        Bundle bundle = new Bundle();
        // Arguments are key/value pairs, so send(1000, "msg", "Wait", "url", u) gives two keys; an
        // odd count would read past the end and throw.
        for (int i = 0; i < pairs.length; i += 2) bundle.putString(pairs[i], pairs[i + 1]);
        BattleAlert.sendMessage(id, bundle);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Depth-first search that returns the first view of the type in child order, or null when
    // there is none.
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    // Lets pkg answer a default-category text/plain ACTION_SEND through activity pkg + ".Share",
    // the name share() later checks.
    private void addShareApp(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Share";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        Intent intent = new Intent(Intent.ACTION_SEND).addCategory(Intent.CATEGORY_DEFAULT).setType("text/plain");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    // Each child of dlg_list_content is a column holding a top button and a bottom button; the
    // lookup always uses the newest dialog.
    private static View column(int i) {
        return ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_list_content)).getChildAt(i);
    }

    // presses the app at column/slot of the latest share dialog; returns the text sent to it
    private String share(int column, boolean top, String pkg) {
        column(column).findViewById(top ? R.id.btn_top : R.id.btn_bottom).performClick();
        // The next started activity is the one this press sent.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(pkg, sent.getComponent().getPackageName());
        assertEquals(pkg + ".Share", sent.getComponent().getClassName());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareDialogListsAppsByPriorityAndSharesToThePressedOne() throws Exception {
        for (String pkg : new String[] {"org.other", "com.whatsapp", "com.google.android.gm", "com.android.mms"}) {
            addShareApp(pkg);
        }
        String json = new JSONObject().put("title", "Invite").put("contentSMS", "sms:").put("contentOther", "hi:")
                .put("url", "http://x/?u=1").put("scale", 1.5).toString();
        send(40003, "msg1", json);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ShareAppListDialog);
        assertTrue(dialog.isShowing());
        assertEquals("Invite", ((android.widget.TextView) dialog.findViewById(R.id.dlg_title)).getText().toString());
        // The scale value of 1.5 is applied to the close button's scaleX.
        assertEquals(1.5f, dialog.findViewById(R.id.btn_close).getScaleX(), 0.001f);
        // Four apps fill two columns of two.
        assertEquals(2, ((ViewGroup) column(0).getParent()).getChildCount());

        // The apps are placed by priority, not by the order added: com.android.mms on top of the
        // first column, the mail app below it, com.whatsapp on top of the second and the unknown
        // org.other last.
        assertEquals("sms:http://x/?u=1&c=sms", share(0, true, "com.android.mms"));
        assertEquals("hi:http://x/?u=1&c=mail", share(0, false, "com.google.android.gm"));
        assertEquals("hi:http://x/?u=1&c=whatsapp", share(1, true, "com.whatsapp"));
        assertEquals("hi:http://x/?u=1&c=other", share(1, false, "org.other"));

        // Pressing close dismisses the dialog.
        dialog.findViewById(R.id.btn_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void shareDialogWithoutTitleStillListsAndFillsTheInviteSlot() throws Exception {
        addShareApp("com.kakao.talk");
        addShareApp("com.yahoo.mobile.client.android.mail");
        addShareApp("net.mymail.app");
        // With no title the dialog still shows, and the %s in the url takes the group name instead
        // of a c= value being added.
        String json = new JSONObject().put("contentSMS", "s").put("contentOther", "o")
                .put("url", "http://x/share_invite_%s").toString();
        send(40003, "msg1", json);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // mail apps (9) before kakao (6); an odd app count leaves the last slot empty
        assertEquals("ohttp://x/share_invite_mail", share(0, true, "com.yahoo.mobile.client.android.mail"));
        assertEquals("ohttp://x/share_invite_mail", share(0, false, "net.mymail.app"));
        assertEquals("ohttp://x/share_invite_kakaotalk", share(1, true, "com.kakao.talk"));
        // Three apps leave the bottom slot of the second column empty, and pressing it starts
        // nothing.
        column(1).findViewById(R.id.btn_bottom).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // Set by openWeb so that later steps of the same test can feed page events and check the
    // dialog.
    private WebView webView;
    private Dialog webDialog;

    // opens a web dialog through message 1000; returns the WebView's client once the page started
    private WebViewClient openWeb(String url) {
        // The message carries the loading text, the url and a flag; the flag is sent back with the
        // token in onWebCallback.
        send(1000, "msg", "Wait", "url", url, "flag", "fb");
        webDialog = ShadowDialog.getLatestDialog();
        assertTrue(webDialog instanceof CommonDialog);
        assertTrue(webDialog.isShowing());
        // The WebView is found by type in the dialog's decor view.
        webView = find(webDialog.getWindow().getDecorView(), WebView.class);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Robolectric's WebView only records the loaded URL, so page events are given to the
        // client directly, with onPageStarted first as in a real load.
        client.onPageStarted(webView, url, null);
        return client;
    }

    @Test
    public void webDialogHandsTheFacebookTokenToTheEngine() {
        WebViewClient client = openWeb("https://m.facebook.com/dialog/oauth");
        // The static loading field holds the text from the message's msg key.
        assertEquals("Wait", WebDialog.loading);
        // A finish on the login-success URL takes the access_token value T from the fragment,
        // sends it with the flag fb and closes the dialog.
        client.onPageFinished(webView, "https://www.facebook.com/connect/login_success.html#access_token=T&expires_in=100");
        assertEquals(Arrays.asList("onWebCallback T fb"), EngineShadows.calls("onWebCallback"));
        assertFalse(webDialog.isShowing());
    }

    @Test
    public void webDialogClosesOnElexLinksTheRequestSubmitPageAndErrors() {
        WebViewClient client = openWeb("https://m.facebook.com/dialog/app_requests");
        // A plain page finish keeps the WebView visible and the dialog open, and other links load
        // in the WebView itself.
        client.onPageFinished(webView, "https://m.facebook.com/dialog/app_requests");
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://m.facebook.com/next"));
        assertTrue(webDialog.isShowing());
        // A finish on the app_requests/submit page closes the dialog.
        client.onPageFinished(webView, "https://m.facebook.com/dialog/app_requests/submit?x=1");
        assertFalse(webDialog.isShowing());

        client = openWeb("https://m.facebook.com/dialog/app_requests");
        // An elex: link is consumed, as true shows, and closes the dialog.
        assertTrue(client.shouldOverrideUrlLoading(webView, "elex://done"));
        assertFalse(webDialog.isShowing());

        client = openWeb("https://m.facebook.com/dialog/app_requests");
        // After a load error the dialog stays up until a second of looper time has passed; none of
        // these paths sends a token.
        client.onReceivedError(webView, -2, "offline", "https://m.facebook.com/dialog/app_requests");
        assertTrue(webDialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(webDialog.isShowing());
        assertTrue(EngineShadows.calls("onWebCallback").isEmpty());
    }

    private String url(String path) {
        // Builds an address on the test server's port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private UpdateHelper update(String path, boolean mounted) {
        // mounted sets the external storage state UpdateHelper sees. Update() shows a dialog at
        // once, and that dialog stays the latest one for the test.
        ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_UNMOUNTED);
        UpdateHelper helper = new UpdateHelper(activity, url(path));
        helper.Update();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return helper;
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    // waits (bounded) for the download thread to end, idling the main looper
    private static void awaitDownload() throws Exception {
        // Threads whose class name ends in downloadApkThread are joined in 20 ms steps, with the
        // main looper idled between steps so work the download posts can run. A single 5-second
        // limit covers all of them, and one last idle runs what was posted at the end.
        long deadline = System.currentTimeMillis() + 5000;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            while (t.getClass().getName().endsWith("downloadApkThread") && t.isAlive()
                    && System.currentTimeMillis() < deadline) {
                idle();
                t.join(20);
            }
        }
        idle();
    }

    @Test
    public void updateDownloadsTheApkThenAsksToInstallAndExits() throws Exception {
        update("/new.apk", true);
        awaitDownload();
        // The APK is written to download/BattleAlert.apk on external storage and must match the
        // served bytes.
        File file = new File(new File(Environment.getExternalStorageDirectory(), "download"), "BattleAlert.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // The download dialog is gone once the file is complete.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The install is scheduled as an alarm whose PendingIntent is for NotifyBroadcastReceiver,
        // with id 1, tickerText "install" and the file path as message; after that the activity
        // finishes and the process is killed.
        Intent install = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(NotifyBroadcastReceiver.class.getName(), install.getComponent().getClassName());
        assertEquals(1, install.getIntExtra("id", 0));
        assertEquals("install", install.getStringExtra("tickerText"));
        assertEquals(file.toString(), install.getStringExtra("message"));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void updateFailuresOpenTheUrlInTheBrowser() throws Exception {
        // /missing gets a 404 with storage mounted, and /new.apk is served but storage is
        // unmounted; both end with the URL opened by ACTION_VIEW and no download notification
        // left.
        for (String path : new String[] {"/missing", "/new.apk"}) {
            update(path, path.equals("/missing"));
            awaitDownload();
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url(path), view.getDataString());
            assertNull(shadowOf(notifications()).getNotification(20140403));
        }
        // Neither failure schedules an install or exits.
        assertNull(alarms().getNextScheduledAlarm());
        assertFalse(activity.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void updateRetriesATimedOutConnectionThreeTimesThenOpensTheUrl() throws Exception {
        // a proxy whose tunnel to the update host times out
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Counts the tunnel requests the proxy receives, one for each connection attempt.
        AtomicInteger tries = new AtomicInteger();
        new Thread(() -> {
            while (true) {
                try (Socket s = proxy.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Reads the request up to the blank line that ends its headers, then answers
                    // 504 so the HTTPS tunnel fails.
                    while (!in.readLine().isEmpty()) { }
                    tries.incrementAndGet();
                    s.getOutputStream().write("HTTP/1.1 504 Connection timed out\r\n\r\n".getBytes());
                } catch (Exception e) {
                    return;
                }
            }
        }).start();
        // The standard https.proxyHost and https.proxyPort properties send HTTPS connections
        // through the local proxy; the update host itself is never reached.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            new UpdateHelper(activity, "https://update.example/new.apk").Update();
            awaitDownload();
            // Four tunnel requests: the first attempt and three retries, after which the URL opens
            // in the browser.
            assertEquals(4, tries.get());
        } finally {
            // The properties are cleared so later tests connect directly; closing the socket makes
            // accept() throw, which ends the proxy thread.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            proxy.close();
        }
        assertEquals("https://update.example/new.apk", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void cancellingTheUpdateStopsTheDownloadAndExits() throws Exception {
        // /slow.apk holds the download on the latch, so the download is still running when Cancel
        // is pressed.
        update("/slow.apk", true);
        // the download is held by the latch, so its ongoing notification is still up
        Notification ongoing = shadowOf(notifications()).getNotification(20140403);
        // The download notification is marked as an ongoing event.
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancel sets the static cancelUpdate flag, removes the notification, finishes the
        // activity and kills the process.
        assertTrue(UpdateHelper.cancelUpdate);
        assertNull(shadowOf(notifications()).getNotification(20140403));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Opening the latch lets the held download resume; with cancelUpdate set it neither
        // schedules the install alarm nor opens the browser.
        release.countDown();
        awaitDownload();
        assertNull(alarms().getNextScheduledAlarm());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
