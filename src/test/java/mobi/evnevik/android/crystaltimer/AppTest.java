/*
 * Shared JUnit base for the Robolectric app tests. Before each test it resets the process-wide
 * singletons by reflection, mounts one fixed external storage directory, starts a new AdServices
 * and publishes its base in a system property. After each test it stops the services and restores
 * the default time zone. Subclasses launch activities through start, follow and launchToClock,
 * drive the main looper with waitUntil, and read what AdServices recorded through hit.
 */
package mobi.evnevik.android.crystaltimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import mobi.evnevik.android.fw.resource.NotificationStateManager;
import standin.AdServices;

/**
 * Base of the tests: the ad services' stand-in on 127.0.0.1 for each test, the SDK pointed at it,
 * external storage mounted (target/sdcard), and the process-wide singletons of the app and the SDK
 * cleared, as a new process would have them.
 */
public abstract class AppTest {
    /**
     * Each row is a class name and one of its static fields, and newProcess sets every one to
     * null. A renamed class or a missing field makes Class.forName or getDeclaredField throw,
     * which fails every test.
     */
    private static final String[][] SINGLETONS = {
            { "mobi.evnevik.android.fw.TCUManager", "instance" },
            { "mobi.evnevik.android.fw.stat.StatManager", "instance" },
            { "mobi.evnevik.android.fw.stat.DispatchThread", "instance" },
            { "mobi.evnevik.android.fw.cku.CkuManager", "instance" },
            { "mobi.evnevik.android.fw.cku.CkuWorkerThread", "instance" },
            { "mobi.evnevik.android.fw.not.NotAdsManager", "instance" },
            { "mobi.evnevik.android.fw.not.AdTaskThread", "instance" },
            { "mobi.evnevik.android.fw.not.NotifyReceiver", "instance" },
            { "mobi.evnevik.android.fw.download.DownloadManager", "instance" },
            { "mobi.evnevik.android.fw.download.DownloadThread", "instance" },
            { "mobi.evnevik.android.fw.NOTSyncReceiver", "instance" },
            { "mobi.evnevik.android.fw.resource.NotificationStateManager", "instance" },
            { "mobi.evnevik.android.crystaltimer.util.ScreenMonitor", "mInstance" } };

    protected AdServices services;

    @Before
    public void startServices() throws Exception {
        newProcess();
        // one device: the same external storage for every test, as the SDK keeps its paths
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "sdcard").toAbsolutePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test gets its own AdServices, so hits recorded by one test never appear in the
        // next; stopServices stops it.
        services = new AdServices();
        // Set after newProcess, so the property is in place before the test creates any object
        // that reads it.
        System.setProperty("evnevik.server", services.base());
    }

    /** Clears what a new process of the app would not have: the singletons and their state. */
    protected static void newProcess() throws Exception {
        // a lock an earlier process held on the shared storage
        NotificationStateManager.getInstance().releaseLock();
        for (String[] singleton : SINGLETONS) {
            // setAccessible allows writing a private field, and a null target is how Field.set
            // addresses a static field.
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** A map of the given keys and values. */
    protected static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<String, String>();
        // Keys and values alternate: e.g. map("a","1","b","2") gives {a=1, b=2}. An odd count
        // throws ArrayIndexOutOfBoundsException at the last key, and a repeated key keeps its last
        // value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The device's unlock: the SDK's EventReceiver syncs the ad data (S6) and asks for NOT2 (S7). */
    protected static void unlockDevice() throws Exception {
        // USER_PRESENT is the broadcast Android sends when the device is unlocked; waitUntil fails
        // the test if neither outcome arrives within ten seconds.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // 9: the images failed; 8: they are on storage, and the sync is announced once the data is promoted
        waitUntil(() -> NotificationStateManager.getNotificationState(RuntimeEnvironment.getApplication()) == 9
                || shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                        .anyMatch(sent -> "mobi.evnevik.android.ACTION_DBT_SYNC".equals(sent.getAction())));
    }

    @After
    public void stopServices() {
        services.stop();
        // ClockTest's wallClock replaces the default zone; null restores the zone the JVM started
        // with.
        TimeZone.setDefault(null); // a test may have moved the wall clock
    }

    /** Starts the activity that the given one started last, as Android would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // getNextStartedActivity consumes the most recent intent the activity started, and start
        // then checks that it targets the expected class.
        return start(shadowOf(from).getNextStartedActivity(), expected).get();
    }

    protected static <T extends Activity> ActivityController<T> start(Intent intent, Class<T> expected) {
        // A wrong target fails with both class names before anything is built. setup() then runs
        // create, start, postCreate and resume, and makes the activity visible.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** Launches the app from its launcher intent and follows it to the clock. */
    protected static ActivityController<CrystalTimerActivity> launchToClock() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // StartActivity must open HelpActivity. The help screen may already be finishing, in which
        // case no click is needed.
        HelpActivity help = follow(start(launch, StartActivity.class).get(), HelpActivity.class);
        if (!help.isFinishing()) {
            help.findViewById(R.id.start).performClick();
        }
        // Either way, the help screen must have started the clock activity.
        return start(shadowOf(help).getNextStartedActivity(), CrystalTimerActivity.class);
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper and waits, up to ten seconds, until the condition holds. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // 200 rounds with a 50 ms sleep give the ten seconds. Each round idles the looper first,
        // so posted work and broadcasts run before the check.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not met in time");
    }

    /** Waits until the stand-in has recorded a hit of the type, and returns the latest. */
    protected Map<String, String> hit(final String hitType) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !services.hits(hitType).isEmpty();
            }
        });
        List<Map<String, String>> hits = services.hits(hitType);
        // The latest hit is returned, so a test that caused several hits of one type sees the last
        // one.
        return hits.get(hits.size() - 1);
    }

    /** Waits until the stand-in has recorded a hit of the type whose field has the value, and returns it. */
    protected Map<String, String> hit(final String hitType, final String field, final String value) throws Exception {
        // value must not be null, since find calls value.equals. The second find returns the first
        // matching hit in recorded order, the same one the wait saw.
        waitUntil(() -> find(hitType, field, value) != null);
        return find(hitType, field, value);
    }

    private Map<String, String> find(String hitType, String field, String value) {
        for (Map<String, String> hit : services.hits(hitType)) {
            if (value.equals(hit.get(field))) {
                return hit;
            }
        }
        return null;
    }

    /** A parser of a server reply. */
    protected interface Parser {
        void parse(String reply) throws Exception;
    }

    /** Each case is a reply and the message that the parser must reject it with. */
    protected static void assertRejected(Parser parser, String[][] cases) {
        for (String[] c : cases) {
            try {
                parser.parse(c[0]);
                // AssertionError is not an Exception, so the catch lets it through and the test
                // fails, naming the reply that parsed.
                throw new AssertionError("parsed: " + c[0]);
            } catch (Exception e) {
                // The message must match exactly; a parser that throws with a null message fails
                // unless the case expects null.
                assertEquals(c[1], e.getMessage());
            }
        }
    }

    /** A finger's down-move-up at the given raw points. */
    protected static void drag(View.OnTouchListener listener, View view, float x0, float y0, float x1, float y1) {
        long t = android.os.SystemClock.uptimeMillis();
        // The move and the up both land on the end point, 50 ms apart, so equal start and end
        // points make a tap.
        MotionEvent[] events = { MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0),
                MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0),
                MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0) };
        for (MotionEvent event : events) {
            // The listener is called directly rather than through the view's own touch dispatch.
            listener.onTouch(view, event);
        }
    }
}
