package mobi.evnevik.android.crystaltimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A1: the launcher shows the help on first use, later launches go straight to the clock. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {

    @Test
    public void firstLaunchShowsHelpThenTheClock_laterLaunchSkipsHelp() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(start.isFinishing());
        HelpActivity help = follow(start, HelpActivity.class);
        assertFalse("first use waits for start", help.isFinishing());
        help.findViewById(R.id.start).performClick();
        CrystalTimerActivity clock = follow(help, CrystalTimerActivity.class);
        assertEquals(":", ((android.widget.TextView) clock.findViewById(R.id.TextView3)).getText().toString());

        start = Robolectric.buildActivity(StartActivity.class).setup().get();
        help = follow(start, HelpActivity.class);
        assertTrue("help skipped", help.isFinishing());
        follow(help, CrystalTimerActivity.class);
    }
}
