/*
 * Routes Handler messages to the owning DownloadNotification: 65002 opens the query dialog, 65003
 * cancels, 65004 installs, 65005 retries, and any other value is passed to updateNotification.
 */
package mobi.evnevik.android.fw.download.notify;

import android.os.Handler;
import android.os.Message;

class NotificationHandler implements Handler.Callback {

	final DownloadNotification owner;

	NotificationHandler(DownloadNotification notifier) {
		this.owner = notifier;
	}

	@Override
	public boolean handleMessage(Message msg) {
		int what = msg.what;

		if (what == 65002) {
			owner.openQueryDialog();
		} else if (what == 65003) {
			owner.cancel();
		} else if (what == 65004) {
			owner.registerInstallReceiver();// install result reporter
			owner.installNow();
		} else if (what == 65005) {
			owner.retryDownload();
		} else {// display download progess and failed
			owner.updateNotification(what);
		} 

		return true;
	}
}
