/*
 * A lazily created singleton receiver for the not_de broadcasts sent from NotificationTask's
 * notification. A registered flag makes repeated register or unregister calls no-ops. A not_de
 * broadcast with stat "-1" tracks a dismissal; stat "1" tracks a click and then starts the app's
 * launch activity with from, stat and rid_n2 extras. The receiver unregisters after any not_de
 * broadcast, so each registration handles a single such broadcast.
 */
package mobi.evnevik.android.fw.not;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import mobi.evnevik.android.fw.TCUManager;

public class NotifyReceiver extends BroadcastReceiver {

	private static NotifyReceiver instance;

	private boolean registered = false;

	public static NotifyReceiver getInstance() {
		if (instance == null) {
			instance = new NotifyReceiver();
		}
		return instance;
	}

	private void trackResult(boolean isClick, Intent intent) {
		String adId = intent.getStringExtra("adid");
		String ad_req_dt = intent.getStringExtra("reqdt_n");
		String rId = intent.getStringExtra("rid_n");

		long showTime = intent.getLongExtra("sh_time", 0);
		// Shown at 10000 ms and tapped at 25000 ms gives 15000. A missing sh_time counts from 0,
		// giving the time since boot.
		long costTime = SystemClock.elapsedRealtime() - showTime;

		String status = isClick ? "1" : "-1";

		Map<String, String> hitData = new HashMap<String, String>();

		hitData.put("req_type", "3");
		hitData.put("adid", adId);
		hitData.put("rid_n", rId);
		hitData.put("reqdt_n", ad_req_dt);
		hitData.put("t", String.valueOf(costTime));
		hitData.put("u_stat", status);

		TCUManager.getInstance().trackNOT2(hitData);

	}

	public void register(Context context) {
		if (context != null && !registered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("mobi.evnevik.android.fw.not_de");
			context.getApplicationContext().registerReceiver(this, filter);
			// Flips the flag only after the registration call succeeds, keeping it in step with
			// the receiver's real state.
			registered = !registered;
		}
	}

	public void unregister(Context context) {
		if (context != null && registered) {
			context.getApplicationContext().unregisterReceiver(this);
			registered = !registered;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra("stat");
		String from = intent.getStringExtra("from");
		if ("not_de".equals(from)) {
			if ("-1".equals(state)) {
				// not clicked
				this.trackResult(false, intent);
			} else if ("1".equals(state)) {
				this.trackResult(true, intent);
				// start main activity
				Intent mainInt = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				if (mainInt != null) {
					mainInt.putExtra("from", from);
					mainInt.putExtra("stat", state);
					mainInt.putExtra("rid_n2", intent.getStringExtra("rid_n"));
					context.startActivity(mainInt);
				}
			}
			// Unregisters even when stat is neither "1" nor "-1".
			this.unregister(context);
		}
	}
}
