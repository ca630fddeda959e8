/*
 * Starts a JDK HttpServer on a free loopback port that records every request URI and answers 204.
 * The test points CloudAnalysisUitl's static URL at that server and starts the game, which the
 * last test shows is what runs the sender. The static first-click and first-main-scene flags are
 * reset before each test, and CloudAnalysisManager's static log queue is emptied. Tests wait for a
 * URI with await, then compare the recorded list in order.
 */
package com.lorvorix.rts.util;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.lorvorix.EngineShadows;
import com.lorvorix.rts.BattleAlert;
import com.lorvorix.rts.advertiser.TrackerBroadcastReceiver;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

// XingCloud analytics: the URLs CloudAnalysisUitl builds, sent by CloudAnalysisManager to a local stand-in server.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineShadows.ShadowBattleAlert.class, EngineShadows.ShadowNative.class})
public class CloudAnalysisTest {
    // The server's handler thread appends to this list while the test thread reads it.
    private final List<String> hits = new CopyOnWriteArrayList<String>();
    private HttpServer server;
    private ActivityController<BattleAlert> game;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port, which is read back to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hits.add(ex.getRequestURI().toString());
            // 204 with length -1 sends a response with no body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.start();
        game = Robolectric.buildActivity(BattleAlert.class).setup();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/x?";
        set("mXingCloudAnalysisURL", base);
        set("isFirstClickUI", true);
        set("isFirstEnterMainScene", true);
        // logs other tests left for other servers
        ((Collection<?>) field(CloudAnalysisManager.class, "mLogs").get(null)).clear();
    }

    @After
    public void tearDown() {
        // The game is destroyed before the server stops, stopping the sender it started.
        game.pause().stop().destroy();
        server.stop(0);
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void set(String name, Object value) throws Exception {
        field(CloudAnalysisUitl.class, name).set(null, value);
    }

    // a message from the engine, its parts as msg1, msg2, ...
    static void engine(int id, String... parts) {
        Bundle data = new Bundle();
        // Arguments go in as msg1, msg2, and so on.
        for (int i = 0; i < parts.length; i++) data.putString("msg" + (i + 1), parts[i]);
        BattleAlert.sendMessage(id, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // waits until the server got /x?query; the sender keeps the order logs were queued in
    private void await(String query) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!hits.contains("/x?" + query)) {
            assertTrue("no " + query + " in " + hits, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    @Test
    public void theEnginesEventsAndVisitsReachXingCloud() throws Exception {
        // Empty parts end the action name: "a","b","c","" sends action=a.b.c, and "a","","c","d"
        // sends only action=a.
        engine(10010, "a", "b", "c", "");
        engine(10010, "a", "", "c", "d");
        // A six-part click sends nothing, since the expected list has no hit between the engine
        // events and UI_Shop.
        CloudAnalysisUitl.track_ClickEvent("1", "2", "3", "4", "5", "6");
        // Message 10011 sends its argument as the whole query.
        engine(10011, "UI_Shop");
        await("UI_Shop");
        assertEquals(asList("/x?action=a.b.c", "/x?action=a", "/x?UI_Shop"), hits);
    }

    @Test
    public void theInstallReferrerAndTheUserUpdateAreSent() throws Exception {
        new TrackerBroadcastReceiver().onReceive(game.get(), new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dgoogle%26utm_content%3Dspring_promo"));
        CloudAnalysisUitl.trackUpdateUser();
        await("update=version," + Build.VERSION.RELEASE + "&update=abflag,normal");
        // The referrer is decoded into utm_source=google&utm_content=spring_promo, and only its
        // content is sent, ahead of the user update.
        assertEquals("/x?update=ref,spring_promo", hits.get(0));
    }

    @Test
    public void onlyTheFirstClickAndTheFirstMainSceneAreMarked() throws Exception {
        // On a new install the first click is sent with _firstclick_newuser and a repeat is sent
        // plain.
        CloudAnalysisUitl.trackClickEventCheckFirst(new String[] {"ui", "shop"});
        CloudAnalysisUitl.trackClickEventCheckFirst(new String[] {"ui", "shop"});
        // The first main scene is sent as newuser, and the frequency check below confirms it is
        // sent once only.
        CloudAnalysisUitl.checkIsFirstEnterMainScene();
        CloudAnalysisUitl.checkIsFirstEnterMainScene();
        // after an update the install is no longer new
        PackageInfo info = shadowOf(game.get().getPackageManager()).getInternalMutablePackageInfo("com.hg.es");
        // Once lastUpdateTime differs from firstInstallTime, the first click gets only _firstclick
        // and the main scene is sent as normal.
        info.lastUpdateTime = info.firstInstallTime + 1000;
        set("isFirstClickUI", true);
        set("isFirstEnterMainScene", true);
        CloudAnalysisUitl.trackClickEventCheckFirst(new String[] {"ui", "map"});
        CloudAnalysisUitl.checkIsFirstEnterMainScene();
        CloudAnalysisUitl.track_ClickEvent("end");
        await("action=end");
        String a = "/x?action=", scene = a + "UI_CityView.MainScene.";
        // The list is deduplicated with a LinkedHashSet, so only first appearances are compared,
        // in order.
        assertEquals(asList(a + "ui.shop_firstclick_newuser", a + "ui.shop", scene + "newuser", a + "ui.map_firstclick",
                scene + "normal", a + "end"), new ArrayList<String>(new LinkedHashSet<String>(hits)));
        assertEquals(1, Collections.frequency(hits, scene + "newuser"));
    }

    @Test
    public void aDownServerLosesOnlyThatLog() throws Exception {
        set("mXingCloudAnalysisURL", "http://127.0.0.1:1/x?");
        // Nothing listens on port 1, so this log is lost, while the next one still reaches the
        // server and the game neither finishes nor kills the process.
        CloudAnalysisUitl.track_ClickEvent("lost");
        set("mXingCloudAnalysisURL", base);
        CloudAnalysisUitl.track_ClickEvent("kept");
        await("action=kept");
        assertEquals(asList("/x?action=kept"), hits);
        assertFalse(game.get().isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void theGameStartsAndStopsTheSender() throws Exception {
        // After the game is destroyed, a queued log is not sent within 300 ms, and it goes out
        // once the game starts again.
        game.pause().stop().destroy();
        CloudAnalysisUitl.track_ClickEvent("waiting");
        Thread.sleep(300);
        assertTrue(hits.isEmpty());
        game = Robolectric.buildActivity(BattleAlert.class).setup();
        await("action=waiting");
    }
}
