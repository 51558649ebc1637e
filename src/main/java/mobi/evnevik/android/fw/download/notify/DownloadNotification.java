/*
 * Drives one APK download and shows its progress in a status-bar notification. The constructor
 * builds a DownloadWorker and a Handler whose callback is NotificationHandler, and it passes that
 * handler to the worker. Handler messages map to updateNotification, openQueryDialog, cancel,
 * retryDownload or installation. Notification taps send broadcasts tagged with taskId, using
 * actions that startDownload registers for CancelReceiver. A finished download registers
 * InstallReceiver for package-added events. State changes are reported through DownloadReporter
 * with elapsed seconds, so setInfo should run before startDownload, because adAppName and adId
 * appear in the text and the reports.
 */
package mobi.evnevik.android.fw.download.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.Random;

import mobi.evnevik.android.fw.QueryDlg;
import mobi.evnevik.android.fw.resource.AppInfo;
import mobi.evnevik.android.fw.resource.Language;
import mobi.evnevik.android.fw.resource.ProfileInfo;

public class DownloadNotification {
	/**
	 * Replaced by retryDownload, because a Java Thread can be started only once.
	 */
	private DownloadWorker downloadThread;
	private CancelReceiver cancelReceiver;
	/**
	 * The registration flags prevent registering or unregistering a receiver twice; they flip only
	 * after the call succeeds.
	 */
	private boolean cancelReceiverRegistered;
	private InstallReceiver installReceiver;
	private boolean installReceiverRegistered;
	private DownloadTaskState state;
	private long startTime;
	private long finishTime;
	NotificationManager notificationManager;
	private Notification notification;
	/**
	 * Random value in [0, 1000000) seeded with the current time. It serves as the notification id,
	 * the PendingIntent request code and the APK file name; 123456 gives "123456.apk".
	 */
	int taskId;
	String extraInfo;
	private NotificationText downloadInfo;
	private ProfileInfo reportInfo;
	Handler handler;
	Context context;
	private String appName;
	private String downloadUrl;
	private String adAppName;
	private String adId;
	private AdCategory taskType;
	private Language lang;
	private int notificationIcon;

	public DownloadNotification(Context ctx, String url, AdCategory category,
			Language lang) {
		context = ctx.getApplicationContext();
		downloadUrl = url;
		taskType = category;
		this.lang = lang;
		init();
	}

	/**
	 * Using taskId as the request code keeps the intents of different tasks distinct. Without
	 * FLAG_UPDATE_CURRENT, an existing matching PendingIntent keeps its old extras. Returns null
	 * for a null context.
	 */
	private static PendingIntent createPendingIntent(Context ctx, String action,
			int taskId, boolean updateCurrent) {
		if (ctx == null) {
			return null;
		}
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra("dn_task_id", taskId);
		int flags = 0;
		if (updateCurrent) {
			flags = PendingIntent.FLAG_UPDATE_CURRENT;
		}
		return PendingIntent.getBroadcast(ctx.getApplicationContext(), taskId,
				intent, flags);
	}

