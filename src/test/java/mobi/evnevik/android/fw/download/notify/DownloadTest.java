/*
 * Drives the ad download flow end to end against the local server in services. A helper opens the
 * clock, clears earlier activity starts and starts a Star Notes download. Each test then watches
 * the one posted notification, the activities it starts and the cku_stat reports. The application
 * and notification shadows are shared by every test, and text() always reads the first
 * notification, so callers make sure one is posted before calling it. The last two tests build the
 * notification text and the reports directly, without a download.
 */
package mobi.evnevik.android.fw.download.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import mobi.evnevik.android.crystaltimer.AppTest;
import mobi.evnevik.android.crystaltimer.CrystalTimerActivity;
import mobi.evnevik.android.fw.QueryDlg;
import mobi.evnevik.android.fw.resource.IntentHelper;
import mobi.evnevik.android.fw.resource.Language;

/** S5: an ad's download with its notification: progress, cancel query, retry and install. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * Robolectric's record of what NotificationManager posted; getAllNotifications lists only
     * those still shown, which is how the cancel test sees a notification go away.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Returns the clock after a download of file from the server's /files/ route has started for
     * ad a1 in the CKU category, with English text; a1.apk is served whole, while gone.apk fails.
     */
    private CrystalTimerActivity downloadStarNotes(String file) throws Exception {
        CrystalTimerActivity clock = launchToClock().get();
        // The clock's own cku request must be seen before the download starts.
        hit("cku");
        // Drains every activity start so far, so the later peeks and gets see only what the
        // download starts.
        while (shadowApp.getNextStartedActivity() != null) {
            // what the launch started
        }
        // The package name given here is the one the install test later announces as added, and a1
        // is the ad id the reports must carry.
        IntentHelper.handleAction("1", clock, AdCategory.CKU, "Star Notes", "com.example.starnotes", "a1",
                services.base() + "/files/" + file, " start downloading...", Language.ENGLISH);
        return clock;
    }

    private String text() {
        // Throws IndexOutOfBoundsException while nothing is posted, which is why the retry test
        // checks isEmpty first.
        Notification notification = notifications.getAllNotifications().get(0);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void downloadCompletesInstallsAndReportsTheInstalledPackage() throws Exception {
        downloadStarNotes("a1.apk");
        // Completion starts the installer; waiting with peek leaves the intent queued for the get
        // on the next line.
        waitUntil(() -> shadowApp.peekNextStartedActivity() != null);
        Intent install = shadowApp.getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The downloaded file must be whole: 30000 bytes are expected, so a half-written file
        // fails here.
        assertEquals(30000, new File(install.getData().getPath()).length());
        assertEquals("Star Notes complete. Tap to install.", text());
        assertEquals("a1", hit("cku_stat", "d_complete", "1").get("adid"));

        // An unrelated package is announced first; the count below proves it adds no req_type 5
        // report and only the Star Notes install does.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.starnotes")));
        // Broadcast receivers run on the main looper, so it is idled before looking for the
        // report.
        shadowOf(Looper.getMainLooper()).idle();
        hit("cku_stat", "req_type", "5");
        // Exactly one: a second report for the same install, or one for com.example.other, would
        // make this 2.
        assertEquals(1, services.hits("cku_stat").stream().filter(h -> "5".equals(h.get("req_type"))).count());
    }

    @Test
    public void tapDuringTheDownloadAsksToCancel_resumeKeepsIt_cancelStopsIt() throws Exception {
        // The server sends the first half of the file, then waits on this latch for up to 10
        // seconds, keeping the download running while the notification is tapped.
        services.hold = new CountDownLatch(1);
        downloadStarNotes("a1.apk");
        waitUntil(() -> !notifications.getAllNotifications().isEmpty());
        // The notification's content intent carries the task id as its request code, and the
        // cancel broadcasts below address the task by it.
        int taskId = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getRequestCode();

        // A cancel request for another task id must be ignored: no dialog is started.
        app.sendBroadcast(new Intent("mobi.evnevik.android.fw.DOWNLOAD_CANCEL_REQ").putExtra("dn_task_id", taskId + 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowApp.peekNextStartedActivity());
        app.sendBroadcast(new Intent("mobi.evnevik.android.fw.DOWNLOAD_CANCEL_REQ").putExtra("dn_task_id", taskId));
        shadowOf(Looper.getMainLooper()).idle();
        // The matching id opens the QueryDlg; button 6 dismisses it, the download goes on and its
        // notification stays.
        QueryDlg query = start(shadowApp.getNextStartedActivity(), QueryDlg.class).get();
        query.findViewById(6).performClick();
        assertTrue(query.isFinishing());
        assertEquals(1, notifications.getAllNotifications().size());

        // Reopened from a copy of the same intent, button 5 cancels: the notification goes at
        // once, before the server releases the rest of the file.
        query = start(new Intent(query.getIntent()), QueryDlg.class).get();
        query.findViewById(5).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(query.isFinishing());
        assertTrue(notifications.getAllNotifications().isEmpty());
        // Releasing the latch lets the cancelled worker thread end; the notification must still be
        // absent afterwards, so finishing the transfer does not post it again.
        services.hold.countDown();
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "TCDNWorker".equals(t.getName())));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifications.getAllNotifications().isEmpty());
        // The cancel is reported as d_complete -1, and it must be the latest cku_stat report.
        hit("cku_stat", "d_complete", "-1");
        List<Map<String, String>> reports = services.hits("cku_stat");
        assertEquals("-1", reports.get(reports.size() - 1).get("d_complete"));
    }

    @Test
    public void failedDownloadOffersRetry() throws Exception {
        // The server answers gone.apk with 404, so the download fails.
        downloadStarNotes("gone.apk");
        // Polls until the failure text replaces any progress text; the isEmpty check keeps text()
        // from indexing an empty list.
        waitUntil(() -> !notifications.getAllNotifications().isEmpty() && text().endsWith("Tap to retry."));
        assertEquals("Star Notes failed. Tap to retry.", text());
        hit("cku_stat", "d_complete", "0");

        // Tapping the failed notification retries the same URL, which fails again, so a second
        // d_complete 0 report arrives.
        notifications.getAllNotifications().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> services.hits("cku_stat").stream().filter(h -> "0".equals(h.get("d_complete"))).count() == 2);
    }

    @Test
    public void notificationTextFollowsProgressAndLanguage() {
        // The URL is never fetched, since only the text is built; Chinese wording gets the
        // percentage appended, so progress 42 shows as 42%.
        DownloadNotification chinese = new DownloadNotification(app, "http://unused", AdCategory.GIFT, Language.CHINESE);
        chinese.setInfo("星", "pkg", "a1");
        chinese.updateNotification(42);
        assertEquals("星正在下载，42%", text());
        // AUTO is expected to resolve to the English texts under the test's default locale.
        NotificationText english = NotificationText.forLanguage(Language.AUTO);
        assertEquals("Tap to view details.", english.detailsText);
    }

    @Test
    public void reportsNameTheCategoryAndCompletion() throws Exception {
        mobi.evnevik.android.fw.TCUManager.getInstance().setContext(app);
        mobi.evnevik.android.fw.resource.ProfileInfo profile = mobi.evnevik.android.fw.resource.ProfileInfo.fromProfiles();
        // The fourth argument is not the reported req_type: GIFT with 3 and CKU with 5 both report
        // 5, EXIT with 4 reports 6. The third argument 0 shows up as d_complete 0.
        DownloadReporter.getInstance().reportDownloadEvent(AdCategory.GIFT, "a1", 0, 3, Language.ENGLISH, profile);
        DownloadReporter.getInstance().reportDownloadEvent(AdCategory.EXIT, "a2", 100, 4, Language.CHINESE, profile);
        DownloadReporter.getInstance().reportDownloadEvent(AdCategory.CKU, "a1", 100, 5, Language.ENGLISH, profile);
        Map<String, String> gift = hit("gift_stat");
        assertEquals("5", gift.get("req_type"));
        assertEquals("0", gift.get("d_complete"));
        assertEquals("6", hit("exit_stat").get("req_type"));
        // Chinese reports carry _l cn.
        assertEquals("cn", hit("exit_stat").get("_l"));
        assertEquals("5", hit("cku_stat").get("req_type"));
    }
}
