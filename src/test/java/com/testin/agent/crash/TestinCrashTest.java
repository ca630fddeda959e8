/*
 * Tests Testin's crash handling as BattleAlert installs it, against a local HttpServer on
 * /cpi/crash that records each upload as "query body" and replies with the JSON held in answer;
 * the testin.server property points the agent at it. start builds the activity, waits out the
 * uploader's start-up upload, then resets the CrashHandler singleton and clears bodies so each
 * test counts only its own uploads. Tests fire crashes through the default uncaught handler and
 * check what was sent, what stayed in the testin_reports and testin_logs preferences, and that the
 * process was killed; stop restores the saved default handler.
 */
package com.testin.agent.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.lorvorix.EngineShadows;
import com.lorvorix.rts.BattleAlert;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.testin.agent.TestinAgent;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

// Testin's crash reporting as BattleAlert starts it, against a local stand-in of Testin's server.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineShadows.ShadowBattleAlert.class, EngineShadows.ShadowNative.class})
public class TestinCrashTest {
    // en 0 is the answer the tests treat as accepted: afterwards nothing stays kept, while en 5
    // leaves the report stored.
    private static final String OK = "{\"en\":0}";
    // Appended on HttpServer threads and read by the test thread, hence the synchronized wrapper.
    private final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
    // volatile because serve reads it on a server thread while tests change it.
    private volatile String answer = OK; // "slow": answers OK after 600 ms
    private HttpServer server;
    // The default handler before BattleAlert installs CrashHandler, put back in stop so later
    // tests don't inherit it.
    private Thread.UncaughtExceptionHandler saved;
    private Application app;
    private BattleAlert activity;
    private CrashHandler handler;

    @Before
    public void start() throws Exception {
        // EngineShadows records into a static list shared across tests.
        EngineShadows.calls.clear();
        saved = Thread.getDefaultUncaughtExceptionHandler();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cpi/crash", this::serve);
        server.start();
        // Must be set before the activity starts the agent.
        System.setProperty("testin.server", "http://127.0.0.1:" + server.getAddress().getPort());
        activity = Robolectric.buildActivity(BattleAlert.class).setup().get();
        app = activity.getApplication();
        awaitUploader(); // the start's own upload of breadcrumbs
        // The singleton outlives a test, so context and both flags are reset; with reported left
        // true a crash is not sent again, as the second half of the first test shows.
        handler = CrashHandler.getInstance(app);
        handler.context = app;
        handler.reported = false;
        handler.exceptionReported = false;
        // Cleared after the start-up upload so counts below begin at zero.
        bodies.clear();
    }

    @After
    public void stop() {
        handler.reported = false;
        Thread.setDefaultUncaughtExceptionHandler(saved);
        System.clearProperty("testin.server");
        server.stop(0);
    }

    // Records the query and body joined by a space, e.g. "batch=submore [...]"; for "slow" it
    // sleeps 600 ms, past the 100 timeout one test stores, and then answers OK.
    private void serve(HttpExchange ex) throws IOException {
        bodies.add(ex.getRequestURI().getQuery() + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
        String a = answer;
        if ("slow".equals(a)) {
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
            }
            a = OK;
        }
        byte[] b = a.getBytes("UTF-8");
        try {
            // The length is the UTF-8 byte count, which can differ from the string length.
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
        } finally {
            // Closes the exchange even when writing fails, e.g. after a client gave up on a slow
            // answer.
            ex.close();
        }
    }

    // Reads CacheUploader's private static instance and its running flag by reflection, then polls
    // every 10 ms for up to 5 s until running is false, returning without failure on timeout; if
    // instance is still null, r.get throws NullPointerException, so this runs only after the
    // activity start.
    private static void awaitUploader() throws Exception {
        Field f = CacheUploader.class.getDeclaredField("instance"), r = CacheUploader.class.getDeclaredField("running");
        f.setAccessible(true);
        r.setAccessible(true);
        AtomicBoolean running = (AtomicBoolean) r.get(f.get(null));
        for (long end = System.currentTimeMillis() + 5000; running.get() && System.currentTimeMillis() < end;)
            Thread.sleep(10);
    }

    private void crash() {
        // Calls the installed handler directly instead of throwing, so the test thread survives
        // the crash.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private JSONArray kept() throws Exception {
        // Unsent reports as a JSON array string; a missing key reads as an empty array.
        return new JSONArray(prefs("testin_reports").getString("reports", "[]"));
    }

