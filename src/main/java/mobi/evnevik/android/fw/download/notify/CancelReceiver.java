/*
 * Filters broadcasts by task id and turns each of four notification actions into its own empty
 * message on the owner's handler. The work then runs on that handler's thread rather than inside
 * onReceive.
 */
package mobi.evnevik.android.fw.download.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the notification's cancel-request, cancel, install and retry broadcasts of its own task
 * to the owner's handler.
 */
class CancelReceiver extends BroadcastReceiver {
	final DownloadNotification owner;

	CancelReceiver(DownloadNotification owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without dn_task_id reads as -1, so it is dropped unless the owner's taskId
		// is -1. An action outside the four falls through with no message.
		if (intent.getIntExtra("dn_task_id", -1) != owner.taskId) {
			return;
		}
		String action = intent.getAction();
		if ("mobi.evnevik.android.fw.DOWNLOAD_CANCEL_REQ".equals(action)) {
			owner.handler.sendEmptyMessage(65002);
		} else if ("mobi.evnevik.android.fw.DOWNLOAD_CANCEL".equals(action)) {
			owner.handler.sendEmptyMessage(65003);
		} else if ("mobi.evnevik.android.fw.DOWNLOAD_INSTALL".equals(action)) {
			owner.handler.sendEmptyMessage(65004);
		} else if ("mobi.evnevik.android.fw.DOWNLOAD_RETRY".equals(action)) {
			owner.handler.sendEmptyMessage(65005);
		}
	}
}
