/*
 * Background service that, while it runs, keeps the system keyguard disabled and shows
 * CrystalTimerActivity whenever the screen turns off. onCreate disables the keyguard, subscribes
 * to call-state changes and registers a receiver for screen on and off broadcasts, and onDestroy
 * undoes each of these and stops the timer. On screen off the receiver records the state in
 * ScreenMonitor and, unless a call is off-hook, schedules a task that launches the activity.
 * Screen on cancels that task. callState is written by the phone listener and read by the
 * receiver.
 */
package mobi.evnevik.android.crystaltimer;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Timer;
import java.util.TimerTask;

import mobi.evnevik.android.crystaltimer.util.ScreenMonitor;

public class SleepService extends Service {

	private ScreenMonitor mScreenMonitor;
	private KeyguardManager mKeyguardManager;
	private KeyguardManager.KeyguardLock mKeyguardLock;

	/**
	 * Starts idle, so the lock screen is shown until a call is reported.
	 */
	private int callState = TelephonyManager.CALL_STATE_IDLE;
	private PhoneStateListener telListener;
	/**
	 * One timer thread per service instance; after cancel in onDestroy it accepts no more tasks.
	 */
	Timer timer = new Timer();
	TimerTask timerTask = null;
	/**
	 * Delay in seconds before the lock screen launches; the receiver sets it before each
	 * scheduling.
	 */
	private int startDelayTime;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Replaces timerTask with a new task on the timer thread. The PendingIntent carries NEW_TASK,
	 * which is needed to start an activity from a service context, and CLEAR_TOP, which removes
	 * activities stacked above an existing CrystalTimerActivity in that task.
	 */
	private void showLockScreen() {
		timerTask = null;
		timerTask = new TimerTask() {
			@Override
			public void run() {
				Intent lockIntent = new Intent(SleepService.this,
						CrystalTimerActivity.class);
				lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				lockIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PendingIntent pi = PendingIntent.getActivity(SleepService.this,
						0, lockIntent, 0);
				try {
					pi.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			}
		};

		// Seconds are converted to the milliseconds schedule expects: 0 gives a delay of 0 ms, so
		// the task runs as soon as the timer thread takes it.
		timer.schedule(timerTask, startDelayTime * 1000);
	}

	@Override
	public void onCreate() {

		super.onCreate();
		mScreenMonitor = ScreenMonitor.getInstance();
		mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		mKeyguardLock = mKeyguardManager.newKeyguardLock(getPackageName());
		// The keyguard stays disabled while the service lives; onDestroy re-enables it through
		// this same lock object.
		mKeyguardLock.disableKeyguard();

		TelephonyManager mTelephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		mTelephonyManager.listen(telListener = new MyTelListener(),
				PhoneStateListener.LISTEN_CALL_STATE);
		registerScreenEventReceiver();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		mKeyguardLock.reenableKeyguard();
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(telListener,
				PhoneStateListener.LISTEN_NONE);
		// A launch still waiting on the timer is dropped before the timer itself is stopped.
		if (timerTask != null)
			timerTask.cancel();
		timer.cancel();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

	}

	private void registerScreenEventReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(receiver, intentFilter);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// No launch is scheduled while callState is OFFHOOK, so a call in progress is not
			// covered by the lock screen.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				mScreenMonitor.setScreenOn(false);

				boolean lockInCalling = false;
				startDelayTime = 0;
				if (lockInCalling) {
					showLockScreen();

				} else if (callState != TelephonyManager.CALL_STATE_OFFHOOK) {
					showLockScreen();
				}

			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				mScreenMonitor.setScreenOn(true);
				// Turning the screen back on cancels a launch that has not run yet.
				if (timerTask != null)
					timerTask.cancel();
			}
		}
	};

	/**
	 * Binder for clients in the same process; onBind hands it out so they can reach this service
	 * instance.
	 */
	public class LocalBinder extends Binder {
		SleepService getService() {
			return SleepService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	class MyTelListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			callState = state;
		}

	}
}
