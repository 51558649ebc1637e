package mobi.evnevik.android.crystaltimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app in its host, Robolectric, as Android does from the launcher intent,
 * through the splash and the first-use help (tap "start") to the clock, with the ad services'
 * stand-in answering. Writes a PNG of each screen it reaches to target/screens/. Not a test:
 * run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        StartActivity start = start(launch, StartActivity.class).get();
        png(start.getWindow().getDecorView(), "1-start");
        HelpActivity help = follow(start, HelpActivity.class);
        png(help.getWindow().getDecorView(), "2-help");
        help.findViewById(R.id.start).performClick();
        final CrystalTimerActivity clock = follow(help, CrystalTimerActivity.class);
        waitUntil(() -> !services.hits("cku").isEmpty());
        png(clock.getWindow().getDecorView(), "3-clock");
        Dialog prompt = ShadowDialog.getLatestDialog();
        if (prompt != null && prompt.isShowing()) {
            png(prompt.getWindow().getDecorView(), "4-prompt");
            prompt.dismiss();
        }
        clock.findViewById(R.id.exit).performClick();
        png(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "5-exit-dialog");
        ShadowDialog.getLatestDialog().dismiss();
        clock.findViewById(R.id.set).performClick();
        Activity settings = follow(clock, SettingsActivity.class);
        png(settings.getWindow().getDecorView(), "6-settings");
        Activity about = Robolectric.buildActivity(About.class).setup().get();
        png(about.getWindow().getDecorView(), "7-about");
        System.out.println("screens written to target/screens/");
    }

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
