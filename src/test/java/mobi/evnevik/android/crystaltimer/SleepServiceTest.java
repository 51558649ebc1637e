/*
 * Creates SleepService through Robolectric's ServiceController and reads its private mKeyguardLock
 * by reflection. The keyguard must stay disabled while the service lives and be enabled again once
 * the service is destroyed. While it runs, a screen-off broadcast must bring up
 * CrystalTimerActivity, but not while the telephony shadow reports an off-hook call.
 */
package mobi.evnevik.android.crystaltimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/** A9: while SleepService runs the keyguard is off and a screen-off brings the clock back. */
@RunWith(RobolectricTestRunner.class)
public class SleepServiceTest extends AppTest {

    @Test
    public void screenOffBringsTheClockUnlessACallIsOffHook() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        ServiceController<SleepService> controller = Robolectric.buildService(SleepService.class).create();
        // The field is looked up by name, so renaming it in SleepService makes this test fail at
        // run time, not at compile time.
        KeyguardManager.KeyguardLock lock = ReflectionHelpers.getField(controller.get(), "mKeyguardLock");
        assertFalse(shadowOf(lock).isEnabled());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The launch may come after a delay, so waitUntil polls instead of asserting at once.
        waitUntil(() -> shadowApp.peekNextStartedActivity() != null);
        Intent clock = shadowApp.getNextStartedActivity();
        assertEquals(CrystalTimerActivity.class.getName(), clock.getComponent().getClassName());
        // The activity is started from a service context, and Android requires
        // FLAG_ACTIVITY_NEW_TASK for that.
        assertTrue((clock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // In the negative case there is nothing to poll for, so the test waits a fixed 300 ms and
        // drains the main looper; a late launch would then be recorded before asserting that none
        // happened.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowApp.getNextStartedActivity());

        controller.destroy();
        // destroy must enable the same lock object again.
        assertTrue(shadowOf(lock).isEnabled());
    }
}