	/**
	 * Progress codes: -100 failed, 0 to 99 percent done, 100 finished, -200 remove the entry; any
	 * other value is ignored. The manager and notification are created on the first call.
	 */
	final void updateNotification(int progress) {
		NotificationText nt = downloadInfo;
		String notiTitle = appName + nt.titleSuffix;
		if (notificationManager == null) {
			notificationManager = (NotificationManager) context
					.getApplicationContext().getSystemService(
							Context.NOTIFICATION_SERVICE);
		}
		if (notification == null) {
			// Built once and reused, so every update replaces the same entry under taskId.
			notification = new Notification(notificationIcon, notiTitle,
					System.currentTimeMillis());
		}

		if (progress == -100) {
			// 下载失败
			state = DownloadTaskState.DOWNLOAD_TASK_STATE_FAILED;
			// A failure reports code 0, and a tap on the entry sends the retry broadcast.
			reportDownloadState(0);
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.setLatestEventInfo(context, notiTitle, adAppName
					+ nt.failedText + nt.retryText, createPendingIntent(
					context, "mobi.evnevik.android.fw.DOWNLOAD_RETRY",
					taskId, false));
			notificationManager.notify(taskId, notification);
		} else if (progress >= 0 && progress < 100) {
			notification
					.setLatestEventInfo(context, notiTitle, adAppName
							+ nt.downloadingText + progress + "%",
							createPendingIntent(
									context,
									"mobi.evnevik.android.fw.DOWNLOAD_CANCEL_REQ",
									taskId, true));
			notificationManager.notify(taskId, notification);
		} else if (progress == 100) {
			state = DownloadTaskState.DOWNLOAD_TASK_STATE_FINISHED;
			finishTime = SystemClock.elapsedRealtime();
			reportDownloadState(1);
			// 65004 goes to this object's own handler and is handled later on its looper, where
			// NotificationHandler registers the install receiver and launches the installer.
			handler.sendEmptyMessage(65004);

			notification.flags = Notification.FLAG_AUTO_CANCEL;
			// The time is reset so the finished entry shows when the download completed.
			notification.when = System.currentTimeMillis();
			notification.setLatestEventInfo(context, notiTitle, adAppName
					+ nt.completeText + nt.installText, createPendingIntent(
					context, "mobi.evnevik.android.fw.DOWNLOAD_INSTALL",
					taskId, false));
			notificationManager.notify(taskId, notification);
		} else if (progress == -200) {
			notificationManager.cancel(taskId);
		}
	}

	private static void installApk(Context context, String apkFile) {
		if (context == null || TextUtils.isEmpty(apkFile)) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.setDataAndType(Uri.parse("file://" + apkFile),
				"application/vnd.android.package-archive");
		context.getApplicationContext().startActivity(intent);
	}

	private void reportDownloadState(int code) {
		// Seconds since startTime on the elapsedRealtime clock. startTime is 0 until startDownload
		// runs, so an earlier report measures from boot.
		long duration = (SystemClock.elapsedRealtime() - startTime) / 1000;// elapsed
																			// real
																			// time
		DownloadReporter.getInstance().reportDownloadEvent(taskType,
				adId, code, duration, lang, reportInfo);
	}

	private void init() {
		downloadInfo = NotificationText.forLanguage(lang);
		taskId = new Random(System.currentTimeMillis()).nextInt(1000000);
		// -1 and an empty name are kept when AppInfo.fromContext returns null.
		notificationIcon = -1;
		appName = "";
		AppInfo appInfo = AppInfo.fromContext(context);
		if (appInfo != null) {
			notificationIcon = appInfo.icon;
			appName = appInfo.label;
		}
		handler = new Handler(new NotificationHandler(this));
		downloadThread = new DownloadWorker(context, handler, downloadUrl,
				getApkFileName());
		state = DownloadTaskState.DOWNLOAD_TASK_STATE_NOT_START;
		cancelReceiver = new CancelReceiver(this);
		installReceiver = new InstallReceiver(this);
		reportInfo = ProfileInfo.fromProfiles();
	}

	final void openQueryDialog() {
		Intent intent = new Intent(context, QueryDlg.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("from", "tcu2");
		if (lang == Language.CHINESE) {
			intent.putExtra("curr_lang", "cn");
		} else {
			intent.putExtra("curr_lang", "en");
		}
		intent.putExtra("app_name", adAppName);
		intent.putExtra("dn_task_id", taskId);
		context.startActivity(intent);
	}

	/**
	 * Builds a fresh worker with the same taskId, so the retry writes to the same APK file name;
	 * startDownload then resets startTime and re-registers the receiver only if needed.
	 */
	final void retryDownload() {
		if (downloadThread != null) {
			downloadThread.cancel();
		}

		downloadThread = null;
		downloadThread = new DownloadWorker(context, handler, downloadUrl,
				getApkFileName());
		state = DownloadTaskState.DOWNLOAD_TASK_STATE_NOT_START;
		startDownload();
	}

	final void installNow() {
		installApk(context, getDownloadedPath());
	}

	private synchronized void registerCancelReceiver() {
		/* Register cancel button receiver. */
		if (!cancelReceiverRegistered) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("mobi.evnevik.android.fw.DOWNLOAD_CANCEL_REQ");
			intentFilter.addAction("mobi.evnevik.android.fw.DOWNLOAD_CANCEL");
			intentFilter.addAction("mobi.evnevik.android.fw.DOWNLOAD_INSTALL");
			intentFilter.addAction("mobi.evnevik.android.fw.DOWNLOAD_RETRY");
			context.getApplicationContext().registerReceiver(cancelReceiver,
					intentFilter);
			// Guarded by the check above, so the toggle always sets the flag to true.
			cancelReceiverRegistered = !cancelReceiverRegistered;
		}
	}

