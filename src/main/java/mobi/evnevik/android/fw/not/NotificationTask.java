/*
 * Runnable that turns a stored NOT2 response into a status-bar notification. Three conditions must
 * hold: NotAdsManager's extendEnabled is set, NotificationStateManager's flag is not set, and the
 * not2 stat is exactly "1". After posting, it sends a req_type 2 report through TCUManager. The
 * notification's tap and dismiss actions are broadcasts to the not_de action carrying ad and
 * request details. NotifyReceiver is registered right after posting so it can receive them, and
 * HolderService is started.
 */
package mobi.evnevik.android.fw.not;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import mobi.evnevik.android.fw.HolderService;
import mobi.evnevik.android.fw.TCUManager;
import mobi.evnevik.android.fw.resource.AppInfo;
import mobi.evnevik.android.fw.resource.DebugLog;
import mobi.evnevik.android.fw.resource.NotificationStateManager;
import mobi.evnevik.android.fw.resource.model.RequestInfo;
import mobi.evnevik.android.fw.resource.model.ResultResponse;

public class NotificationTask implements Runnable {

	private NotResponse data;
	private Context context;

	public NotificationTask(Context ctx, NotResponse data) {
		this.context = ctx.getApplicationContext();
		this.data = data;
	}

	private static PendingIntent createPendingIntent(Context context, RequestInfo base, boolean clicked, int icon, String adid) {
		String state = clicked ? "1" : "-1";
		// The click and delete intents get request codes 100 apart. Under FLAG_UPDATE_CURRENT,
		// matching codes would make one PendingIntent overwrite the other's extras.
		int reqCode = clicked ? icon : (icon + 100);
		Intent it = new Intent();
		it.setAction("mobi.evnevik.android.fw.not_de");
		// Limiting the broadcast to this package keeps other apps from receiving it.
		it.setPackage(context.getPackageName());
		it.putExtra("from", "not_de");
		it.putExtra("stat", state);
		it.putExtra("adid", adid);
		it.putExtra("reqdt_n", base.getAdReqDt());
		it.putExtra("rid_n", base.getRId());
		// Show time on the boot clock; NotifyReceiver subtracts it to get time until click or
		// dismiss.
		it.putExtra("sh_time", SystemClock.elapsedRealtime());
		return PendingIntent.getBroadcast(context, reqCode, it, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void reportRequest() {
		RequestInfo base = this.data.getBase();
		// The language recorded by the last requestNot2 call gives "cn" for Chinese and "en"
		// otherwise.
		String language = NotAdsManager.getInstance().isNOT2Chinese() ? "cn" : "en";

		Map<String, String> hitData = new HashMap<String, String>();
		hitData.put("req_type", "2");
		hitData.put("rid_n", base.getRId());
		hitData.put("reqdt_n", base.getAdReqDt());
		hitData.put("t", this.data.getInterTime());
		hitData.put("_l", language);

		// no abd_data
		if (this.data.getNot2().getData() != null) {
			String adid = this.data.getNot2().getData().getAdId();
			hitData.put("adid", adid);
			DebugLog.debug("NOT2 req_type=2, adid=" + adid);
		}
		TCUManager.getInstance().trackNOT2(hitData);

	}

	@SuppressWarnings("deprecation")
	private void showNotification(ResultResponse not2, String flag) {
		String ticker = not2.getData().getTitle();
		String text = not2.getData().getSlogan();
		String adId = not2.getData().getAdId();

		AppInfo info = AppInfo.fromContext(context);
		// Without AppInfo the icon id is -1. The same value is the notification id, so each new
		// notification replaces the previous one with that id.
		int iconID = (info != null) ? info.icon : -1;

		PendingIntent contentIntent = createPendingIntent(context, this.data.getBase(), true, iconID, adId);
		PendingIntent deleteIntent = createPendingIntent(context, this.data.getBase(), false, iconID, adId);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(iconID, ticker, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.deleteIntent = deleteIntent;
		notification.setLatestEventInfo(context, ticker, text, contentIntent);
		notificationManager.notify(iconID, notification);

		NotifyReceiver.getInstance().register(context);
		HolderService.start(context);
	}

	@Override
	public void run() {
		if (NotAdsManager.getInstance().isExtendEnabled() && !NotificationStateManager.isFlagSet(context)) {
			ResultResponse not2 = this.data.getNot2();
			String flag = not2.getStat();
			// Stat "0" and any value other than "1" show nothing and send no report.
			if (!"0".equals(flag)) {
				if ("1".equals(flag)) {
					if (context != null) {
						this.showNotification(not2, flag);
						this.reportRequest();
					}
				}
			}
		}
	}
}
