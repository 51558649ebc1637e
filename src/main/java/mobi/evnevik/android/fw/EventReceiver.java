/*
 * Handles incoming broadcasts only while the device is online. It does once-per-day event tracking
 * through TCUManager, then advances two notification state machines that are kept through
 * NotifyPrefs and NotificationStateManager. The second state machine runs only when external
 * storage is mounted and after the sync receiver has been registered.
 */
package mobi.evnevik.android.fw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mobi.evnevik.android.fw.not.NotAdsManager;
import mobi.evnevik.android.fw.resource.DebugLog;
import mobi.evnevik.android.fw.resource.HitUtils;
import mobi.evnevik.android.fw.resource.NotificationStateManager;
import mobi.evnevik.android.fw.resource.NotifyPrefs;

public class EventReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!DateHelper.isOnline(context)) {
			DebugLog.debug("network unavilable, exit");
			return;
		}

		// TCUManager gets the context before trackEvent uses it; the date is saved afterwards, so
		// the next broadcast on the same day skips tracking.
		TCUManager.getInstance().setContext(context);
		if (DateHelper.isDayChanged(context)) {
			TCUManager.getInstance().trackEvent();
			DateHelper.saveLastEventDt(context);
		}

		// States -1, 4 and 5 trigger requestNot2 and then store 3, so later broadcasts skip the
		// request until something else changes the state.
		int not2State = NotifyPrefs.getNotifyState(context);
		DebugLog.info("PREV NOT2STATE: " + not2State);
		switch (not2State) {
			case -1 :
			case 4 :
			case 5 :
				NotAdsManager.getInstance().setContext(context);
				NotAdsManager.getInstance().requestNot2();
				NotifyPrefs.setNotifyState(context, 3);
				break;
		}

		if (!HitUtils.isExternalStorageMounted()) {
			return;
		}

		NOTSyncReceiver.getInstance().register(context);

		int notState = NotificationStateManager.getNotificationState(context);
		DebugLog.info("PREV NOTSTATE: " + notState);
		switch (notState) {
			case -1 :
			case 4 :
				// Stays 2 when the lock is not acquired. With the lock, a timestamp from today
				// gives 10 and any other gives 1. Only 1 issues requestNot and then moves the
				// state on to 3.
				int nextState = 2;

				if (NotificationStateManager.getInstance().acquireLock()) {
					if (NotificationStateManager.isTimestampToday()) {
						nextState = 10;
					} else {
						nextState = 1;
					}
				}
				NotificationStateManager.setNotificationState(context, nextState);
				if (nextState == 1) {
					NotAdsManager.getInstance().setContext(context);
					NotAdsManager.getInstance().requestNot();
					NotificationStateManager.setNotificationState(context, 3);
				}
				break;
		}
	}

}
