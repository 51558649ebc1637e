/*
 * Public front for the package-private download notification. The constructor builds one
 * DownloadNotification for the URL, category and language, and setInfo and start forward straight
 * to it; the sender keeps no other state.
 */
package mobi.evnevik.android.fw.download.notify.async;

import android.content.Context;

import mobi.evnevik.android.fw.download.notify.AdCategory;
import mobi.evnevik.android.fw.download.notify.DownloadNotification;
import mobi.evnevik.android.fw.resource.Language;

/**
 * Downloads an ad's APK in the background with a progress notification.
 */
public class AsyncHitSender {
	private final DownloadNotification notification;

	public AsyncHitSender(Context context, String url, AdCategory category, Language lang) {
		notification = new DownloadNotification(context, url, category, lang);
	}

	public void setInfo(String appName, String extraInfo, String adId) {
		notification.setInfo(appName, extraInfo, adId);
	}

	public void start() {
		notification.startDownload();
	}
}