    private String logs() {
        return prefs("testin_logs").getString("logs", "[]");
    }

    @Test
    public void aCrashIsSentWithTheBreadcrumbsThenTheAppExits() throws Exception {
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
        Bundle msg = new Bundle();
        msg.putString("msg1", "crumb.engine");
        // The engine message 40001 carries msg1 as a breadcrumb; idling delivers it before the
        // direct one, so it ends second to last.
        BattleAlert.sendMessage(40001, msg);
        shadowOf(Looper.getMainLooper()).idle();
        TestinAgent.leaveBreadcrumb("crumb.direct");

        crash();
        assertEquals(1, bodies.size());
        assertTrue(bodies.get(0).startsWith("batch=submore ["));
        // 14 is the length of "batch=submore ", leaving the JSON array: entry 0 the submit report,
        // entry 1 the breadcrumbs.
        JSONArray batch = new JSONArray(bodies.get(0).substring(14));
        assertEquals("submit", batch.getJSONObject(0).getString("type"));
        JSONObject report = new JSONObject(batch.getJSONObject(0).getString("content"));
        assertTrue(report.getString("et").contains("java.lang.RuntimeException: boom"));
        assertEquals("breadcrumb", batch.getJSONObject(1).getString("type"));
        JSONArray crumbs = new JSONArray(batch.getJSONObject(1).getString("content"));
        assertEquals("crumb.direct", crumbs.getString(crumbs.length() - 1));
        assertEquals("crumb.engine", crumbs.getString(crumbs.length() - 2));
        // An accepted upload leaves no report or breadcrumb stored.
        assertEquals(0, kept().length());
        assertEquals("[]", logs());
        // the application's own handler still ends the game
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Cleared so the next kill check proves a fresh kill.
        ShadowProcess.clearKilledProcesses();
        crash(); // reported once already: not sent again, the process just ends
        // Gives any late upload from another thread time to appear before the count is checked.
        Thread.sleep(500);
        assertEquals(1, bodies.size());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aReportTheServerRefusedIsUploadedAtTheNextStart() throws Exception {
        TestinAgent.leaveBreadcrumb("crumb.kept");
        answer = "{\"en\":5}";
        crash();
        // Reset so the second crash is reported at all.
        handler.reported = false;
        answer = "slow"; // past the configured timeout: no answer
        prefs("testin_config").edit().putInt("timeout", 100).commit();
        crash();
        // Both attempts reached the server, yet neither was accepted, so both reports and the
        // breadcrumbs stay stored.
        assertEquals(2, bodies.size());
        assertEquals(2, kept().length());
        assertTrue(logs().contains("crumb.kept"));

        bodies.clear();
        answer = OK;
        // Starting the agent again uploads what was kept; poll up to 5 s until storage empties.
        TestinAgent.init(app, "key", "channel");
        for (long end = System.currentTimeMillis() + 5000; kept().length() > 0 && System.currentTimeMillis() < end;)
            Thread.sleep(20);
        assertEquals(0, kept().length());
        assertEquals("[]", logs());
        String sent = bodies.toString();
        assertTrue(sent.contains("crumb.kept"));
        // The last upload carries both kept reports as submit entries.
        JSONArray batch = new JSONArray(bodies.get(bodies.size() - 1).substring(14));
        assertEquals(2, batch.length());
        for (int i = 0; i < 2; i++) {
            assertEquals("submit", batch.getJSONObject(i).getString("type"));
            assertTrue(batch.getJSONObject(i).getString("content").contains("boom"));
        }
    }

    @Test
    public void strategyOneOrNoNetworkKeepsTheReportUnsent() throws Exception {
        // Strategy 1 keeps the first report unsent; the second has strategy 0 but no active
        // network.
        prefs("testin_config").edit().putInt("send_strategy", 1).commit();
        crash();
        handler.reported = false;
        prefs("testin_config").edit().putInt("send_strategy", 0).commit();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        crash();
        assertTrue(bodies.isEmpty());
        JSONArray kept = kept();
        assertEquals(2, kept.length());
        for (int i = 0; i < 2; i++) {
            // Every kept report has type "10" and the exception text.
            assertEquals("10", kept.getJSONObject(i).getString("type"));
            assertTrue(kept.getJSONObject(i).getString("et").contains("boom"));
        }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
