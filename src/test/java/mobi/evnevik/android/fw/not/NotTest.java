/*
 * Checks what an unlock starts, with the local server in services supplying ad data and image
 * files. The ad list sync stores images by the md5 of their URLs and shares a signed backup with
 * other apps. The NOT2 notification ad has tap and dismiss reports of its own. Both flows leave a
 * daily state behind. Tests change the server's data or its cut set before unlockDevice, because
 * the unlock is what sends the requests. The last two tests call the prefs and the reply parsers
 * directly.
 */
package mobi.evnevik.android.fw.not;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.Map;

import mobi.evnevik.android.crystaltimer.AppTest;
import mobi.evnevik.android.crystaltimer.CrystalTimerActivity;
import mobi.evnevik.android.crystaltimer.HelpActivity;
import mobi.evnevik.android.crystaltimer.StartActivity;
import mobi.evnevik.android.fw.TCUManager;
import mobi.evnevik.android.fw.stat.CommonUtils;
import mobi.evnevik.android.fw.resource.HitUtils;
import mobi.evnevik.android.fw.resource.Language;
import mobi.evnevik.android.fw.resource.NotificationStateManager;
import mobi.evnevik.android.fw.resource.NotifyPrefs;
import mobi.evnevik.android.fw.resource.model.AdItem;

/** S6 and S7: what the device's unlock starts: the ad-data sync and the NOT2 notification ad. */
@RunWith(RobolectricTestRunner.class)
public class NotTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void unlockSyncsTheAdDataAndItsImages() throws Exception {
        services.cut.add("a1_img.png"); // its first try breaks off halfway; the next one fetches it whole
        unlockDevice();
        // State 8 is what a full sync is expected to leave for the day; the failed-image test
        // expects 9 instead.
        assertEquals(8, NotificationStateManager.getNotificationState(app));
        // Two ads come from the server's data; each one's icon and image must be on disk under
        // imsDir, named by the md5 of the URL the ad lists.
        List<?> ads = HitUtils.loadDataStore(app, true, Language.ENGLISH).getDetail().getList();
        assertEquals(2, ads.size());
        for (Object ad : ads) {
            assertTrue(new File(HitUtils.imsDir, CommonUtils.md5(((AdItem) ad).getIcon())).length() > 0);
            assertTrue(new File(HitUtils.imsDir, CommonUtils.md5(((AdItem) ad).getImg())).length() > 0);
        }
        // The image that broke off halfway must now be as long as the server's file, so the
        // half-written first try was not kept.
        assertEquals(new File("stubs/server/files/a1_img.png").length(),
                new File(HitUtils.imsDir, CommonUtils.md5(((AdItem) ads.get(0)).getImg())).length());
        // Only one not_ads request: the image retry does not fetch the ad list again.
        assertEquals(1, services.hits("not_ads").size());
        hit("not_ads_stat", "code", "1");

