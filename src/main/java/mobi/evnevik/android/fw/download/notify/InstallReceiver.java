/*
 * Acts on a package-added broadcast whose package: URI names the package held in owner.extraInfo.
 * It then reports completion and unregisters itself, so one registration reports once; a null
 * extraInfo never matches.
 */
package mobi.evnevik.android.fw.download.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reports the download finished once the ad's package is installed.
 */
class InstallReceiver extends BroadcastReceiver {
	final DownloadNotification owner;

	InstallReceiver(DownloadNotification owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && intent.getData() != null
				&& intent.getData().getSchemeSpecificPart().equals(owner.extraInfo)) {
			owner.reportFinished();
			owner.unregisterInstallReceiver();
		}
	}
}
