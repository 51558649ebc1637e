/*
 * Covers the CKU request the clock sends on launch and the reply that follows. The reply's "stat"
 * decides between a toast and an AlertDialog, the dialog's buttons report u_stat, and "3" finishes
 * the host after the answer. It also calls IntentHelper.handleAction directly for each open mode,
 * delivers a reply for an earlier request id, and checks the exact error messages
 * CkuResponse.parse gives for bad JSON.
 */
package mobi.evnevik.android.fw.cku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import mobi.evnevik.android.crystaltimer.AppTest;
import mobi.evnevik.android.crystaltimer.CrystalTimerActivity;
import mobi.evnevik.android.fw.download.notify.AdCategory;
import mobi.evnevik.android.fw.resource.IntentHelper;
import mobi.evnevik.android.fw.resource.Language;
import mobi.evnevik.android.fw.resource.model.StatusResponse;

/** S3: the clock's CKU request, its toast or dialog, the ad's action and the reports. */
@RunWith(RobolectricTestRunner.class)
public class CkuPromptTest extends AppTest {

    /**
     * The dialog appears only after the reply, so the test polls until the latest dialog is an
     * AlertDialog; a dialog of any other type does not count.
     */
    private AlertDialog prompt() throws Exception {
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void replyWithAnAdShowsTheDialogWhosePositiveButtonRunsTheAction() throws Exception {
        CrystalTimerActivity clock = launchToClock().get();
        // The launch's request carries req_type "1", and showing the dialog reports req_type "2"
        // with adid "a1".
        assertEquals("1", hit("cku").get("req_type"));
        AlertDialog dialog = prompt();
        assertEquals("Try Star Notes today", ((TextView) dialog.findViewById(android.R.id.message)).getText());
        assertEquals("a1", hit("cku_stat", "req_type", "2").get("adid"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast is posted, so the main looper is idled before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Star Notes start downloading...\nRemind you when it complete.",
                ShadowToast.getTextOfLatestToast());
        Map<String, String> answer = hit("cku_stat", "req_type", "3");
        // The positive button reports u_stat "1"; the negative one reports "-1", as the stat "3"
        // test shows.
        assertEquals("1", answer.get("u_stat"));
        assertEquals("a1", answer.get("adid"));
        assertFalse(clock.isFinishing());
    }

    @Test
    public void upToDateReplyShowsTheToast() throws Exception {
        // With stat "0" the reply means up to date: a toast appears instead of a dialog, and the
        // showing is still reported as req_type "2".
        services.data.getJSONObject("cku").put("stat", "0");
        launchToClock();
        hit("cku_stat", "req_type", "2");
        waitUntil(() -> "Current version is up to date.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void statThreeClosesTheHostAfterTheAnswer() throws Exception {
        // With stat "3" the host finishes after any answer, even the negative button.
        services.data.getJSONObject("cku").put("stat", "3");
        CrystalTimerActivity clock = launchToClock().get();
        prompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("-1", hit("cku_stat", "req_type", "3").get("u_stat"));
        assertTrue(clock.isFinishing());
    }

    @Test
    public void actionFollowsTheOpenMode() throws Exception {
        CrystalTimerActivity clock = launchToClock().get();
        // Clears the launches recorded during startup, so each later read sees only what
        // handleAction started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Mode "2" opens the given URL directly as the intent's data.
        IntentHelper.handleAction("2", clock, AdCategory.GIFT, "Moon", "pkg", "a2", "https://moon.example/", "", Language.ENGLISH);
        assertEquals(Uri.parse("https://moon.example/"), shadowOf(clock).getNextStartedActivity().getData());

        // Mode "3" starts nothing until a package named "com.android.vending" is installed, and
        // then addresses its intent to that package.
        IntentHelper.handleAction("3", clock, AdCategory.GIFT, "Moon", "pkg", "a2", "market://details?id=pkg", "", Language.ENGLISH);
        assertEquals(null, shadowOf(clock).getNextStartedActivity());
        shadowOf(clock.getPackageManager()).installPackage(packageInfo("com.android.vending"));
        IntentHelper.handleAction("3", clock, AdCategory.GIFT, "Moon", "pkg", "a2", "market://details?id=pkg", "", Language.ENGLISH);
        assertEquals("com.android.vending", shadowOf(clock).getNextStartedActivity().getPackage());

        // Mode "5" starts nothing for GIFT; for CKU it starts an activity that carries the link in
        // "customAppUri".
        IntentHelper.handleAction("5", clock, AdCategory.GIFT, "Moon", "pkg", "a2", "p1", "", Language.ENGLISH);
        assertEquals(null, shadowOf(clock).getNextStartedActivity());
        IntentHelper.handleAction("5", clock, AdCategory.CKU, "Moon", "pkg", "a2", "p1", "", Language.ENGLISH);
        Intent plus = shadowOf(clock).getNextStartedActivity();
        assertEquals("p1", plus.getStringExtra("customAppUri"));

        // Mode "4" addresses its intent to "com.tencent.mm" and reports an "in_tcu_col" request.
        IntentHelper.handleAction("4", clock, AdCategory.CKU, "Moon", "pkg", "a2", "weixin://dl/moments", "", Language.ENGLISH);
        assertEquals("com.tencent.mm", shadowOf(clock).getNextStartedActivity().getPackage());
        hit("in_tcu_col");
    }

    /**
     * Only packageName is set, which is enough for the shadow package manager to list the package
     * as installed.
     */
    private static android.content.pm.PackageInfo packageInfo(String name) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = name;
        return info;
    }

    @Test
    public void answerToAnEarlierRequestIsDropped() throws Exception {
        launchToClock();
        hit("cku_stat", "req_type", "2");
        String closed = "{\"sh\":\"0\",\"order\":[]}";
        // Builds a reply whose r_id is "old" and feeds it to onTaskFinished as if a background
        // parse had just finished.
        CkuResponse earlier = CkuResponse.parse("{\"base\":{\"r_id\":\"old\",\"ad_req_dt\":\"d\"},\"cku\":{\"stat\":\"0\"},"
                + "\"d_ctrl\":{\"gift\":" + closed + ",\"open\":" + closed + ",\"exit\":" + closed + "}}");
        CkuManager.getInstance().onTaskFinished(earlier, "cku_parse", 42);
        // The stored base info keeps the live request's r_id "cku-en_US-1", showing that the reply
        // for the earlier request was dropped.
        assertEquals("cku-en_US-1", CkuManager.getInstance().getBaseInfo().getRId());
        assertTrue(CkuManager.getInstance().getGiftList().isEmpty());
    }

    @Test
    public void malformedRepliesAreRejectedNamingThePart() throws Exception {
        String base = "\"base\":{\"r_id\":\"r\",\"ad_req_dt\":\"d\"}";
        String cku = "\"cku\":{\"stat\":\"0\"}";
        String order = "{\"sh\":\"1\",\"order\":[]}";
        // Each case pairs a body with the exact message; an inner error is wrapped in its parent's
        // name, for example a missing exit inside d_ctrl gives "Attr d_ctrl error(Attr exit not
        // exist!)".
        String[][] cases = {
                { "{", "Whole structure format error!" },
                { "{" + cku + ",\"d_ctrl\":{}}", "Attr base not exist!" },
                { "{" + base + ",\"d_ctrl\":{}}", "Attr cku not exist!" },
                { "{" + base + "," + cku + "}", "Attr d_ctrl not exist!" },
                { "{" + base + ",\"cku\":{\"stat\":\"1\"},\"d_ctrl\":{}}", "Attr cku error(Attr data not exist!)" },
                { "{" + base + ",\"cku\":{\"stat\":\"1\",\"data\":{\"adid\":\"a\"}},\"d_ctrl\":{}}",
                        "Attr cku error(Attr data error(No value for appname))" },
                { "{" + base + "," + cku + ",\"d_ctrl\":{\"gift\":" + order + ",\"open\":" + order + "}}",
                        "Attr d_ctrl error(Attr exit not exist!)" },
                { "{" + base + "," + cku + ",\"d_ctrl\":{\"gift\":{\"sh\":\"1\"},\"open\":" + order + ",\"exit\":" + order
                        + "}}", "Attr d_ctrl error(Attr gift error(No value for order))" } };
        assertRejected(CkuResponse::parse, cases);
        // A complete reply with stat "0" needs no data, so getCku().getData() is null.
        CkuResponse ok = CkuResponse.parse("{" + base + "," + cku + ",\"d_ctrl\":{\"gift\":" + order + ",\"open\":"
                + order + ",\"exit\":" + order + "}}");
        assertEquals("r", ok.getBaseInfo().getRId());
        StatusResponse none = ok.getCku();
        assertEquals(null, none.getData());
    }
}
