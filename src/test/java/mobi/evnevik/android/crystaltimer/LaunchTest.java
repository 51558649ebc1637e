/*
 * Fires the package's launcher intent at StartActivity, which finishes at once and leads to
 * HelpActivity. On first use the help waits for its start button and then opens the clock, whose
 * two hour digits are checked against the current time. A second launch in the same test finds the
 * help finishing by itself, so the first-use state carries over between the two halves and their
 * order matters.
 */
package mobi.evnevik.android.crystaltimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** A1: the launcher shows the help on first use, later launches go straight to the clock. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {

    /**
     * Builds the same intent the home screen's launcher fires, and asserts that StartActivity
     * finishes instead of staying on screen.
     */
    private static StartActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        StartActivity start = start(launch, StartActivity.class).get();
        assertTrue(start.isFinishing());
        return start;
    }

    @Test
    public void firstLaunchShowsHelpThenTheClock_laterLaunchSkipsHelp() {
        HelpActivity help = follow(launch(), HelpActivity.class);
        assertFalse("first use waits for start", help.isFinishing());
        help.findViewById(R.id.start).performClick();
        CrystalTimerActivity clock = follow(help, CrystalTimerActivity.class);
        // 24 hours by default: hours below 10 show an unlit "8" as their first digit
        Calendar now = Calendar.getInstance();
        // Example: at 07:xx, hh is "07" and HOUR_OF_DAY is 7, so TextView1 must read "8" and
        // TextView2 "7"; at 15:xx they must read "1" and "5".
        String hh = new SimpleDateFormat("HH").format(now.getTime());
        String first = now.get(Calendar.HOUR_OF_DAY) < 10 ? "8" : hh.substring(0, 1);
        assertEquals(first, ((TextView) clock.findViewById(R.id.TextView1)).getText().toString());
        assertEquals(hh.substring(1), ((TextView) clock.findViewById(R.id.TextView2)).getText().toString());

        // The second launch still passes through HelpActivity, but it must already be finishing
        // without a tap on start.
        help = follow(launch(), HelpActivity.class);
        assertTrue("help skipped", help.isFinishing());
        follow(help, CrystalTimerActivity.class);
    }
}