        File backup = new File(HitUtils.dbtDir, "datastore_e.dbt");
        Intent sync = null;
        // Keeps the last DBT sync broadcast; if none was sent, sync stays null and the assertion
        // below fails.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("mobi.evnevik.android.ACTION_DBT_SYNC".equals(sent.getAction())) {
                sync = sent;
            }
        }
        // The broadcast's signcode is the md5 of the backup file's contents.
        assertEquals(CommonUtils.fileMd5(backup.getAbsolutePath()), sync.getStringExtra("signcode"));

        // another app's announcement: restored only when the md5 matches
        File stored = app.getFileStreamPath("datastore_e.dbt");
        // Same action as the app's own broadcast but from another source; both sends copy this
        // intent and differ only in signcode.
        Intent other = new Intent("mobi.evnevik.android.ACTION_DBT_SYNC").putExtra("source", "com.other.app")
                .putExtra("_l", "en");
        stored.delete();
        // A signcode that does not match the backup's md5 must leave the deleted file absent.
        app.sendBroadcast(new Intent(other).putExtra("signcode", "0"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(stored.exists());
        // The matching md5 restores datastore_e.dbt into the app's files.
        app.sendBroadcast(new Intent(other).putExtra("signcode", sync.getStringExtra("signcode")));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(stored.exists());
        // without a backup, a restore keeps the stored data
        backup.delete();
        // With no backup, restoreDataStore returns false and does not remove the file already
        // stored.
        assertFalse(HitUtils.restoreDataStore(app, Language.ENGLISH));
        assertTrue(stored.exists());
    }

    @Test
    public void imagesThatFailThreeTimesAreReportedAndTheDataIsNotPromoted() throws Exception {
        // Points the second ad's image at a file the server lacks, so every fetch of it gets 404.
        services.data.getJSONArray("ads").getJSONObject(1).put("img", "missing.png");
        unlockDevice();
        // State 9 marks a sync whose images failed, against 8 for a full one.
        assertEquals(9, NotificationStateManager.getNotificationState(app));
        // The -2 report names the failing image URL and carries the HTTP status in msg; a code -3
        // report must follow it.
        Map<String, String> failed = hit("not_ads_stat", "code", "-2");
        assertTrue(failed.get("im_url").endsWith("/files/missing.png"));
        assertTrue(failed.get("msg").contains("404"));
        hit("not_ads_stat", "code", "-3");
        // The new list is not stored: the store stays empty rather than holding ads without their
        // images.
        assertEquals(0, HitUtils.loadDataStore(app, true, Language.ENGLISH).getDetail().getList().size());
    }

    @Test
    public void notificationAdIsPostedAndATapOpensTheAppWithItsRequest() throws Exception {
        unlockDevice();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted after the NOT2 reply arrives, off the test thread, so it is
        // polled.
        waitUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Moon Weather", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Clear skies tonight", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The shown report has req_type 2 for ad a2; its rid_n is kept to match the app's later
        // request.
        Map<String, String> shown = hit("not2_ads_stat");
        assertEquals("2", shown.get("req_type"));
        assertEquals("a2", shown.get("adid"));
        String rid = services.hits("not2_ads_stat").get(0).get("rid_n");

        // Tapping sends a second not2_ads_stat with u_stat 1 and starts the app with from set to
        // not_de.
        notification.contentIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        waitUntil(() -> services.hits("not2_ads_stat").size() == 2);
        assertEquals("1", services.hits("not2_ads_stat").get(1).get("u_stat"));
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("not_de", launch.getStringExtra("from"));
        // Walks from StartActivity through HelpActivity's start button to the clock, whose cku
        // request must carry req_type -2 and the notification's rid_n as rid_n2, linking the two
        // requests.
        HelpActivity help = follow(start(launch, StartActivity.class).get(), HelpActivity.class);
        help.findViewById(mobi.evnevik.android.crystaltimer.R.id.start).performClick();
        follow(help, CrystalTimerActivity.class);
        Map<String, String> cku = hit("cku");
        assertEquals("-2", cku.get("req_type"));
        assertEquals(rid, cku.get("rid_n2"));
    }

    @Test
    public void dismissedNotificationIsReported() throws Exception {
        unlockDevice();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        // Swiping the notification away fires deleteIntent: it is reported as req_type 3 with
        // u_stat -1, and no activity is started.
        shadowOf(manager).getAllNotifications().get(0).deleteIntent.send();
        assertEquals("3", hit("not2_ads_stat", "u_stat", "-1").get("req_type"));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void statesCountOnlyForTheDayTheyWereWritten() {
        TCUManager.getInstance().setContext(app);
        // Both managers keep a state for today; rewriting the two date keys to a past day makes
        // both reads return -1, so a state from another day never counts.
        NotifyPrefs.setNotifyState(app, 3);
        NotificationStateManager.setNotificationState(app, 7);
        assertEquals(3, NotifyPrefs.getNotifyState(app));
        assertEquals(7, NotificationStateManager.getNotificationState(app));
        prefs().edit().putString("not2_dt", "2000-01-01").putString("not_dt", "2000-01-01").commit();
        assertEquals(-1, NotifyPrefs.getNotifyState(app));
        assertEquals(-1, NotificationStateManager.getNotificationState(app));
    }

    @Test
    public void malformedRepliesAreRejectedNamingThePart() throws Exception {
        // A valid base for the cases below; each case drops or breaks one part and expects a
        // message naming it: base, r_stat, u_detail, num 1 with an empty list, an empty pkg.
        String base = "\"base\":{\"r_id\":\"r\",\"r_stat\":\"1\",\"ad_req_dt\":\"d\"}";
        String[][] cases = {
                { "{}", "Attr base not exist!" },
                { "{\"base\":{\"r_id\":\"r\",\"ad_req_dt\":\"d\"}}", "Attr base error(No value for r_stat)" },
                { "{" + base + "}", "Attr u_detail not exist!" },
                { "{" + base + ",\"u_detail\":{\"version\":\"1\",\"num\":1,\"list\":[]}}",
                        "Attr u_detail error(attr num != list.size)" },
                { "{" + base + ",\"u_detail\":{\"version\":\"1\",\"num\":1,\"list\":[{\"adid\":\"a\",\"appname\":\"n\","
                        + "\"size\":\"1\",\"slogan\":\"s\",\"intro\":\"i\",\"pkg\":\"\",\"icon\":\"c\",\"img\":\"m\","
                        + "\"url\":\"u\",\"openmode\":\"1\"}]}}", "Attr u_detail error(attr pkg empty)" } };
        assertRejected(NotDetailResponse::parse, cases);
        // r_stat 0 is accepted without u_detail and gives a null detail.
        assertEquals(null, NotDetailResponse.parse("{\"base\":{\"r_id\":\"r\",\"r_stat\":\"0\",\"ad_req_dt\":\"d\"}}")
                .getDetail());
        // A NOT2 data object without slogan is rejected.
        assertRejected(NotResponse::parse, new String[][] { {
                "{" + base + ",\"not2\":{\"stat\":\"1\",\"data\":{\"adid\":\"a\",\"title\":\"t\"}}}",
                "Attr not2 error(No value for slogan)" } });
    }
}
