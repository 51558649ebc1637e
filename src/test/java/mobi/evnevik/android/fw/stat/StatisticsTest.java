/*
 * Tests the statistics path. TCUManager keeps a client id and install date, its track calls queue
 * hits, and a dispatch sends them to the local server in services. Failed sends and uncaught
 * exceptions come back as fail and fc hits. The server is the only shared state; the second test
 * replaces it and repoints the evnevik.server property so later hits reach the new one. The last
 * test checks the URL chosen for each hit type and language, without sending anything.
 */
package mobi.evnevik.android.fw.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import mobi.evnevik.android.crystaltimer.AppTest;
import mobi.evnevik.android.crystaltimer.CrystalTimerActivity;
import mobi.evnevik.android.crystaltimer.R;
import mobi.evnevik.android.fw.TCUManager;
import mobi.evnevik.android.fw.resource.Language;
import standin.AdServices;

/** S1, S2 and A12: the client id and install date, and statistics reaching the stat server. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void firstStartKeepsClientIdAndInstallDateAndSendsInstallAndDayEvent() throws Exception {
        TCUManager.getInstance().setContext(app);
        // The first setContext sends the install hit (app) with this client id and its install_dt.
        String clientId = TCUManager.getInstance().getClientId();
        Map<String, String> install = hit("app");
        assertEquals(clientId, install.get("clientid"));
        // The id is kept as plain text in the tcClientId file, which is how a new process reads
        // the same id back.
        assertEquals(clientId, new String(Files.readAllBytes(app.getFileStreamPath("tcClientId").toPath())));
        assertEquals(String.valueOf(TCUManager.getInstance().getInstallDt()), install.get("install_dt"));
        // getWInstallDt is never later than getInstallDt.
        assertTrue(TCUManager.getInstance().getWInstallDt() <= TCUManager.getInstance().getInstallDt());
        hit("event");

        // After a simulated restart the id is read back and a new event is sent, but there is no
        // second install hit: the app count stays 1.
        newProcess();
        TCUManager.getInstance().setContext(app);
        assertEquals(clientId, TCUManager.getInstance().getClientId());
        TCUManager.getInstance().trackEvent();
        waitUntil(() -> services.hits("event").size() == 2);
        assertEquals(1, services.hits("app").size());
    }

    @Test
    public void trackedHitsReachTheServer_aFailedSendComesBackAsFail_aCrashAsFc() throws Exception {
        TCUManager tcu = TCUManager.getInstance();
        tcu.setContext(app);
        services.noContent = true; // a reply without a body is a failed send; the later hits still go
        tcu.trackMMIAP(map("order", "o1"));
        // The server records the hit before answering 204, so it is seen even though the send
        // counts as failed; the fail hit naming mm_iap_stat is checked below.
        assertEquals("o1", hit("mm_iap_stat").get("order"));
        services.noContent = false;
        tcu.trackNOT2(map("req_type", "3"));
        tcu.trackWeixinShare(map("share", "moments"));
        tcu.trackException("clock broke");
        hit("fail", "esource", "mm_iap_stat");
        assertEquals("3", hit("not2_ads_stat").get("req_type"));
        // weixin_share gains a tmm field of 0 that the call did not pass.
        assertEquals("0", hit("weixin_share").get("tmm"));
        assertEquals("clock broke", hit("fc").get("errmsg"));

        // With the server stopped the generic hit cannot be sent; the sleep gives the send time to
        // fail before a new server starts.
        services.stop();
        tcu.trackGeneric(map("v1", "1"));
        Thread.sleep(1500);
        services = new AdServices();
        System.setProperty("evnevik.server", services.base());
        tcu.dispatch();
        // The failed in_app_col hit is reported as fail with esource in_app_col and is not resent:
        // the new server never sees in_app_col.
        hit("fail", "esource", "in_app_col");
        assertTrue(services.hits("in_app_col").isEmpty());

        // An exception escaping any thread becomes an fc hit whose errmsg starts with the
        // exception's simple class name and its message in brackets.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("tick lost");
        });
        crashing.start();
        crashing.join();
        assertTrue(hit("fc").get("errmsg").startsWith("IllegalStateException (tick lost)"));
    }

    @Test
    public void queuedHitsWaitForTheDispatchTimer() throws Exception {
        TCUManager.getInstance().setContext(app);
        hit("app");
        StatManager.getInstance().trackNot2AdsStat(map("req_type", "2"));
        // With a 2 second period the queued hit waits for the timer on the main looper: half a
        // second of real time sends nothing, and idling the looper by 2 seconds sends it.
        TCUManager.getInstance().setDispatchPeriod(2);
        Thread.sleep(500);
        assertTrue(services.hits("not2_ads_stat").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        hit("not2_ads_stat");
    }

    @Test
    public void leavingTheClockReportsItsUsage() throws Exception {
        ActivityController<CrystalTimerActivity> clock = launchToClock();
        // One press of set, then pausing and stopping the clock, sends the in_app_col usage hit
        // with the fields below.
        clock.get().findViewById(R.id.set).performClick();
        clock.pause().stop();
        Map<String, String> usage = hit("in_app_col");
        String[][] expected = { { "v1", "1" }, { "v2", "1" }, { "v3", "1" }, { "v4", "0" }, { "v5", "0" },
                { "v6", "1" }, { "v7", "0" }, { "v9", "2" }, { "v20", "3101" } };
        for (String[] pair : expected) {
            // The field name is the assertion message, so a failure says which v field differs.
            assertEquals(pair[0], pair[1], usage.get(pair[0]));
        }
        // v8 varies between runs, so only its sign is checked.
        assertTrue(Long.parseLong(usage.get("v8")) >= 0);
    }

    @Test
    public void statUrlFollowsHitTypeAndLanguage() {
        // Host and path follow the hit type and language: cku_stat switches en to cn, and
        // not_ads_stat uses another host. weixin_share goes to cnsns even for English. AUTO gives
        // the English host, and a null type gives null.
        assertEquals("http://en.alpha.example/cku22/home", DispatchThread.getUrlForHitType("cku_stat", Language.ENGLISH));
        assertEquals("http://cn.alpha.example/cku22/home", DispatchThread.getUrlForHitType("cku_stat", Language.CHINESE));
        assertEquals("http://cn.beta.example/cnmsg20/inform",
                DispatchThread.getUrlForHitType("not_ads_stat", Language.CHINESE));
        assertEquals("http://cnsns.gamma.example/sns21/wx", DispatchThread.getUrlForHitType("weixin_share", Language.ENGLISH));
        assertEquals("http://enfail.gamma.example/enlog20/home/fail", DispatchThread.getUrlForHitType("fail", Language.AUTO));
        assertEquals("http://cnevent.gamma.example/cnlog20/home/app", DispatchThread.getUrlForHitType("app", Language.CHINESE));
        assertNull(DispatchThread.getUrlForHitType(null, Language.ENGLISH));
    }
}
