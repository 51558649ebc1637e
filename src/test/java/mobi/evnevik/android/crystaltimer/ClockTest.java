/*
 * Robolectric tests of the clock activity. Each starts from the process state AppTest resets, with
 * preferences written before launchToClock. Time is moved with wallClock, which swaps the default
 * time zone rather than the clock itself and then idles the main looper for a simulated second so
 * the clock's updates read the new wall time. Gestures go through drag straight to the activity as
 * its touch listener. Played resources are checked on the shadow of the activity's sp field.
 */
package mobi.evnevik.android.crystaltimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** A2-A5, A10, A11: the clock screen and its gestures, buttons and sounds. */
@RunWith(RobolectricTestRunner.class)
public class ClockTest extends AppTest {

    private static String text(CrystalTimerActivity clock, int id) {
        return ((TextView) clock.findViewById(id)).getText().toString();
    }

    private static int color(CrystalTimerActivity clock, int id) {
        return ((TextView) clock.findViewById(id)).getCurrentTextColor();
    }

    /** Moves the default zone so that the wall clock reads this weekday and hour, 0.1 s past it. */
    private static void wallClock(int dayOfWeek, int hour) {
        // The offset is target minus now, so local time (now plus offset) reads the target. E.g.
        // at Monday 15:30:00.000 UTC, wallClock(TUESDAY, 23) targets Tuesday 23:00:00.100, an
        // offset of 113400100 ms. Setting DAY_OF_WEEK stays within the current week, so the offset
        // stays under seven days and fits in an int.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long now = utc.getTimeInMillis();
        utc.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        utc.set(Calendar.HOUR_OF_DAY, hour);
        utc.set(Calendar.MINUTE, 0);
        utc.set(Calendar.SECOND, 0);
        utc.set(Calendar.MILLISECOND, 100);
        TimeZone.setDefault(new SimpleTimeZone((int) (utc.getTimeInMillis() - now), "wall"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void clockShowsTimeWeekdayDateBatteryAndThemeAsChosen() {
        // With time_format "0", the digits below are compared against a 12-hour hh:mm reading.
        prefs().edit().putString("time_format", "0").putString("theme", "1").putBoolean("dateview", true)
                .putBoolean("batteryview", true).putBoolean("lockbar", false).commit();
        CrystalTimerActivity clock = launchToClock().get();
        int lit = clock.getResources().getColor(R.color.theme1a);
        int dim = clock.getResources().getColor(R.color.theme1b);
        Calendar now = Calendar.getInstance();

        // In hh:mm, index 1 is the hour's units digit and index 3 the tens of the minutes: e.g.
        // 13:05 gives "01:05", so TextView2 shows "1" and TextView4 shows "0".
        String hhmm = new SimpleDateFormat("hh:mm").format(now.getTime());
        assertEquals(hhmm.substring(1, 2), text(clock, R.id.TextView2));
        assertEquals(hhmm.substring(3, 4), text(clock, R.id.TextView4));
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // Hours 10-12 and 22, 23 and 0 read 10, 11 or 12 on a 12-hour clock, so TextView1 shows
        // "1"; at any other hour it must show "8".
        boolean leadingOne = (hour >= 10 && hour <= 12) || hour >= 22 || hour == 0;
        assertEquals(leadingOne ? "1" : "8", text(clock, R.id.TextView1));
        boolean am = now.get(Calendar.AM_PM) == Calendar.AM;
        // The AM or PM marker in effect is lit in theme1a, and the other is dimmed in theme1b.
        assertEquals(lit, color(clock, am ? R.id.TextView7 : R.id.TextView8));
        assertEquals(dim, color(clock, am ? R.id.TextView8 : R.id.TextView7));

        int[] week = { R.id.TextView16, R.id.TextView6, R.id.TextView11, R.id.TextView12, R.id.TextView13,
                R.id.TextView14, R.id.TextView15 };
        // DAY_OF_WEEK starts at SUNDAY = 1, so index 0 is Sunday's view; e.g. Wednesday = 4 picks
        // TextView12.
        assertEquals(lit, color(clock, week[now.get(Calendar.DAY_OF_WEEK) - 1]));
        // The date line ends with a trailing space.
        assertEquals(new SimpleDateFormat("MM/dd/yyyy, E").format(new Date()) + " ", text(clock, R.id.digital_date));
        assertEquals(View.GONE, clock.findViewById(R.id.lockbar).getVisibility());
        // Setting Tuesday 23:00 first makes the next call cross midnight into Wednesday, which the
        // weekday row must follow.
        wallClock(Calendar.TUESDAY, 23);
        wallClock(Calendar.WEDNESDAY, 0);
        assertEquals(lit, color(clock, R.id.TextView12));
        assertEquals(dim, color(clock, R.id.TextView11));

        clock.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 100)
                .putExtra("status", BatteryManager.BATTERY_STATUS_DISCHARGING));
        // Idling delivers the broadcast to the clock's receiver before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("50%", text(clock, R.id.battery));
        assertEquals(24, clock.findViewById(R.id.battery_img).getLayoutParams().width);
        // This broadcast carries no status extra; only the image width is checked afterwards.
        clock.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 100).putExtra("scale", 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(46, clock.findViewById(R.id.battery_img).getLayoutParams().width);
        // While charging, the charging view takes the place of the percentage text.
        clock.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 100)
                .putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, clock.findViewById(R.id.charging).getVisibility());
        assertEquals(View.INVISIBLE, clock.findViewById(R.id.battery).getVisibility());
    }

    @Test
    public void longRightDragUnlocksWithSound_shortDragSpringsBack() {
        // sound_format "4" selects the unlock sound that is checked below as R.raw.unclock2.
        prefs().edit().putBoolean("unlocksound", true).putString("sound_format", "4").commit();
        CrystalTimerActivity clock = launchToClock().get();
        View background = clock.findViewById(R.id.nunlock_bg);
        int width = clock.getResources().getDisplayMetrics().widthPixels;

        // A 30% drag and a 50% drag bracket the unlock distance: the first must spring back, the
        // second must send the task to the back.
        drag(clock, background, 10, 200, 10 + width * 0.3f, 200);
        // 500 ms of simulated time lets delayed work from the gesture run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(shadowOf(clock).isTaskMovedToBack());

        drag(clock, background, 10, 200, 10 + width * 0.5f, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadowOf(clock).isTaskMovedToBack());
        assertTrue(shadowOf(clock.sp).wasResourcePlayed(R.raw.unclock2));
        assertEquals(3, clock.out);
    }

    @Test
    public void tapTogglesButtonsWhichHideByThemselves() throws Exception {
        // hide_format "1" is the setting under which the buttons hide by themselves, which the end
        // of the test waits for.
        prefs().edit().putString("hide_format", "1").commit();
        final CrystalTimerActivity clock = launchToClock().get();
        View background = clock.findViewById(R.id.nunlock_bg);
        final View set = clock.findViewById(R.id.set);
        assertEquals(View.VISIBLE, set.getVisibility());

        // Equal start and end points make the drag a tap; the first tap hides the buttons.
        drag(clock, background, 100, 200, 100, 200);
        assertEquals(View.INVISIBLE, set.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        drag(clock, background, 100, 200, 100, 200);
        assertEquals(View.VISIBLE, set.getVisibility());
        // The set and exit buttons both end up hidden without another tap.
        waitUntil(() -> set.getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, clock.findViewById(R.id.exit).getVisibility());
    }

    @Test
    public void orientationButtonSwitchesAndIsRemembered() {
        prefs().edit().putBoolean("pushsound", true).commit();
        ActivityController<CrystalTimerActivity> first = launchToClock();
        CrystalTimerActivity clock = first.get();
        // A fresh launch starts in portrait, and the cross button switches the orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, clock.getRequestedOrientation());
        clock.findViewById(R.id.cross).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, clock.getRequestedOrientation());
        assertTrue(shadowOf(clock.sp).wasResourcePlayed(R.raw.click));
        first.pause().stop().destroy(); // the switch recreates the clock: the old one stops ticking
        assertFalse(clock.handler.hasCallbacks(clock.updateThread));

        // A second launch in the same test keeps the preferences, so the landscape choice is read
        // back; one more click returns to portrait.
        CrystalTimerActivity again = launchToClock().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, again.getRequestedOrientation());
        again.findViewById(R.id.cross).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, again.getRequestedOrientation());
    }

    @Test
    public void tickBrightnessStatusBarAndScreenTimeoutFollowThePreferences() {
        // screen_timeout 60000 replaces the system's 15000 while the clock runs; period "2" and
        // clocktip govern the tip checked as tip5.
        prefs().edit().putBoolean("timesound", true).putBoolean("light", true).putBoolean("notice", true)
                .putString("screen_timeout", "60000").putBoolean("clocktip", true).putString("period", "2").commit();
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, 15000);
        ActivityController<CrystalTimerActivity> controller = launchToClock();
        CrystalTimerActivity clock = controller.get();
        // 1.1 s of simulated time lets the clock run past its first second, when didi must have
        // played with timesound on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(shadowOf(clock.sp).wasResourcePlayed(R.raw.didi));
        // Each call moves to the given hour on the hour: 23 then 5 shows that hour 5 plays no tip,
        // while 8 and, after the record is cleared, 22 both play it.
        wallClock(Calendar.MONDAY, 23);
        wallClock(Calendar.MONDAY, 5);
        assertFalse(shadowOf(clock.sp).wasResourcePlayed(R.raw.tip5));
        wallClock(Calendar.MONDAY, 8);
        assertTrue(shadowOf(clock.sp).wasResourcePlayed(R.raw.tip5));
        shadowOf(clock.sp).clearPlayed();
        wallClock(Calendar.MONDAY, 22);
        assertTrue(shadowOf(clock.sp).wasResourcePlayed(R.raw.tip5));
        // With notice true, FLAG_FORCE_NOT_FULLSCREEN must be set on the window.
        assertTrue((clock.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);
        assertEquals(60000, Settings.System.getInt(clock.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));

        float before = clock.getWindow().getAttributes().screenBrightness;
        // A mostly vertical drag 300 pixels down, with light on, must change the window brightness
        // by more than 0.001.
        drag(clock, clock.findViewById(R.id.nunlock_bg), 100, 100, 110, 400);
        assertNotEquals(before, clock.getWindow().getAttributes().screenBrightness, 0.001f);

        // Pause and stop must put the system screen-off timeout back to its value from before
        // launch.
        controller.pause().stop();
        assertEquals(15000, Settings.System.getInt(clock.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
    }
}
