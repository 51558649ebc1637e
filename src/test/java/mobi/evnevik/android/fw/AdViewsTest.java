/*
 * After unlockDevice and a launch, the first test waits until CkuManager has exit items and then
 * drives the open view, the gift button and the exit grid. After each step it checks the
 * statistics request the services recorded and the ad ids that request carried. The second test
 * changes the served data before launch. It installs one package, puts "zz" first in the gift
 * order, sets the open view's "sh" to "0" and deletes a2's stored image, then reads CkuManager's
 * lists.
 */
package mobi.evnevik.android.fw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import mobi.evnevik.android.crystaltimer.AppTest;
import mobi.evnevik.android.crystaltimer.CrystalTimerActivity;
import mobi.evnevik.android.crystaltimer.R;
import mobi.evnevik.android.fw.cku.CkuManager;
import mobi.evnevik.android.fw.resource.HitUtils;
import mobi.evnevik.android.fw.stat.CommonUtils;

/** S4: after a CKU reply, the synced ads on storage feed the gift button, the OPEN view and the exit grid. */
@RunWith(RobolectricTestRunner.class)
public class AdViewsTest extends AppTest {

    /**
     * Unlike a plain child search, this returns only a GIFTView whose shows() is true, so null
     * means no ad view is visible.
     */
    private static GIFTView shownView(CrystalTimerActivity clock) {
        ViewGroup content = (ViewGroup) clock.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof GIFTView && ((GIFTView) content.getChildAt(i)).shows()) {
                return (GIFTView) content.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void giftButtonOpenViewAndExitGridShowTheSyncedAds() throws Exception {
        unlockDevice();
        final CrystalTimerActivity clock = launchToClock().get();
        // The lists fill on a background thread; idling the looper afterwards runs the UI work
        // they posted.
        waitUntil(() -> CkuManager.getInstance().hasExitItems());
        shadowOf(Looper.getMainLooper()).idle();

        GIFTView open = shownView(clock);
        // The open view holds one frame. Its child 3 closes it, and the close is reported with
        // req_type "3" and adids "a2".
        assertEquals(1, open.frames.size());
        hit("open_stat", "req_type", "2");
        open.getChildAt(3).performClick();
        assertEquals("a2", hit("open_stat", "req_type", "3").get("adids"));

        assertEquals(View.VISIBLE, clock.findViewById(R.id.ad).getVisibility());
        hit("gift_stat", "req_type", "1");
        clock.findViewById(R.id.ad).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GIFTView gift = shownView(clock);
        // The gift view holds two frames; pressing child 2 and then back closes it, and both ids
        // are reported together as "a1,a2".
        assertEquals(2, gift.frames.size());
        hit("gift_stat", "req_type", "2");
        gift.getChildAt(2).performClick();
        clock.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(shownView(clock));
        assertEquals("a1,a2", hit("gift_stat", "req_type", "3").get("adids"));

        clock.findViewById(R.id.ad).performClick();
        ((ViewGroup) gift.findViewById(1)).getChildAt(0).performClick();
        // Tapping child 0 of the view with id 1 inside the gift view closes it, opens a2's URL,
        // and reports req_type "4" with adid "a2".
        assertNull(shownView(clock));
        assertEquals(Uri.parse("https://moonweather.example/"), shadowOf(clock).getNextStartedActivity().getData());
        assertEquals("a2", hit("gift_stat", "req_type", "4").get("adid"));

        clock.findViewById(R.id.exit).performClick();
        Dialog exit = ShadowDialog.getLatestDialog();
        GridView grid = (GridView) exit.findViewById(R.id.dialog_ex_grid);
        // The exit grid offers both ads and reports them on showing; item position 1 is a2, whose
        // click opens its URL and reports req_type "4".
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("a1,a2", hit("exit_stat", "req_type", "3").get("adids"));
        grid.performItemClick(null, 1, 1);
        assertEquals(Uri.parse("https://moonweather.example/"), shadowOf(clock).getNextStartedActivity().getData());
        assertEquals("a2", hit("exit_stat", "req_type", "4").get("adid"));
    }

    @Test
    public void onlyAdsThatAreOnTheListNotInstalledAndOnStorageAreOffered() throws Exception {
        unlockDevice();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.starnotes";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        // "zz" names no ad on the list, so it must be skipped instead of offered.
        services.data.getJSONObject("d_ctrl").getJSONObject("gift").put("order",
                new org.json.JSONArray("[\"zz\",\"a1\",\"a2\"]"));
        services.data.getJSONObject("d_ctrl").getJSONObject("open").put("sh", "0");
        // A stored image is named by the md5 of its full URL inside HitUtils.imsDir, so deleting
        // this file removes a2's image.
        new File(HitUtils.imsDir, CommonUtils.md5(services.base() + "/files/a2_img.png")).delete();
        launchToClock();
        waitUntil(() -> CkuManager.getInstance().getGiftList() != null);

        // Of "zz", "a1" and "a2", only a2 stays in the gift list; with "sh" set to "0" the open
        // list is null, and the exit list is empty.
        List<?> gift = CkuManager.getInstance().getGiftList();
        assertEquals(1, gift.size());
        assertEquals("a2", ((mobi.evnevik.android.fw.resource.model.AdItem) gift.get(0)).getAdId());
        assertNull(CkuManager.getInstance().getOpenList());
        assertTrue(CkuManager.getInstance().getExitList().isEmpty());
    }
}
