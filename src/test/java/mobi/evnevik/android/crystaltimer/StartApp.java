/*
 * Runs once through the app's screens with native graphics and a fixed 360x640 dp hdpi screen, so
 * each PNG holds real pixels. It clicks where a user would and waits where the screens arrive
 * later. It then counts the services' recorded requests of each type into report.txt. The steps
 * must run in this order, because each one acts on the screen or dialog that the previous step
 * left open.
 */
package mobi.evnevik.android.crystaltimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import mobi.evnevik.android.fw.GIFTView;

/**
 * The start: runs the app in its host, Robolectric, as Android does from the launcher intent,
 * through the splash and the first-use help (tap "start") to the clock, with the ad services'
 * stand-in answering; the device was unlocked before, so the SDK has synced its ad data. Writes a
 * PNG of each screen it reaches, and what the stand-in received, to target/screens/. Not a test:
 * run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        // the device was unlocked before: the SDK's EventReceiver has synced the ad data
        unlockDevice();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        StartActivity start = start(launch, StartActivity.class).get();
        png(start.getWindow().getDecorView(), "1-start");
        HelpActivity help = follow(start, HelpActivity.class);
        png(help.getWindow().getDecorView(), "2-help");
        help.findViewById(R.id.start).performClick();
        final CrystalTimerActivity clock = follow(help, CrystalTimerActivity.class);
        // The open view and its dialog arrive after the reply, so both are polled for before the
        // screenshot.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && openView(clock) != null);
        png(clock.getWindow().getDecorView(), "3-open-ad");
        openView(clock).getChildAt(3).performClick(); // its close button
        // The latest dialog after the close is the one saved as the CKU prompt.
        Dialog prompt = ShadowDialog.getLatestDialog();
        png(prompt.getWindow().getDecorView(), "4-cku-prompt");
        prompt.dismiss();
        png(clock.getWindow().getDecorView(), "5-clock");
        clock.findViewById(R.id.ad).performClick();
        png(clock.getWindow().getDecorView(), "6-gift");
        // Passes a null KeyEvent, so the clock's back handling must not read the event; here it
        // closes the gift view before the exit dialog is opened.
        clock.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        clock.findViewById(R.id.exit).performClick();
        png(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "7-exit-dialog");
        ShadowDialog.getLatestDialog().dismiss();
        clock.findViewById(R.id.set).performClick();
        Activity settings = follow(clock, SettingsActivity.class);
        png(settings.getWindow().getDecorView(), "8-settings");
        ((SettingsActivity) settings).onPreferenceTreeClick(((SettingsActivity) settings).getPreferenceScreen(),
                ((SettingsActivity) settings).getPreferenceScreen().findPreference("about"));
        png(follow(settings, About.class).getWindow().getDecorView(), "9-about");
        // The one-second pause lets pending background requests reach the services before they are
        // counted.
        Thread.sleep(1000);
        StringBuilder report = new StringBuilder("What the ad services' stand-in received:\n");
        for (String type : new String[] { "app", "event", "cku", "cku_stat", "not_ads", "not_ads_stat", "not2_ads",
                "not2_ads_stat", "gift_stat", "open_stat", "exit_stat" }) {
            // Writes one line per type, for example "2 x open_stat", counting the requests
            // recorded for that type.
            report.append(services.hits(type).size()).append(" x ").append(type).append('\n');
        }
        // target/screens already exists because png called mkdirs; Files.write would fail without
        // it.
        Files.write(Paths.get("target", "screens", "report.txt"), report.toString().getBytes("UTF-8"));
    }

    /**
     * Returns the first GIFTView child of the content frame, visible or not, or null if there is
     * none.
     */
    private static GIFTView openView(CrystalTimerActivity clock) {
        ViewGroup content = (ViewGroup) clock.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof GIFTView) {
                return (GIFTView) content.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Idles the main looper first so that layout and posted work finish; root must already have a
     * nonzero size, because createBitmap rejects zero width or height.
     */
    static void png(View root, String name) throws Exception {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
