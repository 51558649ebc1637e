/*
 * Checks the clock screen's exit dialog under Robolectric. openExitDialog presses the exit button
 * and returns the DialogEx that appeared, and each test then presses one dialog button. The tests
 * then read the launches and service stops recorded by the shadows and the stored "cb_enable"
 * value. Each test starts from a fresh clock through launchToClock.
 */
package mobi.evnevik.android.crystaltimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import mobi.evnevik.android.fw.DialogEx;

/** A6: the exit button's dialog: exit, hide and cancel. */
@RunWith(RobolectricTestRunner.class)
public class ExitDialogTest extends AppTest {

    /**
     * Takes ShadowDialog.getLatestDialog right after the click, so the result is the dialog this
     * click opened only if nothing else opened a dialog in between.
     */
    private static Dialog openExitDialog(CrystalTimerActivity clock) {
        clock.findViewById(R.id.exit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DialogEx);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void exitGoesHomeFinishesAndTurnsTheLockOff() {
        CrystalTimerActivity clock = launchToClock().get();
        openExitDialog(clock).findViewById(R.id.dialog_ex_btn_ok).performClick();

        // getNextStartedActivity consumes the recorded launch, so a later call in the same test
        // sees only newer launches.
        Intent home = shadowOf(clock).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(clock.isFinishing());
        // The default is true, so this passes only if OK really stored "cb_enable" as false.
        assertFalse(prefs().getBoolean("cb_enable", true));
        // Stopping SleepService is recorded on the application's shadow, not the activity's, so it
        // is read there.
        assertEquals(SleepService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void hideGoesHomeAndKeepsRunning_cancelOnlyCloses() {
        CrystalTimerActivity clock = launchToClock().get();
        Dialog dialog = openExitDialog(clock);
        dialog.findViewById(R.id.dialog_ex_btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancel must only dismiss: null here proves it started no activity, the home screen
        // included.
        assertNull(shadowOf(clock).getNextStartedActivity());

        // A second dialog is opened because cancel dismissed the first one.
        openExitDialog(clock).findViewById(R.id.dialog_ex_btn_hide).performClick();
        assertTrue(shadowOf(clock).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(shadowOf(clock).isTaskMovedToBack());
        assertFalse(clock.isFinishing());
        // The default is false, so this passes only if "cb_enable" is still stored as true after
        // hide.
        assertTrue(prefs().getBoolean("cb_enable", false));
    }
}
