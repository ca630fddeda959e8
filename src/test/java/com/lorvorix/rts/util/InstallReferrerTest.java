/*
 * Feeds an install-referrer broadcast to TrackerBroadcastReceiver before any BattleAlert exists,
 * then starts the game and checks that the referrer update and two engine events reach the
 * analytics host as three HTTP requests carrying the id the game passed to initData. A local
 * HttpServer, set as the JVM's HTTP proxy, records each request URI and answers with an empty 204.
 * setUp must run first so the proxy properties are in place before anything connects, and tearDown
 * clears them and stops the server.
 */
package com.lorvorix.rts.util;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lorvorix.EngineShadows;
import com.lorvorix.rts.BattleAlert;
import com.lorvorix.rts.advertiser.TrackerBroadcastReceiver;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

// Play's install referrer in a process started for TrackerBroadcastReceiver, before the game's first start.
// Robolectric shares loaded classes among tests of one instrumentation: instrumenting the OpenUDID library too gives
// this test its own, so CloudAnalysisUitl is first loaded here, by the receiver. XingCloud is reached through a local proxy.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineShadows.ShadowBattleAlert.class}, instrumentedPackages = "org.OpenUDID")
public class InstallReferrerTest {
    // Filled on the server's handler threads while the test thread polls its size, hence the
    // copy-on-write list; its order is arrival order, which the final assertEquals compares.
    private final List<String> hits = new CopyOnWriteArrayList<String>();
    private HttpServer proxy;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back below for the proxy property; backlog
        // 0 takes the system default.
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            hits.add(ex.getRequestURI().toString());
            // Length -1 means no body is sent.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        proxy.start();
        // These are JVM-wide, so any plain-HTTP connection honouring them in this process goes
        // through the recorder until tearDown clears them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Delay 0 stops at once without waiting for open exchanges.
        proxy.stop(0);
    }

    @Test
    public void aReferrerBeforeTheFirstStartReachesXingCloudWithTheGamesId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Precondition: no game instance yet, as in a process started only for the broadcast.
        assertNull(BattleAlert.getInstance());
        // Decoded, the referrer is utm_source=adnet&utm_medium=banner&utm_content=tank_rush; the
        // next line expects utm_content's value to be what gets stored.
        new TrackerBroadcastReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dadnet%26utm_medium%3Dbanner%26utm_content%3Dtank_rush"));
        assertEquals("tank_rush", TrackerBroadcastReceiver.getAdReferrer(app));

        // setup() runs create, start and resume; idling the main looper then runs what the start
        // posted, such as the calls EngineShadows records.
        ActivityController<BattleAlert> game = Robolectric.buildActivity(BattleAlert.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The first recorded initData call has a JSON payload after the prefix, whose id must be
        // neither empty nor the text "null".
        String init = EngineShadows.calls("initData ").get(0);
        String id = new JSONObject(init.substring("initData ".length())).getString("id");
        assertFalse(id.isEmpty() || id.equals("null"));
        CloudAnalysisTest.engine(10010, "battle", "win");
        CloudAnalysisTest.engine(10011, "UI_Shop");

        // Requests arrive on other threads, so poll up to 5 s for three hits; on timeout the loop
        // just ends and the assertion shows what arrived.
        long deadline = System.currentTimeMillis() + 5000;
        while (hits.size() < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        String xa = "http://xa.xingcloud.com/v4/aoerts/" + id + "?";
        assertEquals(asList(xa + "update=ref,tank_rush", xa + "action=battle.win", xa + "UI_Shop"), hits);
        // Takes the activity through the rest of its lifecycle before the next test.
        game.pause().stop().destroy();
    }
}