	/**
	 * Register install result receiver.
	 */
	final synchronized void registerInstallReceiver() {
		if (!installReceiverRegistered) {
			IntentFilter intentFilter = new IntentFilter();
			// ACTION_PACKAGE_ADDED broadcasts carry a package: data URI, so the filter needs that
			// scheme to match them.
			intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
			intentFilter.addDataScheme("package");
			context.getApplicationContext().registerReceiver(installReceiver,
					intentFilter);
			installReceiverRegistered = !installReceiverRegistered;
		}
	}

	/**
	 * Unregister cancel receiver.
	 */
	final synchronized void unregisterCancelReceiver() {
		/* Unregister cancelation receiver. */
		if (cancelReceiverRegistered) {
			context.getApplicationContext()
					.unregisterReceiver(cancelReceiver);
			cancelReceiverRegistered = !cancelReceiverRegistered;
		}
	}

	/**
	 * Unregister install result receiver.
	 */
	final synchronized void unregisterInstallReceiver() {
		if (installReceiverRegistered) {
			context.getApplicationContext().unregisterReceiver(
					installReceiver);
			installReceiverRegistered = !installReceiverRegistered;
		}
	}

	final void reportFinished() {
		// Measures from finishTime, which is set when progress reaches 100, and reports with code
		// 100. Example: called 30 s after the finish, it sends t = 30.
		long duration = (SystemClock.elapsedRealtime() - finishTime) / 1000;// elapsed
																			// real
																			// time
		DownloadReporter.getInstance().reportDownloadEvent(taskType,
				adId, 100, duration, lang, reportInfo);
	}

	/**
	 * Get the apk name of downloaded package.
	 */
	public String getApkFileName() {
		return String.valueOf(taskId) + ".apk";
	}

	/**
	 * Set the ad app's name, its package and the ad id used for reporting.
	 */
	public void setInfo(String appName, String extraInfo, String adId) {
		this.adAppName = appName;
		if (extraInfo != null) {
			this.extraInfo = extraInfo.trim();
		} else {
			this.extraInfo = extraInfo;
		}
		this.adId = adId;
	}

	/**
	 * Get the download path.
	 */
	public String getDownloadedPath() {
		// Null before a worker exists; otherwise the path comes from the current worker, which
		// retryDownload may have replaced.
		if (downloadThread != null) {
			return downloadThread.getLocalPath();
		}
		return null;
	}

	/**
	 * Start a download thread.
	 */
	public void startDownload() {
		// isAlive is false both before start and after the thread ends; retries get a new worker
		// from retryDownload.
		if (downloadThread != null && !downloadThread.isAlive()) {
			downloadThread.start();
			startTime = SystemClock.elapsedRealtime();
			state = DownloadTaskState.DOWNLOAD_TASK_STATE_PROCEEDING;
			registerCancelReceiver();
		}
	}

	/**
	 * Cancel a download task. Clean notification bar and unregister
	 * CancelReceiver and kill downloadthread.
	 */
	public void cancel() {
		// notificationManager is created only in updateNotification, so at least one update must
		// come before cancel. Code -1 is reported even when the worker has already ended.
		notificationManager.cancel(taskId);
		reportDownloadState(-1);
		unregisterCancelReceiver();
		if (downloadThread != null && downloadThread.isAlive()) {
			downloadThread.cancel();
			state = DownloadTaskState.DOWNLOAD_TASK_STATE_CANCELED;
		}
	}

}
