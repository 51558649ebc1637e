/*
 * Listens, as one process-wide instance, for the DBT sync broadcast sent by other packages. When
 * the broadcast's signcode matches the md5 of the local datastore file for the requested language,
 * it asks HitUtils to restore the data store from that file. The instance must be registered
 * through register, which EventReceiver calls.
 */
package mobi.evnevik.android.fw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;

import mobi.evnevik.android.fw.stat.CommonUtils;
import mobi.evnevik.android.fw.resource.DebugLog;
import mobi.evnevik.android.fw.resource.HitUtils;
import mobi.evnevik.android.fw.resource.Language;

public class NOTSyncReceiver extends BroadcastReceiver {

	private static NOTSyncReceiver instance;

	private boolean registered = false;

	private NOTSyncReceiver() {
	}

	public static NOTSyncReceiver getInstance() {
		if (instance == null) {
			instance = new NOTSyncReceiver();
		}
		return instance;
	}

	/**
	 * The registered flag and synchronization make repeated calls register only once; the
	 * application context is used so the registration is not tied to the caller's lifetime.
	 */
	public synchronized void register(Context context) {
		if (context == null || registered) {
			return;
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("mobi.evnevik.android.ACTION_DBT_SYNC");
		context.getApplicationContext().registerReceiver(instance, filter);
		registered = true;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("mobi.evnevik.android.ACTION_DBT_SYNC".equals(intent.getAction())) {
			String source = intent.getStringExtra("source");
			// Broadcasts whose source is this same package are ignored, so an app never syncs from
			// itself.
			if (context.getPackageName().equals(source)) {
				return;
			}
			String lang = intent.getStringExtra("_l");
			String dbtFile;
			Language l;
			// Only "cn" selects the Chinese file; any other value, including a missing extra,
			// selects the English one.
			if ("cn".equals(lang)) {
				dbtFile = "datastore.dbt";
				l = Language.CHINESE;
			} else {
				dbtFile = "datastore_e.dbt";
				l = Language.ENGLISH;
			}
			File dbt = new File(HitUtils.dbtDir, dbtFile);
			if (!dbt.exists()) {
				return;
			}
			String signCode = intent.getStringExtra("signcode");
			String signature = CommonUtils.fileMd5(dbt.getAbsolutePath());
			// A missing signcode is rejected the same way as a mismatch, so a restore happens only
			// when the file's md5 equals the value the sender supplied.
			if (signCode == null || !signCode.equals(signature)) {
				DebugLog.debug("MD5 check fails");
				return;
			}
			boolean success = HitUtils.restoreDataStore(context,l);
			if (success) {
				DebugLog.debug("DBT Sync Succeeds, from " + source + " to " + context.getPackageName());
			} else {
				DebugLog.debug("DBT Sync Fails, from " + source + " to " + context.getPackageName());
			}
		}
	}

}
