/*
 * Checks that GoogleAnalyticsImpl drops hits until the game has started, then sends each call as
 * one hit whose text is read from the "Tracker" log tag. The "EasyTracker" tag shows start and
 * stop following the activity.
 */
package com.lorvorix.rts.advertiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvorix.EngineShadows;
import com.lorvorix.rts.BattleAlert;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineShadows.ShadowBattleAlert.class, EngineShadows.ShadowNative.class})
public class GoogleAnalyticsImplTest {

    private static List<String> logs(String tag) {
        List<String> hits = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            hits.add(item.msg);
        }
        return hits;
    }

    private static void assertHit(String hit, String... fields) {
        for (String field : fields) {
            assertTrue(hit + " lacks " + field, hit.contains(field));
        }
    }

    @Test
    public void sendsNothingBeforeTheStartThenEachHitReachesTheTracker() throws Exception {
        // Clears the singleton so the test sees the state before any start.
        Field instance = GoogleAnalyticsImpl.class.getDeclaredField("m_inst");
        instance.setAccessible(true);
        instance.set(null, null);
        GoogleAnalyticsImpl.getInstance();
        GoogleAnalyticsImpl.sendEvent("battle", "win", "map1", 3);
        assertTrue(logs("Tracker").isEmpty());

        ActivityController<BattleAlert> game = Robolectric.buildActivity(BattleAlert.class).setup();
        // The start itself sends one screen hit for AppEntryII.
        assertEquals(1, logs("Tracker").size());
        assertHit(logs("Tracker").get(0), "&cd=AppEntryII");
        assertEquals(Arrays.asList("activityStart"), logs("EasyTracker"));

        GoogleAnalyticsImpl.sendEvent("battle", "win", "map1", 3);
        // An event with an empty category sends no hit, so eight hits mean the one start hit plus
        // seven of the eight calls.
        GoogleAnalyticsImpl.sendEvent("", "win", "map1", 3);
        GoogleAnalyticsImpl.setCustomDimension(2, "vip");
        GoogleAnalyticsImpl.setCustomMetric(4, 7);
        GoogleAnalyticsImpl.sendException("oops", 1);
        GoogleAnalyticsImpl.sendSocial("facebook", "like", "page");
        GoogleAnalyticsImpl.sendView("Shop");
        GoogleAnalyticsImpl.sendTiming("load", 250, "scene", "main");
        List<String> hits = logs("Tracker");
        assertEquals(8, hits.size());
        assertHit(hits.get(1), "&ec=battle", "&ea=win", "&el=map1", "&ev=3");
        assertHit(hits.get(2), "&cd2=vip");
        assertHit(hits.get(3), "&cm4=7");
        assertHit(hits.get(4), "&exd=oops", "&exf=1");
        assertHit(hits.get(5), "&sn=facebook", "&sa=like", "&st=page");
        assertHit(hits.get(6), "&cd=Shop");
        assertHit(hits.get(7), "&utc=load", "&utt=250", "&utv=scene", "&utl=main");
        // Pausing is enough to log activityStop.
        game.pause();
        assertEquals(Arrays.asList("activityStart", "activityStop"), logs("EasyTracker"));
    }
}
